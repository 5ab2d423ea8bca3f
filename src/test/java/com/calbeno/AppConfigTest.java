package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import site.SiteServer;

/** The rules AppConfig computes: list store, storage paths, download queue, server URLs, text helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        context = RuntimeEnvironment.getApplication();
        // A property left over from the server test would point URLs at a stopped server.
        System.clearProperty("calbeno.server");
        // The list store file is named from prefsName, so each test starts on the same source's
        // store.
        AppConfig.prefsName = "AnimeOnline_preferences";
    }

    @After
    public void tearDown() {
        System.clearProperty("calbeno.server");
    }

    @Test
    public void listStoreKeepsEachSourcesListsApart() {
        ListStore db = AppConfig.getInstance().getDatabase(context);
        db.putList("FAVORITES", new ArrayList<>(Arrays.asList("Paper Lantern Road", "Brass, and \"Bramble\"")));
        db.putList("BLOCK", Collections.singletonList("Foxfire Errands"));
        // The no-argument getDatabase returns the same store the context form opened, so the lists
        // written above are read back.
        ArrayList<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
        // Commas and double quotes in titles survive the round trip, so list entries are not split
        // on those characters.
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass, and \"Bramble\""), favorites);

        favorites.remove("Paper Lantern Road");
        db.putList("FAVORITES", favorites);
        assertEquals(Collections.singletonList("Brass, and \"Bramble\""), db.getList("FAVORITES"));

        // Another source's store file holds its own lists.
        AppConfig.prefsName = "AnimeIndo_preferences";
        // Switching prefsName before getDatabase opens a different file, where FAVORITES is empty;
        // the name is then put back so later calls reach the first store.
        assertTrue(AppConfig.getInstance().getDatabase(context).getList("FAVORITES").isEmpty());
        AppConfig.prefsName = "AnimeOnline_preferences";

        // clear empties every list in the store, not only the one written last.
        db.clear();
        assertTrue(db.getList("FAVORITES").isEmpty());
        assertTrue(db.getList("BLOCK").isEmpty());
    }

    @Test
    public void storagePathsFollowTheSavedVolume() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File root = tmp.newFolder("sdcard");
        // Once a volume is saved, both kinds of storage path resolve to its root, and
        // getSavedStorage returns that root twice.
        AppConfig.saveStorageVolume(activity, new StorageHelper.StorageVolume(root.getPath(), false));
        assertEquals(root.getPath(), AppConfig.getStoragePath(activity, true));
        assertEquals(root.getPath(), AppConfig.getStoragePath(activity, false));
        assertEquals(Arrays.asList(root.getPath(), root.getPath()), Arrays.asList(AppConfig.getSavedStorage(activity)));

        String store = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), "Anime", "AnimeOnline_DL");
        // buildPath joins the parts with "/" and creates the directory, as the next check shows.
        assertEquals(root.getPath() + "/Anime/AnimeOnline_DL", store);
        assertTrue(new File(store).isDirectory());

        File episode = new File(store, "PaperLanternRoad/Episode1.mp4");
        episode.getParentFile().mkdirs();
        java.nio.file.Files.write(episode.toPath(), new byte[123]);
        // Lookups drop the spaces from the requested name, so "Paper Lantern Road/Episode 1.mp4"
        // finds PaperLanternRoad/Episode1.mp4.
        assertTrue(AppConfig.fileExists("Paper Lantern Road/Episode 1.mp4", store));
        assertEquals(123, AppConfig.fileSize("Paper Lantern Road/Episode 1.mp4", store));
        assertEquals(episode.getAbsolutePath(), AppConfig.findLocalFile("Paper Lantern Road/Episode 1.mp4", store));
        // A missing file gives an empty string, not null.
        assertEquals("", AppConfig.findLocalFile("Paper Lantern Road/Episode 2.mp4", store));
        // The folder size is the sum of the file sizes under it, here the single 123-byte file.
        assertEquals(123, AppConfig.getInstance().getFolderSize(store));
    }

    /** Records what AppConfig reports for one title. */
    private static class Recorder implements DownloadObserver {
        final List<String[]> files;
        /**
         * Callbacks arrive on the download thread while the test reads on its own, so this list is
         * synchronized and the scalar fields are volatile.
         */
        final List<String> done = Collections.synchronizedList(new ArrayList<>());
        /**
         * onFinished counts this down once, which lets the test wait for a title to end.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        volatile long lastTotal;
        volatile boolean completed;

        Recorder(String... nameUrl) {
            files = new ArrayList<>();
            // Arguments come in name and URL pairs; an odd count runs past the end of the array.
            for (int i = 0; i < nameUrl.length; i += 2) files.add(new String[]{nameUrl[i], nameUrl[i + 1]});
        }

        /**
         * The same file list is returned for any key.
         */
        public List<String[]> getFiles(String key) {
            return files;
        }

        public void onProgress(String key, String fileName, long bytes, long total) {
            lastTotal = total;
        }

        public void onFileDone(String key, String fileName, long size) {
            done.add(fileName + ":" + size);
        }

        public void onFinished(String key, boolean completed) {
            this.completed = completed;
            finished.countDown();
        }
    }

    @Test
    public void downloadQueueRunsOneTitleAfterAnother() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The server binds the loopback address on port 0, so the system picks a free port, which
        // is read back below to form the media URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/", ex -> {
            if (ex.getRequestURI().getPath().contains("slow")) {
                try {
                    // A "slow" file is held until the test releases it or ten seconds pass, so
                    // Title A is still running when Title B is started.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            if (ex.getRequestURI().getPath().contains("missing")) {
                // A 404 with length -1 sends no body, which makes the download of a "missing" file
                // fail.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = new byte[1000];
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String media = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
        // Downloads land under a temporary folder rather than device storage.
        AppConfig.storePath = tmp.newFolder("dl").getPath();
        AppConfig config = AppConfig.getInstance();
        try {
            Recorder a = new Recorder("Episode 1.mp4", media + "slow-1.mp4");
            Recorder b = new Recorder("Episode 1.mp4", media + "b-1.mp4", "Episode 2.mp4", media + "b-2.mp4");
            config.startDownload("Title A", a);
            config.startDownload("Title B", b);
            // Title A starts at once, so it is not queued, while Title B waits behind it.
            assertFalse(config.isQueued("Title A"));
            assertTrue(config.isQueued("Title B"));

            release.countDown();
            // Waiting on Title B alone is enough, because it only runs after Title A is done.
            assertTrue(b.finished.await(10, TimeUnit.SECONDS));
            assertTrue(a.completed && b.completed);
            // Each file is reported once with its full size, in list order, and the last progress
            // total equals the 1000-byte body.
            assertEquals(Arrays.asList("Episode 1.mp4:1000", "Episode 2.mp4:1000"), b.done);
            assertEquals(1000, b.lastTotal);
            // On disk the title and file names lose their spaces: "Title A/Episode 1.mp4" becomes
            // TitleA/Episode1.mp4.
            assertEquals(1000, new File(AppConfig.storePath, "TitleA/Episode1.mp4").length());
            // The .download file used while fetching is gone once the file is finished.
            assertFalse(new File(AppConfig.storePath, "TitleB/Episode2.mp4.download").exists());
            assertTrue(config.isDownloading("Title A") && config.isDownloading("Title B"));

            // A failing file ends the title unfinished; a queued title can be dropped.
            Recorder c = new Recorder("Episode 1.mp4", media + "missing-1.mp4");
            Recorder d = new Recorder("Episode 1.mp4", media + "d-1.mp4");
            config.startDownload("Title C", c);
            config.startDownload("Title D", d);
            // Title D is still queued behind Title C, so stopping it removes it from the queue
            // before it starts.
            config.stopDownload("Title D");
            assertFalse(config.isQueued("Title D"));
            assertTrue(c.finished.await(10, TimeUnit.SECONDS));
            // The 404 ends Title C with completed false and no file reported as done.
            assertFalse(c.completed);
            assertTrue(c.done.isEmpty());
            // A dropped title never reaches onFinished, so this 500 ms wait is expected to time
            // out.
            assertFalse(d.finished.await(500, TimeUnit.MILLISECONDS));
        } finally {
            // Stopping with delay 0 frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serverUrlsFollowTheStandIn() throws Exception {
        // With no calbeno.server property, the real site URL is used unchanged.
        assertEquals("https://real.example", AppConfig.siteUrl("en", "https://real.example"));
        SiteServer site = SiteServer.start(0);
        try {
            System.setProperty("calbeno.server", site.url());
            assertEquals(site.url() + "/en", AppConfig.siteUrl("en", "https://real.example"));
            // getInstance is called again so that AppConfig picks up the property now set.
            AppConfig.getInstance();

            // Stream sources uploaded for an episode come back through searchFormat.
            AppConfig.uploadSources("AnimeOnline", "Paper Lantern Road", "Episode 1", "{\"links\":[\"x\"]}");
            // searchFormat takes the source, encoded title, encoded episode and encoded episode
            // URL in that order; fetching it returns the sources uploaded above.
            String url = String.format(AppConfig.searchFormat, "AnimeOnline", AppConfig.encode("Paper Lantern Road"),
                    AppConfig.encode("Episode 1"), AppConfig.encode("https://real.example/ep1"));
            assertEquals("{\"links\":[\"x\"]}", AppConfig.fetchText(url, 5000));

            // A list row's notice.
            final String[] notice = new String[1];
            // The notice URL is baseUrl plus the source and the title with its spaces replaced by
            // hyphens.
            new AppConfig.NoticeFetchTask(AppConfig.baseUrl + "AnimeOnline/" + "Paper Lantern Road".replaceAll(" ", "-"),
                    text -> notice[0] = text).executeOnExecutor(AppConfig.executor);
            // Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each time so
            // that any work the task posts to the main thread gets to run.
            for (int i = 0; i < 100 && notice[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("New episodes every week.", notice[0]);
        } finally {
            site.stop();
        }
        System.clearProperty("calbeno.server");
        AppConfig.getInstance();
        // Without the property, getInstance sets baseUrl back to the real address.
        assertTrue(AppConfig.baseUrl.startsWith("https://app.example/"));
    }

    @Test
    public void streamLinksSplitIntoRefererAndPlayer() {
        List<String> links = Arrays.asList("https://host.example/embed/1", "https://ref.example/->https://cdn.example/v.M3U8");
        StreamInfo first = AppConfig.getInstance().resolveStream(links);
        assertEquals("https://host.example/embed/1", first.url);
        // A plain link is its own referer and is played in the web player.
        assertEquals(first.url, first.referer);
        assertTrue(first.useWebPlayer);
        StreamInfo second = AppConfig.getInstance().resolveStreamAt(links, first.index + 1);
        // A link of the form "referer->url" splits at the arrow; the upper-case .M3U8 file is
        // still played directly, without the web player.
        assertEquals("https://cdn.example/v.M3U8", second.url);
        assertEquals("https://ref.example/", second.referer);
        assertFalse(second.useWebPlayer);
        // An index past the last link gives an empty URL rather than throwing.
        assertEquals("", AppConfig.getInstance().resolveStreamAt(links, 2).url);
    }

    @Test
    public void textHelpers() {
        // Form encoding turns spaces into "+", escapes ":" and "&", and sends "é" as its two UTF-8
        // bytes.
        assertEquals("Paper+Lantern+Road%3A+%C3%A9%26", AppConfig.encode("Paper Lantern Road: é&"));
        assertTrue(AppConfig.containsAny("https://cdn.example/v.m3u8?t=1", ".mp4;.m3u8", ";"));
        // The empty piece between ";;" matches nothing, so a URL without either extension gives
        // false.
        assertFalse(AppConfig.containsAny("https://cdn.example/page", ".mp4;;.m3u8", ";"));
        assertFalse(AppConfig.containsAny(null, ".mp4", ";"));
        assertTrue(AppConfig.isNullOrEmpty(null));
        assertTrue(AppConfig.isNullOrEmpty(""));
        assertFalse(AppConfig.isNullOrEmpty(" "));
        // Version parts compare as numbers, so 10 beats 9 where a string comparison would not.
        assertTrue(AppConfig.parseVersion("2.10.1") > AppConfig.parseVersion("2.9"));
        // 3665000 ms is 3665 s, that is 1 hour, 1 minute and 5 seconds.
        assertEquals("1:01:05", AppConfig.formatDuration(3665000));
        // With the last argument true, the start and end markers are kept in the result.
        assertEquals("[{\"a\":1}]", AppConfig.extractBetween("var x = [{\"a\":1}];", "[{", "}]", true));
    }
}
