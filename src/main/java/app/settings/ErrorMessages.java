package app.settings;

/**
 * Texts of encoding errors.
 */
final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * Describes a code that cannot be written as UTF-8: above U+10FFFF, or half of a surrogate pair.
     */
    static String illegalCharDescription(int code) {
        String hex = Integer.toHexString(code);
        if (code > 0x10FFFF) {
            return "Illegal character point (0x" + hex + ") to output; max is 0x10FFFF";
        }
        if (code >= Character.MIN_HIGH_SURROGATE && code <= Character.MAX_HIGH_SURROGATE) {
            return "Unmatched first part of surrogate pair (0x" + hex + ")";
        }
        if (code >= Character.MIN_LOW_SURROGATE && code <= Character.MAX_LOW_SURROGATE) {
            return "Unmatched second part of surrogate pair (0x" + hex + ")";
        }
        return "Illegal character point (0x" + hex + ") to output";
    }
}
