/*
 * Removes named entries from a zip archive that is not split. It copies every kept entry into a
 * temporary file, shifts header offsets to close the gaps, and writes a new central directory.
 * Requested names that have no header are dropped first, and the method returns without touching
 * any file when none remain. Both streams are closed before cleanupFile receives the original
 * file, the temporary file and a flag that is true only when updateFile finished.
 */
package app.settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RemoveEntryOperation
        extends ZipFileTask<RemoveEntryOperation.RemoveOptions> {
    private ZipModel zipModel;
    private HeaderWriter headerWriter;

    public RemoveEntryOperation(ZipModel zipModel, HeaderWriter headerWriter, TaskBase.Parameters progressMonitor) {
        super(progressMonitor);
        this.zipModel = zipModel;
        this.headerWriter = headerWriter;
    }

    @Override
    protected ProgressMonitor.Task getTaskType() {
        return ProgressMonitor.Task.REMOVE_ENTRY;
    }

    @Override
    protected long calculateTotalWork(RemoveEntryOperation.RemoveOptions removeOperationParameters) {
        // The progress total is the archive's size in bytes.
        return this.zipModel.getZipFile().length();
    }

    @Override
    protected void executeTask(RemoveEntryOperation.RemoveOptions removeOperationParameters, ProgressMonitor progressMonitor) throws IOException {

        if (zipModel.isSplitArchive()) {
            throw new ZipException("This is a split archive. Zip file format does not allow updating split/spanned files");
        }

        List<String> fileNamesToRemove = filterExistingFiles(removeOperationParameters.entryNames);

        if (fileNamesToRemove.isEmpty()) {
            return;
        }

        File zipFileToUpdate = getTemporaryFile(
                zipModel.getZipFile().getPath());
        boolean successfulUpdate = false;
        // If anything throws, successfulUpdate stays false when cleanupFile runs.
        try (SplitOutputStream outputStream = new SplitOutputStream(zipFileToUpdate)){
            try (RandomAccessFile inputStream = new RandomAccessFile(zipModel.getZipFile(), FileMode.READ.getValue())) {
                successfulUpdate = updateFile(removeOperationParameters, outputStream, inputStream, fileNamesToRemove, progressMonitor);
            }
        } finally {
            cleanupFile(successfulUpdate, zipModel.getZipFile(), zipFileToUpdate);
        }
    }

    private boolean updateFile(RemoveEntryOperation.RemoveOptions removeOperationParameters, SplitOutputStream outputStream, RandomAccessFile inputStream, List<String> fileNamesToRemove, ProgressMonitor progressMonitor)
            throws IOException {

        long offsetValue = 0;
        // Iterates over a copy because matching headers are removed from the live list inside the
        // loop.
        for (FileHeader fileHeader : new ArrayList<>(zipModel.getCentralDirectory().getFileHeaders())) {
            // totalBytes is the gap from the output's current position to the next entry's
            // recorded offset. offsetValue is the read position in the input and grows by every
            // entry, whether it is copied or skipped. For example, with entries of 100, 30 and 50
            // bytes and the middle one removed, reads start at 0 and 130 and the output holds 150
            // bytes.
            long totalBytes = HeaderUtil.getNextEntryOffset(zipModel, fileHeader) - outputStream.getFilePointer();
            // Matching is by prefix, so "dir/" also removes every entry beneath it, and "a" would
            // also match "abc.txt".
            if (hasMatchingPrefix(fileHeader, fileNamesToRemove)) {
                adjustHeadersAfterRemoval(fileHeader, totalBytes);
                if (!zipModel.getCentralDirectory().getFileHeaders().remove(fileHeader)) {
                    throw new ZipException("Could not remove entry from list of central directory headers");
                }
                offsetValue += totalBytes;
            } else {
                super.copyFile(inputStream, outputStream, offsetValue, totalBytes, progressMonitor);
                offsetValue = totalBytes + offsetValue;
            }
            checkCancelled();
        }
        // Writes the updated central directory and end records after the copied data, encoding
        // names with the caller's charset.
        headerWriter.finalizeZipFile(zipModel, outputStream, removeOperationParameters.charset);

        return true;
    }

    /**
     * Shifts the offsets by the entry's length, then lowers the end record's directory offset and
     * entry counts. entriesOnDisk is decremented only while it is positive, so it never goes below
     * zero.
     */
    private void adjustHeadersAfterRemoval(FileHeader fileHeader, long entryLength) throws ZipException {

        updateOffsets(zipModel, fileHeader, Math.negateExact(entryLength));

        zipModel.getEndOfCentralDirectoryRecord().setCentralDirectoryOffset(zipModel.getEndOfCentralDirectoryRecord().getCentralDirectoryOffset() - entryLength);
        zipModel.getEndOfCentralDirectoryRecord().setTotalEntries(zipModel.getEndOfCentralDirectoryRecord().getTotalEntries() - 1);
        if (zipModel.getEndOfCentralDirectoryRecord().getEntriesOnDisk() > 0) {
            zipModel.getEndOfCentralDirectoryRecord().setEntriesOnDisk(zipModel.getEndOfCentralDirectoryRecord().getEntriesOnDisk() - 1);
        }

        // Zip64 archives also carry a second end record and a locator, whose offsets and count
        // must move by the same amount.
        if (zipModel.isZip64Format()) {
            zipModel.getZip64EndOfCentralDirectoryRecord().setCentralDirectoryOffset(
                    zipModel.getZip64EndOfCentralDirectoryRecord().getCentralDirectoryOffset() - entryLength);
            zipModel.getZip64EndOfCentralDirectoryRecord().setTotalEntries(zipModel.getZip64EndOfCentralDirectoryRecord().getTotalEntries() - 1);
            zipModel.getZip64EndOfCentralDirectoryLocator().setRecordOffset(zipModel.getZip64EndOfCentralDirectoryLocator().getRecordOffset() - entryLength);
        }
    }

    /**
     * Keeps only the names for which getFileHeader finds a header. hasMatchingPrefix later uses
     * those names as prefixes.
     */
    private List<String> filterExistingFiles(List<String> filesToRemove) throws ZipException {
        List<String> fileNamesToRemove = new ArrayList<>();
        for (String file : filesToRemove) {
            FileHeader header = HeaderUtil.getFileHeader(zipModel, file);
            if (header != null) {
                fileNamesToRemove.add(file);
            }
        }
        return fileNamesToRemove;
    }

    private boolean hasMatchingPrefix(FileHeader fileHeaderToBeCompared, List<String> entries) {
        for (String entry : entries) {
            if (fileHeaderToBeCompared.getFileName().startsWith(entry)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Carries the entry names to remove along with the charset passed to TaskParameters.
     */
    public static class RemoveOptions extends TaskParameters {

        private List<String> entryNames;

        public RemoveOptions(List<String> entryNames, Charset charset) {
            super(charset);
            this.entryNames = entryNames;
        }
    }
}
