/*
 * Immutable config exposing an enabled flag and an optional Callback. newBuilder returns a
 * ConfigOptions.OptionsBuilder preset to disabled, and DEFAULT is that builder built with no
 * callback set. Package-private constructors keep subclasses inside this package.
 */
package app.settings;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class ImmutableConfig {

    ImmutableConfig() {}

    public abstract boolean isEnabled();

    @Nullable
    public abstract Callback getCallback();

    public static final ImmutableConfig DEFAULT = newBuilder().build();

    public static Builder newBuilder() {
        ConfigOptions.OptionsBuilder builder = new ConfigOptions.OptionsBuilder();
        builder.setEnabled(false);
        return builder;
    }

    public abstract static class Builder {
        Builder() {}

        public abstract ImmutableConfig build();

        public abstract Builder setCallback(Callback value);
    }
}
