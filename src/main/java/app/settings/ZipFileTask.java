package app.settings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Random;

/**
 * A task that rewrites an archive into a temporary file which then replaces it.
 */
public abstract class ZipFileTask<T> extends TaskBase<T> {

    protected ZipFileTask(Parameters parameters) {
        super(parameters);
    }

    /**
     * A file that does not exist yet, named after the archive plus a random number.
     */
    protected File getTemporaryFile(String zipPath) {
        Random random = new Random();
        File file = new File(zipPath + random.nextInt(10000));
        while (file.exists()) {
            file = new File(zipPath + random.nextInt(10000));
        }
        return file;
    }

    /**
     * After a successful rewrite the temporary file replaces the archive; otherwise it is deleted and
     * the archive stays as it was.
     */
    protected void cleanupFile(boolean successful, File zipFile, File temporaryZipFile) throws ZipException {
        if (successful) {
            if (!zipFile.delete()) {
                throw new ZipException("Could not delete zip file " + zipFile);
            }
            if (!temporaryZipFile.renameTo(zipFile)) {
                throw new ZipException("Could not rename " + temporaryZipFile + " to " + zipFile);
            }
        } else if (!temporaryZipFile.delete()) {
            throw new ZipException("Could not delete temporary file " + temporaryZipFile);
        }
    }

    /**
     * Copies length bytes of the archive from start to outputStream, counting them as work done.
     */
    protected long copyFile(RandomAccessFile randomAccessFile, OutputStream outputStream, long start, long length,
                            ProgressMonitor progressMonitor) throws IOException {
        randomAccessFile.seek(start);
        byte[] buffer = new byte[4096];
        long remaining = length;
        while (remaining > 0) {
            int read = randomAccessFile.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new ZipException("Unexpected end of zip file");
            }
            outputStream.write(buffer, 0, read);
            progressMonitor.updateWorkCompleted(read);
            remaining -= read;
        }
        return length;
    }

    /**
     * Adds offsetToAdd to the local header offset of every entry after fileHeader.
     */
    protected void updateOffsets(ZipModel zipModel, FileHeader fileHeader, long offsetToAdd) throws ZipException {
        List<FileHeader> fileHeaders = zipModel.getCentralDirectory().getFileHeaders();
        int index = fileHeaders.indexOf(fileHeader);
        if (index == -1) {
            throw new ZipException("Could not locate modified file header in zipModel");
        }
        for (int i = index + 1; i < fileHeaders.size(); i++) {
            FileHeader next = fileHeaders.get(i);
            next.setLocalHeaderOffset(next.getLocalHeaderOffset() + offsetToAdd);
        }
    }
}
