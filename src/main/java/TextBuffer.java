/**
 * Holds text as bytes in a slice of an array, either two bytes per character, high byte first, or
 * one byte per character, with codes above 127 mapped through CharMapper between the one-byte form
 * and chars. Buffers made with a capacity are writable and grow in place through append,
 * appendString and appendInt, each of which writes after the current length. Buffers made from a
 * String, and every substring, are read-only. substring returns a view onto the same array, charAt
 * reads raw stored codes, and toString decodes them.
 */
public final class TextBuffer {
    /**
     * The text occupies data from offset for length characters, with bytes per character set by
     * the encoding in flags.
     */
    byte[] data;
    int offset;
    short length;

    // Low 7 bits hold the encoding (0 = two bytes per char, 1 = one byte per char), bit 7 marks a writable buffer.
    byte flags;

    /**
     * Returns the bytes written, counted in the destination encoding. Matching encodings copy raw
     * bytes. A one-byte source into a two-byte destination widens each byte, decoding codes above
     * 127 with CharMapper.decodeChar, so 3 chars become 6 bytes.
     */
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff,
                                 short chars,
                                 int srcEnc, int dstEnc) {
        int byteCnt = dstEnc == 0 ? (chars << 1) : chars;
        if (srcEnc == dstEnc || (srcEnc == 1 && dstEnc != 0)) {
            System.arraycopy(src, srcOff, dst, dstOff, byteCnt);
        } else {
            for (int i = srcOff; i < srcOff + chars; i++) {
                short c = (short) (src[i] & 0xff);
                if (c > 127) {
                    c = CharMapper.decodeChar(c);
                }
                dst[dstOff++] = (byte) (c >> 8);
                dst[dstOff++] = (byte) c;
            }
        }
        return byteCnt;
    }


    public TextBuffer() {
    }

    /**
     * Builds a one-byte, read-only buffer, keeping only the low 8 bits of each char.
     */
    public TextBuffer(String data) {
        this.flags = 1;
        this.offset = 0;
        this.length = (short) data.length();
        this.data = new byte[length];
        for (int i = 0; i < length; ++i) {
            this.data[i] = (byte) data.charAt(i);
        }

    }

    /**
     * Builds a writable, empty buffer with room for capacity characters; a two-byte buffer
     * allocates 2 * capacity bytes.
     */
    public TextBuffer(int capacity, int encoding) {
        this.flags = (byte) (encoding | 0x80);
        this.data = new byte[encoding == 0 ?
                (capacity << 1) : capacity];
        this.offset = 0;
        this.length = 0;
    }

    private boolean isWritable() {
        if ((flags & 0x80) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A non-writable target is returned unchanged. When the encodings differ, only a one-byte
     * source or a two-byte target is copied; a two-byte source into a one-byte buffer leaves it
     * unchanged.
     */
    public final TextBuffer append(TextBuffer b) {
        if (!isWritable()) {
            return this;
        }
        byte enc = (byte) (flags & 0x7F);
        byte srcEnc;
        if ((srcEnc = (byte) (b.flags & 0x7F)) != enc) {
            if (srcEnc == 1 || enc == 0) {
                // The byte position is offset plus length scaled by bytes per character; for
                // example offset 0 and length 5 in a two-byte buffer give byte 10.
                int position = offset + (enc == 0 ? (length << 1) : length);

                copyChars(
                        b.data, b.offset,
                        this.data, position,
                        b.length,
                        srcEnc, enc);

                length += b.length;
                return this;
            }


            return this;
        }

        int position = offset + (enc == 0 ? (length << 1) : length);

        copyChars(
                b.data, b.offset,
                this.data, position,
                b.length,
                srcEnc, enc);

        length += b.length;

        return this;
    }

    // Appends text id textId of the current locale.
    public final TextBuffer append(int textId) {
        return append(CharMapper.getText(textId, null));
    }

    private byte[] digits;

    public final TextBuffer appendString(String str) {
        if (!isWritable()) {
            return this;
        }
        short orgLength = length;
        length += str.length();
        for (int i = 0; i < str.length(); i++) {
            setChar(str.charAt(i), orgLength + i);
        }

        return this;
    }


    public final TextBuffer appendInt(int value) {
        if (!isWritable()) {
            return this;
        }
        // The digit scratch array is created on first use; its 11 places fit a minus sign and the
        // 10 digits of any int.
        if (digits == null) {
            digits = new byte[11];
        }
        // Negation is done in long, so Integer.MIN_VALUE becomes 2147483648 without overflow.
        long val = value;
        int position = 10;

        if (value < 0)
            val = -val;


        // Writes all 11 digits right-aligned, and position ends at the leftmost nonzero digit, or
        // stays 10 for value 0 so "0" is emitted. For -42, places 9 and 10 hold '4' and '2',
        // position is 9, then the minus moves it to 8 and digitsCount is 3.
        for (int i = 10; i >= 0; --i) {
            // OR with '0' equals adding it, because the digits 0..9 fit in its zero low four bits.
            digits[i] = (byte) ((val % 10L) | '0');
            val /= 10L;
            if (digits[i] != '0')
                position = i;

        }
        if (value < 0) {
            position--;
            digits[position] = '-';
        }

        short digitsCount = (short) (digits.length - position);

        byte enc = (byte) (flags & 0x7F);
        int dstOffset = offset + (enc == 0 ? (length << 1) : length);


        // The digits are treated as one-byte source text, so they are widened when the buffer is
        // two-byte.
        copyChars(
                digits, position,
                this.data, dstOffset,
                digitsCount,
                1, enc);

        length += digitsCount;

        return this;
    }


    /**
     * position is a character index, and length is not changed. Codes above 127 are encoded with
     * CharMapper.encodeChar only for one-byte buffers, while two-byte buffers store the char high
     * byte first.
     */
    final void setChar(char val, int position) {

        if (isWritable()) {
            byte enc = (byte) (flags & 0x7F);
            short code = (short) val;
            if (code > 127 && enc != 0) {
                code = CharMapper.encodeChar(code);
            }
            int at = offset + (enc == 0 ? (position << 1) : position);
            if (enc == 0) {
                data[at++] = (byte) (code >>> 8);
            }
            data[at] = (byte) code;
        }
    }


    /**
     * Returns the raw stored code: two bytes high-first, or one byte as 0..255, with no decoding.
     */
    final short charAt(int index) {
        if ((flags & 0x7F) == 0) {
            index = offset + (index << 1);
            return (short) ((data[index] & 0xff) << 8 | (data[index + 1] & 0xff));
        } else {
            return (short) (data[offset + index] & 0xff);
        }
    }

    /**
     * Decodes one-byte codes above 127 back to chars, reversing setChar's encoding.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            short chr = charAt(i);
            buffer.append((chr > 127) && (flags & 0x7F) != 0 ?
                    (char) CharMapper.decodeChar(chr) :
                    (char) chr);

        }
        return buffer.toString();
    }

    public final int getLength() {
        return length;
    }

    public final int getEncoding() {
        return (flags & 0x7F);
    }

    /**
     * last is exclusive: index 2 and last 5 on a two-byte buffer at offset 0 give offset 4 and
     * length 3. The view shares data and lacks the writable bit, so appends to it do nothing.
     */
    public final TextBuffer substring(int index, int last) {
        TextBuffer buffer = new TextBuffer();
        buffer.flags = (byte) (flags & 0x7F);
        int charSize = (buffer.flags == 0) ? 2 : 1;

        buffer.length = (short) (last - index);
        buffer.offset = offset + (index * charSize);
        buffer.data = data;
        return buffer;
    }
}
