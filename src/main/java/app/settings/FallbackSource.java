package app.settings;

/**
 * Reads the primary source and, where it has nothing, the fallback.
 */
class FallbackSource implements Provider2<String> {

    private final Provider2<String> primary;
    private final Provider2<String> fallback;

    FallbackSource(Provider2<String> primary, Provider2<String> fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }
}
