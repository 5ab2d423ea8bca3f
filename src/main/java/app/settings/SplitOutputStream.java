/*
 * Sends each write straight to a RandomAccessFile without buffering, and getFilePointer reports
 * the offset where the next byte will go.
 */
package app.settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes an archive to one file and tells how far it has got.
 */
public class SplitOutputStream extends OutputStream {

    private final RandomAccessFile file;

    public SplitOutputStream(File file) throws FileNotFoundException {
        // Mode "rw" creates the file if it is missing and keeps existing bytes, writing from
        // offset 0.
        this.file = new RandomAccessFile(file, "rw");
    }

    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
