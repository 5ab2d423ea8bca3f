/*
 * Implements Provider2 for String with a constructor that takes a ProviderContext and ignores it.
 */
package app.settings;

import androidx.annotation.NonNull;

public class StringWrapper implements Provider2<String> {
    public StringWrapper(@NonNull ProviderContext context) {}
}
