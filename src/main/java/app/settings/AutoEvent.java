/*
 * An immutable message event and its builder: the builder's setters store values in mutable
 * fields, and build copies them into a new AutoEvent, so one builder can be changed and built
 * again without affecting events already built.
 */
package app.settings;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The MessageEvent built by AutoEventBuilder; it carries no network info.
 */
@Immutable
@Deprecated
final class AutoEvent extends MessageEvent {

    private final EventType eventType;
    private final long messageId;
    private final long uncompressedSize;
    private final long eventTime;

    private AutoEvent(EventType eventType, long messageId, long uncompressedSize, long eventTime) {
        this.eventType = eventType;
        this.messageId = messageId;
        this.uncompressedSize = uncompressedSize;
        this.eventTime = eventTime;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public long getMessageId() {
        return messageId;
    }

    @Override
    public long getUncompressedSize() {
        return uncompressedSize;
    }

    @Nullable
    @Override
    public ImmutableComparable getNetworkInfo() {
        // No network info is ever kept, so this is null for every AutoEvent, as the Nullable
        // annotation warns.
        return null;
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Deprecated
    static final class AutoEventBuilder extends MessageEvent.Builder {

        /**
         * Fields left unset keep Java defaults, so build without setEventType gives a null event
         * type and zero for each number; build checks nothing.
         */
        private EventType eventType;
        private long messageId;
        private long uncompressedSize;
        private long eventTime;

        AutoEventBuilder() {
        }

        /**
         * Returns AutoEventBuilder, while the other setters return MessageEvent.Builder, so
         * setEventType must come first in a call chain.
         */
        AutoEventBuilder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        @Override
        MessageEvent.Builder setMessageId(long messageId) {
            this.messageId = messageId;
            return this;
        }

        @Override
        public MessageEvent.Builder setUncompressedSize(long size) {
            this.uncompressedSize = size;
            return this;
        }

        @Override
        public MessageEvent.Builder setEventTime(long time) {
            this.eventTime = time;
            return this;
        }

        @Override
        public MessageEvent build() {
            return new AutoEvent(eventType, messageId, uncompressedSize, eventTime);
        }
    }
}
