/*
 * Checks, under Robolectric, the behaviour the pl crawler, download job and list adapters must
 * keep: parsing list and detail pages into AnimeItem rows, building home URLs and sorting, reading
 * episode sources, returning empty results when the server cannot be reached, tracking download
 * progress, merging a backup into local lists, and binding rows in two adapters. PlSite is started
 * once for the class. Before each test the downloads are dropped and the static AppConfig fields
 * are set back to fixed values, so no filter, hidden title or catalogue carries over between
 * tests. Helpers reach the crawler through the pl.common AnimeRepository singleton and lay out a
 * RecyclerView to get a bound row holder.
 */
package com.calbeno.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.pl.activity.SettingsFragment2;
import com.calbeno.pl.common.DownloadListener;
import com.moddroid.Crunchyroll.R;

import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter6;
import app.settings.AnimeViewHolder;
import app.settings.DownloadAdapter8;

/** The rules the pl crawler, download job and adapters rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlRulesTest {

    /**
     * Runs once before any test, so every test in the class fetches from the same running site.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        PlSite.start();
    }

    /**
     * Runs before each test; AppConfig keeps these values in static fields, so a type filter or
     * hidden title set by one test would otherwise leak into the next.
     */
    @Before
    public void reset() {
        PlSite.dropDownloads();
        AppConfig.prefsName = "AnimePolish_preferences";
        AppConfig.infoPrefsName = "AnimePolishInfo";
        AppConfig.typeFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        // Starts empty, so the catalogue-size check after fetchByTitle counts only what that call
        // stored.
        AppConfig.animeList = new ArrayList<>();
    }

    /**
     * Returns the crawler singleton from the pl.common package, not the com.calbeno
     * AnimeRepository imported above, which the tests use to save and find stored items.
     */
    private static com.calbeno.pl.common.AnimeRepository site() {
        return com.calbeno.pl.common.AnimeRepository.getInstance();
    }

    private static String base() {
        return com.calbeno.pl.common.AnimeRepository.baseUrl;
    }

    /**
     * Keeps the list order, so equality checks on the result test order as well as membership.
     */
    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    /**
     * Fills a fresh item from the title's detail page at /anime/<slug>.
     */
    private static AnimeItem loaded(String title, String slug) {
        AnimeItem item = new AnimeItem();
        site().fetchDetails(title, item, base() + "/anime/" + slug);
        return item;
    }

    @Test
    public void listPagesGiveOneRowPerTitleAndLeaveHiddenAndBlockedTitlesOut() throws Exception {
        // Latest episodes: one row per title, its detail page and "<title> <episode number>".
        Document latest = new HtmlSource(String.format(com.calbeno.pl.common.AnimeRepository.latestUrlFormat, 1)).getDocument();
        // The latest-episodes page gives one row per title, not one per episode.
        List<AnimeItem> rows = site().parseList(latest);
        assertEquals(Arrays.asList("Paper Lantern Road", "Seventh Period Club", "Iron Petal Academy"), titles(rows));
        assertEquals(base() + "/anime/paper-lantern-road", rows.get(0).url);
        assertEquals("Paper Lantern Road 12", rows.get(0).lastEpisode);
        assertEquals("48,213 views", rows.get(0).views);
        // More than one page here means the latest list is paged.
        assertTrue(site().lastPage(latest) > 1);

        // Catalogue rows: "Episode: <count>", the year as date, cover and synopsis from the tip.
        Document all = new HtmlSource(com.calbeno.pl.common.AnimeRepository.allUrl).getDocument();
        // Parses the same document twice, once for the items and once for their titles; with the
        // same filters both give the same order, so the index lines up.
        AnimeItem orbit = site().parseList(all).get(titles(site().parseList(all)).indexOf("The Quiet Orbit"));
        assertEquals("Episode: 13", orbit.episode);
        assertEquals("2021", orbit.date);
        assertTrue(orbit.imageUrl.endsWith("/cover/the-quiet-orbit.png"));
        assertTrue(orbit.description.startsWith("Four cadets"));
        // The whole catalogue fits on one page.
        assertEquals(1, site().lastPage(all));

        // The lower-case fragment "orbit" is enough to drop "The Quiet Orbit".
        AppConfig.hiddenTitles = "orbit";
        // The BLOCK list in the app database holds a full title that must also be left out.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("BLOCK", Arrays.asList("Glass Harbor"));
        List<String> left = titles(site().parseList(all));
        // The catalogue has 12 titles (see the fetchByTitle check); minus the hidden and the
        // blocked one gives 10.
        assertEquals(10, left.size());
        assertFalse(left.contains("The Quiet Orbit") || left.contains("Glass Harbor"));
    }

    @Test
    public void homePageFollowsTheDrawerFilterOrElseTheSort() {
        // Sort mode 3 with no filter uses the latest-episodes page at the given page number; mode
        // 1 uses the list URL with empty type and genre; mode 0 uses the catalogue URL and ignores
        // the page.
        assertEquals(String.format(com.calbeno.pl.common.AnimeRepository.latestUrlFormat, 2), site().homeUrl(3, 2));
        assertEquals(base() + "/list?type=&genre=&page=1", site().homeUrl(1, 1));
        assertEquals(com.calbeno.pl.common.AnimeRepository.allUrl, site().homeUrl(0, 1));
        // typeKeys[2] is the "ova" key, as the next assertion shows; with a type filter set, even
        // mode 3 gives the filtered list URL at the asked page.
        AppConfig.typeFilter = com.calbeno.pl.common.AnimeRepository.typeKeys[2];
        assertEquals(base() + "/list?type=ova&genre=&page=3", site().homeUrl(3, 3));

        List<AnimeItem> items = new ArrayList<>();
        for (String[] t : new String[][]{{"b", "2020"}, {"C", "2024"}, {"a", "2018"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Mode 0 orders titles ignoring case: plain String order would put "C" before "a" and "b".
        site().sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        // Mode 2 orders by year, newest first: 2024, 2020, 2018.
        site().sortList(items, 2);
        assertEquals(Arrays.asList("C", "b", "a"), titles(items));
    }

    @Test
    public void detailsListEpisodesNewestFirstKeepKnownEpisodesAndFindTitlesByName() {
        AnimeItem item = loaded("Foxfire Errands", "foxfire-errands");
        assertEquals(3, item.episodes.size());
        assertEquals("Foxfire Errands Episode 3", item.episodes.get(0).title);
        assertEquals("Mina Arakawa", site().getAuthor("Foxfire Errands"));
        // A first load does not mark the title unread.
        assertFalse(item.unread);

        // Loaded again with one episode missing: the known ones keep their object, the new one
        // makes the title unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        // Dropping the newest episode mimics a stored list from before episode 3 appeared.
        item.episodes.remove(0);
        site().fetchDetails("Foxfire Errands", item, item.url);
        assertEquals(3, item.episodes.size());
        // Known episodes keep their object, so fields set on them survive a reload.
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        // By name: case is ignored, the catalogue is kept for the search; an unknown title is null.
        assertEquals(base() + "/anime/glass-harbor", site().fetchByTitle("glass harbor").url);
        // The reset left this list empty; the by-name search filled it with all 12 catalogue
        // titles.
        assertEquals(12, AppConfig.animeList.size());
        assertNull(site().fetchByTitle("No Such Title"));
    }

    @Test
    public void episodeSourcesGiveTheDirectVideoFirstAndKeepThePosition() {
        String page = base() + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources previous = new AnimeItem.EpisodeSources();
        // A position from an earlier visit that the new sources must carry over.
        previous.position = 61000;
        AnimeItem.EpisodeSources sources = site().fetchSources(previous, "Glass Harbor", "Glass Harbor Episode 1", page);
        assertEquals(2, sources.links.size());
        // The first link pairs the episode page and the direct file as "<page>-><video URL>".
        assertTrue(sources.links.get(0).startsWith(page + "->") && sources.links.get(0).endsWith("/media/glass-harbor-1.mp4"));
        // The first link plays without the web player; the second one needs it.
        assertFalse(AppConfig.getInstance().resolveStream(sources.links).useWebPlayer);
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);
        assertEquals(61000, sources.position);
    }

    @Test
    public void anUnreachableSiteGivesEmptyResults() throws Exception {
        String server = System.getProperty("calbeno.server");
        int port;
        // Binding port 0 picks a free port; the socket closes when the try block ends, leaving a
        // port this test does not listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("calbeno.server", "http://127.0.0.1:" + port);
        try {
            assertTrue(site().getAnimeList().isEmpty());
            assertNull(site().fetchByTitle("Glass Harbor"));
            assertTrue(site().fetchSources(null, "Glass Harbor", "Glass Harbor Episode 1", base() + "/anime/glass-harbor/1").links.isEmpty());
            AnimeItem item = new AnimeItem();
            site().fetchDetails("Glass Harbor", item, base() + "/anime/glass-harbor");
            assertTrue(item.episodes.isEmpty());
        } finally {
            System.setProperty("calbeno.server", server);
        }
        // With the address restored the full catalogue comes back, so the failed fetches left
        // nothing behind.
        assertEquals(12, site().getAnimeList().size());
    }

    @Test
    public void downloadJobFetchesOnlyQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = loaded("Foxfire Errands", "foxfire-errands");
        // State 1 queues the second episode; the first and third stay unqueued.
        item.episodes.get(1).state = 1;
        item.downloading = true;
        // Saved in the stored repository, where the job reads the title from.
        AnimeRepository.save(item);
        DownloadListener job = new DownloadListener("Foxfire Errands");

        // Each entry is {file name, URL}; the file name is the episode title plus ".mp4".
        List<String[]> files = job.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 2.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/foxfire-errands-2.mp4"));

        // 256 of 512 bytes is stored as 50 percent on the episode of the stored copy.
        job.onProgress("Foxfire Errands", files.get(0)[0], 256, 512);
        assertEquals(50, AnimeRepository.find("Foxfire Errands").episodes.get(1).progress);
        // A stopped job leaves the title downloading, so it resumes later.
        job.onFinished("Foxfire Errands", false);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloading);

        // Marks the file done, which moves the episode to state 2, as checked below.
        job.onFileDone("Foxfire Errands", files.get(0)[0], 512);
        // A finished job marks the title downloaded and clears downloading.
        job.onFinished("Foxfire Errands", true);
        AnimeItem stored = AnimeRepository.find("Foxfire Errands");
        assertEquals(2, stored.episodes.get(1).state);
        assertTrue(stored.downloaded);
        assertFalse(stored.downloading);
    }

    @Test
    public void accountBackupIsMergedInFrontOfTheLocalLists() {
        Context context = RuntimeEnvironment.getApplication();
        // Local favourites before the import.
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        List<Integer> progress = new ArrayList<>();
        // Records each progress value the import reports instead of showing it.
        SettingsFragment2.SyncTask task = new SettingsFragment2().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        // No backup (the backup service is a stand-in): nothing changes.
        site().importData(null, task);
        assertTrue(progress.isEmpty());

        HashMap<String, Object> backup = new HashMap<>();
        // Backup favourites: one new title and one that is already local.
        backup.put("FAVORITES", Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        AnimeItem kept = new AnimeItem();
        kept.title = "Crimson Kitchen";
        // A non-list entry keyed by a title is stored as that title's item.
        backup.put("Crimson Kitchen", kept);
        site().importData(backup, task);
        // Backup entries come first, the duplicate "Glass Harbor" appears once, then the local
        // ones not in the backup follow.
        assertEquals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"),
                AppConfig.getInstance().getDatabase(context).getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Crimson Kitchen"));
        // The import reported progress in steps of ten from 40 to 80.
        assertEquals(Arrays.asList(40, 50, 60, 70, 80), progress);
    }

    /** The row at position, bound by a laid-out list (the adapters read the holder's position). */
    private static AnimeViewHolder bind(RecyclerView.Adapter adapter, int position) {
        // A new list on each call, so the holder returned is freshly bound from the adapter's
        // current data.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // Exact 1080 by 30000 sizes make the list lay out every row; without measure and layout no
        // holder exists and the lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return (AnimeViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listRowsShowTheEpisodeTextViewsOrTheirFallbackAndTheReadState() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        AnimeItem road = loaded("Paper Lantern Road", "paper-lantern-road");
        road.lastEpisode = "Paper Lantern Road 12";
        // Dot-grouped views; the row shows them regrouped with commas.
        road.views = "48.213";
        AnimeItem harbor = loaded("Glass Harbor", "glass-harbor");
        harbor.episode = "Episode: 1";
        harbor.views = "";
        // Used in the row only because views is empty.
        harbor.time = "1700000000";
        AnimeListAdapter6 adapter = new AnimeListAdapter6(context, new ArrayList<>(Arrays.asList(road, harbor)), -1, null);

        AnimeViewHolder roadRow = bind(adapter, 0);
        // A short remainder after the title is an episode number; views are regrouped.
        assertEquals("Episode 12", roadRow.episodeView.getText().toString());
        assertEquals("48,213 views", roadRow.viewsView.getText().toString());
        // A ready-made episode text wins; without views the fallback time is shown as a date.
        AnimeViewHolder harborRow = bind(adapter, 1);
        assertEquals("Episode: 1", harborRow.episodeView.getText().toString());
        assertEquals(AppConfig.formatTimestamp("1700000000"), harborRow.viewsView.getText().toString());

        // The read button marks every episode watched and stores the title.
        roadRow.swipeLayout.findViewById(R.id.btnRead).performClick();
        AnimeItem stored = AnimeRepository.find("Paper Lantern Road");
        assertFalse(stored.unread);
        for (AnimeItem.Episode2 episode : stored.episodes) assertTrue(episode.watched);
        // The footer row follows the items while showFooter is set.
        assertEquals(3, adapter.getItemCount());
        adapter.showFooter = false;
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void downloadRowsLoadStoredDetailsAndDeletingRemovesTheFolderOfATitleWithSpaces() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Downloads go to a folder in the app's cache directory.
        AppConfig.storePath = new File(context.getCacheDir(), "pl_DL").getPath();
        AnimeItem harbor = loaded("Glass Harbor", "glass-harbor");
        // State 2 marks the first episode as downloaded; deleting resets it to 0.
        harbor.episodes.get(0).state = 2;
        AnimeRepository.save(harbor);
        // Downloads are stored under the path the app deletes: spaces dropped.
        File file = new File(AppConfig.storePath, "GlassHarbor/GlassHarborEpisode1.mp4");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", Arrays.asList("Glass Harbor"));
        context.setTheme(R.style.AppTheme);
        // A DOWNLOAD row carries only the title: its details come from the stored copy.
        AnimeItem row = new AnimeItem();
        row.title = "Glass Harbor";
        DownloadAdapter8 adapter = new DownloadAdapter8(context, new ArrayList<>(Arrays.asList(row)), -1);
        // The first bind starts loading the stored details for the row.
        bind(adapter, 0);
        // Binds again on each check, so the text reflects details loaded after the first bind.
        PlSite.waitFor("row details", () -> "Episode: 1".contentEquals(bind(adapter, 0).episodeCount.getText()));
        assertTrue(bind(adapter, 0).info.getText().toString().startsWith("A lighthouse keeper"));

        bind(adapter, 0).swipeLayout.findViewById(R.id.btnDelete).performClick();
        // Checks the title's folder by title, the same name the delete uses.
        PlSite.waitFor("folder deleted", () -> !AppConfig.fileExists("Glass Harbor", AppConfig.storePath));
        assertFalse(file.exists());
        // The adapter still holds the row after the delete, while the DOWNLOAD list is emptied.
        assertEquals(1, adapter.getItemCount());
        assertTrue(AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD").isEmpty());
        assertEquals(0, AnimeRepository.find("Glass Harbor").episodes.get(0).state);
    }
}
