/*
 * Wraps a non-null string and caches its bytes from Utf8Encoder on first use, so repeated copies
 * into char or byte buffers skip encoding again. Java serialization writes only the string, with
 * writeUTF. readObject keeps what it reads in restoredValue, and readResolve builds a fresh
 * instance from it, since the final value field cannot be assigned while reading.
 */
package app.settings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializedString
        implements app.settings.Separator, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Utf8Encoder ENCODER = Utf8Encoder.getInstance();

    protected final String value;

    /**
     * Null until getBytes or appendUnquotedUTF8 first needs it; encoded once, then reused.
     */
    protected byte[] encodedBytes;

    // Filled during deserialization; readResolve turns it back into a proper instance.
    protected transient String restoredValue;

    public SerializedString(String v) {
        if (v == null) {
            throw new IllegalStateException("Null String illegal for SerializedString");
        }
        value = v;
    }

    private void readObject(ObjectInputStream in) throws IOException {
        restoredValue = in.readUTF();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public final String getValue() {
        return value;
    }

    @Override
    public final byte[] getBytes() {
        byte[] b = encodedBytes;
        if (b == null) {
            encodedBytes = b = ENCODER.encode(value);
        }
        return b;
    }

    @Override
    public int appendUnquoted(char[] buffer, int offset) {
        String str = value;
        final int len = str.length();
        // Returns -1 without writing when the string does not fit. Example: a buffer of 10, offset
        // 8 and a 3-char value give 11 > 10, so -1. Otherwise it returns the number of chars
        // written.
        if ((offset + len) > buffer.length) {
            return -1;
        }
        str.getChars(0, len, buffer, offset);
        return len;
    }

    @Override
    public int appendUnquotedUTF8(byte[] buffer, int offset)
    {
        byte[] b = encodedBytes;
        if (b == null) {
            encodedBytes = b = ENCODER.encode(value);
        }
        final int len = b.length;
        // The same fit check, on the encoded byte count.
        if ((offset + len) > buffer.length) {
            return -1;
        }
        System.arraycopy(b, 0, buffer, offset, len);
        return b.length;
    }

    @Override
    public final String toString() {
        return value;
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        // Exact class match, so a subclass instance never equals a base instance.
        if (o.getClass() != getClass()) return false;
        SerializedString other = (SerializedString) o;
        return value.equals(other.value);
    }

    protected Object readResolve() {
        return new SerializedString(this.restoredValue);
    }
}
