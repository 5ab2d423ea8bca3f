/*
 * Drives the English source's screens end to end under Robolectric against one SiteServer that is
 * shared by the class. Each test starts at Root, picks the English entry and builds Main from the
 * Intent Root started. From there the tests drive drawer sections, menus and row clicks.
 * Robolectric does not launch started activities, services or alarms, so each one is built by hand
 * from the Intent the previous screen recorded. Background loads are awaited with waitFor, which
 * idles the main looper and sleeps in turns. setUp resets the static AppConfig fields and marks
 * the drawer as learned, and downloads go to a per-test TemporaryFolder set as
 * AppConfig.storePath.
 */
package com.calbeno.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.en.activity.Detail;
import com.calbeno.en.activity.Episode;
import com.calbeno.en.activity.Main;
import com.calbeno.en.activity.Search;
import com.calbeno.en.activity.SearchByAuthor;
import com.calbeno.en.activity.SettingsFragment;
import com.calbeno.en.common.AnimeUpdateService;
import com.calbeno.en.notifications.NotificationEventReceiver;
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
import app.settings.SettingItem;
import site.SiteServer;

/**
 * The jobs of the English source, from Root against the site stand-in. The screen is tall so that
 * every row of a list is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class EnglishSourceTest {
    /**
     * One server for the class, handed to the app through the "calbeno.server" property in setUp.
     */
    private static SiteServer site;

    /**
     * A new folder for each test, deleted after it; startFromRoot makes it the download store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void setUp() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        com.calbeno.Stability.settleBackground();
        System.setProperty("calbeno.server", site.url());
        context = RuntimeEnvironment.getApplication();
        // Cleared so the pick in startFromRoot decides the source; the first test asserts it
        // becomes "en".
        AppConfig.animeSource = null;
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // 0 lets Main open on Home; the comments test sets 6 before starting to open a different
        // section.
        AppConfig.pendingSection = 0;
        // The drawer stays closed, so Main's options menu and title are in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so work posted for later runs (ExoPlayer's playback loop, every 10 ms).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Checked after each idle, so results that background work posted to the main thread
            // are seen before sleeping again.
            if (condition.getAsBoolean()) return;
            try {
                // Idling moves only the main looper's clock; the real sleep gives download and
                // fetch threads time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Throws AssertionError, so a condition never met fails the test rather than hanging it.
        fail("timed out");
    }

    /** Titles of the bound anime rows. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only child views are visited, which are the bound rows; the tall screen qualifier is
        // what makes every row of a list a child.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Rows such as loading or header rows are not AnimeViewHolder or have no title view,
            // and are skipped.
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Root, pick English, Main opens on Home (the latest episodes). */
    private Main startFromRoot() {
        // Dropping RootInfo, which holds "ANIME-SOURCE", keeps a choice from an earlier test out
        // of this start.
        context.getSharedPreferences("RootInfo", 0).edit().clear().commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) shadowOf(root).getContentView();
        // Position 2 is the English entry; the check on the next Intent confirms that Main
        // follows.
        shadowOf(sources).performItemClick(2);
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Set after Main is built, so downloads started later in the test go into this test's
        // temporary folder.
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
        return main;
    }

    private static RecyclerView animeList(Main main) {
        return main.findViewById(R.id.animeList);
    }

    private static MenuItem menuItem(Context context, int menu, int id) {
        // A throwaway PopupMenu inflates the menu resource, which yields a real MenuItem with the
        // given id to pass to the activity's handlers.
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    private void waitForRows(Main main, int rows) {
        // The null check comes first, since the list view may not exist until Main's section is
        // laid out.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).size() >= rows);
    }

    @Test
    public void homeShowsLatestEpisodesThenFiltersAndSorts() {
        Main main = startFromRoot();
        assertEquals("en", AppConfig.animeSource);
        // The English pick also names the info preferences, where the sort keys used below are
        // stored.
        assertEquals("AnimeOnlineInfo", AppConfig.infoPrefsName);
        waitForRows(main, 3);
        List<String> latest = titles(animeList(main));
        // One row per anime; the newest episode belongs to Paper Lantern Road.
        assertEquals("Paper Lantern Road", latest.get(0));
        // Equal size and distinct count: one row per anime on Home as well.
        assertEquals(latest.size(), latest.stream().distinct().count());

        // Drawer genre row: the comedy catalogue, most viewed first.
        main.onNavigationDrawerItemSelected(13, new String[]{"Comedy", "comedy"});
        // Waits for the last of the three expected titles, so the whole list is bound before it is
        // compared.
        waitFor(() -> titles(animeList(main)).contains("Brass and Bramble"));
        assertEquals(Arrays.asList("Seventh Period Club", "Crimson Kitchen", "Brass and Bramble"), titles(animeList(main)));
        // Drawer status row.
        main.onNavigationDrawerItemSelected(8, new String[]{"Completed", "completed"});
        waitFor(() -> titles(animeList(main)).contains("The Quiet Orbit"));
        // The list now holds completed titles, and the Home title is gone, so the status row
        // replaced the earlier view.
        assertFalse(titles(animeList(main)).contains("Paper Lantern Road"));

        // Sort A-Z from the menu: the catalogue's rows in title order.
        main.onNavigationDrawerItemSelected(0, null);
        // Back on Home (section 0), sortAlpha switches to the catalogue in title order.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortAlpha));
        waitForRows(main, 8);
        List<String> sorted = new ArrayList<>(titles(animeList(main)));
        // The expected order is the shown rows sorted without case, so the check holds for
        // whatever rows are bound.
        List<String> expected = new ArrayList<>(sorted);
        Collections.sort(expected, String::compareToIgnoreCase);
        assertEquals(expected, sorted);
        assertEquals("Brass and Bramble", sorted.get(0));

        // A row's block button: the title stays out of Home when it loads again.
        RecyclerView list = animeList(main);
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).swipeLayout.findViewById(R.id.btnBlock).performClick();
        // The block button writes the title into the database's "BLOCK" list straight away.
        assertEquals(Collections.singletonList("Brass and Bramble"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        main.onNavigationDrawerItemSelected(0, null);
        // A different RecyclerView instance means Home was rebuilt, not the old list read again;
        // the wait asks for at least 7 rows, one fewer than a full page of 8.
        waitFor(() -> animeList(main) != null && animeList(main) != list && titles(animeList(main)).size() >= 7);
        assertFalse(titles(animeList(main)).contains("Brass and Bramble"));
    }

    @Test
    public void homeLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        Main main = startFromRoot();
        // ANIME_SORT 1 puts the 12-title catalogue on Home, which the waits below show as 8 rows
        // on the first page and 12 after the next.
        main.getSharedPreferences("AnimeOnlineInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // The catalogue has 12 titles, 8 a page.
        assertEquals(9, list.getAdapter().getItemCount());
        // RecyclerView holds its listeners in the private field mScrollListeners; reflection lets
        // the test deliver an idle scroll state and trigger the next page without a real scroll.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        // Iterates over a copy, since a listener may add or remove listeners while it runs.
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        // 8 titles from the first page plus the 4 remaining ones.
        waitForRows(main, 12);
        // Last page reached: no loading row.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersTheWholeCatalogue() {
        Main main = startFromRoot();
        // The search item starts Search; its Intent is then taken from Main and built by hand.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // Waits for the whole catalogue of 12 before filtering.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // No wait follows, so filtering is done at once on the loaded list; "GLASS" matches Glass
        // Harbor despite the case, and an empty query restores all 12.
        search.onQueryTextChange("GLASS");
        assertEquals(1, list.getAdapter().getItemCount());
        search.onQueryTextChange("");
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** Home row -> Detail: episodes, favorite, follow, author -> SearchByAuthor. */
    @Test
    public void detailShowsEpisodesAndKeepsFavoritesAndFollows() {
        Detail detail = openDetail(startFromRoot(), "Paper Lantern Road");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Header row + 12 episodes.
        assertEquals(13, episodes.getAdapter().getItemCount());
        // Each button adds the title to its own database list; the second favorites click below
        // removes it again.
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FOLLOW"));
        // After these clicks the item is stored with its 12 episodes.
        assertEquals(12, AnimeRepository.find("Paper Lantern Road").episodes.size());
        detail.findViewById(R.id.btnFavorites).performClick();
        assertTrue(AppConfig.getInstance().getDatabase(detail).getList("FAVORITES").isEmpty());

        // The author click stores the name in AppConfig.authorName and then starts SearchByAuthor.
        detail.findViewById(R.id.en_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        // Waits for exactly three rows, the author's titles in the order asserted next.
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(list));
    }

    private Detail openDetail(Main main, String title) {
        // Sort 1 shows the catalogue, so any of its titles can be found among the first 8 rows.
        main.getSharedPreferences("AnimeOnlineInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // indexOf gives -1 when the title is not among the bound rows, which fails the assert
        // below.
        int row = titles(list).indexOf(title);
        assertTrue(row >= 0);
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(row)).container.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        // The row click stores the item in AppConfig.selectedItem before Detail starts.
        assertEquals(title, AppConfig.selectedItem.title);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // A count above one means at least one episode has loaded below the header.
        waitFor(() -> episodes.getAdapter().getItemCount() > 1);
        return detail;
    }

    @Test
    public void episodePlaysTheStreamFromTheCrawlerAndMovesBetweenEpisodes() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Row 2 must be bound before it can be clicked.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(2) != null);
        // Row 2 = the second newest episode (Episode 7 of 8).
        ((app.settings.EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(2)).row.performClick();
        // Opening an episode puts its title in RECENT.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("RECENT"));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Adapter row 2 is episode index 1, since row 0 is the header: Episode 7 of 8.
        assertEquals(1, intent.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, intent).setup().get();
        // The crawler's servers are stored with the episode: the direct video first, the player page next.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.size() == 1);
        assertEquals(Arrays.asList("Direct->" + site.url() + "/media/iron-petal-academy-7.mp4",
                "Embed->" + site.url() + "/en/embed/iron-petal-academy/7"),
                AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.get(0).links);
        // The direct video does not decode here: the player moves on to the next server, the
        // player page, which plays in the web view.
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        // The web view turning visible shows the player has moved past the direct file.
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        // Starting playback marks the episode as watched.
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.get(1).watched);

        // Next = the newer episode (index 0).
        episode.findViewById(R.id.exo_next2).performClick();
        // Next moves to index 0; being the newest, it leaves the next button disabled.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(0).sources.size() == 1);
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());

        // Quality, buffer and lock.
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Item 3 is the fourth quality option, which is stored as AppConfig.qualityOptions[3].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(AppConfig.qualityOptions[3], AppConfig.getInstance().getQuality(episode));
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Buffer option 5 is stored as 30 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(30, AppConfig.getInstance().getBufferSeconds(episode));
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        // The check is only that locking changes the stored orientation, whatever it was before.
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
    }

    @Test
    public void downloadRunsAndIsManagedInDownloads() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        // Episode 1 is the oldest of 8, so with newest first it sits at index 7.
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        // Files go under a folder named after the title inside storePath.
        assertTrue(AppConfig.fileExists("Iron Petal Academy/Iron Petal Academy Episode 1.mp4", AppConfig.storePath));
        // A started download puts the title in DOWNLOAD.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("DOWNLOAD"));
        // Queued again with its file gone: start fetches it anew.
        AnimeItem stored = AnimeRepository.find("Iron Petal Academy");
        // Queued (1) again; the size is read before the file is deleted, so the rebuilt file can
        // be compared with it later.
        stored.episodes.get(7).state = 1;
        AnimeRepository.save(stored);
        java.io.File file = new java.io.File(AppConfig.storePath, AppConfig.localPath("Iron Petal Academy/Iron Petal Academy Episode 1.mp4"));
        String size = app.settings.FileUtils.formatSize(file.length());
        assertTrue(file.delete());

        Main main = startFromRoot();
        // Section 3 is Downloads.
        main.onNavigationDrawerItemSelected(3, null);
        waitForRows(main, 1);
        RecyclerView list = animeList(main);
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Iron Petal Academy", row.titleView.getText().toString());
        // With the file deleted, the row shows a zero size.
        waitFor(() -> app.settings.FileUtils.formatSize(0).contentEquals(row.sizeText.getText()));
        // Start and pause flip the play button's tag.
        row.playButton.performClick();
        // The tag is non-zero while the job runs and 0 once paused.
        assertTrue(!row.playButton.getTag().equals(0));
        row.playButton.performClick();
        assertEquals(0, row.playButton.getTag());
        // Started again, the open row follows the job to the file's size.
        row.playButton.performClick();
        // Holders are looked up on every check, since rows may be rebound while the job reports
        // its progress.
        waitFor(() -> file.isFile() && !AnimeRepository.find("Iron Petal Academy").downloading
                && size.contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).sizeText.getText())
                && "1/1".contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).progressText.getText()));
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.btnDelete).performClick();
        // Delete empties DOWNLOAD and then removes the file; both are awaited.
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> !AppConfig.fileExists("Iron Petal Academy/Iron Petal Academy Episode 1.mp4", AppConfig.storePath));
    }

    @Test
    public void downloadsEditModeRemovesTheStoredFolderOfTheTickedTitle() throws Exception {
        Main main = startFromRoot();
        AppConfig.getInstance().getDatabase(main).putList("DOWNLOAD", Collections.singletonList("Glass Harbor"));
        // A storage path with a space: only the title's part of the path loses its spaces.
        AppConfig.storePath = tmp.newFolder("SD card").getAbsolutePath();
        File file = new File(AppConfig.storePath, "GlassHarbor/GlassHarborEpisode1.mp4");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        main.onNavigationDrawerItemSelected(3, null);
        waitForRows(main, 1);
        // action_edit turns on edit mode, a row click ticks that row, and action_ok removes the
        // ticked titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_edit));
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).container.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_ok));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        // The title's whole folder goes, not only the file.
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void deleteWatchedDownloadsRemovesThePlayedEpisodesFileWhenTheNextPlays() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Iron Petal Academy");
        detail.startDownloads(Arrays.asList("Iron Petal Academy Episode 1", "Iron Petal Academy Episode 2"));
        // Paths without spaces inside the store set by startFromRoot.
        File first = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        File second = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode2.mp4");
        // Waits for both files and the end of the job.
        waitFor(() -> first.isFile() && second.isFile() && !AnimeRepository.find("Iron Petal Academy").downloading);

        // Section 5 is Settings.
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        // More than 20 children means the settings rows are bound.
        waitFor(() -> rows.getChildCount() > 20);
        // Row 11 is the switch asserted below.
        rows.findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving and reopening Settings rebuilds its rows from stored values, so the switch being
        // checked shows the setting was saved.
        main.onNavigationDrawerItemSelected(0, null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != rows && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        assertTrue(((app.settings.SettingsViewHolder) ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11)).switchButton.isChecked());

        // Header, then newest first: row 8 is episode 1; next plays episode 2.
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        ((app.settings.EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        // Built from the Intent that Detail started for episode 1.
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The player must exist before next is pressed, so episode 1 is the one that played.
        waitFor(() -> ((com.google.android.exoplayer2.ui.StyledPlayerView) episode.findViewById(R.id.player_view)).getPlayer() != null);
        episode.findViewById(R.id.exo_next2).performClick();
        // With the setting on, moving to episode 2 deletes episode 1's file and leaves episode
        // 2's.
        waitFor(() -> !first.exists());
        assertTrue(second.isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        Main main = startFromRoot();
        // Saved directly without fetching; only Glass Harbor is marked unread.
        for (String title : new String[]{"Moonlit Ledger", "Glass Harbor", "Tidewater Relay"}) {
            AnimeItem item = new AnimeItem();
            item.title = title;
            item.url = AppConfig.siteUrl("en", "") + "/anime/x";
            item.unread = title.equals("Glass Harbor");
            AnimeRepository.save(item);
        }
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Tidewater Relay", "Glass Harbor"));

        // OTHER_SORT 1 orders these lists by title, as the asserted order shows.
        main.getSharedPreferences("AnimeOnlineInfo", 0).edit().putInt("OTHER_SORT", 1).commit();
        // Section 1 is Favorites.
        main.onNavigationDrawerItemSelected(1, null);
        waitForRows(main, 3);
        assertEquals(Arrays.asList("Glass Harbor", "Moonlit Ledger", "Tidewater Relay"), titles(animeList(main)));
        // Only updated titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        // showUpdate keeps only unread items.
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Glass Harbor")));
        // Edit mode: remove the checked title.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_edit));
        // The filtered list's row 0 is Glass Harbor, so ok removes just that title and keeps the
        // others in order.
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).container.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_ok));
        assertEquals(Arrays.asList("Moonlit Ledger", "Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));

        // Recent keeps the list order; clear empties it.
        main.onNavigationDrawerItemSelected(4, null);
        // Section 4 is Recent, shown in the stored order and not sorted.
        waitForRows(main, 2);
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor"), titles(animeList(main)));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.recent, R.id.action_clear));
        // Clear empties the list at once, with no wait.
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("RECENT").isEmpty());

        // Section 2 is Follow, checked only by the action bar title.
        main.onNavigationDrawerItemSelected(2, null);
        waitFor(() -> main.getSupportActionBar().getTitle().toString().equals(main.getString(R.string.menu_follow)));
    }

    @Test
    public void settingsRowsActOnTheSettings() {
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        waitFor(() -> rows.getChildCount() > 20);
        // Remove ads: billing answers unpaid, the price stays.
        rows.findViewHolderForAdapterPosition(14).itemView.performClick();
        // Billing answers unpaid here, so ads stay on.
        assertFalse(AppConfig.adsRemoved);
        // Notifications on: the update alarm is set.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        rows.getAdapter().notifyItemChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Turning notifications on schedules the update alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Change source: RootInfo forgets the source and Root starts again.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's work run before RootInfo is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clean: the three options; "favorites" empties FAVORITES.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // Row 9 is Clean; option 2 is "favorites".
        rows.findViewHolderForAdapterPosition(9).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("FAVORITES").isEmpty());
    }

    @Test
    public void updateCheckMarksNewEpisodesAndTheAlarmStartsIt() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Crimson Kitchen");
        // Favoriting stores the item and lists it in FAVORITES.
        detail.findViewById(R.id.btnFavorites).performClick();
        // The stored copy misses the newest episode.
        AnimeItem stored = AnimeRepository.find("Crimson Kitchen");
        // Dropping the newest episode leaves the stored copy one behind the site.
        stored.episodes.remove(0);
        AnimeRepository.save(stored);

        // Only stored titles that gain episodes are returned; Glass Harbor was never stored, so it
        // is looked up and saved but not counted.
        List<String> updated = new AnimeUpdateService().checkUpdates(Arrays.asList("Crimson Kitchen", "Glass Harbor"));
        assertEquals(Collections.singletonList("Crimson Kitchen"), updated);
        assertTrue(AnimeRepository.hasUpdate("Crimson Kitchen"));
        // The check restores the 20 episodes.
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        // Not stored before: looked up and stored, not counted.
        assertTrue(AnimeRepository.exists("Glass Harbor"));

        // The alarm Main scheduled fires while another source's screens are open: their stores stay named.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        // Names another source's stores before the alarm fires.
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm's saved Intent is delivered to the receiver by hand.
        new NotificationEventReceiver().onReceive(context, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), service.getComponent().getClassName());
        // The service Intent carries the FAVORITES list.
        assertEquals(Collections.singletonList("Crimson Kitchen"), service.getStringArrayListExtra("FAVORITES"));
        // The receiver leaves the static store names as it found them.
        assertEquals("AnimeSpanish_preferences", AppConfig.prefsName);
        assertEquals("AnimeSpanishInfo", AppConfig.infoPrefsName);

        // Notifications off (Main then runs the check at its start): the title is updated, nothing is posted.
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppConfig.getInstance().setNotificationEnabled(main, false);
        // Explicit store name, since prefsName now names the Spanish store.
        stored = AnimeRepository.find("AnimeOnline_preferences", "Crimson Kitchen");
        stored.episodes.remove(0);
        AnimeRepository.save("AnimeOnline_preferences", stored);
        // Main starts the check service when it opens.
        startFromRoot();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent atStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), atStart.getComponent().getClassName());
        // The service is built and started by hand from that Intent.
        AnimeUpdateService quiet = Robolectric.buildService(AnimeUpdateService.class, atStart).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(quiet).isStoppedBySelf());
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        // Notifications off: episodes restored, nothing posted.
        assertEquals(0, shadowOf(notifications).size());
        // On, the alarm's check posts the update.
        AppConfig.getInstance().setNotificationEnabled(main, true);
        stored = AnimeRepository.find("Crimson Kitchen");
        stored.episodes.remove(0);
        AnimeRepository.save(stored);
        // Reuses the Intent the alarm started earlier.
        AnimeUpdateService posting = Robolectric.buildService(AnimeUpdateService.class, service).create().startCommand(0, 2).get();
        waitFor(() -> shadowOf(posting).isStoppedBySelf());
        assertEquals(1, shadowOf(notifications).size());
        // The text is "Episode: " followed by the title.
        assertEquals("Episode: Crimson Kitchen", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
    }

    @Test
    public void commentsShowTheBoardAndTheDrawerCountsIt() {
        // Opened on the comments row (a pending section replaces the start row): the notice count is
        // fetched once at start on the shared pool, and the home list empties the pool's queue when it
        // opens, so on a loaded machine a count submitted just then was dropped.
        AppConfig.pendingSection = 6;
        Main main = startFromRoot();
        // Lets the pending section open before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView comments = animeList(main);
        // The board shows one row, for Paper Lantern Road.
        waitFor(() -> titles(comments).equals(Collections.singletonList("Paper Lantern Road")));
        waitFor(() -> "New episodes every week.".contentEquals(((AnimeViewHolder) comments.findViewHolderForAdapterPosition(0)).noticeView.getText()));
        assertEquals(main.getString(R.string.menu_comment), main.getSupportActionBar().getTitle().toString());
        // The app server has one notice for every app: the comment row's badge shows 1.
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer);
        // Drawer row 6 is the comments row, whose badge shows the notice count.
        waitFor(() -> {
            RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(6);
            return row != null && "1".contentEquals(((app.settings.DrawerViewHolder) row).badgeView.getText());
        });
    }
}
