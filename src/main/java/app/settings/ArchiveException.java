/*
 * Declares a final checked IOException subtype that adds no fields, constructors or methods of its
 * own.
 */
package app.settings;

import java.io.IOException;

public final class ArchiveException extends IOException {
}
