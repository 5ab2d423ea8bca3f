/*
 * Drives the Thai source's screens end to end under Robolectric. Every run enters through `Root`,
 * picks the source row, and follows each started intent into `Main`, `Detail`, `Episode` or
 * `Search` by building the activity it names. Lists are read by forcing a layout tall enough to
 * bind every row and then inspecting the view holders. Work the screens start in the background is
 * awaited with `ThSite.waitFor` instead of asserted at once. Stored lists and items are checked
 * through `AppConfig`'s database and `AnimeRepository`, and `AppConfig`'s static fields are put
 * back before each test because several tests change them.
 */
package com.calbeno.th;

import static com.calbeno.th.ThSite.waitFor;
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
import com.calbeno.th.activity.Detail;
import com.calbeno.th.activity.Episode;
import com.calbeno.th.activity.Main;
import com.calbeno.th.activity.NavigationDrawerFragment;
import com.calbeno.th.activity.Search;
import com.calbeno.th.common.AnimeUpdateService;
import com.calbeno.th.common.SyncManager;
import com.calbeno.th.notifications.NotificationEventReceiver;
import com.calbeno.th.notifications.NotificationIntentService;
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
import app.settings.SettingsViewHolder;

/** The Thai source's jobs, from Root (pick "Thai") against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThJobsTest {
    /**
     * The first title on the latest-episodes page and the one most tests open.
     */
    private static final String ROAD = "Paper Lantern Road";

    @BeforeClass
    public static void startSite() throws Exception {
        ThSite.start();
    }

    @Before
    public void resetProcessState() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // With no source or selected item set, each test has to reach the Thai screens through
        // `Root`, as a user would.
        AppConfig.animeSource = null;
        AppConfig.selectedItem = null;
        AppConfig.pendingSection = 0;
        AppConfig.adsRemoved = false;
        AppConfig.animeList = new ArrayList<>();
        AppConfig.typeFilter = "";
        AppConfig.genreFilter = "";
        // The notification test switches these store names to another source's, so they are set
        // back to the Thai names that the stored lists and items are read under.
        AppConfig.prefsName = "AnimeThai_preferences";
        AppConfig.infoPrefsName = "AnimeThaiInfo";
    }

    // ---------------------------------------------------------------- helpers

    private static Main startMain() {
        // The source picker's list is the first child of the content view; row 10 is the Thai
        // source.
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sources).performItemClick(10);
        // Root's intent is handed to `Main` so that `Main` gets whatever extras `Root` put on it.
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static <T> T next(android.app.Activity from, Class<T> type) {
        // `getNextStartedActivity` consumes the intent, so consecutive calls walk through the
        // activities in the order they were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The raw class cast is needed because the generic `T` is not bound to `Activity`; the
        // result is cast back to `T`.
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Without a measure and layout pass a `RecyclerView` has no children, and
        // `findViewHolderForAdapterPosition` returns null. A height of 30000 pixels binds every
        // row these lists hold.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Lays the list out again on each call, so the titles reflect the adapter's latest data.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Header and other rows without a title view are skipped, so only anime rows are
            // counted.
            if (holder instanceof AnimeViewHolder && ((AnimeViewHolder) holder).titleView != null) {
                titles.add(((AnimeViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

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

    private static RecyclerView list(Main main) {
        return main.findViewById(R.id.animeList);
    }

    /** Waits until the section's list shows exactly these titles. */
    private static RecyclerView showing(Main main, List<String> titles) {
        waitFor("rows " + titles, () -> list(main) != null && rows(list(main)).equals(titles));
        return list(main);
    }

    /** Waits until the row is fully bound (a row without details is bound again once they load). */
    private static AnimeViewHolder boundRow(RecyclerView list, String title) {
        // A row bound before its details arrive has no click listener yet, so having one shows the
        // second, full bind has happened.
        waitFor("row " + title, () -> rows(list).contains(title) && row(list, title).container.hasOnClickListeners());
        return row(list, title);
    }

    private static void menu(Main main, int menuRes, int itemId) {
        // Inflates the real menu resource and sends the item through `onMenuItemSelected`, as the
        // options panel would.
        Menu menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(menuRes, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /** Opens the title from the list; waits for its episodes (row 0 is the count header). */
    private static Detail openDetail(Main main, String title) {
        // The click must land after the full bind, or there would be no listener to start
        // `Detail`.
        boundRow(list(main), title).container.performClick();
        Detail detail = next(main, Detail.class);
        // The header counts the episodes once the loaded details are listed again.
        waitFor("episodes of " + title, () -> ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount() > 1
                && !((TextView) laidOut(detail.findViewById(R.id.lstDetail)).findViewHolderForAdapterPosition(0).itemView).getText().toString().endsWith(": 0"));
        return detail;
    }

    private static EpisodeViewHolder episodeRow(Detail detail, int index) {
        RecyclerView list = laidOut(detail.findViewById(R.id.lstDetail));
        // Adapter position 0 is the count header, so episode `index` sits one position further
        // down.
        return (EpisodeViewHolder) list.findViewHolderForAdapterPosition(index + 1);
    }

    private static List<String> stored(String key) {
        // Lists of titles stored in the app's database under a key such as FAVORITES, FOLLOW,
        // BLOCK, RECENT or DOWNLOAD.
        return AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getList(key);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeListsLatestEpisodesPageByPage() {
        Main main = startMain();
        RecyclerView home = showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        AnimeViewHolder road = row(home, ROAD);
        // The row shows the episode text without the title in front: "Paper Lantern Road – Episode
        // 12" becomes "Episode 12".
        assertEquals("Episode 12", road.episodeView.getText().toString());
        // The word "เข้าชม" (views) is left out of the row.
        assertEquals("48,213", road.viewsView.getText().toString());
        // The app's notice for the title.
        waitFor("notice", () -> "New episodes every week.".contentEquals(row(home, ROAD).noticeView.getText()));

        // Each scroll to the end loads the next page; the first pages of latest episodes hold only
        // the three titles shown.
        waitFor("a page with new titles", () -> {
            // Scrolls only while the list is idle, so nudges don't pile up. Since every row is
            // already laid out, a one-pixel nudge is what reaches the end of the list.
            if (home.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) home.smoothScrollBy(0, 1);
            return rows(home).size() > 3;
        });
    }

    @Test
    public void drawerTypeAndGenreRowsNarrowHomeAndTheSortMenuOrdersIt() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Rows: 7 sections, "Type", TV (8), Movie (9), "Genres", then the genres.
        assertEquals(11 + SyncManager.genreNames.length, ((RecyclerView) drawer.getView()).getAdapter().getItemCount());
        // Nine steps from row 0 land on row 9, Movie, and `reselectItem` applies it as a tap
        // would.
        for (int i = 0; i < 9; i++) drawer.selectNext();
        drawer.reselectItem();
        showing(main, Arrays.asList("Glass Harbor", "Last Train to Aster"));
        assertEquals("movie", AppConfig.typeFilter);

        // Genre row 15 (11 fixed rows plus genre 4) passes its name and query value; choosing a
        // genre clears the type filter.
        main.onItemSelected(11 + 4, new String[]{SyncManager.genreNames[4], SyncManager.genreValues[4]});
        showing(main, Arrays.asList(ROAD, "Brass and Bramble", "Foxfire Errands"));
        assertEquals("", AppConfig.typeFilter);
        // The sort applies to the filtered list already shown, not to the whole catalogue.
        menu(main, R.menu.main_id, R.id.sortAlpha);
        showing(main, Arrays.asList("Brass and Bramble", "Foxfire Errands", ROAD));

        // Home from the drawer drops the filter: the whole catalogue, A-Z.
        main.onItemSelected(0, null);
        waitFor("catalogue A-Z", () -> {
            List<String> titles = rows(list(main));
            return titles.size() == 12 && titles.get(0).equals("Brass and Bramble");
        });
    }

    @Test
    public void searchFiltersTheCatalogueAsTyped() {
        Main main = startMain();
        // The search screen shows the catalogue, all 12 titles, once it has loaded.
        menu(main, R.menu.main_id, R.id.action_search);
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.lstDetail);
        waitFor("catalogue", () -> results.getAdapter().getItemCount() == 12);
        // "ORBIT" in capitals still matches one title, and an empty query brings back all 12.
        search.onQueryTextChange("ORBIT");
        assertEquals(1, results.getAdapter().getItemCount());
        search.onQueryTextChange("");
        assertEquals(12, results.getAdapter().getItemCount());

        // A result opens Detail with its title.
        search.onQueryTextChange("glass");
        // Tapping a result sets `AppConfig.selectedItem` before `Detail` starts.
        laidOut(results).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Glass Harbor", AppConfig.selectedItem.title);
        assertNotNull(next(search, Detail.class));
    }

    @Test
    public void swipeButtonsFavoriteFollowReadAndBlockATitle() {
        Main main = startMain();
        RecyclerView home = showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        boundRow(home, ROAD).swipeLayout.findViewById(R.id.btnFavorites).performClick();
        // The row is looked up again for the second button, after the first click's changes have
        // been applied.
        row(home, ROAD).swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        // Favoriting or following also stores the title with its 12 episodes, which the Read
        // button below works on.
        waitFor("stored with its episodes", () -> AnimeRepository.exists(ROAD) && AnimeRepository.find(ROAD).episodes.size() == 12);

        // Read marks every episode watched.
        boundRow(home, ROAD).swipeLayout.findViewById(R.id.btnRead).performClick();
        waitFor("all watched", () -> {
            for (AnimeItem.Episode2 e : AnimeRepository.find(ROAD).episodes) if (!e.watched) return false;
            return true;
        });

        boundRow(home, "Seventh Period Club").swipeLayout.findViewById(R.id.btnBlock).performClick();
        assertEquals(Arrays.asList("Seventh Period Club"), stored("BLOCK"));
        // Blocking stores the title and drops its row from the open list.
        waitFor("blocked row gone", () -> !rows(home).contains("Seventh Period Club"));
        // A blocked title stays out of the lists loaded later.
        main.onItemSelected(0, null);
        showing(main, Arrays.asList(ROAD, "Iron Petal Academy"));
    }

    @Test
    public void detailShowsEpisodesAndTogglesFavoriteAndFollow() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        RecyclerView episodes = laidOut(detail.findViewById(R.id.lstDetail));
        // 13 adapter items: the count header plus 12 episodes.
        assertEquals(13, episodes.getAdapter().getItemCount());
        assertEquals("Episode: 12", ((TextView) episodes.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("Episode 12", episodeRow(detail, 0).titleView.getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.detailDescription)).getText().toString().startsWith("A lamp-maker"));

        detail.findViewById(R.id.detailFavorite).performClick();
        detail.findViewById(R.id.detailFollow).performClick();
        assertEquals(Arrays.asList(ROAD), stored("FAVORITES"));
        assertEquals(Arrays.asList(ROAD), stored("FOLLOW"));
        assertTrue(AnimeRepository.exists(ROAD));
        // A second tap on Follow unfollows and empties the stored FOLLOW list; the favorite stays.
        detail.findViewById(R.id.detailFollow).performClick();
        assertTrue(stored("FOLLOW").isEmpty());
    }

    @Test
    public void episodePlaysTheCrawledStreamAndStepsThroughEpisodes() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        // Starting an episode puts the title on the RECENT list before `Episode` opens.
        episodeRow(detail, 0).row.performClick();
        assertEquals(Arrays.asList(ROAD), stored("RECENT"));
        Episode episode = next(detail, Episode.class);
        TextView name = episode.findViewById(R.id.txtEpisodeName);
        assertEquals("Episode 12", name.getText().toString());
        waitFor("stream sources", () -> {
            AnimeItem item = AnimeRepository.find(ROAD);
            return item != null && !item.episodes.get(0).sources.isEmpty();
        });
        // The crawled sources are stored on the episode with the direct video first, and the
        // episode is marked watched.
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).sources.get(0).links.get(0).endsWith("/media/paper-lantern-road-12.mp4"));
        assertTrue(AnimeRepository.find(ROAD).episodes.get(0).watched);

        // Previous is the older episode (the list is newest first); next comes back.
        episode.findViewById(R.id.exo_prev2).performClick();
        assertEquals("Episode 11", name.getText().toString());
        episode.findViewById(R.id.exo_next2).performClick();
        assertEquals("Episode 12", name.getText().toString());

        // The episode list dialog lists the episodes alone; a tap plays that one.
        episode.findViewById(R.id.btnEpisode).performClick();
        RecyclerView dialogList = laidOut(((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.lstDetail));
        // The dialog holds the 12 episodes with no count header, unlike `Detail`'s list.
        assertEquals(12, dialogList.getAdapter().getItemCount());

        episode.changeBuffer(episode.findViewById(R.id.btnBuffer));
        // Buffer choice 2 stores 10 seconds, and quality choice 3 stores 1080, which the button
        // then shows as "1080p".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(10, AppConfig.getInstance().getBufferSeconds(episode));
        episode.changeQuality(episode.findViewById(R.id.btnQuality));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals(1080, AppConfig.getInstance().getQuality(episode));
        assertEquals("1080p", ((Button) episode.findViewById(R.id.btnQuality)).getText().toString());

        // Lock switches away from sensor orientation; a second tap restores it.
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertTrue(AppConfig.getInstance().getOrientation(episode) != ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        episode.lockScreen(episode.findViewById(R.id.btnLock));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppConfig.getInstance().getOrientation(episode));

        // No Play services here: CastContext can't load its Cast module, and the Cast button is dimmed and off.
        assertFalse(episode.findViewById(R.id.btnCast).isEnabled());
    }

    @Test
    public void episodeGivenANewIntentPlaysTheEpisodeItNames() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        episodeRow(detail, 0).row.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The controller is kept so the same activity can be sent a new intent below.
        ActivityController<Episode> controller = Robolectric.buildActivity(Episode.class, intent).setup();
        // ExoPlayer fails on the stand-in's tiny video, so an episode ends on its embed page in the web player.
        WebView web = controller.get().findViewById(R.id.webPlayerView);
        waitFor("episode 12 playing", () -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/embed/paper-lantern-road/12"));

        // Started again (single top) naming episode 11.
        controller.newIntent(new Intent(intent).putExtra("iPosEpisode", 1));
        waitFor("episode 11 playing", () -> web.getVisibility() == View.VISIBLE
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/embed/paper-lantern-road/11"));
        assertEquals("Episode 11", ((TextView) controller.get().findViewById(R.id.txtEpisodeName)).getText().toString());
        assertTrue(AnimeRepository.find(ROAD).episodes.get(1).sources.get(0).links.get(0).endsWith("/media/paper-lantern-road-11.mp4"));
        assertTrue(AnimeRepository.find(ROAD).episodes.get(1).watched);
    }

    @Test
    public void downloadRunsAndTheDownloadsSectionPausesAndDeletes() {
        Main main = startMain();
        // Drawer row 9 with type pair 1 filters home to movies, which include "Glass Harbor".
        main.onItemSelected(9, new String[]{SyncManager.typeNames[1], SyncManager.typeValues[1]});
        waitFor("movies", () -> rows(list(main)).contains("Glass Harbor"));
        Detail detail = openDetail(main, "Glass Harbor");
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(dialog.findViewById(R.id.lstDetail));
        // The movie has one episode, so checklist row 0 is that episode; OK starts the download.
        checklist.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the DOWNLOAD list be written before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Glass Harbor"), stored("DOWNLOAD"));
        String file = "Glass Harbor/Glass Harbor Episode 1.mp4";
        waitFor("downloaded episode", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).state == 2);
        assertFalse(AppConfig.findLocalFile(file, AppConfig.storePath).isEmpty());
        assertTrue(AnimeRepository.find("Glass Harbor").downloaded);
        // Queued again with its file gone, so the Downloads row starts at "0 B".
        AnimeItem queued = AnimeRepository.find("Glass Harbor");
        // The episode is set back to queued (state 1) with its file deleted, so the Downloads
        // section has a job that starts from nothing.
        queued.episodes.get(0).state = 1;
        AnimeRepository.save(queued);
        File done = new File(AppConfig.findLocalFile(file, AppConfig.storePath));
        assertTrue(done.delete());

        // Section 3 is Downloads, and its row shows the episode count once the details have
        // loaded.
        main.onItemSelected(3, null);
        waitFor("download row details", () -> rows(list(main)).contains("Glass Harbor")
                && "Episode: 1".contentEquals(row(list(main), "Glass Harbor").episodeView.getText()));
        // Start, then pause.
        row(list(main), "Glass Harbor").downloadButton.performClick();
        // The button's tag is 1 while a job runs and 0 once it is paused; pausing also clears
        // `downloading` in the store.
        assertEquals(1, row(list(main), "Glass Harbor").downloadButton.getTag());
        row(list(main), "Glass Harbor").downloadButton.performClick();
        assertFalse(AnimeRepository.find("Glass Harbor").downloading);
        assertEquals(0, row(list(main), "Glass Harbor").downloadButton.getTag());
        // Started again, the open section's row follows the job to the file's size.
        row(list(main), "Glass Harbor").downloadButton.performClick();
        // The open row updates as the job runs, until its size text matches the file on disk and
        // its progress reads 1/1.
        waitFor("row at the file's size", () -> done.isFile() && app.settings.FileUtils.formatSize(done.length())
                .contentEquals(row(list(main), "Glass Harbor").sizeText.getText())
                && "1/1".contentEquals(row(list(main), "Glass Harbor").progressView.getText()));

        row(list(main), "Glass Harbor").swipeLayout.findViewById(R.id.btnDelete).performClick();
        // Delete removes the title from DOWNLOAD, resets the episode to state 0, removes the file
        // and empties the section.
        waitFor("deleted download", () -> stored("DOWNLOAD").isEmpty() && AnimeRepository.find("Glass Harbor").episodes.get(0).state == 0);
        assertTrue(AppConfig.findLocalFile(file, AppConfig.storePath).isEmpty());
        assertTrue(rows(list(main)).isEmpty());
    }

    @Test
    public void deleteWatchedDownloadsRemovesTheWatchedEpisodesFile() {
        Main main = startMain();
        showing(main, Arrays.asList(ROAD, "Seventh Period Club", "Iron Petal Academy"));
        Detail detail = openDetail(main, ROAD);
        detail.findViewById(R.id.detailDownload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView checklist = laidOut(dialog.findViewById(R.id.lstDetail));
        // In the newest-first list of 12, positions 9, 10 and 11 are Episodes 3, 2 and 1.
        for (int position : new int[]{9, 10, 11}) checklist.findViewHolderForAdapterPosition(position).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File[] files = new File[3];
        // `files[i]` is the file of Episode i + 1, the path the download writes under the title's
        // folder.
        for (int i = 0; i < 3; i++) files[i] = new File(AppConfig.storePath, AppConfig.localPath(ROAD + "/" + ROAD + " Episode " + (i + 1) + ".mp4"));
        waitFor("downloaded episodes", () -> AnimeRepository.find(ROAD).episodes.subList(9, 12).stream().allMatch(e -> e.state == 2));
        assertTrue(files[0].isFile() && files[1].isFile() && files[2].isFile());

        // The settings row flips its switch, which shows on when the settings open again.
        main.onItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        // Settings row 11 is the delete-watched-downloads switch. Leaving for Downloads and coming
        // back rebuilds the list, which shows the switch was stored.
        laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11).itemView.performClick();
        main.onItemSelected(3, null);
        waitFor("downloads", () -> main.findViewById(R.id.listSetting) == null);
        main.onItemSelected(5, null);
        waitFor("settings again", () -> main.findViewById(R.id.listSetting) != null);
        SettingsViewHolder row = (SettingsViewHolder) laidOut(main.findViewById(R.id.listSetting)).findViewHolderForAdapterPosition(11);
        assertEquals(View.VISIBLE, row.toggle.getVisibility());
        assertTrue(row.toggle.isChecked());

        // Episode 1 from Detail opened again, then next to episode 2.
        main.onItemSelected(0, null);
        waitFor("home", () -> list(main) != null);
        Detail again = openDetail(main, ROAD);
        // Row 11 is Episode 1; Next from there moves to the newer Episode 2.
        episodeRow(again, 11).row.performClick();
        Episode episode = next(again, Episode.class);
        waitFor("episode 1 watched", () -> AnimeRepository.find(ROAD).episodes.get(11).watched);
        episode.findViewById(R.id.exo_next2).performClick();
        // Leaving watched Episode 1 removes its file only, while Episodes 2 and 3 keep theirs.
        waitFor("episode 1's file deleted", () -> !files[0].exists());
        assertTrue(files[1].isFile() && files[2].isFile());
    }

    @Test
    public void favoritesFollowAndRecentFilterSortAndRemove() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .putList("FAVORITES", Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        Main main = startMain();
        AnimeItem updated = new AnimeItem();
        SyncManager.getInstance().fetchInfo("Glass Harbor", updated, SyncManager.getInstance().baseUrl() + "/anime/glass-harbor");
        updated.unread = true;
        // Saving Glass Harbor as unread is what makes it the only row under show-updates.
        AnimeRepository.save(updated);

        main.onItemSelected(1, null);
        showing(main, Arrays.asList("Moonlit Ledger", "Glass Harbor", "Crimson Kitchen"));
        menu(main, R.menu.favorites, R.id.sortAZ);
        showing(main, Arrays.asList("Crimson Kitchen", "Glass Harbor", "Moonlit Ledger"));
        menu(main, R.menu.favorites, R.id.action_showUpdate);
        showing(main, Arrays.asList("Glass Harbor"));

        // Edit mode: a tapped row is ticked, OK removes it.
        menu(main, R.menu.favorites, R.id.action_edit);
        boundRow(list(main), "Glass Harbor").container.performClick();
        menu(main, R.menu.favorites, R.id.action_ok);
        // The ticked row is removed and the other favorites keep their order.
        assertEquals(Arrays.asList("Moonlit Ledger", "Crimson Kitchen"), stored("FAVORITES"));

        // On the follow list, unfollowing a row takes it off the list.
        AppConfig.getInstance().getDatabase(main).putList("FOLLOW", Arrays.asList("Tidewater Relay"));
        main.onItemSelected(2, null);
        showing(main, Arrays.asList("Tidewater Relay"));
        // Unfollowing from the Follow section removes the row as well as the stored entry.
        boundRow(list(main), "Tidewater Relay").swipeLayout.findViewById(R.id.btnFollow).performClick();
        assertTrue(stored("FOLLOW").isEmpty());
        showing(main, new ArrayList<>());

        AppConfig.getInstance().getDatabase(main).putList("RECENT", Arrays.asList("Foxfire Errands", ROAD));
        main.onItemSelected(4, null);
        showing(main, Arrays.asList("Foxfire Errands", ROAD));
        // Clear empties both the stored RECENT list and the section.
        menu(main, R.menu.recent, R.id.action_clear);
        assertTrue(stored("RECENT").isEmpty());
        showing(main, new ArrayList<>());
    }

    @Test
    public void settingsRowsAct() {
        Main main = startMain();
        main.onItemSelected(5, null);
        waitFor("settings", () -> main.findViewById(R.id.listSetting) != null);
        RecyclerView settings = laidOut(main.findViewById(R.id.listSetting));
        // 24 settings rows; the positions used below index into this fixed order.
        assertEquals(24, settings.getAdapter().getItemCount());
        // Remove ads answers unpaid: the row keeps the price.
        SettingsViewHolder ads = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(14);
        // `adsRemoved` is false after reset, so the remove-ads row still shows its price.
        assertEquals("$14.99", ads.subtitle.getText().toString());
        // The database-size row shows a placeholder until its size has been worked out.
        waitFor("database size", () -> !"...KB".contentEquals(((SettingsViewHolder) laidOut(settings).findViewHolderForAdapterPosition(9)).subtitle.getText()));

        // Link rows open their page.
        for (int position : new int[]{0, 16, 17, 18, 20, 21, 22}) {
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

        SettingsViewHolder orientation = (SettingsViewHolder) settings.findViewHolderForAdapterPosition(3);
        ((RadioGroup) orientation.orientationGroup).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppConfig.getInstance().getOrientation(main));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Toggling from either starting state ends with notifications on and an alarm scheduled; a
        // further toggle turns them off and clears the alarm.
        boolean on = AppConfig.getInstance().isNotificationEnabled(main);
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals(!on, AppConfig.getInstance().isNotificationEnabled(main));
        if (on) settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertTrue(AppConfig.getInstance().isNotificationEnabled(main));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        settings.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertFalse(AppConfig.getInstance().isNotificationEnabled(main));
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());

        // Row 6 turns the adult setting on.
        settings.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertTrue(AppConfig.getInstance().isAdultEnabled(main));

        // Sign-in is a stand-in: the button asks Google's sign-in screen for a result.
        main.findViewById(R.id.sign_in_button).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // Confirming the source change clears the saved source and starts `Root` again.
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
        SyncManager.getInstance().fetchInfo(ROAD, road, SyncManager.getInstance().baseUrl() + "/anime/paper-lantern-road");
        // Dropping the newest episode from the stored copy leaves one episode for the update check
        // to find.
        road.episodes.remove(0);
        AnimeRepository.save(road);
        AppConfig.getInstance().getDatabase(context).putList("FAVORITES", Arrays.asList(ROAD, "Glass Harbor"));

        Intent intent = new Intent(context, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", new ArrayList<>(stored("FAVORITES")));
        Robolectric.buildService(AnimeUpdateService.class, intent).create().startCommand(0, 1);
        // The check brings the stored copy back to 12 episodes and flags the title as updated.
        waitFor("update check", () -> AnimeRepository.find(ROAD).episodes.size() == 12);
        assertTrue(AnimeRepository.hasUpdate(ROAD));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // One notification, carrying the title as its text, whose intent opens `Main` with the
        // notification flag set.
        assertEquals(ROAD, shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("Notification-Flag", false));

        // The alarm starts the same check with this source's lists, also while another source's
        // screens are open: their stores stay named.
        NotificationEventReceiver.startAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent the alarm will fire is taken from the scheduled alarm and replayed by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        AnimeRepository.save(road);
        manager.cancelAll();
        // Store names are set to another source's to check that the alarm's run still reads and
        // updates the Thai store, named in the intent, and leaves these fields as it found them.
        AppConfig.prefsName = "AnimeArabic_preferences";
        AppConfig.infoPrefsName = "AnimeArabicInfo";
        new NotificationEventReceiver().onReceive(context, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver only starts `NotificationIntentService`, so the service's intent is run
        // directly to do the check.
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        assertEquals(ROAD, shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(12, AnimeRepository.find("AnimeThai_preferences", ROAD).episodes.size());
        assertEquals("AnimeArabic_preferences", AppConfig.prefsName);
        assertEquals("AnimeArabicInfo", AppConfig.infoPrefsName);
        // Notifications off: the alarm's check brings the stored copy up to date and posts nothing.
        AppConfig.getInstance().setNotificationEnabled(context, false);
        // The 11-episode copy is saved again so that the check has something new to find with
        // notifications off.
        AnimeRepository.save("AnimeThai_preferences", road);
        manager.cancelAll();
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
        assertEquals(12, AnimeRepository.find("AnimeThai_preferences", ROAD).episodes.size());
        assertEquals(0, shadowOf(manager).size());
        NotificationEventReceiver.cancelAlarm(context);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void notificationOpensFavoritesAndCommentsAreListedAndCounted() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Moonlit Ledger"));
        // `Notification-Flag` opens `Main` on the Favorites section rather than the latest
        // episodes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("Notification-Flag", true);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        showing(main, Arrays.asList("Moonlit Ledger"));

        // Section 6 lists the titles that carry an app notice, each shown with its notice text.
        main.onItemSelected(6, null);
        RecyclerView comments = showing(main, Arrays.asList(ROAD));
        waitFor("comment text", () -> "New episodes every week.".contentEquals(row(comments, ROAD).noticeView.getText()));
        // The drawer's comment badge shows the count of the app's notices.
        RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor("comment badge", () -> {
            laidOut(drawer);
            // Drawer row 6, the comments entry, carries a badge with the number of notices: here
            // 1.
            TextView badge = ((app.settings.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(6)).badgeView;
            return badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText());
        });
    }
}
