/*
 * Runs the app's user jobs for one anime source end to end under Robolectric, each test starting
 * from Root and picking source row 5 to reach Main. An action starts an activity, `next` takes the
 * intent it started and builds that activity, and `waitFor` polls until background loads reach the
 * adapters and the stored lists. Rows are read only after `laidOut` gives a RecyclerView a 1080 by
 * 30000 px frame, so every row binds at once. Every test talks to the same site, started once for
 * the class. The static fields in AppConfig outlive each test's activities, so they are reset
 * before every test.
 */
package com.calbeno.id;

import static com.calbeno.id.IdSite.waitFor;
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
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.id.activity.Detail;
import com.calbeno.id.activity.Episode;
import com.calbeno.id.activity.FavoritesFragment;
import com.calbeno.id.activity.Main;
import com.calbeno.id.activity.Search;
import com.calbeno.id.activity.SearchByAuthor;
import com.calbeno.id.common.AnimeUpdateService;
import com.calbeno.id.common.ApiClient;
import com.calbeno.id.notifications.NotificationEventReceiver;
import com.calbeno.id.notifications.NotificationIntentService;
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
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.DrawerViewHolder;
import app.settings.EpisodeAdapter2;
import app.settings.EpisodeViewHolder;
import app.settings.SettingsViewHolder;

/** The Indonesian source's jobs, from Root (pick "Indonesian") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdJobsTest {
    /**
     * The title most tests open: it tops the first home page, has twelve episodes, is one of the
     * three fantasy titles and carries the only comment.
     */
    private static final String ROAD = "Paper Lantern Road";

    /**
     * Runs once before any test, so all tests share one running site.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        IdSite.start();
    }

    /**
     * AppConfig's fields are static and survive from test to test in the same process. Without
     * this reset, a source, a selection or a store name changed by one test would leak into the
     * next one.
     */
    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        com.calbeno.Stability.settleBackground();
        // With no source picked, startMain's click on Root's row decides the source afresh.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        // Zero lets Main open on its normal start section; only the comments test sets another
        // one.
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        // Both store names belong to this source. The notification test switches them to another
        // source's names, so they are put back here.
        AppConfig.prefsName = "AnimeIndo_preferences";
        AppConfig.infoPrefsName = "AnimeIndoInfo";
    }

    // ---------------------------------------------------------------- helpers

    private static Main startMain() {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sources).performItemClick(5);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /**
     * Consumes the next started intent, so a later call sees only later starts. It fails with the
     * origin's name if nothing was started. The raw Class cast is needed because buildActivity
     * wants an Activity subclass and T is unbounded.
     */
    private static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    /**
     * The exact 30000 px height gives every adapter item a child view. With a phone-sized frame
     * only the first screen of rows would bind, and rows() or row() would miss titles further
     * down.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** Titles of the anime rows on screen. */
    private static List<String> rows(RecyclerView list) {
        // Only AnimeViewHolder rows with a title view count, so headers and other view types are
        // left out. The titles keep their order on screen.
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
     * Returns the first bound row whose title matches exactly; contentEquals compares the String
     * with the view's CharSequence. Throws AssertionError when no row matches, which also ends a
     * waitFor poll that calls it.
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

    /** Waits for a section's list to show its first row. */
    private static RecyclerView section(Main main, int id) {
        // A section is shown by a fragment transaction: run it, so the list looked at is the new one.
        main.getSupportFragmentManager().executePendingTransactions();
        // A non-empty adapter is not enough: the wait holds until item 0 has view type 1. The list
        // is looked up again on every poll because the fragment may replace it.
        waitFor("section list", () -> {
            RecyclerView list = main.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getAdapter().getItemViewType(0) == 1;
        });
        // Looked up again here rather than kept from the poll, so the caller gets the list on
        // screen now.
        return main.findViewById(id);
    }

    /**
     * Inflates the menu into a detached MenuBuilder instead of the action bar's menu. It then
     * sends the item through onMenuItemSelected with FEATURE_OPTIONS_PANEL, the path a tapped
     * options item takes.
     */
    private static void menu(Main main, int menuRes, int itemId) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    private static TextView badge(RecyclerView drawer, int row) {
        // Lays the drawer out first so the holder at that adapter position exists; without that,
        // findViewHolderForAdapterPosition can return null.
        return ((DrawerViewHolder) laidOut(drawer).findViewHolderForAdapterPosition(row)).badgeView;
    }

    private static boolean drawerOpen(Main main) {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private static void key(Main main, int keyCode) {
        // Only the key-up event is sent, so Main has to act on ACTION_UP for these steps to work.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Opens the title from the home list, sorted A-Z (the whole catalogue on one page). */
    private static Detail openDetail(Main main, String title) {
        // Waits for the home list first, so the sort applies to the loaded section and not to one
        // still starting.
        section(main, R.id.animeList);
        menu(main, R.menu.main_id, R.id.sortAlpha);
        RecyclerView home = section(main, R.id.animeList);
        // Titles appear only once the sorted catalogue has loaded, so the wait checks for the
        // exact title and not just any row.
        waitFor(title + " on home", () -> rows(home).contains(title));
        row(home, title).container.performClick();
        Detail detail = next(main, Detail.class);
        // Loaded means the adapter has dropped its header and holds at least one episode. Before
        // that, item 0 is no episode row.
        waitFor("episodes of " + title, () -> {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter();
            return !((EpisodeAdapter2) adapter).hasHeader && adapter.getItemCount() > 0;
        });
        return detail;
    }

    /**
     * Positions count from the newest episode: for the road title, index 0 is "Episode 12" and
     * index 11 is "Episode 1".
     */
    private static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    private static List<String> list(String key) {
        // Reads a named list (BLOCK, FAVORITES, FOLLOW, RECENT, DOWNLOAD) from the database in the
        // application context, for whichever store AppConfig names at that moment.
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesPageByPage() {
        Main main = startMain();
        RecyclerView home = section(main, R.id.animeList);
        List<String> titles = rows(home);
        assertEquals(ROAD, titles.get(0));
        // A HashSet of the same size proves no title is listed twice on the first page.
        assertEquals(titles.size(), new java.util.HashSet<>(titles).size());
        // Kept so the later check can tell that paging added rows.
        int firstPage = titles.size();

        // Dragging at the end of the list loads the next page; titles already shown are skipped,
        // so the first pages of latest episodes (all of this year's three titles) add nothing.
        for (int page = 2; page <= 4; page++) {
            // Each drag starts at y 300 and ends at y -3000, a 3300 px pull past the end of the
            // list that asks for the next page.
            long t = SystemClock.uptimeMillis();
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, -3000, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, -3000, 0));
            // A fixed 1.5 s wait per page: a page that only repeats shown titles changes no count
            // the test could wait on.
            long until = System.currentTimeMillis() + 1500;
            waitFor("page " + page, () -> System.currentTimeMillis() > until);
        }
        List<String> more = rows(home);
        // Crimson Kitchen appears only after the later pages, so its presence shows the extra
        // pages were merged in.
        assertTrue(more.toString(), more.size() > firstPage && more.contains("Crimson Kitchen"));

        // A row's block button: the title stays out of Home when it loads again.
        row(home, ROAD).swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList(ROAD), list("BLOCK"));
        // Selecting drawer row 0 reloads Home, which then drops every title in BLOCK.
        main.onItemSelected(0, null);
        assertFalse(rows(section(main, R.id.animeList)).contains(ROAD));

        // Back exits only when pressed twice within three seconds.
        main.onBackPressed();
        // The first press only arms the exit; the second, within three seconds, finishes Main.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerGenreAndSortMenuNarrowAndOrderHome() {
        Main main = startMain();
        section(main, R.id.animeList);
        // Drawer rows: 7 fixed, "Type" + 3 types, "Genres" + genres; Fantasy is genre 4.
        main.onItemSelected(AppConfig.mainMenuCount + 1 + ApiClient.typeNames.length + 1 + 4, new String[]{"Fantasy", "fantasy"});
        // The filtered order is the site's own order, with the road title first.
        waitFor("fantasy titles", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands")));

        menu(main, R.menu.main_id, R.id.sortAlpha);
        waitFor("fantasy A-Z", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD)));

        // Home from the drawer drops the filter: the whole catalogue, A-Z.
        main.onItemSelected(0, null);
        // Twelve titles is the whole catalogue; Brass and Bramble sorts first A-Z.
        waitFor("catalogue A-Z", () -> {
            List<String> titles = rows(main.findViewById(R.id.animeList));
            return titles.size() == 12 && titles.get(0).equals("Brass and Bramble");
        });

        // TV keys: menu opens the drawer, down moves to Favorites, center opens it.
        if (!drawerOpen(main)) key(main, KeyEvent.KEYCODE_MENU);
        waitFor("drawer open", () -> drawerOpen(main));
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Runs the queued fragment transaction before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
    }

    @Test
    public void searchFiltersTheCatalogueAsTyped() {
        Main main = startMain();
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        // Waits until the full catalogue of 12 is loaded before typing, so the filter runs over
        // every title.
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // An upper-case query still matches, so the filter ignores case.
        search.onQueryTextChange("ORBIT");
        assertEquals(Arrays.asList("The Quiet Orbit"), rows(results));
        // An empty query brings back all 12 titles.
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());
    }

    @Test
    public void detailShowsEpisodesTogglesFavoriteFollowAndListsTheAuthor() {
        Main main = startMain();
        Detail detail = openDetail(main, ROAD);
        // Twelve episodes, newest first, with no header left in the adapter.
        assertEquals(12, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());

        detail.findViewById(R.id.detailFavorite).performClick();
        detail.findViewById(R.id.detailFollow).performClick();
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), list("FOLLOW"));
        // Favoring or following also stores the title's record in AnimeRepository.
        assertTrue(AnimeRepository.exists(ROAD));
        // A second click on follow toggles it off and empties FOLLOW.
        detail.findViewById(R.id.detailFollow).performClick();
        assertTrue(list("FOLLOW").isEmpty());

        detail.findViewById(R.id.detailAuthor).performClick();
        // The author's name is stored in AppConfig before SearchByAuthor starts; that screen lists
        // the author's titles.
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        // The wait holds until all three rows bind, so the order check below sees the full list.
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        Main main = startMain();
        Detail detail = openDetail(main, ROAD);
        // Tapping an episode records the title in RECENT before Episode starts.
        episodeRow(detail, 0).container.performClick();
        assertEquals(Arrays.asList(ROAD), list("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        // The stream sources reach the stored record only after a crawl in the background.
        waitFor("stream sources", () -> {
            AnimeItem stored = AnimeRepository.find(ROAD);
            return stored != null && !stored.episodes.get(0).sources.isEmpty();
        });
        // The first link of the first source of episode 12 points to that episode's media file on
        // the site.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links.get(0).endsWith("/media/paper-lantern-road-12.mp4"));
        // Opening the episode also marks it watched in the stored record.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // Previous is the older episode (the list is newest first); next comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 11", name.getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());

        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Buffer dialog item 2 gives 10 seconds.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Quality dialog item 3 gives 1080; the button's label follows as "1080p".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));
        assertEquals("1080p", ((Button) episode.findViewById(R.id.btnQuality)).getText().toString());

        // The first lock click fixes a different orientation; the second one gives back
        // SCREEN_ORIENTATION_SENSOR.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppConfig.getInstance().getOrientation(episode));

        // No Play services here: CastContext can't load its Cast module, and the Cast button is dimmed and off.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());
    }

    @Test
    public void downloadRunsAndTheDownloadsSectionPausesAndDeletes() {
        Main main = startMain();
        Detail detail = openDetail(main, "Glass Harbor");
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(dialog.findViewById(R.id.lstDetail));
        // Ticks the first row of the download checklist; this title has one episode, so it is the
        // whole job.
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the positive button posted, so DOWNLOAD is written before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), list("DOWNLOAD"));
        // Download folders and files are named without spaces and signs.
        File file = new File(AppConfig.storePath, "GlassHarbor/GlassHarborEpisode1.mp4");
        // The file exists once the episode's state is 2.
        waitFor("downloaded episode", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2);
        assertTrue(file.isFile());
        assertTrue(AnimeRepository.find("Glass Harbor").downloaded);
        // Queued again with its file gone: start fetches it anew.
        AnimeItem stored = AnimeRepository.find("Glass Harbor");
        // State 1 marks the episode as queued again. The file's size is taken before the file is
        // deleted, so the finished row can be compared with it later.
        stored.episodes.get(0).state = 1;
        AnimeRepository.save(stored);
        String size = app.settings.FileUtils.formatSize(file.length());
        assertTrue(file.delete());

        // Drawer row 3 is the Downloads section.
        main.onItemSelected(3, null);
        RecyclerView downloads = section(main, R.id.animeList);
        // With the file gone, the row shows its episode and a size of zero.
        waitFor("download row details", () -> "Episode: 1".contentEquals(row(downloads, "Glass Harbor").episodeView.getText())
                && app.settings.FileUtils.formatSize(0).contentEquals(row(downloads, "Glass Harbor").detailTextView.getText()));
        // Start (the button turns to pause), then pause.
        row(downloads, "Glass Harbor").downloadButton.performClick();
        // Tag 1 means the button now shows pause; tag 0 means it shows start.
        assertEquals(1, row(downloads, "Glass Harbor").downloadButton.getTag());
        row(downloads, "Glass Harbor").downloadButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(downloads, "Glass Harbor").downloadButton.getTag());
        // Started again, the open row follows the job to the file's size.
        row(downloads, "Glass Harbor").downloadButton.performClick();
        // The row is the same open holder, so the check proves it follows the job up to the full
        // size and "1/1".
        waitFor("row of the finished download", () -> file.isFile() && !AnimeRepository.find("Glass Harbor").downloading
                && size.contentEquals(row(downloads, "Glass Harbor").detailTextView.getText())
                && "1/1".contentEquals(row(downloads, "Glass Harbor").subLabelView.getText()));

        row(downloads, "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        // Deleting removes the title's folder and empties DOWNLOAD.
        waitFor("deleted download", () -> !file.getParentFile().exists() && list("DOWNLOAD").isEmpty());
        assertTrue(rows(downloads).isEmpty());
    }

    @Test
    public void deleteWatchedDownloadsRemovesTheWatchedEpisodesFiles() {
        Main main = startMain();
        Detail detail = openDetail(main, "Foxfire Errands");
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(dialog.findViewById(R.id.lstDetail));
        // Ticks all three episode rows.
        for (int row = 0; row < 3; row++) checklist.findViewHolderForAdapterPosition(row).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The array has four slots so that the index equals the episode number; slot 0 stays
        // unused.
        File[] files = new File[4];
        for (int n = 1; n <= 3; n++) files[n] = new File(AppConfig.storePath, "FoxfireErrands/FoxfireErrandsEpisode" + n + ".mp4");
        waitFor("downloaded episodes", () -> files[1].isFile() && files[2].isFile() && files[3].isFile()
                && !AnimeRepository.find("Foxfire Errands").downloading);

        // "Delete watched downloads" (row 11) is switched on and shows on when Settings opens again.
        main.onItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        waitFor("settings info", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving for Downloads and coming back rebuilds Settings, so the switch shows the stored
        // value and not just the state of the old view.
        main.onItemSelected(3, null);
        main.onItemSelected(5, null);
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("settings info again", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        SettingsViewHolder autoClean = (SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11);
        assertTrue(autoClean.switchButton.isChecked());

        // Episode 1 (the oldest, last row), then episode 2: episode 1's file goes, the others stay.
        episodeRow(detail, 2).container.performClick();
        Episode episode = next(detail, Episode.class);
        // Moving on to episode 2 leaves episode 1 watched, and its file is then deleted.
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        waitFor("watched episode's file deleted", () -> !files[1].exists());
        assertTrue(files[2].isFile() && files[3].isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        // Seeded before Main starts, so the drawer and Favorites read these three titles in this
        // order.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        // A stored record with unread set makes Glass Harbor the one favorite with an update, so
        // the badge reads 1.
        AnimeItem updated = new AnimeItem();
        updated.title = "Glass Harbor";
        updated.unread = true;
        AnimeRepository.save(updated);
        Main main = startMain();
        section(main, R.id.animeList);
        // The drawer counts the favorites with updates.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor("favorites badge", () -> "1".contentEquals(badge(drawer, 1).getText()) && badge(drawer, 1).getVisibility() == View.VISIBLE);

        // Favorites lists titles in stored order until a sort is picked.
        main.onItemSelected(1, null);
        waitFor("favorites", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen")));
        menu(main, R.menu.favorites, R.id.sortAZ);
        waitFor("favorites A-Z", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger")));
        // Shows only favorites whose stored record is unread.
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        waitFor("updated favorites", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Glass Harbor")));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        row(main.findViewById(R.id.animeList), "Glass Harbor").container.performClick();
        // OK removes the ticked title and keeps the others' order.
        menu(main, R.menu.favorites, R.id.action_ok);
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), list("FAVORITES"));

        // Written after Main has started; selecting Follow reads it anew.
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay"));
        main.onItemSelected(2, null);
        waitFor("follow", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Tidewater Relay")));

        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        main.onItemSelected(4, null);
        waitFor("recent", () -> rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Foxfire Errands", ROAD)));
        // Clear empties both the RECENT list and the rows on screen.
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(list("RECENT").isEmpty());
        assertTrue(rows(main.findViewById(R.id.animeList)).isEmpty());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        main.onItemSelected(5, null);
        waitFor("settings rows", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        // Settings has 24 rows; the positions used below index into them.
        assertEquals(24, settings.getAdapter().getItemCount());
        waitFor("settings info", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        // Remove ads answers unpaid: the row keeps the price.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        assertEquals("$14.99", ads.summary.getText().toString());

        // Link rows open their page.
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
            settings.findViewHolderForAdapterPosition(position).itemView.performClick();
            // The manga row opens its page once its fetch has run.
            waitFor("row " + position, () -> shadowOf(main).peekNextStartedActivity() != null);
            // get consumes the started intent, so the next row's wait sees only its own start.
            assertNotNull("row " + position, shadowOf(main).getNextStartedActivity());
        }
        // Clean, block and source rows ask first.
        settings.findViewHolderForAdapterPosition(9).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        settings.findViewHolderForAdapterPosition(12).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Row 3 holds the orientation buttons; Landscape gives
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        ((RadioGroup) orientation.segmentControl).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        // Notifications are on by default: off cancels the update alarm, on sets it again.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Row 7 toggles notifications, and the alarm goes and comes back with them.
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 toggles adult titles, which start off.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Row 1 changes source: confirming clears ANIME-SOURCE in RootInfo and starts Root again.
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newEpisodesOfFavoritesAreNotified() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setNotificationEnabled(context, true);
        AnimeItem road = new AnimeItem();
        // Fills the record from the title's page on the site. Dropping item 0, the newest episode,
        // leaves 11 stored, so the check finds one new episode.
        ApiClient.getInstance().fill(ROAD, road, ApiClient.baseUrl + "/anime/paper-lantern-road");
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        Intent intent = new Intent(context, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(list("FAVORITES")));
        // Runs the update service on the stored favorites list.
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        // The check updates the stored record back to 12 episodes and marks it as updated.
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12);
        assertTrue(AnimeRepository.hasUpdate(ROAD));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait holds for exactly one notification, whose text names the road title.
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(ROAD, shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        // The notification opens Main with Notification-Flag set.
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        // The alarm of older devices starts the same check, with this source's lists, also while another
        // source's screens are open: their stores stay named.
        NotificationEventReceiver.setupAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Saving the 11-episode copy again gives the alarm's check a new episode to find.
        AnimeRepository.save(road);
        manager.cancelAll();
        // The store names now point at another source. The checks below show the alarm's run used
        // this source's store and left these names as they were.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        waitFor("notification from the alarm", () -> shadowOf(manager).size() == 1);
        assertEquals(ROAD, shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        // Read from this source's store by name, which now holds all 12 episodes.
        assertEquals(12, AnimeRepository.find("AnimeIndo_preferences", ROAD).episodes.size());
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        // Saved straight to this source's store, since AppConfig names the other source here.
        AnimeRepository.save("AnimeIndo_preferences", road);
        manager.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        // With notifications off the record is still updated to 12 episodes, but nothing is
        // posted.
        assertEquals(12, AnimeRepository.find("AnimeIndo_preferences", ROAD).episodes.size());
        assertEquals(0, shadowOf(manager).size());
        // Cancelling leaves no alarm scheduled.
        NotificationEventReceiver.cancelAlarm(context);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        // Opened on the comments row (a pending section replaces the start row): the notice count is
        // fetched once at start on the shared pool, and the home list empties the pool's queue when it
        // opens, so on a loaded machine a count submitted just then was dropped.
        AppConfig.pendingSection = 6;
        Main main = startMain();
        RecyclerView comments = section(main, R.id.animeList);
        // Only the road title has comments.
        assertEquals(Arrays.asList(ROAD), rows(comments));
        // The comment's text arrives after the rows, so it is waited for apart from them.
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        // The drawer's comment badge shows the count of the app's notices.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor("comment badge", () -> "1".contentEquals(badge(drawer, 6).getText()) && badge(drawer, 6).getVisibility() == View.VISIBLE);
    }
}
