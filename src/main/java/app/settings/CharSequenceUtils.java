package app.settings;

final class CharSequenceUtils {

    private CharSequenceUtils() {
    }

    /**
     * Whitespace in the wide sense: Java whitespace or a Unicode space such as the no-break space.
     */
    static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * The index of the first c at startIndex or after, or -1. Mask bits 1 and 2 replace startIndex and
     * ignoreCase by their defaults, 0 and false.
     */
    static int indexOfChar(CharSequence charSequence, char c, int startIndex, boolean ignoreCase, int mask,
                           Object marker) {
        if ((mask & 1) != 0) {
            startIndex = 0;
        }
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        for (int i = Math.max(startIndex, 0); i < charSequence.length(); i++) {
            char at = charSequence.charAt(i);
            if (at == c || (ignoreCase && (Character.toUpperCase(at) == Character.toUpperCase(c)
                    || Character.toLowerCase(at) == Character.toLowerCase(c)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * str without prefix when it starts with it, else str.
     */
    static String removePrefixText(String str, CharSequence prefix) {
        return str.startsWith(prefix.toString()) ? str.substring(prefix.length()) : str;
    }

    /**
     * charSequence without its leading and trailing whitespace.
     */
    static CharSequence trimText(CharSequence charSequence) {
        int start = 0;
        int end = charSequence.length();
        while (start < end && isWhitespace(charSequence.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(charSequence.charAt(end - 1))) {
            end--;
        }
        return charSequence.subSequence(start, end);
    }
}
