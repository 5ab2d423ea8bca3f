/*
 * Adapts an EventProcessor to the ReportSink interface, so each bundle passed to report is
 * forwarded to the processor's reportData. The public constructor builds the processor from the
 * given callbacks, context and executor, while a package-visible constructor accepts a ready
 * processor.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.yandex.metrica.rtm.service.EventProcessor;

import java.util.concurrent.Executor;

public class RtmServiceWrapper implements ReportSink {

    @NonNull
    private final EventProcessor processor;

    @VisibleForTesting
    RtmServiceWrapper(@NonNull final EventProcessor processor) {
        this.processor = processor;
    }

    public RtmServiceWrapper(@NonNull final ProcessorCallbacks processorCallbacks,
                             @NonNull final Context context,
                             @NonNull final Executor executor,
                             @NonNull final ServiceCallbacks serviceCallbacks) {
        // The processor callbacks go into a directory provider and the service callbacks into an
        // adapter before both are handed, with the context and executor, to the new processor.
        this(new EventProcessor(new MetricaCrashesDirectoryProvider(processorCallbacks),
                context,
                executor,
                new ServiceCallbackAdapter(serviceCallbacks)));
    }

    // ----------------------------------------------------------------------------------------------------------------
    // ReportSink implementation
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void report(@NonNull final Bundle bundle) {
        // Any Throwable from the processor, errors included, is logged and swallowed, so report
        // never throws to its caller.
        try {
            processor.reportData(bundle);
        } catch (Throwable tr) {
            Log.error("[RtmServiceWrapper]", tr);
        }
    }
}
