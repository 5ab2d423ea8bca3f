/*
 * Abstract value type for a sent or received message event, built only through create, which
 * returns an AutoEvent.AutoEventBuilder with event time and uncompressed size preset to 0.
 */
package app.settings;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Deprecated
@Immutable
public abstract class MessageEvent extends EventBase {

    /**
     * Package-private constructor, so subclasses exist only in this package.
     */
    MessageEvent() {}

    public enum EventType {
        SENT,
        RECV
    }

    public abstract EventType getEventType();

    public abstract long getMessageId();

    public abstract long getUncompressedSize();

    @Nullable
    public abstract ImmutableComparable getNetworkInfo();

    public abstract long getEventTime();

    public static Builder create(EventType type, long id) {
        AutoEvent.AutoEventBuilder builder = new AutoEvent.AutoEventBuilder();
        // A null type is rejected by Checks.checkNotNull before any builder field is set.
        Checks.checkNotNull(type, "type");
        builder.setEventType(type);
        builder.setMessageId(id);
        builder.setEventTime(0L);
        builder.setUncompressedSize(0L);
        return builder;
    }

    /** Builder for {@link MessageEvent} */
    @Deprecated
    public abstract static class Builder {

        Builder() {}

        public abstract Builder setUncompressedSize(long size);
        public abstract Builder setEventTime(long time);

        /**
         * Package-private, so code outside the package sets the message id only through create.
         */
        abstract Builder setMessageId(long messageId);

        public abstract MessageEvent build();
    }
}
