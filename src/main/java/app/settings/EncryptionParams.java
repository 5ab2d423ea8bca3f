package app.settings;

/**
 * How an entry is to be encrypted.
 */
public class EncryptionParams {
}
