/*
 * Drives the French screens under Robolectric against the local site that FrSite serves, checking
 * author-search paging, the notification start on favorites, hidden titles on the home list, the
 * empty-search toast and a download whose details were never stored. startSite runs once per class
 * and sets the calbeno.server property before any activity is built. resetProcessState then puts
 * the static AppConfig fields and the "fr" source back before each test. Each test builds an
 * activity and then calls FrSite.waitFor, which idles the main looper so results from background
 * work arrive. Titles are read through rows, which lays the list out first.
 */
package com.calbeno.fr;

import static com.calbeno.fr.FrSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.fr.activity.Main;
import com.calbeno.fr.activity.SearchByAuthor;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowToast;

import app.settings.AnimeItem;
import app.settings.AnimeViewHolder;

/** Rules of the French screens: paging, start section, empty results, hidden titles, resumed downloads. */
@RunWith(RobolectricTestRunner.class)
public class FrScreensTest {

    @BeforeClass
    public static void startSite() throws Exception {
        FrSite.start();
    }

    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Static config lives on across tests in one JVM, so resetting it here keeps one test's
        // list, filters or hidden titles from changing another test's rows.
        AppConfig.animeSource = null;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.hiddenTitles = "";
        AppConfig.titleFilter = "";
        AppConfig.typeFilter = "";
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.prefsName = "AnimeFrench_preferences";
        AppConfig.infoPrefsName = "AnimeFrenchInfo";
        // commit writes synchronously, so the source value is stored before the test builds its
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", 0).edit().putString("ANIME-SOURCE", "fr").commit();
    }

    /**
     * Forces a measure and layout at 1080 by 30000 pixels so the RecyclerView binds and attaches
     * its rows; the tall height lets a whole page attach at once, such as 8 author rows plus the
     * extra item.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /**
     * Returns the titles of attached rows in screen order, skipping holders that are not
     * AnimeViewHolder or have no title view, so 9 adapter items on page one give 8 titles.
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
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * lists exist when the test returns.
     */
    private static Main startMain(Intent intent) {
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    @Test
    public void authorResultsLoadTheNextPageAtTheBottomAndStopOnTheLast() {
        // "a" is in every author's name: 12 titles on two pages of 8.
        AppConfig.authorName = "a";
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class).setup().get();
        RecyclerView list = author.findViewById(R.id.lstDetail);
        waitFor("page 1", () -> rows(list).size() == 8);
        // Eight titles plus one extra item, the loading row that marks further pages.
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("Author a", author.getSupportActionBar().getTitle().toString());

        // At the bottom the next page comes, and with the last page the loading row goes.
        laidOut(list).smoothScrollBy(0, 1);
        // Page two adds 4 titles to make 12, and the count stays at 12 because no loading row
        // follows the last page.
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 12);
        assertEquals(12, rows(list).size());
    }

    @Test
    public void aNotificationOpensTheFavorites() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Glass Harbor"));
        // The Notification-Flag extra makes Main open on the favorites stored just above rather
        // than the home list.
        Main main = startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("Notification-Flag", true));
        waitFor("favorites", () -> main.findViewById(R.id.animeList) != null && rows(main.findViewById(R.id.animeList)).equals(Arrays.asList("Glass Harbor")));
    }

    @Test
    public void hiddenTitlesStayOffTheHomePage() {
        // The entries are separated by ";" and written in lower case, yet the test expects "Iron
        // Petal Academy" and "The Quiet Orbit" to be dropped, leaving 6 rows.
        AppConfig.hiddenTitles = "iron;orbit";
        Main main = startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        waitFor("home", () -> main.findViewById(R.id.animeList) != null && rows(main.findViewById(R.id.animeList)).size() == 6);
        List<String> titles = rows(main.findViewById(R.id.animeList));
        assertFalse(titles.contains("Iron Petal Academy"));
        assertFalse(titles.contains("The Quiet Orbit"));
        assertEquals("Paper Lantern Road", titles.get(0));
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() {
        Main main = startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        // Calls the search callback directly, skipping typing into the search view.
        main.onQueryTextSubmit("zzz");
        waitFor("no results", () -> "No anime found!".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = main.findViewById(R.id.lstDetail);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aDownloadRowWithoutDetailsFetchesThemAndResumesFilesOnDisk() throws Exception {
        // A title in DOWNLOAD that was never stored, with its episode's file already on disk.
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("DOWNLOAD", Arrays.asList("Glass Harbor"));
        Main main = startMain(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        // The folder and the file name are the title with its space removed; 10 bytes are enough
        // for a file that exists on disk.
        File file = new File(AppConfig.storePath, "GlassHarbor/GlassHarborEpisode1.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        // The selection makes Main list the DOWNLOAD row and fetch its missing details from the
        // site; the first wait reads the episode count in the first bound row.
        main.onItemSelected(3, null);
        waitFor("details", () -> {
            RecyclerView list = main.findViewById(R.id.animeList);
            if (list == null || rows(list).isEmpty()) return false;
            TextView count = ((AnimeViewHolder) laidOut(list).findViewHolderForAdapterPosition(0)).episodeCount;
            return "Episode: 1".contentEquals(count.getText());
        });
        // The item must first be saved to the repository and then flagged as downloaded once its
        // file on disk is found.
        waitFor("resumed download", () -> AnimeRepository.exists("Glass Harbor") && AnimeRepository.find("Glass Harbor").downloaded);
        AnimeItem harbor = AnimeRepository.find("Glass Harbor");
        assertEquals(2, harbor.episodes.get(0).state);
        // The info preferences gain a "DATE-" key for the title once its details are stored.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AnimeFrenchInfo", 0).contains("DATE-Glass Harbor"));
    }
}
