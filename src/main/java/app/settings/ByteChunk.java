package app.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Output that grows in segments: a writer fills one segment, gets the next when it is full, and finally
 * has all of them joined into one array.
 */
final class ByteChunk {

    private static final int MIN_SEGMENT = 1000;
    private static final int MAX_SEGMENT = 128 * 1024;

    private final List<byte[]> fullSegments = new ArrayList<>();
    private int fullLength;
    private byte[] current;

    private ByteChunk(byte[] current) {
        this.current = current;
    }

    /**
     * Continues from a segment that is being filled; its fill level is given again to finish, and a
     * segment is only handed on full.
     */
    static ByteChunk wrap(byte[] segment, int length) {
        return new ByteChunk(segment);
    }

    /**
     * Keeps the current segment, which must be full, and returns a new empty one: half as large as all
     * kept so far, at least 1000 and at most 128 KiB.
     */
    byte[] nextSegment() {
        fullSegments.add(current);
        fullLength += current.length;
        current = new byte[Math.min(MAX_SEGMENT, Math.max(MIN_SEGMENT, fullLength >> 1))];
        return current;
    }

    /**
     * The full segments followed by the first lastLength bytes of the current one.
     */
    byte[] finish(int lastLength) {
        byte[] result = new byte[fullLength + lastLength];
        int offset = 0;
        for (byte[] segment : fullSegments) {
            System.arraycopy(segment, 0, result, offset, segment.length);
            offset += segment.length;
        }
        System.arraycopy(current, 0, result, offset, lastLength);
        return result;
    }
}
