/*
 * An immutable config and its builder: OptionsBuilder collects the enabled flag and an optional
 * callback, and build copies them into a new ConfigOptions.
 */
package app.settings;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The ImmutableConfig built by OptionsBuilder.
 */
@Immutable
final class ConfigOptions extends ImmutableConfig {

    private final boolean enabled;
    @Nullable
    private final Callback callback;

    private ConfigOptions(boolean enabled, @Nullable Callback callback) {
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    @Override
    public Callback getCallback() {
        return callback;
    }

    static final class OptionsBuilder extends ImmutableConfig.Builder {

        /**
         * Left unset, enabled stays false and callback null; build accepts both without checks.
         */
        private boolean enabled;
        @Nullable
        private Callback callback;

        OptionsBuilder() {
        }

        /**
         * Returns OptionsBuilder, while setCallback returns the base builder, so setEnabled must
         * come before setCallback in a chain.
         */
        OptionsBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public ImmutableConfig.Builder setCallback(Callback value) {
            this.callback = value;
            return this;
        }

        @Override
        public ImmutableConfig build() {
            return new ConfigOptions(enabled, callback);
        }
    }
}
