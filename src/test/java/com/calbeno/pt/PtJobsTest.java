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
import com.calbeno.pt.activity.Detail;
import com.calbeno.pt.activity.Episode;
import com.calbeno.pt.activity.Main;
import com.calbeno.pt.activity.Search;
import com.calbeno.pt.activity.SearchByAuthor;
import com.calbeno.pt.activity.SearchRelated;
import com.calbeno.pt.common.AnimeUpdateService;
import com.calbeno.pt.notifications.NotificationEventReceiver;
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
    static final String ROAD = "Paper Lantern Road";

    @BeforeClass
    public static void startSite() throws Exception {
        PtSite.start();
    }

    @Before
    public void resetProcessState() {
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.authorName = null;
        AppConfig.prefsName = "AnimeBrasil_preferences";
        AppConfig.infoPrefsName = "AnimeBrasilInfo";
    }

    // ---------------------------------------------------------------- helpers

    static Main startMain() {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sources).performItemClick(8);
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

    static RecyclerView list(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /** Waits for the section's list to show the given titles. */
    static RecyclerView shows(Main main, List<String> titles) {
        waitFor("rows " + titles, () -> list(main) != null && rows(list(main)).equals(titles));
        return list(main);
    }

    static void menu(Main main, int menuRes, int itemId) {
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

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
        AnimeItem item = new AnimeItem();
        item.title = title;
        item.url = com.calbeno.pt.common.AnimeRepository.baseUrl + "/anime/" + slug;
        AppConfig.selectedItem = item;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        waitFor("episodes of " + title, () -> episodes(detail).getItemCount() > 0
                && detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return detail;
    }

    static EpisodeListAdapter episodes(Detail detail) {
        return (EpisodeListAdapter) ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter();
    }

    static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    static List<String> stored(String key) {
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesOncePerTitleAndFillsRowsFromTheirSeries() {
        Main main = startMain();
        assertEquals("AnimeBrasil_preferences", AppConfig.prefsName);
        waitFor("latest episodes", () -> list(main) != null && !rows(list(main)).isEmpty());
        List<String> titles = rows(list(main));
        assertEquals(ROAD, titles.get(0));
        assertEquals(titles.size(), new HashSet<>(titles).size());
        // A latest row links an episode page; its series page fills the row.
        waitFor("series details", () -> "Episode 12".contentEquals(row(list(main), ROAD).episodeView.getText()));
        assertTrue(row(list(main), ROAD).descriptionView.getText().toString().startsWith("A lamp-maker's apprentice"));
        assertEquals("48,213 views", row(list(main), ROAD).viewsView.getText().toString());
    }
}
