/*
 * Checks how BackgroundTasks parses and loads pages from the site started once for the class:
 * catalogue rows, hide and block rules, detail pages and their episode lists, lookup by name,
 * episode sources, the update check and restoring a backup. It also checks DownloadListener's file
 * list and callbacks. Before each test the French store names and source are set again. Several
 * tests first store lists or items through AppConfig's database or AnimeRepository, so the crawler
 * reads them back.
 */
package com.calbeno.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.fr.activity.SettingsFragment;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.fr.common.DownloadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AnimeItem;

/** The rules of the French crawler and download listener, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FrCrawlerTest {
    /**
     * The title most tests use; its detail page is under the slug paper-lantern-road, as detailUrl
     * builds it.
     */
    private static final String ROAD = "Paper Lantern Road";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BackgroundTasks crawler = BackgroundTasks.getInstance();

    @BeforeClass
    public static void startSite() throws Exception {
        // Started once for the class; the tests reach its pages through BackgroundTasks' allUrl
        // and baseUrl.
        FrSite.start();
    }

    @Before
    public void useFrenchLists() {
        // Reset before each test because AppConfig holds these values in static fields, and
        // hiddenAndBlockedTitlesStayOutOfTheCatalogue changes hiddenTitles.
        AppConfig.prefsName = "AnimeFrench_preferences";
        AppConfig.infoPrefsName = "AnimeFrenchInfo";
        AppConfig.hiddenTitles = "";
        AppConfig.initSource(context, "fr");
    }

    private static String detailUrl(String slug) {
        // For example paper-lantern-road gives baseUrl followed by /anime/paper-lantern-road;
        // episode pages add /number after it.
        return BackgroundTasks.baseUrl + "/anime/" + slug;
    }

    private static AnimeItem find(List<AnimeItem> items, String title) {
        // Returns the first item whose title equals the given one exactly, or null, which the
        // hidden-title asserts rely on.
        for (AnimeItem item : items) {
            if (item.title.equals(title)) return item;
        }
        return null;
    }

    @Test
    public void catalogueRowsGiveTheFieldsTheListsSortAndFilterOn() throws Exception {
        // Stored before parsing so parseList can mark the matching rows; the favorite and followed
        // flags below check this.
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD));
        AppConfig.getInstance().getDatabase(context).putList("FOLLOW", Arrays.asList("Glass Harbor"));
        List<AnimeItem> items = crawler.parseList(new HtmlSource(BackgroundTasks.allUrl).getDocument());
        assertEquals(12, items.size());
        AnimeItem road = find(items, ROAD);
        assertEquals(detailUrl("paper-lantern-road"), road.url);
        assertEquals(BackgroundTasks.baseUrl + "/cover/paper-lantern-road.png", road.imageUrl);
        assertTrue(road.description.startsWith("A lamp-maker's apprentice"));
        assertEquals("Episode: 12", road.episode);
        assertEquals("48,213 views", road.views);
        // Here the views text 48,213 views gives the popularity 48213, the count without its
        // separator.
        assertEquals("48213", road.popularity);
        assertEquals("0", road.rating);
        assertEquals("TV", road.type);
        assertEquals("Ongoing", road.status);
        assertEquals("2024", road.date);
        assertEquals("Adventure, Fantasy", road.genres);
        assertTrue(road.favorite);
        assertTrue(find(items, "Glass Harbor").followed);
        // Every drawer value is found in the fields it filters.
        for (String value : BackgroundTasks.genreValues) {
            // Each genre value the drawer offers must match at least one parsed item's genres.
            assertTrue(value, items.stream().anyMatch(i -> AppConfig.matchesFilter(i.genres, value)));
        }
        // Type and status values are checked with matchesFilter against the parsed type and status
        // fields.
        assertTrue(AppConfig.matchesFilter(find(items, "Foxfire Errands").type, BackgroundTasks.typeValues[2]));
        assertTrue(AppConfig.matchesFilter(find(items, "Glass Harbor").status, BackgroundTasks.statusValues[0]));
    }

    @Test
    public void hiddenAndBlockedTitlesStayOutOfTheCatalogue() throws Exception {
        // The lowercase fragments orbit and harbor hide The Quiet Orbit and Glass Harbor, and the
        // block list removes Crimson Kitchen, so 12 rows become 9.
        AppConfig.hiddenTitles = "orbit;harbor";
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", Arrays.asList("Crimson Kitchen"));
        List<AnimeItem> items = crawler.parseList(new HtmlSource(BackgroundTasks.allUrl).getDocument());
        assertEquals(9, items.size());
        assertNull(find(items, "The Quiet Orbit"));
        assertNull(find(items, "Glass Harbor"));
        assertNull(find(items, "Crimson Kitchen"));

        // The catalogue read once leaves out the titles blocked later, in a list of its own.
        AppConfig.hiddenTitles = "";
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", new ArrayList<>());
        // With nothing blocked, getAnimeList reads the whole catalogue. loadAnimeList then builds
        // AppConfig.animeList with the block list in force at its own call, so Moonlit Ledger,
        // blocked in between, is left out.
        crawler.getAnimeList();
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", Arrays.asList("Moonlit Ledger"));
        crawler.loadAnimeList();
        List<AnimeItem> first = AppConfig.animeList;
        assertNull(find(first, "Moonlit Ledger"));
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", new ArrayList<>());
        // Unblocked again, a new load brings back all 12 titles in a new list object, while first
        // keeps what it had.
        crawler.loadAnimeList();
        assertEquals(12, AppConfig.animeList.size());
        assertFalse(first == AppConfig.animeList);
    }

    @Test
    public void detailsListEpisodesNewestFirstAndKeepWhatIsKnownOfThem() {
        AnimeItem road = new AnimeItem();
        // The detail page fills the item: episodes newest first, the latest episode's date on the
        // item, and the author kept by title for getAuthor.
        crawler.loadDetails(ROAD, road, detailUrl("paper-lantern-road"));
        assertEquals(12, road.episodes.size());
        AnimeItem.Episode2 latest = road.episodes.get(0);
        assertEquals(ROAD + " Episode 12", latest.title);
        assertEquals(ROAD + " Episode 12.mp4", latest.fileName);
        assertEquals(detailUrl("paper-lantern-road") + "/12", latest.url);
        assertEquals("2024-03-23", latest.description);
        assertEquals("2024-03-23", road.date);
        assertEquals(latest.title, road.lastEpisode);
        assertEquals("Mina Arakawa", crawler.getAuthor(ROAD));
        // A first load leaves unread false; the reload below sets it once an episode it did not
        // know appears.
        assertFalse(road.unread);
        // The Follow list's date order reads the latest episode's date under the title.
        assertEquals("23/03/2024 00:00", context.getSharedPreferences("AnimeFrenchInfo", 0).getString(ROAD, ""));

        // A second load keeps the known episodes' objects; an episode it did not know marks it unread.
        AnimeItem.Episode2 second = road.episodes.get(1);
        // Marks the second episode and drops the newest, so the reload must bring episode 12 back
        // as new while keeping the marked object and its state at index 1.
        second.state = 2;
        road.episodes.remove(0);
        crawler.loadDetails(ROAD, road, road.url);
        assertEquals(12, road.episodes.size());
        assertSame(second, road.episodes.get(1));
        assertEquals(2, road.episodes.get(1).state);
        assertTrue(road.unread);

        // A page that is not there leaves the item as it was.
        AnimeItem missing = new AnimeItem();
        missing.title = "Nowhere";
        // A detail page the site does not have leaves the episodes empty and records no author, so
        // getAuthor gives an empty string.
        crawler.loadDetails("Nowhere", missing, detailUrl("nowhere"));
        assertTrue(missing.episodes.isEmpty());
        assertEquals("", crawler.getAuthor("Nowhere"));
    }

    @Test
    public void aTitleKnownByNameIsFoundInTheCatalogue() {
        // The name matches catalogue titles regardless of case: glass harbor finds Glass Harbor
        // with its one episode, and an unknown name gives null.
        AnimeItem harbor = crawler.fetch("glass harbor");
        assertEquals("Glass Harbor", harbor.title);
        assertEquals(detailUrl("glass-harbor"), harbor.url);
        assertEquals(1, harbor.episodes.size());
        assertNull(crawler.fetch("No Such Title"));
    }

    @Test
    public void episodeSourcesAreTheDirectVideoThenThePlayerWithTheSavedPosition() {
        String page = detailUrl("glass-harbor") + "/1";
        AnimeItem.EpisodeSources saved = new AnimeItem.EpisodeSources();
        // The saved playback position and duration go in and must come back on the new sources.
        saved.position = 42000;
        saved.duration = 90000;
        AnimeItem.EpisodeSources sources = crawler.fetchSources(saved, "Glass Harbor", "Glass Harbor Episode 1", page);
        assertEquals(2, sources.links.size());
        // Each link is the episode page, then ->, then the stream: the direct video file first and
        // the embed page second.
        assertTrue(sources.links.get(0).startsWith(page + "->"));
        assertTrue(sources.links.get(0).endsWith("/media/glass-harbor-1.mp4"));
        assertEquals(page + "->" + BackgroundTasks.baseUrl + "/embed/glass-harbor/1", sources.links.get(1));
        assertEquals(42000, sources.position);
        assertEquals(90000, sources.duration);
        // The first link plays in the player, the second in the web player.
        assertFalse(AppConfig.getInstance().resolveStreamAt(sources.links, 0).useWebPlayer);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // Glass Harbor has one episode, so page 9 gives no links; a null saved value is accepted.
        assertTrue(crawler.fetchSources(null, "Glass Harbor", "Episode 9", detailUrl("glass-harbor") + "/9").links.isEmpty());
    }

    @Test
    public void theUpdateCheckStoresNewEpisodesUnread() {
        AnimeItem road = new AnimeItem();
        crawler.loadDetails(ROAD, road, detailUrl("paper-lantern-road"));
        // The stored copy lacks episode 12, so the update check has something new to find for this
        // title.
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AnimeItem harbor = crawler.fetch("Glass Harbor");
        AnimeRepository.save(harbor);

        // checkUpdates returns the titles whose stored copy gained episodes. Glass Harbor is up to
        // date and Not Stored has no copy, so the road alone is returned, and its stored copy is
        // refreshed to 12 episodes.
        assertEquals(Arrays.asList(ROAD), crawler.checkUpdates(Arrays.asList(ROAD, "Glass Harbor", "Not Stored")));
        assertTrue(AnimeRepository.hasUpdate(ROAD));
        assertEquals(12, AnimeRepository.find(ROAD).episodes.size());
        assertFalse(AnimeRepository.hasUpdate("Glass Harbor"));
    }

    @Test
    public void aBackupIsMergedInFrontOfTheLocalLists() {
        // Local favorites are Moonlit Ledger then the road; the backup holds the road then
        // Tidewater Relay.
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList("Moonlit Ledger", ROAD));
        AnimeItem stored = new AnimeItem();
        stored.title = "Glass Harbor";
        stored.description = "local";
        AnimeRepository.save(stored);
        AnimeItem backedUp = new AnimeItem();
        backedUp.title = "Glass Harbor";
        backedUp.description = "backup";
        AnimeItem other = new AnimeItem();
        other.title = "Crimson Kitchen";
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList(ROAD, "Tidewater Relay"));
        backup.put("a", backedUp);
        backup.put("b", other);
        List<Integer> progress = new ArrayList<>();
        // The anonymous SyncTask records every progress value the restore reports, so the last one
        // can be checked.
        SettingsFragment.SyncTask task = new SettingsFragment().new SyncTask(false) {
            @Override
            public void updateProgress(int value) {
                progress.add(value);
            }
        };

        crawler.restore(backup, task);
        // The backup's list comes first, then the local entries it lacks: road, Tidewater Relay,
        // Moonlit Ledger. A stored item keeps its local fields, an item only in the backup is
        // saved, and progress ends at 80.
        assertEquals(Arrays.asList(ROAD, "Tidewater Relay", "Moonlit Ledger"),
                AppConfig.getInstance().getDatabase(context).getList("FAVORITES"));
        assertEquals("local", AnimeRepository.find("Glass Harbor").description);
        assertTrue(AnimeRepository.exists("Crimson Kitchen"));
        assertEquals(Integer.valueOf(80), progress.get(progress.size() - 1));

        // No backup (the sign-in stand-in has none): nothing changes.
        crawler.restore(null, task);
        // A null backup leaves the three merged favorites as they were.
        assertEquals(3, AppConfig.getInstance().getDatabase(context).getList("FAVORITES").size());
    }

    @Test
    public void theDownloadListenerFetchesTheQueuedEpisodesAndKeepsTheirState() {
        AnimeItem road = new AnimeItem();
        crawler.loadDetails(ROAD, road, detailUrl("paper-lantern-road"));
        // State 1 queues episode 11 and state 2 marks episode 10 as done, so getFiles lists one
        // file, as a name and source address.
        road.episodes.get(1).state = 1;
        road.episodes.get(2).state = 2;
        AnimeRepository.save(road);
        DownloadListener listener = new DownloadListener(ROAD);

        List<String[]> files = listener.getFiles(ROAD);
        assertEquals(1, files.size());
        assertEquals(ROAD + " Episode 11.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/paper-lantern-road-11.mp4"));

        // Progress is kept as a percentage: 50 of 200 gives 25.
        listener.onProgress(ROAD, files.get(0)[0], 50, 200);
        assertEquals(25, AnimeRepository.find(ROAD).episodes.get(1).progress);
        // A finished file moves its episode to state 2, the state getFiles left out above.
        listener.onFileDone(ROAD, files.get(0)[0], 200);
        assertEquals(2, AnimeRepository.find(ROAD).episodes.get(1).state);

        // A stopped download leaves the title marked downloading; a finished one is downloaded.
        AnimeItem item = AnimeRepository.find(ROAD);
        item.downloading = true;
        AnimeRepository.save(item);
        // onFinished with false keeps downloading set; with true it clears it and sets downloaded.
        listener.onFinished(ROAD, false);
        assertTrue(AnimeRepository.find(ROAD).downloading);
        listener.onFinished(ROAD, true);
        assertFalse(AnimeRepository.find(ROAD).downloading);
        assertTrue(AnimeRepository.find(ROAD).downloaded);
        // A title with no stored copy has no files to fetch.
        assertTrue(new DownloadListener("Not Stored").getFiles("Not Stored").isEmpty());
    }
}
