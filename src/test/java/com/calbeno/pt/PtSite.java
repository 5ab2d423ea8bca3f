package com.calbeno.pt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import site.SiteServer;

/** The site stand-in for the pt tests (one per test JVM), and waiting for background work. */
final class PtSite {
    private static SiteServer site;

    private PtSite() {
    }

    /** Starts the stand-in once and points calbeno.server at it. */
    static synchronized void start() throws Exception {
        if (site == null) site = SiteServer.start(0);
        System.setProperty("calbeno.server", site.url());
    }

    static String base() {
        return site.url() + "/pt";
    }

    /**
     * AppConfig is static across the tests of one JVM: the screens of earlier tests (their
     * attached lists, the last activity) are forgotten, so they are neither redrawn nor written
     * through here.
     */
    static void forgetEarlierScreens() {
        try {
            com.calbeno.AppConfig config = com.calbeno.AppConfig.getInstance();
            java.lang.reflect.Field adapters = com.calbeno.AppConfig.class.getDeclaredField("adapters");
            adapters.setAccessible(true);
            ((java.util.Set<?>) adapters.get(config)).clear();
            java.lang.reflect.Field activity = com.calbeno.AppConfig.class.getDeclaredField("currentActivity");
            activity.setAccessible(true);
            activity.set(config, null);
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
