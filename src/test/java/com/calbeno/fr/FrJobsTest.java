/*
 * Drives the French source's screens under Robolectric against the site started once per class.
 * Root starts Main, and from Main the tests reach Detail, Episode, Search, SearchByAuthor, the
 * drawer, settings, the download job and the update notification services. Lists fill after
 * background loads, so checks wait on conditions instead of asserting at once. Before each test
 * the static AppConfig state is reset. The helpers build the next started activity, lay out a
 * RecyclerView so its rows exist, read titles or find a row by title, and pick menu items by
 * inflating a menu and passing the item to Main.
 */
package com.calbeno.fr;

import static com.calbeno.fr.FrSite.waitFor;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.fr.activity.Detail;
import com.calbeno.fr.activity.Episode;
import com.calbeno.fr.activity.Main;
import com.calbeno.fr.activity.NavigationDrawerFragment;
import com.calbeno.fr.activity.Search;
import com.calbeno.fr.activity.SearchByAuthor;
import com.calbeno.fr.common.AnimeUpdateService;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.fr.notifications.NotificationEventReceiver;
import com.calbeno.fr.notifications.NotificationIntentService;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.DrawerViewHolder;
import app.settings.EpisodeViewHolder;
import app.settings.SearchViewHolder;
import app.settings.SettingsViewHolder;

/** The French source's jobs, from Root (pick "French") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FrJobsTest {
    /**
     * The title most tests use; its site slug is paper-lantern-road.
     */
    private static final String ROAD = "Paper Lantern Road";
    // The site's home page: the catalogue's first page, most viewed first.
    private static final List<String> HOME = Arrays.asList("Iron Petal Academy", ROAD, "The Quiet Orbit",
            "Seventh Period Club", "Crimson Kitchen", "Moonlit Ledger", "Brass and Bramble", "Northbound Signal");

    @BeforeClass
    public static void startSite() throws Exception {
        FrSite.start();
    }

    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // AppConfig keeps the source, selection, section, lists and filters in static fields that
        // outlive a test, so each test starts with empty filters and the French store names.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.titleFilter = "";
        AppConfig.typeFilter = "";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.prefsName = "AnimeFrench_preferences";
        AppConfig.infoPrefsName = "AnimeFrenchInfo";
    }

    // ---------------------------------------------------------------- helpers

    private static Main startMain() {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks row 4 of the ListView that is the content view's first child, which must start
        // Main. Main is then built from that same intent, so it gets whatever extras Root put on
        // it.
        shadowOf(sources).performItemClick(4);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /**
     * Takes the next activity started from an activity, checks its class and sets it up with that
     * intent. The raw Class cast lets buildActivity take any type, and type.cast gives the caller
     * its own type back.
     */
    private static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // At 1080 by 30000 pixels the short lists here get a child view for each row, so
        // getChildCount and findViewHolderForAdapterPosition see them without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /**
     * Titles of the laid-out rows in screen order, read from AnimeViewHolder or SearchViewHolder;
     * other holders and those with no title view are skipped.
     */
    private static List<String> rows(RecyclerView list) {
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
     * Returns the first laid-out AnimeViewHolder showing exactly this title, and throws an
     * AssertionError when there is none, so callers inside a wait check rows first.
     */
    private static AnimeViewHolder row(RecyclerView list, String title) {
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

    private static RecyclerView list(Main main) {
        RecyclerView list = main.findViewById(R.id.animeList);
        // Sections put their list under either animeList or lstDetail, so whichever is present is
        // used; it may be null, which showing checks for.
        return list != null ? list : main.findViewById(R.id.lstDetail);
    }

    /** Waits until the section's list shows exactly these titles. */
    private static RecyclerView showing(Main main, List<String> titles) {
        // The titles and their order must match exactly, so an extra or moved row keeps the wait
        // going.
        waitFor("rows " + titles, () -> list(main) != null && rows(list(main)).equals(titles));
        return list(main);
    }

    /** Waits until the row is bound with its listeners. */
    private static AnimeViewHolder boundRow(RecyclerView list, String title) {
        // contains is checked before row, which would throw instead of waiting; a click listener
        // on the container shows the adapter has bound the row.
        waitFor("row " + title, () -> rows(list).contains(title) && row(list, title).container.hasOnClickListeners());
        return row(list, title);
    }

    private static void menu(Main main, int menuRes, int itemId) {
        // A fresh MenuBuilder is filled from the menu resource, and the item goes to
        // onMenuItemSelected as an options-panel choice, as if tapped in the toolbar.
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    private static Detail openDetail(Main main, String title) {
        // Clicks the bound row and builds the Detail it started. It then waits for the author text
        // and for episode rows, both of which arrive after the page loads.
        boundRow(list(main), title).container.performClick();
        Detail detail = next(main, Detail.class);
        waitFor("episodes of " + title, () -> !AppConfig.isNullOrEmpty(((TextView) detail.findViewById(R.id.detailAuthor)).getText().toString())
                && ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount() > 0);
        return detail;
    }

    private static EpisodeViewHolder episodeRow(Detail detail, int index) {
        // Laid out first because findViewHolderForAdapterPosition gives null for a row with no
        // view.
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    private static List<String> stored(String key) {
        // Reads a named list from the lists database, such as FAVORITES, FOLLOW, BLOCK, RECENT or
        // DOWNLOAD.
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    private static void sortHome(Main main, int itemId) {
        menu(main, R.menu.main_id, itemId);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsTheSitePageAndTheSortMenuOrdersTheCatalogue() {
        Main main = startMain();
        RecyclerView home = showing(main, HOME);
        // Row text is bound after the titles appear, so the episode and views fields are waited on
        // as well.
        waitFor("row details", () -> "Episode 8".contentEquals(row(home, "Iron Petal Academy").episodeView.getText())
                && "52,260 views".contentEquals(row(home, "Iron Petal Academy").viewsView.getText()));

        // A-Z lists the whole catalogue of 12 rather than the home page of 8, from Brass and
        // Bramble to Tidewater Relay.
        sortHome(main, R.id.sortAlpha);
        waitFor("catalogue A-Z", () -> {
            List<String> titles = rows(list(main));
            return titles.size() == 12 && titles.get(0).equals("Brass and Bramble") && titles.get(11).equals("Tidewater Relay");
        });
        // By views, the 12 start with the home page's 8 in the same order and end with Foxfire
        // Errands.
        sortHome(main, R.id.sortPopular);
        waitFor("catalogue by views", () -> {
            List<String> titles = rows(list(main));
            return titles.size() == 12 && titles.subList(0, 8).equals(HOME) && titles.get(11).equals("Foxfire Errands");
        });
        // The chosen sort is stored as ANIME_SORT in the info store; by views is 3.
        assertEquals(3, main.getSharedPreferences("AnimeFrenchInfo", 0).getInt("ANIME_SORT", 0));
        // Last goes back to the site's home page of 8.
        sortHome(main, R.id.sortLast);
        showing(main, HOME);
    }

    @Test
    public void drawerTypeStatusAndGenreRowsNarrowHome() {
        // Stored before Main starts, ANIME_SORT 3 makes home open with all 12 catalogue titles by
        // views.
        RuntimeEnvironment.getApplication().getSharedPreferences("AnimeFrenchInfo", 0).edit().putInt("ANIME_SORT", 3).commit();
        Main main = startMain();
        showing(main, Arrays.asList("Iron Petal Academy", ROAD, "The Quiet Orbit", "Seventh Period Club",
                "Crimson Kitchen", "Moonlit Ledger", "Brass and Bramble", "Northbound Signal", "Tidewater Relay",
                "Glass Harbor", "Last Train to Aster", "Foxfire Errands"));
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Rows: 7 sections, "Type" and 3 types, "Status" and 2 statuses, "Genres" and the genres.
        assertEquals(15 + BackgroundTasks.genreNames.length, ((RecyclerView) drawer.getView()).getAdapter().getItemCount());
        // Row 9 is "Film".
        for (int i = 0; i < 9; i++) drawer.selectNext();
        // After the nine selectNext calls, reselectItem applies row 9, Film, which sets typeFilter
        // and leaves the two films.
        drawer.reselectItem();
        showing(main, Arrays.asList("Glass Harbor", "Last Train to Aster"));
        assertEquals("movie", AppConfig.typeFilter);

        // Row 15 + 4 is the fifth genre; the array holds the row's name and filter value. Three
        // titles match in views order, and A-Z then reorders them.
        main.onItemSelected(15 + 4, new String[]{BackgroundTasks.genreNames[4], BackgroundTasks.genreValues[4]});
        showing(main, Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"));
        sortHome(main, R.id.sortAlpha);
        showing(main, Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD));

        // Row 12 is the first status. The eight completed titles come A-Z because that sort stays,
        // and they include titles of other types and genres, so the earlier film and genre choices
        // no longer narrow the list.
        main.onItemSelected(12, new String[]{BackgroundTasks.statusNames[0], BackgroundTasks.statusValues[0]});
        showing(main, Arrays.asList("Brass and Bramble", "Foxfire Errands", "Glass Harbor", "Last Train to Aster",
                "Moonlit Ledger", "Northbound Signal", "The Quiet Orbit", "Tidewater Relay"));
        assertEquals("completed", AppConfig.statusFilter);
        assertEquals("", AppConfig.genreFilter);
    }

    @Test
    public void searchFiltersTheCatalogueAsTypedAndASubmittedSearchListsTheMatches() {
        Main main = startMain();
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        // Search fills its list with the catalogue after a background load, so its 12 rows are
        // waited for.
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // Typing filters as it goes, regardless of case: ORBIT leaves The Quiet Orbit, and an
        // empty query brings back all 12.
        search.onQueryTextChange("ORBIT");
        assertEquals(Arrays.asList("The Quiet Orbit"), rows(results));
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());
        laidOut(results).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // A submitted search on Main sets titleFilter and lists the catalogue titles that match
        // it.
        main.onQueryTextSubmit("road");
        showing(main, Arrays.asList(ROAD));
        assertEquals("road", AppConfig.titleFilter);
    }

    @Test
    public void swipeButtonsFavoriteFollowReadAndBlockATitle() {
        Main main = startMain();
        RecyclerView home = showing(main, HOME);
        // The buttons sit in the row's swipe layout. Both lists get the title at once, while the
        // stored copy with its 12 episodes is written later, hence the wait.
        boundRow(home, ROAD).swipeLayout.findViewById(R.id.btnFavorites).performClick();
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        waitFor("stored with its episodes", () -> AnimeRepository.exists(ROAD) && AnimeRepository.find(ROAD).episodes.size() == 12);
        waitFor("badges", () -> row(home, ROAD).favoriteBadge.getVisibility() == View.VISIBLE
                && row(home, ROAD).followBadge.getVisibility() == View.VISIBLE);

        // Read marks the stored copy's episodes watched, so it waits until the episodes and the
        // row's description have loaded.
        waitFor("details of the row", () -> !AnimeRepository.find(ROAD).episodes.isEmpty() && !row(home, ROAD).descriptionView.getText().toString().isEmpty());
        row(home, ROAD).swipeLayout.findViewById(R.id.btnRead).performClick();
        assertTrue(AnimeRepository.find(ROAD).episodes.stream().allMatch(e -> e.watched));

        // Block stores the title in BLOCK and takes its row out of home.
        boundRow(home, "Seventh Period Club").swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList("Seventh Period Club"), stored("BLOCK"));
        waitFor("blocked row gone", () -> !rows(home).contains("Seventh Period Club"));
        // A blocked title stays out of the catalogue lists loaded later.
        sortHome(main, R.id.sortAlpha);
        // The A-Z catalogue loaded after blocking holds 11 of the 12.
        waitFor("catalogue without it", () -> rows(list(main)).size() == 11);
        assertFalse(rows(list(main)).contains("Seventh Period Club"));
    }

    @Test
    public void detailShowsEpisodesTogglesFavoriteFollowAndListsTheAuthor() {
        Main main = startMain();
        showing(main, HOME);
        Detail detail = openDetail(main, ROAD);
        assertEquals(12, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());

        // The detail buttons write the same lists as the swipe buttons and store the item; a
        // second follow tap removes the title from FOLLOW.
        detail.findViewById(R.id.detailFavorite).performClick();
        detail.findViewById(R.id.detailFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        assertTrue(AnimeRepository.exists(ROAD));
        detail.findViewById(R.id.detailFollow).performClick();
        assertTrue(stored("FOLLOW").isEmpty());

        // The author field sets authorName and opens SearchByAuthor, whose list shows the author's
        // three titles with their episode and views text.
        detail.findViewById(R.id.detailAuthor).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
        AnimeViewHolder road = row(titles, ROAD);
        assertEquals("Episode: 12", road.episodeView.getText().toString());
        assertEquals("48,213 views", road.viewsView.getText().toString());
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        Main main = startMain();
        showing(main, HOME);
        Detail detail = openDetail(main, ROAD);
        // Playing the newest episode adds the title to RECENT before Episode starts.
        episodeRow(detail, 0).container.performClick();
        assertEquals(Arrays.asList(ROAD), stored("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        // Sources are fetched in the background and saved on the stored episode, with the direct
        // file first and the embed page second, and the episode is marked watched.
        waitFor("stream sources", () -> {
            AnimeItem item = AnimeRepository.find(ROAD);
            return item != null && !item.episodes.get(0).sources.isEmpty();
        });
        List<String> links = AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links;
        assertTrue(links.get(0).endsWith("/media/paper-lantern-road-12.mp4"));
        assertTrue(links.get(1).endsWith("/embed/paper-lantern-road/12"));
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.player_view).getVisibility());

        // Previous is the older episode (the list is newest first); next comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        // Previous moved to index 1, Episode 11, and the episode button now reads 11/12.
        assertEquals("Episode 11", name.getText().toString());
        assertEquals("11/12", ((Button) episode.findViewById(R.id.btnEpisode)).getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());
        // Back on the newest episode, next is disabled.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());

        // The dialogs store the picked entry: the third buffer entry gives 10 seconds, and the
        // fourth quality entry gives 1080, which also relabels the button.
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));
        assertEquals("1080p", ((Button) episode.findViewById(R.id.btnQuality)).getText().toString());

        // The lock toggles: the first call pins an orientation other than SENSOR, and the second
        // restores SENSOR.
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(AppConfig.getInstance().getOrientation(episode) != ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppConfig.getInstance().getOrientation(episode));

        // No Play services here: CastContext can't load its Cast module, and the Cast button is dimmed and off.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());
    }

    @Test
    public void downloadRunsAndTheDownloadsSectionPausesAndDeletes() {
        Main main = startMain();
        // Row 9 with the film value narrows home to films, so Glass Harbor is listed.
        main.onItemSelected(9, new String[]{"Film", "movie"});
        waitFor("movies", () -> rows(list(main)).contains("Glass Harbor"));
        Detail detail = openDetail(main, "Glass Harbor");
        // The download dialog lists episodes to tick; ticking the first and confirming queues it.
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(dialog.findViewById(R.id.lstDetail));
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm posted before DOWNLOAD is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), stored("DOWNLOAD"));
        String file = "Glass Harbor/Glass Harbor Episode 1.mp4";
        // The episode reaches state 2 once its file exists under storePath, and the title is
        // marked downloaded afterwards.
        waitFor("downloaded episode", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2);
        assertFalse(AppConfig.findLocalFile(file, AppConfig.storePath).isEmpty());
        waitFor("download finished", () -> AnimeRepository.find("Glass Harbor").downloaded);
        // Queued again with its file gone: start fetches it anew.
        AnimeItem stored = AnimeRepository.find("Glass Harbor");
        // Queued again with state 1 and its file deleted; the size is kept to compare with the row
        // once the file is fetched again.
        stored.episodes.get(0).state = 1;
        AnimeRepository.save(stored);
        java.io.File local = new java.io.File(AppConfig.findLocalFile(file, AppConfig.storePath));
        String size = app.settings.FileUtils.formatSize(local.length());
        assertTrue(local.delete());

        // Row 3 is the downloads section; with the file gone, its row shows one episode and a size
        // of 0.
        main.onItemSelected(3, null);
        waitFor("download row details", () -> rows(list(main)).contains("Glass Harbor")
                && "Episode: 1".contentEquals(row(list(main), "Glass Harbor").episodeCount.getText())
                && app.settings.FileUtils.formatSize(0).contentEquals(row(list(main), "Glass Harbor").sizeText.getText()));
        // Start, then pause.
        row(list(main), "Glass Harbor").playButton.performClick();
        // The play button's tag shows the job: 1 while running and 0 once paused, and pausing
        // clears downloading.
        assertEquals(1, row(list(main), "Glass Harbor").playButton.getTag());
        row(list(main), "Glass Harbor").playButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(list(main), "Glass Harbor").playButton.getTag());
        // Started again, the open row follows the job to the file's size.
        row(list(main), "Glass Harbor").playButton.performClick();
        // The restarted job writes the file again, and the open row shows its size and 1/1 once
        // downloading ends.
        waitFor("row of the finished download", () -> local.isFile() && !AnimeRepository.find("Glass Harbor").downloading
                && size.contentEquals(row(list(main), "Glass Harbor").sizeText.getText())
                && "1/1".contentEquals(row(list(main), "Glass Harbor").progressText.getText()));

        // Delete empties DOWNLOAD, resets the episode to state 0, and removes the file and the
        // row.
        row(list(main), "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        waitFor("deleted download", () -> stored("DOWNLOAD").isEmpty() && AnimeRepository.find("Glass Harbor").episodes.get(0).state == 0);
        assertTrue(AppConfig.findLocalFile(file, AppConfig.storePath).isEmpty());
        assertTrue(rows(list(main)).isEmpty());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        // Favorites is stored in a set order, and Glass Harbor is saved with unread set so the
        // updates filter keeps it.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        AnimeItem updated = new AnimeItem();
        updated.title = "Glass Harbor";
        updated.unread = true;
        AnimeRepository.save(updated);
        Main main = startMain();

        // Row 1 lists favorites in stored order; sortAZ reorders them, and action_showUpdate keeps
        // the unread title.
        main.onItemSelected(1, null);
        showing(main, Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        menu(main, R.menu.favorites, R.id.sortAZ);
        showing(main, Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"));
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        showing(main, Arrays.asList("Glass Harbor"));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        boundRow(list(main), "Glass Harbor").container.performClick();
        // In edit mode the tapped row is ticked, and OK removes it from FAVORITES while the others
        // keep their order.
        menu(main, R.menu.favorites, R.id.action_ok);
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), stored("FAVORITES"));

        // Follow by date: the date of each title's latest episode, newest first.
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Glass Harbor", "Tidewater Relay", ROAD));
        // Row 2 shows the followed titles A-Z here, not in stored order.
        main.onItemSelected(2, null);
        showing(main, Arrays.asList("Glass Harbor", ROAD, "Tidewater Relay"));
        for (String title : stored("FOLLOW")) {
            // Loading each detail page records the latest episode date that sortTime reads; the
            // slug is the title lowercased with hyphens for spaces, for example glass-harbor.
            BackgroundTasks.getInstance().loadDetails(title, new AnimeItem(), BackgroundTasks.baseUrl + "/anime/" + title.toLowerCase().replace(' ', '-'));
        }
        // By time, newest latest episode first: the road, then Tidewater Relay, then Glass Harbor.
        menu(main, R.menu.follow, R.id.sortTime);
        showing(main, Arrays.asList(ROAD, "Tidewater Relay", "Glass Harbor"));

        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        // Row 4 lists RECENT in stored order; clear empties both the stored list and the rows.
        main.onItemSelected(4, null);
        showing(main, Arrays.asList("Foxfire Errands", ROAD));
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(stored("RECENT").isEmpty());
        showing(main, new ArrayList<>());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        // Row 5 is settings, whose list is built after the section changes, so it is waited for;
        // it has 24 rows.
        main.onItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        assertEquals(24, settings.getAdapter().getItemCount());
        // Remove ads answers unpaid: the row keeps the price.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        // Row 14 keeps its price when the purchase is not made, and adsRemoved stays false.
        assertEquals("$14.99", ads.valueView.getText().toString());
        ads.itemView.performClick();
        assertFalse(AppConfig.adsRemoved);

        // Link rows open their page.
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
            // Some rows start their page after a fetch, so the wait only peeks;
            // getNextStartedActivity then takes the intent, so the next row's check sees its own.
            settings.findViewHolderForAdapterPosition(position).itemView.performClick();
            // The manga row opens its page once its fetch has run.
            waitFor("row " + position, () -> shadowOf(main).peekNextStartedActivity() != null);
            assertNotNull("row " + position, shadowOf(main).getNextStartedActivity());
        }
        // Clean and block rows ask first.
        settings.findViewHolderForAdapterPosition(9).itemView.performClick();
        // Rows 9 and 12 each ask in a dialog first, which is dismissed here without acting.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        settings.findViewHolderForAdapterPosition(12).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // The storage row shows the volume's free and total space.
        waitFor("storage info", () -> !((SettingsViewHolder) laidOut(settings).findViewHolderForAdapterPosition(10)).detailView.getText().toString().isEmpty());

        // Row 3's radio group stores the orientation at once: landscape gives SENSOR_LANDSCAPE.
        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        orientation.orientationGroup.check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Row 7 toggles notifications: off leaves no alarm scheduled, and on schedules one again.
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 turns the adult setting on.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Sign-in is a stand-in: the button asks Google's sign-in screen for a result.
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for a result.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // Row 1, once confirmed, clears ANIME-SOURCE in RootInfo and starts Root; idling runs the
        // posted work.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteWatchedDownloadsRowStoresTheSharedSetting() {
        Main main = startMain();
        main.onItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        // Row 11 stores the auto-clean setting.
        laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // fr's Episode has no cleanup; the row stores the setting the other sources' Episodes read.
        assertTrue(AppConfig.getInstance().isAutoCleanEnabled(main));
        // Leaving for downloads and coming back rebuilds the settings list, so the switch's
        // checked state comes from the stored setting.
        main.onItemSelected(3, null);
        main.onItemSelected(5, null);
        waitFor("settings again", () -> main.findViewById(R.id.listSetting) != null);
        SettingsViewHolder autoClean = (SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11);
        assertTrue(autoClean.switchView.isChecked());
    }

    @Test
    public void newEpisodesOfFavoritesAreNotified() {
        Context context = RuntimeEnvironment.getApplication();
        // Notifications must be on for the check to post. The stored copy lacks episode 12 and the
        // road is a favorite, so the check has a new episode to report.
        AppConfig.getInstance().setNotificationEnabled(context, true);
        AnimeItem road = new AnimeItem();
        BackgroundTasks.getInstance().loadDetails(ROAD, road, BackgroundTasks.baseUrl + "/anime/paper-lantern-road");
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        Intent intent = new Intent(context, AnimeUpdateService.class);
        // The service gets the favorites as an extra and is started once; the wait ends when the
        // stored copy is refreshed to 12 episodes.
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(stored("FAVORITES")));
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12);
        assertTrue(AnimeRepository.hasUpdate(ROAD));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // One notification names the title, and its content intent opens Main with
        // Notification-Flag set.
        assertEquals(ROAD, shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        // The alarm starts the same check, with this source's lists, also while another
        // source's screens are open: their stores stay named.
        NotificationEventReceiver.setupAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent holds the intent the receiver is given when it
        // fires.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Saving road again and clearing notifications sets up a second check whose single
        // notification is counted.
        AnimeRepository.save(road);
        manager.cancelAll();
        // The static store names are switched to another source before the receiver runs. The
        // check still reads and writes the French store and leaves the static names as they were.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        // The receiver starts NotificationIntentService, and handleIntent runs its work here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        waitFor("notification from the alarm", () -> shadowOf(manager).size() == 1);
        assertEquals(ROAD, shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(12, AnimeRepository.find("AnimeFrench_preferences", ROAD).episodes.size());
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        // With notifications off, the same run refreshes the stored copy to 12 episodes but posts
        // nothing.
        AnimeRepository.save("AnimeFrench_preferences", road);
        manager.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        assertEquals(12, AnimeRepository.find("AnimeFrench_preferences", ROAD).episodes.size());
        assertEquals(0, shadowOf(manager).size());
        // cancelAlarm leaves no alarm scheduled.
        NotificationEventReceiver.cancelAlarm(context);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());

        // The drawer counts the favorite with new episodes.
        Main main = startMain();
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 1, favorites, shows a badge of 1 for the road, the favorite with new
        // episodes.
        waitFor("favorites badge", () -> {
            laidOut(drawer);
            TextView badge = ((DrawerViewHolder) drawer.findViewHolderForAdapterPosition(1)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }

    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        Main main = startMain();
        // Row 6 is comments and lists the road with its notice text.
        main.onItemSelected(6, null);
        RecyclerView comments = showing(main, Arrays.asList(ROAD));
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        // The drawer's comment badge shows the count of the app's notices.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 6 carries the notice count, here 1.
        waitFor("comment badge", () -> {
            laidOut(drawer);
            TextView badge = ((DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }
}
