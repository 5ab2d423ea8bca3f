/*
 * Tests four zip pieces. The PKZIP traditional key stream must decrypt a known encrypted entry.
 * EncryptedOutputStream must pass array writes through its encoder, while the test's single-byte
 * write reaches the sink as written. SplitZipInputStream must read across split files, and
 * RemoveEntryOperation must rewrite an archive. The removal tests build a real archive with
 * ZipOutputStream, parse its end record and central directory into a ZipModel by hand, run the
 * operation, then reopen the file with java.util.zip.ZipFile to check it. After each removal they
 * also check that the progress monitor is back at no task.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The zip pieces: the PKZIP key stream, encrypted output, split input and entry removal.
 */
public class ZipPiecesTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards; the removal test also counts its
     * files to see that no temporary copy is left.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** hello.txt stored by Info-ZIP with password "secret": 12 header bytes, then "hello world\n". */
    private static final String ENCRYPTED_HELLO = "8d30d83f2b3237532942631bbfa5ad44b49a15f6c5203809";
    /** The check byte: high byte of the entry's DOS time (flag bit 3 is set). */
    private static final int CHECK_BYTE = 0x6c;

    /**
     * Each recovered plain byte, not the cipher byte, must be fed back into updateKeys, because
     * the key state advances on plaintext; the XOR uses the key byte taken before that update.
     */
    private static byte[] decrypt(char[] password, byte[] data) {
        ZipKeyStream keys = new ZipKeyStream();
        keys.setPassword(password);
        byte[] plain = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            plain[i] = (byte) (data[i] ^ keys.nextKeyByte());
            keys.updateKeys(plain[i]);
        }
        return plain;
    }

    /**
     * Two hex digits make one output byte, so the string length must be even; an odd last digit is
     * never read.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void keyStreamDecryptsAnInfoZipArchiveAndRejectsAWrongPassword() {
        byte[] plain = decrypt("secret".toCharArray(), hex(ENCRYPTED_HELLO));
        // The first 12 decrypted bytes are the encryption header; only its last byte, index 11,
        // can be checked against a known value, which is how a reader tells a right password from
        // a wrong one.
        assertEquals(CHECK_BYTE, plain[11] & 0xff);
        // The plain entry text starts right after the 12 header bytes.
        assertEquals("hello world\n", new String(plain, 12, plain.length - 12, StandardCharsets.US_ASCII));

        byte[] wrong = decrypt("secreT".toCharArray(), hex(ENCRYPTED_HELLO));
        // A password that differs only in the case of one letter gives a different key stream, so
        // the check byte does not match.
        assertNotEquals(CHECK_BYTE, wrong[11] & 0xff);
    }

    @Test
    public void encryptedOutputEncryptsRangesOnlyAndClosesEntriesOnTheSink() throws IOException {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A single-element array lets the anonymous sink count calls into a local that the test
        // then reads.
        final int[] closedEntries = {0};
        ArchiveSink sink = new ArchiveSink() {
            @Override
            public void write(int b) {
                written.write(b);
            }

            @Override
            public void closeEntry() {
                closedEntries[0]++;
            }

            @Override
            public long getBytesWritten() {
                return written.size();
            }
        };
        EncryptedOutputStream<Encoder> out = new EncryptedOutputStream<Encoder>(sink, new EncryptionParams(),
                "secret".toCharArray()) {
            @Override
            protected Encoder createEncoder(OutputStream sink, EncryptionParams params, char[] password) {
                final ZipKeyStream keys = new ZipKeyStream();
                keys.setPassword(password);
                return (buff, start, len) -> {
                    for (int i = start; i < start + len; i++) {
                        byte plain = buff[i];
                        buff[i] = (byte) (plain ^ keys.nextKeyByte());
                        keys.updateKeys(plain);
                    }
                    return len;
                };
            }
        };
        byte[] text = "xxhello world\nxx".getBytes(StandardCharsets.US_ASCII);
        // Writes the 12 bytes "hello world\n" from offset 2 through the encoder, skipping the "xx"
        // padding on both sides.
        out.write(text, 2, 12);
        out.write('!');
        // flushSink is what closes the entry on the sink, counted once below.
        out.flushSink();

        byte[] bytes = written.toByteArray();
        // The 12 encrypted bytes plus the one plain '!' give 13.
        assertEquals(13, out.getBytesWritten());
        assertEquals("hello world\n", new String(decrypt("secret".toCharArray(), Arrays.copyOf(bytes, 12)),
                StandardCharsets.US_ASCII));
        // The one-byte write reached the sink unencrypted, right after the 12 encrypted bytes.
        assertEquals('!', bytes[12]);
        assertEquals(1, closedEntries[0]);
    }

    private SplitZipInputStream splitStream(File first, final File second, int startSplit) throws IOException {
        return new SplitZipInputStream(first, true, startSplit) {
            @Override
            protected File getSplitFile(int split) {
                // Split 0 is the first file and split 1 the second; any later number maps to a
                // path that does not exist, which the missing-split case relies on.
                return split == 0 ? first : split == 1 ? second : new File(second.getPath() + split);
            }
        };
    }

    @Test
    public void splitInputContinuesIntoTheNextSplitAtTheCallersOffset() throws IOException {
        File first = tmp.newFile("a.z01");
        File second = tmp.newFile("a.zip");
        Files.write(first.toPath(), "abcde".getBytes(StandardCharsets.US_ASCII));
        Files.write(second.toPath(), "fghij".getBytes(StandardCharsets.US_ASCII));

        try (SplitZipInputStream in = splitStream(first, second, 0)) {
            byte[] buffer = new byte[10];
            // Eight bytes are asked for at buffer offset 2: five come from the first split and the
            // other three from the second, placed after them rather than back at offset 0.
            assertEquals(8, in.read(buffer, 2, 8));
            assertEquals("abcdefgh", new String(buffer, 2, 8, StandardCharsets.US_ASCII));
            // The next single read continues inside the second split at its fourth byte.
            assertEquals('i', in.read());
        }

        try (SplitZipInputStream in = splitStream(first, second, 0)) {
            // The seek lands at offset 2 of the second split, so the next three bytes are "hij"
            // and that split is then used up.
            in.seekTo(new ZipEntryHeader(1, 2));
            byte[] buffer = new byte[3];
            assertEquals(3, in.read(buffer));
            assertEquals("hij", new String(buffer, StandardCharsets.US_ASCII));
            try {
                // Reading past the second split opens the next split's file, which is absent, so
                // FileNotFoundException surfaces.
                in.read(new byte[1]);
                fail("a missing next split must throw");
            } catch (FileNotFoundException expected) {
                // the split after the last does not exist
            }
        }
    }

    /** A zip of the given entries, with the model a reader would make of it. */
    private ZipModel zipWith(File file, String... names) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no archive comment here, so the end of central directory record
        // is exactly the last 22 bytes.
        int end = data.limit() - 22;
        ZipModel model = new ZipModel();
        model.setZipFile(file);
        // In that record, offset 8 holds the entry count on this disk, 10 the total count and 16
        // the central directory offset, all little-endian.
        model.getEndOfCentralDirectoryRecord().setEntriesOnDisk(data.getShort(end + 8));
        model.getEndOfCentralDirectoryRecord().setTotalEntries(data.getShort(end + 10));
        model.getEndOfCentralDirectoryRecord().setCentralDirectoryOffset(data.getInt(end + 16));
        int pos = data.getInt(end + 16);
        while (pos < end) {
            // Each central directory header is 46 fixed bytes plus the name, extra and comment
            // lengths stored at offsets 28, 30 and 32; a 5-byte name like "a.txt" with neither
            // extra field nor comment takes 51 bytes.
            int length = 46 + data.getShort(pos + 28) + data.getShort(pos + 30) + data.getShort(pos + 32);
            byte[] record = new byte[length];
            data.position(pos);
            data.get(record);
            String name = new String(record, 46, data.getShort(pos + 28), StandardCharsets.UTF_8);
            // Offset 42 holds the entry's local header offset, and the whole raw record is kept
            // with the header.
            model.getCentralDirectory().getFileHeaders().add(new FileHeader(name, data.getInt(pos + 42), record));
            pos += length;
        }
        return model;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void remove(ZipModel model, String... names) throws IOException {
        ProgressMonitor monitor = new ProgressMonitor();
        new RemoveEntryOperation(model, new HeaderWriter(), new TaskBase.Parameters(monitor))
                .execute(new RemoveEntryOperation.RemoveOptions(Arrays.asList(names), StandardCharsets.UTF_8));
        // The monitor's task is NONE after execute, which shows the operation ran through and
        // reset it.
        assertEquals(ProgressMonitor.Task.NONE, monitor.getCurrentTask());
    }

    @Test
    public void removingEntriesRewritesAValidArchive() throws IOException {
        File file = tmp.newFile("archive.zip");
        ZipModel model = zipWith(file, "a.txt", "b.txt", "docs/", "docs/x.txt", "docs/y.txt", "c.txt");

        // A removed folder takes what is under it.
        remove(model, "b.txt", "docs/");

        // Six entries minus "b.txt", the folder and its two children leave two, in both counts of
        // the end record.
        assertEquals(2, model.getEndOfCentralDirectoryRecord().getTotalEntries());
        assertEquals(2, model.getEndOfCentralDirectoryRecord().getEntriesOnDisk());
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals(Arrays.asList("a.txt", "c.txt"), Collections.list(zip.entries()).stream()
                    .map(ZipEntry::getName).collect(Collectors.toList()));
            assertEquals("content of a.txt", read(zip, "a.txt"));
            assertEquals("content of c.txt", read(zip, "c.txt"));
        }
        File[] left = tmp.getRoot().listFiles();
        // Only archive.zip remains, so the rewrite left no temporary file behind.
        assertEquals("the temporary file is gone", 1, left.length);
    }

    @Test
    public void removingTheFirstAndLastEntriesOrNoneKnown() throws IOException {
        File file = tmp.newFile("archive.zip");
        ZipModel model = zipWith(file, "a.txt", "b.txt", "c.txt");
        byte[] before = Files.readAllBytes(file.toPath());

        remove(model, "nothing.txt");
        // A name that matches no entry leaves the file byte for byte unchanged.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        remove(model, "a.txt", "c.txt");
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals(1, zip.size());
            assertEquals("content of b.txt", read(zip, "b.txt"));
        }
        // With "a.txt" gone, "b.txt" moves to the start of the file and the model's local header
        // offset follows it to 0.
        assertEquals(0, model.getCentralDirectory().getFileHeaders().get(0).getLocalHeaderOffset());
        // The model no longer finds a header for a removed name.
        assertNull(HeaderUtil.getFileHeader(model, "a.txt"));
    }

    @Test
    public void aSplitArchiveIsNotChanged() throws IOException {
        File file = tmp.newFile("archive.zip");
        ZipModel model = zipWith(file, "a.txt");
        // Marking the model as split is enough for the removal to be refused before the file is
        // touched.
        model.setSplitArchive(true);
        try {
            remove(model, "a.txt");
            fail("a split archive must be refused");
        } catch (ZipException expected) {
            // The exception message names the split case.
            assertTrue(expected.getMessage().contains("split"));
        }
        try (ZipFile zip = new ZipFile(file)) {
            // The refused removal left the only entry in place.
            assertEquals(1, zip.size());
        }
    }
}
