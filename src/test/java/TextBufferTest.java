/*
 * Checks TextBuffer and the locale texts CharMapper returns once Host.texts has loaded them. The
 * second constructor argument picks the encoding: 0 keeps any char in two bytes, and 1 maps to one
 * Windows-1252 byte. In the one-byte case € becomes 0x80, ™ becomes 0x99, and toString maps them
 * back. A buffer built from a String, like a substring, takes no appends. One-byte text widens
 * into a two-byte buffer, but two-byte text is dropped, not narrowed, in a one-byte buffer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextBuffer: one-byte (Windows-1252) and two-byte text, and the appends the screens build text with. */
public class TextBufferTest {

    @BeforeClass
    public static void texts() throws Exception {
        Host.texts();
    }

    @Test
    public void textMadeFromAStringIgnoresAppends() {
        TextBuffer t = new TextBuffer("35%");
        t.appendString("x");
        t.append(new TextBuffer("y"));
        assertEquals("35%", t.toString());
    }

    @Test
    public void twoByteBufferKeepsAnyChar() {
        TextBuffer t = new TextBuffer(8, 0).appendString("Ä\u20ac\u0152");
        assertEquals(3, t.getLength());
        assertEquals(0x20ac, t.charAt(1));
        assertEquals("Ä\u20ac\u0152", t.toString());
    }

    @Test
    public void oneByteBufferMapsCharsToWindows1252() {
        TextBuffer t = new TextBuffer(8, 1).appendString("é\u20ac\u2122");
        assertEquals(0xe9, t.charAt(0));
        assertEquals(0x80, t.charAt(1));
        assertEquals(0x99, t.charAt(2));
        assertEquals("é\u20ac\u2122", t.toString());
    }

    @Test
    public void oneByteTextIsWidenedIntoTwoByteBuffer() {
        // The records screen: a locale text (two bytes) followed by a number (one byte).
        TextBuffer label = CharMapper.getText(0x21, null);
        TextBuffer value = new TextBuffer(3, 1).appendString("\u20ac12");
        // Sized exactly to both lengths and given the label's encoding, so the one-byte value must
        // widen to fit.
        TextBuffer line = new TextBuffer(label.getLength() + value.getLength(), label.getEncoding());
        line.append(label).append(value);
        assertEquals(label.toString() + "\u20ac12", line.toString());
    }

    @Test
    public void twoByteTextIsNotNarrowedIntoOneByteBuffer() {
        TextBuffer t = new TextBuffer(10, 1).appendString("ab");
        t.append(new TextBuffer(4, 0).appendString("cd"));
        assertEquals("ab", t.toString());
    }

    @Test
    public void substringSharesTheTextAndAppendsInPlace() {
        // The typewriter: a growing prefix of a locale text, then the cursor.
        TextBuffer line = CharMapper.getText(0x93, null);
        TextBuffer typed = new TextBuffer(400, line.getEncoding());
        // The prefix is copied into typed, whose capacity of 400 leaves room for the cursor.
        typed.append(line.substring(0, 3)).appendString("_");
        assertEquals(line.toString().substring(0, 3) + "_", typed.toString());
        // Appending "zz" to the substring leaves its text unchanged, just as for a buffer made
        // from a String.
        TextBuffer part = line.substring(1, 4);
        part.appendString("zz");
        assertEquals(line.toString().substring(1, 4), part.toString());
    }
}
