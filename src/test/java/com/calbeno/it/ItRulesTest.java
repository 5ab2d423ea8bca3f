/*
 * Checks the Italian source's crawler (BackgroundServiceHelper), its download job (QueueTask),
 * backup import and three RecyclerView adapters under Robolectric, against pages served by the
 * local site server that ItSite starts once per JVM and points calbeno.server at. Before each
 * test, reset ends download jobs left by earlier tests and clears the AppConfig statics the
 * crawler reads: prefs names, status and genre filters, hidden titles and the cached catalogue.
 * Tests in one JVM share those statics, so a value one test leaves behind would otherwise leak
 * into the next. The helpers site, titles, byTitle and loaded wrap the singleton crawler. bind
 * lays out a real RecyclerView so the adapters bind holders that carry valid adapter positions.
 */
package com.calbeno.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.it.activity.SettingsFragment;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.calbeno.it.common.QueueTask;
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
import app.settings.AnimeListAdapter5;
import app.settings.AnimeViewHolder;
import app.settings.DownloadAdapter7;
import app.settings.EpisodeListAdapter3;

/** The rules the it crawler, download job and adapters rest on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItRulesTest {

    /**
     * Runs once before any test of the class; ItSite.start creates the server only on its first
     * call, so other classes in the same JVM reuse it.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        ItSite.start();
    }

    @Before
    public void reset() {
        // This call goes through the crawler's getAllAnime to learn the catalogue titles, so the
        // site must already be up, which startSite guarantees.
        ItSite.dropDownloads();
        // These names select which stored lists and repository entries the code reads, so every
        // test works on the Italian source's stores even after another source's tests changed
        // them.
        AppConfig.prefsName = "AnimeItalian_preferences";
        AppConfig.infoPrefsName = "AnimeItalianInfo";
        // Empty status and genre filters mean no narrowing, which is why homeUrl with a plain sort
        // produces listUrlFormat filled with two empty strings.
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.hiddenTitles = "";
        // A fresh list drops any catalogue cached by an earlier fetchItem, so each test that
        // searches by name loads it again.
        AppConfig.animeList = new ArrayList<>();
    }

    private static BackgroundServiceHelper site() {
        return BackgroundServiceHelper.getInstance();
    }

    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    /**
     * Throws instead of returning null, so a title missing from the parse fails with its name
     * rather than with a later NullPointerException.
     */
    private static AnimeItem byTitle(List<AnimeItem> items, String title) {
        for (AnimeItem item : items) if (item.title.equals(title)) return item;
        throw new AssertionError(title + " not parsed");
    }

    /**
     * populate fills the item from the detail page at baseUrl plus "/anime/" plus the slug;
     * "foxfire-errands", for example, yields three episodes.
     */
    private static AnimeItem loaded(String title, String slug) {
        AnimeItem item = new AnimeItem();
        site().populate(title, item, BackgroundServiceHelper.baseUrl + "/anime/" + slug);
        return item;
    }

    @Test
    public void listPagesGiveOneRowPerTitleAndLeaveHiddenAndBlockedTitlesOut() throws Exception {
        // Latest episodes: one row per title, its detail page and "<title> <episode number>".
        Document latest = new HtmlSource(String.format(BackgroundServiceHelper.latestUrlFormat, 1)).getDocument();
        // parseList yields one row per title in page order, even when the page lists several
        // episodes of the same title.
        List<AnimeItem> rows = site().parseList(latest);
        assertEquals(Arrays.asList("Paper Lantern Road", "Seventh Period Club", "Iron Petal Academy"), titles(rows));
        AnimeItem road = rows.get(0);
        assertEquals(BackgroundServiceHelper.baseUrl + "/anime/paper-lantern-road", road.url);
        // lastEpisode keeps the title followed by the episode number; the adapter later reduces
        // "Paper Lantern Road 12" to "Episode 12".
        assertEquals("Paper Lantern Road 12", road.lastEpisode);
        assertEquals("48,213 views", road.views);
        // A last page above 1 tells the caller that more pages of latest episodes can be loaded.
        assertTrue(site().lastPage(latest) > 1);

        // Catalogue rows: "Episode: <count>", the year as date, cover and synopsis from the tip.
        Document all = new HtmlSource(BackgroundServiceHelper.allUrl).getDocument();
        AnimeItem orbit = byTitle(site().parseList(all), "The Quiet Orbit");
        assertEquals("Episode: 13", orbit.episode);
        assertEquals("2021", orbit.date);
        assertTrue(orbit.imageUrl.endsWith("/cover/the-quiet-orbit.png"));
        assertTrue(orbit.description.startsWith("Four cadets"));
        // The whole catalogue fits on one page.
        assertEquals(1, site().lastPage(all));

        // The fragment "orbit" is enough to drop "The Quiet Orbit", so hidden titles are matched
        // by part of the title and without regard to case.
        AppConfig.hiddenTitles = "orbit";
        // The BLOCK list drops a title by its full name.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("BLOCK", Arrays.asList("Glass Harbor"));
        List<String> left = titles(site().parseList(all));
        // The catalogue holds 12 titles; one hidden and one blocked leave 10.
        assertEquals(10, left.size());
        assertFalse(left.contains("The Quiet Orbit") || left.contains("Glass Harbor"));
    }

    @Test
    public void homePageFollowsTheDrawerFilterOrElseTheSort() {
        // homeUrl(sort, page): sort 3 gives the latest-episodes page, sort 1 the filtered list
        // URL, and sort 0 the catalogue URL, where the page number is ignored.
        assertEquals(String.format(BackgroundServiceHelper.latestUrlFormat, 2), site().homeUrl(3, 2));
        assertEquals(String.format(BackgroundServiceHelper.listUrlFormat, "", "", 1), site().homeUrl(1, 1));
        assertEquals(BackgroundServiceHelper.allUrl, site().homeUrl(0, 1));
        AppConfig.statusFilter = BackgroundServiceHelper.statusValues[1];
        // Once a status filter is set, it wins over sort 3: the list URL is built with "ongoing"
        // and the requested page instead of the latest-episodes URL.
        assertEquals(String.format(BackgroundServiceHelper.listUrlFormat, "ongoing", "", 3), site().homeUrl(3, 3));
        // Genre names and values are parallel arrays indexed together, so their lengths must
        // match.
        assertEquals(BackgroundServiceHelper.genreNames.length, BackgroundServiceHelper.genreValues.length);

        List<AnimeItem> items = new ArrayList<>();
        for (String[] t : new String[][]{{"b", "2020"}, {"C", "2024"}, {"a", "2018"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Sort 0 orders A to Z without regard to case, putting "C" after "b"; sort 2 orders by
        // date, newest first: 2024, 2020, 2018.
        site().sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        site().sortList(items, 2);
        assertEquals(Arrays.asList("C", "b", "a"), titles(items));
    }

    @Test
    public void detailsListEpisodesNewestFirstKeepKnownEpisodesAndFindTitlesByName() {
        AnimeItem item = loaded("Foxfire Errands", "foxfire-errands");
        assertEquals(3, item.episodes.size());
        assertEquals("Foxfire Errands Episode 3", item.episodes.get(0).title);
        // The file name is the episode title plus ".mp4".
        assertEquals("Foxfire Errands Episode 3.mp4", item.episodes.get(0).fileName);
        assertEquals("Mina Arakawa", site().getAuthor("Foxfire Errands"));
        // A first load does not mark the title unread; only episodes added to an already known
        // list do.
        assertFalse(item.unread);

        // Loaded again with one episode missing: the known ones keep their object, the new one
        // makes the title unread.
        AnimeItem.Episode2 known = item.episodes.get(1);
        // The watched flag shows whether the merge keeps the known object or replaces it.
        known.watched = true;
        item.episodes.remove(0);
        site().populate("Foxfire Errands", item, item.url);
        assertEquals(3, item.episodes.size());
        // The merge reuses the existing episode object in its slot, so per-episode state such as
        // watched survives a reload.
        assertSame(known, item.episodes.get(1));
        assertTrue(item.unread);

        // By name: case is ignored, the catalogue is kept for the search; an unknown title is null.
        assertEquals(BackgroundServiceHelper.baseUrl + "/anime/glass-harbor", site().fetchItem("glass harbor").url);
        assertEquals(12, AppConfig.animeList.size());
        assertNull(site().fetchItem("No Such Title"));
    }

    @Test
    public void episodeSourcesGiveTheDirectVideoFirstAndKeepThePosition() {
        String page = BackgroundServiceHelper.baseUrl + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources previous = new AnimeItem.EpisodeSources();
        // A position carried over from earlier sources must survive the fetch.
        previous.position = 61000;
        AnimeItem.EpisodeSources sources = site().fetchSources(previous, "Glass Harbor", "Glass Harbor Episode 1", page,
                BackgroundServiceHelper.baseUrl + "/anime/glass-harbor");
        assertEquals(2, sources.links.size());
        // The first link is the direct video, written as the episode page, then "->", then the
        // video URL.
        assertTrue(sources.links.get(0).startsWith(page + "->") && sources.links.get(0).endsWith("/media/glass-harbor-1.mp4"));
        // resolveStream takes the first link; a direct video plays in the native player rather
        // than the web player.
        assertFalse(AppConfig.getInstance().resolveStream(sources.links).useWebPlayer);
        assertTrue(sources.links.get(1).endsWith("/embed/glass-harbor/1"));
        // The second link is the embed page, which resolveStreamAt sends to the web player.
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);
        assertEquals(61000, sources.position);
    }

    @Test
    public void anUnreachableSiteGivesEmptyResults() throws Exception {
        // Saved so the finally block can point the crawler back at the running server.
        String server = System.getProperty("calbeno.server");
        int port;
        // Binding port 0 reserves a free port, and closing the socket leaves nothing listening
        // there, so every request to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("calbeno.server", "http://127.0.0.1:" + port);
        try {
            assertTrue(site().getAllAnime().isEmpty());
            assertNull(site().fetchItem("Glass Harbor"));
            assertTrue(site().fetchSources(null, "Glass Harbor", "Glass Harbor Episode 1",
                    BackgroundServiceHelper.baseUrl + "/anime/glass-harbor/1", "").links.isEmpty());
            AnimeItem item = new AnimeItem();
            site().populate("Glass Harbor", item, BackgroundServiceHelper.baseUrl + "/anime/glass-harbor");
            assertTrue(item.episodes.isEmpty());
        } finally {
            // Restored in finally so a failing assertion above cannot cut off the remaining tests
            // from the site.
            System.setProperty("calbeno.server", server);
        }
        // With the property restored, the catalogue loads all 12 titles again, so the refused
        // requests left no empty result behind.
        assertTrue(BackgroundServiceHelper.getInstance().getAllAnime().size() == 12);
    }

    @Test
    public void downloadJobFetchesOnlyQueuedEpisodesAndMarksThemDone() {
        AnimeItem item = loaded("Foxfire Errands", "foxfire-errands");
        // State 1 queues the second episode; the list is newest first, so index 1 is Episode 2.
        item.episodes.get(1).state = 1;
        item.downloading = true;
        // QueueTask looks the title up in the repository by name, so the queued state has to be
        // saved before the job reads it.
        AnimeRepository.save(item);
        QueueTask job = new QueueTask("Foxfire Errands");

        // Each entry is {file name, download URL}, and only episodes in state 1 are listed.
        List<String[]> files = job.getFiles("Foxfire Errands");
        assertEquals(1, files.size());
        assertEquals("Foxfire Errands Episode 2.mp4", files.get(0)[0]);
        assertTrue(files.get(0)[1].endsWith("/media/foxfire-errands-2.mp4"));

        // 256 of 512 bytes is stored as progress 50, a percentage.
        job.onProgress("Foxfire Errands", files.get(0)[0], 256, 512);
        assertEquals(50, AnimeRepository.find("Foxfire Errands").episodes.get(1).progress);
        // A stopped job leaves the title downloading, so it resumes later.
        job.onFinished("Foxfire Errands", false);
        assertTrue(AnimeRepository.find("Foxfire Errands").downloading);

        // onFileDone marks the episode done (state 2) and records its size; the successful
        // onFinished then marks the title downloaded and no longer downloading.
        job.onFileDone("Foxfire Errands", files.get(0)[0], 512);
        job.onFinished("Foxfire Errands", true);
        AnimeItem stored = AnimeRepository.find("Foxfire Errands");
        assertEquals(2, stored.episodes.get(1).state);
        assertEquals(512, stored.episodes.get(1).totalSize);
        assertTrue(stored.downloaded);
        assertFalse(stored.downloading);
    }

    @Test
    public void accountBackupIsMergedInFrontOfTheLocalLists() {
        // The local favorites that the backup is merged with.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        List<Integer> progress = new ArrayList<>();
        // SyncTask is an inner class, so it needs a SettingsFragment instance; this subclass
        // records every progress value the import reports.
        SettingsFragment.SyncTask task = new SettingsFragment().new SyncTask(false) {
            @Override
            public void reportProgress(int value) {
                progress.add(value);
            }
        };
        // No backup (the backup service is a stand-in): nothing changes.
        site().importBackup(null, task);
        assertTrue(progress.isEmpty());

        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        AnimeItem kept = new AnimeItem();
        kept.title = "Crimson Kitchen";
        backup.put("Crimson Kitchen", kept);
        // The backup's FAVORITES list comes first, and local entries not already present follow,
        // so "Glass Harbor" appears once. AnimeItem values keyed by title are saved to the
        // repository.
        site().importBackup(backup, task);
        assertEquals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"),
                AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList("FAVORITES"));
        assertTrue(AnimeRepository.exists("Crimson Kitchen"));
        // The import reports progress in steps of 10, from 40 to 80.
        assertEquals(Arrays.asList(40, 50, 60, 70, 80), progress);
    }

    /** The row at position, bound by a laid-out list (the adapters read the holder's position). */
    private static AnimeViewHolder bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // Exact 1080 by 30000 pixel specs make every row fit, so each position gets a bound
        // holder; without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return (AnimeViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listRowsShowTheEpisodeTextAndMarkSingleEpisodeTitlesUnavailable() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The adapters inflate their rows from this context, so it carries the app theme.
        context.setTheme(R.style.AppTheme);
        AnimeItem road = new AnimeItem();
        road.title = "Paper Lantern Road";
        road.url = BackgroundServiceHelper.baseUrl + "/anime/paper-lantern-road";
        road.imageUrl = "x";
        road.description = "d";
        road.lastEpisode = "Paper Lantern Road 12";
        // The dot in "48.213" is shown as a comma, followed by " views".
        road.views = "48.213";
        AnimeItem harbor = loaded("Glass Harbor", "glass-harbor");
        // No lastEpisode, and an episode count of one, is the case the adapter marks as
        // unavailable.
        harbor.lastEpisode = "";
        harbor.episode = "Episode: 1";
        AnimeListAdapter5 adapter = new AnimeListAdapter5(context, new ArrayList<>(Arrays.asList(road, harbor)), -1, null);

        AnimeViewHolder roadRow = bind(adapter, 0);
        // A short remainder after the title is an episode number.
        assertEquals("Episode 12", roadRow.episodeView.getText().toString());
        assertEquals("48,213 views", roadRow.viewsView.getText().toString());
        // A title with a single episode and no extra is marked unavailable.
        assertEquals(" (Non disponibile)", bind(adapter, 1).episodeView.getText().toString());
        // The footer row follows the items while showFooter is set.
        assertEquals(3, adapter.getItemCount());
        adapter.showFooter = false;
        // Clearing showFooter drops the extra row, leaving one row per item.
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void deletingADownloadRemovesItsFolderAndListEntry() throws Exception {
        // Downloads live under the cache dir, so the test can create and delete folders freely.
        AppConfig.storePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "it_DL").getPath();
        // The folder of a download is the title without its spaces.
        File folder = new File(AppConfig.storePath, "GlassHarbor");
        folder.mkdirs();
        assertTrue(new File(folder, "GlassHarborEpisode1.mp4").createNewFile());
        File errandsFolder = new File(AppConfig.storePath, "FoxfireErrands");
        errandsFolder.mkdirs();
        AnimeItem harbor = loaded("Glass Harbor", "glass-harbor");
        // State 2 marks the episode as downloaded, which the delete must reset to 0.
        harbor.episodes.get(0).state = 2;
        AnimeRepository.save(harbor);
        AnimeItem errands = loaded("Foxfire Errands", "foxfire-errands");
        AnimeRepository.save(errands);
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("DOWNLOAD", Arrays.asList("Glass Harbor", "Foxfire Errands"));
        RuntimeEnvironment.getApplication().setTheme(R.style.AppTheme);
        DownloadAdapter7 adapter = new DownloadAdapter7(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(harbor, errands)), -1);

        AnimeViewHolder row = bind(adapter, 0);
        // Taken before any delete, so this holder keeps the position it was bound at when its
        // button is clicked.
        AnimeViewHolder below = (AnimeViewHolder) ((RecyclerView) row.itemView.getParent()).findViewHolderForAdapterPosition(1);
        assertEquals("Episode: 1", row.countView.getText().toString());
        // The delete button sits in the row's swipe layout, which is how the row exposes it.
        row.swipeLayout.findViewById(R.id.btnDelete).performClick();
        // The row goes at once; the files, the list entry and the episode state on a worker thread.
        assertEquals(1, adapter.getItemCount() - 1);
        // The row below, not rebound yet, deletes its own title.
        below.swipeLayout.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, adapter.getItemCount() - 1);
        // Idles the main looper until the worker's results land: both folders removed, the
        // DOWNLOAD list empty and Glass Harbor's episode back to state 0.
        ItSite.waitFor("download deleted", () -> !folder.exists() && !errandsFolder.exists()
                && AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList("DOWNLOAD").isEmpty()
                && AnimeRepository.find("Glass Harbor").episodes.get(0).state == 0);
    }

    @Test
    public void theEpisodeListHasAHeaderOnlyWhereEpisodesAreSelectable() {
        AnimeItem item = loaded("Foxfire Errands", "foxfire-errands");
        // The adapter is built for the detail page, where episodes are selectable.
        EpisodeListAdapter3 adapter = new EpisodeListAdapter3(RuntimeEnvironment.getApplication(), item, 0);
        // One header row plus three episodes gives 4; view type 0 is the header and 1 an episode.
        assertEquals(4, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        // The player's dialog lists the episodes alone: position = episode index.
        adapter.selectable = false;
        // Without the header, the three episode rows start at position 0.
        assertEquals(3, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
    }
}
