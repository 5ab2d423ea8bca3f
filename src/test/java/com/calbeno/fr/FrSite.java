package com.calbeno.fr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import site.SiteServer;

/** The site stand-in for the fr tests (one per test JVM), and waiting for background work. */
final class FrSite {
    private static SiteServer site;

    private FrSite() {
    }

    /** Starts the stand-in once and points calbeno.server at it. */
    static synchronized void start() throws Exception {
        if (site == null) site = SiteServer.start(0);
        System.setProperty("calbeno.server", site.url());
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
