package app.settings;

import android.os.Bundle;

/**
 * Receives analytics events as bundles.
 */
public interface ReportSink {

    void report(Bundle bundle);
}
