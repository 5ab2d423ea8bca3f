/*
 * Checks CommonData's crawling methods and DownloadCallback directly, with no screens, against
 * pages served by a SiteServer that all tests of the class share. Before each test, setUp points
 * the calbeno.server system property at that server and resets the static AppConfig filters. It
 * then calls CommonData.getInstance() and copies CommonData.baseUrl into base, from which the
 * tests build page URLs. Pages are fetched with HtmlSource and handed to lastPage and parseList.
 * Results are checked against the titles, URLs and counts those pages hold. A test that changes
 * the BLOCK list undoes it in a finally block so later tests parse unfiltered pages.
 */
package com.calbeno.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.vi.common.CommonData;
import com.calbeno.vi.common.DownloadCallback;

import org.jsoup.nodes.Element;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;
import site.SiteServer;

/** The rules the Vietnamese crawler and download job rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VietnameseCrawlerTest {
    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * tests reach it only through url().
     */
    private static SiteServer site;
    /**
     * The site root CommonData reports after setUp, the server URL plus /vi as the first test
     * asserts.
     */
    private String base;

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
        // Set before CommonData is asked for anything, so the addresses it builds follow this
        // server.
        System.setProperty("calbeno.server", site.url());
        // These statics outlive a test, and tests such as the home URL check set genreFilter, so
        // every test starts from the same empty filters and store name.
        AppConfig.prefsName = "AnimeViet_preferences";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        CommonData.getInstance();
        base = CommonData.baseUrl;
    }

    /**
     * Returns the parsed document of url as a jsoup Element, the input that lastPage and parseList
     * take.
     */
    private static Element page(String url) throws Exception {
        return new HtmlSource(url).getDocument();
    }

    @Test
    public void siteAddressFollowsTheStandInSetting() {
        // The author search URL keeps a %s slot for the name and ends with page= so a page number
        // can be appended.
        assertEquals(site.url() + "/vi", base);
        assertEquals(site.url() + "/vi/author?name=%s&page=", CommonData.authorSearchUrl);
        // Home: the latest episodes unless a filter or another sort is set.
        assertEquals(base + "/latest?page=2", CommonData.getInstance().homeUrl(2, 3));
        // Sort 0 with empty filters asks for the list URL with empty status and genre, not the
        // latest page.
        assertEquals(base + "/list?status=&genre=&page=1", CommonData.getInstance().homeUrl(1, 0));
        // A genre filter wins over sort 3: the same call that gave the latest page above now gives
        // the list URL with genre=comedy.
        AppConfig.genreFilter = "comedy";
        assertEquals(base + "/list?status=&genre=comedy&page=1", CommonData.getInstance().homeUrl(1, 3));
        // Every genre name needs a value at the same index; extra values are allowed.
        assertTrue(CommonData.genreValues.length >= CommonData.genreNames.length);
        assertTrue(CommonData.statusValues.length >= 2);
    }

    @Test
    public void listRowsGiveOneItemPerAnimeAndLeaveBlockedTitlesOut() throws Exception {
        Element latest = page(base + "/latest?page=1");
        // Page 1 of the latest episodes reports 16 as its last page.
        assertEquals(16, CommonData.getInstance().lastPage(latest));
        List<AnimeItem> rows = CommonData.getInstance().parseList(latest);
        // Rows keep page order.
        assertEquals(Arrays.asList("Paper Lantern Road", "Seventh Period Club", "Iron Petal Academy"),
                Arrays.asList(rows.get(0).title, rows.get(1).title, rows.get(2).title));
        // A latest row links its episode; the item gets the anime's page and the raw episode text.
        assertEquals(base + "/anime/paper-lantern-road", rows.get(0).url);
        // The episode text is kept as the page shows it, title and en dash included; the Home row
        // in the screen tests shows only Episode 12.
        assertEquals("Paper Lantern Road \u2013 Episode 12", rows.get(0).lastEpisode);
        assertEquals("48,213 views", rows.get(0).views);
        assertEquals("A lamp-maker's apprentice follows a road of floating lanterns across a country where night never quite ends.", rows.get(0).description);

        // A catalogue row gives the episode count; the full list has no paging.
        Element all = page(base + "/all");
        // A page with no paging counts as one page, not zero.
        assertEquals(1, CommonData.getInstance().lastPage(all));
        AnimeItem first = CommonData.getInstance().parseList(all).get(0);
        assertEquals("Iron Petal Academy", first.title);
        // Catalogue rows fill episode with the count text.
        assertEquals("Episode: 8", first.episode);

        // Blocking takes effect on the next parse of the same Element, so the BLOCK list is read
        // at parse time; the finally block empties it again for later tests.
        AppConfig.getInstance().getDatabase().putList("BLOCK", Collections.singletonList("Seventh Period Club"));
        try {
            List<AnimeItem> left = CommonData.getInstance().parseList(latest);
            // Three rows less the one blocked title.
            assertEquals(2, left.size());
            assertFalse(left.stream().anyMatch(i -> i.title.equals("Seventh Period Club")));
        } finally {
            AppConfig.getInstance().getDatabase().putList("BLOCK", Collections.emptyList());
        }
        // A page without a list gives nothing.
        assertTrue(CommonData.getInstance().parseList(page(base + "/genres")).isEmpty());
    }

    @Test
    public void detailsKeepKnownEpisodesAndMarkNewOnesUnread() {
        // Lookup ignores case: a lower-case query returns Glass Harbor with its single episode.
        AnimeItem item = CommonData.getInstance().fetchItem("glass harbor");
        assertEquals("Glass Harbor", item.title);
        assertEquals(1, item.episodes.size());
        assertEquals("Daichi Sorano", CommonData.getInstance().getAuthor("Glass Harbor"));

        AnimeItem crimson = new AnimeItem();
        crimson.title = "Crimson Kitchen";
        // Episodes come newest first: Episode 20 sits at index 0 and its URL is the anime page
        // plus /20.
        CommonData.getInstance().fillDetails(crimson.title, crimson, base + "/anime/crimson-kitchen");
        assertEquals(20, crimson.episodes.size());
        assertEquals("Crimson Kitchen Episode 20", crimson.episodes.get(0).title);
        assertEquals(base + "/anime/crimson-kitchen/20", crimson.episodes.get(0).url);
        // A first fill of an item that had no episodes does not mark it unread.
        assertFalse(crimson.unread);
        // A known episode keeps its object and state; a new one marks the item unread.
        crimson.episodes.remove(0);
        // Removing index 0 drops Episode 20, so the refill finds exactly one new episode; known
        // was index 1 before the refill and must be the same object at index 1 after it.
        AnimeItem.Episode2 known = crimson.episodes.get(0);
        known.watched = true;
        known.state = 2;
        CommonData.getInstance().fillDetails(crimson.title, crimson, crimson.url);
        assertEquals(20, crimson.episodes.size());
        assertSame(known, crimson.episodes.get(1));
        assertTrue(known.watched);
        assertTrue(crimson.unread);

        // Unknown title: null. Unreadable page: the item stays as it was.
        assertNull(CommonData.getInstance().fetchItem("No Such Anime"));
        AnimeItem missing = new AnimeItem();
        missing.title = "Missing";
        // The missing page cannot be read, so url keeps its empty value and episodes stay empty
        // instead of an exception.
        CommonData.getInstance().fillDetails(missing.title, missing, base + "/anime/missing");
        assertEquals("", missing.url);
        assertTrue(missing.episodes.isEmpty());
    }

    @Test
    public void sourcesListTheDirectVideoFirstAndKeepThePlaybackState() {
        // The cached object carries playback state that resolveSources must keep in its result
        // alongside the new links.
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        cached.position = 61000;
        cached.duration = 1440000;
        cached.extras = "720";
        String episode = base + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources sources = CommonData.getInstance().resolveSources(cached, "Glass Harbor", "Glass Harbor Episode 1", episode);
        // Each link joins the episode page and a target with ->; the direct mp4 under the server
        // root comes before the embed page under /vi.
        assertEquals(Arrays.asList(episode + "->" + site.url() + "/media/glass-harbor-1.mp4", episode + "->" + base + "/embed/glass-harbor/1"), sources.links);
        assertEquals(61000, sources.position);
        assertEquals(1440000, sources.duration);
        assertEquals("720", sources.extras);
        // The player takes the video directly and plays the embed page in the web player.
        assertFalse(AppConfig.getInstance().resolveStreamAt(sources.links, 0).useWebPlayer);
        // resolveStreamAt picks by index: the mp4 at 0 plays without the web player, the embed at
        // 1 with it.
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);
        // Unreadable page: no links, never null.
        assertTrue(CommonData.getInstance().resolveSources(null, "x", "x", base + "/anime/glass-harbor/9").links.isEmpty());
    }

    @Test
    public void downloadJobFetchesQueuedEpisodesAndMarksThemDone() {
        // Episodes are newest first, so index 0 holds Episode 3; state 1 queues it, while state 2
        // on index 2 marks that one done, leaving one file to fetch.
        AnimeItem item = CommonData.getInstance().fetchItem("Foxfire Errands");
        item.episodes.get(0).state = 1;
        item.episodes.get(2).state = 2;
        item.downloading = true;
        // Saved because the job is given only the title.
        AnimeRepository.save(item);

        DownloadCallback job = new DownloadCallback("Foxfire Errands");
        // Each entry is a file name, the episode title plus .mp4, and the video URL to fetch.
        List<String[]> files = job.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 3.mp4", files.get(0)[0]);
        assertEquals(site.url() + "/media/foxfire-errands-3.mp4", files.get(0)[1]);
        // The resolved sources are kept, so the player can start the downloaded file.
        assertEquals(2, AnimeRepository.find("Foxfire Errands").episodes.get(0).sources.get(0).links.size());

        // Reporting the file done by name, with its byte count, sets the stored state of that
        // episode to 2.
        job.onFileDone("Foxfire Errands", "Foxfire Errands Episode 3.mp4", 512);
        assertEquals(2, AnimeRepository.find("Foxfire Errands").episodes.get(0).state);
        // An unfinished end keeps downloading set; only a completed one clears it and sets
        // downloaded.
        job.onFinished("Foxfire Errands", false);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloading);
        job.onFinished("Foxfire Errands", true);
        assertFalse(AnimeRepository.find("Foxfire Errands").downloading);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloaded);
    }

    @Test
    public void updateCheckCountsOnlyStoredTitlesWithNewEpisodes() {
        AnimeItem moonlit = CommonData.getInstance().fetchItem("Moonlit Ledger");
        // Dropping the newest episode from the stored copy leaves one episode for the check to
        // find.
        moonlit.episodes.remove(0);
        AnimeRepository.save(moonlit);
        AnimeRepository.save(CommonData.getInstance().fetchItem("Tidewater Relay"));

        // Tidewater Relay is stored complete and Northbound Signal not stored, so only Moonlit
        // Ledger is returned.
        List<String> updated = CommonData.getInstance().checkUpdates(Arrays.asList("Moonlit Ledger", "Tidewater Relay", "Northbound Signal"));
        assertEquals(Collections.singletonList("Moonlit Ledger"), updated);
        // The check also records the update on the stored record.
        assertTrue(AnimeRepository.hasUpdate("Moonlit Ledger"));
        assertFalse(AnimeRepository.hasUpdate("Tidewater Relay"));
        // Not stored before: looked up and stored, not counted.
        assertTrue(AnimeRepository.exists("Northbound Signal"));
    }

    @Test
    public void backupMergePutsBackupEntriesFirstAndStoresItsRecords() {
        // Current favorites; Glass Harbor is in both the current list and the backup.
        AppConfig.getInstance().getDatabase().putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        AnimeItem record = new AnimeItem();
        record.title = "Tidewater Relay";
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList("Tidewater Relay", "Glass Harbor"));
        // Backup keys are list names, or ANIME- plus a title for a stored record.
        backup.put("ANIME-Tidewater Relay", record);
        List<Integer> progress = new java.util.ArrayList<>();
        // SyncTask is an inner class of SettingsFragment, so it is created through a fragment
        // instance; the override only records the values importData reports.
        CommonData.getInstance().importData(backup, new com.calbeno.vi.activity.SettingsFragment().new SyncTask(false) {
            @Override
            public void reportProgress(int val) {
                progress.add(val);
            }
        });
        // Backup entries come first in their own order, then current entries not already present,
        // so Glass Harbor appears once.
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor", "Moonlit Ledger"), AppConfig.getInstance().getDatabase().getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Tidewater Relay"));
        // The last progress value importData reports is 80.
        assertEquals(Integer.valueOf(80), progress.get(progress.size() - 1));
    }
}
