package app.settings;

/**
 * One entry of the central directory: its name, the offset of its local header, and the record as it
 * stands in the central directory (written back with the current offset).
 */
public class FileHeader {

    private final String fileName;
    private long localHeaderOffset;
    private final byte[] centralRecord;

    public FileHeader(String fileName, long localHeaderOffset, byte[] centralRecord) {
        this.fileName = fileName;
        this.localHeaderOffset = localHeaderOffset;
        this.centralRecord = centralRecord;
    }

    public String getFileName() {
        return fileName;
    }

    public long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    public void setLocalHeaderOffset(long localHeaderOffset) {
        this.localHeaderOffset = localHeaderOffset;
    }

    byte[] getCentralRecord() {
        return centralRecord;
    }
}
