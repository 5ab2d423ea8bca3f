package app.settings;

final class DoubleParser {

    private DoubleParser() {
    }

    /**
     * The number in Java's double syntax, or null when str is not one.
     */
    static Double toDoubleOrNull(String str) {
        try {
            return Double.valueOf(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
