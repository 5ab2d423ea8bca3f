package app.settings;

import java.util.List;

/**
 * Look-ups in a ZipModel's central directory.
 */
final class HeaderUtil {

    private HeaderUtil() {
    }

    /**
     * Where the entry after fileHeader begins: the next header's local offset, or the start of the
     * central directory after the last entry.
     */
    static long getNextEntryOffset(ZipModel zipModel, FileHeader fileHeader) throws ZipException {
        List<FileHeader> fileHeaders = zipModel.getCentralDirectory().getFileHeaders();
        int index = fileHeaders.indexOf(fileHeader);
        if (index == -1) {
            throw new ZipException("Could not locate file header in zipModel");
        }
        if (index == fileHeaders.size() - 1) {
            return zipModel.isZip64Format()
                    ? zipModel.getZip64EndOfCentralDirectoryRecord().getCentralDirectoryOffset()
                    : zipModel.getEndOfCentralDirectoryRecord().getCentralDirectoryOffset();
        }
        return fileHeaders.get(index + 1).getLocalHeaderOffset();
    }

    /**
     * The header whose name is exactly fileName, or null.
     */
    static FileHeader getFileHeader(ZipModel zipModel, String fileName) {
        for (FileHeader fileHeader : zipModel.getCentralDirectory().getFileHeaders()) {
            if (fileHeader.getFileName().equals(fileName)) {
                return fileHeader;
            }
        }
        return null;
    }
}
