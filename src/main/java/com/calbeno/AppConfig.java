package com.calbeno;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.moddroid.Crunchyroll.R;

import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.settings.AnimeItem;
import app.settings.FileUtils;

/**
 * Settings, shared state and helpers of all 13 sources (one process-wide singleton plus statics).
 *
 * Preferences: the display settings (theme, orientation, start screen, notifications, adult
 * content, auto clean, buffer, quality, storage volume) are app-wide, in SETTINGS_PREFS. The lists
 * (getDatabase) live in the source's prefsName file, the sync state in its infoPrefsName file;
 * Main and Episode of each source set those two names.
 *
 * The app's own server (notices, announcement, ad-free list, stream-source cache) is reached at
 * System property calbeno.server + "/app/..." when that property is set (the site stand-in);
 * otherwise at the real addresses, which the code does not give: placeholders on app.example.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";
    private static final String SETTINGS_PREFS = "AppSettings";
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Mobile Safari/537.36";

    private static AppConfig instance;

    // ---- the app's own server -------------------------------------------------------------

    private static String server;
    /** + "Anime<Lang>/" + title with '-' for ' ': notice text of a title; + "Anime<Lang>": notice count. */
    public static String baseUrl;
    /** + package + ".msg": announcement (title, text, version lines). */
    public static String messageBaseUrl;
    /** String.format(adFreeListUrl, package): ad-free e-mail addresses, one a line. */
    public static String adFreeListUrl;
    /** + package: JSON {"package", "weblink"} for the partner-app row. */
    public static String appInfoUrl;
    /** String.format(searchFormat, "Anime<Lang>", anime, episode, url) (arguments URL-encoded): stored sources. */
    public static String searchFormat;
    private static String uploadFormat;
    /** Episode screens look up / upload stream sources at the server. */
    public static boolean syncEnabled = true;

    public static String donateUrl = "https://app.example/donate";
    public static String facebookUrl = "https://app.example/facebook";
    public static String moreAppsUrl = "https://store.example/?store_name=app-store";
    public static String privacyUrl = "https://app.example/privacy";

    static {
        syncServer();
    }

    /** Base URL of a source site: the stand-in's calbeno.server + "/" + lang when set, else realUrl. */
    public static String siteUrl(String lang, String realUrl) {
        String s = System.getProperty("calbeno.server");
        return s != null ? s + "/" + lang : realUrl;
    }

    /** Points the app-server fields at calbeno.server when it is set (or changed). */
    private static void syncServer() {
        String s = System.getProperty("calbeno.server");
        if (s != null && s.equals(server) || s == null && server == null && baseUrl != null) return;
        server = s;
        String app = s != null ? s + "/app/" : "https://app.example/";
        baseUrl = app + "notice/";
        messageBaseUrl = app;
        adFreeListUrl = app + "adfree/%s";
        appInfoUrl = app + "info/";
        searchFormat = app + "sources?app=%s&title=%s&episode=%s&url=%s";
        uploadFormat = app + "sources?app=%s&title=%s&episode=%s";
    }

    // ---- shared state -------------------------------------------------------------------

    /** Pool for every AsyncTask of the app (Episode screens clear its queue). */
    public static final Executor executor;

    static {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "AppConfig-pool");
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /** Current source key (from RootInfo ANIME-SOURCE); null until a screen loads it. */
    public static String animeSource;
    /** "Anime<Lang>Info": the source's info preferences (e-mail, dates, sync state). */
    public static String infoPrefsName;
    /** "Anime<Lang>_preferences": the source's list store. */
    public static String prefsName;
    /** Section Main opens after a recreate() (the settings write 5 before recreating). */
    public static int pendingSection;
    /** Fixed rows of the navigation drawer (home ... comment); the row at this index is a header. */
    public static final int mainMenuCount = 7;

    /** Download folder ".../<app>/Anime<Lang>_DL"; files are <storePath>/<title>/<file>. */
    public static String storePath;
    /** Cover cache folder ".../<app>/Anime<Lang>_CV"; covers are <coverPath>/<title>.jpg. */
    public static String coverPath;
    public static List<StorageHelper.StorageVolume> storageVolumes = new ArrayList<>();
    public static Object storage;

    public static int[] qualityOptions = {360, 480, 720, 1080, 2160};
    public static int selectedQuality = 720;

    /** Item handed to Detail / Episode. */
    public static AnimeItem selectedItem;
    /** Whole catalogue of the source, for Search. */
    public static List<AnimeItem> animeList = new ArrayList<>();
    /** Author shown by SearchByAuthor. */
    public static String authorName;

    public static String titleFilter = "";
    public static String categoryFilter = "";
    public static String genreFilter = "";
    public static String extraFilter = "";
    public static String listFilter = "";
    public static String typeFilter = "";
    public static String statusFilter = "";
    /** Titles left out of listings, ";"-separated (none). */
    public static String hiddenTitles = "";
    /** Referer hosts whose stream is not retried with the next source, ";"-separated. */
    public static String blockedHosts = "";
    /** Extra ";"-separated media URL patterns for HtmlSource.findUrl. */
    public static String streamPatterns = ".mp4";
    /** Cookies per domain, copied from the WebView. */
    public static Map<String, String> cookies = new HashMap<>();

    /** Remove-ads state (true only after the licence check below confirmed it). */
    public static boolean adsRemoved;
    /** Delay of the Episode screens' periodic ad task. */
    public static long adInterval = 5 * 60 * 1000L;

    /** Billing SKUs; null: billing is not available (stand-in: never loaded). */
    public List<SkuDetails> skuDetailsList;

    private Application application;
    private Activity currentActivity;
    private GoogleSignInAccount account;
    private final Set<RecyclerView.Adapter> adapters = Collections.newSetFromMap(new WeakHashMap<>());

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        syncServer();
        if (MyApplication.getAppContext() != null) instance.attach(MyApplication.getAppContext());
        return instance;
    }

    /** Keeps the application and follows its activities (getCurrentActivity). */
    private void attach(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app == null || app == application) return;
        application = app;
        currentActivity = null;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
                currentActivity = activity;
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    private static Context context() {
        Context c = MyApplication.getAppContext();
        return c != null ? c : getInstance().application;
    }

    /** Loads the given source for the process: keeps the application context and the key. */
    public static void initSource(Context appContext, String source) {
        getInstance().attach(appContext);
        animeSource = source;
    }

    /** First step of Main: keeps the application and reads the stored remove-ads flag. */
    public static void init(Activity activity) {
        getInstance().attach(activity);
        adsRemoved = adsRemoved || getInstance().getDatabase(activity).getBoolean("removeads", false);
    }

    /** Opens the source's info preferences before its lists are read (fr/pt background tasks). */
    public void loadSettings(Context context, String infoName) {
        attach(context);
        infoPrefsName = infoName;
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The activity on screen, or the given one when none is known. */
    public Activity getHostActivity(Activity fallback) {
        Activity a = currentActivity;
        return a != null && !a.isFinishing() ? a : fallback;
    }

    // ---- preferences --------------------------------------------------------------------

    private static SharedPreferences settings(Context c) {
        return (c != null ? c : context()).getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences info(Context c) {
        Context ctx = c != null ? c : context();
        String name = infoPrefsName != null ? infoPrefsName : ctx.getPackageName() + "Info";
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void applyTheme(Activity activity, int themeIndex) {
        getInstance().currentActivity = activity;
        activity.setTheme(themeIndex == 1 ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /** Spinner labels; the position is the theme index of applyTheme. */
    public static String[] getThemeNames(Activity activity) {
        return new String[]{"Light", "Dark"};
    }

    public int getThemeIndex(Activity activity) {
        return settings(activity).getInt("THEME", 0);
    }

    public void setThemeIndex(Activity activity, int index) {
        settings(activity).edit().putInt("THEME", index).apply();
    }

    /** ActivityInfo.SCREEN_ORIENTATION_*: 6 landscape, 7 portrait, 4 both (default). */
    public int getOrientation(Activity activity) {
        return settings(activity).getInt("ORIENTATION", 4);
    }

    public void setOrientation(Activity activity, int orientation) {
        settings(activity).edit().putInt("ORIENTATION", orientation).apply();
    }

    /** Start screen: 0 home, 1 favorites, 2 follow, 3 downloads, 4 recent. */
    public int getDefaultScreen(Activity activity) {
        return settings(activity).getInt("DEFAULT_SCREEN", 0);
    }

    public void setDefaultScreen(Activity activity, int index) {
        settings(activity).edit().putInt("DEFAULT_SCREEN", index).apply();
    }

    /** Drawer row to open at start: the start screen (its rows are the drawer's first rows). */
    public int getStartPage(Context context) {
        return settings(context).getInt("DEFAULT_SCREEN", 0);
    }

    public boolean isNotificationEnabled(Context context) {
        return settings(context).getBoolean("NOTIFICATION", true);
    }

    public void setNotificationEnabled(Context context, boolean on) {
        settings(context).edit().putBoolean("NOTIFICATION", on).apply();
    }

    public boolean isAdultEnabled(Activity activity) {
        return settings(activity).getBoolean("ADULT", false);
    }

    public void setAdultEnabled(Activity activity, boolean on) {
        settings(activity).edit().putBoolean("ADULT", on).apply();
    }

    /** Delete the files of watched episodes. */
    public boolean isAutoCleanEnabled(Activity activity) {
        return settings(activity).getBoolean("AUTO_CLEAN", false);
    }

    public void setAutoCleanEnabled(Activity activity, boolean on) {
        settings(activity).edit().putBoolean("AUTO_CLEAN", on).apply();
    }

    public int getBufferSeconds(Activity activity) {
        return settings(activity).getInt("BUFFER", 0);
    }

    public void setBufferSeconds(Context context, int seconds) {
        settings(context).edit().putInt("BUFFER", seconds).apply();
    }

    public int getQuality(Activity activity) {
        return settings(activity).getInt("QUALITY", 720);
    }

    public void saveQuality(Context context, int quality) {
        settings(context).edit().putInt("QUALITY", quality).apply();
    }

    // ---- list store and sync state --------------------------------------------------------

    public ListStore getDatabase(Context context) {
        Context c = context != null ? context : context();
        return new ListStore(c, prefsName != null ? prefsName : c.getPackageName() + "_preferences");
    }

    public ListStore getDatabase() {
        return getDatabase(context());
    }

    /**
     * Lists changed (true: a sync is due; attached lists are redrawn) or were synchronised (false:
     * the sync time is recorded).
     */
    public void setDataChanged(Context context, boolean changed) {
        SharedPreferences.Editor editor = info(context).edit().putBoolean("DATA_CHANGED", changed);
        if (!changed) editor.putLong("SYNC_DATE", System.currentTimeMillis());
        editor.apply();
        if (changed) {
            final List<RecyclerView.Adapter> list = new ArrayList<>(adapters);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (RecyclerView.Adapter a : list) a.notifyDataSetChanged();
            });
        }
    }

    public String getLastSyncDate(Activity activity) {
        long date = info(activity).getLong("SYNC_DATE", 0);
        return date == 0 ? "-" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date));
    }

    public void attachAdapter(Activity activity, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        adapters.add(adapter);
    }

    public void releaseAdapter(RecyclerView.Adapter adapter) {
        adapters.remove(adapter);
    }

    // ---- storage ------------------------------------------------------------------------

    /** The saved volume's label (label true) or path; null when none is saved. */
    public static String getStoragePath(Activity activity, boolean label) {
        String[] saved = getSavedStorage(activity);
        return saved == null ? null : saved[label ? 0 : 1];
    }

    public static void saveStorageVolume(Activity activity, StorageHelper.StorageVolume volume) {
        settings(activity).edit().putString("STORAGE_LABEL", volume.getLabel()).putString("STORAGE_PATH", volume.path).apply();
    }

    /** {label, path} of the saved volume, or null. */
    public static String[] getSavedStorage(Activity activity) {
        SharedPreferences prefs = settings(activity);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null ? null : new String[]{prefs.getString("STORAGE_LABEL", path), path};
    }

    /** base/appName, or base/appName/folder (created). */
    public String buildPath(String base, String appName) {
        return base + "/" + appName;
    }

    public String buildPath(String base, String appName, String folder) {
        String path = buildPath(base, appName) + "/" + folder;
        if (base != null) new File(path).mkdirs();
        return path;
    }

    /** "free / total" of the volume holding path; null when it is not available. */
    public String getStorageInfo(String path) {
        if (path == null || !new File(path).exists()) return null;
        File f = new File(path);
        return FileUtils.formatSize(f.getUsableSpace()) + " / " + FileUtils.formatSize(f.getTotalSpace());
    }

    /** Room for bytes on the volume of the download folder. */
    public boolean hasEnoughSpace(long bytes) {
        File f = storePath != null ? new File(storePath) : null;
        while (f != null && !f.exists()) f = f.getParentFile();
        return f != null && f.getUsableSpace() > bytes;
    }

    /** The path of a download as the app deletes it: runs of characters outside word characters,
     *  Cyrillic letters, slash, dot and hyphen dropped ("My Show!" is the folder "MyShow"). */
    public static String localPath(String relativePath) {
        return relativePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    public static boolean fileExists(String relativePath, String dir) {
        return dir != null && new File(dir, localPath(relativePath)).exists();
    }

    public static long fileSize(String relativePath, String dir) {
        return dir == null ? 0 : new File(dir, localPath(relativePath)).length();
    }

    public long getFolderSize(String path) {
        return sizeOf(new File(path));
    }

    private static long sizeOf(File f) {
        File[] children = f.listFiles();
        if (children == null) return f.length();
        long size = 0;
        for (File c : children) size += sizeOf(c);
        return size;
    }

    /** Path of the downloaded file dir/name, or "" when it is not there. */
    public static String findLocalFile(String name, String dir) {
        File f = dir == null ? null : new File(dir, localPath(name));
        return f != null && f.isFile() ? f.getAbsolutePath() : "";
    }

    /** Cached cover dir/fileName, or null (also while a loader is still writing it). */
    public Bitmap loadBitmap(String fileName, String dir) {
        File f = dir == null ? null : new File(dir, fileName);
        try {
            return f != null && f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- items --------------------------------------------------------------------------

    /** Copies freshly loaded details into the stored item; new episodes mark it unread. */
    public void mergeItem(AnimeItem target, AnimeItem loaded) {
        if (target == loaded || loaded == null) return;
        target.url = pick(loaded.url, target.url);
        target.description = pick(loaded.description, target.description);
        target.imageUrl = pick(loaded.imageUrl, target.imageUrl);
        target.date = pick(loaded.date, target.date);
        target.views = pick(loaded.views, target.views);
        target.lastEpisode = pick(loaded.lastEpisode, target.lastEpisode);
        target.genres = pick(loaded.genres, target.genres);
        target.type = pick(loaded.type, target.type);
        target.status = pick(loaded.status, target.status);
        target.popularity = pick(loaded.popularity, target.popularity);
        target.rating = pick(loaded.rating, target.rating);
        if (loaded.unread) target.unread = true;
        if (loaded.downloading) target.downloading = true;
        if (loaded.episodes == null || loaded.episodes.isEmpty()) return;
        List<AnimeItem.Episode2> merged = new ArrayList<>();
        boolean hadEpisodes = target.episodes != null && !target.episodes.isEmpty();
        for (AnimeItem.Episode2 e : loaded.episodes) {
            AnimeItem.Episode2 old = findEpisode(target.episodes, e.title);
            if (old != null) {
                old.url = pick(e.url, old.url);
                merged.add(old);
            } else {
                merged.add(e);
                if (hadEpisodes) target.unread = true;
            }
        }
        target.episodes = merged;
    }

    /**
     * Refreshes an item before its flags are changed and saved: the download state of the saved
     * copy (advanced by the download thread) is taken over, so saving does not undo it.
     */
    public void updateItem(AnimeItem item) {
        AnimeItem saved = AnimeRepository.find(item.title);
        if (saved == null || saved == item) return;
        item.downloading = saved.downloading;
        if (item.episodes == null || saved.episodes == null) return;
        for (AnimeItem.Episode2 e : item.episodes) {
            AnimeItem.Episode2 s = findEpisode(saved.episodes, e.title);
            if (s == null) continue;
            e.state = s.state;
            e.progress = s.progress;
            e.downloadedBytes = s.downloadedBytes;
            e.totalSize = s.totalSize;
            e.fileName = s.fileName;
        }
    }

    private static AnimeItem.Episode2 findEpisode(List<AnimeItem.Episode2> list, String title) {
        if (list == null || title == null) return null;
        for (AnimeItem.Episode2 e : list) {
            if (title.equals(e.title)) return e;
        }
        return null;
    }

    private static String pick(String value, String fallback) {
        return isNullOrEmpty(value) ? fallback : value;
    }

    // ---- download queue -----------------------------------------------------------------

    private final LinkedList<String> queue = new LinkedList<>();
    private final Map<String, DownloadObserver> observers = new HashMap<>();
    private final Set<String> ended = new HashSet<>();
    private DownloadJob job;

    /** Starts the title's download now, or queues it behind the running one. */
    public synchronized void startDownload(String key, DownloadObserver observer) {
        if (job != null && job.key.equals(key) || queue.contains(key)) return;
        observers.put(key, observer);
        ended.remove(key);
        if (job == null) begin(key);
        else queue.add(key);
    }

    /** Stops the running download of the title (its partial file stays) or drops it from the queue. */
    public synchronized void stopDownload(String key) {
        queue.remove(key);
        if (job != null && job.key.equals(key)) {
            job.cancelled = true;
            job = null;
        }
    }

    /** Starts the next queued title when nothing runs. */
    public static void processQueue() {
        AppConfig config = getInstance();
        synchronized (config) {
            if (config.job == null && !config.queue.isEmpty()) config.begin(config.queue.poll());
        }
    }

    public synchronized boolean isQueued(String key) {
        return queue.contains(key);
    }

    /** The title's download job has run to its end in this process (finished or failed). */
    public synchronized boolean isDownloading(String key) {
        return ended.contains(key);
    }

    /** Forgets the title: stops it, drops it from the queue. */
    public synchronized void removeDownload(String key) {
        stopDownload(key);
        ended.remove(key);
        observers.remove(key);
    }

    private void begin(String key) {
        job = new DownloadJob(key, observers.get(key));
        Thread t = new Thread(job, "download " + key);
        t.setDaemon(true);
        t.start();
    }

    private void jobEnded(DownloadJob finished, boolean completed) {
        synchronized (this) {
            if (job == finished) job = null;
            if (!finished.cancelled) ended.add(finished.key);
        }
        finished.observer.onFinished(finished.key, completed);
        processQueue();
    }

    private class DownloadJob implements Runnable {
        final String key;
        final DownloadObserver observer;
        volatile boolean cancelled;

        DownloadJob(String key, DownloadObserver observer) {
            this.key = key;
            this.observer = observer;
        }

        public void run() {
            boolean completed = false;
            try {
                List<String[]> files = observer.getFiles(key);
                if (files != null) {
                    for (String[] file : files) {
                        if (cancelled) break;
                        fetch(file[0], file[1]);
                    }
                }
                completed = !cancelled;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            jobEnded(this, completed);
        }

        private void fetch(String fileName, String url) throws Exception {
            File target = new File(storePath, localPath(key + "/" + fileName));
            if (target.isFile()) {
                observer.onFileDone(key, fileName, target.length());
                return;
            }
            target.getParentFile().mkdirs();
            File part = new File(target.getPath() + ".download");
            long have = part.length();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", getUserAgent(url));
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            int code = c.getResponseCode();
            if (code >= 400) throw new java.io.IOException("HTTP " + code + " for " + url);
            if (code != HttpURLConnection.HTTP_PARTIAL) have = 0;
            long length = c.getContentLengthLong();
            long total = length < 0 ? -1 : have + length;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buffer = new byte[16384];
                long bytes = have;
                long reported = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= 65536) {
                        reported = bytes;
                        observer.onProgress(key, fileName, bytes, total);
                    }
                }
                if (cancelled) return;
                observer.onProgress(key, fileName, bytes, total);
            } finally {
                c.disconnect();
            }
            if (!part.renameTo(target)) throw new java.io.IOException("cannot rename " + part);
            observer.onFileDone(key, fileName, target.length());
        }
    }

    /** Fills the progress views of a download row: done %, finished/total episodes (as stored now, not
     *  as the row's copy had them), folder size. */
    public static class DetailLoadTask extends AsyncTask<AnimeItem, Void, long[]> {
        private final View first;
        private final View second;
        private final View third;

        public DetailLoadTask(View first, View second, View third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        protected long[] doInBackground(AnimeItem... items) {
            AnimeItem stored = AnimeRepository.find(items[0].title);
            AnimeItem item = stored != null ? stored : items[0];
            long total = 0, done = 0;
            if (item.episodes != null) {
                for (AnimeItem.Episode2 e : item.episodes) {
                    if (e.state > 0) total++;
                    if (e.state == 2) done++;
                }
            }
            long size = storePath == null ? 0 : sizeOf(new File(storePath, localPath(item.title)));
            return new long[]{total == 0 ? 0 : done * 100 / total, done, total, size};
        }

        @Override
        protected void onPostExecute(long[] r) {
            if (first instanceof ProgressBar) ((ProgressBar) first).setProgress((int) r[0]);
            else if (first instanceof TextView) ((TextView) first).setText(r[0] + "%");
            if (second instanceof TextView) ((TextView) second).setText(r[1] + "/" + r[2]);
            if (third instanceof TextView) ((TextView) third).setText(FileUtils.formatSize(r[3]));
        }
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    // ---- network ------------------------------------------------------------------------

    public static String fetchText(String url) {
        return fetchText(url, 15000);
    }

    /** Body of a GET as UTF-8 text; "" when it fails. */
    public static String fetchText(String url, int timeoutMs) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", USER_AGENT);
            try {
                if (c.getResponseCode() >= 400) return "";
                return readAll(c.getInputStream());
            } finally {
                c.disconnect();
            }
        } catch (Throwable e) {
            Log.w(TAG, "fetch failed: " + url + ": " + e);
            return "";
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Stores an episode's stream sources at the server (searchFormat reads them back). */
    public static void uploadSources(String app, String title, String episode, String json) {
        try {
            String url = String.format(uploadFormat, encode(app), encode(title), encode(episode));
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            c.disconnect();
        } catch (Throwable e) {
            Log.w(TAG, "upload failed: " + e);
        }
    }

    /** The stream URL answers (HTTP status below 400), sent with the given Referer. */
    public static boolean isLinkAlive(String url, String referer) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", getUserAgent(url));
            if (!isNullOrEmpty(referer)) c.setRequestProperty("Referer", referer);
            int code = c.getResponseCode();
            c.disconnect();
            return code < 400;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getUserAgent(String url) {
        return USER_AGENT;
    }

    /** A media URL caught in the web player. */
    public static void recordUrl(String url) {
        Log.d(TAG, "media url: " + url);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }

    /** path resolved against base ("/x", "x", "//host/x" or an absolute URL). */
    public static String resolveUrl(String base, String path) {
        // a site-absolute path hangs under the base, so a base with a path (a source of the stand-in) keeps it
        if (path.startsWith("/") && !path.startsWith("//"))
            return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
        try {
            return new URL(new URL(base), path).toString();
        } catch (Throwable e) {
            return base + path;
        }
    }

    /** Stream of the first source link. */
    public StreamInfo resolveStream(List<String> links) {
        return resolveStreamAt(links, 0);
    }

    /**
     * Stream of the source link at index: a link is "url" or "referer->url" ("name->url"); a link
     * that is not a media file (.mp4, .m3u8, .flv, rtmp:) plays in the web player, which hands the
     * first media request it sees to the player. Past the last link: an empty url.
     */
    public StreamInfo resolveStreamAt(List<String> links, int index) {
        StreamInfo info = new StreamInfo();
        info.sources = links;
        info.index = index;
        info.url = "";
        info.referer = "";
        if (links == null || index < 0 || index >= links.size()) return info;
        String link = links.get(index);
        String url = link;
        String referer = "";
        if (link.contains("->")) {
            String[] parts = link.split("->", 2);
            referer = parts[0];
            url = parts[1];
        }
        info.url = url;
        info.referer = referer.startsWith("http") ? referer : url;
        info.useWebPlayer = !containsAny(url.toLowerCase(Locale.ROOT), ".mp4;.m3u8;.flv;rtmp:", ";");
        info.interceptCount = 0;
        info.hasQualities = false;
        return info;
    }

    public void destroyWebView(WebView webView) {
        if (webView == null) return;
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        webView.destroy();
    }

    /** The app was installed from the Play Store. */
    public static boolean isPlayStorePackage(String packageName) {
        try {
            return "com.android.vending".equals(context().getPackageManager().getInstallerPackageName(packageName));
        } catch (Throwable e) {
            return false;
        }
    }

    // ---- text helpers -------------------------------------------------------------------

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** text contains one of the sep-separated tokens (empty tokens are skipped). */
    public static boolean containsAny(String text, String tokens, String sep) {
        if (text == null || tokens == null) return false;
        for (String token : tokens.split(java.util.regex.Pattern.quote(sep))) {
            if (!token.isEmpty() && text.contains(token)) return true;
        }
        return false;
    }

    public static boolean containsText(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** The title contains one of the ";"-separated hidden titles (case-insensitive). */
    public static boolean isFiltered(String hidden, String title) {
        return title != null && containsAny(title.toLowerCase(Locale.ROOT), hidden == null ? null : hidden.toLowerCase(Locale.ROOT), ";");
    }

    /** The field contains the filter value (case-insensitive). */
    public static boolean matchesFilter(String field, String filter) {
        return field != null && filter != null && field.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /** s from the first "from" to the next "to" (markers kept when inclusive); "" when absent. */
    public static String extractBetween(String s, String from, String to, boolean inclusive) {
        int start = s == null ? -1 : s.indexOf(from);
        if (start < 0) return "";
        int end = s.indexOf(to, start + from.length());
        if (end < 0) return "";
        return inclusive ? s.substring(start, end + to.length()) : s.substring(start + from.length(), end);
    }

    public static String getAttribute(Element element, String name) {
        return element == null ? "" : element.attr(name);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** "2.10.1" -> 2010001: comparable version number (three parts, 1000 each). */
    public static int parseVersion(String version) {
        String[] parts = version == null ? new String[0] : version.split("\\.");
        int v = 0;
        for (int i = 0; i < 3; i++) {
            int n = 0;
            if (i < parts.length) {
                String digits = parts[i].replaceAll("\\D.*", "");
                n = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            }
            v = v * 1000 + n;
        }
        return v;
    }

    /** Milliseconds as "m:ss" or "h:mm:ss"; "" when not known. */
    public static String formatDuration(long ms) {
        if (ms <= 0) return "";
        long s = ms / 1000;
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** A list cell's secondary text: an epoch time (10 or 13 digits) as a date, anything else as it is. */
    public static String formatTimestamp(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.matches("\\d{10}|\\d{13}")) {
            long t = Long.parseLong(v);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(v.length() == 10 ? t * 1000 : t));
        }
        return v;
    }

    // ---- device -------------------------------------------------------------------------

    public static boolean isTvMode() {
        Context c = context();
        UiModeManager ui = c == null ? null : (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- notices ------------------------------------------------------------------------

    /** Fetches the notice text at url and hands it (trimmed; "" when none) to the callback. */
    public static class NoticeFetchTask extends AsyncTask<Void, Void, String> {

        public interface Callback {
            void onNotice(String text);
        }

        private final String url;
        private final Callback callback;

        public NoticeFetchTask(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchText(url).trim();
        }

        @Override
        protected void onPostExecute(String text) {
            callback.onNotice(text);
        }
    }

    // ---- purchase, sign-in, ads: stand-ins (these services are not rebuilt) --------------

    /** Google sign-in client; without Play services nobody gets signed in. */
    public GoogleSignInClient getSignInClient() {
        return GoogleSignIn.getClient(context(), new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
    }

    public void setAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Licence check of the account: its e-mail on the server's ad-free list removes the ads and
     * calls cb on the main thread; otherwise nothing happens (unpaid).
     */
    public void checkPurchase(final String email, final SuccessCallback cb) {
        final Context c = context();
        new Thread(() -> {
            String list = fetchText(String.format(adFreeListUrl, c.getPackageName()));
            String mail = email == null ? "" : email.toLowerCase(Locale.ROOT).trim();
            for (String line : list.split("\n")) {
                if (!mail.isEmpty() && line.trim().equalsIgnoreCase(mail)) {
                    adsRemoved = true;
                    getDatabase(c).putBoolean("removeads", true);
                    new Handler(Looper.getMainLooper()).post(cb::onSuccess);
                    return;
                }
            }
        }).start();
    }

    /** Billing stand-in: no purchase flow, the app stays unpaid. */
    public void launchPurchase(Activity activity) {
        Log.i(TAG, "billing is not available");
    }

    /** Backup service stand-in: no backup is found (the sync reports a failure). */
    public static HashMap<String, Object> fetchBackup(String app, String email) {
        return null;
    }

    /** Backup service stand-in: nothing is uploaded. */
    public static boolean uploadBackup(String app, String email) {
        return false;
    }

    /** Ad SDK stand-ins: no ads, no consent form. */
    public void showConsentForm(Activity activity) {
    }

    public void showAd(Activity activity) {
    }

    public void onEpisodeOpened(Activity activity) {
    }

    public void initServices(Activity activity) {
    }

    public void prepare(Activity activity) {
    }
}
