package app.settings;

final class StringSearch {

    private StringSearch() {
    }

    /**
     * True when every char is whitespace, so also for an empty sequence.
     */
    static boolean isBlank(CharSequence charSequence) {
        for (int i = 0; i < charSequence.length(); i++) {
            if (!CharSequenceUtils.isWhitespace(charSequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether str contains other. Mask bit 2 replaces ignoreCase by its default, false.
     */
    static boolean containsText(String str, String other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        if (!ignoreCase) {
            return str.contains(other);
        }
        for (int i = 0; i + other.length() <= str.length(); i++) {
            if (str.regionMatches(true, i, other, 0, other.length())) {
                return true;
            }
        }
        return false;
    }
}
