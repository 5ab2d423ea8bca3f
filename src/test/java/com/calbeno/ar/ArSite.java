package com.calbeno.ar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import site.SiteServer;

/** The site stand-in for the ar tests (one per test JVM), and waiting for background work. */
final class ArSite {
    private static SiteServer site;

    private ArSite() {
    }

    /** Starts the stand-in once and points calbeno.server at it. */
    static synchronized void start() throws Exception {
        if (site == null) site = SiteServer.start(0);
        System.setProperty("calbeno.server", site.url());
    }

    static String base() {
        return site.url() + "/ar";
    }

    /**
     * Forgets the lists of screens left open by earlier tests of this JVM: AppConfig redraws every
     * attached list when data change, and a list of a dead test's screen may throw there.
     */
    static void releaseEarlierLists() {
        try {
            java.lang.reflect.Field field = com.calbeno.AppConfig.class.getDeclaredField("adapters");
            field.setAccessible(true);
            ((java.util.Set<?>) field.get(com.calbeno.AppConfig.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
