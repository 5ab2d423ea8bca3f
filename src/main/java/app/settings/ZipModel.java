/*
 * Holds an archive's file, its split and zip64 flags, the ordered header list of the central
 * directory, and the values of the end-of-central-directory record, the zip64 end record and the
 * zip64 locator. The four nested record objects are created once with the model, and only their
 * contents change, so a caller holding a getter's result sees later updates. CentralDirectory
 * hands out its live list, which tasks such as the offset update walk and change in place.
 */
package app.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The structure of a zip archive: its file, its central directory and its end records.
 */
public class ZipModel {

    /**
     * Null until setZipFile is called.
     */
    private File zipFile;
    private boolean splitArchive;
    private boolean zip64Format;
    /**
     * Final and created here, so these getters never return null; a new model starts with an empty
     * header list and zeroed records.
     */
    private final CentralDirectory centralDirectory = new CentralDirectory();
    private final EndOfCentralDirectoryRecord endOfCentralDirectoryRecord = new EndOfCentralDirectoryRecord();
    private final Zip64EndOfCentralDirectoryRecord zip64EndOfCentralDirectoryRecord = new Zip64EndOfCentralDirectoryRecord();
    private final Zip64EndOfCentralDirectoryLocator zip64EndOfCentralDirectoryLocator = new Zip64EndOfCentralDirectoryLocator();

    public File getZipFile() {
        return zipFile;
    }

    public void setZipFile(File zipFile) {
        this.zipFile = zipFile;
    }

    public boolean isSplitArchive() {
        return splitArchive;
    }

    public void setSplitArchive(boolean splitArchive) {
        this.splitArchive = splitArchive;
    }

    public boolean isZip64Format() {
        return zip64Format;
    }

    public void setZip64Format(boolean zip64Format) {
        this.zip64Format = zip64Format;
    }

    public CentralDirectory getCentralDirectory() {
        return centralDirectory;
    }

    public EndOfCentralDirectoryRecord getEndOfCentralDirectoryRecord() {
        return endOfCentralDirectoryRecord;
    }

    public Zip64EndOfCentralDirectoryRecord getZip64EndOfCentralDirectoryRecord() {
        return zip64EndOfCentralDirectoryRecord;
    }

    public Zip64EndOfCentralDirectoryLocator getZip64EndOfCentralDirectoryLocator() {
        return zip64EndOfCentralDirectoryLocator;
    }

    /**
     * The file headers in the order of their local headers in the archive.
     */
    public static class CentralDirectory {

        /**
         * The getter returns this field itself, so adding, removing or reordering entries changes
         * the model; the offset update relies on this order to find the entries after a changed
         * one.
         */
        private final List<FileHeader> fileHeaders = new ArrayList<>();

        public List<FileHeader> getFileHeaders() {
            return fileHeaders;
        }
    }

    public static class EndOfCentralDirectoryRecord {

        /**
         * The offset is a long but both entry counts are ints here, while the zip64 record keeps
         * its entry count as a long.
         */
        private long centralDirectoryOffset;
        private int totalEntries;
        private int entriesOnDisk;

        public long getCentralDirectoryOffset() {
            return centralDirectoryOffset;
        }

        public void setCentralDirectoryOffset(long centralDirectoryOffset) {
            this.centralDirectoryOffset = centralDirectoryOffset;
        }

        public int getTotalEntries() {
            return totalEntries;
        }

        public void setTotalEntries(int totalEntries) {
            this.totalEntries = totalEntries;
        }

        public int getEntriesOnDisk() {
            return entriesOnDisk;
        }

        public void setEntriesOnDisk(int entriesOnDisk) {
            this.entriesOnDisk = entriesOnDisk;
        }
    }

    public static class Zip64EndOfCentralDirectoryRecord {

        /**
         * Nothing in this class keeps these in step with the plain record's offset and count; each
         * record is set on its own.
         */
        private long centralDirectoryOffset;
        private long totalEntries;

        public long getCentralDirectoryOffset() {
            return centralDirectoryOffset;
        }

        public void setCentralDirectoryOffset(long centralDirectoryOffset) {
            this.centralDirectoryOffset = centralDirectoryOffset;
        }

        public long getTotalEntries() {
            return totalEntries;
        }

        public void setTotalEntries(long totalEntries) {
            this.totalEntries = totalEntries;
        }
    }

    public static class Zip64EndOfCentralDirectoryLocator {

        /**
         * Offset of the zip64 end record; like every field of these records, it is zero until set.
         */
        private long recordOffset;

        public long getRecordOffset() {
            return recordOffset;
        }

        public void setRecordOffset(long recordOffset) {
            this.recordOffset = recordOffset;
        }
    }
}
