package app.settings;

/**
 * Character tables for JSON output.
 */
final class CharTypes {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private static final int[] OUTPUT_ESCAPES_7BIT = new int[128];

    static {
        // Control characters take the six-char hex escape, except the five with a short form; the quote
        // and the backslash are escaped with a backslash.
        for (int c = 0; c < 32; c++) {
            OUTPUT_ESCAPES_7BIT[c] = -1;
        }
        OUTPUT_ESCAPES_7BIT['\b'] = 'b';
        OUTPUT_ESCAPES_7BIT['\t'] = 't';
        OUTPUT_ESCAPES_7BIT['\f'] = 'f';
        OUTPUT_ESCAPES_7BIT['\n'] = 'n';
        OUTPUT_ESCAPES_7BIT['\r'] = 'r';
        OUTPUT_ESCAPES_7BIT['"'] = '"';
        OUTPUT_ESCAPES_7BIT['\\'] = '\\';
    }

    private CharTypes() {
    }

    /**
     * The escape table for codes 0-127, in the form of CharacterEscapes.getEscapeCodesForAscii().
     */
    static int[] get7BitOutputEscapes() {
        return OUTPUT_ESCAPES_7BIT;
    }

    /**
     * A copy of the upper-case hex digits as chars.
     */
    static char[] copyHexChars() {
        return HEX_CHARS.clone();
    }

    /**
     * A copy of the upper-case hex digits as ASCII bytes.
     */
    static byte[] copyHexBytes() {
        byte[] bytes = new byte[HEX_CHARS.length];
        for (int i = 0; i < HEX_CHARS.length; i++) {
            bytes[i] = (byte) HEX_CHARS[i];
        }
        return bytes;
    }
}
