package app.settings;

import java.io.IOException;

/**
 * A failure to encrypt or decrypt archive data.
 */
public class CryptoException extends IOException {
}
