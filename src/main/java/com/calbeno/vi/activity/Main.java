/*
 * Hosts the main screen, which is driven by the navigation drawer. onCreate sets the theme, the
 * source and the preference names, wires up the NavigationDrawerFragment and then runs setupApp.
 * setupApp initialises AppConfig, notifications and the storage paths, and starts background work:
 * badge counts, restored downloads, the announcement check and the update service. Each drawer
 * pick swaps a section fragment into the container, and that fragment calls setCurrentTab when it
 * attaches. currentTitle then decides which options menu onCreateOptionsMenu inflates and which
 * sort preference onOptionsItemSelected writes. A sort choice is saved in the AnimeVietInfo
 * preferences and takes effect by recreating the current section fragment.
 */
package com.calbeno.vi.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.calbeno.vi.common.AnimeUpdateService;
import com.calbeno.vi.common.CommonData;
import com.calbeno.vi.common.DownloadCallback;
import com.calbeno.vi.notifications.NotificationEventReceiver;
import com.calbeno.vi.notifications.NotificationIntentService;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.FileUtils;

/**
 * Host of the Vietnamese source: the navigation drawer plus one section fragment in the container.
 * Drawer rows 0-6 are the sections; the rows after the status and genre headers carry a filter
 * value and open Home with it.
 */
public class Main extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Static, so all instances share it and the double-press window survives recreation of the
     * activity; the starting value 0 lies outside any window.
     */
    private static long lastBackPressTime = 0;

    private NavigationDrawerFragment navigationDrawer;
    private String currentTitle;
    /**
     * Set before refreshCounts starts and cleared at its end, so setupApp does not start a second
     * count while one runs; volatile because a worker thread clears it.
     */
    private volatile boolean refreshing = false;

    /**
     * Title of the section on screen: 1 Home, 2 Favorites, 3 Follow, 4 Downloads, 5 Recent,
     * 6 Settings, 7 Comments.
     */
    public void setCurrentTab(int tab) {
        switch (tab) {
            case 1:
                currentTitle = AppConfig.getString(R.string.menu_home);
                break;
            case 2:
                currentTitle = AppConfig.getString(R.string.menu_favorite);
                break;
            case 3:
                currentTitle = AppConfig.getString(R.string.menu_follow);
                break;
            case 4:
                currentTitle = AppConfig.getString(R.string.menu_download);
                break;
            case 5:
                currentTitle = AppConfig.getString(R.string.menu_recent);
                break;
            case 6:
                currentTitle = AppConfig.getString(R.string.menu_setting);
                break;
            case 7:
                currentTitle = AppConfig.getString(R.string.menu_comment);
                break;
            // Any other number leaves the previous title in place.
            default:
                break;
        }
    }

    /**
     * Called from onCreateOptionsMenu, so the title follows each invalidateOptionsMenu;
     * getSupportActionBar is not null-checked, so the theme has to supply an action bar.
     */
    private void applyActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(currentTitle);
    }

    private void showSection(Fragment fragment) {
        // replace drops whatever section was in the container; the new fragment then updates
        // currentTitle through setCurrentTab when it attaches.
        getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, fragment).commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] item) {
        // Both filters are cleared on every pick, so a section or a new filter row never combines
        // with an earlier filter; CommonData.homeUrl reads them to build the Home URL.
        AppConfig.statusFilter = "";
        AppConfig.genreFilter = "";
        // A theme change recreates the activity and reopens the section it was left in.
        if (AppConfig.pendingSection > 0) {
            position = AppConfig.pendingSection;
            AppConfig.pendingSection = 0;
        }
        if (position == 0) {
            showSection(HomeFragment.newInstance());
        } else if (position == 1) {
            showSection(FavoritesFragment.newInstance());
        } else if (position == 2) {
            showSection(FollowFragment.newInstance());
        } else if (position == 3) {
            showSection(DownloadFragment.newInstance());
        } else if (position == 4) {
            showSection(RecentFragment.newInstance());
        } else if (position == 5) {
            showSection(SettingsFragment.newInstance());
        } else if (position == 6) {
            showSection(CommentFragment.newInstance());
        } else if (item != null && item.length > 1) {
            currentTitle = item[0];
            // The status header is followed by the status rows, then come the genres.
            if (position <= AppConfig.mainMenuCount + CommonData.statusValues.length) {
                AppConfig.statusFilter = item[1];
            } else {
                AppConfig.genreFilter = item[1];
            }
            showSection(HomeFragment.newInstance());
        }
        // Rebuilds the options menu so the menu and the action bar title match the new section.
        invalidateOptionsMenu();
    }

    /**
     * AppConfig.init comes first because every later step goes through AppConfig.
     */
    private void setupApp() {
        AppConfig.init(this);
        AppConfig.getInstance().getDatabase().putBoolean("ConfirmSSL", true);
        AppConfig.getInstance().initServices(this);
        if (!AppConfig.adsRemoved) {
            AppConfig.getInstance().onEpisodeOpened(this);
        }
        if (AppConfig.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            // Above API 25 the schedule goes through CommonData, which also creates the
            // notification channel; older versions schedule the alarm directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                CommonData.getInstance().scheduleNotifications(this);
            } else {
                NotificationEventReceiver.scheduleAlarm(this);
            }
        }
        AppConfig.getInstance().prepare(this);
        // With no saved volume, the first detected volume is chosen and saved; if none is
        // detected, storePath is not assigned and a toast is shown.
        if (AppConfig.getSavedStorage(this) == null) {
            AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this);
            if (AppConfig.storageVolumes.size() == 0) {
                Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            } else {
                StorageHelper.StorageVolume storageVolume = AppConfig.storageVolumes.get(0);
                AppConfig.saveStorageVolume(this, storageVolume);
                AppConfig.storePath = AppConfig.getInstance().buildPath(storageVolume.path, AppConfig.getString(io.presage.R.string.app_name), "AnimeViet_DL");
            }
        } else {
            // The saved entry holds the volume name at [0] and its path at [1]; the path builds
            // storePath and the name goes into the toast.
            String[] savedStorage = AppConfig.getSavedStorage(this);
            if (savedStorage != null && savedStorage.length > 1) {
                AppConfig.storePath = AppConfig.getInstance().buildPath(savedStorage[1], AppConfig.getString(io.presage.R.string.app_name), "AnimeViet_DL");
                if (!AppConfig.fileExists("", savedStorage[1])) {
                    Toast.makeText(this, savedStorage[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
                }
            }
            // The volume list is still refreshed, but on a low-priority thread, since the saved
            // path is already enough to build storePath.
            Thread thread = new Thread(() -> AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        AppConfig.coverPath = AppConfig.getInstance().buildPath(getCacheDir().getAbsolutePath(), AppConfig.getString(io.presage.R.string.app_name), "AnimeViet_CV");
        if (!refreshing) {
            refreshing = true;
            new Thread(this::refreshCounts).start();
        }
        // Network work runs off the main thread at minimum priority.
        Thread startup = new Thread(this::runStartupTasks);
        startup.setPriority(Thread.MIN_PRIORITY);
        startup.start();
    }

    private void runStartupTasks() {
        // Without a network none of this runs: no purchase check, no restore, no announcement and
        // no update service.
        if (AppConfig.isNetworkAvailable(this)) {
            if (!AppConfig.adsRemoved) {
                // Passes the Email stored in AnimeVietInfo ("" if there is none); the completion
                // callback does nothing.
                AppConfig.getInstance().checkPurchase(getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).getString("Email", ""), () -> { });
            }
            restoreDownloads();
            checkAnnouncement();
            // The one-off update service runs only when notifications are off; when they are on,
            // setupApp has scheduled the periodic alarm instead.
            if (!AppConfig.getInstance().isNotificationEnabled(this)) {
                startUpdateService();
            }
        }
    }

    /**
     * Restarts the downloads that were running when the app was closed; finished episodes whose
     * file is gone are queued again.
     */
    private void restoreDownloads() {
        try {
            ArrayList<String> downloads = AppConfig.getInstance().getDatabase(this).getList("DOWNLOAD");
            // Reversed, so the list is walked from its last entry to its first and downloads
            // restart in that order.
            Collections.reverse(downloads);
            for (String title : downloads) {
                AnimeItem item = AnimeRepository.find(title);
                if (item == null) continue;
                for (AnimeItem.Episode2 episode : item.episodes) {
                    if (episode.state == 2 && !AppConfig.fileExists(title + "/" + episode.title + ".mp4", AppConfig.storePath)) {
                        episode.state = 1;
                    }
                    // Progress is reset for every episode, whatever its state.
                    episode.progress = 0L;
                }
                // Characters outside the allowed set (word characters, the listed letter range,
                // digits, '_', '/', '.', '-') are stripped from the folder path before its size is
                // measured; the formatted size is stored with the item.
                item.cacheSize = FileUtils.formatSize(AppConfig.getInstance().getFolderSize((AppConfig.storePath + "/" + title).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "")));
                AnimeRepository.save(item);
                // Only items flagged downloading that are not already running are restarted, so a
                // repeated call does not start duplicates.
                if (item.downloading && !AppConfig.getInstance().isDownloading(title)) {
                    AppConfig.getInstance().startDownload(title, new DownloadCallback(title));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Line 1 of the announcement is the message, line 2 its link, line 3 the first app version
     * that no longer shows it.
     */
    private void checkAnnouncement() {
        String message = "";
        String link = "";
        try {
            String[] lines = AppConfig.fetchText(AppConfig.messageBaseUrl + getPackageName() + ".msg").split("\n");
            // With fewer than two lines there is no message, so nothing is shown.
            if (lines.length > 1) {
                message = lines[0];
                link = lines[1];
            }
            // If this step fails after the first two lines were read, the message stays set and is
            // still shown.
            if (lines.length > 2 && AppConfig.parseVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) >= AppConfig.parseVersion(lines[2])) {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!message.isEmpty()) {
            String text = message;
            String target = link;
            // Copied into effectively final locals for the lambda; the dialog has to be built on
            // the UI thread.
            runOnUiThread(() -> showAnnouncement(text, target));
        }
    }

    private void showAnnouncement(String message, String link) {
        // The dialog arrives after the network round trip, by which time the activity may be
        // closing.
        if (isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (d, which) -> openLink(link));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (d, which) -> d.dismiss());
        dialog.show();
    }

    private void openLink(String link) {
        // A link without an http prefix is taken as a package id. The market URI is tried first;
        // if no app handles it, the web store page is opened, and since that starts with http the
        // recursion stops after one step.
        if (!link.startsWith("http")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
            } catch (ActivityNotFoundException e) {
                openLink("https://play.google.com/store/apps/details?id=" + link);
            }
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startUpdateService() {
        Intent intent = new Intent(this, AnimeUpdateService.class);
        // Both lists go in the intent; the service merges them and checks each title once.
        intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(this).getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(this).getList("FOLLOW"));
        startService(intent);
    }

    /**
     * Drawer badges: the comment count from the app server, and the favorites and follows that
     * have unread episodes.
     */
    private void refreshCounts() {
        // The comment count is fetched on the shared AsyncTask pool and handed to
        // showCommentCount, while the favorite and follow counts are computed on this thread.
        new AppConfig.NoticeFetchTask(AppConfig.baseUrl + "AnimeViet", this::showCommentCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        int favorites = countUpdates("FAVORITES");
        int follows = countUpdates("FOLLOW");
        // The badges are set on the UI thread; navigationDrawer is null-checked because it is read
        // from a worker thread.
        runOnUiThread(() -> {
            if (navigationDrawer != null) {
                navigationDrawer.setFavoritesBadge(favorites);
                navigationDrawer.setFollowBadge(follows);
            }
        });
        // Cleared once the badge update is posted, not when it runs, so a new refresh may start
        // before the badges appear.
        refreshing = false;
    }

    /**
     * Counts the titles in the stored list whose repository entry reports an update; a failure
     * part way returns the count reached so far.
     */
    private int countUpdates(String key) {
        int count = 0;
        try {
            for (String title : AppConfig.getInstance().getDatabase(this).getList(key)) {
                if (AnimeRepository.hasUpdate(title)) count++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return count;
    }

    private void showCommentCount(String count) {
        try {
            // A reply that is null or not a number is caught and leaves the badge as it was.
            if (navigationDrawer != null) navigationDrawer.setCommentBadge(Integer.parseInt(count.trim()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the inflated
        // layout uses it.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        if (AppConfig.animeSource == null) {
            // The source is read only when none is set, lower-cased, and AppConfig is initialised
            // for it before animeSource records it.
            String source = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        AppConfig.infoPrefsName = "AnimeVietInfo";
        AppConfig.prefsName = "AnimeViet_preferences";
        currentTitle = AppConfig.getString(R.string.menu_home);
        setContentView(R.layout.vi_act_main);
        // A running NotificationIntentService is stopped when this screen starts.
        if (AppConfig.getInstance().isServiceRunning(NotificationIntentService.class)) {
            stopService(new Intent(this, NotificationIntentService.class));
        }
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer is set up before setupApp, whose refreshCounts fills the drawer's badges.
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        setupApp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, or before it exists, no section menu is added and the title is
        // not applied.
        if (navigationDrawer == null || navigationDrawer.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        if (AppConfig.isNullOrEmpty(currentTitle)) {
            currentTitle = AppConfig.getString(R.string.menu_home);
        }
        SharedPreferences prefs = getSharedPreferences("AnimeVietInfo", MODE_PRIVATE);
        // currentTitle picks the menu. Recent and Settings get their own menus without a saved
        // sort, and Comments adds none. Favorites, Follow and Downloads share OTHER_SORT and the
        // edit actions. Every other title, Home included, gets main_id with ANIME_SORT.
        if (AppConfig.getString(R.string.menu_recent).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (AppConfig.getString(R.string.menu_favorite).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.favorites, menu);
            setupEditMenu(menu, prefs.getInt("OTHER_SORT", 3));
        } else if (AppConfig.getString(R.string.menu_follow).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.follow, menu);
            setupEditMenu(menu, prefs.getInt("OTHER_SORT", 3));
        } else if (AppConfig.getString(R.string.menu_download).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.download, menu);
            setupEditMenu(menu, prefs.getInt("OTHER_SORT", 3));
        } else if (AppConfig.getString(R.string.menu_setting).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.setting, menu);
        } else if (!AppConfig.getString(R.string.menu_comment).contentEquals(currentTitle)) {
            getMenuInflater().inflate(R.menu.main_id, menu);
            // The default 3, like any unknown stored value, checks sortLast.
            switch (prefs.getInt("ANIME_SORT", 3)) {
                case 0:
                    menu.findItem(R.id.sortAlpha).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.sortPopular).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.sortNew).setChecked(true);
                    break;
                default:
                    menu.findItem(R.id.sortLast).setChecked(true);
                    break;
            }
        }
        applyActionBarTitle();
        return true;
    }

    /** Edit shows OK and Cancel, either of which hides them again; the saved sort is checked. */
    private void setupEditMenu(Menu menu, int sort) {
        // The listeners return false, so the click still goes on to normal options handling, where
        // the fragment toggles select mode and applies OK.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener done = item -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(done);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(done);
        // Example: the default 3, or any value other than 1 or 2, checks sortRecent.
        if (sort == 1) menu.findItem(R.id.sortAZ).setChecked(true);
        else if (sort == 2) menu.findItem(R.id.sortTime).setChecked(true);
        else menu.findItem(R.id.sortRecent).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_search) {
            startActivity(new Intent(this, Search.class));
            return true;
        }
        if (currentTitle.equals(AppConfig.getString(R.string.menu_favorite)) || currentTitle.equals(AppConfig.getString(R.string.menu_follow)) || currentTitle.equals(AppConfig.getString(R.string.menu_download))) {
            // 1 A-Z, 2 latest episode date, 3 list order.
            int sort = -1;
            if (itemId == R.id.sortAZ) sort = 1;
            if (itemId == R.id.sortTime) sort = 2;
            if (itemId == R.id.sortRecent) sort = 3;
            // Only the three sort items count; edit, OK, cancel and any other item leave sort at
            // -1 and change nothing here.
            if (sort > 0) {
                menuItem.setChecked(true);
                // Saved before the fragment is recreated, because SavedListFragment reads
                // OTHER_SORT when its load task is built.
                getSharedPreferences("AnimeVietInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", sort).apply();
                if (currentTitle.equals(AppConfig.getString(R.string.menu_favorite))) {
                    showSection(FavoritesFragment.newInstance());
                } else if (currentTitle.equals(AppConfig.getString(R.string.menu_follow))) {
                    showSection(FollowFragment.newInstance());
                } else {
                    showSection(DownloadFragment.newInstance());
                }
            }
        } else {
            // 0 A-Z, 1 most viewed, 2 newest year, 3 latest episodes.
            int sort = -1;
            if (itemId == R.id.sortAlpha) sort = 0;
            if (itemId == R.id.sortPopular) sort = 1;
            if (itemId == R.id.sortNew) sort = 2;
            if (itemId == R.id.sortLast) sort = 3;
            // The test is >= 0 because A-Z is 0 here.
            if (sort >= 0) {
                menuItem.setChecked(true);
                getSharedPreferences("AnimeVietInfo", MODE_PRIVATE).edit().putInt("ANIME_SORT", sort).apply();
                showSection(HomeFragment.newInstance());
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * D-pad: menu toggles the drawer; while it is open up/down move the highlight, center picks it
     * and right closes it; left opens it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only key-up events are handled, so each press acts once; key-down events go on to super
        // untouched.
        if (getSupportActionBar() != null && navigationDrawer != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = keyEvent.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                navigationDrawer.toggleDrawer();
                return true;
            }
            if (navigationDrawer.isDrawerOpen()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    navigationDrawer.selectNext();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    navigationDrawer.selectPrevious();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    navigationDrawer.selectCurrentPosition();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    navigationDrawer.toggleDrawer();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                navigationDrawer.toggleDrawer();
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /** Exits only when back is pressed twice within three seconds. */
    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms followed by one at 12500 ms exits, since 13000 > 12500; a
        // press at 13500 ms instead would only show the toast again.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAndRemoveTask also removes the task from the recents list after the normal
            // back handling.
            finishAndRemoveTask();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each warning starts a fresh three-second window.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The orientation setting is applied again on each resume, so a change made in
            // Settings takes effect; failures are ignored.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
