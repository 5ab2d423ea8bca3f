package app.settings;

/**
 * Where an entry's local header lies: the split file holding it and its offset in that file.
 */
public class ZipEntryHeader {

    private final int splitIndex;
    private final long headerOffset;

    public ZipEntryHeader(int splitIndex, long headerOffset) {
        this.splitIndex = splitIndex;
        this.headerOffset = headerOffset;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public long getHeaderOffset() {
        return headerOffset;
    }
}
