/*
 * Drives the app's Turkish source end to end under Robolectric, from source selection in Root
 * through Main's drawer sections, Search, Detail, SearchByAuthor and Episode, against a local
 * SiteServer started once for the class. Most tests begin with startFromRoot, which picks the
 * source and sets the download folder, so it has to run before anything that reads AppConfig's
 * source, store names or storePath. Screens load in background tasks that post back to the main
 * looper, so each check goes through waitFor, which advances that looper and the clock until a
 * condition holds. State passes between steps through AppConfig's static fields, the per-source
 * database lists (BLOCK, FAVORITES, FOLLOW, RECENT, DOWNLOAD) and AnimeRepository's stored items.
 */
package com.calbeno.tr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.tr.activity.Detail;
import com.calbeno.tr.activity.Episode;
import com.calbeno.tr.activity.Main;
import com.calbeno.tr.activity.Search;
import com.calbeno.tr.activity.SearchByAuthor;
import com.calbeno.tr.common.AnimeUpdateService;
import com.calbeno.tr.notifications.NotificationEventReceiver;
import com.calbeno.tr.notifications.NotificationIntentService;
import com.moddroid.Crunchyroll.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.SettingsViewHolder;
import site.SiteServer;

/**
 * The jobs of the Turkish source, from Root against the site stand-in. The screen is tall so that
 * every row of a list is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class TrJobsTest {
    /**
     * Shared by every test in the class: started once in startSite and stopped once in stopSite,
     * so data the server serves is the same for all tests.
     */
    private static SiteServer site;

    /**
     * JUnit deletes this folder after each test, so downloaded files from one test cannot satisfy
     * another test's file checks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    /**
     * Port 0 lets the server take any free port; its actual URL is read back through site.url() in
     * setUp.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /**
     * Runs before each test and resets the state that the tests read or change.
     */
    @Before
    public void setUp() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Points the app at the local server for this test; the property is set again on every
        // test because each test builds its activities anew.
        System.setProperty("calbeno.server", site.url());
        // The Robolectric application is used for preferences and database lookups that happen
        // before any activity exists.
        context = RuntimeEnvironment.getApplication();
        // Clears the selected source and genre filter and resets the pending section, so a value
        // left by an earlier test cannot decide which source or section a new Main opens on.
        AppConfig.animeSource = null;
        AppConfig.genreFilter = "";
        AppConfig.pendingSection = 0;
        // The drawer stays closed, so Main's options menu and title are in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Polls a condition for up to 60 seconds of real time and fails with "timed out" if it never
     * holds. Each pass advances the paused main looper by 20 ms of simulated time, so posted
     * results and delayed work run, then sleeps 20 ms of real time so background threads can make
     * progress. A condition that already holds returns after the first pass.
     */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is taken once at the start, so a slow condition gets 60 seconds in total,
        // not 60 seconds per pass.
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so work posted for later runs (ExoPlayer's playback loop, every 10 ms).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The condition is checked only after the looper has run, so it sees results that
            // background tasks have just posted.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the loop ends without the condition holding.
        fail("timed out");
    }

    /** Titles of the bound anime rows. */
    static List<String> titles(RecyclerView list) {
        // Reads only the children currently attached to the list, which is why the class asks for
        // a very tall screen: rows outside the screen would not be attached and their titles would
        // be missing.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Other row types, such as the loading row at the end of a page, are not
            // AnimeViewHolders and are skipped, as are rows whose title view is null.
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Root, pick Turkish, Main opens on Home (the latest episodes). */
    private Main startFromRoot() {
        // Clearing RootInfo removes any stored source, so Root shows its source list again instead
        // of going on with the last choice.
        context.getSharedPreferences("RootInfo", 0).edit().clear().commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // Root's content view is the source list; position 11 is the row that selects the Turkish
        // source, as the first test's assertions on AppConfig confirm.
        ListView sources = (ListView) shadowOf(root).getContentView();
        shadowOf(sources).performItemClick(11);
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back and Main is built from it by hand.
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Set after Main is built, so downloads in this test go to the temporary folder that the
        // rule removes after the test.
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
        return main;
    }

    private static RecyclerView animeList(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /**
     * Builds a real MenuItem with the given id by inflating the menu into a throwaway PopupMenu,
     * so a test can call the activity's menu handlers directly without opening a menu.
     */
    private static MenuItem menuItem(Context context, int menu, int id) {
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    /**
     * Waits for at least the given number of bound title rows; the null check covers the moment
     * while a section is being replaced and the list view does not exist yet.
     */
    private void waitForRows(Main main, int rows) {
        waitFor(() -> animeList(main) != null && titles(animeList(main)).size() >= rows);
    }

    /**
     * Checks the Home list, a genre from the drawer, A-Z sorting, and blocking a title from a row.
     */
    @Test
    public void homeShowsLatestEpisodesThenGenresAndSorts() {
        Main main = startFromRoot();
        // startFromRoot leaves these static names set to the Turkish source's store and preference
        // names; later tests rely on them.
        assertEquals("tr", AppConfig.animeSource);
        assertEquals("AnimeTurkishInfo", AppConfig.infoPrefsName);
        assertEquals("AnimeTurkish_preferences", AppConfig.prefsName);
        waitForRows(main, 3);
        List<String> latest = titles(animeList(main));
        // One row per anime; the newest episode belongs to Paper Lantern Road.
        assertEquals("Paper Lantern Road", latest.get(0));
        // Comparing the size with the count of distinct titles fails if any title appears twice.
        assertEquals(latest.size(), latest.stream().distinct().count());

        // Drawer: the genres follow their header row (7); row 10 is comedy, most viewed first.
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer);
        // Seven section rows (positions 0 to 6, the ones the other tests select), the genre header
        // at 7, then ten genre rows at 8 to 17: 18 rows in all.
        assertEquals(7 + 1 + 10, drawer.getAdapter().getItemCount());
        // Position 10 is the third genre row; the array gives the title shown in the action bar
        // and the genre key.
        main.onNavigationDrawerItemSelected(10, new String[]{"Komedi", "comedy"});
        waitFor(() -> titles(animeList(main)).contains("Brass and Bramble"));
        assertEquals(Arrays.asList("Seventh Period Club", "Crimson Kitchen", "Brass and Bramble"), titles(animeList(main)));
        assertEquals("Komedi", main.getSupportActionBar().getTitle().toString());

        // Sort A-Z from the menu: the catalogue's rows in title order.
        main.onNavigationDrawerItemSelected(0, null);
        // Position 0 is Home; the sort item is passed straight to the handler via menuItem.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortAlpha));
        waitForRows(main, 8);
        List<String> sorted = new ArrayList<>(titles(animeList(main)));
        // The expected order is the shown order sorted ignoring case, so the check holds for any
        // catalogue contents, and the next line pins the first title.
        List<String> expected = new ArrayList<>(sorted);
        Collections.sort(expected, String::compareToIgnoreCase);
        assertEquals(expected, sorted);
        assertEquals("Brass and Bramble", sorted.get(0));

        // A row's block button: the title stays out of Home when it loads again.
        RecyclerView list = animeList(main);
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).swipeLayout.findViewById(R.id.btnBlock).performClick();
        // Blocking writes the row's title into the BLOCK list of the source's database.
        assertEquals(Collections.singletonList("Brass and Bramble"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        main.onNavigationDrawerItemSelected(0, null);
        // Waiting for a different RecyclerView instance from the one captured before proves Home
        // was rebuilt, so the check below reads the reloaded rows and not the old ones.
        waitFor(() -> animeList(main) != null && animeList(main) != list && titles(animeList(main)).size() >= 7);
        assertFalse(titles(animeList(main)).contains("Brass and Bramble"));
    }

    /**
     * Checks paging: the list asks for the next page once a scroll ends.
     */
    @Test
    public void homeLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        Main main = startFromRoot();
        // Sets ANIME_SORT to 1 in the Turkish info preferences before Home reloads, the same setup
        // openDetail uses.
        main.getSharedPreferences("AnimeTurkishInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // The catalogue has 12 titles, 8 a page: 8 rows and the loading row.
        assertEquals(9, list.getAdapter().getItemCount());
        // RecyclerView keeps its scroll listeners in a private field; reading it lets the test
        // send a scroll-ended event without any real scroll.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        // The listeners are copied first so a listener that adds or removes listeners during the
        // call cannot change the list being iterated.
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        // After the second page the list holds all 12 titles.
        waitForRows(main, 12);
        // Last page reached: no loading row.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /**
     * Checks that Search loads the whole catalogue, filters it as the query changes and opens
     * Detail from a row.
     */
    @Test
    public void searchFiltersTheWholeCatalogue() {
        Main main = startFromRoot();
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // Filtering is only checked after all 12 titles have arrived; the checks below it assert
        // right after each query change, which shows the filter runs synchronously.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Matching ignores case with English rules ("I" stays "i" whatever the device language).
        search.onQueryTextChange("IRON");
        // "IRON" matches exactly one of the 12 titles; an empty query brings back all 12.
        assertEquals(1, list.getAdapter().getItemCount());
        search.onQueryTextChange("");
        assertEquals(12, list.getAdapter().getItemCount());
        // A row opens Detail with its title.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AppConfig.selectedItem);
    }

    /** Home row -> Detail: episodes, favorite, follow, author -> SearchByAuthor. */
    @Test
    public void detailShowsEpisodesAndKeepsFavoritesAndFollows() {
        // openDetail opens Detail from Home's row with this title and waits for the episodes.
        Detail detail = openDetail(startFromRoot(), "Paper Lantern Road");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Header row + 12 episodes.
        assertEquals(13, episodes.getAdapter().getItemCount());
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FOLLOW"));
        // After favoriting and following, the anime is stored in AnimeRepository with all 12
        // episodes.
        assertEquals(12, AnimeRepository.find("Paper Lantern Road").episodes.size());
        detail.findViewById(R.id.btnFavorites).performClick();
        // A second tap on favorites takes the title out of FAVORITES again.
        assertTrue(AppConfig.getInstance().getDatabase(detail).getList("FAVORITES").isEmpty());

        // The author link shows once Detail has loaded the author.
        waitFor(() -> detail.findViewById(R.id.tr_author).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.tr_author).performClick();
        // Clicking the link stores the author's name in AppConfig.authorName.
        assertEquals("Mina Arakawa", AppConfig.authorName);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        // The results arrive asynchronously; waiting for exactly 3 bound rows means every result
        // is there.
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(list));
        // One page: no loading row after the results.
        assertEquals(3, list.getAdapter().getItemCount());
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(1);
        // The second row shows an episode count of 24 and a view count written with a thousands
        // separator.
        assertTrue(row.episodeView.getText().toString().endsWith(": 24"));
        assertEquals("27,745 views", row.viewsView.getText().toString());
    }

    /**
     * Opens Detail for a title shown on Home's first page and returns it once its episode list has
     * more than the header row. Fails if the title is not among the first 8 rows.
     */
    private Detail openDetail(Main main, String title) {
        // Sets ANIME_SORT to 1 before Home reloads, so the test relies on that setting's page
        // order to find the title among the first 8 rows.
        main.getSharedPreferences("AnimeTurkishInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        int row = titles(list).indexOf(title);
        assertTrue(row >= 0);
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(row)).container.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        // Clicking a row stores the chosen item in AppConfig.selectedItem before Detail starts;
        // Detail is then built from the recorded intent.
        assertEquals(title, AppConfig.selectedItem.title);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // More than 1 item means at least one episode has loaded after the header row.
        waitFor(() -> episodes.getAdapter().getItemCount() > 1);
        return detail;
    }

    /**
     * Checks that Episode gets its servers from the crawler, falls back from the video file to the
     * player page, and moves between episodes.
     */
    @Test
    public void episodePlaysTheStreamFromTheCrawlerAndMovesBetweenEpisodes() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits until adapter position 2 is bound before clicking it.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(2) != null);
        // Row 2 = the second newest episode (Episode 7 of 8).
        ((app.settings.EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(2)).row.performClick();
        // Opening an episode adds the anime to the RECENT list.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("RECENT"));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Adapter position 2 is episode index 1: the header takes position 0, and index 0 is the
        // newest of the 8 episodes (Episode 8), so index 1 is Episode 7.
        assertEquals(1, intent.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, intent).setup().get();
        // The crawler's servers are stored with the episode, the episode page as their referer:
        // the direct video first, the player page next.
        String page = site.url() + "/tr/anime/iron-petal-academy/7";
        // The crawler result is stored as one source entry with two links: the direct video first,
        // then the player page.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.size() == 1);
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/iron-petal-academy-7.mp4",
                page + "->" + site.url() + "/tr/embed/iron-petal-academy/7"),
                AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.get(0).links);
        // The direct video does not decode here: the player moves on to the next server, the
        // player page, which plays in the web view.
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        // The web view turns visible only after the player has given up on the video file and
        // moved on to the player page.
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // The counter "7/8" is the episode number out of 8; index 1 maps to 7 because the list is
        // newest first.
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        assertEquals("7/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());
        // Starting playback marks that episode as watched in the stored item.
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.get(1).watched);
        // Without Cast services the Cast button stays disabled.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());

        // Next = the newer episode (index 0), the newest: next is then disabled.
        episode.findViewById(R.id.exo_next2).performClick();
        // Next moves to index 0 (Episode 8); waiting for its stored source means the new episode
        // has loaded.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(0).sources.size() == 1);
        // Next is disabled on index 0 because no newer episode exists.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());
        assertEquals("8/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());
        // Previous goes back to episode 7.
        episode.findViewById(R.id.exo_prev2).performClick();
        // Previous goes back to Episode 7 and updates the counter straight away.
        assertEquals("7/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());

        // Episode list dialog: every episode, a row opens it.
        episode.findViewById(R.id.btnEpisode).performClick();
        // Clicking the episode counter opens a dialog whose list holds all 8 episodes.
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView rows = list.findViewById(R.id.lstDetail);
        assertEquals(8, rows.getAdapter().getItemCount());

        // Quality, buffer and lock.
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Picking item 3 stores qualityOptions[3] as the chosen quality.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(AppConfig.qualityOptions[3], AppConfig.getInstance().getQuality(episode));
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Picking item 5 stores a buffer of 30 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(30, AppConfig.getInstance().getBufferSeconds(episode));
        // The lock button changes the stored orientation; only the change is checked, not which
        // value results.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
    }

    /**
     * Checks a download from Detail, then its row in the Downloads section: starting, pausing,
     * progress and deletion.
     */
    @Test
    public void downloadRunsAndIsManagedInDownloads() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        // Episode names combine the title and the episode, which is how startDownloads selects
        // them.
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        // Episode 1 is index 7, the oldest of the 8 episodes in the newest-first list; the test
        // waits for its state to reach 2, after which the file is expected on disk.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        assertTrue(AppConfig.fileExists("Iron Petal Academy/Iron Petal Academy Episode 1.mp4", AppConfig.storePath));
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("DOWNLOAD"));
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem queued = AnimeRepository.find("Iron Petal Academy");
        // Sets the state back to 1 and deletes the file, so the Downloads row starts with nothing
        // downloaded and shows "0 B".
        queued.episodes.get(7).state = 1;
        AnimeRepository.save(queued);
        File file = new File(AppConfig.findLocalFile("Iron Petal Academy/Iron Petal Academy Episode 1.mp4", AppConfig.storePath));
        assertTrue(file.delete());

        // A new Root and Main pass; startFromRoot keeps the same temporary storePath, so the
        // deleted file's folder is the one the job writes into again.
        Main main = startFromRoot();
        // Position 3 is the Downloads section, which lists the titles in the DOWNLOAD list.
        main.onNavigationDrawerItemSelected(3, null);
        waitForRows(main, 1);
        RecyclerView list = animeList(main);
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Iron Petal Academy", row.titleView.getText().toString());
        // The episode count comes in later than the title, hence the wait for ": 8".
        waitFor(() -> row.episodeCountView.getText().toString().endsWith(": 8"));
        // Play button idle; start and pause flip its tag.
        row.actionButton.performClick();
        // The button's tag is 0 while idle; starting sets another value and pausing puts 0 back.
        assertFalse(row.actionButton.getTag().equals(0));
        row.actionButton.performClick();
        assertEquals(0, row.actionButton.getTag());
        // Started again, the open section's row follows the job to the file's size.
        row.actionButton.performClick();
        // Each check looks the row up again by position, because the row can be bound again while
        // the job reports progress; the wait ends when the shown size matches the file's length
        // and the progress reads "1/1".
        waitFor(() -> file.isFile() && app.settings.FileUtils.formatSize(file.length())
                .contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).sizeText.getText())
                && "1/1".contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).progressText.getText()));
        // Deleting removes the title from DOWNLOAD, empties the list, removes the file and sets
        // the episode state back to 0.
        row.itemView.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> !AppConfig.fileExists("Iron Petal Academy/Iron Petal Academy Episode 1.mp4", AppConfig.storePath));
        assertEquals(0, AnimeRepository.find("Iron Petal Academy").episodes.get(7).state);
    }

    /** Settings "Delete watched downloads" on: playing episode 2 deletes the watched episode 1's file only. */
    @Test
    public void deleteWatchedDownloadsRemovesTheWatchedEpisodesFile() {
        // Downloads episodes 1 to 3, turns on the setting at settings row 11, plays Episode 1,
        // then moves to Episode 2 and expects only Episode 1's file to be deleted.
        Main main = startFromRoot();
        openDetail(main, "Iron Petal Academy").startDownloads(Arrays.asList("Iron Petal Academy Episode 1", "Iron Petal Academy Episode 2", "Iron Petal Academy Episode 3"));
        File[] files = new File[3];
        // The files are looked up directly in the temporary folder set as storePath, under names
        // without spaces.
        for (int i = 0; i < 3; i++) files[i] = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode" + (i + 1) + ".mp4");
        // Indices 5 to 7 of the newest-first list are Episodes 3, 2 and 1; all three must reach
        // state 2.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.subList(5, 8).stream().allMatch(e -> e.state == 2));
        assertTrue(files[0].isFile() && files[1].isFile() && files[2].isFile());

        // The settings row flips its switch, which shows on when the settings open again.
        main.onNavigationDrawerItemSelected(5, null);
        // More than 20 children means the settings rows, including row 11, are bound.
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        settingRow(main.findViewById(R.id.listSetting), 11).itemView.performClick();
        // Leaving for Downloads and waiting until the settings list is gone forces the settings
        // screen to be built anew, so the check below reads the stored value and not the row
        // tapped a moment ago.
        main.onNavigationDrawerItemSelected(3, null);
        waitFor(() -> main.findViewById(R.id.listSetting) == null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        SettingsViewHolder row = settingRow(main.findViewById(R.id.listSetting), 11);
        assertEquals(View.VISIBLE, row.toggle.getVisibility());
        assertTrue(row.toggle.isChecked());

        // Episode 1 from Detail opened again, then next to episode 2.
        Detail detail = openDetail(main, "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Adapter position 8 is Episode 1: episode index 7 plus the header row.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(8) != null);
        ((app.settings.EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Episode 1 must be marked watched before Next is pressed.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(7).watched);
        // Next moves to Episode 2; Episode 1 is then watched and left behind, so its file is
        // deleted while Episodes 2 and 3 keep theirs.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor(() -> !files[0].exists());
        assertTrue(files[1].isFile() && files[2].isFile());
    }

    /**
     * Checks the Favorites, Follow and Recent sections with items saved straight into the
     * repository and lists.
     */
    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        Main main = startFromRoot();
        // All three are saved with the same URL; only Glass Harbor is marked unread, which is what
        // the updated-only filter looks for.
        for (String title : new String[]{"Moonlit Ledger", "Glass Harbor", "Tidewater Relay"}) {
            AnimeItem item = new AnimeItem();
            item.title = title;
            item.url = AppConfig.siteUrl("tr", "") + "/anime/x";
            item.unread = title.equals("Glass Harbor");
            AnimeRepository.save(item);
        }
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Tidewater Relay", "Glass Harbor"));

        // With OTHER_SORT at 1, Favorites comes back in title order, unlike the order the list was
        // saved in.
        main.getSharedPreferences("AnimeTurkishInfo", 0).edit().putInt("OTHER_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(1, null);
        waitForRows(main, 3);
        assertEquals(Arrays.asList("Glass Harbor", "Moonlit Ledger", "Tidewater Relay"), titles(animeList(main)));
        // Only updated titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        // Only Glass Harbor is unread, so it is the single row left.
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Glass Harbor")));
        // Edit mode: remove the checked title.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_edit));
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).container.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_ok));
        assertEquals(Arrays.asList("Moonlit Ledger", "Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));

        // Follow: unfollowing by the row's swipe button drops the row.
        main.onNavigationDrawerItemSelected(2, null);
        waitForRows(main, 1);
        assertEquals(main.getString(R.string.menu_follow), main.getSupportActionBar().getTitle().toString());
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.btnFollow).performClick();
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("FOLLOW").isEmpty());
        assertEquals(0, animeList(main).getAdapter().getItemCount());

        // Recent keeps the list order; clear empties it.
        main.onNavigationDrawerItemSelected(4, null);
        waitForRows(main, 2);
        // Recent shows titles in the stored list order, not sorted.
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor"), titles(animeList(main)));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.recent, R.id.action_clear));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("RECENT").isEmpty());
    }

    /**
     * Returns null while the row at that position is not bound; callers wait for the rows first.
     */
    private static SettingsViewHolder settingRow(RecyclerView rows, int position) {
        return (SettingsViewHolder) rows.findViewHolderForAdapterPosition(position);
    }

    /**
     * Checks that the settings rows change the stored settings, the update alarm, the block list,
     * the database and the source.
     */
    @Test
    public void settingsRowsActOnTheSettings() {
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        // More than 20 bound children means the rows used below, up to 14, exist.
        waitFor(() -> rows.getChildCount() > 20);
        assertEquals(main.getString(R.string.menu_setting), main.getSupportActionBar().getTitle().toString());
        // Row 10 shows the storage text the stats task wrote into the second line.
        waitFor(() -> settingRow(rows, 10).detail.getVisibility() == View.VISIBLE
                && settingRow(rows, 10).detail.getText().length() > 0);
        // Remove ads: billing answers unpaid, the price stays.
        settingRow(rows, 14).itemView.performClick();
        assertFalse(AppConfig.adsRemoved);
        assertEquals("$14.99", settingRow(rows, 14).value.getText().toString());
        // Orientation: landscape.
        ((RadioGroup) settingRow(rows, 3).orientationGroup).check(R.id.btnLandscape);
        // Checking the landscape button stores the sensor landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));
        // Adult: the row taps its switch.
        boolean adult = AppConfig.getInstance().isAdultEnabled(main);
        settingRow(rows, 6).itemView.performClick();
        assertEquals(!adult, AppConfig.getInstance().isAdultEnabled(main));
        // Notifications on: the update alarm is set.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        rows.getAdapter().notifyItemChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        settingRow(rows, 7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Turning notifications on schedules the update alarm; turning them off cancels it,
        // leaving no alarm scheduled.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Notifications off: the alarm is cancelled.
        settingRow(rows, 7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        // Block list: unchecking a title and OK takes it out.
        AppConfig.getInstance().getDatabase(main).putList("BLOCK", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        settingRow(rows, 12).itemView.performClick();
        AlertDialog block = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Every title starts checked (kept).
        assertTrue(block.getListView().isItemChecked(0));
        // Unchecking item 0 (Glass Harbor) and pressing OK keeps only the titles left checked.
        shadowOf(block).clickOnItem(0);
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Moonlit Ledger"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        // Clean (database row): the three options; "favorites" empties FAVORITES.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // Row 9 opens the database clean dialog; option 2 empties FAVORITES.
        settingRow(rows, 9).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("FAVORITES").isEmpty());
        // Change source: RootInfo forgets the source and Root starts again.
        RecyclerView fresh = main.findViewById(R.id.listSetting);
        waitFor(() -> fresh.findViewHolderForAdapterPosition(1) != null);
        fresh.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the change of source clears ANIME-SOURCE in RootInfo and starts Root again.
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks the update check directly, its notification, opening Main from it, and the alarm path
     * through NotificationIntentService.
     */
    @Test
    public void updateCheckMarksNewEpisodesAndNotifies() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Crimson Kitchen");
        detail.findViewById(R.id.btnFavorites).performClick();
        // The stored copy misses the newest episode.
        AnimeItem stored = AnimeRepository.find("Crimson Kitchen");
        stored.episodes.remove(0);
        AnimeRepository.save(stored);

        // Only titles already stored and found with new episodes are returned; the check stores
        // the fresh copy, back to 20 episodes, and marks it updated.
        List<String> updated = AnimeUpdateService.checkUpdates(Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        assertEquals(Collections.singletonList("Crimson Kitchen"), updated);
        assertTrue(AnimeRepository.hasUpdate("Crimson Kitchen"));
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        // Not stored before: looked up and stored, not counted.
        assertTrue(AnimeRepository.exists("Glass Harbor"));

        AnimeUpdateService.notifyUpdates(main, updated);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The content intent is read back through its shadow to check it opens Main with the
        // notification flag set.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("Notification-Flag", false));
        // Opened from the notification, Main shows Favorites with the updated title's badge.
        Main fromNotification = Robolectric.buildActivity(Main.class, open).setup().get();
        waitFor(() -> titles(animeList(fromNotification)).contains("Crimson Kitchen"));
        assertEquals(main.getString(R.string.menu_favorite), fromNotification.getSupportActionBar().getTitle().toString());

        // The alarm starts the check service on this source's stored lists, also while another
        // source's screens are open: their stores stay named.
        AnimeRepository.save(stored);
        notifications.cancelAll();
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        new NotificationEventReceiver().onReceive(main, new Intent(main, NotificationEventReceiver.class)
                .setAction(NotificationEventReceiver.ACTION_START_NOTIFICATION_SERVICE));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // The receiver starts the service; Robolectric records it, so the service is built and its
        // intent handled by hand.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Episode: Crimson Kitchen", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // The check updates the Turkish store by its name and posts one notification naming the
        // title.
        assertEquals(20, AnimeRepository.find("AnimeTurkish_preferences", "Crimson Kitchen").episodes.size());
        // The static store names are left as the other source set them.
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        AnimeRepository.save("AnimeTurkish_preferences", stored);
        notifications.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        assertEquals(20, AnimeRepository.find("AnimeTurkish_preferences", "Crimson Kitchen").episodes.size());
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Checks the Comments section and the count badge on its drawer row.
     */
    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        Main main = startFromRoot();
        // Position 6 is the Comments section.
        main.onNavigationDrawerItemSelected(6, null);
        // Only Paper Lantern Road has a comment on the app server; its row shows the text.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).equals(Collections.singletonList("Paper Lantern Road")));
        // The row's notice text comes in after the title, hence the second wait.
        waitFor(() -> "New episodes every week.".contentEquals(((AnimeViewHolder) animeList(main).getChildViewHolder(animeList(main).getChildAt(0))).noticeView.getText()));
        assertEquals(main.getString(R.string.menu_comment), main.getSupportActionBar().getTitle().toString());
        // The app server has one notice for every app: the comment row's badge shows 1.
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer);
        // Drawer row 6 may not be bound at once, so the lookup and the badge text are checked
        // together on every pass.
        waitFor(() -> {
            RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(6);
            return row != null && "1".contentEquals(((app.settings.DrawerViewHolder) row).badge.getText());
        });
    }
}
