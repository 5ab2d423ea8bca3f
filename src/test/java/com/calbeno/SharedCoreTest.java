/*
 * Checks the shared helpers with Robolectric on the JVM. AnimeRepository is tested on storing
 * items by title, keeping the unread flag as the update mark, and round-tripping episode sources
 * through text. StorageHelper is tested on reducing per-volume files folders to volume roots, and
 * HtmlSource on fetching a local HttpServer page and picking URLs out of it. FileUtils is tested
 * on sizing, copying, deleting and formatting folder trees, and the last test checks that the
 * manifest names a Cast options provider. The tests share no fixtures beyond the TemporaryFolder
 * rule, and the HTTP test stops its server in a finally block so the port is freed even when an
 * assertion fails.
 */
package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings.AnimeItem;
import app.settings.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SharedCoreTest {

    /**
     * JUnit creates a fresh folder before each test and removes it afterwards; it serves as the
     * root of the storage volumes and as the source and target of the folder copy.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an EpisodeSources with the given links in order and the given position, plus a fixed
     * duration and extras. Every field then has a known value, so the round-trip assertions can
     * compare each one as a literal.
     */
    private static AnimeItem.EpisodeSources sources(long position, String... links) {
        AnimeItem.EpisodeSources s = new AnimeItem.EpisodeSources();
        s.links.addAll(Arrays.asList(links));
        s.position = position;
        s.duration = 1440000;
        s.extras = "cached";
        return s;
    }

    @Test
    public void repositoryKeepsItemsByTitleAndTheirUpdateMarks() {
        AnimeItem item = new AnimeItem();
        item.title = "Paper Lantern Road";
        item.url = "http://127.0.0.1/en/anime/paper-lantern-road";
        item.unread = true;
        item.favorite = true;
        AnimeItem.Episode2 ep = new AnimeItem.Episode2();
        ep.title = "Paper Lantern Road Episode 2";
        ep.state = 2;
        ep.totalSize = 123456789L;
        ep.segments.add("part1");
        ep.sources.add(sources(90000, "http://a/1.mp4", "http://b/1.m3u8"));
        item.episodes.add(ep);
        // A second, empty episode shows that episodes with default values survive storage, and
        // that markRead flags it as watched as well, not just the populated one.
        item.episodes.add(new AnimeItem.Episode2());

        // The title must not be stored yet when the test starts, so exists is false, find returns
        // null and hasUpdate is false before the first save.
        assertFalse(AnimeRepository.exists(item.title));
        assertNull(AnimeRepository.find(item.title));
        assertFalse(AnimeRepository.hasUpdate(item.title));
        AnimeRepository.save(item);

        assertTrue(AnimeRepository.exists(item.title));
        AnimeItem found = AnimeRepository.find(item.title);
        // find hands back a different object from the one saved, so the assertions below check
        // what was persisted and read back, not the caller's instance.
        assertNotSame(item, found);
        assertEquals(item.url, found.url);
        assertTrue(found.favorite);
        assertEquals(2, found.episodes.size());
        AnimeItem.Episode2 e = found.episodes.get(0);
        // Joins title, state, size and segment list into one string so a single assertion covers
        // them all, here "Paper Lantern Road Episode 2|2|123456789|[part1]".
        assertEquals(ep.title + "|2|123456789|[part1]", e.title + "|" + e.state + "|" + e.totalSize + "|" + e.segments);
        // The links list keeps its order through storage: the mp4 link stays ahead of the m3u8
        // one.
        assertEquals("[http://a/1.mp4, http://b/1.m3u8]|90000|cached", e.sources.get(0).links + "|" + e.sources.get(0).position + "|" + e.sources.get(0).extras);

        // The unread flag is the update mark; markRead clears it, marks every episode and persists.
        assertTrue(AnimeRepository.hasUpdate(item.title));
        AnimeRepository.markRead(found);
        AnimeItem read = AnimeRepository.find(item.title);
        assertFalse(AnimeRepository.hasUpdate(item.title));
        assertTrue(read.episodes.get(0).watched && read.episodes.get(1).watched);

        // save replaces what is stored under the title.
        read.url = "";
        // Saving the item with an empty url must overwrite the stored value, not keep the earlier
        // non-empty one, because the next assertion reads back "".
        AnimeRepository.save(read);
        assertEquals("", AnimeRepository.find(item.title).url);
    }

    @Test
    public void sourcesSurviveSerializeAndParse() {
        AnimeItem.EpisodeSources parsed = AnimeRepository.parseSources(
                AnimeRepository.serializeSources(sources(4200, "a->http://x/embed", "http://y/v.mp4")));
        assertEquals("[a->http://x/embed, http://y/v.mp4]|4200|1440000|cached",
                parsed.links + "|" + parsed.position + "|" + parsed.duration + "|" + parsed.extras);
        // Text that is not serialized sources, such as an HTML error page, yields null instead of
        // an exception.
        assertNull(AnimeRepository.parseSources("<html>not found</html>"));
    }

    /** An activity whose external files folders are set by the test, one per volume. */
    public static class VolumesActivity extends Activity {
        /**
         * getExternalFilesDirs hands back this array unchanged for any type, so the test decides
         * which volumes exist, including a null entry for one that is not mounted.
         */
        File[] dirs;

        @Override
        public File[] getExternalFilesDirs(String type) {
            return dirs;
        }
    }

    @Test
    public void storageVolumesAreTheRootsOfTheMountedVolumes() {
        File primary = new File(tmp.getRoot(), "storage/emulated/0");
        File card = new File(tmp.getRoot(), "storage/1234-ABCD");
        File cardFiles = new File(card, "Android/data/com.moddroid.Crunchyroll/files");
        // Robolectric is told the card's files folder lies on removable storage; the assertion
        // below expects the card volume, and only it, to carry the read-only flag.
        ShadowEnvironment.setExternalStorageRemovable(cardFiles, true);
        // get() creates the activity without running its lifecycle, which is enough here because
        // only getExternalFilesDirs is called on it.
        VolumesActivity activity = Robolectric.buildActivity(VolumesActivity.class).get();
        // The middle volume is not mounted.
        activity.dirs = new File[]{new File(primary, "Android/data/com.moddroid.Crunchyroll/files"), null, cardFiles};

        List<String> found = new ArrayList<>();
        // getStorageVolumes is expected to drop the null entry and strip the per-app
        // "Android/data/.../files" tail, leaving each mounted volume's root path.
        for (StorageHelper.StorageVolume v : StorageHelper.getStorageVolumes(activity)) {
            found.add(v.path + (v.readOnly ? " (read-only)" : ""));
        }
        // Three folders in, two volumes out: the primary root as is, and the card root with "
        // (read-only)" appended.
        assertEquals(Arrays.asList(primary.getAbsolutePath(), card.getAbsolutePath() + " (read-only)"), found);
        // StorageHelper.create lists the same volumes, and the first volume's label is the primary
        // root's absolute path.
        assertEquals(primary.getAbsolutePath(), StorageHelper.create(activity).volumes.get(0).getLabel());
    }

    @Test
    public void htmlSourceFetchesParsesAndFindsUrls() throws Exception {
        // The page holds a relative link, a relative image and a script with two absolute URLs, so
        // both attribute URLs and URLs inside text can be found.
        String page = "<html><body><a href=\"/anime/x\">X</a><img src=\"/cover.jpg\">"
                + "<script>var player = \"http://cdn.example/player.js\"; var file = \"http://cdn.example/v/ep1.m3u8\";</script>"
                + "</body></html>";
        List<String> headers = new ArrayList<>();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Records User-Agent and Referer for each request. getFirst gives null for a header
            // that was not sent, and string concatenation turns that into the text "null".
            headers.add(ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Referer"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404; every other path gets status 200 and the same
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The document keeps the page URL as its base, so absUrl resolves "/anime/x" against
            // the server.
            Document doc = new HtmlSource(base + "/page").getDocument();
            assertEquals(base + "/anime/x", doc.select("a").first().absUrl("href"));
            assertEquals(page, new HtmlSource(base + "/page", "http://ref.example/").getContent());
            // The first request carried a browser-like User-Agent and no Referer, which shows as
            // "|null"; the recorded header is passed as the failure message.
            assertTrue(headers.get(0), headers.get(0).startsWith("Mozilla/5.0") && headers.get(0).endsWith("|null"));
            // The two-argument constructor sends its second argument as the Referer.
            assertTrue(headers.get(1).endsWith("|http://ref.example/"));

            // The extra constructor argument is passed through as given.
            HtmlSource source = new HtmlSource(base + "/page", 30000);
            // The first argument lists wanted endings and the last lists excluded ones, both
            // separated by ";". The player URL ends in ".js", which is excluded, so the m3u8 URL
            // in the script is the one returned.
            assertEquals("http://cdn.example/v/ep1.m3u8", source.findUrl(".mp4;.m3u8", "javascript:go()", "", ".player;.jpg;.js"));
            // The image's relative src comes back resolved to an absolute URL; the ".png"
            // exclusion matches nothing on the page.
            assertEquals(base + "/cover.jpg", source.findUrl(".jpg", "", "", ".png"));
            // The page has no mp4, so the URL is taken from inside the javascript string given as
            // the second argument.
            assertEquals("http://js.example/a.mp4", source.findUrl(".mp4", "javascript:load('http://js.example/a.mp4')", "", ".js;"));
            // When no URL matches, the result is an empty string, not null.
            assertEquals("", source.findUrl(".mkv", "", "", ""));
            // Three requests in all: two from the first two sources and one for the third, so its
            // four findUrl calls share a single fetch.
            assertEquals(3, headers.size());

            // For a 404 page, getContent returns an empty string while getDocument throws
            // IOException.
            assertEquals("", new HtmlSource(base + "/missing").getContent());
            try {
                new HtmlSource(base + "/missing").getDocument();
                fail("a 404 page must throw");
            } catch (IOException expected) {
            }
        } finally {
            // Stopping with a zero delay closes the server at once, even after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void fileUtilsWorksOnWholeFolders() throws IOException {
        File src = tmp.newFolder("Anime_DL");
        File sub = new File(src, "Paper Lantern Road");
        assertTrue(sub.mkdirs());
        write(new File(src, "a.bin"), 1000);
        write(new File(sub, "ep1.mp4"), 2500);
        // getSize adds up the files in a folder tree recursively: 1000 + 2500 = 3500 bytes. For a
        // plain file it returns that file's length.
        assertEquals(3500, FileUtils.getSize(src));
        assertEquals(2500, FileUtils.getSize(new File(sub, "ep1.mp4")));

        File dst = new File(tmp.getRoot(), "new/Anime_DL");
        // The destination's parent "new" does not exist yet, so copyDirectory has to create the
        // missing folders along with the tree itself.
        FileUtils.copyDirectory(src, dst);
        assertEquals(3500, FileUtils.getSize(dst));
        assertEquals(2500, new File(dst, "Paper Lantern Road/ep1.mp4").length());

        // delete removes a non-empty tree with a subfolder, and leaves the copy untouched.
        FileUtils.delete(src);
        assertFalse(src.exists());
        assertTrue(dst.exists());

        // Values below 1024 print as whole bytes. 1536 / 1024 = 1.5 KB, and 12900000 / 1048576 ≈
        // 12.30, which prints as 12.3 MB. An exact 2 GB prints without a decimal.
        assertEquals("0 B", FileUtils.formatSize(0));
        assertEquals("512 B", FileUtils.formatSize(512));
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("12.3 MB", FileUtils.formatSize(12900000));
        assertEquals("2 GB", FileUtils.formatSize(2L * 1024 * 1024 * 1024));
    }

    /**
     * Writes size zero bytes, so the file's length equals size exactly.
     */
    private static void write(File f, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void theManifestHandsTheCastFrameworkTheAppsOptions() throws Exception {
        // As CastContext.getSharedInstance does: the class named in the manifest's meta-data gives the options.
        Context context = RuntimeEnvironment.getApplication();
        // Reads the Cast provider class name from the application's manifest meta-data, which is
        // only returned when GET_META_DATA is requested.
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // The provider is created by reflection, so it needs a public no-argument constructor.
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        // The options must name the default media receiver application.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, provider.getCastOptions(context).getReceiverApplicationId());
    }
}
