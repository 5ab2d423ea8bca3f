/*
 * Adapts CrashReporter onto an ExceptionProcessor built from the context and a
 * MetricaCrashesDirectoryProvider wrapping the callbacks. reportException forwards each message
 * and throwable, and logs any Throwable the processor raises, so reporting never throws to the
 * caller.
 */
package app.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.yandex.metrica.rtm.client.ExceptionProcessor;

public class CrashReporterWrapper implements CrashReporter {

    @NonNull
    private final ExceptionProcessor processor;

    public CrashReporterWrapper(@NonNull final ProcessorCallbacks callbacks, @NonNull Context context) throws Throwable{
        this(new ExceptionProcessor(context, new MetricaCrashesDirectoryProvider(callbacks)));
    }

    @Override
    public void reportException(@Nullable String message, @Nullable Throwable e) {
        try {
            processor.onException(message, e);
        } catch (Throwable e1) {
            Log.error("[RtmCrashWrapper]", e1);
        }
    }

    /**
     * Package-private so tests can inject their own processor.
     */
    @VisibleForTesting
    CrashReporterWrapper(@NonNull final ExceptionProcessor processor) throws Throwable{
        this.processor = processor;
    }
}
