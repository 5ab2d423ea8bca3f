package app.settings;

/**
 * Strings kept in memory.
 */
class MemorySource implements Provider2<String> {
}
