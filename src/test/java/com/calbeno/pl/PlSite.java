package com.calbeno.pl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calbeno.AppConfig;
import com.calbeno.pl.common.AnimeRepository;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.settings.AnimeItem;
import site.SiteServer;

/** The site stand-in for the pl tests (one per test JVM), and waiting for background work. */
final class PlSite {
    private static SiteServer site;

    private PlSite() {
    }

    /** Starts the stand-in once and points calbeno.server at it. */
    static synchronized void start() throws Exception {
        if (site == null) site = SiteServer.start(0);
        System.setProperty("calbeno.server", site.url());
    }

    /**
     * Ends the download jobs other tests of this JVM left in AppConfig's process-wide queue (every
     * source keys them by the same catalogue titles), so a test's download runs at once.
     */
    static void dropDownloads() {
        for (AnimeItem item : AnimeRepository.getInstance().getAnimeList()) {
            AppConfig.getInstance().removeDownload(item.title);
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
