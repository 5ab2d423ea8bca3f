/*
 * Drives the Russian source end to end under Robolectric, with a SiteServer that all tests share,
 * started once for the class. Each test picks Russian in Root, then builds Main, Detail, Search,
 * SearchByAuthor, Episode and the update services itself from the intents each screen starts, and
 * checks rows, stored lists, files and notifications. setUp passes the server's url through the
 * calbeno.server system property and resets the AppConfig statics that tests change, because
 * AppConfig and AnimeRepository keep their state across screens and tests. Background work is
 * never awaited directly: waitFor advances the main looper's clock and sleeps until a condition
 * holds.
 */
package com.calbeno.ru;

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
import com.calbeno.ru.activity.Detail;
import com.calbeno.ru.activity.Episode;
import com.calbeno.ru.activity.Main;
import com.calbeno.ru.activity.Search;
import com.calbeno.ru.activity.SearchByAuthor;
import com.calbeno.ru.common.AnimeUpdateService;
import com.calbeno.ru.notifications.NotificationEventReceiver;
import com.calbeno.ru.notifications.NotificationIntentService;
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
 * The jobs of the Russian source, from Root against the site stand-in. The screen is tall so that
 * every row of a list is bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class RussianSourceTest {
    /**
     * Static because JUnit runs startSite and stopSite once for the whole class, so every test
     * talks to the same running server.
     */
    private static SiteServer site;

    /**
     * A new folder for each test; startFromRoot points AppConfig.storePath at it, and the download
     * checks rebuild file paths under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application, set in setUp; used for shared preferences, services and the
     * notification manager outside any one activity.
     */
    private Context context;

    @BeforeClass
    public static void startSite() throws Exception {
        // Runs before any test's setUp, which reads site.url().
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        // Runs after the last test, so a stopped server is never seen by any test.
        site.stop();
    }

    @Before
    public void setUp() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Set before any screen is built, so the app's requests go to this class's server from the
        // first load on.
        System.setProperty("calbeno.server", site.url());
        com.calbeno.Stability.settleBackground();
        // The application context, not an activity, so preferences cleared or written through it
        // are shared by every screen built later.
        context = RuntimeEnvironment.getApplication();
        // Cleared so the "ru" that the first test reads back can only have come from the Root
        // click.
        AppConfig.animeSource = null;
        // The drawer's status and genre rows change these filters; they are emptied here, or a
        // filter from one test would carry into the next.
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // The theme change in the settings test leaves this at 0 after recreating Main; it is
        // reset so every test starts with the same section.
        AppConfig.pendingSection = 0;
        // The drawer stays closed, so Main's options menu and title are in place.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Polls a condition for up to a minute. Each round first runs the main looper with its clock
     * moved 20 ms, so posted and delayed UI work runs, then checks the condition, then sleeps 20
     * ms of real time so the app's network and download threads move on. A condition already true
     * still costs one idle round before it returns.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000; // a ceiling for a loaded machine; met conditions return at once
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so work posted for later runs (ExoPlayer's playback loop, every 10 ms).
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Returns as soon as the condition holds, so a fast run never waits for the ceiling.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns the interruption into an unchecked error, so BooleanSupplier callers need
                // no throws clause.
                throw new RuntimeException(e);
            }
        }
        // Reached only after 60 s of failed checks; the test stops here with this message.
        fail("timed out");
    }

    /** Titles of the bound anime rows. */
    static List<String> titles(RecyclerView list) {
        // Reads only the children the list has laid out, not the adapter, which is why the class's
        // screen is 4000dp tall.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Skips rows of other holder types and anime rows with no title view, so only titled
            // anime rows are counted.
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Root, pick Russian, Main opens on Home (the latest episodes). */
    private Main startFromRoot() {
        // Clears RootInfo, where the chosen source is kept under ANIME-SOURCE (the settings test
        // reads that key), so each test chooses the source afresh in Root.
        context.getSharedPreferences("RootInfo", 0).edit().clear().commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // Root's whole content view is its ListView of sources.
        ListView sources = (ListView) shadowOf(root).getContentView();
        // Row 9 is the one that sets AppConfig.animeSource to "ru", as the first test asserts;
        // Vietnamese is row 12 in the cross-source test.
        shadowOf(sources).performItemClick(9);
        // Root starts Main through an intent rather than building it, so the test takes the next
        // started intent and builds Main from it, extras included.
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Set only after Main is built, so downloads started from here on are written under this
        // test's temporary folder.
        AppConfig.storePath = tmp.getRoot().getAbsolutePath();
        return main;
    }

    private static RecyclerView animeList(Main main) {
        // Null until the section showing the list is in place, which is why waitForRows checks for
        // null first.
        return main.findViewById(R.id.animeList);
    }

    private static MenuItem menuItem(Context context, int menu, int id) {
        // A PopupMenu over a throwaway view gives real MenuItem objects with the menu's ids, which
        // the tests pass straight to Main's menu handlers.
        PopupMenu popup = new PopupMenu(context, new View(context));
        popup.inflate(menu);
        return popup.getMenu().findItem(id);
    }

    private void waitForRows(Main main, int rows) {
        // At least rows titled rows, not exactly, since a later page may already be bound when the
        // condition is checked.
        waitFor(() -> animeList(main) != null && titles(animeList(main)).size() >= rows);
    }

    private static AnimeViewHolder row(RecyclerView list, String title) {
        // The index in the titles list is used as a child index, so it points at the right row
        // only while every child before the row is a titled anime row.
        int position = titles(list).indexOf(title);
        // Fails with the missing title as the message instead of a lookup with index -1.
        assertTrue(title, position >= 0);
        return (AnimeViewHolder) list.getChildViewHolder(list.getChildAt(position));
    }

    /**
     * A finger down and up in the middle of the row, as the list's item touch listeners see it
     * (handed to the list's intercept step directly: the swipe row stand-in starts its drag on the
     * finger going down and keeps the list from seeing the finger going up).
     */
    static void tap(RecyclerView list, View row) {
        // The centre of the row in the list's coordinates; getX and getY are relative to the
        // parent, so the events land inside the row.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Both events use now as the down time; the up event is 50 ms later at the same point, so
        // the listeners see a tap and not a move.
        list.onInterceptTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Fed to onInterceptTouchEvent rather than dispatched, so the row's own handling of the
        // down event cannot keep the up event from the list's listeners.
        list.onInterceptTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Calls the scroll listeners as the list does when it stops at its end. */
    static void scrolledToEnd(RecyclerView list) throws Exception {
        // mScrollListeners is RecyclerView's private list of scroll listeners; reflection calls
        // them without running a real fling to the end.
        Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        // Iterates a copy, so a listener that adds or removes listeners while it runs does not
        // break the loop with a ConcurrentModificationException.
        for (Object listener : new ArrayList<>((List<?>) f.get(list))) {
            ((RecyclerView.OnScrollListener) listener).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Home loads first, then a status row and a genre row filter the catalogue, then section 0
     * with the A-Z sort loads a second page when the list reports it reached its end.
     */
    @Test
    public void homeShowsLatestEpisodesThenDrawerFiltersSortAndPaging() throws Exception {
        Main main = startFromRoot();
        assertEquals("ru", AppConfig.animeSource);
        // Root's choice also picks the source's preference file, which the repository and stored
        // lists use.
        assertEquals("AnimeRussian_preferences", AppConfig.prefsName);
        waitForRows(main, 3);
        List<String> latest = titles(animeList(main));
        assertEquals("Paper Lantern Road", latest.get(0));
        // The latest list holds each title once: the distinct count equals the row count.
        assertEquals(latest.size(), latest.stream().distinct().count());
        // Home rows show the newest episode's name, unlike catalogue rows, which show a count.
        assertEquals("Episode 12", row(animeList(main), "Paper Lantern Road").episodeView.getText().toString());
        assertEquals(main.getString(R.string.menu_home), main.getSupportActionBar().getTitle().toString());

        // Drawer rows after the 7 sections: status header 7, statuses 8-10, genre header 11,
        // genres 12-21.
        main.onNavigationDrawerItemSelected(9, new String[]{"Вышел", "completed"});
        // Row 9 is the second status row (statuses are rows 8 to 10); the array carries the label
        // shown as the title and the key sent to the site.
        waitFor(() -> titles(animeList(main)).contains("Glass Harbor"));
        assertFalse(titles(animeList(main)).contains("Crimson Kitchen"));
        assertEquals("Вышел", main.getSupportActionBar().getTitle().toString());
        // Row 14 is the third genre row (genres start at 12); this genre filter replaces the
        // status filter, as the exact list below shows.
        main.onNavigationDrawerItemSelected(14, new String[]{"Комедия", "comedy"});
        waitFor(() -> titles(animeList(main)).contains("Brass and Bramble"));
        // The comedy filter gives exactly these three titles, in the site's order.
        assertEquals(Arrays.asList("Seventh Period Club", "Crimson Kitchen", "Brass and Bramble"), titles(animeList(main)));
        // A catalogue row shows its episode count.
        assertEquals("Episode: 20", row(animeList(main), "Crimson Kitchen").episodeView.getText().toString());

        // Sort A-Z from the menu, then the next page at the end of the list.
        main.onNavigationDrawerItemSelected(0, null);
        // Section 0 is selected first so the sort applies to the catalogue without a status or
        // genre filter.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.sortAlpha));
        waitForRows(main, 8);
        RecyclerView list = animeList(main);
        // One item more than the 8 titled rows: the adapter holds an extra item that titles does
        // not count while more pages remain.
        assertEquals(9, list.getAdapter().getItemCount());
        // The IDLE state at the end of the list is what asks for the next page.
        scrolledToEnd(list);
        waitForRows(main, 12);
        // 12 items with 12 titled rows: once the last page is in, the extra item is gone.
        assertEquals(12, list.getAdapter().getItemCount());
        List<String> sorted = titles(list);
        List<String> expected = new ArrayList<>(sorted);
        // Case-insensitive order, so the check holds whatever case the titles start with.
        Collections.sort(expected, String::compareToIgnoreCase);
        assertEquals(expected, sorted);
    }

    @Test
    public void searchFiltersTheWholeCatalogue() {
        Main main = startFromRoot();
        // The search menu item starts Search; the intent is built into an activity here because
        // Robolectric does not start it.
        main.onOptionsItemSelected(menuItem(main, R.menu.main_id, R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // 12 items are the whole catalogue, the same count that the paging check reaches, so the
        // search starts unfiltered.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Called directly as the search view would; "GLASS" in capitals still finds Glass Harbor,
        // so matching ignores case.
        search.onQueryTextChange("GLASS");
        assertEquals(1, list.getAdapter().getItemCount());
        // The row opens Detail with the title.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the one filtered row is laid out and its holder can be
        // found at position 0.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Glass Harbor", AppConfig.selectedItem.title);
        assertEquals(Detail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // An empty query brings back all 12 titles, not the last filtered list.
        search.onQueryTextChange("");
        assertEquals(12, list.getAdapter().getItemCount());
    }

    private Detail openDetail(Main main, String title) {
        // The sort is written before section 0 loads, so the catalogue comes up sorted by it and
        // the title is among the first 8 bound rows.
        main.getSharedPreferences("AnimeRussianInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        main.onNavigationDrawerItemSelected(0, null);
        waitForRows(main, 8);
        // The row's content layout, not the whole item view, is what opens Detail.
        row(animeList(main), title).contentLayout.performClick();
        // Detail is reached through the started intent and AppConfig.selectedItem, both checked
        // before Detail is built.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, AppConfig.selectedItem.title);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // The header row alone makes a count of 1, so more than 1 means the episodes have loaded.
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
        // The favorite button toggles: one click adds the title, the second click below removes
        // it, leaving FAVORITES empty.
        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FAVORITES"));
        assertEquals(Collections.singletonList("Paper Lantern Road"), AppConfig.getInstance().getDatabase(detail).getList("FOLLOW"));
        // Opening Detail also stores the title with all its 12 episodes in the repository.
        assertEquals(12, AnimeRepository.find("Paper Lantern Road").episodes.size());
        detail.findViewById(R.id.btnFavorites).performClick();
        assertTrue(AppConfig.getInstance().getDatabase(detail).getList("FAVORITES").isEmpty());

        // The author view stores the name in AppConfig.authorName, which SearchByAuthor takes from
        // there, and starts SearchByAuthor.
        detail.findViewById(R.id.ru_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.lstDetail);
        // Exactly 3 once every page is in; this list shows episode counts like the catalogue, not
        // episode names.
        waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(list));
        AnimeViewHolder first = row(list, "Paper Lantern Road");
        assertEquals("Episode: 12", first.episodeView.getText().toString());
        // The row opens Detail with the title's page on the site.
        first.contentLayout.performClick();
        // The stored url is the site's base url plus /anime/ and the title's slug.
        assertEquals(com.calbeno.ru.common.AnimeRepository.baseUrl + "/anime/paper-lantern-road", AppConfig.selectedItem.url);
        assertEquals(Detail.class.getName(), shadowOf(byAuthor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodePlaysTheStreamFromTheCrawlerAndMovesBetweenEpisodes() {
        // Episodes are listed newest first: index 0 is Episode 8 and index 7 is Episode 1.
        Detail detail = openDetail(startFromRoot(), "Iron Petal Academy");
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        // Row 0 is the header, so adapter position 2 is episode index 1, Episode 7, and the extra
        // below is 1.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(2) != null);
        // Row 2 = the second newest episode (Episode 7 of 8).
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(2)).row.performClick();
        // Playing from Detail puts the title in RECENT.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("RECENT"));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("iPosEpisode", -1));
        Episode episode = Robolectric.buildActivity(Episode.class, intent).setup().get();
        // The crawler's servers are stored with the episode: the direct video first, the player page next.
        String page = com.calbeno.ru.common.AnimeRepository.baseUrl + "/anime/iron-petal-academy/7";
        // One source whose links are the crawler's two results; the wait ends once the source is
        // stored.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.size() == 1);
        assertEquals(Arrays.asList(page + "->" + site.url() + "/media/iron-petal-academy-7.mp4",
                page + "->" + com.calbeno.ru.common.AnimeRepository.baseUrl + "/embed/iron-petal-academy/7"),
                AnimeRepository.find("Iron Petal Academy").episodes.get(1).sources.get(0).links);
        // The player takes the direct video first; ExoPlayer can't play it here, so the next server,
        // the player page, opens in the web player.
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        // The web player is shown and its loaded HTML names the embed address, so the second link
        // was used after the first failed.
        waitFor(() -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/embed/iron-petal-academy/7"));
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());
        // Starting an episode marks it watched in the stored copy.
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.get(1).watched);
        // The episode button shows the episode's number over the episode count.
        assertEquals("7/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());

        // The forward arrow goes to the newer episode (index 0), the newest: it is then disabled.
        episode.findViewById(R.id.exo_next2).performClick();
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(0).sources.size() == 1);
        // Index 0 is the newest episode, so the forward arrow is disabled there; the back arrow
        // then returns to Episode 7.
        assertFalse(episode.findViewById(R.id.exo_next2).isEnabled());
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 7", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());

        // The episode list picks another episode.
        episode.findViewById(R.id.btnEpisode).performClick();
        RecyclerView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstDetail);
        // The dialog lists all 8 episodes.
        assertEquals(8, list.getAdapter().getItemCount());
        // The dialog's list is measured and laid out by hand at the class's screen size, so all 8
        // rows get bounds and tap can hit the last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 4000);
        // Position 7 is the last row, Episode 1, so the button then reads 1/8.
        tap(list, list.findViewHolderForAdapterPosition(7).itemView);
        // Runs the work the tap posts before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/8", ((TextView) episode.findViewById(R.id.btnEpisode)).getText().toString());
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.txtEpisodeName)).getText().toString());

        // Quality, buffer, lock and the Cast button.
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        // The quality picker stores the picked option, so item 3 stores
        // AppConfig.qualityOptions[3].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(AppConfig.qualityOptions[3], AppConfig.getInstance().getQuality(episode));
        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // Buffer item 5 is stored as 30 seconds.
        assertEquals(30, AppConfig.getInstance().getBufferSeconds(episode));
        int before = AppConfig.getInstance().getOrientation(episode);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        // Locking changes the stored orientation; only the change is checked, not the new value.
        assertTrue(before != AppConfig.getInstance().getOrientation(episode));
        assertNotNull(episode.findViewById(R.id.btnCast));
    }

    @Test
    public void downloadRunsAndIsManagedInDownloads() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Iron Petal Academy");
        // Episodes are named by title plus "Episode" plus the number, the names Detail's download
        // list uses.
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        // Downloads are kept under the title and file name without spaces.
        File file = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        // Index 7 is Episode 1; the wait ends once the file exists and the episode's state is 2.
        waitFor(() -> file.isFile() && AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        // A finished download adds the title to DOWNLOAD.
        assertEquals(Collections.singletonList("Iron Petal Academy"), AppConfig.getInstance().getDatabase(detail).getList("DOWNLOAD"));
        // The player takes the downloaded file (ExoPlayer can't play it here: the web player gets it).
        Intent play = new Intent(detail, Episode.class).putExtra("iPosEpisode", 7);
        AppConfig.selectedItem = AnimeRepository.find("Iron Petal Academy");
        Episode episode = Robolectric.buildActivity(Episode.class, play).setup().get();
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        // The path of the stored file in the web player's HTML shows that the download, not the
        // site, was played.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(file.getAbsolutePath()));
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem queued = AnimeRepository.find("Iron Petal Academy");
        // State 1 with the file deleted: the Downloads row has nothing on disk to count yet.
        queued.episodes.get(7).state = 1;
        AnimeRepository.save(queued);
        assertTrue(file.delete());

        // Section 3 is Downloads; it lists the title from DOWNLOAD.
        main.onNavigationDrawerItemSelected(3, null);
        waitForRows(main, 1);
        RecyclerView list = animeList(main);
        AnimeViewHolder row = (AnimeViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Iron Petal Academy", row.titleText.getText().toString());
        // The row shows the title's episode count, 8.
        assertEquals("Episode: 8", row.episodeCountText.getText().toString());
        // The read button marks every episode watched.
        row.itemView.findViewById(R.id.btnRead).performClick();
        // Every one of the 8 episodes, not just the downloaded one, is watched after the read
        // button.
        assertTrue(AnimeRepository.find("Iron Petal Academy").episodes.stream().allMatch(e -> e.watched));
        // Start and pause flip the play button's tag.
        row.downloadButton.performClick();
        // The tag leaves 0 after the first click and is back to 0 after the second.
        assertFalse(row.downloadButton.getTag().equals(0));
        row.downloadButton.performClick();
        assertEquals(0, row.downloadButton.getTag());
        // Started again, the open section's row follows the job to the file's size.
        row.downloadButton.performClick();
        // The wait ends once the row shows the file's size in FileUtils.formatSize form and one of
        // one episodes done, so the row follows the running job.
        waitFor(() -> file.isFile() && app.settings.FileUtils.formatSize(file.length())
                .contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).sizeText.getText())
                && "1/1".contentEquals(((AnimeViewHolder) list.findViewHolderForAdapterPosition(0)).progressSize.getText()));
        // Deleting empties DOWNLOAD, the list, the title's folder and the episode's state, each
        // checked below.
        row.itemView.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("DOWNLOAD").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        // The whole title folder goes, not only the file.
        waitFor(() -> !file.getParentFile().exists());
        assertEquals(0, AnimeRepository.find("Iron Petal Academy").episodes.get(7).state);
    }

    /** Settings "Delete watched downloads" on: playing episode 2 deletes the watched episode 1's file only. */
    @Test
    public void deleteWatchedDownloadsRemovesTheWatchedEpisodesFile() {
        Main main = startFromRoot();
        Detail detail = openDetail(main, "Iron Petal Academy");
        detail.startDownloads(Arrays.asList("Iron Petal Academy Episode 1", "Iron Petal Academy Episode 2", "Iron Petal Academy Episode 3"));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) files[i] = new File(tmp.getRoot(), "IronPetalAcademy/IronPetalAcademyEpisode" + (i + 1) + ".mp4");
        // Indices 5 to 7 are Episodes 3, 2 and 1; all three must reach state 2.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.subList(5, 8).stream().allMatch(e -> e.state == 2));
        assertTrue(files[0].isFile() && files[1].isFile() && files[2].isFile());
        // Episode 1 tapped on the same Detail plays its stored file.
        RecyclerView downloaded = detail.findViewById(R.id.lstDetail);
        waitFor(() -> downloaded.findViewHolderForAdapterPosition(8) != null);
        ((EpisodeViewHolder) downloaded.findViewHolderForAdapterPosition(8)).row.performClick();
        Episode first = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        android.webkit.WebView web = first.findViewById(R.id.webPlayerView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(files[0].getAbsolutePath()));
        // This first Episode is finished before the setting is turned on.
        first.finish();

        // The settings row flips its switch, which shows on when the settings open again.
        main.onNavigationDrawerItemSelected(5, null);
        // More than 20 bound rows means the settings list is fully laid out, so position 11 has a
        // holder.
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        // Section 3 replaces the settings list, and the null check waits until it is gone, so the
        // list below is built afresh.
        main.onNavigationDrawerItemSelected(3, null);
        waitFor(() -> main.findViewById(R.id.listSetting) == null);
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null && ((RecyclerView) main.findViewById(R.id.listSetting)).getChildCount() > 20);
        // Row 11, from the new list, shows its switch, on.
        app.settings.SettingsViewHolder row = (app.settings.SettingsViewHolder) ((RecyclerView) main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11);
        assertEquals(View.VISIBLE, row.switchButton.getVisibility());
        assertTrue(row.switchButton.isChecked());

        // Episode 1 from Detail opened again, then the forward arrow to episode 2.
        Detail again = openDetail(main, "Iron Petal Academy");
        // A new Detail for the same title, opened after the setting is on.
        RecyclerView episodes = again.findViewById(R.id.lstDetail);
        waitFor(() -> episodes.findViewHolderForAdapterPosition(8) != null);
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // Episode 1 counts as watched once played; the forward arrow then goes to Episode 2.
        waitFor(() -> AnimeRepository.find("Iron Petal Academy").episodes.get(7).watched);
        episode.findViewById(R.id.exo_next2).performClick();
        // Moving to Episode 2 deletes the watched Episode 1's file; the assertion after it shows
        // Episodes 2 and 3 keep theirs.
        waitFor(() -> !files[0].exists());
        assertTrue(files[1].isFile() && files[2].isFile());
    }

    /**
     * Root -> Vietnamese downloads a title; its Settings' source row -> Root -> Russian downloads the
     * same title: each source stores its own copy and file, and Russian plays its own.
     */
    @Test
    public void aTitleAnotherSourceDownloadedDownloadsAndPlaysItsOwnFile() {
        // Cleared so Root shows its source list again.
        context.getSharedPreferences("RootInfo", 0).edit().clear().commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // Row 12 opens the Vietnamese Main.
        shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(12);
        com.calbeno.vi.activity.Main vi = Robolectric.buildActivity(com.calbeno.vi.activity.Main.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // The Vietnamese downloads go under vi, the Russian ones under ru below, so the two files
        // sit at different paths.
        AppConfig.storePath = tmp.getRoot() + "/vi";
        // Same sort preference, written to the Vietnamese info file.
        vi.getSharedPreferences("AnimeVietInfo", 0).edit().putInt("ANIME_SORT", 1).commit();
        vi.onNavigationDrawerItemSelected(0, null);
        waitFor(() -> vi.findViewById(R.id.animeList) != null && titles(vi.findViewById(R.id.animeList)).contains("Iron Petal Academy"));
        // The Vietnamese row opens its Detail through the row's container.
        row(vi.findViewById(R.id.animeList), "Iron Petal Academy").container.performClick();
        com.calbeno.vi.activity.Detail viDetail = Robolectric.buildActivity(com.calbeno.vi.activity.Detail.class, shadowOf(vi).getNextStartedActivity()).setup().get();
        waitFor(() -> ((RecyclerView) viDetail.findViewById(R.id.lstDetail)).getAdapter().getItemCount() > 1);
        viDetail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        File viFile = new File(tmp.getRoot(), "vi/IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        // The wait reads the repository while Vietnamese is the open source, so it sees the
        // Vietnamese copy.
        waitFor(() -> viFile.isFile() && AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        vi.onNavigationDrawerItemSelected(5, null);
        // Settings row 1 is the source row; its dialog's confirm button leaves the Vietnamese
        // screens for Root.
        waitFor(() -> vi.findViewById(R.id.listSetting) != null && ((RecyclerView) vi.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(1) != null);
        ((RecyclerView) vi.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(1).itemView.performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Root is built from the intent the Vietnamese Main started.
        Root again = Robolectric.buildActivity(Root.class, shadowOf(vi).getNextStartedActivity()).setup().get();
        shadowOf((ListView) shadowOf(again).getContentView()).performItemClick(9);
        Main main = Robolectric.buildActivity(Main.class, shadowOf(again).getNextStartedActivity()).setup().get();
        AppConfig.storePath = tmp.getRoot() + "/ru";
        // The same title, now from the Russian catalogue, with its own download.
        Detail detail = openDetail(main, "Iron Petal Academy");
        detail.startDownloads(Collections.singletonList("Iron Petal Academy Episode 1"));
        File file = new File(tmp.getRoot(), "ru/IronPetalAcademy/IronPetalAcademyEpisode1.mp4");
        waitFor(() -> file.isFile() && AnimeRepository.find("Iron Petal Academy").episodes.get(7).state == 2);
        RecyclerView episodes = detail.findViewById(R.id.lstDetail);
        waitFor(() -> episodes.findViewHolderForAdapterPosition(8) != null);
        ((EpisodeViewHolder) episodes.findViewHolderForAdapterPosition(8)).row.performClick();
        // Episode 1 again at position 8; the web player must get the ru file's path.
        Episode episode = Robolectric.buildActivity(Episode.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        android.webkit.WebView web = episode.findViewById(R.id.webPlayerView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(file.getAbsolutePath()));
        // Vietnamese keeps its downloaded copy.
        assertTrue(viFile.isFile());
        // The copy in AnimeViet_preferences still has state 2, so the Russian download did not
        // touch it.
        assertEquals(2, AnimeRepository.find("AnimeViet_preferences", "Iron Petal Academy").episodes.get(7).state);
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        Main main = startFromRoot();
        // Three titles are stored directly, without a site load; only Glass Harbor is unread.
        for (String title : new String[]{"Moonlit Ledger", "Glass Harbor", "Tidewater Relay"}) {
            AnimeItem item = new AnimeItem();
            item.title = title;
            item.url = com.calbeno.ru.common.AnimeRepository.baseUrl + "/anime/x";
            item.imageUrl = "x";
            item.description = "x";
            item.unread = title.equals("Glass Harbor");
            AnimeRepository.save(item);
        }
        // The FAVORITES order here differs from the order shown, so the check below proves the
        // sort.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Tidewater Relay"));
        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Tidewater Relay", "Glass Harbor"));

        // OTHER_SORT 1 shows the Favorites titles in A-Z order.
        main.getSharedPreferences("AnimeRussianInfo", 0).edit().putInt("OTHER_SORT", 1).commit();
        // Section 1 is Favorites.
        main.onNavigationDrawerItemSelected(1, null);
        waitForRows(main, 3);
        assertEquals(Arrays.asList("Glass Harbor", "Moonlit Ledger", "Tidewater Relay"), titles(animeList(main)));
        // Only updated titles.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        // The update filter leaves only the unread title.
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Glass Harbor")));
        // Edit mode: remove the checked title.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_edit));
        // In edit mode a row click checks the row instead of opening Detail, and ok removes the
        // checked titles from FAVORITES.
        waitFor(() -> animeList(main).findViewHolderForAdapterPosition(0) != null);
        ((AnimeViewHolder) animeList(main).findViewHolderForAdapterPosition(0)).contentLayout.performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_ok));
        assertEquals(Arrays.asList("Moonlit Ledger", "Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));

        // The row's favorite button takes the title out of the list and the row out of Favorites.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.favorites, R.id.action_showUpdate));
        // The second click turns the update filter off, so both remaining titles are shown again.
        waitForRows(main, 2);
        // The row's favorite button removes the title from FAVORITES and the row from the open
        // list.
        row(animeList(main), "Moonlit Ledger").itemView.findViewById(R.id.btnFavorites).performClick();
        assertEquals(Collections.singletonList("Tidewater Relay"), AppConfig.getInstance().getDatabase(main).getList("FAVORITES"));
        waitFor(() -> titles(animeList(main)).equals(Collections.singletonList("Tidewater Relay")));

        // Recent keeps the list order; a row's block button blocks the title; clear empties it.
        main.onNavigationDrawerItemSelected(4, null);
        // Section 4 is Recent; its rows keep the RECENT list order.
        waitForRows(main, 2);
        assertEquals(Arrays.asList("Tidewater Relay", "Glass Harbor"), titles(animeList(main)));
        row(animeList(main), "Glass Harbor").itemView.findViewById(R.id.btnBlock).performClick();
        assertEquals(Collections.singletonList("Glass Harbor"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        // Clear empties RECENT; BLOCK keeps Glass Harbor.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, R.menu.recent, R.id.action_clear));
        assertTrue(AppConfig.getInstance().getDatabase(main).getList("RECENT").isEmpty());

        // Section 2 is Follow; the wait ends when its title is shown.
        main.onNavigationDrawerItemSelected(2, null);
        waitFor(() -> main.getSupportActionBar().getTitle().toString().equals(main.getString(R.string.menu_follow)));

        // A blocked title stays out of the lists loaded later: Home's completed titles (one page) without Glass Harbor.
        main.onNavigationDrawerItemSelected(9, new String[]{"Вышел", "completed"});
        // Glass Harbor was in the completed list before it was blocked; the 7 rows are that one
        // page without it.
        waitForRows(main, 7);
        assertFalse(titles(animeList(main)).contains("Glass Harbor"));
    }

    @Test
    public void settingsRowsActOnTheSettings() {
        // Positions below are settings rows, all bound on the tall screen.
        Main main = startFromRoot();
        main.onNavigationDrawerItemSelected(5, null);
        waitFor(() -> main.findViewById(R.id.listSetting) != null);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        waitFor(() -> rows.getChildCount() > 20);
        assertEquals(main.getString(R.string.menu_setting), main.getSupportActionBar().getTitle().toString());
        // Remove ads: billing answers unpaid.
        rows.findViewHolderForAdapterPosition(14).itemView.performClick();
        // Row 14 asks billing to remove ads; the flag stays false.
        assertFalse(AppConfig.adsRemoved);
        // The database row shows the size, the storage row the free space.
        waitFor(() -> !((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(9)).summary.getText().toString().equals("...KB"));
        // Notifications on: the update alarm is set.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        // Notifications are turned off first and row 7 is rebound, so its switch shows off and the
        // click turns them on.
        rows.getAdapter().notifyItemChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(7)).switchButton.performClick();
        // Turning them on schedules an update alarm as well as storing the flag.
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Orientation, start screen and adult rows write the app-wide settings.
        app.settings.SettingsViewHolder orientation = (app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(3);
        // Row 3: the landscape segment stores the landscape sensor orientation.
        orientation.segmentControl.check(R.id.btnLandscape);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));
        android.widget.Spinner screens = ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(4)).spinner;
        // The spinner's listener is called directly with position 2, as a selection would call it.
        screens.getOnItemSelectedListener().onItemSelected(screens, new View(main), 2, 2);
        assertEquals(2, AppConfig.getInstance().getDefaultScreen(main));
        // Row 6 turns adult titles on.
        rows.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));
        // Block list: an unchecked title is unblocked and the row shows the count left.
        AppConfig.getInstance().getDatabase(main).putList("BLOCK", Arrays.asList("Glass Harbor", "Moonlit Ledger"));
        // Row 12 lists BLOCK in a dialog with each title checked; unchecking item 0 and confirming
        // unblocks Glass Harbor.
        rows.findViewHolderForAdapterPosition(12).itemView.performClick();
        android.app.AlertDialog blockDialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(blockDialog).clickOnItem(0);
        blockDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Moonlit Ledger"), AppConfig.getInstance().getDatabase(main).getList("BLOCK"));
        // The row's summary shows the number of titles still blocked.
        assertEquals("1", ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(12)).summary.getText().toString());
        // The storage row shows the free space; consent is a stand-in; the link rows open their pages.
        waitFor(() -> !((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(10)).detail.getText().toString().isEmpty());
        // Row 10's detail is filled with the free space once it is computed; row 15 is consent.
        rows.findViewHolderForAdapterPosition(15).itemView.performClick();
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
            // Each of these rows starts an activity.
            rows.findViewHolderForAdapterPosition(position).itemView.performClick();
            // The manga row opens its page once its fetch has run.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertNotNull("row " + position, shadowOf(main).getNextStartedActivity());
        }
        // Sign-in is a stand-in: the button asks the sign-in screen for a result.
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for a result.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        // Change source: RootInfo forgets the source and Root starts again.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button clears ANIME-SOURCE in RootInfo and starts Root.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", main.getSharedPreferences("RootInfo", 0).getString("ANIME-SOURCE", ""));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clean (the database row): "favorites" empties FAVORITES.
        AppConfig.getInstance().getDatabase(main).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // Row 9's clean dialog: item 2 empties FAVORITES.
        rows.findViewHolderForAdapterPosition(9).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> AppConfig.getInstance().getDatabase(main).getList("FAVORITES").isEmpty());
        // Theme: Main is recreated and opens the settings again.
        android.widget.Spinner themes = ((app.settings.SettingsViewHolder) rows.findViewHolderForAdapterPosition(5)).spinner;
        // Row 5 stores the picked theme and recreates Main.
        themes.getOnItemSelectedListener().onItemSelected(themes, new View(main), 1, 1);
        assertEquals(1, AppConfig.getInstance().getThemeIndex(main));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppConfig.pendingSection);
        // The recreated Main is taken from AppConfig, as Robolectric hands back no reference to
        // it, and shows settings again.
        Main recreated = (Main) AppConfig.getInstance().getCurrentActivity();
        waitFor(() -> recreated.findViewById(R.id.listSetting) != null);
    }

    @Test
    public void updateCheckMarksNewEpisodesAndTheAlarmStartsIt() {
        Main main = startFromRoot();
        // Crimson Kitchen is opened and made a favorite, so its copy is stored with all 20
        // episodes.
        Detail detail = openDetail(main, "Crimson Kitchen");
        detail.findViewById(R.id.btnFavorites).performClick();
        // The stored copy misses the newest episode.
        AnimeItem stored = AnimeRepository.find("Crimson Kitchen");
        // Index 0 is the newest episode; without it the stored copy has 19, one fewer than the
        // site.
        stored.episodes.remove(0);
        AnimeRepository.save(stored);

        // Only with notifications on does the check post.
        AppConfig.getInstance().setNotificationEnabled(main, true);
        Intent check = new Intent(context, AnimeUpdateService.class);
        // Two favorites: Crimson Kitchen is stored, Glass Harbor is not.
        check.putStringArrayListExtra("FAVORITES", new ArrayList<>(Arrays.asList("Crimson Kitchen", "Glass Harbor")));
        Robolectric.buildService(AnimeUpdateService.class, check).create().startCommand(0, 1);
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification, for Crimson Kitchen only; the title not stored before gives none.
        waitFor(() -> shadowOf(notifications).size() == 1);
        android.app.Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Episode: Crimson Kitchen", shadowOf(posted).getContentText().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // The notification opens Main with Notification-Flag set; this intent is used at the end.
        assertTrue(open.getBooleanExtra("Notification-Flag", false));
        assertTrue(AnimeRepository.hasUpdate("Crimson Kitchen"));
        // The check adds the missing episode back, 19 plus 1, and marks the title updated.
        assertEquals(20, AnimeRepository.find("Crimson Kitchen").episodes.size());
        // Not stored before: looked up and stored, not counted.
        assertTrue(AnimeRepository.exists("Glass Harbor"));

        // The alarm starts the check of this source's stored lists, also while another source's
        // screens are open: their stores stay named.
        AnimeRepository.save(stored);
        // The missing episode is removed from the copy again before the alarm path runs.
        notifications.cancelAll();
        // Another source's preference names are made current, so the alarm path must use the
        // Russian store on its own.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        // The receiver starts NotificationIntentService, which is then built and run.
        new NotificationEventReceiver().onReceive(main, new Intent(main, NotificationEventReceiver.class).setAction("com.calbeno.ru.ACTION_START_NOTIFICATION_SERVICE"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the check on this thread, so the results below are there at once.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Episode: Crimson Kitchen", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // The Russian store is read by name and has 20 episodes again.
        assertEquals(20, AnimeRepository.find("AnimeRussian_preferences", "Crimson Kitchen").episodes.size());
        // After the check, AppConfig still holds the other source's names.
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(main, false);
        // Saved by store name, since AppConfig now names another source.
        AnimeRepository.save("AnimeRussian_preferences", stored);
        notifications.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        // With notifications off, the copy is still brought to 20 episodes, but nothing is posted.
        assertEquals(20, AnimeRepository.find("AnimeRussian_preferences", "Crimson Kitchen").episodes.size());
        assertEquals(0, shadowOf(notifications).size());

        // Opened from the notification, Main starts on Favorites.
        Main fromNotification = Robolectric.buildActivity(Main.class, open).setup().get();
        // The saved notification intent, flag included, opens Main on Favorites.
        waitFor(() -> fromNotification.getSupportActionBar().getTitle().toString().equals(fromNotification.getString(R.string.menu_favorite)));
    }

    @Test
    public void drawerListsTheFilterSectionsAndCommentsShowTheBoardWithItsCount() {
        Main main = startFromRoot();
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer);
        // 7 sections, then status (3) and genre (10) rows, each section under a header.
        assertEquals(22, drawer.getAdapter().getItemCount());
        // The app server has one notice for every app: the comment row's badge.
        waitFor(() -> {
            // 7 sections, a header, 3 status rows, a header and 10 genre rows make 22. Row 6 is
            // the comment section; its badge shows 1.
            app.settings.DrawerViewHolder row = (app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6);
            return row != null && row.badgeView.getVisibility() == View.VISIBLE && row.badgeView.getText().toString().equals("1");
        });
        // Row 8 is the first status row, under the header at row 7.
        assertEquals("Онгоинг", ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(8)).titleView.getText().toString());
        // The drawer button tells accessibility services what it does.
        androidx.appcompat.widget.Toolbar bar = main.findViewById(R.id.action_bar);
        // The toolbar's navigation button carries the drawer's open text as its description.
        assertEquals(main.getString(R.string.navigation_drawer_open), bar.getNavigationContentDescription().toString());

        // Section 6 is Comments: one row, whose notice text loads after the row is bound.
        main.onNavigationDrawerItemSelected(6, null);
        waitForRows(main, 1);
        assertEquals(Collections.singletonList("Paper Lantern Road"), titles(animeList(main)));
        AnimeViewHolder row = row(animeList(main), "Paper Lantern Road");
        waitFor(() -> row.noticeView.getText().toString().equals("New episodes every week."));
        assertEquals(main.getString(R.string.menu_comment), main.getSupportActionBar().getTitle().toString());
    }
}
