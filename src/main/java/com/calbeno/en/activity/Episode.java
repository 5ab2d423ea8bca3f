/*
 * Plays one episode of a series full screen, in a local ExoPlayer, on a Google Cast receiver, or
 * in an embedded WebView page when native playback fails. Opening an episode runs loadEpisode,
 * which updates the navigation buttons and the saved watch state, then starts an EpisodeLoadTask.
 * That task finds, checks or fetches the stream links off the main thread and hands them back
 * through updatePlayer. updatePlayer builds the players, and switchPlayer moves position and play
 * state between the local and cast player as Cast sessions come and go. Before any stream change,
 * savePositionAndRelease writes position and duration back to the repository and releases both
 * players. Playback errors fall through to the next resolved link and finally to the web page,
 * whose intercepted media request is fed back into the native player.
 */
package com.calbeno.en.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.ButtonTouchListener;
import com.calbeno.DividerDecoration;
import com.calbeno.FullscreenChromeClient;
import com.calbeno.ItemClickListener;
import com.calbeno.MyWebView;
import com.calbeno.MyWebViewClient;
import com.calbeno.SpacingDecoration;
import com.calbeno.StreamInfo;
import com.calbeno.en.common.AppServices;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.moddroid.Crunchyroll.R;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeItem.Episode2;
import app.settings.AnimeItem.EpisodeSources;
import app.settings.EpisodeListAdapter5;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * Activity that acts as both the controller-visibility listener and the player listener,
 * registering itself on each player it builds and removing itself on release.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Local player, created in updatePlayer and set to null by savePositionAndRelease, so null
     * means no local stream is loaded.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Remote player tied to castContext; recreated on each player build in updatePlayer and
     * released, but not cleared, in savePositionAndRelease.
     */
    private CastPlayer castPlayer;
    private CastContext castContext;
    /**
     * Kept so onDestroy can unregister the same listener instance that initViews added.
     */
    private CastStateListener castStateListener;

    private ImageButton backButton, nextButton, prevButton, lockButton;
    private TextView episodeNameView;
    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;
    private MediaItem mediaItem;
    private EpisodeLoadTask loadTask;
    /**
     * Last MIME type inferred from a stream URL; loadWebPlayer and playUrl both write it.
     */
    private String mimeType;

    /**
     * Whichever of exoPlayer or castPlayer is driving playback; key dispatch, pausing, error
     * handling and position saving all act on it.
     */
    private Player currentPlayer;
    /**
     * Saved content position in milliseconds, or C.TIME_UNSET after resetPlaybackPosition;
     * switchPlayer starts from it when no player was active before.
     */
    private long position = 0L;
    /**
     * Milliseconds the controls stay on screen before hideControlsRunnable slides them away.
     */
    private int controlsHideDelay = 10000;
    /**
     * autoPlay is the play-when-ready flag for the next player; controlsVisible tracks the toolbar
     * slide state so show and hide only animate on a real change.
     */
    private boolean autoPlay = false, controlsVisible = false;
    /**
     * episodeIndex indexes anime.episodes; sourceIndex selects which stored EpisodeSources entry
     * of that episode is read and written.
     */
    private int episodeIndex = 0, sourceIndex = 0;
    /**
     * Taken from the global selection when the activity is built; may be null after process death,
     * and is then looked up by title from saved state or the intent.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    /**
     * Link list plus saved position and duration for the current episode source, written back into
     * the series record.
     */
    private EpisodeSources streamInfo;
    /**
     * Resolved stream for the current source: URL, referer, subtitle, index in the link list and
     * the web-player flags.
     */
    private StreamInfo playState = new StreamInfo();
    /**
     * Main-thread handler that owns both the auto-hide and the repeating ad callbacks; onDestroy
     * clears all of them at once.
     */
    private Handler handler = new Handler();
    private Runnable hideControlsRunnable = () -> runHideControls();
    private Runnable adRunnable = () -> runAdCheck();
    private Button bufferButton, qualityButton, episodeButton;
    private LinearLayout toolbarLayout;
    private MediaRouteButton castButton;
    private ProgressBar progressBar;

    /**
     * Shows a picker of buffer lengths in seconds; onBufferSelected maps the chosen row index back
     * to seconds.
     */
    public void changeBuffer(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        final CharSequence nums[] = new CharSequence[]{String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};
        AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(nums, (dialog, which) -> onBufferSelected(dialog, which));
        builder.show();
    }

    /**
     * Lists the five configured quality heights with a p suffix, so 720 shows as 720p; the row
     * index selects the same slot of AppConfig.qualityOptions.
     */
    public void changeQuality(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        final CharSequence nums[] = new CharSequence[]{AppConfig.qualityOptions[0] + "p", AppConfig.qualityOptions[1] + "p", AppConfig.qualityOptions[2] + "p", AppConfig.qualityOptions[3] + "p", AppConfig.qualityOptions[4] + "p"};
        AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(nums, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back always ends the activity, removing its task on Lollipop and later, but the event is
        // still passed on below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.finishAndRemoveTask();
            else this.finish();
        }
        // Keys go first to the control view of the active player, so media keys work for both
        // local and cast playback; with no active player only the activity handles them.
        return currentPlayer == exoPlayer ? playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) : currentPlayer == castPlayer ? castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Toggle: if the saved orientation is neither locked sensor mode, lock to the family of
        // the current screen orientation; otherwise return to free sensor rotation.
        int orientation = AppConfig.getInstance().getOrientation(Episode.this);
        if ((orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) && (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
            lockButton.setImageResource(R.drawable.lock_icon);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                AppConfig.getInstance().setOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppConfig.getInstance().setOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(Episode.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // The value just saved is read back and applied; a failure from setRequestedOrientation is
        // only logged.
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(Episode.this));
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
        // Pressing lock restarts the auto-hide countdown, so the controls stay up for another full
        // delay.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    /**
     * Restore from an instance state
     */
    public void restoreState(Bundle savedInstanceState) {
        // Restores the global paths and the ad flag written by onSaveInstanceState; the series is
        // looked up by title only when no selection survived.
        if (savedInstanceState != null) {
            if (anime == null) anime = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The spherical theme is set before super.onCreate so the window is created with it.
        Intent intent = getIntent();
        if (intent.getStringExtra("spherical_stereo_mode") != null)
            setTheme(R.style.PlayerTheme_Spherical);
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(Episode.this, AppConfig.getInstance().getThemeIndex(Episode.this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When no source is set, as after a process restart, it is rebuilt from the stored name,
        // lower-cased, before any lookup uses it.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String sourceName = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), sourceName);
            AppConfig.animeSource = sourceName;
        }
        AppConfig.infoPrefsName = "AnimeOnlineInfo";
        AppConfig.prefsName = "AnimeOnline_preferences";
        // clear remaining tasks from queue
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        setContentView(R.layout.act_episode);
        // Swipe from the left edge closes the activity: only the outer tenth of the width starts
        // the gesture, a quarter of the width or a fling above 2400 completes it, and the black
        // scrim fades from 0.8 to 0.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity(1.0f);
        builder.setScrimColor(Color.BLACK);
        builder.setScrimStartAlpha(0.8f);
        builder.setScrimEndAlpha(0);
        builder.setVelocityThreshold(2400);
        builder.setDistanceThreshold(.25f);
        builder.setEdgeOnly(true);
        builder.setEdgeSize(.1f);
        OverlayOptions options = builder.build();
        Slidr.attach(this, options.toSlidrConfig());
        // initViews runs before loadEpisode, because loadEpisode and the load task write to the
        // views it looks up.
        initViews(savedInstanceState);
        if (anime == null) restoreState(savedInstanceState);
        // Saved state wins over the intent, so rotation keeps the episode the user moved to rather
        // than the one first opened.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending load and all handler callbacks are stopped before the players are released,
        // so no late result or timer reaches a released player.
        if (loadTask != null) loadTask.cancel(true);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if ((castContext != null) && (castStateListener != null)) castContext.removeCastStateListener(castStateListener);
        savePositionAndRelease();
        AppConfig.getInstance().destroyWebView(webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new request reuses this instance: the old player is saved and released, the next one
        // autoplays from the start, and anime is cleared so loadEpisode looks up the series named
        // in the new intent.
        super.onNewIntent(intent);
        savePositionAndRelease();
        resetPlaybackPosition();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only local playback is paused; a cast session keeps playing on the receiver. With no
        // player built yet, autoPlay is cleared so the later player starts paused.
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            } else {
                autoPlay = false;
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            // At the end of the stream the controls are shown so the user can pick another
            // episode.
            if (playbackState == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // On the first READY the stored resume point is applied, rewound ten seconds: 95000 ms
            // seeks to 85000 ms, while 8000 ms seeks to 8000 ms as it is. Zeroing it afterwards
            // stops later READY events, such as after a seek, from jumping back.
            if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);
                long position = streamInfo.position;
                if (position > 0) {
                    if (position > 10000) {
                        currentPlayer.seekTo(0, position - 10000);
                    } else {
                        currentPlayer.seekTo(0, position);
                    }
                    streamInfo.position = 0;
                }
            }
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Cast errors only show a dialog whose Close ends the session and falls back to local
        // playback.
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> endCastSessionOnError(dialog, which));
            builder.show();
        } else {
            // Local errors first try the next resolved link, unless the referer matches the
            // semicolon-separated blocked hosts or the index has passed the list; resolving runs
            // on a plain thread and posts updatePlayer back to the UI thread.
            if (!AppConfig.containsAny(playState.referer, AppConfig.blockedHosts, ";") && playState.index < playState.sources.size()) {
                savePositionAndRelease();
                resetPlaybackPosition();
                new Thread(() -> loadNextSource()).start();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                // Out of links: fall back to the web page only while interceptCount is below 2,
                // which loadWebPlayer raises to 2.
                if (!AppConfig.isNullOrEmpty(playState.url) && (playState.interceptCount < 2)) {
                    playState.useWebPlayer = true;
                    updatePlayer();
                }
                savePlayerState();
                showControls();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive full screen is requested again on each resume, as the system bars may have
        // been shown while paused.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    // Resuming rewinds ten seconds once more than ten seconds have played, so
                    // 42000 ms resumes at 32000 ms.
                    if (currentPlayer.getCurrentPosition() > 10000)
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - 10000);
                    currentPlayer.setPlayWhenReady(true);
                } else {
                    autoPlay = true;
                }
            }
            setRequestedOrientation(AppConfig.getInstance().getOrientation(Episode.this));
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes what restoreState and initViews read back; the series is stored by title and
        // reloaded from the repository.
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        // Refreshes autoPlay and position from the live player before they are written.
        savePlayerState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", position);
    }

    // StyledPlayerControlView.VisibilityListener implementation
    @Override
    public void onVisibilityChange(int visibility) {
        // Keeps the custom toolbar and side buttons in step with the player's built-in controller.
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Resolves stream links for one episode off the main thread. It works on the activity's anime,
     * streamInfo, playState and indices as captured at construction, and writes them back only in
     * onPostExecute through a weak reference, so a finished activity is not kept alive.
     */
    private static class EpisodeLoadTask extends AsyncTask<String, Void, EpisodeSources> {

        /**
         * Indices captured at creation; later changes in the activity do not affect a running
         * task.
         */
        int episodeIndex, sourceIndex;
        /**
         * True when the links did not come from the sync service, which makes onPostExecute upload
         * them.
         */
        boolean needsFetch = true;

        @Override
        protected EpisodeSources doInBackground(String... links) {
            // Cached links are used as they are; only when none exist and sync is on is the
            // service queried with the encoded series title, episode title and episode URL.
            if ((result == null) || (result.links.size() == 0)) {
                try {
                    if (AppConfig.syncEnabled) { // find the link in the web
                        String key = AppConfig.encode(anime.title);
                        String title = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String link = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        String url = String.format(AppConfig.searchFormat, "AnimeOnline", key, title, link);
                        // An empty or failed response leaves result unchanged and needsFetch true,
                        // so the links are fetched further down.
                        String json = AppConfig.fetchText(url, 20000);
                        if ((json != null) && !json.isEmpty()) {
                            EpisodeSources sources = AnimeRepository.parseSources(json);
                            if ((sources != null) && (sources.links.size() > 0)) {
                                needsFetch = false;
                                result = sources;
                            }
                        }
                    }
                } catch (Throwable ed) {
                    ed.printStackTrace();
                }
            }
            // A downloaded file named series/episode.mp4 under storePath takes priority over any
            // online link, and the links are returned untouched.
            String subDir = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            playState.url = AppConfig.findLocalFile(subDir, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(playState.url)) {
                return result != null ? result : new EpisodeSources();
            }
            if ((result != null) && (result.links.size() > 0)) {
                boolean hasErrors = false;
                for (String link : result.links) {
                    String source = "", name = "";
                    if (link.contains("->")) {
                        String[] arr = link.split("->");
                        source = arr[1];
                        name = arr[0];
                    } else {
                        source = link;
                    }
                    if (AppConfig.containsText(link, "->" + AppServices.blockedPrefix) || (!AppConfig.isLinkAlive(source, name))) {
                        hasErrors = true;
                        break;
                    }
                }
                if (hasErrors) result.links.clear();
            }
            // No usable links: AppServices is asked, with the stored source at sourceIndex passed
            // along when one exists, else null.
            if ((result == null) || (result.links.size() == 0)) {
                needsFetch = true;
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    result = AppServices.getInstance().fetchSources(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    result = AppServices.getInstance().fetchSources(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }
            // Picks the playable stream from the links only when no local file was found.
            if ((AppConfig.isNullOrEmpty(playState.url)) && (result != null)) {
                playState = AppConfig.getInstance().resolveStream(result.links);
            }
            return result;
        }

        @Override
        protected void onPostExecute(EpisodeSources sources) {
            // A fresh result is kept as is; otherwise only links, position, extras and duration of
            // the existing object are overwritten.
            if (result == null) {
                result = sources;
            } else {
                result.links = sources.links;
                result.position = sources.position;
                result.extras = sources.extras;
                result.duration = sources.duration;
            }
            // The repository copy is updated when it exists; the source goes into slot
            // sourceIndex, or is appended when that slot does not exist yet.
            AnimeItem info = AnimeRepository.find(anime.title);
            if (info == null) info = anime;
            if (episodeIndex < info.episodes.size()) {
                if (info.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    info.episodes.get(episodeIndex).sources.set(sourceIndex, result);
                } else {
                    info.episodes.get(episodeIndex).sources.add(result);
                }
                AnimeRepository.save(info);
                anime = info;
                // Freshly fetched links are shared under a normalized episode key. Series Foo with
                // episode Foo Episode 12 leaves " Episode 12"; each run of characters other than
                // digits, dots and commas becomes one underscore, giving _12.
                if ((needsFetch) && (AppConfig.syncEnabled) && !sources.links.isEmpty()) {
                    String title = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
                    title = title.replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String url = AnimeRepository.serializeSources(result);
                    AppConfig.uploadSources("AnimeOnline", anime.title, title, url);
                }
            }
            // Results reach the activity only if it still exists; updatePlayer then chooses
            // between native and web playback.
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().streamInfo = result;
                activityRef.get().playState = playState;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().updatePlayer();
            }
        }

        /**
         * Weak, so a destroyed activity can be collected while the task is still running.
         */
        private WeakReference<Episode> activityRef;
        private EpisodeSources result;
        private AnimeItem anime;
        private StreamInfo playState;

        /**
         * References are copied, not the objects, so playState and streamInfo stay shared with the
         * activity until onPostExecute replaces them.
         */
        private EpisodeLoadTask(Episode activity) {
            activityRef = new WeakReference<>(activity);
            anime = activityRef.get().anime;
            result = activityRef.get().streamInfo;
            playState = activityRef.get().playState;
            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }

        @Override
        protected void onPreExecute() {
            // Clears the previous stream before loading; the object is shared with the activity,
            // so its playState is reset too.
            playState.url = "";
            playState.referer = "";
            playState.useWebPlayer = false;
            playState.hasQualities = false;
        }
    }

    /**
     * Target of hideControlsRunnable, posted controlsHideDelay after the controls appear.
     */
    private void runHideControls() {
        hideControls();
    }

    /**
     * Target of adRunnable; scheduleAd reposts it, so ads repeat every adInterval until ads are
     * removed or the callbacks are cleared.
     */
    private void runAdCheck() {
        scheduleAd();
    }

    /**
     * Fallback web player, configured once in initViews and destroyed in onDestroy.
     */
    private MyWebView webView;

    private void loadWebPlayer() {
        // The MIME type is inferred from the URL pattern: a .m3u8 URL maps to HLS, and anything
        // unrecognised to MP4.
        int type = Util.inferContentType(playState.url);
        switch (type) {
            case C.TYPE_DASH:
                mimeType = MimeTypes.APPLICATION_MPD;
                break;
            case C.TYPE_SS:
                mimeType = MimeTypes.APPLICATION_SS;
                break;
            case C.TYPE_HLS:
                mimeType = MimeTypes.APPLICATION_M3U8;
                break;
            default:
                mimeType = MimeTypes.VIDEO_MP4;
                break;
        }
        // Transparent full-screen page; in portrait the iframe is moved 125px down and given 60%
        // height.
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    top: 0;\n";
        html += "    left: 0;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100vw;\n";
        html += "    height: 100vh;\n";
        html += " }\n";
        html += " @media screen and (orientation:portrait) {\n";
        html += "    iframe {\n";
        html += "        top: 0;\n";
        html += "        left: 0;\n";
        html += "        position: absolute;\n";
        html += "        margin-top: 125px;\n";
        html += "        height: 60%;\n";
        html += "    }\n";
        html += " }\n";
        html += "</style>\n";
        // Direct media URLs get a video.js player from a public CDN with the native full-screen
        // button hidden; other URLs are embedded in an iframe.
        if (AppConfig.containsAny(playState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<style>\n";
            html += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            html += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            html += "</style>\n";
            html += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            html += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            html += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        html += "</head>\n";
        html += "<body>\n";
        // The URL is HTML-escaped before going into a src attribute.
        String srcAttr = TextUtils.htmlEncode(playState.url);
        if (AppConfig.containsAny(playState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            html += "    <source src=\"" + srcAttr + "\" type=\"" + mimeType + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        } else {
            html += "<iframe src=\"" + srcAttr + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }
        html += "</body></html>";
        // The referer is the base URL, so relative links resolve against it; no history URL is
        // kept.
        webView.loadDataWithBaseURL(playState.referer, html, "text/html", "UTF-8", "");
        webView.setVisibility(View.VISIBLE);
        // Primes the counter so the first matching media request raises it to 3 and switches
        // playback; later matches only increment it.
        playState.interceptCount = 2;
        webView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requests for mp4, m3u8 or flv URLs count, except analytics traffic; the one
                // reaching 3 is recorded and handed to the UI thread, since WebView calls this
                // method off the main thread.
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    playState.interceptCount++;
                    if (playState.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> playInterceptedRequest(request));
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    playState.interceptCount++;
                    if (playState.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> playInterceptedUrl(url));
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // Hides and blanks the page, then plays the intercepted URL natively; the old player
            // is saved and released first so updatePlayer builds a new one.
            private void playInterceptedRequest(WebResourceRequest request) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                playState.url = request.getUrl().toString();
                playState.useWebPlayer = false;
                savePositionAndRelease();
                updatePlayer();
            }

            private void playInterceptedUrl(String url) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                playState.url = url;
                playState.useWebPlayer = false;
                savePositionAndRelease();
                updatePlayer();
            }
        });
        progressBar.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState) {
        toolbarLayout = findViewById(R.id.layoutToolbar);
        castButton = findViewById(R.id.btnCast);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = (Button) findViewById(R.id.btnQuality);
        episodeNameView = findViewById(R.id.txtEpisodeName);
        backButton = findViewById(R.id.btnBack);
        progressBar = findViewById(com.smaato.sdk.R.id.progressBar);
        episodeButton = (Button) findViewById(R.id.btnEpisode);
        prevButton = (ImageButton) findViewById(R.id.exo_prev2);
        nextButton = (ImageButton) findViewById(R.id.exo_next2);
        // The buffer and quality buttons start hidden; updatePlayer only changes the quality
        // button's opacity and label.
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);
        // Cast setup may throw where Cast services are unavailable, and the button is then dimmed
        // and disabled.
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        try {
            castContext = CastContext.getSharedInstance(this);
            if (castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                castButton.setAlpha(0.8f);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha(0.3f);
                castButton.setEnabled(false);
            }
            castStateListener = state -> onCastStateChanged(state);
            castContext.addCastStateListener(castStateListener);
        } catch (RuntimeException ed) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
            ed.printStackTrace();
        }
        // The back icon is tinted with the theme's menuColor attribute.
        Drawable backIcon = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue colorValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, colorValue, true);
        backIcon.setColorFilter(colorValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(backIcon);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(view -> onBackClicked(view));
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(Episode.this)));
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(Episode.this);
        qualityButton.setText(AppConfig.getInstance().getQuality(Episode.this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);
        // The lock icon reflects whether a locked sensor orientation is saved, matching the toggle
        // in lockScreen.
        int orientation = AppConfig.getInstance().getOrientation(Episode.this);
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }
        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(view -> onPrevClicked(view));
        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(view -> onNextClicked(view));
        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(view -> onEpisodeListClicked(view));
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castControlView = findViewById(R.id.cast_player_view);
        // autoPlay and position come back from saved state; a fresh start autoplays from the
        // beginning.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            position = savedInstanceState.getLong("position");
        } else {
            resetPlaybackPosition();
        }
        findViewById(R.id.root).setOnClickListener(view -> onRootClicked(view));
        // The WebView is transparent, runs JavaScript with DOM storage, accepts third-party
        // cookies and mixed content, and plays media without a user gesture.
        webView = findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(0x00000000);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webView));
        // Touches toggle the controls but return false, so the page still receives them.
        webView.setOnTouchListener((view, event) -> onWebTouch(view, event));
        // Starts with an empty transparent page until a web fallback is needed.
        loadBlankPage();
    }

    /**
     * Dims and disables the button when no receiver is found, shows it at 0.8 when one is
     * reachable, and at full opacity while connecting or connected, pausing local playback.
     */
    private void onCastStateChanged(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
            castButton.setAlpha(1.0f);
            castButton.setEnabled(true);
        }
    }

    /**
     * Same finish behaviour as the back key.
     */
    private void onBackClicked(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else finish();
    }

    // episodes are stored newest first, so the previous one sits at the next index
    private void onPrevClicked(View v) {
        playNextEpisode();
    }

    /**
     * Next moves to the lower index, for the same ordering reason.
     */
    private void onNextClicked(View v) {
        playPrevEpisode();
    }

    private void onEpisodeListClicked(View v) {
        showEpisodeList();
    }

    private void onRootClicked(View v) {
        if (!controlsVisible) {
            showControls();
        } else {
            hideControls();
        }
    }

    private boolean onWebTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsVisible) {
                showControls();
            } else {
                hideControls();
            }
        }
        return false;
    }

    /**
     * Slides the toolbar down to just below the status bar and the side buttons back to their
     * laid-out x; the flag guard stops repeated calls from restarting the animations.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (!controlsVisible) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(toolbarLayout, "translationY", AppConfig.getStatusBarHeight(Episode.this));
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(castButton, "translationX", 0);
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(bufferButton, "translationX", 0);
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(qualityButton, "translationX", 0);
            animator.setDuration(500);
            animator.start();
            controlsVisible = true;
        }
    }

    /**
     * Moves the toolbar up by its own height plus the status bar height and each side button right
     * by its own width, taking them off screen.
     */
    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (controlsVisible) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -(toolbarLayout.getHeight() + AppConfig.getStatusBarHeight(Episode.this)));
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth());
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth());
            animator.setDuration(500);
            animator.start();
            animator = ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth());
            animator.setDuration(500);
            animator.start();
            controlsVisible = false;
        }
    }

    /**
     * Copies play state from the live player, with position clamped at 0; with no player the last
     * saved values stay.
     */
    private void savePlayerState() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            position = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Empty transparent page with no base URL, used as the idle content of the WebView.
     */
    private void loadBlankPage() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100%;\n";
        html += "    height: 100%;\n";
        html += " }\n";
        html += "</style>\n";
        html += "</head>\n";
        html += "<body>\n";
        html += "<br><br><br></body></html>";
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Single entry point after links resolve or change. Web mode hides the native views and builds
     * the HTML page; native mode builds a player only when none exists, so callers release the old
     * one first to load a different stream.
     */
    private void updatePlayer() {
        if (playState.useWebPlayer) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();
            return;
        } else {
            webView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castControlView.setVisibility(View.GONE);
            if (playState.hasQualities) {
                qualityButton.setAlpha(1.0f);
                qualityButton.setEnabled(true);
                qualityButton.setText(AppConfig.selectedQuality + "p");
            } else {
                qualityButton.setAlpha(0.3f);
                qualityButton.setEnabled(false);
                qualityButton.setText("---p");
            }
            if (currentPlayer == null) {
                if (streamInfo == null) streamInfo = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
                // With no resolved URL, the referer itself is tried as the media URL.
                if (AppConfig.isNullOrEmpty(playState.url)) {
                    playState.url = playState.referer;
                }
                // The subtitle track is labelled with the lower-cased source name and selected by
                // default.
                if (!AppConfig.isNullOrEmpty(playState.subtitleUrl)) {
                    MediaItem.Subtitle subTitle = new MediaItem.Subtitle(Uri.parse(playState.subtitleUrl), playState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
                    mediaItem = new MediaItem.Builder().setUri(playState.url).setSubtitles(Collections.singletonList(subTitle)).build();
                } else {
                    mediaItem = MediaItem.fromUri(playState.url);
                }
                // Initialize the player
                exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory())).setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build()).build();
                // The player above uses default buffer sizes except bufferForPlaybackMs, the saved
                // seconds times 1000, so 15 s waits for 15000 ms of media before starting; its
                // requests carry the referer and user agent from buildDataSourceFactory.
                exoPlayer.setMediaItem(mediaItem);
                exoPlayer.addListener(this);
                exoPlayer.setPlayWhenReady(autoPlay);
                playerView.setPlayer(exoPlayer);
                try {
                    // A fresh cast player is made per build; its session listener moves playback
                    // between receiver and device as sessions start and end. If creation fails,
                    // only local playback remains.
                    castPlayer = new CastPlayer(castContext);
                    castPlayer.addListener(this);
                    castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                        @Override
                        public void onCastSessionAvailable() {
                            switchPlayer(castPlayer);
                        }

                        @Override
                        public void onCastSessionUnavailable() {
                            if (exoPlayer != null) {
                                switchPlayer(exoPlayer);
                            }
                        }
                    });
                    castControlView.setPlayer(castPlayer);
                } catch (Throwable ed) {
                    ed.printStackTrace();
                }
                // Starts on the receiver if a session already exists, otherwise locally.
                boolean isCastSessionAvailable = (castPlayer != null) && castPlayer.isCastSessionAvailable();
                String msg = "isCastSessionAvailable: " + isCastSessionAvailable;
                switchPlayer(isCastSessionAvailable ? castPlayer : exoPlayer);
            }
        }
    }

    /**
     * Called from a worker thread; the URL is captured here and playUrl runs on the UI thread.
     */
    private void playCurrentSource(long seekPosition) {
        String videoURL = playState.url;
        runOnUiThread(() -> playUrl(videoURL, seekPosition));
    }

    /**
     * Moves to the next entry of the stored link list; runs on a worker thread from onPlayerError
     * and posts updatePlayer back to the UI thread.
     */
    private void loadNextSource() {
        playState = AppConfig.getInstance().resolveStreamAt(streamInfo.links, playState.index + 1);
        runOnUiThread(() -> updatePlayer());
    }

    /**
     * Shows an ad now and reschedules itself every adInterval; removing the pending callback first
     * keeps one schedule alive when loadEpisode calls it again.
     */
    private void scheduleAd() {
        if (!AppConfig.adsRemoved) {
            handler.removeCallbacks(adRunnable);
            AppConfig.getInstance().showAd(Episode.this);
            handler.postDelayed(adRunnable, AppConfig.adInterval);
        }
    }

    /**
     * Dialog listing the series' episodes, preferring the repository copy, scrolled to the current
     * one; tapping a row loads that episode and closes the dialog.
     */
    private void showEpisodeList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.list_episodes, null);
        builder.setView(view);
        TextView txtAnime = view.findViewById(R.id.txtAnime);
        RecyclerView lstEpisodes = view.findViewById(R.id.lstDetail);
        txtAnime.setText(anime.title);
        AnimeItem info = AnimeRepository.find(anime.title);
        if (info == null) info = anime;
        EpisodeListAdapter5 adapter = new EpisodeListAdapter5(Episode.this, info, episodeIndex);
        adapter.horizontal = false;
        lstEpisodes.setAdapter(adapter);
        lstEpisodes.setLayoutManager(new LinearLayoutManager(this));
        lstEpisodes.addItemDecoration(new DividerDecoration(this, 0));
        lstEpisodes.addItemDecoration(new SpacingDecoration(2));
        lstEpisodes.smoothScrollToPosition(episodeIndex);
        AlertDialog dialog = builder.create();
        lstEpisodes.addOnItemTouchListener(new ItemClickListener(this, (v, position) -> onEpisodeSelected(dialog, v, position)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The row position becomes the new episodeIndex, after the old player is saved and released;
     * errors are logged and the dialog still closes.
     */
    private void onEpisodeSelected(AlertDialog dialog, View v, int position) {
        try {
            savePositionAndRelease();
            resetPlaybackPosition();
            episodeIndex = position;
            loadEpisode();
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * Builds a cast media item with artwork, episode name and series title plus optional
     * subtitles, loads it at seekPosition and opens the cast dialog; any failure shows an error
     * whose Close ends the session and returns to local playback.
     */
    private void playUrl(String urlString, long seekPosition) {
        try {
            int type = Util.inferContentType(urlString);
            switch (type) {
                case C.TYPE_DASH:
                    mimeType = MimeTypes.APPLICATION_MPD;
                    break;
                case C.TYPE_SS:
                    mimeType = MimeTypes.APPLICATION_SS;
                    break;
                case C.TYPE_HLS:
                    mimeType = MimeTypes.APPLICATION_M3U8;
                    break;
                default:
                    mimeType = MimeTypes.VIDEO_MP4;
                    break;
            }
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();
            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(urlString)
                    .setMediaMetadata(metadata)
                    .setMimeType(mimeType);
            if (!AppConfig.isNullOrEmpty(playState.subtitleUrl)) {
                builder.setSubtitles(Collections.singletonList(
                        new MediaItem.Subtitle(Uri.parse(playState.subtitleUrl), playState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)));
            }
            mediaItem = builder.build();
            castPlayer.setMediaItem(mediaItem, seekPosition);
            progressBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        } catch (Throwable ed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Episode.this);
            builder.setTitle("Error");
            builder.setMessage(ed.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> endCastSession(dialog, which));
            builder.show();
        }
    }

    /**
     * Called by the next button; index 0 is the newest episode, where nothing happens and
     * loadEpisode disables that button.
     */
    private void playPrevEpisode() {
        if (episodeIndex > 0) {
            savePositionAndRelease();
            resetPlaybackPosition();
            episodeIndex--;
            loadEpisode();
        }
    }

    /**
     * Called by the previous button; loadEpisode disables that button at the last index.
     */
    private void playNextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            savePositionAndRelease();
            resetPlaybackPosition();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Central episode switch; callers release the old player first. The series is resolved before
     * the buttons are set, and the load task starts only after the episode is marked watched and
     * saved.
     */
    private void loadEpisode() {
        if (anime == null) anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        scheduleAd();
        prevButton.setEnabled(true);
        prevButton.setAlpha(1.0f);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        // Index 0 is the newest episode, so next is off there; the last index is the oldest, so
        // previous is off there.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
        if (episodeIndex >= (anime.episodes.size() - 1)) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }
        progressBar.setVisibility(View.VISIBLE);
        // Drops the series title, then everything up to the last occurrence of the localized
        // episode label while keeping the label; a leftover of at most 5 characters, such as 12,
        // gets the label put in front.
        String epName = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim().replaceAll(".*" + AppConfig.getString(R.string.value_episode_num), AppConfig.getString(R.string.value_episode_num)).trim();
        if (epName.length() <= 5) epName = AppConfig.getString(R.string.value_episode_num) + " " + epName;
        episodeNameView.setText(epName);
        AppConfig.getInstance().onEpisodeOpened(Episode.this);
        AnimeItem info = AnimeRepository.find(anime.title);
        if (info == null) {
            info = anime;
        }
        // Reuses the stored source at sourceIndex if the episode has one; null makes the load task
        // look for links.
        if (info.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            streamInfo = info.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else {
            streamInfo = null;
        }
        info.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(info);
        // Auto-clean runs on its own thread and works on anime, so anime is switched to the saved
        // copy first.
        if (AppConfig.getInstance().isAutoCleanEnabled(Episode.this)) {
            anime = info;
            // delete older files
            final Thread thread = new Thread(() -> cleanupCacheAndSave());
            thread.start();
        }
        // Remembers the last opened episode title under the series title.
        SharedPreferences prefs = getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();
        // The counter counts from the oldest: with 12 episodes, index 0 shows 12/12 and index 11
        // shows 1/12.
        episodeButton.setText((anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // Only one load task runs; the previous one is cancelled so its result cannot overwrite
        // this episode.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new EpisodeLoadTask(Episode.this);
        loadTask.executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
        showControls();
        // Controls are shown and hide again after controlsHideDelay.
        handler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    /**
     * Returns a new DataSource factory.
     */
    @NonNull
    private DefaultDataSourceFactory buildDataSourceFactory() {
        // Every HTTP request carries the stream's referer and a user agent chosen for its URL;
        // redirects between http and https are followed.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", playState.referer);
        headers.put("User-Agent", AppConfig.getUserAgent(playState.url));
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setDefaultRequestProperties(headers);
        return new DefaultDataSourceFactory(
                this, httpDataSourceFactory);
    }

    /**
     * Prepares for a new stream: play as soon as ready, with the position unset so switchPlayer
     * starts at the default position.
     */
    private void resetPlaybackPosition() {
        autoPlay = true;
        position = C.TIME_UNSET;
    }

    /**
     * Saves duration and resume position into streamInfo and the repository, then releases both
     * players. A missing stream or player throws into the catch, which skips the save but not the
     * release, so this can be called with nothing playing.
     */
    private void savePositionAndRelease() {
        try {
            streamInfo.duration = currentPlayer.getDuration();
            streamInfo.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeItem info = AnimeRepository.find(anime.title);
            if (info == null) {
                info = anime;
            }
            if (episodeIndex < info.episodes.size()) {
                info.episodes.get(episodeIndex).watched = true;
                info.episodes.get(episodeIndex).duration = AppConfig.formatDuration(streamInfo.duration);
                info.episodes.get(episodeIndex).sources.set(sourceIndex, streamInfo);
                AnimeRepository.save(info);
            }
            savePlayerState();
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
        // The view is detached before the player is stopped and released.
        if (exoPlayer != null) {
            playerView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
            mediaItem = null;
        }
        if (castPlayer != null) {
            castControlView.setPlayer(null);
            castPlayer.removeListener(this);
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
        }
        currentPlayer = null;
    }

    /**
     * Moves playback between the local and cast player, carrying window, position and
     * play-when-ready over from the outgoing player, or from the saved fields when none was
     * active. An ended player restarts at window 0 from the saved position.
     */
    private void switchPlayer(Player newPlayer) {
        if (currentPlayer == newPlayer) {
            return;
        }
        // View management.
        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else /* castPlayer */ {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }
        // Player state management.
        long playbackPositionMs = position;
        boolean playWhenReady = autoPlay;
        int windowIndex = 0;
        if (currentPlayer != null) {
            int playbackState = currentPlayer.getPlaybackState();
            if (playbackState != Player.STATE_ENDED) {
                playbackPositionMs = currentPlayer.getCurrentPosition();
                playWhenReady = currentPlayer.getPlayWhenReady();
                windowIndex = currentPlayer.getCurrentWindowIndex();
            } else {
                windowIndex = 0;
            }
            currentPlayer.stop();
        }
        currentPlayer = newPlayer;
        // Media queue management.
        if (currentPlayer == exoPlayer) {
            // Here windowIndex is 0 or a real index from the outgoing player; C.INDEX_UNSET would
            // skip the seek.
            boolean canSeek = false;
            if (windowIndex != C.INDEX_UNSET) {
                canSeek = true;
            }
            exoPlayer.prepare();
            if (canSeek) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }
        // Playback transition.
        if (windowIndex != C.INDEX_UNSET) {
            seekAndPlay(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    /**
     * A cast player with an empty timeline has nothing loaded, so the current stream is sent to
     * the receiver at the position; otherwise the player just seeks and applies play-when-ready.
     */
    private void seekAndPlay(int windowIndex, long playbackPositionMs, boolean playWhenReady) {
        if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
            final Thread thread = new Thread(() -> playCurrentSource(playbackPositionMs));
            thread.start();
        } else {
            currentPlayer.seekTo(windowIndex, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Saves the chosen height globally, releases the player and reruns the load task so the stream
     * is resolved again with the new selection.
     */
    private void onQualitySelected(DialogInterface dlg, int item) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[item];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String quality = AppConfig.selectedQuality + "p";
        qualityButton.setText(quality);
        savePositionAndRelease();
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new EpisodeLoadTask(Episode.this);
        loadTask.executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * Maps dialog rows 0 to 5 to 0, 5, 10, 15, 20 and 30 seconds; the player is rebuilt so the new
     * bufferForPlaybackMs takes effect.
     */
    private void onBufferSelected(DialogInterface dlg, int item) {
        int buffer = 15;
        switch (item) {
            case 0:
                buffer = 0;
                break;
            case 1:
                buffer = 5;
                break;
            case 2:
                buffer = 10;
                break;
            case 3:
                buffer = 15;
                break;
            case 4:
                buffer = 20;
                break;
            case 5:
                buffer = 30;
                break;
        }
        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), buffer);
        bufferButton.setText(String.valueOf(buffer));
        savePositionAndRelease();
        updatePlayer();
    }

    /**
     * Runs on a worker thread. Deletes the downloaded file of each watched episode other than the
     * current one, records the remaining folder size on the series, then clears progress, byte
     * counts and stored sources of those episodes and saves the series.
     */
    private void cleanupCacheAndSave() {
        try {
            for (Episode2 part : anime.episodes) {
                if ((part.watched) && (!part.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))) {
                    String outputPath = AppConfig.storePath + "/" + anime.title + "/" + part.title + ".mp4";
                    // Keep only word characters, Cyrillic letters, digits and path symbols
                    outputPath = outputPath.replaceAll("[^\\w/а-яА-Я0-9_/.-]+", "");
                    File outputFile = new File(outputPath);
                    try {
                        FileUtils.delete(outputFile);
                    } catch (Throwable ed) {
                        ed.printStackTrace();
                    }
                }
            }
            // Formatted size of the whole series folder after deletion; stays empty if measuring
            // fails.
            String downloadSize = "";
            try {
                String outputPath = AppConfig.storePath + "/" + anime.title;
                // Keep only word characters, Cyrillic letters, digits and path symbols
                outputPath = outputPath.replaceAll("[^\\w/а-яА-Я0-9_/.-]+", "");
                File outputFile = new File(outputPath);
                long fileSize = 0;
                if (outputFile.exists())
                    fileSize = FileUtils.getSize(outputFile);
                downloadSize = FileUtils.formatSize(fileSize);
            } catch (Throwable ed) {
                ed.printStackTrace();
            }
            AppConfig.getInstance().updateItem(anime);
            for (Episode2 part : anime.episodes) {
                if ((part.watched) && (!part.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))) {
                    part.progress = 0;
                    part.downloadedBytes = 0;
                    part.sources.clear();
                }
            }
            anime.cacheSize = downloadSize;
            AnimeRepository.save(anime);
        } catch (Throwable ed) {
            ed.printStackTrace();
        }
    }

    /**
     * Ends the cast session and stops the receiver with a reset, then returns playback to the
     * local player if one exists.
     */
    private void endCastSession(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) castPlayer.stop(true);
        if (exoPlayer != null) {
            switchPlayer(exoPlayer);
        }
    }

    /**
     * Same steps, reached from the cast error dialog in onPlayerError.
     */
    private void endCastSessionOnError(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) castPlayer.stop(true);
        if (exoPlayer != null) {
            switchPlayer(exoPlayer);
        }

    }
}
