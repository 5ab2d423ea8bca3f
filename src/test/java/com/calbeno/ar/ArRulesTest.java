/*
 * Runs against a local site started once for the class and checks how the Arabic source's fetcher
 * parses list, detail, title and episode pages. It also checks how restore and sync treat
 * backed-up lists, and how the series download job and the Main and Detail screens react to stored
 * state. Each test starts from the static AppConfig fields put back in resetProcessState, because
 * the fetcher and the screens read them as shared state. Stored lists are read through the
 * application's database. Screen tests use ArJobsTest helpers to start Main, find rows and place
 * files on disk, and they use waitFor for results that arrive later.
 */
package com.calbeno.ar;

import static com.calbeno.ar.ArSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.ar.activity.Detail;
import com.calbeno.ar.activity.Main;
import com.calbeno.ar.activity.SettingsFragment;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.common.SeriesUpdate;
import com.moddroid.Crunchyroll.R;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;

/** The rules the Arabic crawler, download job and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ArRulesTest {
    /**
     * Title that most tests read. Its slug paper-lantern-road appears in its page, cover and media
     * paths, and its page lists twelve episodes.
     */
    private static final String ROAD = "Paper Lantern Road";

    @BeforeClass
    public static void startSite() throws Exception {
        // Started once for the whole class, so every test reads the same served pages.
        ArSite.start();
    }

    @Before
    public void resetProcessState() {
        // AppConfig holds this state in static fields, so a value one test sets would otherwise
        // stay for later tests and change what they parse or which screen Main opens.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.hiddenTitles = "";
        AppConfig.animeList = new ArrayList<>();
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        ArSite.releaseEarlierLists();
    }

    /**
     * Reads a stored title list such as FAVORITES or BLOCK from the same database the code under
     * test writes to, so assertions see what it saved.
     */
    private static List<String> list(String key) {
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    private static List<String> titles(List<AnimeItem> items) {
        // Keeps item order, so comparing two of these lists also compares their order.
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void listRowsGiveOneItemPerAnimeWithoutHiddenOrBlockedTitles() throws Exception {
        AnimeFetcher fetcher = AnimeFetcher.getInstance();
        // Latest episodes: the episode rows of one anime become one item that links the anime.
        String latest = fetcher.homeUrl(1, 3);
        // With no status or genre filter, sort 3 selects the latest-episodes page, and page 1
        // becomes the page query.
        assertEquals(AnimeFetcher.baseUrl + "/latest?page=1", latest);
        List<AnimeItem> items = fetcher.parseList(Jsoup.connect(latest).get());
        // A list of titles and a set of the same titles have equal sizes only if no title repeats,
        // which shows that one anime's several episode rows became one item.
        assertEquals(titles(items).size(), new java.util.HashSet<>(titles(items)).size());
        AnimeItem road = items.get(titles(items).indexOf(ROAD));
        assertEquals(AnimeFetcher.baseUrl + "/anime/paper-lantern-road", road.url);
        // Here lastEpisode is the bare number; getAnimeList below adds the localized episode label
        // to it.
        assertEquals("12", road.lastEpisode);
        assertEquals("48,213 views", road.views);
        assertTrue(road.imageUrl.endsWith("/ar/cover/paper-lantern-road.png"));
        assertTrue(road.description.length() > 0);

        // A status or genre filter, or another sort, reads the catalogue instead.
        AppConfig.genreFilter = "fantasy";
        // The filter is cleared in finally because resetProcessState does not reset genreFilter,
        // so a failed assertion would otherwise leave it set for later tests.
        try {
            // The status is left empty, and page 2 passes through unchanged.
            assertEquals(AnimeFetcher.baseUrl + "/list?status=&genre=fantasy&page=2", fetcher.homeUrl(2, 3));
        } finally {
            AppConfig.genreFilter = "";
        }
        // Going by the assertions below, hiddenTitles matches part of a title regardless of case,
        // while BLOCK holds full titles.
        AppConfig.hiddenTitles = "quiet orbit";
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("BLOCK", Arrays.asList("Glass Harbor"));
        List<AnimeItem> all = fetcher.getAnimeList();
        // Ten items remain once both titles are dropped.
        assertEquals(10, all.size());
        assertFalse(titles(all).contains("The Quiet Orbit"));
        assertFalse(titles(all).contains("Glass Harbor"));
        // getAnimeList also stores its result in AppConfig.animeList, where other screens can read
        // it.
        assertEquals(titles(all), titles(AppConfig.animeList));
        assertEquals(AppConfig.getString(R.string.string_episode) + ": 12", all.get(titles(all).indexOf(ROAD)).episode);
        // The page that homeUrl(1, 1) gives has a pager that ends at page 2.
        assertEquals(2, fetcher.lastPage(Jsoup.connect(fetcher.homeUrl(1, 1)).get()));
    }

    @Test
    public void detailsKeepKnownEpisodesAndMarkNewOnesUnread() throws Exception {
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        String url = AnimeFetcher.baseUrl + "/anime/paper-lantern-road";
        // Episodes come newest first, so index 0 is episode 12. The first read leaves the item not
        // unread.
        AnimeFetcher.getInstance().fetchDetails(ROAD, road, url);
        assertEquals(12, road.episodes.size());
        assertFalse(road.unread);
        assertEquals(ROAD + " Episode 12", road.episodes.get(0).title);
        assertEquals(ROAD + " Episode 12.mp4", road.episodes.get(0).fileName);
        // lastEpisode takes the title of the newest episode.
        assertEquals(road.episodes.get(0).title, road.lastEpisode);
        assertEquals("2024-03-23", road.date);
        assertEquals("Mina Arakawa", AnimeFetcher.getInstance().getAuthor(ROAD));

        // Reading the page again keeps the episode objects (read flag, download state).
        AnimeItem.Episode2 eleven = road.episodes.get(1);
        eleven.watched = true;
        // Removing episode 12 makes the second read find an episode that the item lacks.
        road.episodes.remove(0);
        AnimeFetcher.getInstance().fetchDetails(ROAD, road, url);
        // Known episodes are matched and kept as the same objects, so eleven is still at index 1
        // behind the re-added twelve. Its watched flag survives, and unread turns true because a
        // new episode appeared.
        assertSame(eleven, road.episodes.get(1));
        assertTrue(road.episodes.get(1).watched);
        assertTrue(road.unread);
    }

    @Test
    public void titlesAreLookedUpByNameAndUnknownOnesComeBackEmpty() {
        // The lookup ignores case.
        AnimeItem found = AnimeFetcher.getInstance().fetchByTitle("glass harbor");
        assertEquals("Glass Harbor", found.title);
        assertEquals(AnimeFetcher.baseUrl + "/anime/glass-harbor", found.url);
        assertEquals(1, found.episodes.size());
        // An unknown title gives null here, but fetch below still returns an item whose
        // description is empty.
        assertNull(AnimeFetcher.getInstance().fetchByTitle("No Such Title"));
        assertTrue(AnimeFetcher.getInstance().fetch("No Such Title").description.isEmpty());
        assertFalse(AnimeFetcher.getInstance().fetch("Glass Harbor").description.isEmpty());
    }

    @Test
    public void episodeSourcesKeepThePlaybackPositionAndAreNeverNull() {
        AnimeItem.EpisodeSources previous = new AnimeItem.EpisodeSources();
        // The page holds only links, so position and duration must be carried over from the
        // earlier sources object.
        previous.position = 42000;
        previous.duration = 1440000;
        AnimeItem.EpisodeSources sources = AnimeFetcher.getInstance().fetch(previous, ROAD, ROAD + " Episode 3",
                AnimeFetcher.baseUrl + "/anime/paper-lantern-road/3");
        // The first link is the direct video file and the second is the embed page.
        assertEquals(2, sources.links.size());
        assertTrue(sources.links.get(0).endsWith("/media/paper-lantern-road-3.mp4"));
        assertEquals(42000, sources.position);
        assertEquals(1440000, sources.duration);
        // A direct video plays in the player, the embed page in the web player.
        assertFalse(AppConfig.getInstance().resolveStreamAt(sources.links, 0).useWebPlayer);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // An episode the site lacks, with no earlier sources, still yields an object, one with an
        // empty link list.
        AnimeItem.EpisodeSources missing = AnimeFetcher.getInstance().fetch(null, ROAD, "x", AnimeFetcher.baseUrl + "/anime/paper-lantern-road/99");
        assertNotNull(missing);
        assertTrue(missing.links.isEmpty());
    }

    @Test
    public void anUnreachableSiteGivesEmptyResults() {
        String server = System.getProperty("calbeno.server");
        // getInstance reads calbeno.server again, so baseUrl becomes that host plus /ar.
        System.setProperty("calbeno.server", "http://127.0.0.1:9");
        try {
            assertTrue(AnimeFetcher.getInstance().getAnimeList().isEmpty());
            assertEquals("http://127.0.0.1:9/ar", AnimeFetcher.baseUrl);
            assertNull(AnimeFetcher.getInstance().fetchByTitle(ROAD));
        } finally {
            // The property is put back and getInstance is called again, so baseUrl points at the
            // local site for later tests.
            System.setProperty("calbeno.server", server);
            AnimeFetcher.getInstance();
        }
    }

    @Test
    public void restoreMergesTheBackupListsAndStoresItsTitles() {
        Context context = RuntimeEnvironment.getApplication();
        // The local FAVORITES list holds one title that the backup also has and one title that it
        // lacks.
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        AnimeItem local = new AnimeItem();
        local.title = "Glass Harbor";
        local.description = "local";
        AnimeRepository.save(local);
        AnimeItem backedUp = new AnimeItem();
        backedUp.title = "Glass Harbor";
        backedUp.description = "backup";
        AnimeItem other = new AnimeItem();
        other.title = "Foxfire Errands";
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));
        backup.put("BLOCK", Arrays.asList("Crimson Kitchen"));
        backup.put("MANGA-Glass Harbor", backedUp);
        backup.put("MANGA-Foxfire Errands", other);

        Main main = ArJobsTest.startMain();
        SettingsFragment.SyncTask task = SettingsFragment.newInstance().new SyncTask(false);
        // The task is only handed to restore and never executed; it is cancelled first.
        task.cancel(false);
        AnimeFetcher.getInstance().restore(backup, task);
        // The merge puts the backup's order first and appends local-only titles, and the shared
        // Glass Harbor appears once.
        assertEquals(Arrays.asList(ROAD, "Glass Harbor", "Moonlit Ledger"), list("FAVORITES"));
        assertEquals(Arrays.asList("Crimson Kitchen"), list("BLOCK"));
        // A title already stored locally keeps its local copy, while a title stored only in the
        // backup is saved.
        assertEquals("local", AnimeRepository.find("Glass Harbor").description);
        assertTrue(AnimeRepository.exists("Foxfire Errands"));
        // No backup (the sign-out path with nothing stored): nothing changes.
        AnimeFetcher.getInstance().restore(null, task);
        // Still the three merged favourites from above.
        assertEquals(3, list("FAVORITES").size());
        main.finish();
    }

    @Test
    public void anOverwriteSyncWithoutABackupKeepsTheLocalLists() throws Exception {
        Main main = ArJobsTest.startMain();
        // Drawer item 5 opens the settings fragment. Idling the main looper commits the fragment
        // transaction before the lookup.
        main.onNavigationDrawerItemSelected(5, null);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).findFirst().get();
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList(ROAD));
        // Gives the sync an account e-mail in the info preferences named in resetProcessState.
        main.getSharedPreferences("AnimeArabicInfo", 0).edit().putString("Email", "reader@example.com").commit();
        // The sign-in dialog's overwrite button; the backup stand-in has no backup.
        AsyncTask<Boolean, Integer, Boolean> sync = settings.new SyncTask(false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.FALSE);
        // The sync runs on the thread pool, so get can wait from the test thread. It reports
        // false, and the local favourites stay as they were.
        assertFalse(sync.get());
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        main.finish();
    }

    @Test
    public void theDownloadJobFetchesQueuedEpisodesOnlyAndForgetsDeletedOnes() throws Exception {
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        AnimeFetcher.getInstance().fetchDetails(ROAD, road, AnimeFetcher.baseUrl + "/anime/paper-lantern-road");
        // Index 2 is episode 10 and index 5 is episode 7. Only the queued state 1 is returned by
        // getFiles, while the finished state 2 is skipped.
        road.episodes.get(2).state = 1;
        road.episodes.get(5).state = 2;
        AnimeRepository.save(road);
        SeriesUpdate job = new SeriesUpdate(ROAD);
        List<String[]> files = job.getFiles(ROAD);
        assertEquals(1, files.size());
        // Each entry pairs the file name with its media URL.
        assertEquals(ROAD + " Episode 10.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/paper-lantern-road-10.mp4"));

        // The 400 passed to onProgress is stored as the episode's totalSize.
        job.onProgress(ROAD, files.get(0)[0], 100, 400);
        assertEquals(400, AnimeRepository.find(ROAD).episodes.get(2).totalSize);
        // The episode's download was deleted meanwhile (state 0): the finished file is not recorded.
        AnimeItem deleted = AnimeRepository.find(ROAD);
        deleted.episodes.get(2).state = 0;
        AnimeRepository.save(deleted);
        job.onFileDone(ROAD, files.get(0)[0], 400);
        assertEquals(0, AnimeRepository.find(ROAD).episodes.get(2).state);

        AnimeItem downloading = AnimeRepository.find(ROAD);
        downloading.downloading = true;
        AnimeRepository.save(downloading);
        // A failed run leaves the downloading flag set. Only a successful run clears it and marks
        // the title downloaded.
        job.onFinished(ROAD, false);
        assertTrue(AnimeRepository.find(ROAD).downloading);
        job.onFinished(ROAD, true);
        assertFalse(AnimeRepository.find(ROAD).downloading);
        assertTrue(AnimeRepository.find(ROAD).downloaded);
    }

    @Test
    public void downloadRowsOfTitlesWithoutDetailsFetchThemAndResumeEpisodesOnDisk() throws Exception {
        Main main = ArJobsTest.startMain();
        // section returns the list of the section on screen. Drawer item 3 then opens the
        // downloads section.
        ArJobsTest.section(main);
        // A DOWNLOAD title stored without details, whose first episode file is on disk.
        AnimeItem harbor = new AnimeItem();
        harbor.title = "Glass Harbor";
        AnimeItem.Episode2 episode = new AnimeItem.Episode2();
        episode.title = "Glass Harbor Episode 1";
        episode.fileName = "Glass Harbor Episode 1.mp4";
        harbor.episodes.add(episode);
        AnimeRepository.save(harbor);
        File file = ArJobsTest.onDisk("Glass Harbor/Glass Harbor Episode 1.mp4");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AppConfig.getInstance().getDatabase(main).putList("DOWNLOAD", Arrays.asList("Glass Harbor"));

        main.onNavigationDrawerItemSelected(3, null);
        RecyclerView downloads = ArJobsTest.section(main);
        // The row's description fills in only after the missing details were fetched off the main
        // thread.
        waitFor("details of the row", () -> !ArJobsTest.row(downloads, "Glass Harbor").descriptionView.getText().toString().isEmpty());
        // The episode on disk was queued again and downloaded.
        waitFor("resumed download", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2);
        assertTrue(AnimeRepository.find("Glass Harbor").description.length() > 0);
    }

    @Test
    public void episodeRowsShowDownloadProgressAndMainReopensThePendingSection() throws Exception {
        // A pending section of 5 makes Main reopen settings, and Main then sets it back to 0.
        AppConfig.pendingSection = 5;
        Main main = ArJobsTest.startMain();
        waitFor("settings after a theme change", () -> main.findViewById(R.id.listSetting) != null);
        assertEquals(0, AppConfig.pendingSection);

        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        AnimeFetcher.getInstance().fetchDetails(ROAD, road, AnimeFetcher.baseUrl + "/anime/paper-lantern-road");
        road.episodes.get(0).state = 1;
        road.episodes.get(0).totalSize = 400;
        road.episodes.get(1).state = 1;
        AnimeRepository.save(road);
        File part = ArJobsTest.onDisk(ROAD + "/" + ROAD + " Episode 12.mp4.download");
        part.getParentFile().mkdirs();
        java.nio.file.Files.write(part.toPath(), new byte[100]);
        File other = ArJobsTest.onDisk(ROAD + "/" + ROAD + " Episode 11.mp4.download");
        java.nio.file.Files.write(other.toPath(), new byte[100]);
        Detail detail = ArJobsTest.detailOf(main, ROAD, "paper-lantern-road");
        // 100 bytes in the .download file against a totalSize of 400 gives 100/400, which is 25%.
        assertEquals("25%", ArJobsTest.episodeRow(detail, 0).statusView.getText().toString());
        // Total size not known yet.
        assertEquals("---%", ArJobsTest.episodeRow(detail, 1).statusView.getText().toString());
    }
}
