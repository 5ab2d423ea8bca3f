/*
 * Robolectric tests that pin down how the Turkish source behaves against a local fixture site: URL
 * building, list and detail parsing, episode sources, the player's link resolution, the download
 * job, the download list row, author search paging and backup merging. One SiteServer serves every
 * test in the class. Its address reaches the app through the "calbeno.server" system property,
 * which setUp sets before each test. setUp also resets the static AppConfig settings that tests
 * change, so no test inherits another's genre, hidden titles or storage folder. Private members
 * are reached by reflection, and background work is awaited with TrJobsTest.waitFor.
 */
package com.calbeno.tr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.StreamInfo;
import com.calbeno.tr.activity.Episode;
import com.calbeno.tr.activity.SearchByAuthor;
import com.calbeno.tr.activity.SettingsFragment;
import com.calbeno.tr.common.AnimeSources;
import com.calbeno.tr.common.DownloadListener;
import com.moddroid.Crunchyroll.R;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.DownloadAdapter6;
import site.SiteServer;

/** The rules the Turkish crawler, player, download job and adapters rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class TrRulesTest {
    private static SiteServer site;

    /**
     * Each test gets a fresh folder, deleted afterwards; setUp makes it the store path, so
     * downloaded files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startSite() throws Exception {
        // Started with port 0; the address actually in use is read back through site.url().
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        // Runs once after the last test, so the shared site stays up for the whole class.
        site.stop();
    }

    @Before
    public void setUp() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Set before initSource so that the source's base URL is built from the fixture site; the
        // first test checks that it becomes site.url() + "/tr".
        System.setProperty("calbeno.server", site.url());
        AppConfig.prefsName = "AnimeTurkish_preferences";
        AppConfig.infoPrefsName = "AnimeTurkishInfo";
        // Cleared on every run because tests change both the genre filter and the hidden titles.
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        AppConfig.initSource(RuntimeEnvironment.getApplication(), "tr");
        // Assigned after initSource, so this folder wins over any path that initSource sets.
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
    }

    /**
     * Keeps list order; the tests use it for containment and duplicate checks.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void homeAndAuthorUrlsFollowTheGenreAndSort() {
        AnimeSources crawler = AnimeSources.getInstance();
        String b = site.url() + "/tr";
        assertEquals(b, AnimeSources.baseUrl);
        // homeUrl(page, sort): sort 3 with no genre gives the latest feed, e.g. homeUrl(2, 3) is b
        // + "/latest?page=2". Sort 0 gives the list with an empty genre parameter.
        assertEquals(b + "/latest?page=2", crawler.homeUrl(2, 3));
        assertEquals(b + "/list?genre=&page=1", crawler.homeUrl(1, 0));
        AppConfig.genreFilter = "sci-fi";
        // Once a genre is set, even sort 3 switches to the genre list: homeUrl(3, 3) is b +
        // "/list?genre=sci-fi&page=3".
        assertEquals(b + "/list?genre=sci-fi&page=3", crawler.homeUrl(3, 3));
        // The author's name fills %s, and the page number is appended at the end.
        assertEquals(b + "/author?name=%s&page=", AnimeSources.authorSearchUrl);
        // Every genre row has its key.
        assertEquals(AnimeSources.genreNames.length, AnimeSources.genreKeys.length);
    }

    @Test
    public void listRowsGiveOneItemPerAnimeWithItsDetailPage() throws Exception {
        // Fetched over HTTP from the fixture site, not parsed from a string.
        Document page = new HtmlSource(site.url() + "/tr/latest?page=1").getDocument();
        List<AnimeItem> items = AnimeSources.getInstance().parseList(page);
        // The last page number comes from the page's own paging, here 16.
        assertEquals(16, AnimeSources.getInstance().lastPage(page));
        AnimeItem first = items.get(0);
        // "TITLE – Episode 12" linking /anime/SLUG/12 becomes the anime and its detail page.
        assertEquals("Paper Lantern Road", first.title);
        assertEquals(site.url() + "/tr/anime/paper-lantern-road", first.url);
        // The label is the localized episode string, a space, then the number.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.value_episode_num) + " 12", first.episode);
        assertEquals("48,213 views", first.views);
        assertEquals(site.url() + "/tr/cover/paper-lantern-road.png", first.imageUrl);
        assertTrue(first.description.startsWith("A lamp-maker's apprentice"));
        // A distinct count equal to the size means no title appears twice in the parsed list.
        assertEquals(items.size(), titles(items).stream().distinct().count());

        // Catalogue rows: the episode count; hidden titles are left out; no paging = 1 page.
        AppConfig.hiddenTitles = "glass;orbit";
        Document all = new HtmlSource(site.url() + "/tr/all").getDocument();
        List<AnimeItem> catalogue = AnimeSources.getInstance().parseList(all);
        assertEquals(10, catalogue.size());
        assertFalse(titles(catalogue).contains("Glass Harbor"));
        assertTrue(catalogue.get(0).episode.endsWith(": 8"));
        // The catalogue page has no paging, and lastPage falls back to 1.
        assertEquals(1, AnimeSources.getInstance().lastPage(all));
        // A page without a list gives nothing.
        assertTrue(AnimeSources.getInstance().parseList(Jsoup.parse("<p>gone</p>")).isEmpty());
    }

    @Test
    public void catalogueLookupAndDetailsKeepWhatIsKnown() {
        // getAllAnime also fills AppConfig.animeList, so both report the same 12 titles.
        assertEquals(12, AnimeSources.getInstance().getAllAnime().size());
        assertEquals(12, AppConfig.animeList.size());
        // An unknown title gives null rather than an exception.
        assertNull(AnimeSources.getInstance().fetchItem("No Such Title"));

        // A lowercase query finds "The Quiet Orbit", so the lookup ignores case.
        AnimeItem item = AnimeSources.getInstance().fetchItem("the quiet orbit");
        assertEquals("The Quiet Orbit", item.title);
        assertEquals(13, item.episodes.size());
        // Episodes are newest first: index 0 is Episode 13 of 13.
        assertEquals("The Quiet Orbit Episode 13", item.episodes.get(0).title);
        assertEquals(site.url() + "/tr/anime/the-quiet-orbit/13", item.episodes.get(0).url);
        // A freshly fetched item is not flagged unread.
        assertFalse(item.unread);

        // A refresh keeps known episodes (flags, cached sources) and marks new ones unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        known.watched = true;
        // Dropping the newest episode mimics a record saved before Episode 13 appeared.
        // fetchDetails adds it back, returns the author's name and marks the item unread. The
        // watched episode, now at index 0, returns to index 1 as the same object.
        item.episodes.remove(0);
        assertEquals("Daichi Sorano", AnimeSources.getInstance().fetchDetails(item));
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        AnimeItem broken = new AnimeItem();
        broken.url = site.url() + "/tr/anime/missing";
        // A detail page that cannot be read gives null.
        assertNull(AnimeSources.getInstance().fetchDetails(broken));
    }

    @Test
    public void sourcesNameTheEpisodePageAsRefererAndKeepThePosition() {
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        // Cached position, duration and extras must carry over unchanged into the sources that
        // getSources returns.
        cached.position = 90000;
        cached.duration = 1440000;
        cached.extras = "x";
        String page = site.url() + "/tr/anime/glass-harbor/1";
        AnimeItem.EpisodeSources sources = AnimeSources.getInstance().getSources(cached, "Glass Harbor", "Glass Harbor Episode 1", page);
        // Each link is written "referer->target", with the episode page as the referer.
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/glass-harbor-1.mp4",
                page + "->" + site.url() + "/tr/embed/glass-harbor/1"), sources.links);
        assertEquals(90000, sources.position);
        assertEquals(1440000, sources.duration);
        assertEquals("x", sources.extras);
        // An unreadable page gives no links, never null.
        AnimeItem.EpisodeSources none = AnimeSources.getInstance().getSources(null, "a", "b", site.url() + "/tr/anime/glass-harbor/9");
        // A page with no readable sources gives an empty list, so callers need no null check.
        assertNotNull(none);
        assertTrue(none.links.isEmpty());
    }

    /**
     * The player's link rules: an "anizm." link is asked for JSON whose "player" holds the iframe
     * to play; a "turkanime." page is searched for the stream its player script names. Resolved
     * links are written back into the list; the first media stream ends the search.
     */
    @Test
    public void playerResolvesAnizmAndTurkanimeLinks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String s = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only /anizm.api answers JSON. Every other path gets a page with an image and an
            // empty player div, so the stream the test expects appears only in the link's text
            // after "->".
            String body = path.equals("/anizm.api")
                    ? "{\"player\":\"<iframe src=\\\"" + s + "/embed/1\\\"></iframe>\"}"
                    : "<html><body><img src=\"" + s + "/poster.jpg\"><div class=\"player\"></div></body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // resolveStream is private and static, hence reflection and a null target; the
            // arguments are the link list, a flag and a start index.
            Method resolve = Episode.class.getDeclaredMethod("resolveStream", List.class, boolean.class, int.class);
            resolve.setAccessible(true);
            // Copied into an ArrayList so that resolveStream can write resolved links back into
            // it.
            List<String> links = new ArrayList<>(Arrays.asList(
                    s + "/watch->" + s + "/anizm.api",
                    s + "/turkanime.page->player.setup({file:'" + s + "/stream/1.mp4'})"));
            StreamInfo info = (StreamInfo) resolve.invoke(null, links, false, 0);
            assertEquals(s + "/stream/1.mp4", info.url);
            assertFalse(info.useWebPlayer);
            // index is the position in the list of the link that was chosen.
            assertEquals(1, info.index);
            // The anizm entry became the iframe's src and the turkanime entry its stream URL, each
            // in its own slot.
            assertEquals(Arrays.asList(s + "/embed/1", s + "/stream/1.mp4"), links);
            assertEquals(links, info.sources);

            // Nothing playable natively: the last link is kept, for the web player.
            List<String> embedOnly = new ArrayList<>(Arrays.asList(s + "/embed/2"));
            // A single embed link gives index 0 and the web player.
            StreamInfo web = (StreamInfo) resolve.invoke(null, embedOnly, false, 0);
            assertTrue(web.useWebPlayer);
            assertEquals(s + "/embed/2", web.url);
            assertEquals(0, web.index);
        } finally {
            // In finally, so a failed assertion still frees the port; 0 means no delay.
            server.stop(0);
        }
    }

    @Test
    public void downloadJobFetchesOnlyQueuedEpisodesAndRecordsThem() {
        AnimeItem item = AnimeSources.getInstance().fetchItem("Foxfire Errands");
        // State 1 marks an episode as queued and 2 as done. Index 0 is the newest episode, Episode
        // 3.
        item.episodes.get(0).state = 1;
        item.episodes.get(1).state = 2;
        AnimeRepository.save(item);
        DownloadListener job = new DownloadListener("Foxfire Errands");
        // Each entry is {file name, URL}; only the queued episode is listed.
        List<String[]> files = job.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 3.mp4", files.get(0)[0]);
        assertEquals(site.url() + "/media/foxfire-errands-3.mp4", files.get(0)[1]);

        // The fourth argument, 400, is stored as the episode's totalSize.
        job.onProgress("Foxfire Errands", files.get(0)[0], 100, 400);
        assertEquals(400, AnimeRepository.find("Foxfire Errands").episodes.get(0).totalSize);
        // A finished file moves its episode to state 2 in the stored record.
        job.onFileDone("Foxfire Errands", files.get(0)[0], 400);
        assertEquals(2, AnimeRepository.find("Foxfire Errands").episodes.get(0).state);
        // A stopped job leaves the item as the screens saved it; a completed one ends the download.
        job.onFinished("Foxfire Errands", false);
        assertFalse(AnimeRepository.find("Foxfire Errands").downloaded);
        job.onFinished("Foxfire Errands", true);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloaded);
        // A title with no stored record gives no files.
        assertTrue(new DownloadListener("Nothing Stored").getFiles("Nothing Stored").isEmpty());
    }

    /**
     * A download row known by its title only is looked up on the site; an episode whose file is
     * already on disk is taken as queued and its download restarted.
     */
    @Test
    public void downloadRowWithoutDetailsIsFilledFromTheSite() throws Exception {
        // The folder name is the title without spaces, the same folder the finished download uses
        // below.
        File partial = new File(tmp.getRoot(), "TheQuietOrbit/part.mp4");
        partial.getParentFile().mkdirs();
        assertTrue(partial.createNewFile());
        AnimeItem stored = AnimeSources.getInstance().fetchItem("The Quiet Orbit");
        // A blank URL forces the adapter to look the anime up on the site.
        stored.url = "";
        // Pointing the episode at an existing file is what makes it count as queued.
        stored.episodes.get(0).fileName = "part.mp4";
        AnimeRepository.save(stored);
        AnimeItem bare = new AnimeItem();
        bare.title = "The Quiet Orbit";
        ArrayList<AnimeItem> rows = new ArrayList<>(Arrays.asList(bare));

        // A plain activity with the app theme hosts the list, so the row layouts resolve their
        // theme attributes.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        DownloadAdapter6 adapter = new DownloadAdapter6(activity, rows, -1);
        // With no footer, position 0 is the only row.
        adapter.hasFooter = false;
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The count ends ": 13" only after details have been fetched and the row bound again.
        TrJobsTest.waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return row != null && ((AnimeViewHolder) row).episodeCountView.getText().toString().endsWith(": 13");
        });
        assertEquals(site.url() + "/tr/anime/the-quiet-orbit", bare.url);
        assertEquals(1, bare.episodes.get(0).state);
        // The restart shows at once: the episode is queued and the row's item is flagged as
        // downloading.
        assertTrue(bare.downloading);
        // The restarted download runs to its end.
        TrJobsTest.waitFor(() -> AnimeRepository.find("The Quiet Orbit").episodes.get(0).state == 2);
        // The file name is the title and the episode title, both without spaces.
        assertTrue(new File(tmp.getRoot(), "TheQuietOrbit/TheQuietOrbitEpisode13.mp4").isFile());
    }

    @Test
    public void authorSearchPagesUntilTheLastPage() throws Exception {
        // Every author's name holds an "a": 12 titles, 8 a page.
        AppConfig.authorName = "a";
        // The screen searches by AppConfig.authorName, set just above.
        SearchByAuthor screen = Robolectric.buildActivity(SearchByAuthor.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.lstDetail);
        // 9 is the first page's 8 results plus the loading row.
        TrJobsTest.waitFor(() -> list.getAdapter().getItemCount() == 9);
        // The private listener list is read so that an idle scroll state can be sent by hand,
        // standing in for a user scrolling to the bottom. It is copied first, so a listener that
        // changes the list cannot disturb the loop.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        // The second page is the last: its 4 rows and no loading row.
        TrJobsTest.waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Runs pending main-thread work so that the adapter's rows are settled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Twelve distinct titles across both pages: none is repeated or lost.
        assertEquals(12, TrJobsTest.titles(list).stream().distinct().count());
    }

    /** A backup's lists go in front of the local ones, each title once; stored records stay. */
    @Test
    public void backupMergePutsTheBackupFirst() {
        // Local favorites, in local order, before the merge.
        AppConfig.getInstance().getDatabase().putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        AnimeItem local = new AnimeItem();
        local.title = "Moonlit Ledger";
        local.description = "local";
        AnimeRepository.save(local);
        AnimeItem fromBackup = new AnimeItem();
        fromBackup.title = "Moonlit Ledger";
        fromBackup.description = "backup";
        AnimeItem other = new AnimeItem();
        other.title = "Tidewater Relay";
        // Keys are list names and "ANIME-" plus a title for each stored record.
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList("Tidewater Relay", "Moonlit Ledger"));
        backup.put("ANIME-Moonlit Ledger", fromBackup);
        backup.put("ANIME-Tidewater Relay", other);
        List<Integer> progress = new ArrayList<>();
        // An inner class needs an enclosing fragment; the override records each progress value.
        SettingsFragment.SyncTask task = new SettingsFragment().new SyncTask(false) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.add(values[0]);
            }
        };
        // The backup's titles go first and local-only ones follow, with "Moonlit Ledger" kept
        // once. Its local record stays, and "Tidewater Relay", stored only in the backup, is
        // added.
        AnimeSources.getInstance().mergeData(backup, task);
        // Delivers progress updates that were posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Tidewater Relay", "Moonlit Ledger", "Glass Harbor"), AppConfig.getInstance().getDatabase().getList("FAVORITES"));
        assertEquals("local", AnimeRepository.find("Moonlit Ledger").description);
        assertTrue(AnimeRepository.exists("Tidewater Relay"));
        // Progress runs from 40 to 80 in steps of 10.
        assertEquals(Arrays.asList(40, 50, 60, 70, 80), progress);
        // No backup: nothing changes.
        AnimeSources.getInstance().mergeData(null, task);
        // A null backup leaves the three merged favorites as they were.
        assertEquals(3, AppConfig.getInstance().getDatabase().getList("FAVORITES").size());
    }
}
