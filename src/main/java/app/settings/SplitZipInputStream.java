/*
 * Reads a file that may be stored as several numbered parts, moving on to the next part when a
 * read comes up short. Subclasses map a part index to its file through getSplitFile. currentSplit
 * records which part the open RandomAccessFile belongs to. seekTo jumps to a header's part and
 * offset, and all reads go through read(byte[], int, int).
 */
package app.settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public abstract class SplitZipInputStream extends InputStream {

    private boolean splitMode;
    protected RandomAccessFile file;
    protected File baseFile;
    /**
     * Stays 0 when splitMode is off, since no other part is ever opened then.
     */
    private int currentSplit = 0;
    private byte[] singleByte = new byte[1];

    public SplitZipInputStream(File baseFile, boolean splitMode, int startSplit) throws FileNotFoundException {
        this.file = new RandomAccessFile(baseFile, FileMode.READ.getValue());
        this.baseFile = baseFile;
        this.splitMode = splitMode;
        if (splitMode) {
            this.currentSplit = startSplit;
        }
    }

    protected void openSplit(int splitIndex) throws IOException {
        File nextSplit = getSplitFile(splitIndex);
        if (!nextSplit.exists()) {
            throw new FileNotFoundException("zip split file does not exist: " + nextSplit);
        }
        // The current part is closed only after the next one is found to exist; a missing part
        // throws and leaves the old file open.
        file.close();
        file = new RandomAccessFile(nextSplit, FileMode.READ.getValue());
    }

    @Override
    public void close() throws IOException {
        if (this.file != null) {
            this.file.close();
        }
    }

    public void seekTo(ZipEntryHeader position) throws IOException {
        // The file is reopened only when the header lies in a different part than the one open
        // now.
        if (splitMode && currentSplit != position.getSplitIndex()) {
            openSplit(position.getSplitIndex());
            currentSplit = position.getSplitIndex();
        }
        file.seek(position.getHeaderOffset());
    }

    @Override
    public int read() throws IOException {
        int count = this.read(singleByte);
        if (count == -1) {
            return -1;
        }
        return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = file.read(b, off, len);
        // Without splitMode, a short count or -1 is returned unchanged.
        if (count != len || count == -1) {
            if (splitMode) {
                // The current split ran out; continue reading from the next one
                openSplit(currentSplit + 1);
                currentSplit++;
                // A -1 from the exhausted part counts as 0 bytes, so the next read fills b from
                // off. For example, with len 100 and 60 bytes left, the call reads 60 here and
                // then up to 40 from the next part; each call moves on by at most one part.
                if (count < 0) {
                    count = 0;
                }
                int nextCount = file.read(b, off + count, len - count);
                if (nextCount > 0) {
                    count += nextCount;
                }
            }
        }
        return count;
    }

    protected abstract File getSplitFile(int split) throws IOException;
}
