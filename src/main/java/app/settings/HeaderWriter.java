package app.settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the end of a zip archive from its ZipModel.
 */
public class HeaderWriter {

    private static final int CENTRAL_RECORD_OFFSET_FIELD = 42;
    private static final long MAX_4_BYTES = 0xFFFFFFFFL;
    private static final int MAX_2_BYTES = 0xFFFF;

    /**
     * Writes the central directory (each header's record with its current local offset), the Zip64
     * end record and locator when the model is in Zip64 format, and the end of central directory
     * record. The central directory starts where outputStream stands when it is a SplitOutputStream,
     * and the model's end records are updated to match. Names are already encoded in the records, so
     * charset is not needed here.
     */
    public void finalizeZipFile(ZipModel zipModel, OutputStream outputStream, Charset charset) throws IOException {
        ZipModel.EndOfCentralDirectoryRecord endRecord = zipModel.getEndOfCentralDirectoryRecord();
        ZipModel.Zip64EndOfCentralDirectoryRecord zip64Record = zipModel.getZip64EndOfCentralDirectoryRecord();
        long centralDirectoryOffset = zipModel.isZip64Format()
                ? zip64Record.getCentralDirectoryOffset() : endRecord.getCentralDirectoryOffset();
        if (outputStream instanceof SplitOutputStream) {
            centralDirectoryOffset = ((SplitOutputStream) outputStream).getFilePointer();
            endRecord.setCentralDirectoryOffset(centralDirectoryOffset);
            zip64Record.setCentralDirectoryOffset(centralDirectoryOffset);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (FileHeader fileHeader : zipModel.getCentralDirectory().getFileHeaders()) {
            byte[] record = fileHeader.getCentralRecord().clone();
            putInt(record, CENTRAL_RECORD_OFFSET_FIELD, Math.min(fileHeader.getLocalHeaderOffset(), MAX_4_BYTES));
            out.write(record);
        }
        long centralDirectorySize = out.size();
        long entries = zipModel.getCentralDirectory().getFileHeaders().size();
        if (zipModel.isZip64Format()) {
            long zip64RecordOffset = centralDirectoryOffset + centralDirectorySize;
            zipModel.getZip64EndOfCentralDirectoryLocator().setRecordOffset(zip64RecordOffset);
            writeInt(out, 0x06064b50L);
            writeLong(out, 44);
            writeShort(out, 45);
            writeShort(out, 45);
            writeInt(out, 0);
            writeInt(out, 0);
            writeLong(out, entries);
            writeLong(out, entries);
            writeLong(out, centralDirectorySize);
            writeLong(out, centralDirectoryOffset);
            writeInt(out, 0x07064b50L);
            writeInt(out, 0);
            writeLong(out, zip64RecordOffset);
            writeInt(out, 1);
        }
        writeInt(out, 0x06054b50L);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, (int) Math.min(entries, MAX_2_BYTES));
        writeShort(out, (int) Math.min(entries, MAX_2_BYTES));
        writeInt(out, Math.min(centralDirectorySize, MAX_4_BYTES));
        writeInt(out, Math.min(centralDirectoryOffset, MAX_4_BYTES));
        writeShort(out, 0);
        outputStream.write(out.toByteArray());
    }

    private static void putInt(byte[] buffer, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
    }

    private static void writeInt(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }
}
