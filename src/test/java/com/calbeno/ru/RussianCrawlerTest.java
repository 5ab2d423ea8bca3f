/*
 * Exercises the Russian AnimeRepository against a SiteServer that is started for the class and
 * stopped after it. The tests cover list and catalogue parsing, URLs built from AppConfig's drawer
 * filters, sorting, detail filling, whole-name lookup, fetching episode sources and how the player
 * reads them, the DownloadListener job, and backup import. setUp points calbeno.server at the
 * server and clears the status, genre and hidden-title filters, so each test starts unfiltered;
 * tests that set a filter depend on that reset. Download and import results are read back through
 * com.calbeno.AnimeRepository, the shared item store, which also saves items for the job to find.
 */
package com.calbeno.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.ru.activity.SettingsFragment2;
import com.calbeno.ru.common.AnimeRepository;
import com.calbeno.ru.common.DownloadListener;

import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.settings.AnimeItem;
import site.SiteServer;

/** The rules the Russian crawler and its download job rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RussianCrawlerTest {
    /**
     * One server for the class; its URL is the prefix of baseUrl and of the /media video links.
     */
    private static SiteServer site;
    private AnimeRepository crawler;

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
        // Set before each test, because baseUrl is expected to equal this URL plus "/ru".
        System.setProperty("calbeno.server", site.url());
        AppConfig.prefsName = "AnimeRussian_preferences";
        // Empty filters make sort 3 give the latest-episodes URL; see
        // homeUrlTakesTheDrawerFiltersBeforeTheSort.
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        crawler = AnimeRepository.getInstance();
    }

    /**
     * Keeps item order, so list equality below also checks order, and the HashSet check can detect
     * repeated titles.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void listPagesGiveOneRowPerTitleWithItsDetailPage() throws Exception {
        assertEquals(site.url() + "/ru", AnimeRepository.baseUrl);
        // Latest episodes: rows link episode pages; each title once, with its detail page and
        // "TITLE N", which the list row shows as episode N.
        Document latest = new HtmlSource(crawler.homeUrl(1, 3)).getDocument();
        // With no filters, page 1 and sort 3 fetch the latest-episodes page.
        List<AnimeItem> rows = crawler.parseList(latest);
        // More than one page means the latest list keeps paging.
        assertTrue(crawler.lastPage(latest) > 1);
        // If any title were repeated, the set would be smaller than the row list.
        assertEquals(rows.size(), new HashSet<>(titles(rows)).size());
        AnimeItem first = rows.get(0);
        // The row links the series page, not the episode, and carries "TITLE N" in lastEpisode,
        // while episode stays empty.
        assertEquals(AnimeRepository.baseUrl + "/anime/paper-lantern-road", first.url);
        assertEquals("Paper Lantern Road 12", first.lastEpisode);
        assertEquals("", first.episode);

        // Catalogue rows: episode count, views, year as date, genres, cover and synopsis.
        AppConfig.genreFilter = "fantasy";
        // With a genre set, sort 3 gives the filtered catalogue instead of the latest list, as
        // also seen at the status check below; fantasy fits on one page.
        Document fantasy = new HtmlSource(crawler.homeUrl(1, 3)).getDocument();
        rows = crawler.parseList(fantasy);
        assertEquals(1, crawler.lastPage(fantasy));
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(rows));
        AnimeItem road = rows.get(0);
        // Four fields are joined with "|" so that a single comparison checks them all.
        assertEquals("Episode: 12|48,213 views|2024|Adventure, Fantasy", road.episode + "|" + road.views + "|" + road.date + "|" + road.genres);
        assertTrue(road.imageUrl.endsWith("/ru/cover/paper-lantern-road.png"));
        assertTrue(road.description.startsWith("A lamp-maker's apprentice"));

        // Hidden titles are left out; a page without a list gives no rows.
        AppConfig.hiddenTitles = "Brass and Bramble";
        assertEquals(Arrays.asList("Paper Lantern Road", "Foxfire Errands"), titles(crawler.parseList(fantasy)));
        // A detail page has no list markup, so parseList returns an empty list rather than
        // failing.
        assertTrue(crawler.parseList(new HtmlSource(AnimeRepository.baseUrl + "/anime/glass-harbor").getDocument()).isEmpty());
    }

    @Test
    public void homeUrlTakesTheDrawerFiltersBeforeTheSort() {
        // Sort 3 without filters gives /latest; sort 0 gives /list, with empty status and genre
        // parameters still present.
        assertEquals(AnimeRepository.baseUrl + "/latest?page=2", crawler.homeUrl(2, 3));
        assertEquals(AnimeRepository.baseUrl + "/list?status=&genre=&page=1", crawler.homeUrl(1, 0));
        AppConfig.statusFilter = "ongoing";
        // Any set filter takes precedence: sort 3 now builds the /list URL.
        assertEquals(AnimeRepository.baseUrl + "/list?status=ongoing&genre=&page=3", crawler.homeUrl(3, 3));
        // Every status row has a value and every genre row its key.
        assertEquals(3, AnimeRepository.statusValues.length);
        assertEquals(AnimeRepository.genreNames.length, AnimeRepository.genreValues.length);

        List<AnimeItem> items = new ArrayList<>();
        // Mixed-case titles and distinct years, so name and date order differ.
        for (String[] t : new String[][]{{"b", "2019"}, {"C", "2024"}, {"a", "2021"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Sort 0 orders by title regardless of case: a, b, C.
        crawler.sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        // Sort 2 puts the newest year first: C (2024), a (2021), b (2019).
        crawler.sortList(items, 2);
        assertEquals(Arrays.asList("C", "a", "b"), titles(items));
        // For these items, sort 1 is expected to leave the sort-2 order unchanged.
        crawler.sortList(items, 1);
        assertEquals(Arrays.asList("C", "a", "b"), titles(items));
    }

    @Test
    public void fillDetailsListsEpisodesNewestFirstAndKeepsKnownOnes() {
        AnimeItem item = new AnimeItem();
        // Unlike a missing page below, this fill gives twelve episodes, newest first.
        crawler.fillDetails("Paper Lantern Road", item, AnimeRepository.baseUrl + "/anime/paper-lantern-road");
        assertEquals(12, item.episodes.size());
        AnimeItem.Episode2 newest = item.episodes.get(0);
        assertEquals("Paper Lantern Road Episode 12", newest.title);
        assertEquals(newest.title + ".mp4", newest.fileName);
        assertEquals(AnimeRepository.baseUrl + "/anime/paper-lantern-road/12", newest.url);
        assertEquals(newest.title, item.lastEpisode);
        assertEquals("Mina Arakawa", crawler.getAuthor("Paper Lantern Road"));
        assertFalse(item.unread);

        // A known episode keeps its object (watched flag, download state); a new one marks unread.
        AnimeItem.Episode2 watched = item.episodes.get(3);
        watched.watched = true;
        item.episodes.remove(0);
        crawler.fillDetails("Paper Lantern Road", item, item.url);
        assertEquals(12, item.episodes.size());
        assertSame(watched, item.episodes.get(3));
        assertTrue(item.unread);

        // A page that is not there leaves the item as it was.
        crawler.fillDetails("Paper Lantern Road", item, AnimeRepository.baseUrl + "/anime/no-such-title");
        assertEquals(12, item.episodes.size());
        assertEquals(AnimeRepository.baseUrl + "/anime/paper-lantern-road", item.url);
    }

    @Test
    public void lookupsFindATitleByItsWholeNameOnly() {
        // Case does not matter, but the whole name must match: "Moonlit" alone gives null.
        AnimeItem item = crawler.fetchItem("moonlit ledger");
        assertEquals("Moonlit Ledger", item.title);
        assertEquals(12, item.episodes.size());
        assertNull(crawler.fetchItem("Moonlit"));
        assertNull(crawler.fetchItem("No Such Title"));
        // The catalogue Search filters is kept in AppConfig.animeList.
        assertEquals(12, crawler.loadAnimeList().size());
        assertEquals(12, AppConfig.animeList.size());
    }

    @Test
    public void episodeSourcesPutTheDirectVideoFirstAndKeepThePosition() {
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        cached.position = 42000;
        String page = AnimeRepository.baseUrl + "/anime/glass-harbor/1";
        // Each link is "referer->url". The direct mp4 comes first, then the embed page, both with
        // the episode page as referer.
        AnimeItem.EpisodeSources sources = crawler.fetchSources(cached, "Glass Harbor", "Glass Harbor Episode 1", page, AnimeRepository.baseUrl + "/anime/glass-harbor");
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/glass-harbor-1.mp4", page + "->" + AnimeRepository.baseUrl + "/embed/glass-harbor/1"), sources.links);
        assertEquals(42000, sources.position);
        // The player's reading of them: the video with the page as referer, then the web player.
        assertFalse(AppConfig.getInstance().resolveStream(sources.links).useWebPlayer);
        assertEquals(page, AppConfig.getInstance().resolveStream(sources.links).referer);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // An episode page that is not there: no links, never null.
        assertTrue(crawler.fetchSources(null, "x", "x", AnimeRepository.baseUrl + "/anime/glass-harbor/9", "").links.isEmpty());
    }

    @Test
    public void downloadJobFetchesQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = new AnimeItem();
        item.title = "Glass Harbor";
        crawler.fillDetails(item.title, item, AnimeRepository.baseUrl + "/anime/glass-harbor");
        // The item is saved as downloading, but no episode has state 1 yet.
        item.downloading = true;
        com.calbeno.AnimeRepository.save(item);
        DownloadListener job = new DownloadListener(item.title);
        // Nothing queued: nothing to fetch.
        assertTrue(job.getFiles(item.title).isEmpty());

        // State 1 queues Episode 1; the item is saved again so the job sees it.
        item.episodes.get(0).state = 1;
        com.calbeno.AnimeRepository.save(item);
        List<String[]> files = job.getFiles(item.title);
        assertEquals(1, files.size());
        assertEquals("Glass Harbor Episode 1.mp4", files.get(0)[0]);
        assertEquals(site.url() + "/media/glass-harbor-1.mp4", files.get(0)[1]);

        // A report of 100 of 400 stores the total, 400, as totalSize.
        job.onProgress(item.title, files.get(0)[0], 100, 400);
        assertEquals(400, com.calbeno.AnimeRepository.find(item.title).episodes.get(0).totalSize);
        // Done moves the state from 1 (queued) to 2 (finished).
        job.onFileDone(item.title, files.get(0)[0], 400);
        assertEquals(2, com.calbeno.AnimeRepository.find(item.title).episodes.get(0).state);
        // The finished episode keeps the sources its file came from (the player looks there).
        assertEquals(files.get(0)[1], com.calbeno.AnimeRepository.find(item.title).episodes.get(0).sources.get(0).links.get(0).split("->")[1]);
        // A stopped job leaves the title downloading; a finished one ends it.
        job.onFinished(item.title, false);
        assertTrue(com.calbeno.AnimeRepository.find(item.title).downloading);
        job.onFinished(item.title, true);
        assertFalse(com.calbeno.AnimeRepository.find(item.title).downloading);
    }

    @Test
    public void backupIsMergedIntoTheLocalLists() {
        // Local favorites before the import.
        AppConfig.getInstance().getDatabase().putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList("Tidewater Relay", "Glass Harbor"));
        AnimeItem stored = new AnimeItem();
        stored.title = "Tidewater Relay";
        // A "MANGA-" key followed by a title carries a stored item; importing it makes that title
        // exist in the repository.
        backup.put("MANGA-Tidewater Relay", stored);
        List<Integer> progress = new ArrayList<>();
        // This subclass records each reported progress value so the highest one can be checked.
        SettingsFragment2.SyncTask task = new SettingsFragment2().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        crawler.importData(backup, task);
        // The backup's order comes first, and the local title missing from it is appended; Glass
        // Harbor, which is in both, appears once.
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor", "Moonlit Ledger"), AppConfig.getInstance().getDatabase().getList("FAVORITES"));
        assertTrue(com.calbeno.AnimeRepository.exists("Tidewater Relay"));
        // The highest progress reported during the import is 80.
        assertEquals(80, (int) Collections.max(progress));
        // No backup (the stand-in service has none): nothing changes.
        crawler.importData(null, task);
        assertEquals(3, AppConfig.getInstance().getDatabase().getList("FAVORITES").size());
    }
}
