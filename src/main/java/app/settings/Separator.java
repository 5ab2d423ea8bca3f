package app.settings;

/**
 * Text written between JSON tokens, with its UTF-8 bytes at hand.
 */
public interface Separator extends SerializableString {

    byte[] getBytes();

    /**
     * Copies the text into buffer at offset and returns the number of chars, or -1 if it does not fit.
     */
    int appendUnquoted(char[] buffer, int offset);

    /**
     * Copies the UTF-8 bytes into buffer at offset and returns their number, or -1 if they do not fit.
     */
    int appendUnquotedUTF8(byte[] buffer, int offset);
}
