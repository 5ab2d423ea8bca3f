package app.settings;

/**
 * Values decoded from a string source, kept once decoded.
 */
class CachingSource<T> implements Provider2<T> {

    private final Provider2<String> source;
    private final JsonDecoder decoder;

    CachingSource(Provider2<String> source, JsonDecoder decoder) {
        this.source = source;
        this.decoder = decoder;
    }
}
