/*
 * Checks the Thai site's crawler and download listener against pages served by the local site that
 * `ThSite.start()` brings up once for the class. `SyncManager` is the crawler under test and roots
 * every URL at `baseUrl()`. The tests cover how list pages are parsed, how the home URL is chosen,
 * how lists are sorted, detail and search lookups, episode sources, `DownloadEvent`'s file queue
 * and the merging of account data. `AppConfig`'s static filters and lists feed the parser, so
 * `reset` clears them before each test.
 */
package com.calbeno.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.th.activity.SettingsFragment2;
import com.calbeno.th.common.DownloadEvent;
import com.calbeno.th.common.SyncManager;

import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;

/** The rules the th crawler and download listener rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThCrawlerTest {
    /**
     * One shared crawler instance serves every test; its `baseUrl()` is only meaningful after
     * `startSite` has run.
     */
    private final SyncManager site = SyncManager.getInstance();

    @BeforeClass
    public static void startSite() throws Exception {
        ThSite.start();
    }

    @Before
    public void reset() {
        // These fields are static and read by `parseList` and `homeUrl`, so a value set in one
        // test would otherwise carry into the next; empty filters mean no type or genre narrowing.
        AppConfig.prefsName = "AnimeThai_preferences";
        AppConfig.typeFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        AppConfig.animeList = new ArrayList<>();
    }

    /**
     * Keeps the parsed order, so comparing against an `Arrays.asList` also checks the row order.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    private static AnimeItem byTitle(List<AnimeItem> items, String title) {
        for (AnimeItem item : items) if (item.title.equals(title)) return item;
        // Fails with the missing title named, instead of a `NullPointerException` further down the
        // test.
        throw new AssertionError(title + " not parsed");
    }

    @Test
    public void listPagesGiveOneRowPerTitleAndLeaveHiddenAndBlockedTitlesOut() throws Exception {
        // Latest episodes: one row per title, its detail page, the raw episode text, no date.
        Document latest = new HtmlSource(site.baseUrl() + "/latest?page=1").getDocument();
        List<AnimeItem> rows = site.parseList(latest);
        assertEquals(Arrays.asList("Paper Lantern Road", "Seventh Period Club", "Iron Petal Academy"), titles(rows));
        AnimeItem road = rows.get(0);
        assertEquals(site.baseUrl() + "/anime/paper-lantern-road", road.url);
        assertEquals("Paper Lantern Road \u2013 Episode 12", road.lastEpisode);
        // A latest-episodes row carries its text in `lastEpisode`; the `episode` field stays
        // empty, unlike catalogue rows.
        assertEquals("", road.episode);
        assertEquals("48,213 เข้าชม", road.views);
        // The latest listing reports 16 pages, while the catalogue below fits on one, so
        // `lastPage` gives 1 there.
        assertEquals(16, site.lastPage(latest));

        // Catalogue rows: "Episode: <count>", the year as date, cover and synopsis from the tip.
        Document all = new HtmlSource(site.baseUrl() + "/all").getDocument();
        List<AnimeItem> catalogue = site.parseList(all);
        assertEquals(12, catalogue.size());
        AnimeItem orbit = byTitle(catalogue, "The Quiet Orbit");
        assertEquals("Episode: 13", orbit.episode);
        assertEquals("2021", orbit.date);
        assertTrue(orbit.imageUrl.endsWith("/cover/the-quiet-orbit.png"));
        assertTrue(orbit.description.startsWith("Four cadets"));
        assertEquals(1, site.lastPage(all));

        // The hidden text "orbit" is lower case yet removes "The Quiet Orbit", so hidden titles
        // match as a case-insensitive part of the title. The BLOCK list removes one more by full
        // title: 12 rows less 2 leaves 10.
        AppConfig.hiddenTitles = "orbit";
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("BLOCK", Arrays.asList("Glass Harbor"));
        List<String> left = titles(site.parseList(all));
        assertEquals(10, left.size());
        assertFalse(left.contains("The Quiet Orbit") || left.contains("Glass Harbor"));
    }

    @Test
    public void homePageFollowsTheDrawerFilterOrElseTheSort() throws Exception {
        // `homeUrl(sort, page)`: sort 3 gives the paged latest listing, sort 1 the paged list, and
        // sort 0 the whole catalogue with the page number dropped.
        assertEquals(site.baseUrl() + "/latest?page=2", site.homeUrl(3, 2));
        assertEquals(site.baseUrl() + "/list?page=1", site.homeUrl(1, 1));
        assertEquals(site.baseUrl() + "/all", site.homeUrl(0, 1));
        AppConfig.typeFilter = "tv";
        String tvPage2 = site.homeUrl(3, 2);
        // With a type filter set, the sort argument no longer matters and the URL carries both
        // filters, the empty genre included.
        assertEquals(site.baseUrl() + "/list?type=tv&genre=&page=2", tvPage2);
        // Nine TV titles, eight a page: page 2 holds the last one.
        List<AnimeItem> rows = site.parseList(new HtmlSource(tvPage2).getDocument());
        assertEquals(Arrays.asList("Tidewater Relay"), titles(rows));

        List<AnimeItem> items = new ArrayList<>();
        for (String[] t : new String[][]{{"b", "2020"}, {"C", "2024"}, {"a", "2018"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Mode 0 orders titles A-Z ignoring case: "C" ends up last, where a case-sensitive order
        // would put it first. Mode 2 orders by date, newest first: 2024, 2020, 2018.
        site.sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        site.sortList(items, 2);
        assertEquals(Arrays.asList("C", "b", "a"), titles(items));
    }

    @Test
    public void detailsListEpisodesNewestFirstAndKeepKnownEpisodes() {
        AnimeItem item = new AnimeItem();
        // Episodes come back newest first, and each file name is the episode title plus ".mp4"; a
        // first load leaves the title read.
        site.fetchInfo("Foxfire Errands", item, site.baseUrl() + "/anime/foxfire-errands");
        assertEquals(3, item.episodes.size());
        assertEquals("Foxfire Errands Episode 3", item.episodes.get(0).title);
        assertEquals("Foxfire Errands Episode 3.mp4", item.episodes.get(0).fileName);
        assertEquals("Foxfire Errands Episode 3", item.lastEpisode);
        assertFalse(item.unread);

        // Loaded again with one episode missing: the known ones keep their object, the new one
        // makes the title unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        known.watched = true;
        item.episodes.remove(0);
        // Refetching into the same item merges: the two remaining episodes keep their objects (and
        // so their watched flags), and only the re-added newest one counts as new.
        site.fetchInfo("Foxfire Errands", item, item.url);
        assertEquals(3, item.episodes.size());
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        // A page that is not there leaves the item as it was.
        AnimeItem missing = new AnimeItem();
        // A failed fetch neither throws nor fills in the URL, so callers can test `url.isEmpty()`
        // to see that nothing loaded.
        site.fetchInfo("No Such Title", missing, site.baseUrl() + "/anime/no-such-title");
        assertTrue(missing.episodes.isEmpty() && missing.url.isEmpty());
    }

    @Test
    public void titlesAreFoundByNameInTheCatalogue() {
        // The lower-case query still finds "Glass Harbor", so `fetch` matches titles regardless of
        // case and returns them with their details loaded.
        AnimeItem found = site.fetch("glass harbor");
        assertEquals("Glass Harbor", found.title);
        assertEquals(site.baseUrl() + "/anime/glass-harbor", found.url);
        assertEquals(1, found.episodes.size());
        // The catalogue read on the way is kept for the search screen.
        assertEquals(12, AppConfig.animeList.size());
        // An unknown title yields null rather than an empty item.
        assertNull(site.fetchByTitle("No Such Title"));
    }

    @Test
    public void episodeSourcesGiveTheDirectVideoFirstAndKeepThePosition() {
        String page = site.baseUrl() + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        // The position from the cached sources is carried into the fresh result, so playback can
        // resume there.
        cached.position = 61000;
        AnimeItem.EpisodeSources sources = site.fetchSources(cached, "Glass Harbor", "Glass Harbor Episode 1", page);
        assertEquals(2, sources.links.size());
        // The direct video comes first, written as the episode page, then "->", then the video
        // URL. The embed page follows.
        assertTrue(sources.links.get(0).startsWith(page + "->") && sources.links.get(0).endsWith("/media/glass-harbor-1.mp4"));
        assertTrue(sources.links.get(1).endsWith("/embed/glass-harbor/1"));
        assertEquals(61000, sources.position);
        // Index 1, the embed link, resolves to the web player rather than the native one.
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // An episode the site lacks: no links, but never null.
        AnimeItem.EpisodeSources none = site.fetchSources(null, "Glass Harbor", "Glass Harbor Episode 2", site.baseUrl() + "/anime/glass-harbor/2");
        assertTrue(none.links.isEmpty());
    }

    @Test
    public void downloadListenerFetchesOnlyQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = new AnimeItem();
        site.fetchInfo("Foxfire Errands", item, site.baseUrl() + "/anime/foxfire-errands");
        // State 1 marks an episode queued; below, 2 means downloaded and 0 means not queued. The
        // item is saved first because the listener works from the stored copy.
        item.episodes.get(1).state = 1;
        item.downloading = true;
        AnimeRepository.save(item);
        DownloadEvent event = new DownloadEvent("Foxfire Errands");

        // Only the queued episode is returned, as a pair of file name and URL.
        List<String[]> files = event.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 2.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/foxfire-errands-2.mp4"));

        event.onFileDone("Foxfire Errands", files.get(0)[0], 512);
        // A stopped download stays marked as downloading.
        event.onFinished("Foxfire Errands", false);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloading);
        // Finishing with `true` marks the finished file's episode done (state 2), leaves the
        // unqueued one at 0, and flips `downloaded` on and `downloading` off.
        event.onFinished("Foxfire Errands", true);
        AnimeItem stored = AnimeRepository.find("Foxfire Errands");
        assertEquals(2, stored.episodes.get(1).state);
        assertEquals(0, stored.episodes.get(0).state);
        assertTrue(stored.downloaded);
        assertFalse(stored.downloading);
    }

    @Test
    public void accountDataIsMergedInFrontOfTheLocalLists() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        List<Integer> progress = new ArrayList<>();
        // The anonymous subclass records each `reportProgress` value, so the steps of `syncData`
        // can be checked in order.
        SettingsFragment2.SyncTask task = new SettingsFragment2().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        // No backup: nothing changes.
        site.syncData(null, task);
        assertTrue(progress.isEmpty());

        HashMap<String, Object> backup = new HashMap<>();
        // The backup's favorites go in front of the local ones, and the shared title appears once:
        // [Crimson Kitchen, Glass Harbor] then [Glass Harbor, Moonlit Ledger] gives the three
        // asserted below.
        backup.put("FAVORITES", Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        AnimeItem kept = new AnimeItem();
        kept.title = "Crimson Kitchen";
        // A backup entry keyed by a title holds that title's item; `syncData` saves it to the
        // repository.
        backup.put("Crimson Kitchen", kept);
        site.syncData(backup, task);
        assertEquals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"),
                AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Crimson Kitchen"));
        // A non-null backup reports progress at 40, 50, 60, 70 and 80, in that order.
        assertEquals(Arrays.asList(40, 50, 60, 70, 80), progress);
    }
}
