package app.settings;

/**
 * Numeric codes 1 and 2 map to ONE and TWO.
 */
public enum  AesVersion{
    ONE(1),
    TWO(2);
    private int value;

    AesVersion(int value) {
        this.value = value;
    }

    /**
     * Linear search over all constants; any other code is rejected.
     */
    public static AesVersion fromValue(int versionNumber) {
        // used to return the corresponding enumeration constant
        for (AesVersion aesVersion : AesVersion.values()) {
            if (aesVersion.value == versionNumber)
            {
                return aesVersion;
            }
        }
        // if not found, throw for the unsupported version
        throw new IllegalArgumentException("Unsupported Aes version");
    }

    public int getValue() {
        return value;
    }
}
