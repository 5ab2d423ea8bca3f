/*
 * Drives the German source's screens end to end under Robolectric against a local SiteServer: each
 * test goes through Root to Main, then into Detail, Episode, Search, SearchByAuthor, the drawer
 * sections or the update service. setUp resets the static AppConfig fields that carry over from
 * earlier tests, and startFromRoot clears RootInfo so Root offers its source list and the German
 * row can be picked. Background tasks post their results to the main looper, so each check after
 * an action goes through waitFor, which moves the looper's clock until the condition holds.
 * Downloads land in a fresh TemporaryFolder that startFromRoot sets as AppConfig.storePath.
 */
package com.calbeno.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import com.calbeno.de.activity.Detail;
import com.calbeno.de.activity.Episode;
import com.calbeno.de.activity.Main;
import com.calbeno.de.activity.Search;
import com.calbeno.de.activity.SearchByAuthor;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.calbeno.de.common.AnimeUpdateService;
import com.calbeno.de.notifications.NotificationEventReceiver;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;
import app.settings.EpisodeViewHolder;
import site.SiteServer;

/**
 * The jobs of the German source, from Root against the site stand-in. The screen is tall so that
 * every row of a list is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class GermanSourceTest {
    /**
     * Started before the first test and stopped after the last; setUp points calbeno.server at its
     * url() for every test.
     */
    private static SiteServer site;

    /**
     * A new folder per test, so a file or folder checked in one test cannot be left over from
     * another.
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
        // Cleared so that picking a row in Root is what sets the source; the first test asserts it
        // becomes "de".
        AppConfig.animeSource = null;
        AppConfig.typeFilter = "";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // Reset to 0; the settings test expects 0 after Main is recreated for a theme change.
        AppConfig.pendingSection = 0;
        // The drawer stays closed, so Main's options menu and title are in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Each round advances the main looper 20 ms and runs what is due, tests the condition, then
     * sleeps 20 ms of real time so background threads can post; after 60 s of wall time it fails.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so work posted for later runs (ExoPlayer's playback loop, every 10 ms).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Titles of the bound anime rows. */
    static List<String> titles(RecyclerView list) {
        // Only rows attached as children are read, which is why the class asks for a 4000dp tall
        // screen; holders of other types, or with no title view, are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Root, pick German, Main opens on Home (the latest episodes). */
    private Main startFromRoot() {
        // Cleared so Root shows its list of sources and does not reuse a source chosen in an
        // earlier test.
        context.getSharedPreferences("RootInfo", 0).edit().clear().commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) shadowOf(root).getContentView();
        // Item 1 of Root's list is German; the first test checks that animeSource is "de"
        // afterwards.
        shadowOf(sources).performItemClick(1);
        // Takes the intent Root started, which must be for Main, and builds Main from it, so Main
        // receives whatever extras Root put in.
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Set once Main is up; every download file this class checks is resolved under
        // tmp.getRoot().
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
        return main;
    }

    private static RecyclerView animeList(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /**
     * Inflates the menu resource into a throwaway PopupMenu to get a real MenuItem with that id,
     * which is handed straight to the activity's handlers without opening a menu.
     */
    private static MenuItem menuItem(Context context, int menu, int id) {
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    private void waitForRows(Main main, int rows) {
        // The null check covers the moment a section swaps its list view; rows counts bound
        // titles, not adapter items.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).size() >= rows);
    }

    /** Calls the scroll listeners as the list does when it stops at its end. */
    static void scrolledToEnd(RecyclerView list) throws Exception {
        // The list's private listener list is read by reflection and copied, so a listener that
        // changes the list while it is being called does not break the loop. The list is not
        // actually moved; the listeners see SCROLL_STATE_IDLE with the rows that are already
        // bound.
        Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    @Test
    public void homeShowsLatestEpisodesThenDrawerFiltersSortAndPaging() throws Exception {
        Main main = startFromRoot();
        // Picking German in Root sets both the source code and the name of its info preferences.
        assertEquals("de", AppConfig.animeSource);
        assertEquals("AnimeGermanInfo", AppConfig.infoPrefsName);
        waitForRows(main, 3);
        List<String> latest = titles(animeList(main));
        assertEquals("Paper Lantern Road", latest.get(0));
        assertEquals(latest.size(), latest.stream().distinct().count());
        AnimeViewHolder first = (AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0);
        // The row text comes from the latest page's "Paper Lantern Road – Episode 12", cut down to
        // "Episode 12".
        assertEquals("Episode 12", first.episodeView.getText().toString());

        // Drawer rows after the 7 sections: type header 7, types 8-10, status header 11, 12-13,
        // genre header 14, genres 15-24.
        main.onDrawerItemSelected(9, new String[]{"Film", "movie"});
        waitFor(() -> titles(animeList(main)).contains("Glass Harbor"));
        assertEquals(Arrays.asList("Glass Harbor", "Last Train to Aster"), titles(animeList(main)));
        assertEquals("Film", main.getSupportActionBar().getTitle().toString());
        main.onDrawerItemSelected(13, new String[]{"Laufend", "ongoing"});
        waitFor(() -> titles(animeList(main)).contains("Crimson Kitchen"));
        // Selecting the ongoing status drops Glass Harbor, one of the two titles under "Film".
        assertFalse(titles(animeList(main)).contains("Glass Harbor"));
        main.onDrawerItemSelected(17, new String[]{"Komödie", "comedy"});
        waitFor(() -> titles(animeList(main)).contains("Brass and Bramble"));
        assertEquals(Arrays.asList("Seventh Period Club", "Crimson Kitchen", "Brass and Bramble"), titles(animeList(main)));

        // Sort A-Z from the menu, then the next page at the end of the list.
        main.onDrawerItemSelected(0, null);
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortAlpha));
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // After one page the adapter has one more item than the 8 bound titles; after the
        // end-of-list call the next page brings it to 12 items and 12 titles.
        assertEquals(9, list.getAdapter().getItemCount());
        scrolledToEnd(list);
        waitForRows(main, 12);
        assertEquals(12, list.getAdapter().getItemCount());
        List<String> sorted = titles(list);
        List<String> expected = new ArrayList<>(sorted);
        // The expected order compares without regard to case, like the fetcher's name sort.
        Collections.sort(expected, String::compareToIgnoreCase);
        assertEquals(expected, sorted);

        // A row's block button: the title stays out of Home when it loads again.
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Collections.singletonList("Brass and Bramble"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        main.onDrawerItemSelected(0, null);
        // Waits for a new list object, so rows of the old list, which still shows the blocked
        // title, are not read.
        waitFor(() -> animeList(main) != null && animeList(main) != list && titles(animeList(main)).size() >= 7);
        assertFalse(titles(animeList(main)).contains("Brass and Bramble"));
    }

    @Test
    public void searchFiltersTheWholeCatalogue() {
        Main main = startFromRoot();
        // The search action starts Search; its intent is taken and built here because Robolectric
        // does not launch it.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // Search loads the whole catalogue first; all 12 titles are in before filtering.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Upper-case "GLASS" still matches Glass Harbor, so the filter ignores case; an empty
        // query brings back all 12.
        search.onQueryTextChange("GLASS");
        assertEquals(1, list.getAdapter().getItemCount());
        search.onQueryTextChange("");
        assertEquals(12, list.getAdapter().getItemCount());
    }

    private Detail openDetail(Main main, String title) {
        // ANIME_SORT is stored before Home reloads, so the list is read with that sort; the
        // requested title must be among the bound rows, or the assertTrue below fails.
        main.getSharedPreferences("AnimeGermanInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onDrawerItemSelected(0, null);
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        int row = titles(list).indexOf(title);
        assertTrue(row >= 0);
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(row)).contentLayout.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, AppConfig.selectedItem.title);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Item 0 is the header, so more than one item means the episodes have arrived.
        waitFor(() -> episodes.getAdapter().getItemCount() > 1);
        return detail;
    }

    /** Home row -> Detail: episodes, favorite, follow, author -> SearchByAuthor (paged). */
    @Test
    public void detailShowsEpisodesKeepsFavoritesAndFollowsAndOpensTheAuthor() {
        Detail detail = openDetail(startFromRoot(), "Paper Lantern Road");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Header row + 12 episodes.
        assertEquals(13, episodes.getAdapter().getItemCount());
        // Each button writes its list at once; favoriting also stores the title with its 12
        // episodes in AnimeRepository.
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FOLLOW"));
        assertEquals(12, AnimeRepository.find("Paper Lantern Road").episodes.size());
        // A second click on favorites takes the title off the list again.
        detail.findViewById(R.id.btnFavorites).performClick();
        assertTrue(AppConfig.getInstance().getDatabase(detail).getList("FAVORITES").isEmpty());

        // The author row sets AppConfig.authorName from the detail page and starts SearchByAuthor.
        detail.findViewById(R.id.de_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(list));
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(0);
        // Rows of the author's list come from catalogue pages, so they show "Episode: 12" and not
        // the latest page's "Episode 12".
        assertEquals("Episode: 12", row.episodeView.getText().toString());
        // The row opens Detail with the title's page on the site.
        row.contentLayout.performClick();
        // The click sets selectedItem with the title's page under the /de base before starting
        // Detail.
        assertEquals(AnimeInfoFetcher.baseUrl + "/anime/paper-lantern-road", AppConfig.selectedItem.url);
        assertEquals(Detail.class.getName(), shadowOf(byAuthor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodePlaysTheStreamFromTheCrawlerAndMovesBetweenEpisodes() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Waits for row 2 to be bound; the header takes row 0.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(2) != null);
        // Row 2 = the second newest episode (Episode 7 of 8).
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(2)).row.performClick();
        // Opening an episode adds its title to RECENT.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("RECENT"));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Adapter row 2 minus the header is episode index 1; with 8 episodes newest first, index 0
        // is episode 8 and index 1 is episode 7.
        assertEquals(1, intent.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, intent).setup().get();
        // The crawler's servers are stored with the episode: the direct video first, the player page next.
        String page = AnimeInfoFetcher.baseUrl + "/anime/iron-petal-academy/7";
        // The episode's stored source list grows to one entry once the crawler's result has been
        // saved.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.size() == 1);
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/iron-petal-academy-7.mp4",
                page + "->" + AnimeInfoFetcher.baseUrl + "/embed/iron-petal-academy/7"),
                AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.get(0).links);
        // The player takes the direct video first; ExoPlayer can't play it here, so the next server,
        // the player page, opens in the web player.
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        // Waits until the web player is visible and has loaded the embed page for episode 7, that
        // is, until the second link has been taken.
        waitFor(() -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/embed/iron-petal-academy/7"));
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.get(1).watched);
        // The button shows the episode number over the episode count, "7/8".
        assertEquals("7/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());

        // Next = the newer episode (index 0), the newest: next is then disabled.
        episode.findViewById(R.id.exo_next2).performClick();
        // Next moves to index 0, episode 8, whose sources are then crawled and stored.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(0).sources.size() == 1);
        // Index 0 is the newest episode, so there is no next one and the button is disabled.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());
        // Previous updates the name at once, without waiting for the crawl.
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());

        // Quality, buffer, lock and the Cast button.
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // Item 3 of the dialog stores the quality at index 3 of AppConfig.qualityOptions.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(AppConfig.qualityOptions[3], AppConfig.getInstance().getQuality(episode));
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Item 5 of the buffer dialog stores 30 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(30, AppConfig.getInstance().getBufferSeconds(episode));
        // Locking is checked only as a change of the stored orientation from its value before the
        // click.
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        assertNotNull(episode.findViewById(R.id.btnCast));
    }

    @Test
    public void downloadRunsAndIsManagedInDownloads() {
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        // Downloads are started by episode title.
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        // Downloads are kept under the title and file name without spaces.
        File file = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        // Index 7 of 8 newest first is episode 1; state 2 marks it done.
        waitFor(() -> file.isFile() && AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        // A title with a download is added to the DOWNLOAD list.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("DOWNLOAD"));
        // Queued again with its file gone: start fetches it anew.
        AnimeItem stored = AnimeRepository.find("Iron Petal Academy");
        // The episode is queued again and its file deleted; the size text of the full file is
        // taken first to compare with the row later.
        stored.episodes.get(7).state = 1;
        AnimeRepository.save(stored);
        String size = app.settings.FileUtils.formatSize(file.length());
        assertTrue(file.delete());

        // A new Main is built; startFromRoot sets storePath to the same tmp folder again.
        Main main = startFromRoot();
        // Section 3 is the downloads list, which has one row for the title.
        main.onDrawerItemSelected(3, null);
        waitForRows(main, 1);
        RecyclerView list = animeList(main);
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Iron Petal Academy", row.titleText.getText().toString());
        // With the file gone, the row shows the size formatted from 0 bytes.
        waitFor(() -> app.settings.FileUtils.formatSize(0).contentEquals(row.sizeText.getText()));
        // Start and pause flip the play button's tag.
        row.playButton.performClick();
        // The first click starts the job and the tag is no longer 0; the second pauses it and sets
        // the tag back to 0.
        assertFalse(row.playButton.getTag().equals(0));
        row.playButton.performClick();
        assertEquals(0, row.playButton.getTag());
        // Started again, the open row follows the job to the file's size.
        row.playButton.performClick();
        // After the third click the row is re-read on each round, since rebinding can give
        // position 0 a new holder; it must show the full size and "1/1".
        waitFor(() -> file.isFile() && !AnimeRepository.find("Iron Petal Academy").downloading
                && size.contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).sizeText.getText())
                && "1/1".contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).progressView.getText()));
        ((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.btnDelete).performClick();
        // Delete empties DOWNLOAD and the adapter, and the title's folder is removed afterwards,
        // so that wait comes last.
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> !file.getParentFile().exists());
    }

    @Test
    public void downloadsEditModeRemovesTheStoredFolderOfTheTickedTitle() throws Exception {
        Main main = startFromRoot();
        // Glass Harbor is stored under GlassHarbor, like the download folders above; the second
        // title has no letters that a folder name keeps.
        AppConfig.getInstance().getDatabase(main).putList("DOWNLOAD", Arrays.asList("Glass Harbor", "ガラスの港"));
        File file = new File(tmp.getRoot(), "GlassHarbor/GlassHarborEpisode1.mp4");
        // The folder and a file are made by hand; no download runs in this test.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        main.onDrawerItemSelected(3, null);
        waitForRows(main, 2);
        // A title whose every letter a folder name drops deletes no other title's folder.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_edit));
        // The second title's row is looked up by text, since its position depends on the list's
        // order.
        int named = titles(animeList(main)).indexOf("ガラスの港");
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(named) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(named)).container.performClick();
        // OK removes the ticked title from DOWNLOAD; Glass Harbor's file is still there
        // afterwards, so no folder of another title was deleted.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_ok));
        assertEquals(Collections.singletonList("Glass Harbor"), AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD"));
        assertTrue(file.exists());
        // The list is rebuilt with one row before the edit mode is opened again for Glass Harbor.
        waitFor(() -> titles(animeList(main)).size() == 1);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_edit));
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).container.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.download, R.id.action_ok));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        // Ticking the only title left removes its folder.
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void deleteWatchedDownloadsRemovesThePlayedEpisodesFileWhenTheNextPlays() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Iron Petal Academy");
        // Episodes 1 and 2 are both fetched before the setting is turned on, so each has a file to
        // watch.
        detail.startDownloads(Arrays.asList("Iron Petal Academy Episode 1", "Iron Petal Academy Episode 2"));
        File first = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        File second = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode2.mp4");
        waitFor(() -> first.isFile() && second.isFile() && !AnimeRepository.find("Iron Petal Academy").downloading);

        // Section 5 is the settings list; more than 20 bound rows means row 11 is there to click.
        main.onDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        waitFor(() -> rows.getChildCount() > 20);
        // Row 11 turns on deleting watched downloads, as the test name says.
        rows.findViewHolderForAdapterPosition(11).itemView.performClick();
        // Leaving the settings and coming back builds a new list; its row 11 switch still reads
        // on, so the click was stored.
        main.onDrawerItemSelected(0, null);
        main.onDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != rows && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        assertTrue(((app.settings.SettingsViewHolder) ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11)).switchButton.isChecked());

        // Header, then newest first: row 8 is episode 1; next plays episode 2.
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        // The episode opens from the intent Detail started, once the player has been set up.
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor(() -> ((com.google.android.exoplayer2.ui.StyledPlayerView) episode.findViewById(R.id.player_view)).getPlayer() != null);
        // Next plays episode 2; episode 1's file is then deleted and episode 2's kept.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor(() -> !first.exists());
        assertTrue(second.isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        Main main = startFromRoot();
        for (String title : new String[]{"Moonlit Ledger", "Glass Harbor", "Tidewater Relay"}) {
            AnimeItem item = new AnimeItem();
            item.title = title;
            item.url = AnimeInfoFetcher.baseUrl + "/anime/x";
            // Only Glass Harbor is saved as unread, so the updated-only view shows just that
            // title.
            item.unread = title.equals("Glass Harbor");
            AnimeRepository.save(item);
        }
        // FAVORITES is stored in the order ML, GH, TR.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Tidewater Relay", "Glass Harbor"));

        // OTHER_SORT is stored before section 1, favorites, loads, so the list shows Glass Harbor,
        // Moonlit Ledger, Tidewater Relay.
        main.getSharedPreferences("AnimeGermanInfo", 0).edit().putInt("OTHER_SORT", 1).commit();
        main.onDrawerItemSelected(1, null);
        waitForRows(main, 3);
        assertEquals(Arrays.asList("Glass Harbor", "Moonlit Ledger", "Tidewater Relay"), titles(animeList(main)));
        // Only updated titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Glass Harbor")));
        // Edit mode: remove the checked title.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_edit));
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_ok));
        assertEquals(Arrays.asList("Moonlit Ledger", "Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));

        // Recent keeps the list order; clear empties it.
        main.onDrawerItemSelected(4, null);
        waitForRows(main, 2);
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor"), titles(animeList(main)));
        // Clear empties RECENT with no wait.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.recent, R.id.action_clear));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("RECENT").isEmpty());

        // Section 2 is the follow list, known here by its action bar title.
        main.onDrawerItemSelected(2, null);
        waitFor(() -> main.getSupportActionBar().getTitle().toString().equals(main.getString(R.string.menu_follow)));
    }

    @Test
    public void settingsRowsActOnTheSettings() {
        Main main = startFromRoot();
        main.onDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        waitFor(() -> rows.getChildCount() > 20);
        // Remove ads: billing answers unpaid.
        rows.findViewHolderForAdapterPosition(14).itemView.performClick();
        assertFalse(AppConfig.adsRemoved);
        // Notifications on: the update alarm is set.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        rows.getAdapter().notifyItemChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(7)).switchButton.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Turning notifications on schedules the update alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Orientation, start screen and adult rows write the app-wide settings.
        app.settings.SettingsViewHolder orientation = (app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(3);
        // Row 3's landscape choice stores the sensor-landscape orientation.
        orientation.segmentControl.check(R.id.btnLandscape);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));
        android.widget.Spinner screens = ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(4)).spinner;
        // The listener is called directly with position 2, which becomes the stored default
        // screen.
        screens.getOnItemSelectedListener().onItemSelected(screens, new View(main), 2, 2);
        assertEquals(2, AppConfig.getInstance().getDefaultScreen(main));
        // Row 6 turns the adult setting on.
        rows.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));
        // Block list: an unchecked title is unblocked and the row shows the count left.
        AppConfig.getInstance().getDatabase(main).putList("BLOCK", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        // Row 12 opens the block list dialog; item 0 is unticked and OK leaves only Moonlit
        // Ledger.
        rows.findViewHolderForAdapterPosition(12).itemView.performClick();
        android.app.AlertDialog blockDialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(blockDialog).clickOnItem(0);
        blockDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Moonlit Ledger"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        // Sign-in is a stand-in: the button asks the sign-in screen for a result.
        main.findViewById(R.id.sign_in_button).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        // Change source: RootInfo forgets the source and Root starts again.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clean: "favorites" empties FAVORITES.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // Row 9 opens the clean dialog; item 2 is "favorites".
        rows.findViewHolderForAdapterPosition(9).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("FAVORITES").isEmpty());
        // Theme: Main is recreated and opens the settings again.
        android.widget.Spinner themes = ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(5)).spinner;
        // Row 5's spinner is called with position 1; the theme index is stored, and the recreate
        // runs once the looper is idled.
        themes.getOnItemSelectedListener().onItemSelected(themes, new View(main), 1, 1);
        assertEquals(1, AppConfig.getInstance().getThemeIndex(main));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppConfig.pendingSection);
        // The recreated Main is the current activity and opens the settings list again.
        Main recreated = (Main) AppConfig.getInstance().getCurrentActivity();
        waitFor(() -> recreated.findViewById(R.id.listSetting) != null);
    }

    @Test
    public void updateCheckMarksNewEpisodesAndTheAlarmStartsIt() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Crimson Kitchen");
        // Favoriting stores the title with all its episodes in AnimeRepository.
        detail.findViewById(R.id.btnFavorites).performClick();
        // The stored copy misses the newest episode.
        AnimeItem stored = AnimeRepository.find("Crimson Kitchen");
        // The stored copy loses its newest episode, so the check has one new episode to find.
        stored.episodes.remove(0);
        AnimeRepository.save(stored);

        // Glass Harbor has no stored copy; the check looks it up and stores it, with no
        // notification for it.
        Intent check = new Intent(context, AnimeUpdateService.class);
        check.putStringArrayListExtra("FAVORITES", new ArrayList<>(Arrays.asList("Crimson Kitchen", "Glass Harbor")));
        Robolectric.buildService(AnimeUpdateService.class, check).create().startCommand(0, 1);
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted, for Crimson Kitchen, with the title after "Episode: ".
        waitFor(() -> shadowOf(notifications).size() == 1);
        android.app.Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Episode: Crimson Kitchen", shadowOf(posted).getContentText().toString());
        // The notification opens Main with Notification-Flag set.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("Notification-Flag", false));
        assertTrue(AnimeRepository.hasUpdate("Crimson Kitchen"));
        // The check stores the 20 episodes it read and marks the title updated.
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        // Not stored before: looked up and stored, not counted.
        assertTrue(AnimeRepository.exists("Glass Harbor"));

        // The alarm Main scheduled fires while another source's screens are open: their stores stay named.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Takes the intent inside the alarm that Main scheduled, to fire it by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        stored = AnimeRepository.find("Crimson Kitchen");
        stored.episodes.remove(0);
        AnimeRepository.save(stored);
        notifications.cancelAll();
        // Another source's names are put in the static fields, as if that source's screens were
        // open.
        AppConfig.prefsName = "AnimeSpanish_preferences";
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        // The receiver starts the service with FAVORITES read from the German store: only Crimson
        // Kitchen, since Glass Harbor was never favorited.
        new NotificationEventReceiver().onReceive(context, fired);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(Collections.singletonList("Crimson Kitchen"), service.getStringArrayListExtra("FAVORITES"));
        Robolectric.buildService(AnimeUpdateService.class, service).create().startCommand(0, 2);
        // The store is named explicitly, since prefsName now names another source's store.
        waitFor(() -> shadowOf(notifications).size() == 1 && AnimeRepository.find("AnimeGerman_preferences", "Crimson Kitchen").episodes.size() == 20);
        assertEquals("Episode: Crimson Kitchen", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // The check leaves both static names as it found them.
        assertEquals("AnimeSpanish_preferences", AppConfig.prefsName);
        assertEquals("AnimeSpanishInfo", AppConfig.infoPrefsName);

        // Notifications off (Main then runs the check at its start): the title is updated, nothing is posted.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        notifications.cancelAll();
        stored = AnimeRepository.find("AnimeGerman_preferences", "Crimson Kitchen");
        stored.episodes.remove(0);
        AnimeRepository.save("AnimeGerman_preferences", stored);
        // Starting from Root again makes Main start the check service, which is then run by hand.
        startFromRoot();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent atStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnimeUpdateService.class.getName(), atStart.getComponent().getClassName());
        AnimeUpdateService quiet = Robolectric.buildService(AnimeUpdateService.class, atStart).create().startCommand(0, 2).get();
        // The service stops itself; the title is back to 20 episodes and nothing was posted.
        waitFor(() -> shadowOf(quiet).isStoppedBySelf());
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void drawerListsTheFilterSectionsAndCommentsShowTheBoardWithItsCount() {
        Main main = startFromRoot();
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer);
        // 7 sections, then type (3), status (2) and genre (10) rows, each section under a header.
        assertEquals(25, drawer.getAdapter().getItemCount());
        // The app server has one notice for AnimeGerman: the comment row's badge.
        waitFor(() -> {
            // Row 6 is the comment section; its badge shows the server's one notice.
            app.settings.DrawerViewHolder row = (app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6);
            return row != null && row.badgeView.getVisibility() == View.VISIBLE && row.badgeView.getText().toString().equals("1");
        });
        // Row 8 is the first type row, right after the type header at 7.
        assertEquals("Serie", ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(8)).titleView.getText().toString());

        // The list of the comment section holds Paper Lantern Road with the notice text on its
        // row.
        main.onDrawerItemSelected(6, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView comments = animeList(main);
        waitFor(() -> titles(comments).equals(Collections.singletonList("Paper Lantern Road")));
        waitFor(() -> "New episodes every week.".contentEquals(((AnimeViewHolder) comments.findViewHolderForAdapterPosition(0)).noticeView.getText()));
        assertEquals(main.getString(R.string.menu_comment), main.getSupportActionBar().getTitle().toString());
    }
}
