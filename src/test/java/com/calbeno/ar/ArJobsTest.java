/*
 * Drives the Arabic source's screens under Robolectric against the local ArSite server. Each test
 * enters through Root's first source row to reach Main, then moves through Detail, Episode,
 * Search, SearchByAuthor, the drawer sections, settings and the update service, checking stored
 * lists and AnimeRepository state. The tests share static process state (AppConfig's fields, task
 * pool and download queue, and the repository), so resetProcessState quiets background work and
 * resets those fields before each test. Fetches finish on other threads, so checks that depend on
 * them poll through waitFor, and RecyclerViews are measured and laid out by hand before their rows
 * are read.
 */
package com.calbeno.ar;

import static com.calbeno.ar.ArSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.ar.activity.Detail;
import com.calbeno.ar.activity.Episode;
import com.calbeno.ar.activity.Main;
import com.calbeno.ar.activity.Search;
import com.calbeno.ar.activity.SearchByAuthor;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.common.AnimeUpdateService;
import com.calbeno.ar.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.EpisodeAdapter;
import app.settings.EpisodeViewHolder;
import app.settings.SearchViewHolder;
import app.settings.SettingsViewHolder;

/** The Arabic source's jobs, from Root (pick "Arabic") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArJobsTest {
    /**
     * The title the site lists first on home; its detail page has 12 episodes, newest first, as
     * the tests below rely on.
     */
    private static final String ROAD = "Paper Lantern Road";

    /**
     * The server starts once and is shared by every test of the class.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        ArSite.start();
    }

    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Runs first, so downloads and pool tasks left by the previous test are ended before the
        // static fields below are reset under them.
        com.calbeno.Stability.settleBackground();
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        // These store names are the ones this source uses, matching what startMain asserts after
        // Root hands over to Main.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        ArSite.releaseEarlierLists();
    }

    // ---------------------------------------------------------------- helpers

    static Main startMain() {
        // setup() runs create, start and resume, so Root's source list is filled before its row is
        // clicked.
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        // Row 0 is this source. The intent Root would start is read from its shadow and built by
        // hand below.
        shadowOf(sources).performItemClick(0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // Main is built from Root's own intent, so it receives whatever Root put on it.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /**
     * Takes the latest intent started from the given activity, checks its target class and builds
     * and sets up that activity. Each call consumes one started intent, so successive calls follow
     * successive starts. The raw Class cast lets buildActivity accept the generic type.
     */
    static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    static RecyclerView laidOut(RecyclerView list) {
        // A list exactly 1080 by 30000 pixels is tall enough for every row of these short lists to
        // be laid out as a child view. RecyclerView only creates holders for rows that fit its
        // height, so a shorter list would hide rows from rows() and row().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** Titles of the rows on screen (anime rows or search rows). */
    static List<String> rows(RecyclerView list) {
        // Only rows with a title view count; holders of other kinds, or without a title, are
        // skipped, so a loading row adds no entry.
        List<String> titles = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            } else if (holder instanceof SearchViewHolder && ((SearchViewHolder) holder).titleText != null) {
                titles.add(((SearchViewHolder) holder).titleText.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first laid-out anime row whose title matches exactly, or throws AssertionError
     * naming the title when none does.
     */
    static AnimeViewHolder row(RecyclerView list, String title) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null
                    && title.contentEquals(((AnimeViewHolder) holder).titleView.getText())) {
                return (AnimeViewHolder) holder;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /** Waits for a section's list to show its first row. */
    static RecyclerView section(Main main) {
        // The wait ends only when the first item has view type 1; a list whose first item is of
        // another type keeps the wait going.
        waitFor("section list", () -> {
            RecyclerView list = main.findViewById(R.id.animeList);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getAdapter().getItemViewType(0) == 1;
        });
        return main.findViewById(R.id.animeList);
    }

    static void menu(Main main, int menuRes, int itemId) {
        // MenuBuilder builds a menu without an action bar. Inflating the real menu resource and
        // passing the item to onMenuItemSelected with FEATURE_OPTIONS_PANEL routes it as a tap on
        // that item would.
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    static Detail openDetail(Main main, String title) {
        RecyclerView home = section(main);
        // The wanted title can arrive after the first row, so its presence is awaited on its own.
        waitFor(title + " on home", () -> rows(home).contains(title));
        row(home, title).container.performClick();
        Detail detail = next(main, Detail.class);
        // Waits until the episode adapter has dropped its header and holds rows, so callers can
        // read episodes at once.
        waitFor("episodes of " + title, () -> !episodes(detail).hasHeader && episodes(detail).getItemCount() > 0);
        return detail;
    }

    /**
     * A depth-first search that returns the first RecyclerView in the tree, or null; used to reach
     * the checklist inside a dialog.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Detail of a title of the site, as a row hands it over. */
    static Detail detailOf(Main main, String title, String slug) {
        // Skips the home list: the item is set as selectedItem the way a tapped row would set it,
        // with its URL built from baseUrl, "/anime/" and the slug, and Detail is then built
        // directly.
        AnimeItem item = new AnimeItem();
        item.title = title;
        item.url = AnimeFetcher.baseUrl + "/anime/" + slug;
        AppConfig.selectedItem = item;
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent(main, Detail.class)).setup().get();
        waitFor("episodes of " + title, () -> !episodes(detail).hasHeader && episodes(detail).getItemCount() > 0);
        return detail;
    }

    static EpisodeAdapter episodes(Detail detail) {
        return (EpisodeAdapter) ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter();
    }

    static EpisodeViewHolder episodeRow(Detail detail, int index) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the list is laid
        // out first.
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    /** A download's file: the app keeps downloads under their path without spaces and signs. */
    static File onDisk(String path) {
        // Only spaces are removed: "Glass Harbor/Glass Harbor Episode 1.mp4" becomes
        // "GlassHarbor/GlassHarborEpisode1.mp4" under storePath.
        return new File(AppConfig.storePath, path.replace(" ", ""));
    }

    static List<String> list(String key) {
        // Reads a named list of titles, such as FAVORITES or DOWNLOAD, from the database of the
        // application context.
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesThenTheCataloguePageByPage() {
        Main main = startMain();
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        RecyclerView home = section(main);
        List<String> titles = rows(home);
        assertEquals(ROAD, titles.get(0));
        // Equal list and set sizes show that no title appears twice on home.
        assertEquals(titles.size(), new HashSet<>(titles).size());
        // A latest-episode row shows its episode number.
        assertEquals(AppConfig.getString(R.string.value_episode_num) + " 12", row(home, ROAD).episodeView.getText().toString());

        // Most viewed: the catalogue, 8 titles a page; dragging at the end loads the next page.
        menu(main, R.menu.main_id, R.id.sortPopular);
        // The catalogue's first page must hold exactly 8 rows before the drag.
        waitFor("catalogue page 1", () -> rows(main.findViewById(R.id.animeList)).size() == 8);
        RecyclerView catalogue = main.findViewById(R.id.animeList);
        assertEquals("Iron Petal Academy", rows(catalogue).get(0));
        assertEquals(AppConfig.getString(R.string.string_episode) + ": 8", row(catalogue, "Iron Petal Academy").episodeView.getText().toString());
        // A touch goes down at y=300 and moves to 200, then 100, over 150 ms before lifting: a
        // 200-pixel upward drag that scrolls the list and triggers the next page.
        long t = SystemClock.uptimeMillis();
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        // The catalogue has 12 titles, so page 2 adds the remaining 4 to the first 8.
        waitFor("page 2", () -> rows(catalogue).size() == 12);
        // The last page reached, the loading row goes.
        assertEquals(12, catalogue.getAdapter().getItemCount());
    }

    @Test
    public void drawerStatusAndGenreRowsFilterHome() {
        Main main = startMain();
        // Home has to be showing before the drawer rows are selected.
        section(main);
        // Drawer rows: 7 fixed, "Status" + completed + ongoing, "Genres" + genres.
        main.onNavigationDrawerItemSelected(AppConfig.mainMenuCount + 2, new String[]{"ongoing", AnimeFetcher.statusValues[1]});
        // Exactly these four titles, in this order, are ongoing.
        waitFor("ongoing titles", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Iron Petal Academy", ROAD, "Seventh Period Club", "Crimson Kitchen")));
        int fantasy = Arrays.asList(AnimeFetcher.genreValues).indexOf("fantasy");
        // Per the drawer layout, mainMenuCount is the Status row, +1 completed, +2 ongoing, +3 the
        // Genres row, and +4 the first genre. So a genre at index k of genreValues sits at
        // mainMenuCount + 4 + k.
        main.onNavigationDrawerItemSelected(AppConfig.mainMenuCount + 4 + fantasy, new String[]{AnimeFetcher.genreNames[fantasy], "fantasy"});
        waitFor("fantasy titles", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands")));
        // The A-Z sort applies within the active genre filter rather than dropping it.
        menu(main, R.menu.main_id, R.id.sortAlpha);
        waitFor("fantasy A-Z", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD)));
        // Home from the drawer drops the filter.
        main.onNavigationDrawerItemSelected(0, null);
        // Back on unfiltered home, the first page again holds 8 rows.
        waitFor("all titles", () -> rows(main.findViewById(R.id.animeList)).size() == 8);
    }

    @Test
    public void searchFiltersTheWholeCatalogueAsTypedAndOpensDetail() {
        Main main = startMain();
        menu(main, R.menu.main_id, R.id.action_search);
        // The search menu item opens Search as a new activity.
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        // Search loads the whole catalogue of 12 titles before filtering.
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // Filtering runs as the text changes and ignores case: "ORBIT" keeps only "The Quiet
        // Orbit".
        search.onQueryTextChange("ORBIT");
        assertEquals(Arrays.asList("The Quiet Orbit"), rows(results));
        // Tapping a result sets selectedItem and stores the title in the repository before Detail
        // starts.
        laidOut(results).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("The Quiet Orbit", AppConfig.selectedItem.title);
        assertTrue(AnimeRepository.exists("The Quiet Orbit"));
        next(search, Detail.class);
        // Clearing the query brings back all 12 titles.
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());
    }

    @Test
    public void detailShowsEpisodesTogglesFavoriteFollowAndSearchesTheAuthor() {
        Main main = startMain();
        Detail detail = openDetail(main, ROAD);
        assertEquals(12, episodes(detail).getItemCount());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());
        assertEquals("2024-03-23", episodeRow(detail, 0).subtitleView.getText().toString());

        // Favorite and follow each add the title to their named list, and favoriting also stores
        // the item in the repository.
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), list("FOLLOW"));
        assertTrue(AnimeRepository.exists(ROAD));
        // A second tap on follow removes the title from FOLLOW again.
        detail.findViewById(R.id.btnFollow).performClick();
        assertTrue(list("FOLLOW").isEmpty());

        // The author button stores the author's name in AppConfig.authorName and then opens
        // SearchByAuthor.
        detail.findViewById(R.id.ar_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        // The site lists three titles for this author.
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
        row(titles, "Brass and Bramble").container.performClick();
        // Tapping a title sets selectedItem with the URL built from baseUrl and that title's slug.
        assertEquals(AnimeFetcher.baseUrl + "/anime/brass-and-bramble", AppConfig.selectedItem.url);
        next(author, Detail.class);
    }

    @Test
    public void homeRowsFavoriteFollowMarkReadAndBlock() {
        Main main = startMain();
        RecyclerView home = section(main);
        AnimeViewHolder road = row(home, ROAD);
        // The row's action buttons sit inside its swipe layout.
        road.swipeLayout.findViewById(R.id.btnFavorites).performClick();
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        // The row had no episodes yet: they are fetched before the title is stored.
        waitFor("stored favorite", () -> AnimeRepository.exists(ROAD) && AnimeRepository.find(ROAD).episodes.size() == 12);
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), list("FOLLOW"));
        // Runs the main-looper work queued by the clicks before the mark-read tap.
        shadowOf(Looper.getMainLooper()).idle();

        // Mark read clears unread, marks each stored episode watched and hides the row's new
        // badge.
        row(home, ROAD).swipeLayout.findViewById(R.id.btnRead).performClick();
        AnimeItem stored = AnimeRepository.find(ROAD);
        assertFalse(stored.unread);
        for (AnimeItem.Episode2 episode : stored.episodes) assertTrue(episode.watched);
        // The badge is made INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, row(home, ROAD).newIndicator.getVisibility());

        // Block adds the title to BLOCK and the row then disappears from the open list.
        row(home, ROAD).swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList(ROAD), list("BLOCK"));
        waitFor("blocked row gone", () -> !rows(home).contains(ROAD));
        // A blocked title is left out of the site's lists.
        main.onNavigationDrawerItemSelected(0, null);
        waitFor("home again", () -> !rows(main.findViewById(R.id.animeList)).isEmpty());
        assertFalse(rows(main.findViewById(R.id.animeList)).contains(ROAD));
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        Main main = startMain();
        Detail detail = openDetail(main, ROAD);
        // Tapping an episode row records the title in RECENT before Episode starts.
        episodeRow(detail, 0).row.performClick();
        assertEquals(Arrays.asList(ROAD), list("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        // Stream sources are crawled in the background and stored on the episode, so their arrival
        // is awaited.
        waitFor("stream sources", () -> {
            AnimeItem stored = AnimeRepository.find(ROAD);
            return stored != null && !stored.episodes.get(0).sources.isEmpty();
        });
        // The first link is the direct mp4 file and the second is the embed page.
        List<String> links = AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links;
        assertTrue(links.get(0).endsWith("/media/paper-lantern-road-12.mp4"));
        assertTrue(links.get(1).endsWith("/ar/embed/paper-lantern-road/12"));
        // Playing an episode marks it watched in storage.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // Previous is the older episode (the list is newest first); next comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        // The button counts from the oldest episode: with 12 episodes newest first, list index 1
        // shows as 11/12.
        assertEquals("Episode 11", name.getText().toString());
        assertEquals("11/12", ((Button) episode.findViewById(R.id.btnEpisode)).getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());
        // Next is disabled on the newest episode, as nothing newer exists.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());

        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Picking row 2 of the buffer dialog stores 10 seconds.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Picking row 3 of the quality dialog stores 1080.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));

        // Locking changes the stored orientation away from its earlier value, and locking again
        // restores that value.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertEquals(before, AppConfig.getInstance().getOrientation(episode));

        // No Play services here: CastContext can't load its Cast module, and the Cast button is off.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());
    }

    @Test
    public void episodeRowsMarkReadAndDeleteTheirDownload() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, ROAD);
        // The read button toggles: a first tap marks the episode watched, a second tap clears it.
        episodeRow(detail, 0).swipeLayout.findViewById(R.id.btnRead).performClick();
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);
        episodeRow(detail, 0).swipeLayout.findViewById(R.id.btnRead).performClick();
        assertFalse(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // A finished download shows its size; delete resets it and drops the title from DOWNLOAD.
        AnimeItem stored = AnimeRepository.find(ROAD);
        // State 2 with a size is how a finished download is stored; the test sets it directly
        // instead of downloading.
        stored.episodes.get(1).state = 2;
        stored.episodes.get(1).totalSize = 2048;
        AnimeRepository.save(stored);
        // DOWNLOAD is filled by hand so that deleting has an entry to remove.
        AppConfig.getInstance().getDatabase(detail).putList("DOWNLOAD", Arrays.asList(ROAD));
        // refresh re-reads the repository, so the row shows the new state.
        detail.refresh();
        assertEquals(app.settings.FileUtils.formatSize(2048), episodeRow(detail, 1).statusView.getText().toString());
        episodeRow(detail, 1).swipeLayout.findViewById(R.id.btnDelete).performClick();
        // Delete resets the episode to state 0, removes the title from DOWNLOAD and blanks the
        // row's status.
        assertEquals(0, AnimeRepository.find(ROAD).episodes.get(1).state);
        assertTrue(list("DOWNLOAD").isEmpty());
        assertEquals("", episodeRow(detail, 1).statusView.getText().toString());
    }

    @Test
    public void downloadRunsAndTheDownloadsSectionStartsPausesAndDeletes() {
        Main main = startMain();
        section(main);
        Detail detail = detailOf(main, "Glass Harbor", "glass-harbor");
        detail.findViewById(R.id.ar_download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's checklist is found in its view tree and laid out so its first row can be
        // ticked.
        RecyclerView checklist = laidOut(findList(dialog.getWindow().getDecorView()));
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the positive button before DOWNLOAD is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), list("DOWNLOAD"));
        File file = onDisk("Glass Harbor/Glass Harbor Episode 1.mp4");
        // The episode reaches state 2 once its file is written; the title's downloaded flag
        // follows later.
        waitFor("downloaded episode", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2);
        assertTrue(file.isFile());
        waitFor("download finished", () -> AnimeRepository.find("Glass Harbor").downloaded);
        detail.refresh();
        assertEquals(app.settings.FileUtils.formatSize(file.length()), episodeRow(detail, 0).statusView.getText().toString());

        // Start runs the title's job again: a queued episode whose file is gone is fetched anew.
        AnimeItem stored = AnimeRepository.find("Glass Harbor");
        // State 1 together with a deleted file leaves a queued episode that has nothing on disk,
        // which Start must fetch again.
        stored.episodes.get(0).state = 1;
        AnimeRepository.save(stored);
        String size = app.settings.FileUtils.formatSize(file.length());
        assertTrue(file.delete());
        // Drawer row 3 opens the Downloads section.
        main.onNavigationDrawerItemSelected(3, null);
        RecyclerView downloads = section(main);
        // The row needs a moment to show one episode and a speed of formatSize(0).
        waitFor("download row details", () -> (AppConfig.getString(R.string.string_episode) + ": 1")
                .contentEquals(row(downloads, "Glass Harbor").episodeCount.getText())
                && app.settings.FileUtils.formatSize(0).contentEquals(row(downloads, "Glass Harbor").speedView.getText()));
        row(downloads, "Glass Harbor").downloadButton.performClick();
        // The download button's tag reads 1 while the job runs and 0 once it is paused.
        assertEquals(1, row(downloads, "Glass Harbor").downloadButton.getTag());
        // Pause stops it; start runs it again, and the open row follows it to the file's size.
        row(downloads, "Glass Harbor").downloadButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(downloads, "Glass Harbor").downloadButton.getTag());
        row(downloads, "Glass Harbor").downloadButton.performClick();
        waitFor("downloaded again", () -> file.isFile() && !AnimeRepository.find("Glass Harbor").downloading);
        // Once finished, the row's speed view shows the file's size and its progress reads 1/1.
        waitFor("row of the finished download", () -> size.contentEquals(row(downloads, "Glass Harbor").speedView.getText())
                && "1/1".contentEquals(row(downloads, "Glass Harbor").progressText.getText()));

        row(downloads, "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        // Delete empties DOWNLOAD, removes the row and removes the title's folder on disk.
        waitFor("deleted download", () -> list("DOWNLOAD").isEmpty() && rows(downloads).isEmpty() && !file.getParentFile().exists());
        assertEquals(0, AnimeRepository.find("Glass Harbor").episodes.get(0).state);
    }

    @Test
    public void downloadsEditModeRemovesTheStoredFolderOfTheTickedTitle() throws Exception {
        Main main = startMain();
        section(main);
        // A DOWNLOAD entry and an empty file are set up directly, without running a download.
        AppConfig.getInstance().getDatabase(main).putList("DOWNLOAD", Arrays.asList("Glass Harbor"));
        File file = onDisk("Glass Harbor/Glass Harbor Episode 1.mp4");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        main.onNavigationDrawerItemSelected(3, null);
        RecyclerView downloads = section(main);
        menu(main, R.menu.download, R.id.action_edit);
        // In edit mode a tap ticks the row instead of opening it; OK then removes the title and
        // its folder.
        row(downloads, "Glass Harbor").container.performClick();
        menu(main, R.menu.download, R.id.action_ok);
        assertTrue(list("DOWNLOAD").isEmpty());
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void deleteWatchedDownloadsRemovesThePlayedEpisodesFileWhenTheNextPlays() {
        Main main = startMain();
        section(main);
        Detail detail = detailOf(main, "Foxfire Errands", "foxfire-errands");
        // Both episodes are queued by title through startDownloads, bypassing the dialog.
        detail.startDownloads(Arrays.asList("Foxfire Errands Episode 1", "Foxfire Errands Episode 2"));
        File first = onDisk("Foxfire Errands/Foxfire Errands Episode 1.mp4");
        File second = onDisk("Foxfire Errands/Foxfire Errands Episode 2.mp4");
        waitFor("two downloaded episodes", () -> AnimeRepository.find("Foxfire Errands").downloaded && first.isFile() && second.isFile());

        // Drawer row 5 opens settings, where row 11 is the delete-watched-downloads switch.
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        settings.findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving settings and returning builds a new list; waiting for an instance other than the
        // old one makes sure the switch state is read back from storage.
        main.onNavigationDrawerItemSelected(0, null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings again", () -> main.findViewById(R.id.listSetting) != null && main.findViewById(R.id.listSetting) != settings);
        assertTrue(((SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11)).switchButton.isChecked());

        // Newest first: row 2 is episode 1; next plays episode 2.
        episodeRow(detail, 2).row.performClick();
        // Row 2 is the oldest of this title's episodes, episode 1.
        Episode episode = next(detail, Episode.class);
        // Episode 1 must be playing before next is tapped, so that moving on counts as having
        // played it.
        waitFor("episode 1 playing", () -> ((com.google.android.exoplayer2.ui.StyledPlayerView) episode.findViewById(R.id.player_view)).getPlayer() != null);
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor("episode 1's file deleted", () -> !first.exists());
        // Only the played episode's file is removed; the next one stays.
        assertTrue(second.isFile());
    }

    @Test
    public void favoritesFollowAndRecentShowUpdatesSortAndRemove() {
        // FAVORITES and an unread stored copy of one title are seeded before Main starts, so the
        // section reads them on first load.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        AnimeItem updated = new AnimeItem();
        updated.title = "Glass Harbor";
        updated.unread = true;
        AnimeRepository.save(updated);
        Main main = startMain();
        section(main);

        // Drawer row 1 shows favorites in their stored order.
        main.onNavigationDrawerItemSelected(1, null);
        waitFor("favorites", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen")));
        menu(main, R.menu.favorites, R.id.sortAZ);
        waitFor("favorites A-Z", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger")));
        // Show-update keeps only titles whose stored copy is unread.
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        waitFor("updated favorites", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Glass Harbor")));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        row(main.findViewById(R.id.animeList), "Glass Harbor").container.performClick();
        menu(main, R.menu.favorites, R.id.action_ok);
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), list("FAVORITES"));

        // Unfollowing a row of Follow takes it out of the screen.
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay", "Glass Harbor"));
        main.onNavigationDrawerItemSelected(2, null);
        // The A-Z sort chosen above holds for Follow too.
        waitFor("follow", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Glass Harbor", "Tidewater Relay")));
        RecyclerView follow = main.findViewById(R.id.animeList);
        // A bare stored title is looked up on the site before its row is wired.
        waitFor("follow row details", () -> Integer.valueOf(1).equals(row(follow, "Tidewater Relay").swipeLayout.findViewById(R.id.btnFollow).getTag()));
        row(follow, "Tidewater Relay").swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList("Glass Harbor"), list("FOLLOW"));
        // Unfollowing removes the title from FOLLOW and then its row from the open screen.
        waitFor("unfollowed row gone", () -> rows(follow).equals(Arrays.asList("Glass Harbor")));

        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        // Drawer row 4 is Recent, listed in stored order.
        main.onNavigationDrawerItemSelected(4, null);
        waitFor("recent", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Foxfire Errands", ROAD)));
        // Clear empties RECENT and the screen at once, with no waiting.
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(list("RECENT").isEmpty());
        assertTrue(rows(main.findViewById(R.id.animeList)).isEmpty());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        // The settings list has 24 rows; the positions used below refer to it.
        assertEquals(24, settings.getAdapter().getItemCount());
        // Remove ads answers unpaid: the row keeps the price and the consent form is a stand-in.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        // The remove-ads row shows its price, and tapping it leaves adsRemoved false.
        assertEquals("$14.99", ads.summary.getText().toString());
        ads.itemView.performClick();
        assertFalse(AppConfig.adsRemoved);
        // The cache size replaces its placeholder.
        waitFor("cache size", () -> !"...KB".contentEquals(((SettingsViewHolder) laidOut(settings).findViewHolderForAdapterPosition(9)).summary.getText()));

        // Link rows open their page.
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
            settings.findViewHolderForAdapterPosition(position).itemView.performClick();
            // The manga row opens its page once its fetch has run.
            waitFor("row " + position, () -> shadowOf(main).peekNextStartedActivity() != null);
            assertNotNull("row " + position, shadowOf(main).getNextStartedActivity());
        }
        // Clean and block rows ask first.
        settings.findViewHolderForAdapterPosition(9).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        settings.findViewHolderForAdapterPosition(12).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        ((RadioGroup) orientation.segmentControl).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Row 7 toggles notifications: off leaves no alarm scheduled, on schedules one.
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 turns adult content on.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Row 1 asks first; confirming it clears the stored source in RootInfo and starts Root.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newEpisodesOfFavoritesAreNotified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        // fetchDetails fills the item's episodes from the site before it returns. Dropping the
        // newest one leaves the stored copy one episode behind.
        AnimeFetcher.getInstance().fetchDetails(ROAD, road, AnimeFetcher.baseUrl + "/anime/paper-lantern-road");
        road.episodes.remove(0);
        AnimeRepository.save(road);
        // The second favorite has no stored copy yet, so the check stores it for the first time.
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        Intent intent = new Intent(context, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(list("FAVORITES")));
        // Flags 0 and start id 1 are passed to onStartCommand; the check then runs in the
        // background.
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12 && AnimeRepository.exists("Glass Harbor"));
        // A title that gained an episode is marked updated; a title stored for the first time is
        // not.
        assertTrue(AnimeRepository.hasUpdate(ROAD));
        assertFalse(AnimeRepository.hasUpdate("Glass Harbor"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, for the one updated title.
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().endsWith(ROAD));
        // The notification's tap opens Main with Notification-Flag set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        // The alarm starts the same check with this source's stored lists, also while another
        // source's screens are open: their stores stay named.
        NotificationEventReceiver.setupAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent the scheduled alarm would fire is read back from its PendingIntent.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The stored copy is set one episode behind again and old notifications are cleared, so
        // the alarm's check has something to report.
        road = AnimeRepository.find(ROAD);
        road.episodes.remove(0);
        AnimeRepository.save(road);
        manager.cancelAll();
        // The static store names now point at another source; the assertions below expect the
        // receiver and service to still use the Arabic stores and to leave these names as set.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), started.getComponent().getClassName());
        // The service is started with the favorites read from the Arabic stores.
        assertEquals(Arrays.asList(ROAD, "Glass Harbor"), started.getStringArrayListExtra("FAVORITES"));
        Robolectric.buildService(AnimeUpdateService.class, started).create().startCommand(0, 2);
        // find with an explicit store name reads the Arabic copy regardless of the current
        // prefsName.
        waitFor("alarm's check", () -> shadowOf(manager).size() == 1 && AnimeRepository.find("AnimeArabic_preferences", ROAD).episodes.size() == 12);
        assertTrue(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString().endsWith(ROAD));
        assertEquals("AnimeSpanish_preferences", AppConfig.prefsName);
        assertEquals("AnimeSpanishInfo", AppConfig.infoPrefsName);
        // Cancelling removes the alarm set up above.
        NotificationEventReceiver.cancelAlarm(context);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());

        // Opened from the notification, Main shows Favorites with the updated title's badge.
        Main main = Robolectric.buildActivity(Main.class, opens).setup().get();
        // Opened from the notification's intent, Main shows Favorites including the updated title.
        waitFor("favorites", () -> rows(section(main)).contains(ROAD));
        assertEquals(View.VISIBLE, row(main.findViewById(R.id.animeList), ROAD).newIndicator.getVisibility());

        // Notifications off (Main then runs the check at its start): the title is updated, nothing is posted.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        // The copy is set one episode behind again with no notifications outstanding, so only the
        // check started by Main can update it.
        manager.cancelAll();
        road = AnimeRepository.find(ROAD);
        road.episodes.remove(0);
        AnimeRepository.save(road);
        startMain();
        // Main starts the update service from its start; peek waits without consuming the intent
        // that is read just below.
        waitFor("update check at the start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent atStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), atStart.getComponent().getClassName());
        AnimeUpdateService quiet = Robolectric.buildService(AnimeUpdateService.class, atStart).create().startCommand(0, 2).get();
        // The service stops itself once its check is done.
        waitFor("quiet check", () -> shadowOf(quiet).isStoppedBySelf());
        assertEquals(12, AnimeRepository.find(ROAD).episodes.size());
        // The title is updated to 12 episodes, but with notifications off nothing is posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void commentsShowTheBoardAndTheDrawerCountsThem() {
        Main main = startMain();
        // Drawer row 6 opens the comments section.
        main.onNavigationDrawerItemSelected(6, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView comments = section(main);
        waitFor("titles with comments", () -> rows(comments).equals(Arrays.asList(ROAD)));
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        // The drawer fragment's view is itself the RecyclerView of drawer rows.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor("comment badge", () -> {
            laidOut(drawer);
            // Drawer row 6 carries a badge with the count of titles that have comments, here one.
            TextView badge = ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }

    @Test
    public void signInIsAStandInAndSyncReportsThatNoBackupIsReachable() {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.sign_in_button) != null);
        // The settings fragment is taken from the container so its callbacks can be called
        // directly.
        androidx.fragment.app.Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for a result.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        // No account comes back: the sign-in fails and the button stays.
        settings.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent());
        waitFor("sign-in failure", () -> "Failed to sign in. Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());

        // Signed in earlier: sync finds no backup (stand-in) and says so.
        main.getSharedPreferences("AnimeArabicInfo", 0).edit().putString("Email", "user@example.org").apply();
        settings.onStart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_info).getVisibility());
        // Sync reports its outcome in a dialog titled "Sync Failed".
        main.findViewById(R.id.btnSync).performClick();
        waitFor("sync result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sync Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }
}
