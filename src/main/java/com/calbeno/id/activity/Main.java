/*
 * Hosts the app's main screen, where a navigation drawer swaps section fragments into a single
 * container while startup work runs on background threads. onCreate applies the theme, fixes the
 * anime source for the process, wires the drawer and then calls setupApp. setupApp fills shared
 * static AppConfig state (storage and cover paths, cookies, notification scheduling) and starts
 * threads that refresh the drawer counts and run the network startup tasks. Those threads hand
 * their results to the UI through runOnUiThread into the drawer's badge setters. The current
 * section title decides which options menu is inflated, which sort preference a menu choice writes
 * and which fragment is rebuilt afterwards.
 */
package com.calbeno.id.activity;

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
import android.webkit.CookieManager;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.calbeno.id.common.AnimeUpdateService;
import com.calbeno.id.common.SyncCallback;
import com.calbeno.id.common.ApiClient;
import com.calbeno.id.notifications.NotificationEventReceiver;
import com.calbeno.id.notifications.NotificationIntentService;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.FileUtils;

public class Main extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener
{
    /**
     * Static, so it survives the activity being recreated. Starting at zero means the first press
     * can never fall inside the three-second window.
     */
    private static long lastBackPressTime = 0;

    private NavigationDrawerFragment navigationDrawer;
    /**
     * Holds a localized title and also acts as the section key: the menu and sort handling compare
     * it against string resources.
     */
    private String currentTitle;
    private SearchView searchView;
    /**
     * Volatile because setupApp sets it on the main thread and refreshCounts clears it on a
     * background thread. While it is true, a second refresh thread is not started.
     */
    private volatile boolean refreshing = false;
    /**
     * Set only while the recent section is shown and cleared on every drawer selection, so
     * activity results are forwarded only to a visible fragment.
     */
    private SettingsFragment2 recentFragment;
    /**
     * Created in onCreate and reused each time the comment section is selected.
     */
    private CommentFragment commentFragment;

    // Removes ads when the saved e-mail is on the remote list.
    private void checkAdRemoval() {
        try {
            // Runs on the startup thread because fetchText does network work. Only the saved
            // e-mail is lowercased and trimmed, so a list line matches only if it is written
            // exactly that way.
            final List<String> email = Arrays.asList(AppConfig.fetchText(String.format(AppConfig.adFreeListUrl, this.getPackageName())).split("\n"));
            final String s = this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
            // The empty check stops a blank line in the remote list from matching a missing
            // e-mail.
            if (!s.isEmpty() && email.contains(s)) {
                // The flag is both persisted and set in memory. Any failure, such as a network
                // error, is caught and leaves ads enabled.
                AppConfig.getInstance().getDatabase().putBoolean("removeads", true);
                AppConfig.adsRemoved = true;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void startUpdateService() {
        // Passes the stored FAVORITES and FOLLOW lists as extras. It is only called from
        // runStartupTasks, and only when notifications are off.
        final Intent intent = new Intent(this, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(this).getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(this).getList("FOLLOW"));
        this.startService(intent);
    }

    private void restoreDownloads() {
        try {
            final ArrayList<String> downloads = AppConfig.getInstance().getDatabase(this).getList("DOWNLOAD");
            // The stored list is walked in reverse order, so the entries stored last are handled
            // first.
            Collections.reverse(downloads);
            for (final String s : downloads) {
                // Entries with no repository record, or whose lookup returns null, are skipped
                // without touching anything.
                if (!AnimeRepository.exists(s)) {
                    continue;
                }
                final AnimeItem item = AnimeRepository.find(s);
                if (item == null) {
                    continue;
                }
                for (final AnimeItem.Episode2 downloadPart : item.episodes) {
                    final String string = s + "/" + downloadPart.title + ".mp4";
                    // Finished parts whose file is gone are marked for download again.
                    if (downloadPart.state == 2 && !AppConfig.fileExists(string, AppConfig.storePath)) {
                        downloadPart.state = 1;
                    }
                    // Every part's progress is reset, because no transfer is running at startup.
                    // Any that resume start counting from zero.
                    downloadPart.progress = 0L;
                }
                // The cache size is recomputed from the item's folder under storePath, so it
                // matches what is really on disk.
                item.cacheSize = FileUtils.formatSize(AppConfig.getInstance().getFolderSize(AppConfig.storePath + "/" + s));
                // Saved before the resume decision, so the reset states are persisted even for
                // items that do not resume.
                AnimeRepository.save(item);
                // Resumes only items flagged as downloading that are not already running. For
                // example, downloading=true with isDownloading false leads to startDownload with a
                // new SyncCallback.
                if (!item.downloading || AppConfig.getInstance().isDownloading(s)) {
                    continue;
                }
                AppConfig.getInstance().startDownload(s, new SyncCallback(s));
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void checkAnnouncement() {
        String message = "";
        String link = "";
        try {
            // The remote file is read line by line: the first line is the message, the second the
            // link, and an optional third line is a version. If there is only one line, the
            // message stays empty and nothing is shown.
            final String[] split = AppConfig.fetchText(AppConfig.messageBaseUrl + this.getPackageName() + ".msg").split("\n");
            if (split.length > 1) {
                message = split[0];
                link = split[1];
            }
            // If the installed version parses to at least the third line's value, the announcement
            // is skipped. If getPackageInfo throws after the message was read, the catch still
            // lets the dialog show.
            if (split.length > 2 && AppConfig.parseVersion(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName) >= AppConfig.parseVersion(split[2])) {
                return;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (!message.isEmpty()) {
            final String text = message;
            final String target = link;
            // This runs on a background thread, so the dialog is posted to the UI thread using
            // final copies of the two strings.
            this.runOnUiThread(() -> this.showAnnouncementDialog(text, target));
        }
    }

    private void setupEditMenu(final Menu menu) {
        // Edit reveals OK and Cancel and hides itself. OK and Cancel share one listener that
        // restores the original state. Returning false lets the click continue on to the normal
        // options-item handling.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        final MenuItem.OnMenuItemClickListener onMenuItemClickListener = menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(onMenuItemClickListener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(onMenuItemClickListener);
    }

    private void setupApp() {
        // Runs before every other AppConfig call in this method. ConfirmSSL is then stored as true
        // on every start.
        AppConfig.init(this);
        AppConfig.getInstance().getDatabase().putBoolean("ConfirmSSL", true);
        AppConfig.getInstance().initServices(this);
        if (!AppConfig.adsRemoved) {
            AppConfig.getInstance().onEpisodeOpened(this);
        }
        // Existing notifications are cleared first. Devices above API 25 get a scheduled job, and
        // older ones an alarm.
        if (AppConfig.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                ApiClient.getInstance().scheduleJob(this);
            }
            else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }
        AppConfig.getInstance().prepare(this);
        // Copies WebView cookies for each known domain into AppConfig.cookies. Domains that have
        // no cookie are skipped.
        for (final String s : ApiClient.cookieDomains) {
            final String cookie = CookieManager.getInstance().getCookie(s);
            if (cookie != null) {
                AppConfig.cookies.put(s, cookie);
            }
        }
        // When no storage was saved, the first detected volume is chosen and stored. If none is
        // found, a toast is shown and storePath is not set here.
        if (AppConfig.getSavedStorage(this) == null) {
            AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this);
            if (AppConfig.storageVolumes.size() == 0) {
                Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            }
            else {
                final StorageHelper.StorageVolume storageVolume = AppConfig.storageVolumes.get(0);
                AppConfig.saveStorageVolume(this, storageVolume);
                AppConfig.storePath = AppConfig.getInstance().buildPath(storageVolume.path, AppConfig.getString(io.presage.R.string.app_name), "AnimeIndo_DL");
            }
        }
        else {
            // Index 0 of the saved storage is the name shown in the toast and index 1 is the root
            // path. An empty relative name checks that the root itself exists.
            final String[] savedStorage = AppConfig.getSavedStorage(this);
            if (savedStorage != null && savedStorage.length > 1) {
                AppConfig.storePath = AppConfig.getInstance().buildPath(savedStorage[1], AppConfig.getString(io.presage.R.string.app_name), "AnimeIndo_DL");
                if (!AppConfig.fileExists("", savedStorage[1])) {
                    Toast.makeText(this, savedStorage[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
                }
            }
            // The volume list is refreshed at low priority so the main thread is not blocked.
            final Thread thread = new Thread(() -> this.loadStorageRoots());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        // Covers are kept under the app's cache directory, separate from the downloads.
        AppConfig.coverPath = AppConfig.getInstance().buildPath(this.getCacheDir().getAbsolutePath(), AppConfig.getString(io.presage.R.string.app_name), "AnimeIndo_CV");
        new Thread(ApiClient.getInstance()::refresh).start();
        // Starts the count refresh only if one is not already in progress. refreshCounts clears
        // the flag when it finishes.
        if (!this.refreshing) {
            this.refreshing = true;
            new Thread(this.refreshTask).start();
        }
        // Network startup work runs on its own low-priority thread. runStartupTasks does nothing
        // when there is no network.
        final Thread startupThread = new Thread(() -> this.runStartupTasks());
        startupThread.setPriority(Thread.MIN_PRIORITY);
        startupThread.start();
    }

    private void showAnnouncementDialog(final String message, final String link) {
        // The dialog is posted from a background thread, so the activity may already be closing by
        // the time it runs. In that case no dialog is shown.
        if (this.isFinishing()) {
            return;
        }
        final AlertDialog create = new AlertDialog.Builder(this).create();
        create.setMessage(message);
        // Yes opens the announcement link, and No just dismisses the dialog.
        create.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialogInterface, n) -> this.openAnnouncementLink(link, dialogInterface, n));
        create.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface2, n2) -> dialogInterface2.dismiss());
        create.show();
    }

    private void loadStorageRoots() {
        // Runs on a background thread and replaces the shared static volume list as a whole.
        AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this);
    }

    private void runStartupTasks() {
        // The steps run one after another on this single thread, so the announcement check waits
        // for the ad check and the download restore to finish.
        if (AppConfig.isNetworkAvailable(this)) {
            if (!AppConfig.adsRemoved) {
                this.checkAdRemoval();
            }
            this.restoreDownloads();
            this.checkAnnouncement();
            // Uses the activity that AppConfig tracks as current when checking the notification
            // setting. The polling service is started only when notifications are disabled.
            if (!AppConfig.getInstance().isNotificationEnabled(AppConfig.getInstance().getCurrentActivity())) {
                this.startUpdateService();
            }
        }
    }
    private void refreshCounts() {
        // fetchNotices returns at once and runs on an executor. The two counts run on this thread
        // and post their results. The flag is therefore cleared before the notice fetch may have
        // finished.
        this.fetchNotices();
        this.countFavorites();
        this.countFollows();
        this.refreshing = false;
    }

    private void openAnnouncementLink(final String s, final DialogInterface dialogInterface, final int n) {
        // A link that does not start with http is treated as a package id and opened in the store
        // app. If no app handles the market URI, the method retries with the https store page.
        // That URL starts with http, so the retry happens at most once.
        if (!s.startsWith("http")) {
            try {
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + s)));
            }
            catch (ActivityNotFoundException ex) {
                this.openAnnouncementLink("https://play.google.com/store/apps/details?id=" + s, dialogInterface, n);
            }
            return;
        }
        try {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void selectDrawerItem(final String s) {
        try {
            if (this.navigationDrawer != null) {
                // The notice text must be an integer, for example "12" shows 12. Any other text
                // throws, the exception is caught and the badge is left unchanged.
                this.navigationDrawer.setCommentCount(Integer.parseInt(s));
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void showFavoriteCount(final int n) {
        // The drawer is checked for null because counts can arrive from background threads.
        if (this.navigationDrawer != null) {
            this.navigationDrawer.setFavoritesCount(n);
        }
    }

    private void showFollowCount(final int n) {
        if (this.navigationDrawer != null) {
            this.navigationDrawer.setFollowCount(n);
        }
    }

    public void setTitleForSection(final int n) {
        // Numbers 1 to 7 map to section titles. Any other value leaves the current title
        // unchanged.
        switch (n) {
            case 1: {
                this.currentTitle = AppConfig.getString(R.string.menu_home);
                break;
            }
            case 2: {
                this.currentTitle = AppConfig.getString(R.string.menu_favorite);
                break;
            }
            case 3: {
                this.currentTitle = AppConfig.getString(R.string.menu_follow);
                break;
            }
            case 4: {
                this.currentTitle = AppConfig.getString(R.string.menu_download);
                break;
            }
            case 5: {
                this.currentTitle = AppConfig.getString(R.string.menu_recent);
                break;
            }
            case 6: {
                this.currentTitle = AppConfig.getString(R.string.menu_setting);
                break;
            }
            case 7: {
                this.currentTitle = AppConfig.getString(R.string.menu_comment);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void applyActionBarTitle() {
        // Requires the activity's theme to provide a support action bar. It shows the title that
        // setTitleForSection or onItemSelected last set.
        final ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle(this.currentTitle);
    }

    public void fetchNotices() {
        // The task runs on the shared AppConfig executor, and its string result goes to
        // selectDrawerItem to update the comment badge.
        final AppConfig.NoticeFetchTask noticeFetchTask = new AppConfig.NoticeFetchTask(AppConfig.baseUrl + "AnimeIndo", s -> this.selectDrawerItem(s));
        noticeFetchTask.executeOnExecutor(AppConfig.executor, new Void[0]);
    }

    public void countFavorites() {
        try {
            // Counts favorites that have an update, so five favorites with two updated show 2. It
            // runs on the calling thread and posts only the final count to the UI.
            final Iterator<String> iterator = AppConfig.getInstance().getDatabase(this).getList("FAVORITES").iterator();
            int n = 0;
            while (iterator.hasNext()) {
                if (AnimeRepository.hasUpdate(iterator.next())) {
                    ++n;
                }
            }
            final int count = n;
            this.runOnUiThread(() -> this.showFavoriteCount(count));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void countFollows() {
        try {
            // Same counting as countFavorites, but over the FOLLOW list and the follow badge.
            final Iterator<String> iterator = AppConfig.getInstance().getDatabase(this).getList("FOLLOW").iterator();
            int n = 0;
            while (iterator.hasNext()) {
                if (AnimeRepository.hasUpdate(iterator.next())) {
                    ++n;
                }
            }
            final int count = n;
            this.runOnUiThread(() -> this.showFollowCount(count));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(int n, final String[] array) {
        // All four filters and recentFragment are reset on every selection, so a previous category
        // or search does not carry over into the next section.
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        AppConfig.extraFilter = "";
        AppConfig.categoryFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.titleFilter = "";
        this.recentFragment = null;
        // A pending section replaces the selected one once.
        if (AppConfig.pendingSection > 0) {
            n = AppConfig.pendingSection;
            AppConfig.pendingSection = 0;
        }
        // Items 0 to 6 are fixed sections. Higher items need an array holding the title at index 0
        // and the filter value at index 1.
        if (n == 0) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, HomeFragment.newInstance()).commit();
        }
        else if (n == 1) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, FavoritesFragment.newInstance()).commit();
        }
        else if (n == 2) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, FollowFragment.newInstance()).commit();
        }
        else if (n == 3) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, DownloadFragment.newInstance()).commit();
        }
        else if (n == 4) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance()).commit();
        }
        else if (n == 5) {
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, this.recentFragment = SettingsFragment2.newInstance()).commit();
        }
        else if (n == 6) {
            // Reuses the instance made in onCreate and creates one only if it is missing.
            if (commentFragment == null) commentFragment = CommentFragment.newInstance();
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, commentFragment).commit();
        }
        else if (array != null) {
            this.currentTitle = array[0];
            // Items after the fixed sections are categories, then genres, then the rest.
            if (ApiClient.categories.length > 0 && n <= AppConfig.mainMenuCount + ApiClient.categories.length) {
                AppConfig.categoryFilter = array[1];
            }
            else if (ApiClient.genres.length > 0 && n <= AppConfig.mainMenuCount + ApiClient.categories.length + 1 + ApiClient.genres.length) {
                AppConfig.genreFilter = array[1];
            }
            else {
                AppConfig.extraFilter = array[1];
            }
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // Handles D-pad and menu-key navigation of the drawer. Only key-up events, action 1
        // (ACTION_UP), are acted on; key-down events fall through to the superclass.
        if (this.getSupportActionBar() != null & this.navigationDrawer != null) {
            final boolean keyUp = keyEvent.getAction() == 1;
            final int keyCode = keyEvent.getKeyCode();
            if (keyUp) {
                // The menu key always toggles the drawer, clearing the current focus first.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (this.getCurrentFocus() != null) {
                        this.getCurrentFocus().clearFocus();
                    }
                    this.navigationDrawer.toggleDrawer();
                    return true;
                }
                // While the drawer is open, down and up move the selection, center refreshes it
                // and right closes the drawer. Any other key falls through.
                if (this.navigationDrawer.isDrawerOpen()) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        this.navigationDrawer.selectNext();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.navigationDrawer.selectPrevious();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        this.navigationDrawer.refreshSelection();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        this.navigationDrawer.toggleDrawer();
                        return true;
                    }
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (this.getCurrentFocus() != null) {
                        this.getCurrentFocus().clearFocus();
                    }
                    this.navigationDrawer.toggleDrawer();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onActivityResult(int n, int n2, Intent data) {
        super.onActivityResult(n, n2, data);
        // Results are forwarded only while the recent section is shown, because recentFragment is
        // null in every other section.
        if (recentFragment != null) {
           recentFragment.onActivityResult(n, n2, data);
        }
    }

    // Exits only when back is pressed twice within three seconds.
    @Override
    public void onBackPressed() {
        // A second press at two seconds exits, but one at four seconds shows the toast again. The
        // timestamp is updated on every press, so the window restarts each time.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // On Lollipop and later the task is also removed from the recents list; older versions
            // just finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.finishAndRemoveTask();
            }
            else {
                this.finish();
            }
        }
        else {
            Toast.makeText(this.getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The theme is applied before setContentView so the inflated layout picks it up.
        AppConfig.applyTheme(this,AppConfig.getInstance().getThemeIndex(this));

        // The source is read once per process, lowercased, from RootInfo preferences. Later
        // creations skip this because the value is static.
        if (AppConfig.animeSource == null) {
            final String source = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(this.getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        this.setContentView(R.layout.act_main_id);
        // Preference names are set before setupApp, which reads AppConfig.
        AppConfig.infoPrefsName = "AnimeIndoInfo";
        AppConfig.prefsName = "AnimeIndo_preferences";
        // The notification service is stopped if it is running when the main screen opens.
        if (AppConfig.getInstance().isServiceRunning(NotificationIntentService.class)) {
            AppConfig.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));
        }
        // The drawer fragment comes from the inflated layout, so this must follow setContentView.
        this.navigationDrawer = (NavigationDrawerFragment) this.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        this.currentTitle = AppConfig.getString(R.string.menu_home);
        this.navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout)this.findViewById(R.id.drawer_layout));
        commentFragment =  CommentFragment.newInstance();
        // Runs last, after the drawer exists, so the count callbacks from its threads have a
        // drawer to update.
        this.setupApp();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // While the drawer is open, no section menu is inflated.
        if (this.navigationDrawer == null || this.navigationDrawer.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        if (AppConfig.isNullOrEmpty(this.currentTitle)) {
            this.currentTitle = AppConfig.getString(R.string.menu_home);
        }
        // The section is identified by comparing the title with string resources; an empty title
        // falls back to the home title.
        if (AppConfig.getString(R.string.menu_recent).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.recent, menu);
        }
        else if (AppConfig.getString(R.string.menu_favorite).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.favorites, menu);
            this.setupEditMenu(menu);
            // Favorites, follow and download share OTHER_SORT: 1 checks A–Z, 2 checks time, and 3
            // (the default) or any other value checks recent.
            switch (this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                default: {
                    menu.findItem(R.id.sortRecent).setChecked(true);
                    break;
                }
                case 1: {
                    menu.findItem(R.id.sortAZ).setChecked(true);
                    break;
                }
                case 2: {
                    menu.findItem(R.id.sortTime).setChecked(true);
                    break;
                }
            }
        }
        else if (AppConfig.getString(R.string.menu_follow).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.follow, menu);
            this.setupEditMenu(menu);
            switch (this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                default: {
                    menu.findItem(R.id.sortRecent).setChecked(true);
                    break;
                }
                case 1: {
                    menu.findItem(R.id.sortAZ).setChecked(true);
                    break;
                }
                case 2: {
                    menu.findItem(R.id.sortTime).setChecked(true);
                    break;
                }
            }
        }
        else if (AppConfig.getString(R.string.menu_download).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.download, menu);
            this.setupEditMenu(menu);
            switch (this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                default: {
                    menu.findItem(R.id.sortRecent).setChecked(true);
                    break;
                }
                case 1: {
                    menu.findItem(R.id.sortAZ).setChecked(true);
                    break;
                }
                case 2: {
                    menu.findItem(R.id.sortTime).setChecked(true);
                    break;
                }
            }
        }
        else if (AppConfig.getString(R.string.menu_setting).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.setting, menu);
        }
        else if (!AppConfig.getString(R.string.menu_comment).contentEquals(this.currentTitle)) {
            this.getMenuInflater().inflate(R.menu.main_id, menu);
            // ANIME_SORT 0 to 3 maps to alpha, popular, new and last, defaulting to 3. Any value
            // outside that range checks popular.
            switch (this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 3)) {
                case 3: {
                    menu.findItem(R.id.sortLast).setChecked(true);
                    break;
                }
                case 2: {
                    menu.findItem(R.id.sortNew).setChecked(true);
                    break;
                }
                case 1:
                default: {
                    menu.findItem(R.id.sortPopular).setChecked(true);
                    break;
                }
                case 0: {
                    menu.findItem(R.id.sortAlpha).setChecked(true);
                    break;
                }
            }
        }
        this.applyActionBarTitle();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Search opens the Search activity in every section.
        if (itemId == R.id.action_search) {
            this.startActivity(new Intent(this, Search.class));
        }
        // List sections map A–Z, time and recent to 1 to 3 in the shared OTHER_SORT, so a sort
        // chosen in one of them also applies to the other two.
        if (this.currentTitle.equals(AppConfig.getString(R.string.menu_follow)) || this.currentTitle.equals(AppConfig.getString(R.string.menu_favorite)) || this.currentTitle.equals(AppConfig.getString(R.string.menu_download))) {
            int n = -1;
            if (itemId == R.id.sortAZ) {
                n = 1;
            }
            if (itemId == R.id.sortTime) {
                n = 2;
            }
            if (itemId == R.id.sortRecent) {
                n = 3;
            }
            // Items that are not sort items leave n at -1, so nothing is saved or reloaded.
            // Otherwise the current list fragment is rebuilt to apply the new sort.
            if (n > 0) {
                menuItem.setChecked(true);
                final SharedPreferences.Editor edit = this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit();
                edit.putInt("OTHER_SORT", n);
                edit.apply();
                if (this.currentTitle.equals(AppConfig.getString(R.string.menu_favorite))) {
                    this.getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, FavoritesFragment.newInstance()).commit();
                }
                else if (this.currentTitle.equals(AppConfig.getString(R.string.menu_follow))) {
                    this.getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, FollowFragment.newInstance()).commit();
                }
                else if (this.currentTitle.equals(AppConfig.getString(R.string.menu_download))) {
                    this.getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, DownloadFragment.newInstance()).commit();
                }
            }
        }
        else {
            int n2 = -1;
            if (itemId == R.id.sortAlpha) {
                n2 = 0;
            }
            if (itemId == R.id.sortPopular) {
                n2 = 1;
            }
            if (itemId == R.id.sortNew) {
                n2 = 2;
            }
            if (itemId == R.id.sortLast) {
                n2 = 3;
            }
            // Zero is a valid home sort, so the test here is >= 0. The home fragment is rebuilt
            // after the preference is saved.
            if (n2 >= 0) {
                menuItem.setChecked(true);
                final SharedPreferences.Editor editor = this.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit();
                editor.putInt("ANIME_SORT", n2);
                editor.apply();
                this.getSupportFragmentManager().beginTransaction().replace(com.appodeal.ads.R.id.container, HomeFragment.newInstance()).commit();
            }
        }
        // The item is always passed on to the superclass, and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // Returning false leaves text changes to the view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // An empty query is ignored. titleFilter is set before SearchFragment is created.
        if (!query.isEmpty()) {
            final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
            AppConfig.titleFilter = query;
            supportFragmentManager.beginTransaction().replace(com.appodeal.ads.R.id.container, SearchFragment.newInstance()).commit();
            this.searchView.clearFocus();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The orientation is applied from settings on every resume. A failure is logged and
            // the current orientation is kept.
            this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The refresh runnable that setupApp starts on its own thread while the refreshing flag is
     * set.
     */
    private final Runnable refreshTask = () -> refreshCounts();
}
