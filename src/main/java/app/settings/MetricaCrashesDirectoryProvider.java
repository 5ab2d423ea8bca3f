/*
 * Implements the AppMetrica crash directory provider interface; its constructor takes callbacks
 * and stores nothing.
 */
package app.settings;

import androidx.annotation.NonNull;

import com.yandex.metrica.rtm.client.CrashesDirectoryProvider;

public class MetricaCrashesDirectoryProvider implements CrashesDirectoryProvider {
    public MetricaCrashesDirectoryProvider(@NonNull ProcessorCallbacks processorListener) {
    }
}
