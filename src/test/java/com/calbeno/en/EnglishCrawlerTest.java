/*
 * Checks, under Robolectric, the English crawler singleton AppServices and the DownloadCallback
 * job against a SiteServer that is started once for the class and stopped after its last test.
 * Before each test, setUp points the "calbeno.server" system property at that server, resets
 * AppConfig's shared static filters and hidden titles, and then calls initSource for "en". Pages
 * are fetched through HtmlSource and parsed by AppServices. Lookups, merges and download
 * bookkeeping are then read back from AnimeRepository and AppConfig.
 */
package com.calbeno.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.en.common.AppServices;
import com.calbeno.en.common.DownloadCallback;

import org.jsoup.Jsoup;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.AnimeItem;
import site.SiteServer;

/** The rules the English crawler and its download job rest on: parsing, paging, merging, errors. */
@RunWith(RobolectricTestRunner.class)
public class EnglishCrawlerTest {
    /**
     * Shared by every test in the class; tests read its address only through site.url() and never
     * build it themselves.
     */
    private static SiteServer site;
    private Context context;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void setUp() {
        // The tests expect every crawler address to begin with site.url(), so the property is set
        // on each run before initSource.
        System.setProperty("calbeno.server", site.url());
        context = RuntimeEnvironment.getApplication();
        // AppConfig fields are static and outlive a test, so the filters set in
        // homeUrlFollowsFiltersAndSort and the hidden titles set in the parsing test are cleared
        // here.
        AppConfig.prefsName = "AnimeOnline_preferences";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        AppConfig.initSource(context, "en");
    }

    /**
     * Keeps list order and duplicates, so a caller can compare the size with the number of
     * distinct titles.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void homeUrlFollowsFiltersAndSort() {
        // homeUrl(page, sort): with no genre set, sort 3 gives the latest page and sort 0 gives
        // the catalogue list with empty status and genre; once a genre is set, sort 3 also gives a
        // list query.
        AppServices crawler = AppServices.getInstance();
        String b = site.url() + "/en";
        assertEquals(b + "/latest?page=2", crawler.homeUrl(2, 3));
        assertEquals(b + "/list?status=&genre=&page=1", crawler.homeUrl(1, 0));
        AppConfig.genreFilter = "sci-fi";
        assertEquals(b + "/list?status=&genre=sci-fi&page=3", crawler.homeUrl(3, 3));
        // A format template: %s takes the author's name and the page number goes after "page=".
        assertEquals(b + "/author?name=%s&page=", AppServices.authorSearchUrl);
    }

    @Test
    public void latestRowsGiveOneItemPerAnimeWithItsDetailPage() throws Exception {
        // The page is fetched from the server once; the parse calls below then work on this
        // Document only.
        org.jsoup.nodes.Document page = new HtmlSource(site.url() + "/en/latest?page=1").getDocument();
        List<AnimeItem> items = AppServices.getInstance().parseList(page);
        assertEquals(16, AppServices.getInstance().lastPage(page));
        AnimeItem first = items.get(0);
        // "TITLE – Episode 12" linking /anime/SLUG/12 becomes the anime and its detail page.
        assertEquals("Paper Lantern Road", first.title);
        assertEquals(site.url() + "/en/anime/paper-lantern-road", first.url);
        assertEquals("Episode 12", first.episode);
        assertEquals("48,213 views", first.views);
        assertEquals(site.url() + "/en/cover/paper-lantern-road.png", first.imageUrl);
        assertTrue(first.description.startsWith("A lamp-maker's apprentice"));
        // Size equal to distinct count proves each anime gives one row even when the page lists
        // several of its episodes.
        assertEquals(items.size(), titles(items).stream().distinct().count());

        // Catalogue rows: the episode count; hidden titles are left out; no paging = 1 page.
        AppConfig.hiddenTitles = "glass;orbit";
        // Hidden titles are semicolon-separated parts, and "glass" drops "Glass Harbor" despite
        // the case; with both parts set, 10 rows remain.
        org.jsoup.nodes.Document all = new HtmlSource(site.url() + "/en/all").getDocument();
        List<AnimeItem> catalogue = AppServices.getInstance().parseList(all);
        assertEquals(10, catalogue.size());
        assertFalse(titles(catalogue).contains("Glass Harbor"));
        assertEquals("Episode: 8", catalogue.get(0).episode);
        // A page with no paging counts as one page, not zero.
        assertEquals(1, AppServices.getInstance().lastPage(all));
        // A page without a list gives nothing.
        assertTrue(AppServices.getInstance().parseList(Jsoup.parse("<p>gone</p>")).isEmpty());
    }

    @Test
    public void catalogueLookupAndDetailsKeepWhatIsKnown() {
        // The same call also leaves the 12 titles in AppConfig.animeList.
        assertEquals(12, AppServices.getInstance().getAnimeList().size());
        assertEquals(12, AppConfig.animeList.size());
        assertNull(AppServices.getInstance().fetchItem("No Such Title"));

        // The lower-case query still finds "The Quiet Orbit", so the lookup ignores case.
        AnimeItem item = AppServices.getInstance().fetchItem("the quiet orbit");
        assertEquals("The Quiet Orbit", item.title);
        assertEquals(13, item.episodes.size());
        // Episodes come newest first: index 0 is Episode 13, with the /13 address.
        assertEquals("The Quiet Orbit Episode 13", item.episodes.get(0).title);
        assertEquals(site.url() + "/en/anime/the-quiet-orbit/13", item.episodes.get(0).url);
        assertEquals("2021-03-31", item.date);
        assertFalse(item.unread);

        // A refresh keeps known episodes (flags, cached sources) and marks new ones unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        // A watched flag plus the removal below imitate a stored copy that is one episode behind
        // and holds local state.
        known.watched = true;
        item.episodes.remove(0);
        // fetchDetails returns the author and merges the page's episodes, so the newest is back at
        // index 0 and the kept one at index 1.
        assertEquals("Daichi Sorano", AppServices.getInstance().fetchDetails(item));
        // Same object, not an equal one: the merge keeps the stored episode so its flags and
        // cached sources survive.
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        AnimeItem broken = new AnimeItem();
        broken.url = site.url() + "/en/anime/missing";
        // A detail page the server lacks gives null instead of an author.
        assertNull(AppServices.getInstance().fetchDetails(broken));
    }

    @Test
    public void sourcesListTheServersAndKeepThePlaybackPosition() {
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        // Playback state held only in the cache; the asserts below show that fetchSources carries
        // it into the new result.
        cached.position = 90000;
        cached.duration = 1440000;
        cached.extras = "x";
        AnimeItem.EpisodeSources sources = AppServices.getInstance().fetchSources(cached, "Glass Harbor",
                "Glass Harbor Episode 1", site.url() + "/en/anime/glass-harbor/1");
        // Each link is "Label->URL", with the direct file before the embed page.
        assertEquals(Arrays.asList("Direct->" + site.url() + "/media/glass-harbor-1.mp4",
                "Embed->" + site.url() + "/en/embed/glass-harbor/1"), sources.links);
        assertEquals(90000, sources.position);
        assertEquals(1440000, sources.duration);
        assertEquals("x", sources.extras);
        // An unreachable page gives no links, never null.
        AnimeItem.EpisodeSources none = AppServices.getInstance().fetchSources(null, "a", "b", site.url() + "/en/anime/glass-harbor/9");
        assertNotNull(none);
        assertTrue(none.links.isEmpty());
    }

    @Test
    public void downloadJobFetchesOnlyQueuedEpisodesAndRecordsThem() {
        AnimeItem item = AppServices.getInstance().fetchItem("Foxfire Errands");
        // With newest first, index 0 is Episode 3; state 1 is queued and state 2 is done, so only
        // Episode 3 is expected in the file list.
        item.episodes.get(0).state = 1;
        item.episodes.get(1).state = 2;
        // The job reads the item by title from AnimeRepository, so the changed states must be
        // saved before it is built.
        AnimeRepository.save(item);
        DownloadCallback job = new DownloadCallback("Foxfire Errands");
        // Each entry is {file name, download URL}, and the file name is the episode title plus
        // ".mp4".
        List<String[]> files = job.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 3.mp4", files.get(0)[0]);
        assertEquals(site.url() + "/media/foxfire-errands-3.mp4", files.get(0)[1]);

        // onProgress(title, file, done, total) records the total, 400, as the episode's totalSize.
        job.onProgress("Foxfire Errands", files.get(0)[0], 100, 400);
        assertEquals(400, AnimeRepository.find("Foxfire Errands").episodes.get(0).totalSize);
        // Finishing a file moves its episode from queued (1) to done (2).
        job.onFileDone("Foxfire Errands", files.get(0)[0], 400);
        assertEquals(2, AnimeRepository.find("Foxfire Errands").episodes.get(0).state);
        // A stopped job leaves the item as the screens saved it; a completed one ends the download.
        job.onFinished("Foxfire Errands", false);
        assertFalse(AnimeRepository.find("Foxfire Errands").downloaded);
        job.onFinished("Foxfire Errands", true);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloaded);
        // A title with nothing stored gives an empty list.
        assertTrue(new DownloadCallback("Nothing Stored").getFiles("Nothing Stored").isEmpty());
    }
}
