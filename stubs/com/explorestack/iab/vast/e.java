// Stand-in for the error logger of the Explorestack IAB VAST SDK (com.explorestack.iab.vast, shipped under
// the short name "e"), which no Maven registry serves: writes the error to the Android log.
package com.explorestack.iab.vast;

import android.util.Log;

public final class e {

    private e() {
    }

    public static void c(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
