package app.settings;

/**
 * Strings to be parsed as JSON.
 */
class ParsingSource implements Provider2<String> {
}
