/*
 * Runs the German crawler, AnimeInfoFetcher, and its download callback, ListSyncCallback, against
 * a local SiteServer that is started once before the tests and stopped after them. Before each
 * test, setUp points the calbeno.server property at that server and clears the type, status and
 * genre filters that homeUrl reads, so no test inherits an earlier test's filters. The tests cover
 * list and detail page parsing, list URLs and sorting, title lookups, how episode sources are
 * read, the download job's steps as stored through AnimeRepository, and merging a backup map into
 * the local database lists. The fetcher is the shared instance from getInstance, so what it learns
 * in one call, such as a title's author, is read back in later calls.
 */
package com.calbeno.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.de.activity.SettingsFragment;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.calbeno.de.common.ListSyncCallback;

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
import java.util.List;

import app.settings.AnimeItem;
import site.SiteServer;

/** The rules the German crawler and its download job rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GermanCrawlerTest {
    /**
     * Shared by the whole class: startSite sets it before the first test and stopSite stops it
     * after the last, so every test sees the same url().
     */
    private static SiteServer site;
    private AnimeInfoFetcher fetcher;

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
        // Set before each test because the fetcher's baseUrl is expected to be exactly this url
        // plus "/de", as the first test asserts.
        System.setProperty("calbeno.server", site.url());
        // Names the store that the one-argument AnimeRepository.save, find and exists calls in
        // these tests read and write.
        AppConfig.prefsName = "AnimeGerman_preferences";
        // homeUrl switches from the latest page to the /list query once any of these three is
        // non-empty, so they are cleared for every test.
        AppConfig.typeFilter = "";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // getAuthor later returns what fillDetails read from a detail page, so the fetcher holds
        // data per title between calls.
        fetcher = AnimeInfoFetcher.getInstance();
    }

    /**
     * Keeps list order, so assertions on the result check order as well as membership.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void listPagesGiveOneRowPerTitleWithItsDetailPage() throws Exception {
        // Ties the crawler's base address to the calbeno.server property set in setUp; every URL
        // compared below is built from it.
        assertEquals(site.url() + "/de", AnimeInfoFetcher.baseUrl);
        // Latest episodes: rows link episode pages; each title once, its detail page and the
        // episode text the list row derives "Episode N" from.
        Document latest = new HtmlSource(fetcher.homeUrl(1, 3)).getDocument();
        // homeUrl(1, 3) with no filter set is page 1 of /latest, the latest-episodes list, as the
        // next test shows.
        List<AnimeItem> rows = fetcher.parseList(latest);
        // The latest list spans more than one page, so paging has more to load.
        assertTrue(fetcher.lastPage(latest) > 1);
        // A set of the titles has the same size as the row list only if no title appears twice,
        // even though the page lists episodes.
        assertEquals(rows.size(), new java.util.HashSet<>(titles(rows)).size());
        AnimeItem first = rows.get(0);
        assertEquals(AnimeInfoFetcher.baseUrl + "/anime/paper-lantern-road", first.url);
        // A latest row keeps the episode link text in lastEpisode and leaves episode empty;
        // catalogue rows below fill episode instead.
        assertEquals("Paper Lantern Road \u2013 Episode 12", first.lastEpisode);
        assertEquals("", first.episode);

        // Catalogue rows: episode count, views, year as date, genres, cover and synopsis.
        AppConfig.genreFilter = "fantasy";
        // With the genre set, sort 3 no longer gives /latest: the URL becomes the /list query, and
        // all three fantasy titles fit on one page, so lastPage is 1.
        Document fantasy = new HtmlSource(fetcher.homeUrl(1, 3)).getDocument();
        rows = fetcher.parseList(fantasy);
        assertEquals(1, fetcher.lastPage(fantasy));
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(rows));
        AnimeItem road = rows.get(0);
        // Four fields are joined with "|" to check them in one assertion: episode carries the
        // "Episode: " prefix, views keeps its thousands separator and date holds only the year.
        assertEquals("Episode: 12|48,213 views|2024|Adventure, Fantasy", road.episode + "|" + road.views + "|" + road.date + "|" + road.genres);
        assertTrue(road.imageUrl.endsWith("/de/cover/paper-lantern-road.png"));
        assertTrue(road.description.startsWith("A lamp-maker's apprentice"));
    }

    @Test
    public void homeUrlTakesTheDrawerFiltersBeforeTheSort() {
        // Sort 3 with no filter asks for /latest with only the page; sort 0 asks for /list with
        // empty type, status and genre parameters in that order.
        assertEquals(AnimeInfoFetcher.baseUrl + "/latest?page=2", fetcher.homeUrl(2, 3));
        assertEquals(AnimeInfoFetcher.baseUrl + "/list?type=&status=&genre=&page=1", fetcher.homeUrl(1, 0));
        // Once type and status are set, sort 3 also builds the /list query, with the filters ahead
        // of the page number.
        AppConfig.typeFilter = "tv";
        AppConfig.statusFilter = "ongoing";
        assertEquals(AnimeInfoFetcher.baseUrl + "/list?type=tv&status=ongoing&genre=&page=3", fetcher.homeUrl(3, 3));

        List<AnimeItem> items = new ArrayList<>();
        // Titles mix upper and lower case and the years are out of order, so sorts by name and by
        // date give different results.
        for (String[] t : new String[][]{{"b", "2019"}, {"C", "2024"}, {"a", "2021"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Sort 0 orders titles without regard to case: "a", "b", "C", although "C" would come
        // first in a case-sensitive order.
        fetcher.sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        // Sort 2 puts the newest year first: C (2024), a (2021), b (2019).
        fetcher.sortList(items, 2);
        assertEquals(Arrays.asList("C", "a", "b"), titles(items));
        // Sort 1 leaves these three as C, a, b.
        fetcher.sortList(items, 1);
        assertEquals(Arrays.asList("C", "a", "b"), titles(items));
    }

    @Test
    public void fillDetailsListsEpisodesNewestFirstAndKeepsKnownOnes() {
        AnimeItem item = new AnimeItem();
        // The item starts empty; fillDetails reads the detail page at the given URL and fills
        // episodes, url and lastEpisode from it.
        fetcher.fillDetails("Paper Lantern Road", item, AnimeInfoFetcher.baseUrl + "/anime/paper-lantern-road");
        assertEquals(12, item.episodes.size());
        // Episodes are listed newest first, so index 0 is episode 12 of 12.
        AnimeItem.Episode2 newest = item.episodes.get(0);
        assertEquals("Paper Lantern Road Episode 12", newest.title);
        // The file name is the episode title plus ".mp4"; the download job later hands out this
        // name, as "Glass Harbor Episode 1.mp4" shows below.
        assertEquals(newest.title + ".mp4", newest.fileName);
        assertEquals(AnimeInfoFetcher.baseUrl + "/anime/paper-lantern-road/12", newest.url);
        assertEquals(newest.title, item.lastEpisode);
        assertEquals("Mina Arakawa", fetcher.getAuthor("Paper Lantern Road"));
        // The first fill of an empty item has no earlier episodes to compare against, so it does
        // not mark the item unread.
        assertFalse(item.unread);

        // A known episode keeps its object (watched flag, download state); a new one marks unread.
        AnimeItem.Episode2 watched = item.episodes.get(3);
        watched.watched = true;
        item.episodes.remove(0);
        fetcher.fillDetails("Paper Lantern Road", item, item.url);
        assertEquals(12, item.episodes.size());
        assertSame(watched, item.episodes.get(3));
        // The refill found an episode the item lacked (episode 12), so the item is marked unread.
        assertTrue(item.unread);

        // A page that is not there leaves the item as it was.
        fetcher.fillDetails("Paper Lantern Road", item, AnimeInfoFetcher.baseUrl + "/anime/no-such-title");
        assertEquals(12, item.episodes.size());
        assertEquals(AnimeInfoFetcher.baseUrl + "/anime/paper-lantern-road", item.url);
    }

    @Test
    public void lookupsFindATitleByNameOnly() {
        // The title match ignores case ("moonlit ledger" finds "Moonlit Ledger") but needs the
        // whole name: "Moonlit" alone gives null.
        AnimeItem item = fetcher.fetchAnime("moonlit ledger");
        assertEquals("Moonlit Ledger", item.title);
        assertEquals(12, item.episodes.size());
        assertEquals("Moonlit Ledger", fetcher.fetch("Moonlit Ledger").title);
        assertNull(fetcher.fetchAnime("Moonlit"));
        assertNull(fetcher.fetch("No Such Title"));
        // fetchAnimeList also fills AppConfig.animeList with the same 12 titles.
        assertEquals(12, fetcher.fetchAnimeList().size());
        assertEquals(12, AppConfig.animeList.size());
    }

    @Test
    public void episodeSourcesPutTheDirectVideoFirstAndKeepThePosition() {
        // Only position is set on the saved sources; the result keeps 42000, so a fresh fetch does
        // not reset the playback point.
        AnimeItem.EpisodeSources saved = new AnimeItem.EpisodeSources();
        saved.position = 42000;
        String page = AnimeInfoFetcher.baseUrl + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources sources = fetcher.fetch(saved, "Glass Harbor", "Glass Harbor Episode 1", page);
        // Each link is "page->target": the episode page that serves as referer, then the address.
        // The direct video under the server root comes first and the embed page under /de second.
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/glass-harbor-1.mp4", page + "->" + AnimeInfoFetcher.baseUrl + "/embed/glass-harbor/1"), sources.links);
        assertEquals(42000, sources.position);
        // The player's reading of them: the video with the page as referer, then the web player.
        assertFalse(AppConfig.getInstance().resolveStream(sources.links).useWebPlayer);
        assertEquals(page, AppConfig.getInstance().resolveStream(sources.links).referer);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // An episode page that does not exist gives an empty link list rather than null, even with
        // no saved sources passed in.
        assertTrue(fetcher.fetch(null, "x", "x", AnimeInfoFetcher.baseUrl + "/anime/glass-harbor/9").links.isEmpty());
    }

    @Test
    public void downloadJobFetchesQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = new AnimeItem();
        item.title = "Glass Harbor";
        fetcher.fillDetails(item.title, item, AnimeInfoFetcher.baseUrl + "/anime/glass-harbor");
        // The item is saved as downloading so the job's onFinished calls below have a flag to keep
        // or clear.
        item.downloading = true;
        AnimeRepository.save(item);
        // The job reads the title's episodes from AnimeRepository, not from this object, so every
        // change below is saved first and read back with find.
        ListSyncCallback job = new ListSyncCallback(item.title);
        // Nothing queued: nothing to fetch.
        assertTrue(job.getFiles(item.title).isEmpty());

        // State 1 queues an episode: getFiles then returns one {file name, direct video URL} pair
        // for it.
        item.episodes.get(0).state = 1;
        AnimeRepository.save(item);
        List<String[]> files = job.getFiles(item.title);
        assertEquals(1, files.size());
        assertEquals("Glass Harbor Episode 1.mp4", files.get(0)[0]);
        assertEquals(site.url() + "/media/glass-harbor-1.mp4", files.get(0)[1]);

        // The fourth argument, 400, becomes the stored totalSize; 100 is the amount received so
        // far.
        job.onProgress(item.title, files.get(0)[0], 100, 400);
        assertEquals(400, AnimeRepository.find(item.title).episodes.get(0).totalSize);
        // A finished file sets the episode's state from 1 (queued) to 2.
        job.onFileDone(item.title, files.get(0)[0], 400);
        assertEquals(2, AnimeRepository.find(item.title).episodes.get(0).state);
        // A stopped job leaves the title downloading; a finished one ends it.
        job.onFinished(item.title, false);
        assertTrue(AnimeRepository.find(item.title).downloading);
        job.onFinished(item.title, true);
        assertFalse(AnimeRepository.find(item.title).downloading);
    }

    @Test
    public void backupIsMergedIntoTheLocalLists() {
        // The local FAVORITES list holds Glass Harbor and Moonlit Ledger before the merge.
        AppConfig.getInstance().getDatabase().putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        HashMap<String, Object> backup = new HashMap<>();
        // The merged list starts with the backup's order, then adds the local titles it lacks:
        // Tidewater Relay, Glass Harbor, Moonlit Ledger, with Glass Harbor kept only once.
        backup.put("FAVORITES", Arrays.asList("Tidewater Relay", "Glass Harbor"));
        AnimeItem stored = new AnimeItem();
        stored.title = "Tidewater Relay";
        // A key made of "MANGA-" plus a title holds a stored item; pushData saves it, so the title
        // exists afterwards.
        backup.put("MANGA-Tidewater Relay", stored);
        List<Integer> progress = new ArrayList<>();
        // The task is subclassed only to record every value passed to reportProgress; the highest
        // one reported is 80.
        SettingsFragment.SyncTask task = new SettingsFragment().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        fetcher.pushData(backup, task);
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor", "Moonlit Ledger"), AppConfig.getInstance().getDatabase().getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Tidewater Relay"));
        assertEquals(80, (int) Collections.max(progress));
        // No backup (the stand-in service has none): nothing changes.
        fetcher.pushData(null, task);
        assertEquals(3, AppConfig.getInstance().getDatabase().getList("FAVORITES").size());
    }
}
