package app.settings;

/**
 * Decodes JSON text for a CachingSource.
 */
class JsonDecoder {
}
