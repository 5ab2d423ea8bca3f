/*
 * Drives the Polish source end to end through its screens under Robolectric, starting each test at
 * Root, picking source row 7 and building Main from the intent Root started. From there, next
 * builds each further screen (Detail, Episode, Search, SearchByAuthor) from the last intent its
 * parent started. Pages come from the local site server PlSite starts. Loads run in the background
 * and post their results to the main looper, so list checks go through waitFor, which idles that
 * looper until a condition holds. resetProcessState clears the AppConfig statics that screens and
 * crawler read and sets the Polish store names, because all tests share one process. The helpers
 * lay lists out at a fixed large size so that every row is bound before it is read.
 */
package com.calbeno.pl;

import static com.calbeno.pl.PlSite.waitFor;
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
import com.calbeno.pl.activity.Detail;
import com.calbeno.pl.activity.Episode;
import com.calbeno.pl.activity.FavoritesFragment;
import com.calbeno.pl.activity.Main;
import com.calbeno.pl.activity.NavigationDrawerFragment;
import com.calbeno.pl.activity.Search;
import com.calbeno.pl.activity.SearchByAuthor;
import com.calbeno.pl.common.AnimeUpdateService;
import com.calbeno.pl.notifications.NotificationEventReceiver;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.moddroid.Crunchyroll.R;

import java.io.File;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.EpisodeViewHolder;
import app.settings.SearchViewHolder;
import app.settings.SettingsViewHolder;

/** The Polish source's jobs, from Root (pick "Polish") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlJobsTest {
    /**
     * The title on the first page of latest episodes; most tests use it as their entry point.
     */
    private static final String ROAD = "Paper Lantern Road";

    @BeforeClass
    public static void startSite() throws Exception {
        // Once per class; PlSite reuses the server across classes in the JVM.
        PlSite.start();
    }

    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Ends download jobs other tests queued under the same titles, so a download started here
        // runs at once instead of waiting behind them.
        PlSite.dropDownloads();
        // Clears the chosen source, selected item and pending drawer section, so Root and Main
        // start as on a fresh launch.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        // Ads stay unpaid, which the settings test relies on when the row shows its price.
        AppConfig.adsRemoved = false;
        // An empty list makes the search and catalogue screens fetch the catalogue again.
        AppConfig.animeList = new ArrayList<>();
        AppConfig.typeFilter = "";
        AppConfig.genreFilter = "";
        // The Polish prefs names, so stored lists and repository entries are the Polish source's.
        AppConfig.prefsName = "AnimePolish_preferences";
        AppConfig.infoPrefsName = "AnimePolishInfo";
    }

    // ---------------------------------------------------------------- helpers

    private static com.calbeno.pl.common.AnimeRepository crawler() {
        // The Polish crawler singleton; it is separate from com.calbeno.AnimeRepository, which
        // stores items.
        return com.calbeno.pl.common.AnimeRepository.getInstance();
    }

    private static Main startMain() {
        return startMainController().get();
    }

    private static ActivityController<Main> startMainController() {
        // setup() runs Root through create, start and resume; its content view's first child is
        // the list of sources.
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        // Row 7 is the Polish source; clicking it makes Root start Main.
        shadowOf(sources).performItemClick(7);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // Main is built from the very intent Root sent, so any extras Root puts in it reach Main.
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    /**
     * Consumes the next intent started from the activity, checks its target class and builds that
     * activity from it. The raw Class cast is needed because buildActivity expects an Activity
     * subclass.
     */
    private static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A 1080 by 30000 pixel layout gives every row room, so all rows become children with
        // bound holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /**
     * Collects titles only from AnimeViewHolder rows that have a title view, so other rows are
     * skipped.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first bound row whose title matches; contentEquals compares with the
     * CharSequence getText returns.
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

    /**
     * Null while the current section's fragment has not yet created its list.
     */
    private static RecyclerView list(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /** Waits until the section's list shows exactly these titles. */
    private static RecyclerView showing(Main main, List<String> titles) {
        // list(main) is looked up on every check because switching sections replaces the list
        // view.
        waitFor("rows " + titles, () -> list(main) != null && rows(list(main)).equals(titles));
        return list(main);
    }

    /** Waits until the row is fully bound (a row without details is bound again once they load). */
    private static AnimeViewHolder boundRow(RecyclerView list, String title) {
        // A row bound before its details arrive has no click listener yet, so a listener on the
        // container marks the full bind.
        waitFor("row " + title, () -> rows(list).contains(title) && row(list, title).container.hasOnClickListeners());
        return row(list, title);
    }

    /**
     * Inflates the menu into a standalone MenuBuilder and dispatches the item as the options panel
     * would, which needs no toolbar.
     */
    private static void menu(Main main, int menuRes, int itemId) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /**
     * Both the author text and the episode list come from the detail page, so waiting on both
     * means the page has finished loading.
     */
    private static Detail openDetail(Main main, String title) {
        boundRow(list(main), title).container.performClick();
        Detail detail = next(main, Detail.class);
        waitFor("episodes of " + title, () -> !AppConfig.isNullOrEmpty(((TextView) detail.findViewById(R.id.detailAuthor)).getText().toString())
                && ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount() > 0);
        return detail;
    }

    /**
     * Positions are episode indices, newest first, since the detail list has no header in these
     * checks.
     */
    private static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    /**
     * Searches depth first for the first RecyclerView, used to reach lists inside dialogs.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads a list from the database under the current prefs names.
     */
    private static List<String> stored(String key) {
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesPageByPage() {
        Main main = startMain();
        RecyclerView home = showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        AnimeViewHolder road = row(home, ROAD);
        // The latest-episodes entry "Paper Lantern Road 12" is shown as "Episode 12".
        assertEquals("Episode 12", road.episodeView.getText().toString());
        assertEquals("48,213 views", road.viewsView.getText().toString());

        // Each scroll to the end loads the next page; the first pages of latest episodes hold only
        // the three titles shown.
        waitFor("a page with new titles", () -> {
            // A 1-pixel nudge is sent only while the list is idle, so a running scroll is not cut
            // short; each nudge at the end triggers the next page load.
            if (home.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) home.smoothScrollBy(0, 1);
            // More than three rows means a later page added titles.
            return rows(home).size() > 3;
        });
    }

    @Test
    public void drawerTypeAndGenreRowsNarrowHomeAndTheSortMenuOrdersIt() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Rows: 7 sections, "Type", TV (8), Film (9), OVA (10), "Genres", then the genres.
        assertEquals(12 + crawler().genreNames.length, ((RecyclerView) drawer.getView()).getAdapter().getItemCount());
        // Eight steps move the selection from Home to row 8, TV; refreshSelection then applies it.
        for (int i = 0; i < 8; i++) drawer.selectNext();
        drawer.refreshSelection();
        showing(main, Arrays.asList("Iron Petal Academy", ROAD, "The Quiet Orbit", "Seventh Period Club",
                "Crimson Kitchen", "Moonlit Ledger", "Brass and Bramble", "Northbound Signal"));
        // The TV row sets the type filter to the key "tv".
        assertEquals("tv", AppConfig.typeFilter);
        // The action bar title becomes the drawer row's name, once the section has switched.
        waitFor("row name as title", () -> "TV".contentEquals(main.getSupportActionBar().getTitle()));

        // Genre rows start at 12, so 12 + 4 is genre index 4, passed as its {name, key} pair.
        main.onNavigationDrawerItemSelected(12 + 4, new String[]{crawler().genreNames[4], crawler().genreKeys[4]});
        showing(main, Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"));
        // sortAlpha re-sorts the filtered list A to Z.
        menu(main, R.menu.main_id, R.id.sortAlpha);
        showing(main, Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD));

        // Home from the drawer drops the filter: the whole catalogue, A-Z.
        main.onNavigationDrawerItemSelected(0, null);
        // Home from the drawer clears the filter: all 12 catalogue titles, with "Brass and
        // Bramble" first in A-Z order.
        waitFor("catalogue A-Z", () -> {
            List<String> titles = rows(list(main));
            return titles.size() == 12 && titles.get(0).equals("Brass and Bramble");
        });
    }

    @Test
    public void searchFiltersTheCatalogueAsTyped() {
        Main main = startMain();
        // The search action starts the Search screen.
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        // The full catalogue of 12 titles is listed before any query.
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // "ORBIT" matches "The Quiet Orbit", so filtering ignores case; the count changes at once,
        // without waiting.
        search.onQueryTextChange("ORBIT");
        // Laid out so the holder at position 0 exists.
        laidOut(results);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("The Quiet Orbit", ((SearchViewHolder) results.findViewHolderForAdapterPosition(0)).titleText.getText().toString());
        // A tap opens the title's page.
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Detail takes its action bar title from the tapped result.
        assertEquals("The Quiet Orbit", next(search, Detail.class).getSupportActionBar().getTitle().toString());
        // An empty query lists the whole catalogue again.
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());
    }

    @Test
    public void swipeButtonsFavoriteFollowReadAndBlockATitle() {
        Main main = startMain();
        RecyclerView home = showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        // boundRow first, so the swipe buttons are wired; the second click goes through the same
        // row.
        boundRow(home, ROAD).swipeLayout.findViewById(R.id.btnFavorites).performClick();
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        // Storing the item with its episodes runs in the background, after the lists are written.
        waitFor("stored with its episodes", () -> AnimeRepository.exists(ROAD));

        boundRow(home, "Seventh Period Club").swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList("Seventh Period Club"), stored("BLOCK"));
        // A blocked title leaves the open list as well as being stored.
        waitFor("blocked row gone", () -> !rows(home).contains("Seventh Period Club"));
        // A blocked title stays out of the lists loaded later.
        main.onNavigationDrawerItemSelected(0, null);
        showing(main, Arrays.asList(ROAD, "Iron Petal Academy"));
    }

    @Test
    public void detailShowsEpisodesTogglesFavoriteFollowAndListsTheAuthor() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        // The episodes, newest first.
        assertEquals(12, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());
        assertEquals("Episode 11", episodeRow(detail, 1).titleView.getText().toString());

        // Favorite and follow are written to the stored lists at once, together with the item
        // itself.
        detail.findViewById(R.id.detailFavorite).performClick();
        detail.findViewById(R.id.detailFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        assertTrue(AnimeRepository.exists(ROAD));
        // A second click on follow removes the title again.
        detail.findViewById(R.id.detailFollow).performClick();
        assertTrue(stored("FOLLOW").isEmpty());

        // The author link stores the author's name in AppConfig.authorName and starts
        // SearchByAuthor.
        detail.findViewById(R.id.detailAuthor).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        // The author's three titles are listed in the order the site returns them.
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        // Tapping the newest episode records the title in RECENT before Episode starts.
        episodeRow(detail, 0).container.performClick();
        assertEquals(Arrays.asList(ROAD), stored("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        // The sources are fetched in the background and saved on the stored episode.
        waitFor("stream sources", () -> {
            AnimeItem item = AnimeRepository.find(ROAD);
            return item != null && !item.episodes.get(0).sources.isEmpty();
        });
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links.get(0).endsWith("/media/paper-lantern-road-12.mp4"));
        // Playing an episode marks it watched in the repository.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // Previous is the older episode (the list is newest first); next comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 11", name.getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());

        // The current episode number over the episode count, here 12 of 12.
        assertEquals("12/12", ((Button) episode.findViewById(R.id.btnEpisode)).getText().toString());
        // The player's episode list shows every episode (the rows open nothing themselves).
        episode.findViewById(R.id.btnEpisode).performClick();
        // The player's list sits inside the dialog's decor view, so it is found by search.
        RecyclerView episodes = laidOut(findList(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()));
        assertEquals(12, episodes.getAdapter().getItemCount());
        episodes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row).performClick();
        // No activity is started: the dialog rows do not open episodes themselves.
        assertEquals(null, shadowOf(episode).getNextStartedActivity());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // In the buffer dialog, choice 2 stores 10 seconds.
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        // In the quality dialog, choice 3 stores 1080, and the button shows "1080p".
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));
        assertEquals("1080p", ((Button) episode.findViewById(R.id.btnQuality)).getText().toString());

        // lockScreen toggles: the first call fixes an orientation other than SENSOR, the second
        // returns to SENSOR.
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
        // Drawer row 9 is Film, with the key "movie".
        main.onNavigationDrawerItemSelected(9, new String[]{"Film", "movie"});
        waitFor("completed titles", () -> rows(list(main)).contains("Glass Harbor"));
        Detail detail = openDetail(main, "Glass Harbor");
        // The download button opens a checklist dialog; tapping row 0 ticks Glass Harbor's single
        // episode, and OK queues it.
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(findList(dialog.getWindow().getDecorView()));
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work that writes the DOWNLOAD list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), stored("DOWNLOAD"));
        // The file is done first (state 2), then the job ends (the title downloaded).
        waitFor("downloaded title", () -> AnimeRepository.find("Glass Harbor").downloaded);
        assertEquals(2, AnimeRepository.find("Glass Harbor").episodes.get(0).state);
        // findLocalFile resolves the title-relative name to the file stored under storePath.
        File file = new File(AppConfig.findLocalFile("Glass Harbor/Glass Harbor Episode 1.mp4", AppConfig.storePath));
        assertTrue(file.isFile());
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem queued = AnimeRepository.find("Glass Harbor");
        // State 1 puts the episode back in the queue, so the Downloads section can start it again.
        queued.episodes.get(0).state = 1;
        AnimeRepository.save(queued);
        assertTrue(file.delete());

        // Drawer row 3 is the Downloads section.
        main.onNavigationDrawerItemSelected(3, null);
        waitFor("download row details", () -> rows(list(main)).contains("Glass Harbor")
                && "Episode: 1".contentEquals(row(list(main), "Glass Harbor").episodeCount.getText()));
        // Start, then pause.
        row(list(main), "Glass Harbor").downloadButton.performClick();
        // The button's tag is 1 while the job runs and 0 once it is paused; a pause also clears
        // the title's downloading flag.
        assertEquals(1, row(list(main), "Glass Harbor").downloadButton.getTag());
        row(list(main), "Glass Harbor").downloadButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(list(main), "Glass Harbor").downloadButton.getTag());
        // Started again, the open section's row follows the job to the file's size.
        row(list(main), "Glass Harbor").downloadButton.performClick();
        // The row's size text follows the file as it grows, checked through the same formatSize
        // the row uses, and "1/1" counts finished episodes.
        waitFor("row at the file's size", () -> file.isFile() && app.settings.FileUtils.formatSize(file.length())
                .contentEquals(row(list(main), "Glass Harbor").sizeText.getText())
                && "1/1".contentEquals(row(list(main), "Glass Harbor").progressText.getText()));

        // Deleting removes the title's folder and its DOWNLOAD entry, and the row leaves the list.
        row(list(main), "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        waitFor("deleted download", () -> !file.getParentFile().exists() && stored("DOWNLOAD").isEmpty());
        assertTrue(rows(list(main)).isEmpty());
    }

    @Test
    public void deleteWatchedDownloadsRemovesThePlayedEpisodesFile() {
        Main main = startMain();
        // Drawer row 10 is OVA, with the key "ova".
        main.onNavigationDrawerItemSelected(10, new String[]{"OVA", "ova"});
        waitFor("OVA titles", () -> rows(list(main)).contains("Foxfire Errands"));
        Detail detail = openDetail(main, "Foxfire Errands");
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(findList(dialog.getWindow().getDecorView()));
        // Ticks all three episodes of Foxfire Errands.
        for (int i = 0; i < 3; i++) checklist.findViewHolderForAdapterPosition(i).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File[] files = new File[3];
        // Folder and file names on disk are the titles with their spaces removed.
        for (int n = 1; n <= 3; n++) files[n - 1] = new File(AppConfig.storePath, "FoxfireErrands/FoxfireErrandsEpisode" + n + ".mp4");
        waitFor("downloaded episodes", () -> AnimeRepository.find("Foxfire Errands").downloaded
                && files[0].isFile() && files[1].isFile() && files[2].isFile());

        // "Delete watched downloads" is switched on, and shows on when Settings opens again.
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving and reopening Settings shows whether the toggle was stored rather than only
        // drawn.
        main.onNavigationDrawerItemSelected(0, null);
        waitFor("home", () -> main.findViewById(R.id.listSetting) == null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings again", () -> main.findViewById(R.id.listSetting) != null);
        assertTrue(((SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11)).toggle.isChecked());

        // Back on Detail (its onResume lists the stored copy again): Episode 1 (the list is newest
        // first), then "next", Episode 2: episode 1's file goes.
        detail.refreshEpisodes();
        episodeRow(detail, 2).container.performClick();
        Episode episode = next(detail, Episode.class);
        // The player exists once Episode has started playback.
        waitFor("episode 1 plays", () -> ((StyledPlayerView) episode.findViewById(R.id.player_view)).getPlayer() != null);
        // Moving to the next episode deletes the file of the one just watched, and only that file.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor("episode 1's file deleted", () -> !files[0].exists());
        assertTrue(files[1].isFile());
        assertTrue(files[2].isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        // Seeded before Main starts, so the Favorites section reads this order.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        AnimeItem updated = new AnimeItem();
        // The details are fetched and saved with unread set, which makes Glass Harbor the only
        // title with an update.
        crawler().fetchDetails("Glass Harbor", updated, crawler().baseUrl + "/anime/glass-harbor");
        updated.unread = true;
        AnimeRepository.save(updated);
        Main main = startMain();

        // Drawer row 1 is Favorites, listed in stored order.
        main.onNavigationDrawerItemSelected(1, null);
        showing(main, Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        menu(main, R.menu.favorites, R.id.sortAZ);
        showing(main, Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"));
        // The updates filter leaves only unread titles.
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        showing(main, Arrays.asList("Glass Harbor"));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        boundRow(list(main), "Glass Harbor").container.performClick();
        // OK removes the ticked titles and stores the rest in their previous order.
        menu(main, R.menu.favorites, R.id.action_ok);
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), stored("FAVORITES"));

        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay"));
        // Drawer row 2 lists the FOLLOW list.
        main.onNavigationDrawerItemSelected(2, null);
        showing(main, Arrays.asList("Tidewater Relay"));

        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        // Drawer row 4 lists RECENT in stored order; clear empties both the store and the list.
        main.onNavigationDrawerItemSelected(4, null);
        showing(main, Arrays.asList("Foxfire Errands", ROAD));
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(stored("RECENT").isEmpty());
        showing(main, new ArrayList<>());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        // 24 settings rows.
        assertEquals(24, settings.getAdapter().getItemCount());
        // Remove ads answers unpaid: the row keeps the price.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        assertEquals("$14.99", ads.value.getText().toString());
        ads.itemView.performClick();
        assertFalse(AppConfig.adsRemoved);
        // An unpaid answer starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Link rows open their page.
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
            // Each link row starts an activity; peek only waits for it, and get then consumes it,
            // so the next row's check sees only its own intent.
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

        // Row 3's orientation group: checking landscape stores SENSOR_LANDSCAPE.
        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        orientation.orientationGroup.check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Row 7 toggles notifications: turning them off removes the alarm, and turning them on
        // schedules it again.
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 turns adult content on.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Sign-in is a stand-in: the button asks Google's sign-in screen for a result.
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for a result.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // Row 1 asks to change the source; confirming clears ANIME-SOURCE in RootInfo and starts
        // Root.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newEpisodesOfFavoritesAreNotified() {
        Context context = RuntimeEnvironment.getApplication();
        // The update service notifies only while notifications are on.
        AppConfig.getInstance().setNotificationEnabled(context, true);
        AnimeItem road = new AnimeItem();
        // The stored copy is saved one episode short (the newest removed), so the check finds a
        // new episode.
        crawler().fetchDetails(ROAD, road, crawler().baseUrl + "/anime/paper-lantern-road");
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        // The service takes the titles to check from the FAVORITES extra.
        Intent intent = new Intent(context, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(stored("FAVORITES")));
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        // The check saves the fresh 12 episodes and flags the title as updated.
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12);
        assertTrue(AnimeRepository.hasUpdate(ROAD));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose text is the updated title.
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(ROAD, shadowOf(notification).getContentText().toString());
        // The notification opens Main with Notification-Flag set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        // The alarm starts the same check with this source's stored lists, also while another
        // source's screens are open: their stores stay named.
        NotificationEventReceiver.setupAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The one-short copy is saved again and notifications are cleared, so the alarm's check
        // must produce a fresh one.
        AnimeRepository.save(road);
        manager.cancelAll();
        // Switching the statics to another source's names shows that the alarm path uses the
        // Polish stores regardless.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        // The receiver only starts the service; it is then run by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AnimeUpdateService.class, started).create().startCommand(0, 2);
        // The repository is read under the Polish prefs name explicitly, since the statics now
        // name another source.
        waitFor("alarm's check", () -> shadowOf(manager).size() == 1 && AnimeRepository.find("AnimePolish_preferences", ROAD).episodes.size() == 12);
        assertEquals(ROAD, shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        // The check leaves the statics as it found them.
        assertEquals("AnimeSpanish_preferences", AppConfig.prefsName);
        assertEquals("AnimeSpanishInfo", AppConfig.infoPrefsName);
        NotificationEventReceiver.cancelAlarm(context);
        // cancelAlarm removes the scheduled alarm.
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void aRotationKeepsTheDrawerRowThatWasPicked() {
        ActivityController<Main> controller = startMainController();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // One step from Home selects row 1, Favorites.
        drawer.selectNext();
        drawer.refreshSelection();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds Main as a rotation would; the restored drawer selection shows
        // FavoritesFragment in the content container.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(com.appodeal.ads.R.id.container) instanceof FavoritesFragment);
    }

    @Test
    public void aDetailPageRecreatedWithoutItsItemShowsTheSameTitle() {
        Main main = startMain();
        // Opening the row starts Detail, which is built from that intent.
        boundRow(showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy")), ROAD).container.performClick();
        ActivityController<Detail> controller = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup();
        // The process ended: the statics are gone and the page comes back from its saved state.
        AppConfig.selectedItem = null;
        // Recreating now forces Detail to rebuild its title from saved state and reload the 12
        // episodes.
        controller.recreate();
        Detail detail = controller.get();
        assertEquals(ROAD, detail.getSupportActionBar().getTitle().toString());
        assertEquals(ROAD, ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());
        waitFor("episodes of " + ROAD, () -> ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount() == 12);
    }

    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        Main main = startMain();
        // Drawer row 6 is Comments; only Paper Lantern Road has a comment, and its text appears on
        // the row.
        main.onNavigationDrawerItemSelected(6, null);
        RecyclerView comments = showing(main, Arrays.asList(ROAD));
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        // The drawer's comment badge shows the count of the app's notices.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 6's badge becomes visible with the notice count "1".
        waitFor("comment badge", () -> {
            laidOut(drawer);
            TextView badge = ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }
}
