/*
 * Holds one transfer event's direction, timestamp, uncompressed size and compressed size in final
 * fields. EventBuilder collects the same four values through chained setters, and build copies
 * them into a new event, so an event cannot change after it is built while the builder stays
 * reusable.
 */
package app.settings;

import javax.annotation.concurrent.Immutable;

/**
 * The TransferEvent built by EventBuilder.
 */
@Immutable
final class TransferEventImpl extends TransferEvent {

    private final Direction type;
    private final long timestamp;
    private final long uncompressedSize;
    private final long compressedSize;

    /**
     * Private, so instances come only from EventBuilder.build; the values are taken as given, with
     * no range checks on the sizes.
     */
    private TransferEventImpl(Direction type, long timestamp, long uncompressedSize, long compressedSize) {
        this.type = type;
        this.timestamp = timestamp;
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
    }

    @Override
    public Direction getType() {
        return type;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getUncompressedSize() {
        return uncompressedSize;
    }

    @Override
    public long getCompressedSize() {
        return compressedSize;
    }

    static final class EventBuilder extends TransferEvent.Builder {

        /**
         * Unset fields keep their defaults, a null type and zeros for the time and sizes, and
         * build passes them on unchanged.
         */
        private Direction type;
        private long timestamp;
        private long uncompressedSize;
        private long compressedSize;

        EventBuilder() {
        }

        /**
         * Returns the narrower EventBuilder type, unlike the overridden setters, which return
         * TransferEvent.Builder.
         */
        EventBuilder setType(Direction type) {
            this.type = type;
            return this;
        }

        @Override
        TransferEvent.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public TransferEvent.Builder setUncompressedSize(long size) {
            this.uncompressedSize = size;
            return this;
        }

        @Override
        public TransferEvent.Builder setCompressedSize(long size) {
            this.compressedSize = size;
            return this;
        }

        @Override
        public TransferEvent build() {
            // Each call makes a new event from the current values; the builder keeps them, so a
            // later build repeats any value not set again.
            return new TransferEventImpl(type, timestamp, uncompressedSize, compressedSize);
        }
    }
}
