package app.settings;

/**
 * Encrypts entry data in place.
 */
public interface Encoder {

    /**
     * Encrypts len bytes of buff from start, in place, and returns the number of bytes encrypted.
     */
    int encryptData(byte[] buff, int start, int len) throws CryptoException;
}
