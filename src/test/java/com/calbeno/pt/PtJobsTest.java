/*
 * Runs the Brazilian Portuguese source end to end under Robolectric: each test opens Root, picks
 * the source's row, and drives Main, Detail, Search, Episode and the list sections against the
 * local test site that the source fetches from. The @Before step resets AppConfig's static fields
 * and names this source's preference stores, because those statics live for the whole JVM and
 * other tests change them. Helpers lay RecyclerViews out at a fixed size so their rows are bound,
 * read titles from the view holders, and use PtSite.waitFor to run the main looper until
 * background lookups have posted their results. Tests see each other's stored lists (FAVORITES,
 * FOLLOW, DOWNLOAD, RECENT, BLOCK) only through AppConfig's database and AnimeRepository.
 */
package com.calbeno.pt;

import static com.calbeno.pt.PtSite.waitFor;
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
import com.calbeno.pt.activity.Detail;
import com.calbeno.pt.activity.Episode;
import com.calbeno.pt.activity.Main;
import com.calbeno.pt.activity.Search;
import com.calbeno.pt.activity.SearchByAuthor;
import com.calbeno.pt.activity.SearchRelated;
import com.calbeno.pt.common.AnimeUpdateService;
import com.calbeno.pt.notifications.NotificationEventReceiver;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.moddroid.Crunchyroll.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.EpisodeListAdapter;
import app.settings.EpisodeViewHolder;
import app.settings.SearchViewHolder;
import app.settings.SettingsViewHolder;

/** The Brazilian source's jobs, from Root (pick "Portuguese (Brazil)") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PtJobsTest {
    /**
     * The title that the home list shows first; several tests use it as their anchor row and open
     * its series page by the slug "paper-lantern-road".
     */
    static final String ROAD = "Paper Lantern Road";

    /**
     * Runs once before the class's tests, so every test fetches from the same site server.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        PtSite.start();
    }

    /**
     * Runs before each test, because AppConfig keeps screen state in static fields that outlive a
     * test.
     */
    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Each static is set back to an empty value so a source, selected item, section, ads flag,
        // list or author left by an earlier test can't steer this one.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.authorName = null;
        PtSite.forgetEarlierScreens();
        // The store names are set after the resets so every test reads and writes this source's
        // stores; newEpisodesOfFavoritesAreNotified switches them to another source's names
        // mid-test and then checks that they are kept.
        AppConfig.prefsName = "AnimeBrasil_preferences";
        AppConfig.infoPrefsName = "AnimeBrasilInfo";
    }

    // ---------------------------------------------------------------- helpers

    static Main startMain() {
        // setup() takes Root through create, start and resume, so its source list exists before it
        // is read.
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // The source picker is the first child of the content view, a ListView.
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        // Item 8 is the row for this source; the click makes Root start Main with an intent that
        // is checked and built below.
        shadowOf(sources).performItemClick(8);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // Main is built from Root's own intent, so whatever the picker put in it reaches Main as
        // in the app.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /**
     * Reads the next activity that `from` started, checks its class and builds it through setup();
     * the raw Class cast is there because buildActivity needs an Activity subtype and T has no
     * bound.
     */
    static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent here means the action under test started nothing.
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    /**
     * Measures and lays out the list at an exact 1080 x 30000 px; a RecyclerView that has never
     * been laid out has no child views, and the tall height lets a whole page of rows be bound at
     * once.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** Titles of the rows on screen (anime rows or search rows). */
    static List<String> rows(RecyclerView list) {
        // Titles are collected in screen order, so callers compare both content and order.
        List<String> titles = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Holders of other types, or without a title view, add nothing.
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            } else if (holder instanceof SearchViewHolder && ((SearchViewHolder) holder).titleText != null) {
                titles.add(((SearchViewHolder) holder).titleText.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first laid-out anime row whose title equals `title`; contentEquals compares
     * against the CharSequence with no String conversion.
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
        // This AssertionError is not caught by waitFor, so a missing title ends the test even
        // inside a wait condition.
        throw new AssertionError(title + " not listed");
    }

    static RecyclerView list(Main main) {
        // Can be null while the section's fragment is not yet in place, which is why wait
        // conditions test for null first.
        return main.findViewById(R.id.animeList);
    }

    /** Waits for the section's list to show the given titles. */
    static RecyclerView shows(Main main, List<String> titles) {
        // The list must match `titles` exactly and in order; a longer, shorter or reordered list
        // keeps waiting.
        waitFor("rows " + titles, () -> list(main) != null && rows(list(main)).equals(titles));
        return list(main);
    }

    /** The row of a title once fully bound (a bare row first binds placeholders only, until its lookup ends). */
    static AnimeViewHolder ready(RecyclerView list, String title) {
        // A row is ready once its container has a click listener, which is set when the row is
        // bound with its looked-up details.
        waitFor("details of " + title, () -> row(list, title).container.hasOnClickListeners());
        return row(list, title);
    }

    /**
     * Inflates the menu into a standalone MenuBuilder and hands the item to onMenuItemSelected, as
     * the framework does when an options item is tapped, so no action bar is needed.
     */
    static void menu(Main main, int menuRes, int itemId) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /**
     * Depth-first search for the first RecyclerView under `view`; used on dialog windows whose
     * list the test does not look up by id.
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
    static Detail detailOf(String title, String slug) {
        // The item carries only a title and a series URL, the same two fields a list row fills
        // before opening Detail.
        AnimeItem item = new AnimeItem();
        item.title = title;
        // For example, "paper-lantern-road" gives baseUrl + "/anime/paper-lantern-road".
        item.url = com.calbeno.pt.common.AnimeRepository.baseUrl + "/anime/" + slug;
        // Detail is built with no intent extras, so it gets its title from AppConfig.selectedItem.
        AppConfig.selectedItem = item;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        // Both must hold, episodes listed and the progress bar gone, so the caller's assertions
        // run once loading has finished.
        waitFor("episodes of " + title, () -> episodes(detail).getItemCount() > 0
                && detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return detail;
    }

    static EpisodeListAdapter episodes(Detail detail) {
        return (EpisodeListAdapter) ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter();
    }

    /**
     * Returns null for a position that is not laid out; the tall layout of laidOut puts the
     * episode rows the tests use on screen.
     */
    static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    /**
     * Reads a stored title list by key from AppConfig's database, the store the screens write to.
     */
    static List<String> stored(String key) {
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesOncePerTitleAndFillsRowsFromTheirSeries() {
        // The source pick must have set this source's preference name before Main started.
        Main main = startMain();
        assertEquals("AnimeBrasil_preferences", AppConfig.prefsName);
        // The home section loads the latest episodes in the background, so the rows appear after a
        // wait.
        waitFor("latest episodes", () -> list(main) != null && !rows(list(main)).isEmpty());
        List<String> titles = rows(list(main));
        assertEquals(ROAD, titles.get(0));
        // A set of the titles has as many entries as the list, so no title is listed twice.
        assertEquals(titles.size(), new HashSet<>(titles).size());
        // A latest row links an episode page; its series page fills the row.
        waitFor("series details", () -> "Episode 12".contentEquals(row(list(main), ROAD).episodeView.getText()));
        assertTrue(row(list(main), ROAD).descriptionView.getText().toString().startsWith("A lamp-maker's apprentice"));
        // The view count is shown with a thousands separator and the word "views".
        assertEquals("48,213 views", row(list(main), ROAD).viewsView.getText().toString());
    }

    @Test
    public void drawerGenreAndHomeSortListTheCataloguePageByPage() {
        Main main = startMain();
        // The drawer is used only after the home list has loaded.
        waitFor("latest episodes", () -> list(main) != null && !rows(list(main)).isEmpty());
        // Drawer rows: 7 sections, the "Genres" header, then the genres.
        int fantasy = Arrays.asList(com.calbeno.pt.common.AnimeRepository.genreKeys).indexOf("fantasy");
        // The drawer position is the section count, plus 1 for the "Genres" header, plus the
        // genre's index; with 7 sections and fantasy at index k the position is 8 + k.
        main.onNavigationDrawerItemSelected(AppConfig.mainMenuCount + 1 + fantasy,
                new String[]{com.calbeno.pt.common.AnimeRepository.genreNames[fantasy], "fantasy"});
        shows(main, Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"));
        // Choosing a genre stores its key as the category filter.
        assertEquals("fantasy", AppConfig.categoryFilter);

        // Most viewed: the whole catalogue, 8 titles a page; dragging at the end loads the next.
        menu(main, R.menu.main_id, R.id.sortPopular);
        // Choosing a sort clears the genre filter back to "".
        assertEquals("", AppConfig.categoryFilter);
        // The first catalogue page has 8 titles.
        waitFor("catalogue page 1", () -> rows(list(main)).size() == 8);
        RecyclerView catalogue = list(main);
        assertEquals("Iron Petal Academy", rows(catalogue).get(0));
        // A drag from y = 300 to y = 100 ends at the bottom of the 8 rows, which makes the list
        // load the next page.
        long t = SystemClock.uptimeMillis();
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        // The second page adds the remaining 4 of the 12 catalogue titles, so 8 + 4 = 12 rows.
        waitFor("page 2", () -> rows(catalogue).size() == 12);

        // Home from the drawer keeps the chosen order; the latest episodes come back with it.
        main.onNavigationDrawerItemSelected(0, null);
        // Going Home from the drawer leaves the "views" order set by the popular sort.
        assertEquals("views", AppConfig.listFilter);
        menu(main, R.menu.main_id, R.id.sortLast);
        // The latest sort clears the list filter back to "".
        assertEquals("", AppConfig.listFilter);
        // A list starting with ROAD and shorter than 8 is the latest-episodes list again, not a
        // catalogue page.
        waitFor("latest again", () -> !rows(list(main)).isEmpty() && rows(list(main)).get(0).equals(ROAD)
                && rows(list(main)).size() < 8);
    }

    @Test
    public void searchFiltersTheCatalogueAsTypedAndOpensDetail() {
        Main main = startMain();
        // The search item starts Search, which loads the whole catalogue.
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // The loaded catalogue is also kept in AppConfig.animeList.
        assertEquals(12, AppConfig.animeList.size());
        // "ORBIT" matches "The Quiet Orbit" although the case differs, and the rows filter at
        // once, with no wait.
        search.onQueryTextChange("ORBIT");
        assertEquals(Arrays.asList("The Quiet Orbit"), rows(results));
        // Tapping the result selects it, stores it in the repository and starts Detail.
        laidOut(results).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("The Quiet Orbit", AppConfig.selectedItem.title);
        assertTrue(AnimeRepository.exists("The Quiet Orbit"));
        next(search, Detail.class);
        // An empty query brings back all 12 titles.
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());
    }

    @Test
    public void detailListsEpisodesTogglesListsAndOpensAuthorAndRelatedTitles() {
        // Only the source pick matters here; the Main it builds is not used.
        startMain();
        Detail detail = detailOf(ROAD, "paper-lantern-road");
        // The list runs newest first, so row 0 is Episode 12 with its date as the subtitle.
        assertEquals(12, episodes(detail).getItemCount());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());
        assertEquals("2024-03-23", episodeRow(detail, 0).subtitleView.getText().toString());

        // Both buttons toggle: the first tap adds the title to its stored list.
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        // Adding to a list also stores the title in the repository with all 12 episodes.
        assertEquals(12, AnimeRepository.find(ROAD).episodes.size());
        // A second tap on Follow removes the title from FOLLOW.
        detail.findViewById(R.id.btnFollow).performClick();
        assertTrue(stored("FOLLOW").isEmpty());

        // The author's titles, page by page (one page here), each opening its Detail.
        detail.findViewById(R.id.pt_author).performClick();
        // The author link records the author's name in AppConfig before starting SearchByAuthor.
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
        // Tapping an author row selects its series URL built from the site base, then starts
        // Detail.
        row(titles, "Brass and Bramble").container.performClick();
        assertEquals(PtSite.base() + "/anime/brass-and-bramble", AppConfig.selectedItem.url);
        next(author, Detail.class);

        // Related titles come from the series page.
        detail.findViewById(R.id.pt_related).performClick();
        SearchRelated related = next(detail, SearchRelated.class);
        RecyclerView relatedList = related.findViewById(R.id.lstDetail);
        waitFor("related titles", () -> rows(relatedList).contains("Brass and Bramble"));
        // The related list leaves out the title whose page it came from.
        assertFalse(rows(relatedList).contains(ROAD));
    }

    @Test
    public void homeRowsFavoriteFollowMarkReadAndBlock() {
        Main main = startMain();
        waitFor("latest episodes", () -> list(main) != null && rows(list(main)).contains(ROAD));
        RecyclerView home = list(main);
        // The buttons sit in the row's swipe layout; the row must be ready first so its listeners
        // are set.
        ready(home, ROAD).swipeLayout.findViewById(R.id.btnFavorites).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        // The row had no episodes yet: they are fetched before the title is stored.
        waitFor("stored favorite", () -> AnimeRepository.exists(ROAD) && AnimeRepository.find(ROAD).episodes.size() == 12);
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        // Runs the work the Follow click posted before the next action on the row.
        shadowOf(Looper.getMainLooper()).idle();

        // Marking as read clears the title's unread flag, marks every episode watched and hides
        // the row's badge.
        row(home, ROAD).swipeLayout.findViewById(R.id.btnRead).performClick();
        AnimeItem item = AnimeRepository.find(ROAD);
        assertFalse(item.unread);
        for (AnimeItem.Episode2 episode : item.episodes) assertTrue(episode.watched);
        assertEquals(View.INVISIBLE, row(home, ROAD).readBadge.getVisibility());

        // The count is taken before blocking so the removal of exactly one row can be checked.
        int count = home.getAdapter().getItemCount();
        row(home, ROAD).swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList(ROAD), stored("BLOCK"));
        assertEquals(count - 1, home.getAdapter().getItemCount());
        // A blocked title stays out of the catalogue loaded later (Search's list).
        menu(main, R.menu.main_id, R.id.action_search);
        RecyclerView results = next(main, Search.class).findViewById(R.id.lstDetail);
        waitFor("catalogue", () -> results.getAdapter().getItemCount() > 0);
        assertFalse(rows(results).contains(ROAD));
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        startMain();
        Detail detail = detailOf(ROAD, "paper-lantern-road");
        // Tapping an episode records the title in RECENT before Episode opens.
        episodeRow(detail, 0).row.performClick();
        assertEquals(Arrays.asList(ROAD), stored("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        // The stream links are crawled in the background and saved on the stored title's newest
        // episode.
        waitFor("stream sources", () -> {
            AnimeItem item = AnimeRepository.find(ROAD);
            return item != null && !item.episodes.get(0).sources.isEmpty() && !item.episodes.get(0).sources.get(0).links.isEmpty();
        });
        List<String> links = AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links;
        // Two links in this order: the media file under the calbeno.server URL and the embed page
        // under the site base.
        assertEquals(Arrays.asList(System.getProperty("calbeno.server") + "/media/paper-lantern-road-12.mp4",
                PtSite.base() + "/embed/paper-lantern-road/12"), links);
        // Opening an episode marks it watched.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // The list is newest first: "previous" is the older episode, "next" comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 11", name.getText().toString());
        assertEquals("11/12", ((Button) episode.findViewById(R.id.btnEpisode)).getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());
        // At the newest episode, "next" is disabled.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());

        // The player's episode list jumps to the tapped episode.
        episode.findViewById(R.id.btnEpisode).performClick();
        // The episode list dialog has the same 12 episodes, with the adapter's selectable flag
        // off.
        RecyclerView episodeList = laidOut(findList(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()));
        assertEquals(12, episodeList.getAdapter().getItemCount());
        assertFalse(((EpisodeListAdapter) episodeList.getAdapter()).selectable);

        // Item 2 of the buffer dialog sets a 10-second buffer, and item 3 of the quality dialog
        // sets 1080.
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));

        // The lock button switches the saved orientation, and a second press brings back the value
        // it had before.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertEquals(before, AppConfig.getInstance().getOrientation(episode));

        // No Play services here: CastContext can't load its Cast module, and the Cast button is off.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());
    }

    @Test
    public void downloadRunsAndTheDownloadsSectionStartsPausesAndDeletes() {
        Main main = startMain();
        waitFor("home", () -> list(main) != null && !rows(list(main)).isEmpty());
        // Detail is opened only after the home list has loaded.
        Detail detail = detailOf("Glass Harbor", "glass-harbor");
        detail.findViewById(R.id.pt_download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(findList(dialog.getWindow().getDecorView()));
        // Ticks the first episode in the download checklist; the positive button then queues it.
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's OK before the DOWNLOAD list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), stored("DOWNLOAD"));
        // Stored where the app deletes and looks up downloads: "Glass Harbor" as "GlassHarbor".
        File file = new File(AppConfig.storePath, "GlassHarbor/GlassHarborEpisode1.mp4");
        // Waits until the episode's state reaches 2 and the title is flagged as downloaded.
        waitFor("downloaded episode", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2
                && AnimeRepository.find("Glass Harbor").downloaded);
        assertTrue(file.isFile());
        // The player finds the episode's links kept by the download.
        assertEquals(2, AnimeRepository.find("Glass Harbor").episodes.get(0).sources.get(0).links.size());
        // After refresh, the episode row's status shows the size of the downloaded file.
        detail.refresh();
        assertEquals(app.settings.FileUtils.formatSize(file.length()), episodeRow(detail, 0).statusView.getText().toString());
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem item = AnimeRepository.find("Glass Harbor");
        // Setting state 1 and saving, then deleting the file, gives the Downloads section a queued
        // episode with no file.
        item.episodes.get(0).state = 1;
        AnimeRepository.save(item);
        assertTrue(file.delete());

        // Drawer position 3 opens the Downloads section.
        main.onNavigationDrawerItemSelected(3, null);
        RecyclerView downloads = shows(main, Arrays.asList("Glass Harbor"));
        // The row's details are filled after a lookup, so the episode count is awaited.
        waitFor("download row details", () -> (AppConfig.getString(R.string.string_episode) + ": 1")
                .contentEquals(row(downloads, "Glass Harbor").episodesView.getText()));
        // Start, then pause: pause stops it.
        row(downloads, "Glass Harbor").actionButton.performClick();
        assertEquals(1, row(downloads, "Glass Harbor").actionButton.getTag());
        row(downloads, "Glass Harbor").actionButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(downloads, "Glass Harbor").actionButton.getTag());
        // Started again, the queued episode is fetched anew and the open section's row follows the
        // job to the file's size.
        row(downloads, "Glass Harbor").actionButton.performClick();
        // All three must hold: the file exists again, the episode's state is 2, and the open row's
        // size and "1/1" progress match the finished file.
        waitFor("downloaded again", () -> file.isFile() && AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2
                && app.settings.FileUtils.formatSize(file.length()).contentEquals(row(downloads, "Glass Harbor").sizeText.getText())
                && "1/1".contentEquals(row(downloads, "Glass Harbor").progressText.getText()));

        // Deleting empties DOWNLOAD, removes the row and puts the episode's state back to 0.
        row(downloads, "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        waitFor("deleted download", () -> stored("DOWNLOAD").isEmpty() && rows(downloads).isEmpty()
                && AnimeRepository.find("Glass Harbor").episodes.get(0).state == 0);
    }

    @Test
    public void deleteWatchedDownloadsRemovesThePlayedEpisodesFile() {
        Main main = startMain();
        waitFor("home", () -> list(main) != null && !rows(list(main)).isEmpty());
        Detail detail = detailOf("Foxfire Errands", "foxfire-errands");
        detail.findViewById(R.id.pt_download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(findList(dialog.getWindow().getDecorView()));
        // Ticks all three episodes in the checklist.
        for (int i = 0; i < 3; i++) checklist.findViewHolderForAdapterPosition(i).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File[] files = new File[3];
        // File names drop the spaces from the title, in the folder and in the file name.
        for (int n = 1; n <= 3; n++) files[n - 1] = new File(AppConfig.storePath, "FoxfireErrands/FoxfireErrandsEpisode" + n + ".mp4");
        waitFor("downloaded episodes", () -> AnimeRepository.find("Foxfire Errands").downloaded
                && files[0].isFile() && files[1].isFile() && files[2].isFile());
        // Episode 1 tapped on the same Detail plays its stored file.
        episodeRow(detail, 2).row.performClick();
        Episode first = next(detail, Episode.class);
        StyledPlayerView player = first.findViewById(R.id.player_view);
        waitFor("episode 1's file plays", () -> player.getPlayer() != null && player.getPlayer().getCurrentMediaItem() != null);
        // The player's media item points at the stored file's absolute path, not at a web link.
        assertEquals(files[0].getAbsolutePath(), player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // Finishing this player means the later check runs only on the second Episode screen.
        first.finish();

        // "Delete watched downloads" is switched on, and shows on when Settings opens again.
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving Settings and opening it again shows that the switch state is read back from
        // storage.
        main.onNavigationDrawerItemSelected(0, null);
        waitFor("home", () -> main.findViewById(R.id.listSetting) == null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings again", () -> main.findViewById(R.id.listSetting) != null);
        assertTrue(((SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11)).switchView.isChecked());

        // Back on Detail (its onResume reloads the stored copy): Episode 1 (the list is newest
        // first), then "next", Episode 2: episode 1's file goes.
        detail.refresh();
        episodeRow(detail, 2).row.performClick();
        Episode episode = next(detail, Episode.class);
        waitFor("episode 1 plays", () -> ((StyledPlayerView) episode.findViewById(R.id.player_view)).getPlayer() != null);
        // Moving to the next episode with the setting on deletes the file of the episode just
        // watched, leaving the other two.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor("episode 1's file deleted", () -> !files[0].exists());
        assertTrue(files[1].isFile());
        assertTrue(files[2].isFile());
    }

    @Test
    public void favoritesFollowAndRecentShowUpdatesSortAndRemove() {
        // FAVORITES is stored before Main starts, in the order the section shows it at first.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        // Only Glass Harbor is stored as unread, so it is the one title the update filter keeps.
        AnimeItem updated = new AnimeItem();
        updated.title = "Glass Harbor";
        updated.unread = true;
        AnimeRepository.save(updated);
        Main main = startMain();
        waitFor("home", () -> list(main) != null && !rows(list(main)).isEmpty());

        // Drawer position 1 is Favorites, which lists in stored order until a sort is chosen.
        main.onNavigationDrawerItemSelected(1, null);
        shows(main, Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        menu(main, R.menu.favorites, R.id.sortAZ);
        shows(main, Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"));
        // The update filter shows only titles with unread updates.
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        shows(main, Arrays.asList("Glass Harbor"));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        // In edit mode a tap on the container ticks the row rather than opening it; OK removes the
        // ticked titles from FAVORITES.
        ready(list(main), "Glass Harbor").container.performClick();
        menu(main, R.menu.favorites, R.id.action_ok);
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), stored("FAVORITES"));

        // Unfollowing a row of Follow takes it out of the screen.
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay", "Glass Harbor"));
        main.onNavigationDrawerItemSelected(2, null);
        // The A-Z sort chosen above holds for Follow too.
        RecyclerView follow = shows(main, Arrays.asList("Glass Harbor", "Tidewater Relay"));
        // The Follow button on a Follow row unfollows the title, and the row then leaves the
        // screen.
        ready(follow, "Tidewater Relay").swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList("Glass Harbor"), stored("FOLLOW"));
        waitFor("unfollowed row gone", () -> rows(follow).equals(Arrays.asList("Glass Harbor")));

        // RECENT is written directly, then shown through drawer position 4; clearing empties both
        // the store and the list.
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        main.onNavigationDrawerItemSelected(4, null);
        shows(main, Arrays.asList("Foxfire Errands", ROAD));
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(stored("RECENT").isEmpty());
        assertTrue(rows(list(main)).isEmpty());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        // The settings list is laid out once and its holders are reused below.
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        assertEquals(24, settings.getAdapter().getItemCount());
        // Remove ads answers unpaid: the row keeps the price.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        // Row 14 shows a price of $14.99; the click leaves AppConfig.adsRemoved false.
        assertEquals("$14.99", ads.summary.getText().toString());
        ads.itemView.performClick();
        assertFalse(AppConfig.adsRemoved);
        // The data size replaces its placeholder; the storage row shows the volume.
        waitFor("data size", () -> !"...KB".contentEquals(((SettingsViewHolder) laidOut(settings).findViewHolderForAdapterPosition(9)).summary.getText()));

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

        // Checking the landscape button in row 3's segment control saves sensor landscape as the
        // orientation.
        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        ((RadioGroup) orientation.segmentControl).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Row 7 toggles notifications: off leaves no scheduled alarm, on schedules one.
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 turns the adult setting on.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Row 1 asks to change source; OK clears the stored ANIME-SOURCE and starts Root.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the OK button before the stored source is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncReportsThatNoBackupIsReachable() {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.sign_in_button) != null);
        main.findViewById(R.id.sign_in_button).performClick();
        // Signing in starts an activity for its result.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult().intent);

        // Signed in earlier: the sync finds no backup (stand-in) and says so.
        main.getSharedPreferences("AnimeBrasilInfo", 0).edit().putString("Email", "user@example.org").apply();
        // onStart is called directly so the fragment reads the email just stored and shows the
        // status row.
        main.getSupportFragmentManager().findFragmentById(R.id.container).onStart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_info).getVisibility());
        main.findViewById(R.id.btnSync).performClick();
        // The sync runs in the background and reports with an alert dialog titled "Sync Failed".
        waitFor("sync result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sync Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void newEpisodesOfFavoritesAreNotified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        // fetchDetails fills the item from the series page before the next line runs; dropping its
        // newest episode then leaves the stored copy one behind the site.
        com.calbeno.pt.common.AnimeRepository.getInstance().fetchDetails(ROAD, road, PtSite.base() + "/anime/paper-lantern-road");
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        Intent intent = new Intent(context, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(stored("FAVORITES")));
        // The service gets the favorites through the intent extra, the same way the alarm passes
        // them.
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        // The check brings ROAD back to 12 episodes and stores Glass Harbor, which had no stored
        // copy.
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12 && AnimeRepository.exists("Glass Harbor"));
        assertTrue(AnimeRepository.hasUpdate(ROAD));
        // Only a title that gained episodes is flagged as updated, so one notification is posted,
        // naming ROAD.
        assertFalse(AnimeRepository.hasUpdate("Glass Harbor"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().endsWith(ROAD));
        // The notification's intent opens Main; it is used again below.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());

        // The alarm starts the same check with this source's stored lists, also while another
        // source's screens are open: their stores stay named.
        road = AnimeRepository.find(ROAD);
        // Two episodes are removed so the alarm's check has new ones to find.
        road.episodes.subList(0, 2).clear();
        AnimeRepository.save(road);
        manager.cancelAll();
        NotificationEventReceiver.startAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent the scheduled alarm would send is taken from its PendingIntent.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Another source's store names are set before the receiver runs, to show that the alarm
        // still uses this source's stores.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList(ROAD, "Glass Harbor"), started.getStringArrayListExtra("FAVORITES"));
        Robolectric.buildService(AnimeUpdateService.class, started).create().startCommand(0, 2);
        // The lookup names this source's store explicitly, since AppConfig now holds the other
        // source's names.
        waitFor("alarm's check", () -> AnimeRepository.find("AnimeBrasil_preferences", ROAD).episodes.size() == 12 && shadowOf(manager).size() == 1);
        assertTrue(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString().endsWith(ROAD));
        // The receiver and service leave the current store names as they were.
        assertEquals("AnimeSpanish_preferences", AppConfig.prefsName);
        assertEquals("AnimeSpanishInfo", AppConfig.infoPrefsName);
        NotificationEventReceiver.cancelAlarm(context);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());

        // Opened from the notification, Main shows Favorites; the drawer counts the updated title.
        Main main = Robolectric.buildActivity(Main.class, opens).setup().get();
        shows(main, Arrays.asList(ROAD, "Glass Harbor"));
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 1 is Favorites; its badge shows 1 for the one updated title.
        waitFor("favorites badge", () -> {
            laidOut(drawer);
            TextView badge = ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(1)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });

        // Notifications off (Main then runs the check at its start): the title is updated, nothing is posted.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        manager.cancelAll();
        road = AnimeRepository.find(ROAD);
        road.episodes.remove(0);
        AnimeRepository.save(road);
        startMain();
        waitFor("update check at the start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent atStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), atStart.getComponent().getClassName());
        AnimeUpdateService quiet = Robolectric.buildService(AnimeUpdateService.class, atStart).create().startCommand(0, 2).get();
        // The quiet check is over when the service stops itself.
        waitFor("quiet check", () -> shadowOf(quiet).isStoppedBySelf());
        assertEquals(12, AnimeRepository.find(ROAD).episodes.size());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        // Opened on the comments row: the count is fetched once at start on the shared pool, whose
        // queue the list sections empty when they open.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putInt("DEFAULT_SCREEN", 6).commit();
        Main main = startMain();
        RecyclerView comments = shows(main, Arrays.asList(ROAD));
        // Each row shows the text of its title's comment.
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor("comment badge", () -> {
            laidOut(drawer);
            // Drawer row 6 counts the titles with comments; here there is 1.
            TextView badge = ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }
}
