/*
 * Hosts the navigation drawer and places the selected section's fragment in the container.
 * onCreate applies the theme, picks the source once per process, sets the prefs names and the
 * drawer, then calls setupApp. setupApp prepares AppConfig, notifications and the storage and
 * cover paths, and starts two worker threads: one for the drawer badges and one for startup
 * network work (purchase check, download restore, announcement, update service). Drawer rows set
 * the static AppConfig type or genre filter that HomeFragment reads. currentTitle chooses the
 * options menu, and a sort pick is saved to prefs before the section is recreated.
 */
package com.calbeno.pl.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.calbeno.pl.common.AnimeUpdateService;
import com.calbeno.pl.common.DownloadListener;
import com.calbeno.pl.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.FileUtils;

/**
 * Main screen of the Polish source: the navigation drawer and the section it selects (home,
 * favorites, follow, downloads, recent, settings, comments; the type and genre rows narrow home).
 */
public class Main extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Static, so the three-second window lasts across activity recreation; starting at 0 means the
     * first press never exits.
     */
    private static long lastBackPressTime = 0;

    private NavigationDrawerFragment navigationDrawer;
    /**
     * Action bar title, which also serves as the current-section key: the menu and sort handling
     * compare it with the localized section strings.
     */
    private String currentTitle;
    /**
     * Stops a second badge refresh from starting while one is running; volatile because the worker
     * thread clears it.
     */
    private volatile boolean refreshing = false;

    private void startUpdateService() {
        Intent intent = new Intent(this, AnimeUpdateService.class);
        // The service is started with the saved FAVORITES and FOLLOW titles as extras.
        intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(this).getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(this).getList("FOLLOW"));
        startService(intent);
    }

    /**
     * Finished episodes whose file is gone are queued again, and titles still marked downloading
     * start again.
     */
    private void restoreDownloads() {
        try {
            ArrayList<String> downloads = AppConfig.getInstance().getDatabase(this).getList("DOWNLOAD");
            // The stored list is processed from last entry to first.
            Collections.reverse(downloads);
            for (String title : downloads) {
                AnimeItem item = AnimeRepository.find(title);
                // Titles that have no saved record are skipped.
                if (item == null) continue;
                for (AnimeItem.Episode2 episode : item.episodes) {
                    // An episode in state 2 with no matching .mp4 under storePath is set back to
                    // state 1, so an episode whose file was deleted by hand is queued again;
                    // progress is reset for every episode whatever its state.
                    if (episode.state == 2 && !AppConfig.fileExists(title + "/" + episode.title + ".mp4", AppConfig.storePath)) {
                        episode.state = 1;
                    }
                    episode.progress = 0L;
                }
                // The cache size is recomputed from the folder on disk before the record is saved.
                item.cacheSize = FileUtils.formatSize(AppConfig.getInstance().getFolderSize(AppConfig.storePath + "/" + title));
                AnimeRepository.save(item);
                // Only titles flagged as downloading that are not already running start again, so
                // calling this again does not start a second download of the same title.
                if (!item.downloading || AppConfig.getInstance().isDownloading(title)) continue;
                AppConfig.getInstance().startDownload(title, new DownloadListener(title));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // The announcement of the app's server: line 1 title, line 2 link, line 3 the version that
    // no longer needs it.
    private void checkAnnouncement() {
        String title = "";
        String link = "";
        try {
            // Blocking network read; it runs only on the startup thread.
            String[] lines = AppConfig.fetchText(AppConfig.messageBaseUrl + getPackageName() + ".msg").split("\n");
            // With fewer than two lines the title stays empty and nothing is shown.
            if (lines.length > 1) {
                title = lines[0];
                link = lines[1];
            }
            if (lines.length > 2 && AppConfig.parseVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) >= AppConfig.parseVersion(lines[2])) {
                return;
            }
        } catch (Throwable t) {
            // On failure, a title that was already read is still shown.
            t.printStackTrace();
        }
        if (!title.isEmpty()) {
            // Copied into effectively final locals for the lambda, which posts the dialog to the
            // UI thread.
            String message = title;
            String target = link;
            runOnUiThread(() -> showAnnouncementDialog(message, target));
        }
    }

    private void showAnnouncementDialog(String message, String link) {
        // The dialog is posted from a worker thread, so by the time it runs the activity may
        // already be closing.
        if (isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (d, which) -> openAnnouncementLink(link));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (d, which) -> d.dismiss());
        dialog.show();
    }

    private void openAnnouncementLink(String link) {
        // A value that does not start with http is treated as a package id: the store app is tried
        // first, then the web store page, which recurses once into the http branch.
        if (!link.startsWith("http")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
            } catch (ActivityNotFoundException e) {
                openAnnouncementLink("https://play.google.com/store/apps/details?id=" + link);
            }
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, the error is only logged.
            e.printStackTrace();
        }
    }

    private void setupEditMenu(Menu menu) {
        // Edit shows OK and Cancel and hides itself, and either of those reverses it; every
        // listener returns false so normal menu handling still runs.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener done = menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(done);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(done);
    }

    private void setupApp() {
        // AppConfig has to be initialized before anything below uses its instance or strings.
        AppConfig.init(this);
        AppConfig.getInstance().initServices(this);
        // With notifications enabled, existing ones are cleared and update checks are scheduled,
        // through the repository's scheduler above Android 7.1 and through an alarm otherwise.
        if (AppConfig.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                com.calbeno.pl.common.AnimeRepository.getInstance().scheduleUpdates(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }
        AppConfig.getInstance().prepare(this);
        // With no saved storage, the first detected volume is chosen and saved; when none is
        // detected, storePath is left as it is and only a toast is shown.
        if (AppConfig.getSavedStorage(this) == null) {
            AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this);
            if (AppConfig.storageVolumes.size() == 0) {
                Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            } else {
                StorageHelper.StorageVolume volume = AppConfig.storageVolumes.get(0);
                AppConfig.saveStorageVolume(this, volume);
                AppConfig.storePath = AppConfig.getInstance().buildPath(volume.path, AppConfig.getString(io.presage.R.string.app_name), "AnimePolish_DL");
            }
        } else {
            // The saved storage is read as a pair: index 1 is the path used to build storePath and
            // index 0 is the name shown in the warning.
            String[] saved = AppConfig.getSavedStorage(this);
            AppConfig.storePath = AppConfig.getInstance().buildPath(saved[1], AppConfig.getString(io.presage.R.string.app_name), "AnimePolish_DL");
            // A volume that is not available only produces a warning; storePath still points at
            // it.
            if (!AppConfig.fileExists("", saved[1])) {
                Toast.makeText(this, saved[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
            }
        }
        // Covers are kept under the app's cache directory, apart from downloads.
        AppConfig.coverPath = AppConfig.getInstance().buildPath(getCacheDir().getAbsolutePath(), AppConfig.getString(io.presage.R.string.app_name), "AnimePolish_CV");
        // The flag is checked and set here on the UI thread, and refreshCounts clears it from its
        // worker.
        if (!refreshing) {
            refreshing = true;
            new Thread(this::refreshCounts).start();
        }
        // Startup network work runs at minimum priority so it yields to the UI.
        Thread startup = new Thread(this::runStartupTasks);
        startup.setPriority(Thread.MIN_PRIORITY);
        startup.start();
    }

    private void runStartupTasks() {
        // Without a connection none of the startup tasks run, including the download restore.
        if (AppConfig.isNetworkAvailable(this)) {
            // The callback is empty, so nothing runs after the purchase check here.
            if (!AppConfig.adsRemoved) AppConfig.getInstance().checkPurchase(getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).getString("Email", ""), () -> { });
            restoreDownloads();
            checkAnnouncement();
            startUpdateService();
        }
    }

    // Drawer badges (on a worker thread): the app's notices and the favorite/followed titles with
    // new episodes.
    private void refreshCounts() {
        // Trimmed before showCommentCount parses it as an integer.
        String notices = AppConfig.fetchText(AppConfig.baseUrl + "AnimePolish").trim();
        int favorites = countUpdated("FAVORITES");
        int follows = countUpdated("FOLLOW");
        runOnUiThread(() -> {
            showCommentCount(notices);
            // The counts are posted to the UI thread; the drawer badges are skipped if the drawer
            // was not found.
            if (navigationDrawer != null) {
                navigationDrawer.setFavoritesBadge(favorites);
                navigationDrawer.setFollowBadge(follows);
            }
        });
        // Cleared once the UI update has been posted, which may be before it runs.
        refreshing = false;
    }

    private int countUpdated(String key) {
        int count = 0;
        for (String title : AppConfig.getInstance().getDatabase(this).getList(key)) {
            // hasUpdate is called once for each saved title.
            if (AnimeRepository.hasUpdate(title)) count++;
        }
        return count;
    }

    private void showCommentCount(String notice) {
        try {
            // A response that is not an integer leaves the badge unchanged and is only logged.
            if (navigationDrawer != null) navigationDrawer.setCommentBadge(Integer.parseInt(notice));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Title of the section: 1 home, 2 favorites, 3 follow, 4 downloads, 5 recent, 6 settings, 7 comments. */
    public void setTitleForPosition(int section) {
        switch (section) {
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
            // An unknown section keeps the previous title but still rebuilds the menu.
            default:
                break;
        }
        // Rebuilding the menu makes onCreateOptionsMenu choose the menu for the new title and
        // apply it to the action bar.
        invalidateOptionsMenu();
    }

    private void applyActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        // Standard navigation with the title shown, then the stored section title.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(currentTitle);
    }

    private void show(Fragment fragment) {
        // replace removes the previous section's fragment, so its onDestroyView and onDetach run.
        getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, fragment).commit();
    }

    /**
     * Rows 0-6 open their section; the type rows (8-10) and the genre rows (from 12) open home
     * narrowed by the row's value, under the row's name.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String[] item) {
        // The filters are static and read by HomeFragment; clearing them first means only the type
        // or genre branch below can leave one set.
        AppConfig.typeFilter = "";
        AppConfig.genreFilter = "";
        // A pending section replaces the selected one once.
        if (AppConfig.pendingSection > 0) {
            // Example: with pendingSection 3, downloads opens whatever row was tapped, and the
            // value is reset to 0 so this happens only once.
            position = AppConfig.pendingSection;
            AppConfig.pendingSection = 0;
        }
        if (position == 0) {
            show(HomeFragment.newInstance());
        } else if (position == 1) {
            show(FavoritesFragment.newInstance());
        } else if (position == 2) {
            show(FollowFragment.newInstance());
        } else if (position == 3) {
            show(DownloadFragment.newInstance());
        } else if (position == 4) {
            show(RecentFragment.newInstance());
        } else if (position == 5) {
            show(SettingsFragment2.newInstance());
        } else if (position == 6) {
            show(CommentFragment.newInstance());
        } else if (item != null && item.length > 1) {
            currentTitle = item[0];
            // The title is set before HomeFragment attaches, so its onAttach sees the filter and
            // leaves this title in place.
            applyActionBarTitle();
            // Rows below mainMenuCount + 1 + typeNames.length set the type filter and later rows
            // set the genre; for example, with mainMenuCount 7 and three type names the bound is
            // 11.
            if (position < AppConfig.mainMenuCount + 1 + com.calbeno.pl.common.AnimeRepository.typeNames.length) {
                AppConfig.typeFilter = item[1];
            } else {
                AppConfig.genreFilter = item[1];
            }
            show(HomeFragment.newInstance());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only key releases are handled, and only when both the action bar and the drawer exist.
        if (getSupportActionBar() != null && navigationDrawer != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = keyEvent.getKeyCode();
            // The menu key toggles the drawer from anywhere, after clearing focus.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                navigationDrawer.toggleDrawer();
                return true;
            }
            // With the drawer open, up and down move its selection, center refreshes it and right
            // closes it; with it closed, left opens it. Any other key falls through to super.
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
                    navigationDrawer.refreshSelection();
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

    // Exits only when back is pressed twice within three seconds.
    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms and another at 12000 ms gives 10000 + 3000 > 12000, so the
        // app exits; a second press at 14000 ms would only show the toast again.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Every press restarts the window, the exiting one included.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // The source is chosen once per process; later creations keep the stored
        // AppConfig.animeSource.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        // The prefs names are set before the layout is inflated, so fragments created from it use
        // this source's files.
        AppConfig.infoPrefsName = "AnimePolishInfo";
        AppConfig.prefsName = "AnimePolish_preferences";
        setContentView(R.layout.pl_act_main);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // A new activity starts on the home title.
        if (currentTitle == null) currentTitle = AppConfig.getString(R.string.menu_home);
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // setupApp runs after the drawer has been found, so the badge refresh can reach it.
        setupApp();
    }

    private void checkSort(Menu menu, String key, int[] itemIds, int fallback) {
        int sort = getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).getInt(key, fallback);
        // A stored value outside the array falls back; for example, a stored 7 with a fallback of
        // 3 checks itemIds[3].
        menu.findItem(itemIds[sort >= 0 && sort < itemIds.length ? sort : fallback]).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, no section menu is shown.
        if (navigationDrawer == null || navigationDrawer.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        if (AppConfig.isNullOrEmpty(currentTitle)) currentTitle = AppConfig.getString(R.string.menu_home);
        // OTHER_SORT: 1 A-Z, 2 latest episode date, 3 most recent in the list.
        int[] otherSorts = {R.id.sortRecent, R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
        // Index 0 also maps to sortRecent, so a stored 0 still checks an item.
        if (currentTitle.equals(AppConfig.getString(R.string.menu_recent))) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (currentTitle.equals(AppConfig.getString(R.string.menu_favorite))) {
            getMenuInflater().inflate(R.menu.favorites, menu);
            setupEditMenu(menu);
            checkSort(menu, "OTHER_SORT", otherSorts, 3);
        } else if (currentTitle.equals(AppConfig.getString(R.string.menu_follow))) {
            getMenuInflater().inflate(R.menu.follow, menu);
            setupEditMenu(menu);
            checkSort(menu, "OTHER_SORT", otherSorts, 3);
        } else if (currentTitle.equals(AppConfig.getString(R.string.menu_download))) {
            getMenuInflater().inflate(R.menu.download, menu);
            setupEditMenu(menu);
            checkSort(menu, "OTHER_SORT", otherSorts, 3);
        } else if (currentTitle.equals(AppConfig.getString(R.string.menu_setting))) {
            getMenuInflater().inflate(R.menu.setting, menu);
        } else if (!currentTitle.equals(AppConfig.getString(R.string.menu_comment))) {
            // ANIME_SORT: 0 A-Z, 1 most viewed, 2 newest, 3 latest episodes.
            getMenuInflater().inflate(R.menu.main_id, menu);
            checkSort(menu, "ANIME_SORT", new int[]{R.id.sortAlpha, R.id.sortPopular, R.id.sortNew, R.id.sortLast}, 3);
        }
        // The title is applied on every menu rebuild; this is how a change from
        // setTitleForPosition reaches the action bar.
        applyActionBarTitle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_search) {
            // After opening search the method carries on; the search id matches no sort item in
            // either branch.
            startActivity(new Intent(this, Search.class));
        }
        // The three saved lists share OTHER_SORT; every other section, recent and settings
        // included, goes through the ANIME_SORT branch.
        boolean savedList = currentTitle.equals(AppConfig.getString(R.string.menu_favorite))
                || currentTitle.equals(AppConfig.getString(R.string.menu_follow))
                || currentTitle.equals(AppConfig.getString(R.string.menu_download));
        if (savedList) {
            int sort = -1;
            if (itemId == R.id.sortAZ) sort = 1;
            if (itemId == R.id.sortTime) sort = 2;
            if (itemId == R.id.sortRecent) sort = 3;
            // The current section is recreated so that it reads OTHER_SORT again.
            if (sort > 0) {
                menuItem.setChecked(true);
                getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", sort).apply();
                if (currentTitle.equals(AppConfig.getString(R.string.menu_favorite))) {
                    show(FavoritesFragment.newInstance());
                } else if (currentTitle.equals(AppConfig.getString(R.string.menu_follow))) {
                    show(FollowFragment.newInstance());
                } else {
                    show(DownloadFragment.newInstance());
                }
            }
        } else {
            int sort = -1;
            if (itemId == R.id.sortAlpha) sort = 0;
            if (itemId == R.id.sortPopular) sort = 1;
            if (itemId == R.id.sortNew) sort = 2;
            if (itemId == R.id.sortLast) sort = 3;
            // 0 is a valid ANIME_SORT value, which is why this test is >= 0, unlike the other
            // branch.
            if (sort >= 0) {
                menuItem.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit();
                editor.putInt("ANIME_SORT", sort);
                editor.apply();
                // A new HomeFragment reads ANIME_SORT again and restarts paging; a type or genre
                // filter that is still set stays in force.
                show(HomeFragment.newInstance());
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The orientation setting is applied on every resume, so a change made elsewhere takes
            // effect; failures are only logged.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
