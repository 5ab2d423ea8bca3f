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
import android.webkit.WebView;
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
    private static final String ROAD = "Paper Lantern Road";

    @BeforeClass
    public static void startSite() throws Exception {
        ArSite.start();
    }

    @Before
    public void resetProcessState() {
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
    }

    // ---------------------------------------------------------------- helpers

    static Main startMain() {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sources).performItemClick(0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** Titles of the rows on screen (anime rows or search rows). */
    static List<String> rows(RecyclerView list) {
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
        waitFor("section list", () -> {
            RecyclerView list = main.findViewById(R.id.animeList);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getAdapter().getItemViewType(0) == 1;
        });
        return main.findViewById(R.id.animeList);
    }

    static void menu(Main main, int menuRes, int itemId) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    static Detail openDetail(Main main, String title) {
        RecyclerView home = section(main);
        waitFor(title + " on home", () -> rows(home).contains(title));
        row(home, title).container.performClick();
        Detail detail = next(main, Detail.class);
        waitFor("episodes of " + title, () -> !episodes(detail).hasHeader && episodes(detail).getItemCount() > 0);
        return detail;
    }

    static EpisodeAdapter episodes(Detail detail) {
        return (EpisodeAdapter) ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter();
    }

    static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    static List<String> list(String key) {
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
        assertEquals(titles.size(), new HashSet<>(titles).size());
        // A latest-episode row shows its episode number.
        assertEquals(AppConfig.getString(R.string.value_episode_num) + " 12", row(home, ROAD).episodeView.getText().toString());

        // Most viewed: the catalogue, 8 titles a page; dragging at the end loads the next page.
        menu(main, R.menu.main_id, R.id.sortPopular);
        waitFor("catalogue page 1", () -> rows(main.findViewById(R.id.animeList)).size() == 8);
        RecyclerView catalogue = main.findViewById(R.id.animeList);
        assertEquals("Iron Petal Academy", rows(catalogue).get(0));
        assertEquals(AppConfig.getString(R.string.string_episode) + ": 8", row(catalogue, "Iron Petal Academy").episodeView.getText().toString());
        long t = SystemClock.uptimeMillis();
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        catalogue.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("page 2", () -> rows(catalogue).size() == 12);
        // The last page reached, the loading row goes.
        assertEquals(12, catalogue.getAdapter().getItemCount());
    }

    @Test
    public void drawerStatusAndGenreRowsFilterHome() {
        Main main = startMain();
        section(main);
        // Drawer rows: 7 fixed, "Status" + completed + ongoing, "Genres" + genres.
        main.onNavigationDrawerItemSelected(AppConfig.mainMenuCount + 2, new String[]{"ongoing", AnimeFetcher.statusValues[1]});
        waitFor("ongoing titles", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Iron Petal Academy", ROAD, "Seventh Period Club", "Crimson Kitchen")));
        int fantasy = Arrays.asList(AnimeFetcher.genreValues).indexOf("fantasy");
        main.onNavigationDrawerItemSelected(AppConfig.mainMenuCount + 4 + fantasy, new String[]{AnimeFetcher.genreNames[fantasy], "fantasy"});
        waitFor("fantasy titles", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands")));
        menu(main, R.menu.main_id, R.id.sortAlpha);
        waitFor("fantasy A-Z", () -> rows(main.findViewById(R.id.animeList))
                .equals(Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD)));
        // Home from the drawer drops the filter.
        main.onNavigationDrawerItemSelected(0, null);
        waitFor("all titles", () -> rows(main.findViewById(R.id.animeList)).size() == 8);
    }

    @Test
    public void searchFiltersTheWholeCatalogueAsTypedAndOpensDetail() {
        Main main = startMain();
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        search.onQueryTextChange("ORBIT");
        assertEquals(Arrays.asList("The Quiet Orbit"), rows(results));
        laidOut(results).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("The Quiet Orbit", AppConfig.selectedItem.title);
        assertTrue(AnimeRepository.exists("The Quiet Orbit"));
        next(search, Detail.class);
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

        detail.findViewById(R.id.btnFavorites).performClick();
        detail.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), list("FOLLOW"));
        assertTrue(AnimeRepository.exists(ROAD));
        detail.findViewById(R.id.btnFollow).performClick();
        assertTrue(list("FOLLOW").isEmpty());

        detail.findViewById(R.id.ar_author).performClick();
        assertEquals("Mina Arakawa", AppConfig.authorName);
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView titles = author.findViewById(R.id.lstDetail);
        waitFor("author's titles", () -> rows(titles).size() == 3);
        assertEquals(Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"), rows(titles));
        row(titles, "Brass and Bramble").container.performClick();
        assertEquals(AnimeFetcher.baseUrl + "/anime/brass-and-bramble", AppConfig.selectedItem.url);
        next(author, Detail.class);
    }

    @Test
    public void homeRowsFavoriteFollowMarkReadAndBlock() {
        Main main = startMain();
        RecyclerView home = section(main);
        AnimeViewHolder road = row(home, ROAD);
        road.swipeLayout.findViewById(R.id.btnFavorites).performClick();
        assertEquals(Arrays.asList(ROAD), list("FAVORITES"));
        // The row had no episodes yet: they are fetched before the title is stored.
        waitFor("stored favorite", () -> AnimeRepository.exists(ROAD) && AnimeRepository.find(ROAD).episodes.size() == 12);
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), list("FOLLOW"));
        shadowOf(Looper.getMainLooper()).idle();

        row(home, ROAD).swipeLayout.findViewById(R.id.btnRead).performClick();
        AnimeItem stored = AnimeRepository.find(ROAD);
        assertFalse(stored.unread);
        for (AnimeItem.Episode2 episode : stored.episodes) assertTrue(episode.watched);
        assertEquals(View.INVISIBLE, row(home, ROAD).newIndicator.getVisibility());

        row(home, ROAD).swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList(ROAD), list("BLOCK"));
        assertFalse(rows(home).contains(ROAD));
        // A blocked title is left out of the site's lists.
        main.onNavigationDrawerItemSelected(0, null);
        waitFor("home again", () -> !rows(main.findViewById(R.id.animeList)).isEmpty());
        assertFalse(rows(main.findViewById(R.id.animeList)).contains(ROAD));
    }
}
