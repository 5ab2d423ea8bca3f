/*
 * Builds three provider chains from one ProviderContext and exposes them through getters. The two
 * string chains each try their own source first and fall back to a shared MemorySource. The JSON
 * chain reads the same StringWrapper, falls back to a ParsingSource, and decodes through
 * JsonDecoder inside a CachingSource.
 */
package app.settings;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class ConfigSources {
    @NonNull
    private final Provider2<String> primary;
    @NonNull
    private final Provider2<String> secondary;
    @NonNull
    private final Provider2<JSONObject> json;

    public ConfigSources(@NonNull ProviderContext context) {
        final StringWrapper stringWrapper = new StringWrapper(context);
        final FileSource fileSource = new FileSource(context);
        // This single instance backs both primary and secondary, so both fall back to the same
        // object.
        final MemorySource memorySource = new MemorySource();
        primary = new FallbackSource(stringWrapper, memorySource);
        secondary = new FallbackSource(fileSource, memorySource);
        json = new CachingSource<>(new FallbackSource(stringWrapper, new ParsingSource()), new JsonDecoder());
    }

    @NonNull
    public Provider2<String> getPrimary() {
        return primary;
    }

    @NonNull
    public Provider2<String> getFallback() {
        return primary;
    }

    @NonNull
    public Provider2<JSONObject> getJson() {
        return json;
    }

    @NonNull
    public Provider2<String> getSecondary() {
        return secondary;
    }
}
