/*
 * Tests the ChannelManager from getInstance and the DownloadCallback listener on five jobs:
 * parsing list pages, building home URLs and sorting, loading details and episode sources,
 * tracking downloads, and merging a backup into the local lists. EsSite.start runs once for the
 * class, and the pages come from ChannelManager.baseUrl. Tests share state through the AppConfig
 * database and AnimeRepository. A test writes a block list, favorites or a saved item there, then
 * checks what ChannelManager or DownloadCallback reads back.
 */
package com.calbeno.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.es.activity.SettingsFragment2;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.es.common.DownloadCallback;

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

/** The rules the es crawler and download listener rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EsCrawlerTest {
    private final ChannelManager site = ChannelManager.getInstance();

    /**
     * Static, so it runs once before any test, ahead of the first page fetched from
     * ChannelManager.baseUrl.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        EsSite.start();
    }

    @Before
    public void reset() {
        // Restores the preferences name and clears the three filters before each test. Two tests
        // set hiddenTitles and genreFilter, and JUnit does not fix the order of tests, so a
        // leftover filter could change another test's rows or URL.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
    }

    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    /**
     * Throws instead of returning null, so a title missing from the parse fails with its name
     * rather than a later NullPointerException.
     */
    private static AnimeItem byTitle(List<AnimeItem> items, String title) {
        for (AnimeItem item : items) if (item.title.equals(title)) return item;
        throw new AssertionError(title + " not parsed");
    }

    @Test
    public void listPagesGiveOneRowPerTitleAndLeaveHiddenAndBlockedTitlesOut() throws Exception {
        // Latest episodes: one row per title, its detail page, the raw episode text, no date.
        Document latest = new HtmlSource(ChannelManager.baseUrl + "/latest?page=1").getDocument();
        List<AnimeItem> rows = site.parseList(latest);
        assertEquals(Arrays.asList("Paper Lantern Road", "Seventh Period Club", "Iron Petal Academy"), titles(rows));
        AnimeItem road = rows.get(0);
        assertEquals(ChannelManager.baseUrl + "/anime/paper-lantern-road", road.url);
        assertEquals("Paper Lantern Road \u2013 Episode 12", road.lastEpisode);
        assertEquals("", road.episode);
        assertEquals("48,213 views", road.views);
        // lastPage reads the pager from the same Document that parseList used, so no second fetch
        // is needed.
        assertEquals(16, site.lastPage(latest));

        // Catalogue rows: "Episode: <count>", the year as date, cover and synopsis from the tip.
        Document all = new HtmlSource(ChannelManager.allUrl).getDocument();
        List<AnimeItem> catalogue = site.parseList(all);
        assertEquals(12, catalogue.size());
        AnimeItem orbit = byTitle(catalogue, "The Quiet Orbit");
        assertEquals("Episode: 13", orbit.episode);
        assertEquals("2021", orbit.date);
        assertTrue(orbit.imageUrl.endsWith("/cover/the-quiet-orbit.png"));
        assertTrue(orbit.description.startsWith("Four cadets"));
        assertEquals(1, site.lastPage(all));

        // "orbit" is expected to hide "The Quiet Orbit", so the filter matches part of a title and
        // ignores case. The BLOCK list in the database removes "Glass Harbor" as well, leaving 12
        // - 1 - 1 = 10 rows.
        AppConfig.hiddenTitles = "orbit";
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("BLOCK", Arrays.asList("Glass Harbor"));
        List<String> left = titles(site.parseList(all));
        assertEquals(10, left.size());
        assertFalse(left.contains("The Quiet Orbit") || left.contains("Glass Harbor"));
    }

    @Test
    public void homePageFollowsTheDrawerFilterOrElseTheSort() {
        // With no filter set, the sort index picks the URL. Sort 3 gives the latest-episodes URL
        // with only the page filled in. Sort 1 gives the list URL with empty status and genre.
        // Sort 0 gives allUrl.
        assertEquals(String.format(ChannelManager.latestUrlFormat, 2), site.homeUrl(3, 2));
        assertEquals(String.format(ChannelManager.listUrlFormat, "", "", 1), site.homeUrl(1, 1));
        assertEquals(ChannelManager.allUrl, site.homeUrl(0, 1));
        // Once a genre filter is set, sort 3 no longer gives the latest URL but the filtered list
        // URL at page 3, so a drawer filter takes precedence over the sort.
        AppConfig.genreFilter = "fantasy";
        assertEquals(String.format(ChannelManager.listUrlFormat, "", "fantasy", 3), site.homeUrl(3, 3));

        List<AnimeItem> items = new ArrayList<>();
        for (String[] t : new String[][]{{"b", "2020"}, {"C", "2024"}, {"a", "2018"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Sort 0 orders titles without regard to case; plain String order would put "C" first.
        // Sort 2 orders by date, newest first: 2024, 2020, 2018.
        site.sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        site.sortList(items, 2);
        assertEquals(Arrays.asList("C", "b", "a"), titles(items));
    }

    @Test
    public void detailsListEpisodesNewestFirstAndKeepKnownEpisodes() {
        AnimeItem item = new AnimeItem();
        // The first load lists episodes newest first, with the file name made from the episode
        // title plus ".mp4". A first load leaves unread false.
        site.loadDetails("Foxfire Errands", item, ChannelManager.baseUrl + "/anime/foxfire-errands");
        assertEquals(3, item.episodes.size());
        assertEquals("Foxfire Errands Episode 3", item.episodes.get(0).title);
        assertEquals("Foxfire Errands Episode 3.mp4", item.episodes.get(0).fileName);
        assertEquals("Mina Arakawa", site.getAuthor("Foxfire Errands"));
        assertFalse(item.unread);

        // Loaded again with one episode missing: the known ones keep their object, the new one
        // makes the title unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        known.watched = true;
        // Removing index 0 drops Episode 3, so the reload finds it as new. Episode 2 stays at
        // index 1 as the same object, with its watched flag kept.
        item.episodes.remove(0);
        site.loadDetails("Foxfire Errands", item, item.url);
        assertEquals(3, item.episodes.size());
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        assertNull(site.findByName("No Such Title"));
    }

    @Test
    public void episodeSourcesGiveTheDirectVideoFirstAndKeepThePosition() {
        String page = ChannelManager.baseUrl + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources saved = new AnimeItem.EpisodeSources();
        saved.position = 61000;
        // The saved EpisodeSources supplies the playback position, and fetchSources is expected to
        // carry 61000 into the result.
        AnimeItem.EpisodeSources sources = site.fetchSources(saved, "Glass Harbor", "Glass Harbor Episode 1", page);
        assertEquals(2, sources.links.size());
        // The first link is the episode page URL, then "->", then the direct video file. The
        // second is an embed page, and resolveStreamAt on index 1 is expected to pick the web
        // player.
        assertTrue(sources.links.get(0).startsWith(page + "->") && sources.links.get(0).endsWith("/media/glass-harbor-1.mp4"));
        assertTrue(sources.links.get(1).endsWith("/embed/glass-harbor/1"));
        assertEquals(61000, sources.position);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);
    }

    @Test
    public void downloadListenerFetchesOnlyQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = new AnimeItem();
        site.loadDetails("Foxfire Errands", item, ChannelManager.baseUrl + "/anime/foxfire-errands");
        // State 1 marks only Episode 2 for download. Saving the item through AnimeRepository is
        // what lets DownloadCallback see it.
        item.episodes.get(1).state = 1;
        AnimeRepository.save(item);
        DownloadCallback callback = new DownloadCallback("Foxfire Errands");

        // Each entry is a pair of file name and video URL, one per episode in state 1.
        List<String[]> files = callback.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 2.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/foxfire-errands-2.mp4"));

        // After the file is reported done and the run finishes successfully, the stored episode
        // moves to state 2, downloaded is set and downloading is cleared.
        callback.onFileDone("Foxfire Errands", files.get(0)[0], 512);
        callback.onFinished("Foxfire Errands", true);
        AnimeItem stored = AnimeRepository.find("Foxfire Errands");
        assertEquals(2, stored.episodes.get(1).state);
        assertTrue(stored.downloaded);
        assertFalse(stored.downloading);
    }

    @Test
    public void accountDataIsMergedInFrontOfTheLocalLists() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        List<Integer> progress = new ArrayList<>();
        // The anonymous subclass records every reportProgress value, so the test can check whether
        // the merge ran and how far it got.
        SettingsFragment2.SyncTask task = new SettingsFragment2().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        // No backup: nothing changes.
        site.send(null, task);
        assertTrue(progress.isEmpty());

        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        AnimeItem kept = new AnimeItem();
        kept.title = "Crimson Kitchen";
        backup.put("Crimson Kitchen", kept);
        // Backup favorites go in front of the local ones, and "Glass Harbor", which is in both
        // lists, appears once. An AnimeItem stored under a title key is saved to the repository.
        // Progress reports go from 40 to 80 in steps of 10.
        site.send(backup, task);
        assertEquals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"),
                AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Crimson Kitchen"));
        assertEquals(Arrays.asList(40, 50, 60, 70, 80), progress);
    }
}
