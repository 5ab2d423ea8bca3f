// Stand-in for ExoPlayer's Cast extension (com.google.android.exoplayer2.ext.cast), which no Maven registry
// serves: told when a Cast session starts or ends.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
