import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Texts of the current locale and bitmap fonts.
 * Texts: /hdr is one line "count name..." (text count, then the locale names in locale order);
 * /lng_<name> is UTF-8, line N is text id N, '|' forces a line break. Texts are kept as two
 * bytes per char (TextBuffer encoding 0).
 * A font is {Image, byte[] metrics}. Metrics (.rff): u8 line height, u8 first code, u8 count,
 * then count x {u16 x, u16 y, u8 w}: the glyph of one-byte code first+i is the image rect
 * (x, y, w, line height), w is also its advance. Codes are Windows-1252; codes outside the range
 * take the first glyph.
 */
public final class CharMapper {
    private static MIDlet midlet;
    private static int textCount;
    private static String[] localeNames;
    private static int locale;
    private static int loadedLocale = -1;

    // UTF-16BE chars of all texts; text i is chars starts[i]..starts[i+1]-1.
    private static byte[] texts;
    private static int[] starts;

    // Current font, {Image, byte[] metrics}.
    static Object[] font;

    // Unicode chars of the one-byte codes 0x80..0xFF.
    private static String charset;

    static void init(MIDlet m) {
        midlet = m;
    }

    /**
     * Words are split at any char up to ' ', so runs of spaces and line ends give no empty words.
     * Word 0 is the text count, the rest are locale names.
     */
    static void loadHeader(byte[] data) {
        String s = new String(data);
        Vector words = new Vector();
        int from = -1;
        // Runs one past the end so the last word is taken even without trailing whitespace.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) <= ' ') {
                if (from >= 0) {
                    words.addElement(s.substring(from, i));
                    from = -1;
                }
            } else if (from < 0) {
                from = i;
            }
        }
        textCount = Integer.parseInt((String) words.elementAt(0));
        localeNames = new String[words.size() - 1];
        for (int i = 0; i < localeNames.length; i++) {
            localeNames[i] = (String) words.elementAt(i + 1);
        }
    }

    // -1 (no locale chosen yet) reads as locale 0.
    static void setLocale(int index) {
        locale = index < 0 ? 0 : index;
    }

    // All texts of a locale are one pack: true once the current locale's texts are loaded.
    static boolean hasTexts(int pack) {
        return loadedLocale == locale;
    }

    static void loadTexts(int pack) throws IOException {
        String s = new String(SpriteRenderer.readAll(midlet.getClass().getResourceAsStream("/lng_" + localeNames[locale])), "UTF-8");
        // Two bytes per char. CR and BOM chars are dropped, so the tail of the array may stay
        // unused.
        byte[] data = new byte[s.length() << 1];
        int[] at = new int[textCount + 1];
        int id = 0;
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                // Newlines past the last id are ignored. Chars after them land beyond
                // starts[textCount] and belong to no text.
                if (id < textCount) {
                    at[++id] = len;
                }
            } else if (c != '\r' && c != 0xFEFF) {
                // High byte first, matching the UTF-16BE layout of texts.
                data[len << 1] = (byte) (c >> 8);
                data[(len << 1) + 1] = (byte) c;
                len++;
            }
        }
        // A file with fewer lines leaves the missing texts empty. With textCount 3, "a\nb" gives
        // starts {0, 1, 2, 2}, so text 2 has length 0.
        while (id < textCount) {
            at[++id] = len;
        }
        texts = data;
        starts = at;
        loadedLocale = locale;
    }

    /**
     * Text id of the current locale. A reuse buffer is pointed at the text and returned; the
     * result is read-only either way.
     */
    static TextBuffer getText(int id, TextBuffer reuse) {
        TextBuffer t = reuse != null ? reuse : new TextBuffer();
        t.data = texts;
        // starts holds char indexes and offset is in bytes, hence the doubling.
        t.offset = starts[id] << 1;
        t.length = (short) (starts[id + 1] - starts[id]);
        t.flags = 0;
        return t;
    }

    static void setCharset(String cs) {
        charset = cs;
    }

    // Unicode char to its one-byte code; '?' when it has none.
    static short encodeChar(short c) {
        char ch = (char) c;
        // ASCII and 0xA0..0xFF are their own codes. Only 0x80..0x9F and chars above 0xFF are
        // looked up in charset.
        if (ch < 0x80 || ch >= 0xA0 && ch <= 0xFF) {
            return c;
        }
        // Index i in charset is code 128 + i. With no charset set, every such char becomes '?'.
        int i = charset == null ? -1 : charset.indexOf(ch);
        return (short) (i >= 0 ? 128 + i : '?');
    }

    // One-byte code to its Unicode char; 0xA0..0xFF stay as they are.
    static short decodeChar(short c) {
        // Without a charset, codes 0x80..0x9F pass through unchanged.
        if (c >= 0x80 && c < 0xA0 && charset != null) {
            return (short) charset.charAt(c - 128);
        }
        return c;
    }

    static Object buildFont(Image image, byte[] metrics) {
        return new Object[] {image, metrics};
    }

    // Another image with the current font's metrics.
    static Object buildFont(Image image) {
        // Needs a current font, since it reads font[1].
        return new Object[] {image, font[1]};
    }

    static void setFont(Object f) {
        font = (Object[]) f;
    }

    static int getLineHeight() {
        // With no font the height is 0.
        return font == null ? 0 : ((byte[]) font[1])[0] & 0xFF;
    }

    // Offset of the glyph entry for char i of t in metrics m, or -1 for '|'.
    private static int glyph(byte[] m, TextBuffer t, int i) {
        int c = t.charAt(i);
        // Encoding 0 holds Unicode chars; above 127, or negative as a short (0x8000 and up), they
        // are first mapped to one-byte codes. Other encodings are used as codes directly.
        if (t.getEncoding() == 0 && (c > 127 || c < 0)) {
            c = encodeChar((short) c);
        }
        // Only the low byte is kept, so the code is 0..255 before the range check.
        c &= 0xFF;
        if (c == '|') {
            return -1;
        }
        // Example: first code 32 and count 95 put '!' (33) at entry 1, offset 3 + 5 = 8, after the
        // three header bytes.
        c -= m[1] & 0xFF;
        if (c < 0 || c >= (m[2] & 0xFF)) {
            c = 0;
        }
        return 3 + c * 5;
    }

    static int textWidth(Object f, TextBuffer t, int from, int to) {
        if (f == null) {
            return 0;
        }
        byte[] m = (byte[]) ((Object[]) f)[1];
        int w = 0;
        // '|' adds no width.
        for (int i = from; i < to; i++) {
            int p = glyph(m, t, i);
            if (p >= 0) {
                w += m[p + 4] & 0xFF;
            }
        }
        return w;
    }

    // Draws chars from..to-1 of t with the current font, cell top-left at x,y; returns the width.
    static int drawChars(Graphics g, TextBuffer t, int from, int to, int x, int y) {
        if (font == null) {
            return 0;
        }
        Image img = (Image) font[0];
        byte[] m = (byte[]) font[1];
        int h = m[0] & 0xFF;
        int left = x;
        for (int i = from; i < to; i++) {
            int p = glyph(m, t, i);
            if (p >= 0) {
                int w = m[p + 4] & 0xFF;
                // The glyph's x and y are big-endian u16.
                g.drawRegion(img, (m[p] & 0xFF) << 8 | m[p + 1] & 0xFF, (m[p + 2] & 0xFF) << 8 | m[p + 3] & 0xFF,
                        w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
        return x - left;
    }

    /**
     * Wraps t with the current font into lines no wider than maxWidth, at spaces, and after each
     * breakChar. Line i is chars lineStarts[i]..lineStarts[i+1]-1; lineStarts[count] is the
     * length. Returns the line count.
     */
    static int wrapLines(TextBuffer t, short[] lineStarts, int maxWidth, short breakChar) {
        int n = t.getLength();
        int start = 0;
        int space = -1;
        int w = 0;
        int count = 0;
        // Two slots stay free for a final line start and the closing length. Text beyond that
        // point ends up in the last line.
        for (int i = 0; i < n && count < lineStarts.length - 2; i++) {
            short c = t.charAt(i);
            // breakChar ends the current line and stays its last char, so drawTextList trims it.
            if (c == breakChar) {
                lineStarts[count++] = (short) start;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            w += textWidth(font, t, i, i + 1);
            // A space never forces a break itself, so trailing spaces may run past maxWidth.
            if (c == ' ') {
                space = i;
            } else if (w > maxWidth && i > start) {
                // Break after the last space, or before this char when the word fills the line.
                lineStarts[count++] = (short) start;
                start = space > start ? space + 1 : i;
                space = -1;
                // Width restarts with the chars carried onto the new line.
                w = textWidth(font, t, start, i + 1);
            }
        }
        // A text ending in breakChar gets no empty last line. An empty text returns 0 with
        // lineStarts[0] = 0.
        if (start < n) {
            lineStarts[count++] = (short) start;
        }
        lineStarts[count] = (short) n;
        return count;
    }

    // Background of the more-games page.
    static void drawMoreGamesBackground(Graphics g) {
        g.setColor(0);
        // Fixed 240x320, the same screen height drawBand clips to.
        g.fillRect(0, 0, 240, 320);
    }
}
