/*
 * Drives the Vietnamese source's screens under Robolectric against pages from a SiteServer shared
 * by the class, from Root's source picker through Main, Search, Detail, Episode and
 * SearchByAuthor. Each test starts through startFromRoot, which also points AppConfig.storePath at
 * a folder of this test. Results are read from bound RecyclerView rows, the database lists and
 * AnimeRepository. Background loads are awaited with waitFor, which advances the main looper's
 * clock and polls a condition instead of sleeping a fixed time. setUp resets the static AppConfig
 * fields because they outlive a test. The tall screen qualifier keeps every row of a list
 * attached, so titles() can see them all.
 */
package com.calbeno.vi;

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
import android.os.Looper;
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
import com.calbeno.vi.activity.Detail;
import com.calbeno.vi.activity.Episode;
import com.calbeno.vi.activity.Main;
import com.calbeno.vi.activity.Search;
import com.calbeno.vi.activity.SearchByAuthor;
import com.calbeno.vi.notifications.NotificationEventReceiver;
import com.calbeno.vi.notifications.NotificationIntentService;
import com.google.android.exoplayer2.ui.StyledPlayerView;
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
import app.settings.DrawerViewHolder;
import app.settings.EpisodeViewHolder;
import site.SiteServer;

/**
 * The jobs of the Vietnamese source, from Root against the site stand-in. The screen is tall so
 * that every row of a list is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class VietnameseSourceTest {
    /**
     * Started once before the first test and stopped after the last; tests reach it only through
     * url().
     */
    private static SiteServer site;

    /**
     * A new folder for each test; startFromRoot makes it the store path, so downloaded files land
     * here and are removed with it.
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
        // Set before any activity is built, so the site addresses follow this server.
        System.setProperty("calbeno.server", site.url());
        context = RuntimeEnvironment.getApplication();
        // Cleared so that picking a source through Root sets it again, which the Home test checks
        // is vi.
        AppConfig.animeSource = null;
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // 0 lets Main open on its start row; the comments test sets 6 to open on that row instead.
        AppConfig.pendingSection = 0;
        // The drawer stays closed, so Main's options menu and title are in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Polls until condition holds or 60 seconds of real time pass, then fails the test. Each round
     * idles the main looper for 20 ms of Robolectric clock time, which runs posted work and lets
     * timed callbacks fire, then checks the condition, then sleeps 20 ms of real time so
     * background threads can post results. Because the check follows the idle, a condition already
     * met returns after one round.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so row animations end.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test instead of being swallowed and retried.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Titles of the bound anime rows. */
    static List<String> titles(RecyclerView list) {
        // Reads only children currently attached to the list, in screen order, so a row not laid
        // out is missing. Holders that are not AnimeViewHolder, such as a loading row, and anime
        // rows without a title view are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Root, pick Vietnamese: Main opens on Home (the latest episodes). */
    private Main startFromRoot() {
        // setup() runs Root through create, start and resume, so it has either shown its list or
        // already started Main.
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // Once picked, the source is kept and Root starts its Main at once.
        if (shadowOf(root).getContentView() != null) {
            // Item 12 of Root's list is the entry these tests pick as Vietnamese; the Home test
            // asserts animeSource is vi afterwards.
            shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(12);
        }
        // Robolectric records the started Intent; Main is built from that Intent so it receives
        // the same extras.
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // From here on, downloads are written under this test's temporary folder.
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
        return main;
    }

    private static RecyclerView animeList(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /**
     * Maps a title to the child at the same index, which holds only while no skipped holder comes
     * before the anime rows among the children.
     */
    private static AnimeViewHolder row(RecyclerView list, String title) {
        int position = titles(list).indexOf(title);
        // Fails with the title as message when that row is not bound.
        assertTrue(title, position >= 0);
        return (AnimeViewHolder) list.getChildViewHolder(list.getChildAt(position));
    }

    /**
     * Inflates the menu into a throwaway PopupMenu to get a real MenuItem with the given id, which
     * is then passed to Main's handlers as if it had been chosen.
     */
    private static MenuItem menuItem(Context context, int menu, int id) {
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    private void waitForRows(Main main, int rows) {
        // At least rows titles, not exactly; the adapter may also hold a loading row.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).size() >= rows);
    }

    @Test
    public void homeShowsLatestEpisodesThenFiltersSortsAndPages() throws Exception {
        Main main = startFromRoot();
        assertEquals("vi", AppConfig.animeSource);
        assertEquals("AnimeViet_preferences", AppConfig.prefsName);
        // Home's latest page holds three titles.
        waitForRows(main, 3);
        List<String> latest = titles(animeList(main));
        // One row per anime; the newest episode belongs to Paper Lantern Road.
        assertEquals("Paper Lantern Road", latest.get(0));
        // No title appears twice, although the latest page lists episodes rather than anime.
        assertEquals(latest.size(), latest.stream().distinct().count());
        // The row shows only Episode 12, while parseList keeps the title and dash in the same
        // text.
        assertEquals("Episode 12", row(animeList(main), "Paper Lantern Road").episodeView.getText().toString());

        // Drawer genre row (after the genres header at 10): the comedy catalogue, most viewed first.
        main.onNavigationDrawerItemSelected(13, new String[]{"Hài hước", "comedy"});
        // Waits on the last expected title, since rows arrive from a background load.
        waitFor(() -> titles(animeList(main)).contains("Brass and Bramble"));
        assertEquals(Arrays.asList("Seventh Period Club", "Crimson Kitchen", "Brass and Bramble"), titles(animeList(main)));
        // The genre's display name becomes the action bar title.
        assertEquals("Hài hước", main.getSupportActionBar().getTitle().toString());
        // Drawer status row.
        main.onNavigationDrawerItemSelected(8, new String[]{"Completed", "completed"});
        waitFor(() -> titles(animeList(main)).contains("The Quiet Orbit"));
        // The completed list leaves out Paper Lantern Road.
        assertFalse(titles(animeList(main)).contains("Paper Lantern Road"));

        // Sort A-Z from the menu.
        main.onNavigationDrawerItemSelected(0, null);
        // Position 0 above returns to Home before the sort is chosen.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortAlpha));
        waitForRows(main, 8);
        List<String> sorted = new ArrayList<>(titles(animeList(main)));
        // The expected order is the shown titles sorted without regard to case, so the check holds
        // for any titles as long as they arrive sorted.
        List<String> expected = new ArrayList<>(sorted);
        Collections.sort(expected, String::compareToIgnoreCase);
        assertEquals(expected, sorted);

        // Most viewed: 12 titles, 8 a page; the end of the list loads page 2.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortPopular));
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // 8 anime rows plus one loading row, since another page exists.
        assertEquals(9, list.getAdapter().getItemCount());
        // A catalogue row shows the episode count and the views regrouped.
        assertEquals("Episode: 8", row(list, "Iron Petal Academy").episodeView.getText().toString());
        assertEquals("52,260 views", row(list, "Iron Petal Academy").viewsView.getText().toString());
        // RecyclerView keeps its scroll listeners in the private field mScrollListeners; each is
        // called with SCROLL_STATE_IDLE as at the end of a scroll. The list is copied first so a
        // listener that removes itself does not break the loop.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        waitForRows(main, 12);
        // 12 rows and no loading row once page 2 was the last.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void rowSwipeButtonsKeepFavoritesFollowsReadAndBlocks() {
        Main main = startFromRoot();
        waitForRows(main, 3);
        RecyclerView list = animeList(main);
        AnimeViewHolder paper = row(list, "Paper Lantern Road");
        // The swipe layer's buttons are clicked directly on the bound row.
        paper.itemView.findViewById(R.id.btnFavorites).performClick();
        paper.itemView.findViewById(R.id.btnFollow).performClick();
        // Each button adds the title to its own list once.
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(main).getList("FOLLOW"));
        // The favorite is stored with its details, filled from the detail page.
        waitFor(() -> AnimeRepository.exists("Paper Lantern Road") && AnimeRepository.find("Paper Lantern Road").episodes.size() == 12);

        // Read: every episode of the stored copy is watched.
        paper = row(list, "Paper Lantern Road");
        // Read acts on the stored copy, which holds the 12 episodes only after the wait above.
        paper.itemView.findViewById(R.id.btnRead).performClick();
        assertTrue(AnimeRepository.find("Paper Lantern Road").episodes.stream().allMatch(e -> e.watched));

        // Block: the row goes, and the title is left out of the next listing.
        String blocked = titles(list).get(1);
        // The second shown title is blocked.
        row(list, blocked).itemView.findViewById(R.id.btnBlock).performClick();
        // The row leaves the adapter, possibly after an animation that waitFor's clock advance
        // lets finish.
        waitFor(() -> !titles(list).contains(blocked));
        assertEquals(Collections.singletonList(blocked), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        // Reloading Home parses page 1 again, now with the BLOCK list applied.
        main.onNavigationDrawerItemSelected(0, null);
        // Page 1 of the latest episodes holds three titles, one of them blocked now.
        waitForRows(main, 2);
        // The blocked title stays out of the fresh listing, so two titles are left.
        assertFalse(titles(animeList(main)).contains(blocked));
    }

    @Test
    public void searchFiltersTheWholeCatalogue() {
        Main main = startFromRoot();
        // Search is built from the Intent Main started.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // The whole catalogue is 12 titles.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Matching ignores case, and the adapter shrinks at once, before the looper runs.
        search.onQueryTextChange("GLASS");
        assertEquals(1, list.getAdapter().getItemCount());
        // Lets the filtered row be laid out before its holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a result stores the item in AppConfig.selectedItem and starts Detail.
        assertEquals("Glass Harbor", AppConfig.selectedItem.title);
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        search.onQueryTextChange("");
        // An empty query shows the whole catalogue again.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    private Detail openDetail(Main main, String title) {
        // With ANIME_SORT set to 1 in the AnimeVietInfo preferences, reselecting Home loads a list
        // of at least 8 rows, enough to hold titles beyond the three on the latest page.
        main.getSharedPreferences("AnimeVietInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        // The row's container takes the tap.
        row(animeList(main), title).container.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        // Detail reads its item from AppConfig.selectedItem, set by the tap.
        assertEquals(title, AppConfig.selectedItem.title);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Ready once more than the header row is listed and the author view is shown; both are
        // filled by a background load.
        waitFor(() -> episodes.getAdapter().getItemCount() > 1 && detail.findViewById(R.id.vi_author).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Home row -> Detail: episodes, favorite, follow, author -> SearchByAuthor. */
    @Test
    public void detailShowsEpisodesKeepsFavoritesAndSearchesTheAuthor() {
        Detail detail = openDetail(startFromRoot(), "Paper Lantern Road");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Header row + 12 episodes, newest first.
        assertEquals(13, episodes.getAdapter().getItemCount());
        // Position 0 is the header, so position 1 is the newest episode.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Episode 12", ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(1)).title.getText().toString());
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FOLLOW"));
        // Favoriting from Detail stores the item with all 12 episodes.
        assertEquals(12, AnimeRepository.find("Paper Lantern Road").episodes.size());
        // A second click on the same button removes the favorite.
        detail.findViewById(R.id.btnFavorites).performClick();
        assertTrue(AppConfig.getInstance().getDatabase(detail).getList("FAVORITES").isEmpty());

        // The author view stores the author's name in AppConfig.authorName and starts
        // SearchByAuthor.
        detail.findViewById(R.id.vi_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        waitFor(() -> titles(list).size() == 3);
        // Titles keep the order the search returns them in.
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(list));
        // One page only: no loading row after the rows.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void authorSearchLoadsTheNextPageAtTheEndAndStopsAfterTheLast() throws Exception {
        // "a" is in every author's name: the 12 titles on two pages.
        AppConfig.authorName = "a";
        // Built with no Intent extras; the activity reads the name from AppConfig.authorName.
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        waitFor(() -> titles(list).size() == 8);
        // 8 rows plus a loading row for page 2.
        assertEquals(9, list.getAdapter().getItemCount());
        // Scrolled to the bottom, as a user does before the list settles.
        list.scrollToPosition(8);
        // Waits until the list cannot scroll further down, so the loading row is on screen.
        waitFor(() -> !list.canScrollVertically(1));
        // Calls the listeners directly with SCROLL_STATE_IDLE, the same way the paging check on
        // Home does.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        // Page 2 adds the last 4 titles.
        waitFor(() -> titles(list).size() == 12);
        // 12 rows and no loading row after the last page.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void episodePlaysTheStreamFromTheCrawlerAndMovesBetweenEpisodes() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits until position 2 is bound before it is tapped.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(2) != null);
        // Row 2 = the second newest episode (Episode 7 of 8).
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(2)).row.performClick();
        // Opening an episode adds the title to RECENT.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("RECENT"));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Adapter position 2 is episode index 1, since the header takes position 0.
        assertEquals(1, intent.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, intent).setup().get();
        // The crawler's servers are stored with the episode: the direct video, then the player page.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.size() == 1);
        // Links are page and target joined by ->, as resolveSources builds them.
        String page = site.url() + "/vi/anime/iron-petal-academy/7";
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/iron-petal-academy-7.mp4",
                page + "->" + site.url() + "/vi/embed/iron-petal-academy/7"),
                AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.get(0).links);
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        // Opening an episode marks it watched in the stored copy.
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.get(1).watched);

        // Next = the newer episode (index 0), the last one: next is disabled there.
        episode.findViewById(R.id.exo_next2).performClick();
        // Next moves to index 0; its stored sources show the move resolved.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(0).sources.size() == 1);
        assertEquals("Episode 8", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        // Episode 8 is the newest, so there is no next one.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());
        // The episode dialog lists the 8 episodes without a header.
        episode.findViewById(R.id.btnEpisode).performClick();
        // The dialog's list holds only the 8 episode rows.
        RecyclerView dialogList = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstDetail);
        assertEquals(8, dialogList.getAdapter().getItemCount());

        // Quality, buffer and lock.
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Item 3 of the quality dialog stores qualityOptions[3].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(AppConfig.qualityOptions[3], AppConfig.getInstance().getQuality(episode));
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Item 5 of the buffer dialog stores 30 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(30, AppConfig.getInstance().getBufferSeconds(episode));
        // The lock changes the stored orientation, whatever it was before.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        // The Cast button is there (no Play services here to load the Cast module: dimmed).
        assertNotNull(episode.findViewById(R.id.btnCast));
    }

    @Test
    public void downloadRunsAndIsManagedInDownloads() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        // startDownloads takes episode titles.
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        // Downloads are kept under names without spaces.
        File file = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        // Episode 1 is the oldest of 8, at index 7; state 2 marks it done.
        waitFor(() -> file.isFile() && AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        // A started download adds the title to DOWNLOAD.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("DOWNLOAD"));
        // The player takes the downloaded file.
        AppConfig.selectedItem = AnimeRepository.find("Iron Petal Academy");
        // Opened with the episode index and anime name as extras, as Detail would pass them.
        Episode episode = Robolectric.buildActivity(Episode.class, new Intent(context, Episode.class)
                .putExtra("iPosEpisode", 7).putExtra("AnimeName", "Iron Petal Academy")).setup().get();
        StyledPlayerView player = episode.findViewById(R.id.player_view);
        waitFor(() -> player.getPlayer() != null);
        // The media item's URI is the file's absolute path, not a site link.
        assertEquals(file.getAbsolutePath(), player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        episode.finish();
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem queued = AnimeRepository.find("Iron Petal Academy");
        // State 1 queues the episode again; the file is deleted so the job has to fetch it anew.
        queued.episodes.get(7).state = 1;
        AnimeRepository.save(queued);
        assertTrue(file.delete());

        // A second Main from Root; drawer position 3 opens the downloads list.
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(3, null);
        waitForRows(main, 1);
        RecyclerView list = animeList(main);
        AnimeViewHolder row = row(list, "Iron Petal Academy");
        // The count text ends with the stored episode count, 8, once the row has loaded.
        waitFor(() -> row.episodeCountText.getText().toString().endsWith(": 8"));
        // The action is idle; start and pause flip its tag.
        assertEquals(0, row.actionButton.getTag());
        // Tag 0 means idle; any other tag means the job runs.
        row.actionButton.performClick();
        assertFalse(row.actionButton.getTag().equals(0));
        row.actionButton.performClick();
        assertEquals(0, row.actionButton.getTag());
        // Started again, the open section's row follows the job to the file's size.
        row.actionButton.performClick();
        // The row is looked up again by title on each round, since the list may rebind it; it must
        // show the file's formatted size and progress 1/1.
        waitFor(() -> file.isFile() && app.settings.FileUtils.formatSize(file.length())
                .contentEquals(row(list, "Iron Petal Academy").sizeText.getText())
                && "1/1".contentEquals(row(list, "Iron Petal Academy").progressLabel.getText()));
        // Watched.
        row.itemView.findViewById(R.id.btnRead).performClick();
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.stream().allMatch(e -> e.watched));
        // Delete: the row goes, the folder and the DOWNLOAD entry follow.
        row.itemView.findViewById(R.id.btnDelete).performClick();
        // The file and the DOWNLOAD entry are removed in the background, so both are awaited.
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty() && !file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Settings "Delete watched downloads" on: playing episode 2 deletes the watched episode 1's file only. */
    @Test
    public void deleteWatchedDownloadsRemovesTheWatchedEpisodesFile() {
        Main main = startFromRoot();
        Detail downloading = openDetail(main, "Iron Petal Academy");
        downloading.startDownloads(Arrays.asList("Iron Petal Academy Episode 1", "Iron Petal Academy Episode 2", "Iron Petal Academy Episode 3"));
        File[] files = new File[3];
        // Episodes 1 to 3 map to files whose names have no spaces, under the title's folder.
        for (int i = 0; i < 3; i++) files[i] = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode" + (i + 1) + ".mp4");
        // Episodes 1 to 3 are the three oldest, at indexes 7, 6 and 5, hence subList(5, 8).
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.subList(5, 8).stream().allMatch(e -> e.state == 2));
        assertTrue(files[0].isFile() && files[1].isFile() && files[2].isFile());
        // Episode 1 tapped on the same Detail plays its stored file.
        RecyclerView downloaded = downloading.findViewById(R.id.lstDetail);
        // Position 8 is episode index 7, Episode 1, after the header.
        waitFor(() -> downloaded.findViewHolderForAdapterPosition(8) != null);
        ((EpisodeViewHolder) downloaded.findViewHolderForAdapterPosition(8)).row.performClick();
        Episode first = Robolectric.buildActivity(Episode.class, shadowOf(downloading).getNextStartedActivity()).setup().get();
        StyledPlayerView player = first.findViewById(R.id.player_view);
        waitFor(() -> player.getPlayer() != null && player.getPlayer().getCurrentMediaItem() != null);
        // Before the setting is turned on, playing Episode 1 uses its file and deletes nothing.
        assertEquals(files[0].getAbsolutePath(), player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        first.finish();

        // The settings row flips its switch, which shows on when the settings open again.
        main.onNavigationDrawerItemSelected(5, null);
        // More than 20 bound rows means the settings list has reached the rows used below.
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving for Downloads, waiting until the settings view is gone and opening it again
        // rebuilds the rows from stored values.
        main.onNavigationDrawerItemSelected(3, null);
        waitFor(() -> main.findViewById(R.id.listSetting) == null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        // Position 11 is the row tapped above.
        app.settings.SettingsViewHolder row = (app.settings.SettingsViewHolder) ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11);
        assertEquals(View.VISIBLE, row.switchButton.getVisibility());
        assertTrue(row.switchButton.isChecked());

        // Episode 1 from Detail opened again, then next to episode 2.
        Detail detail = openDetail(main, "Iron Petal Academy");
        // Opened again from the same Main, now with the setting on.
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitFor(() -> episodes.findViewHolderForAdapterPosition(8) != null);
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Opening Episode 1 marks it watched; its file stays until the player moves on.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(7).watched);
        // Next goes to Episode 2, index 6.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor(() -> !files[0].exists());
        // Only the watched episode's file goes; episodes 2 and 3 keep theirs.
        assertTrue(files[1].isFile() && files[2].isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        Main main = startFromRoot();
        // Three records stored directly without fetching; only Glass Harbor is unread.
        for (String title : new String[]{"Moonlit Ledger", "Glass Harbor", "Tidewater Relay"}) {
            AnimeItem item = new AnimeItem();
            item.title = title;
            item.url = AppConfig.siteUrl("vi", "") + "/anime/x";
            item.imageUrl = AppConfig.siteUrl("vi", "") + "/cover/glass-harbor.png";
            item.description = title;
            item.unread = title.equals("Glass Harbor");
            AnimeRepository.save(item);
        }
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Moonlit Ledger"));
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Tidewater Relay", "Glass Harbor"));

        // OTHER_SORT 1 gives the A-Z order asserted below.
        main.getSharedPreferences("AnimeVietInfo", 0).edit().putInt("OTHER_SORT", 1).commit();
        // Drawer position 1 is Favorites.
        main.onNavigationDrawerItemSelected(1, null);
        waitForRows(main, 3);
        assertEquals(Arrays.asList("Glass Harbor", "Moonlit Ledger", "Tidewater Relay"), titles(animeList(main)));
        // Only updated titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        // The update filter keeps only unread titles.
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Glass Harbor")));
        // Edit mode: remove the checked title.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_edit));
        // Waits until the single row is bound before it is checked.
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).container.performClick();
        // OK removes the checked row, Glass Harbor, from FAVORITES.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_ok));
        assertEquals(Arrays.asList("Moonlit Ledger", "Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));

        // Follow: unfollowing a row takes it off the list.
        main.onNavigationDrawerItemSelected(2, null);
        // Drawer position 2, Follow, shows the one followed title.
        waitForRows(main, 1);
        row(animeList(main), "Moonlit Ledger").itemView.findViewById(R.id.btnFollow).performClick();
        // Unfollowing from the row also empties FOLLOW.
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("FOLLOW").isEmpty());

        // Recent keeps the list order; clear empties it.
        main.onNavigationDrawerItemSelected(4, null);
        // Drawer position 4 is Recent.
        waitForRows(main, 2);
        // Shown in RECENT's stored order, not sorted.
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor"), titles(animeList(main)));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.recent, R.id.action_clear));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("RECENT").isEmpty());
    }

    @Test
    public void settingsRowsActOnTheSettings() {
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        // More than 20 bound rows means every row used below is laid out.
        waitFor(() -> rows.getChildCount() > 20);
        assertEquals(main.getString(R.string.menu_setting), main.getSupportActionBar().getTitle().toString());
        // Remove ads: billing answers unpaid, the price stays.
        rows.findViewHolderForAdapterPosition(14).itemView.performClick();
        // Tapping the purchase row leaves adsRemoved false.
        assertFalse(AppConfig.adsRemoved);
        // Notifications on: the update alarm is set.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        // The row is rebound and the looper idled so the view shows the off state before the tap.
        rows.getAdapter().notifyItemChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Turning notifications on schedules an alarm with AlarmManager.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Adult switch and start screen.
        boolean adult = AppConfig.getInstance().isAdultEnabled(main);
        // Row 6 flips the adult setting.
        rows.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(adult != AppConfig.getInstance().isAdultEnabled(main));
        android.widget.Spinner screens = ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(4)).spinner;
        // The spinner's listener is called directly with position 3, as a selection would call it.
        screens.getOnItemSelectedListener().onItemSelected(screens, screens, 3, 3);
        assertEquals(3, AppConfig.getInstance().getDefaultScreen(main));
        // Orientation: landscape is stored.
        app.settings.SettingsViewHolder orientation = (app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(3);
        // Checking the landscape segment stores orientation 6.
        orientation.segmentControl.check(R.id.btnLandscape);
        assertEquals(6, AppConfig.getInstance().getOrientation(main));
        // Block list: unchecking an entry unblocks it and the row shows the count left.
        AppConfig.getInstance().getDatabase(main).putList("BLOCK", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        // Row 12 opens a dialog listing the blocked titles; item 0 is Glass Harbor.
        rows.findViewHolderForAdapterPosition(12).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(block).clickOnItem(0);
        // OK saves what is left checked.
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Moonlit Ledger"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        shadowOf(Looper.getMainLooper()).idle();
        // The row's subtitle shows how many titles are left blocked.
        assertEquals("1", ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(12)).subtitle.getText().toString());
        // Clean (database row): the three options; "favorites" empties FAVORITES.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // Row 9 opens the clean dialog; item 2 empties FAVORITES in the background.
        rows.findViewHolderForAdapterPosition(9).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("FAVORITES").isEmpty());
        // Change source: RootInfo forgets the source and Root starts again.
        RecyclerView again = main.findViewById(R.id.listSetting);
        waitFor(() -> again.findViewHolderForAdapterPosition(1) != null);
        // Row 1 changes the source and asks for confirmation first.
        again.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        // Confirming clears ANIME-SOURCE in RootInfo and starts Root.
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInIsAStandInAndSyncWithoutABackupFails() {
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(5, null);
        // The settings view with its sync button is loaded in the background.
        waitFor(() -> main.findViewById(R.id.btnSync) != null);
        main.findViewById(R.id.sign_in_button).performClick();
        // Sign-in starts an activity for a result.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        main.findViewById(R.id.btnSync).performClick();
        // With no backup to read, sync ends in a dialog titled Sync Failed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sync Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void updateCheckMarksNewEpisodesAndNotifies() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Crimson Kitchen");
        // Favoriting stores Crimson Kitchen with its 20 episodes.
        detail.findViewById(R.id.btnFavorites).performClick();
        // The stored copy misses the newest episode.
        AnimeItem stored = AnimeRepository.find("Crimson Kitchen");
        // Dropping index 0, Episode 20, leaves one episode for the check to find.
        stored.episodes.remove(0);
        AnimeRepository.save(stored);

        // The alarm starts the check of this source's stored lists, which marks the title and posts a
        // notification opening Main, also while another source's screens are open: their stores stay named.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        // The receiver is called directly with the start action; it starts
        // NotificationIntentService, which Robolectric records without running.
        new NotificationEventReceiver().onReceive(main, new Intent(main, NotificationEventReceiver.class).setAction("com.calbeno.vi.ACTION_START_NOTIFICATION_SERVICE"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on this thread.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        // Read by store name, since prefsName now names another source's store.
        assertTrue(AnimeRepository.find("AnimeViet_preferences", "Crimson Kitchen").unread);
        assertEquals(20, AnimeRepository.find("AnimeViet_preferences", "Crimson Kitchen").episodes.size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted.
        assertEquals(1, shadowOf(notifications).size());
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // The notification opens Main with Notification-Flag set to true.
        assertTrue(open.getBooleanExtra("Notification-Flag", false));
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        // The check leaves the current store names as they were.
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        // The copy without Episode 20 is saved back and earlier notifications are cancelled, so
        // both results of the second run can be seen.
        AnimeRepository.save("AnimeViet_preferences", stored);
        notifications.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        assertEquals(20, AnimeRepository.find("AnimeViet_preferences", "Crimson Kitchen").episodes.size());
        // The stored copy is brought up to date, yet nothing is posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void commentsListTitlesWithCommentsAndCountThem() {
        // Opened on the comments row (a pending section replaces the start row): the notice count is
        // fetched once at start on the shared pool, and the home list empties the pool's queue when it
        // opens, so on a loaded machine a count submitted just then was dropped.
        AppConfig.pendingSection = 6;
        // Main opens on the comments row, drawer position 6, because of pendingSection.
        Main main = startFromRoot();
        // Only Paper Lantern Road has a comment on the stand-in; its row shows the text.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).equals(Collections.singletonList("Paper Lantern Road")));
        // noticeView shows the comment's text.
        waitFor(() -> "New episodes every week.".contentEquals(row(animeList(main), "Paper Lantern Road").noticeView.getText()));
        assertEquals(main.getString(R.string.menu_comment), main.getSupportActionBar().getTitle().toString());
        // The stand-in has one notice for every app: the comment row's badge shows 1.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The badge of drawer position 6 is awaited for both its text and its visibility, since
        // the count arrives from a background load.
        waitFor(() -> {
            RecyclerView.ViewHolder comment = drawer.findViewHolderForAdapterPosition(6);
            return comment != null && "1".equals(((DrawerViewHolder) comment).badgeView.getText().toString())
                    && ((DrawerViewHolder) comment).badgeView.getVisibility() == View.VISIBLE;
        });
    }
}
