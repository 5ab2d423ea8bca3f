package app.settings;

/**
 * Strings kept in a file.
 */
class FileSource implements Provider2<String> {

    FileSource(ProviderContext context) {
    }
}
