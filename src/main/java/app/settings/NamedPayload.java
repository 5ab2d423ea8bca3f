/*
 * Holds a name, a byte array and a size that is supplied separately rather than taken from the
 * array's length. The four-argument constructor delegates with null metadata.
 */
package app.settings;

public class NamedPayload {
    protected String name;
    protected int size;
    protected byte[] data;

    public NamedPayload(String name, String description, byte[] data, int size) {
        this(name, description, data, size,null);
    }

    public String getName() {
        return this.name;
    }

    public int getSize() {
        return this.size;
    }

    public byte[] getData() { return this.data;}

    public NamedPayload(String name, String description, byte[] data, int size, byte[] metadata) {
        this.name = name;
        this.data = data;
        this.size = size;
    }
}
