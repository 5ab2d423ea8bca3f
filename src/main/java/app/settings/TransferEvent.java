/*
 * Immutable record of one sent or received transfer, holding a timestamp and the uncompressed and
 * compressed sizes. create passes the direction to Checks.checkNotNull, sets the type and
 * timestamp, zeroes both sizes and returns a TransferEventImpl builder. Callers may override the
 * sizes before calling build. Builder's package-private constructor keeps its subclasses inside
 * this package.
 */
package app.settings;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class TransferEvent extends EventBase {

    public enum Direction {
        SENT,
        RECEIVED,
    }

    TransferEvent() {}

    public abstract Direction getType();

    public abstract long getTimestamp();

    public abstract long getUncompressedSize();

    public abstract long getCompressedSize();

    public static Builder create(Direction type, long timestamp) {
        TransferEventImpl.EventBuilder builder = new TransferEventImpl.EventBuilder();
        Checks.checkNotNull(type, "type");
        builder.setType(type);
        builder.setTimestamp(timestamp);
        builder.setUncompressedSize(0);
        builder.setCompressedSize(0);
        return builder;
    }

    public abstract static class Builder {
        Builder() {}

        abstract Builder setTimestamp(long timestamp);

        public abstract Builder setUncompressedSize(long size);

        public abstract Builder setCompressedSize(long size);

        public abstract TransferEvent build();
    }
}
