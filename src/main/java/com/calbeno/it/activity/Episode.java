/*
 * Plays one episode of a stored anime series in a full-screen activity, using a local ExoPlayer, a
 * Cast receiver or an embedded web page. loadEpisode updates the buttons and title and marks the
 * episode watched. It then runs LoadEpisodeTask, which finds a local file or fetches and checks
 * source links on a worker thread, and passes the resolved StreamInfo to refreshPlayerUi.
 * refreshPlayerUi either builds both players and lets switchPlayer pick one, or loads the web
 * page, whose intercepted media requests switch playback back to the native player. Playback
 * errors step to the next source, then to the web page. releasePlayers must run before any reload
 * so that position, duration and sources are written to AnimeRepository under the old episode
 * index.
 */
package com.calbeno.it.activity;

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

import com.calbeno.MyWebView;
import com.calbeno.MyWebViewClient;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.ButtonTouchListener;
import com.calbeno.DividerDecoration;
import com.calbeno.FullscreenChromeClient;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.StreamInfo;
import com.calbeno.it.common.BackgroundServiceHelper;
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
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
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
import app.settings.AnimeItem.EpisodeSources;
import app.settings.EpisodeListAdapter3;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Loads the sources for one episode off the UI thread. The constructor copies the activity's
     * anime, sources, StreamInfo and indexes, so the task works on that snapshot. It holds the
     * activity only weakly, and onPostExecute writes results back only while the activity still
     * exists.
     */
    private static class LoadEpisodeTask extends AsyncTask<String, Void, EpisodeSources> {

        private WeakReference<Episode> activityRef;

        int episodeIndex;
        int sourceIndex;

        /**
         * Cleared when the sources came from the sync service, so they are not uploaded again. It
         * is set back to true whenever the background helper fetches the sources.
         */
        boolean shouldSave = true;

        private AnimeItem anime;
        /**
         * Starts as the activity's currentSource. It is then replaced by synced or fetched lists,
         * or emptied when a link is found dead.
         */
        private EpisodeSources cachedSource;
        /**
         * Starts as the same StreamInfo object the activity holds. doInBackground may replace it
         * with the one resolveStream returns.
         */
        private StreamInfo episodeState;

        /**
         * Runs on the UI thread before the worker starts. The StreamInfo is shared with the
         * activity, so resetting it here clears the old stream's URL, referer and flags for both
         * at once.
         */
        @Override
        protected void onPreExecute() {
            episodeState.url = "";
            episodeState.referer = "";
            episodeState.useWebPlayer = false;
            episodeState.hasQualities = false;
        }

        @Override
        protected EpisodeSources doInBackground(String... url) {

            // Load sources from the external service
            if(cachedSource==null || cachedSource.links.size()==0) {

                try {
                    // Used only when no cached links exist and sync is on. Titles and URL are
                    // encoded into searchFormat with a 20000 ms timeout. The reply is kept only if
                    // it parses to at least one link. Any exception is printed and the task goes
                    // on with the local-file and fetch paths below.
                    if (AppConfig.syncEnabled) {
                        String animeName = AppConfig.encode(anime.title);
                        String animeEpisode = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String animeUrl = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        String jsonGetUrl = String.format(AppConfig.searchFormat, "AnimeItalian", animeName, animeEpisode, animeUrl);

                        String externalSourcesJson = AppConfig.fetchText(jsonGetUrl, 20000);
                        if (externalSourcesJson != null && !externalSourcesJson.isEmpty()) {

                            EpisodeSources episodeSources = AnimeRepository.parseSources(externalSourcesJson);
                            if (episodeSources != null && episodeSources.links.size() > 0) {
                                // Synced sources need no upload, so onPostExecute skips sending
                                // them back.
                                shouldSave = false;
                                cachedSource = episodeSources;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // A locally stored file is played directly
            String internalSourceFile = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            episodeState.url = AppConfig.findLocalFile(internalSourceFile, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(episodeState.url)) {
                return cachedSource != null ? cachedSource : new EpisodeSources();
            }

            // drop the cached sources if one of them is no longer valid
            if(cachedSource != null) {
                // One dead link empties the whole cached list, which makes the block below fetch
                // fresh sources.
                boolean forceUpdate = false;
                if(cachedSource.links.size() >0) {
                    for(String source : cachedSource.links) {
                        String tokenForSite = "";
                        // A link may carry a site token as "token->url". For "abc->X", "X" is
                        // probed with token "abc". Links without the arrow are probed with an
                        // empty token.
                        if (source.contains("->")) {
                            String[] sourceSplit = source.split("->");
                            tokenForSite = sourceSplit[0];
                            source = sourceSplit[1];
                        }
                        if(!AppConfig.isLinkAlive(source, tokenForSite))
                        {
                            forceUpdate = true;
                            break;
                        }
                    }
                }

                if (forceUpdate) {
                    cachedSource.links.clear();
                }
            }

            // Reached when there was no cache, the sync gave nothing, or a dead link emptied the
            // list. The stored source at sourceIndex is passed as a hint when the episode has one,
            // otherwise null.
            if(cachedSource==null || cachedSource.links.size()==0)
            {
                shouldSave = true;

                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {

                    cachedSource = BackgroundServiceHelper.getInstance().fetchSources(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url, anime.url);
                }
                else
                {
                    cachedSource = BackgroundServiceHelper.getInstance().fetchSources(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url, anime.url);
                }
            }

            // Picks the stream from the links only when no local file was found. If cachedSource
            // is still null, StreamInfo keeps the values cleared in onPreExecute.
            if (AppConfig.isNullOrEmpty(episodeState.url)) {
                if (cachedSource != null) {
                    episodeState = AppConfig.getInstance().resolveStream(cachedSource.links);
                }
            }

            return cachedSource;
        }

        /**
         * Runs on the UI thread. AsyncTask does not call it after cancel, so an older task
         * replaced by createLoadTask cannot overwrite newer state.
         */
        @Override
        protected void onPostExecute(EpisodeSources episodeSources) {
            if (cachedSource == null) {
                cachedSource = episodeSources;
            } else {
                cachedSource.links = episodeSources.links;
                cachedSource.position = episodeSources.position;
                cachedSource.extras = episodeSources.extras;
                cachedSource.duration = episodeSources.duration;
            }

            // Re-reads the stored anime so changes saved since the snapshot are kept, falling back
            // to the snapshot if none is stored.
            AnimeItem anime2 = AnimeRepository.find(anime.title);
            if (anime2 == null) {
                anime2 = anime;
            }

            if (episodeIndex < anime2.episodes.size()) {

                // Stores the sources at sourceIndex, appending when the list is shorter. For
                // example, with an empty list and sourceIndex 0 the sources are added as the first
                // entry.
                if (anime2.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    anime2.episodes.get(episodeIndex).sources.set(sourceIndex, cachedSource);
                } else {
                    anime2.episodes.get(episodeIndex).sources.add(cachedSource);
                }
                AnimeRepository.save(anime2);
                anime = anime2;

                // Save episode sources
                if (shouldSave) {
                    if (AppConfig.syncEnabled) {
                        if (!episodeSources.links.isEmpty()) {
                            // Builds the upload label from the episode title. With anime "Foo" and
                            // episode "Foo Episodio 12", removing the title leaves " Episodio 12".
                            // Each run of characters other than digits, dots and commas becomes
                            // "_", which gives "_12".
                            String animeEpisode = anime.episodes.get(episodeIndex).title.replace(anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                            String episodeSource = AnimeRepository.serializeSources(cachedSource);
                            AppConfig.uploadSources("AnimeItalian", anime.title, animeEpisode, episodeSource);
                        }
                    }
                }
            }

            // If the activity has been collected, the results are only persisted. Otherwise its
            // fields are replaced and the player UI is rebuilt from them.
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().currentSource = cachedSource;
                activityRef.get().episodeState = episodeState;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().refreshPlayerUi();
            }
        }

        /**
         * Called from createLoadTask with the live activity, so get() is not null while the fields
         * are copied.
         */
        private LoadEpisodeTask(Episode activity) {
            activityRef = new WeakReference<>(activity);
            anime = activityRef.get().anime;
            cachedSource = activityRef.get().currentSource;
            episodeState = activityRef.get().episodeState;
            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }
    }

    /**
     * Null after the process is recreated. restoreSavedState or the intent's "AnimeName" extra
     * fills it in that case.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    /**
     * Sources for the current episode at sourceIndex. releasePlayers writes position and duration
     * into it in milliseconds, and onPlaybackStateChanged reads the position once to resume.
     */
    private EpisodeSources currentSource;

    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Points at exoPlayer, at castPlayer, or is null between release and rebuild. Listener
     * callbacks compare against it to know which player reported.
     */
    private Player currentPlayer;
    private MyWebView webView;
    private CastPlayer castPlayer;
    private CastContext castContext;
    /**
     * Kept in a field so that onDestroy removes the same listener instance that initViews added.
     */
    private final CastStateListener castStateListener = this::onCastStateChanged;

    /**
     * Play-when-ready flag and start position (ms, or C.TIME_UNSET) that switchPlayer uses when
     * there is no previous player. Both are saved across activity recreation.
     */
    private boolean autoPlay = false;
    private long seekPosition = 0;

    private LinearLayout toolbar;
    private MediaRouteButton castButton;
    private ImageButton backButton;

    private TextView titleView;
    private Button episodeButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton lockButton;
    private Button bufferButton;
    private Button qualityButton;

    /**
     * Delay in milliseconds before the controls hide themselves, 10 s.
     */
    private int controlsHideDelay = 10000;
    private Handler handler = new Handler();
    private boolean controlsVisible = false;
    /**
     * Index into anime.episodes. The counter on episodeButton shows size minus this index, so
     * index 0 is the highest episode number.
     */
    private int episodeIndex = 0;
    private int sourceIndex = 0;

    private ProgressBar progressBar;

    /**
     * Shared with LoadEpisodeTask, which clears it and may replace it with a newly resolved
     * stream.
     */
    private StreamInfo episodeState = new StreamInfo();

    /**
     * Written by both playMedia and loadWebPlayer, so it holds whichever MIME type was inferred
     * last.
     */
    private String mimeType;
    private MediaItem mediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // setTheme must run before super.onCreate so the spherical player theme applies to the
        // inflated views.
        String stereoMode = intent.getStringExtra("spherical_stereo_mode");
        if (stereoMode != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }

        super.onCreate(savedInstanceState);

        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        // hide the title bar
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // If the static source name is lost, it is read back from the "RootInfo" preferences and
        // lowercased. It is the empty string when nothing was stored.
        if(AppConfig.animeSource==null) {
            SharedPreferences sharedPref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String animeSource = sharedPref.getString("ANIME-SOURCE", "");
            animeSource = animeSource.toLowerCase();
            AppConfig.initSource(getApplicationContext(), animeSource);
            AppConfig.animeSource = animeSource;
        }

        // anime preferences
        AppConfig.infoPrefsName = "AnimeItalianInfo";
        AppConfig.prefsName = "AnimeItalian_preferences";

        // clear pending background tasks
        ((ThreadPoolExecutor)AppConfig.executor).getQueue().clear();

        setContentView(R.layout.act_episode);

        // Start Slidr
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        // A left-edge swipe closes the activity. It starts only within the outer 10% of the width
        // and completes past 25% of the width or above 2400 in velocity. The black scrim fades
        // from 0.8 to 0 alpha as the page slides.
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity((float)1.0);
        builder.setScrimColor(Color.BLACK);
        builder.setScrimStartAlpha((float)0.8);
        builder.setScrimEndAlpha((float)0.0);
        builder.setVelocityThreshold((float)2400.0);
        builder.setDistanceThreshold((float)0.25);
        builder.setEdgeOnly(true);
        builder.setEdgeSize((float)0.1);

        Slidr.attach(this, builder.build().toSlidrConfig());

        // Initialize all view
        initViews(savedInstanceState);

        // Restore state Activity
        if (anime == null)
            restoreSavedState(savedInstanceState);

        // A saved index takes priority over the intent extra, so rotation keeps the episode the
        // user moved to. It defaults to 0.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);

        // Load episode view
        loadEpisode();
    }

    /**
     * Restores anime and the static AppConfig paths and flags from the bundle written by
     * onSaveInstanceState. With a null bundle nothing changes, and loadEpisode later falls back to
     * the intent's anime name.
     */
    public void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null)
                anime = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Binds the toolbar, side buttons, player views and web view, and wires their listeners. It
     * runs once, from onCreate.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState) {

        toolbar = findViewById(R.id.layoutToolbar);
        castButton = findViewById(R.id.btnCast);
        lockButton = findViewById(R.id.btnLock);

        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = findViewById(R.id.btnQuality);

        titleView = findViewById(R.id.txtEpisodeName);

        backButton = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        episodeButton = findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);

        // Buffer and quality buttons start hidden
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        // CastContext.getSharedInstance can throw. In that case the button is dimmed and disabled,
        // and castContext stays null.
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        try {
            // Cast
            castContext = CastContext.getSharedInstance(this);

            // Update CastButton State
            if (castContext.getCastState() != com.google.android.gms.cast.framework.CastState.NO_DEVICES_AVAILABLE) {
                castButton.setAlpha((float)0.8);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha((float)0.3);
                castButton.setEnabled(false);
            }

            castContext.addCastStateListener(castStateListener);
        }
        catch (RuntimeException ex) {
            castButton.setAlpha((float) 0.3);
            castButton.setEnabled(false);
            ex.printStackTrace();
        }

        // menu back button color
        Drawable backButtonImage = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue value = new TypedValue();

        theme.resolveAttribute(R.attr.menuColor, value, true);
        backButtonImage.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);

        backButton.setImageDrawable(backButtonImage);

        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(this::onBackClicked);

        // Buffer
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));

        // Quality
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha((float)0.3);

        // Set orientation locked?
        int myOr = AppConfig.getInstance().getOrientation(this);
        // The lock icon is shown only when the stored orientation is one of the two locked sensor
        // values. Any other value, including plain sensor, shows it unlocked.
        if (myOr == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || myOr == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.lock_icon);
        }
        else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }

        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(this::onPreviousClicked);


        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(this::onNextClicked);

        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(this::onEpisodeListClicked);


        // The visibility listener keeps the custom controls in step with the player's own
        // controller. Focus lets the view receive key events.
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castControlView = findViewById(R.id.cast_player_view);
        // After recreation, the saved play flag and position are reused. On a fresh start the
        // flags are reset so the first player autoplays from its default position.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            seekPosition = savedInstanceState.getLong("position");
        }
        else
            resetPlaybackFlags();

        // RootView
        findViewById(R.id.root).setOnClickListener(this::onRootClicked);

        // WebView
        webView = (MyWebView) findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(Color.TRANSPARENT);

        final WebSettings webSettings = webView.getSettings();
        // The embedded player pages need JavaScript, DOM storage and autoplay without a user
        // gesture. Pages loaded from file URLs cannot read other files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        // Mixed content mode and third-party cookies can be set only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Replaced by the intercepting client each time loadWebPlayer runs.
        webView.setWebViewClient(new MyWebViewClient());
        // FullscreenChromeClient is given videoLayout to host video that a page shows full screen.
        webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout)findViewById(R.id.videoLayout), webView));

        // The touch listener returns false, so the page still receives every touch it toggles the
        // controls for.
        webView.setOnTouchListener(this::onWebViewTouch);

        // Starts with a transparent empty page, so nothing shows until a web player is loaded.
        loadBlankPage();
    }

    private void onBackClicked(View v) {
        // finishAndRemoveTask also removes the task from recents. It exists only from API 21, so
        // older devices just finish.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            this.finish();
        }
    }

    /**
     * The counter puts the highest episode number at index 0. So "previous" moves to a higher
     * index through playNextEpisode, and "next" moves to a lower one.
     */
    private void onPreviousClicked(View v) {
        playNextEpisode();
    }
    private void onNextClicked(View v) {
        playPreviousEpisode();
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
    /**
     * Reacts only to ACTION_DOWN, so one tap toggles once. Returning false passes the event on to
     * the WebView.
     */
    private boolean onWebViewTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!controlsVisible) {
                    showControls();
                } else {
                    hideControls();
                }
                break;
        }
        return false;
    }
    /**
     * releasePlayers runs while episodeIndex still points at the old episode, so its progress is
     * saved there before the index changes. The dialog is dismissed even if loading threw.
     */
    private void onEpisodeSelected(AlertDialog dialog, View child, int position) {
        try {

            // Release players
            releasePlayers();

            // Release flags
            resetPlaybackFlags();

            episodeIndex = position;

            loadEpisode();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * Runs on a worker thread. It deletes the stored files of watched episodes other than the
     * current one, then records the folder size of what remains.
     */
    private void cleanupDownloads() {

        try {

            // Runs on its own thread, started by loadEpisode. The current episode is matched by
            // title, ignoring case, and kept.
            for (AnimeItem.Episode2 episode2 : anime.episodes) {
                if (!episode2.watched)
                    continue;

                if (!episode2.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    // The path is cleaned by removing every character that is not a word
                    // character, Cyrillic letter, digit, "_", "/", "." or "-". For example, a
                    // title "Foo: Bar" maps to "FooBar.mp4".
                    String filePathPath = (AppConfig.storePath + "/" + anime.title + "/" + episode2.title + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File fileOrDirectory = new File(filePathPath);
                    try {
                        FileUtils.delete(fileOrDirectory);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Formats the size of what is left in the anime's folder, or 0 when the folder is
            // missing. It stays "" if measuring throws.
            String occupedSize = "";
            String filePath = AppConfig.storePath + "/" + anime.title;
            try {
                filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File fileOrDirectory = new File(filePath);
                long cacheSize = fileOrDirectory.exists() ? FileUtils.getSize(fileOrDirectory) : 0L;
                occupedSize = FileUtils.formatSize(cacheSize);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // updateItem receives the anime before the per-episode reset below is applied.
            AppConfig.getInstance().updateItem(anime);

            // Clears progress, downloaded bytes and sources of the episodes whose files were
            // deleted, so they are fetched again when next played.
            for (AnimeItem.Episode2 episode2 : anime.episodes) {
                if (!episode2.watched)
                    continue;
                if (episode2.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                episode2.progress = 0;
                episode2.downloadedBytes = 0;
                episode2.sources.clear();
            }
            anime.cacheSize = occupedSize;

            AnimeRepository.save(anime);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No devices dims and disables the button. Devices that are not connected enable it at 0.8
     * alpha. Any other state (a session connecting or connected) pauses the local player and shows
     * the button fully opaque.
     */
    private void onCastStateChanged(int newState) {
        if (newState == com.google.android.gms.cast.framework.CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha((float)0.3);
            castButton.setEnabled(false);
        } else if (newState == com.google.android.gms.cast.framework.CastState.NOT_CONNECTED) {
            castButton.setAlpha((float)0.8);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha((float)1.0);
            castButton.setEnabled(true);
        }
    }

    private void onHideControlsTimeout() {
        hideControls();
    }

    /**
     * Reposts itself through scheduleAutoSave, which keeps the timer going every adInterval.
     */
    private void onAutoSaveTimeout() {
        scheduleAutoSave();
    }

    /**
     * Ends the Cast session, stops the cast player and returns to the local player if one exists.
     */
    private void onCastSessionDismissed(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Loads the current stream onto the Cast player at playbackPosition. The MIME type comes from
     * the URL's extension: ".m3u8" gives HLS and "application/x-mpegURL", and anything not
     * recognised gives "video/mp4". It then hides the spinner and opens the route dialog. Any
     * failure shows a dialog whose Close button ends the session.
     */
    private void playMedia(String url, long playbackPosition) {

        try {
            int type = Util.inferContentType(url);
            switch (type) {
                case C.TYPE_DASH:
                    mimeType = "application/dash+xml";
                    break;
                case C.TYPE_SS:
                    mimeType = "application/vnd.ms-sstr+xml";
                    break;
                case C.TYPE_HLS:
                    mimeType = "application/x-mpegURL";
                    break;
                default:
                    mimeType = "video/mp4";
            }

            MediaMetadata movieMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(titleView.getText())
                    .setAlbumTitle(anime.title)
                    .build();

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(movieMetadata)
                    .setMimeType(mimeType);

            // The subtitle's language is the lowercased source name, so AppConfig.animeSource must
            // not be null here.
            if(!AppConfig.isNullOrEmpty(episodeState.subtitleUrl)) {
                builder.setSubtitles(
                        Collections.singletonList(
                                new MediaItem.Subtitle(Uri.parse(episodeState.subtitleUrl), episodeState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT)
                        )
                );
            }

            mediaItem = builder.build();
            castPlayer.setMediaItem(mediaItem, playbackPosition);
            progressBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        } catch (Throwable ex) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage(ex.getMessage());
            alert.setNegativeButton("Close", this::onCastSessionDismissed);
            alert.show();
        }

    }

    private void onPlayerErrorDismissed(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Runs on a worker thread started by onPlayerError. It resolves the link after the current
     * one; for example, index 1 tries index 2. The UI refresh runs on the UI thread, where
     * currentPlayer is null after release, so new players are built.
     */
    private void loadNextSource() {

        episodeState = AppConfig.getInstance().resolveStreamAt(currentSource.links, episodeState.index + 1);
        runOnUiThread(this::refreshPlayerUi);

    }
    /**
     * Called from a worker thread by restorePlayback. It reads the URL now and moves back to the
     * UI thread, where playMedia uses the players and views.
     */
    private void playOnCast(long playbackPosition) {
        String url = episodeState.url;

        runOnUiThread(() -> playMedia(url, playbackPosition));
    }

    /**
     * Shows the episode list in a dialog, built from the stored anime when one exists so watched
     * flags are current. It scrolls to episodeIndex. Tapping a row goes through onEpisodeSelected,
     * which saves progress and loads that episode.
     */
    private void showEpisodeList() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_episodes, null);
        alert.setView(dialogView);

        TextView txtAnime = dialogView.findViewById(R.id.txtAnime);
        RecyclerView recyclerView = dialogView.findViewById(R.id.lstDetail);

        txtAnime.setText(anime.title);
        AnimeItem storedAnime = AnimeRepository.find(anime.title);
        EpisodeListAdapter3 eid = new EpisodeListAdapter3(this, storedAnime != null ? storedAnime : anime, episodeIndex);
        eid.selectable = false;
        recyclerView.setAdapter(eid);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.HORIZONTAL));
        int spacingInPixels = 2;
        recyclerView.addItemDecoration(new SpacingDecoration(spacingInPixels));
        recyclerView.smoothScrollToPosition(episodeIndex);

        AlertDialog dialog = alert.create();

        // Item click
        recyclerView.addOnItemTouchListener(new ItemClickListener(this, (view, position) -> onEpisodeSelected(dialog, view, position)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Only when ads are not removed: it calls showAd and posts itself again after adInterval. It
     * removes any pending post first, so only one timer is pending at a time.
     */
    private void scheduleAutoSave() {

        if (!AppConfig.adsRemoved) {
            handler.removeCallbacks(autoSaveRunnable);
            AppConfig.getInstance().showAd(this);
            handler.postDelayed(autoSaveRunnable, AppConfig.adInterval);
        }
    }

    private Runnable hideControlsRunnable = () -> onHideControlsTimeout();
    private Runnable autoSaveRunnable = () -> onAutoSaveTimeout();
    private LoadEpisodeTask loadTask;

    /**
     * Cancels the previous task with interruption. AsyncTask then skips that task's onPostExecute,
     * so only the latest task writes back to the activity.
     */
    private LoadEpisodeTask createLoadTask() {
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadEpisodeTask(this);
        return loadTask;
    }

    /**
     * Needs anime to be resolvable, from memory or the intent's "AnimeName", and episodeIndex
     * within the episode list.
     */
    private void loadEpisode() {
        if (anime == null)
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));

        scheduleAutoSave();

        prevButton.setEnabled(true);
        prevButton.setAlpha((float)1.0);

        nextButton.setEnabled(true);
        nextButton.setAlpha((float)1.0);

        // For 12 episodes, index 0 disables "next" and index 11 disables "previous". A one-episode
        // list disables both.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha((float)0.3);
        }
        if (episodeIndex >= anime.episodes.size() - 1) {
            prevButton.setEnabled(false);
            prevButton.setAlpha((float)0.3);
        }

        progressBar.setVisibility(View.VISIBLE);

        // Removes the anime title from the episode title. A remainder of five characters or fewer,
        // such as "12", gets the localized episode label put in front.
        String episodeName = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim();
        if (episodeName.length() <= 5)
            episodeName = AppConfig.getString(R.string.value_episode_num) + " " + episodeName;
        titleView.setText(episodeName);

        AppConfig.getInstance().onEpisodeOpened(this);

        // Store First Conf
        AnimeItem anime2 = AnimeRepository.find(anime.title);
        if (anime2 == null) {
            anime2 = anime;
        }

        // ricarico sempre il sourcesState
        if (anime2.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            currentSource = anime2.episodes.get(episodeIndex).sources.get(sourceIndex);
        }
        else
            currentSource = null;

        // The watched flag is saved before playback starts, so auto cleanup and the episode list
        // see it at once.
        anime2.episodes.get(episodeIndex).watched = true;

        AnimeRepository.save(anime2);

        // Auto cleanup
        if(AppConfig.getInstance().isAutoCleanEnabled(this)) {
            anime = anime2;
            new Thread(() -> cleanupDownloads()).start();
        }

        // Records the last opened episode title for this anime, keyed by the anime title.
        SharedPreferences sharedPref = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();

        // Counts down from the total. For 12 episodes, index 0 shows "12/12" and index 11 shows
        // "1/12".
        episodeButton.setText((anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size());
        
        progressBar.setVisibility(View.VISIBLE);

        LoadEpisodeTask task = createLoadTask();
        task.executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);

        // Shows the controls and hides them again after controlsHideDelay.
        showControls();
        handler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the cast listener, cancels the load task and drops all handler posts (the ad
        // timer and the hide timer). It then saves progress through releasePlayers and disposes of
        // the web view.
        if (castContext != null) castContext.removeCastStateListener(castStateListener);
        if (loadTask != null)
            loadTask.cancel(true);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        releasePlayers();
        AppConfig.getInstance().destroyWebView(webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity is reused for a new intent. Progress is saved under the old episode first.
        // anime is cleared so loadEpisode looks it up by the new intent's "AnimeName".
        super.onNewIntent(intent);
        releasePlayers();
        resetPlaybackFlags();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only the local player. If it has not been built yet, autoPlay is cleared so it
        // starts paused once built.
        if (currentPlayer== exoPlayer) {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);
            else
                autoPlay = false;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            // Shows the spinner while buffering and hides it when ready or ended. On the first
            // ready state it resumes from the saved position.
            if (playbackState == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);
                // Resumes 10 s before the saved point. For example, 95000 ms seeks to 85000 and
                // 8000 ms seeks to 8000. The position is then zeroed so later ready states do not
                // seek again.
                if (currentSource.position > 0) {
                    if (currentSource.position > 10000) {
                        currentPlayer.seekTo(0, currentSource.position - 10000);
                    } else {
                        currentPlayer.seekTo(0, currentSource.position);
                    }
                    currentSource.position = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Cast errors show a dialog. Local errors first try the next link, unless the referer's
        // host is blocked or no link is left; for example, index 1 with three sources tries again.
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage(error.getMessage());
            alert.setNegativeButton("Close", this::onPlayerErrorDismissed);
            alert.show();
        } else {
            if (!AppConfig.containsAny(episodeState.referer, AppConfig.blockedHosts, ";") && episodeState.index < episodeState.sources.size()) {
                releasePlayers();
                resetPlaybackFlags();
                new Thread(this::loadNextSource).start();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                // interceptCount below 2 means the web page has not been tried for this stream,
                // since loadWebPlayer sets it to 2. Otherwise the last position is kept and the
                // controls are shown.
                if (!AppConfig.isNullOrEmpty(episodeState.url) && episodeState.interceptCount < 2) {
                    episodeState.useWebPlayer = true;
                    refreshPlayerUi();
                }
                savePlaybackPosition();
                showControls();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies immersive full screen, which the system may clear while the activity is in
        // the background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        try {

            if (currentPlayer == exoPlayer) {

                if (exoPlayer != null) {
                    // Rewinds 10 s on return. For example, 70000 ms becomes 60000. Without a
                    // player, autoPlay makes the one built later start playing.
                    if(exoPlayer.getCurrentPosition() > 10000)
                        exoPlayer.seekTo(0, exoPlayer.getCurrentPosition() - 10000);
                    exoPlayer.setPlayWhenReady(true);
                }
                else
                    autoPlay = true;

            }
            // Applies the stored orientation, locked or sensor, each time the activity resumes.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // anime must not be null here. savePlaybackPosition runs before the two playback values
        // are written, so they reflect the live player.
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        savePlaybackPosition();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", seekPosition);
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // Follows the player controller, so the toolbar and side buttons show and hide with it.
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * C.TIME_UNSET makes the next player start at its default position instead of the previous
     * episode's position.
     */
    private void resetPlaybackFlags() {
        autoPlay = true;
        seekPosition = C.TIME_UNSET;
    }

    private void releasePlayers() {

        // Writes duration and position into the sources at sourceIndex and saves them with the
        // anime. A null player or source, or a list with no entry at sourceIndex, throws. The
        // catch then skips the rest of the saving, while the players are still released below.
        try {
            currentSource.duration = currentPlayer.getDuration();
            currentSource.position = Math.max(0, currentPlayer.getContentPosition());

            AnimeItem anime2 = AnimeRepository.find(anime.title);
            if (anime2 == null) {
                anime2 = anime;
            }

            if (episodeIndex < anime2.episodes.size()) {
                anime2.episodes.get(episodeIndex).watched = true;
                anime2.episodes.get(episodeIndex).duration = AppConfig.formatDuration(currentSource.duration);
                anime2.episodes.get(episodeIndex).sources.set(sourceIndex, currentSource);
                AnimeRepository.save(anime2);
            }
            savePlaybackPosition();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Detaches views and listeners before release, so no callback reaches the activity for a
        // released player.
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
     * Moves to a lower index, which the counter shows as a higher episode number.
     */
    private void playPreviousEpisode() {
        if (episodeIndex > 0) {
            releasePlayers();
            resetPlaybackFlags();
            episodeIndex--;
            loadEpisode();
        }
    }

    /**
     * Moves to a higher index, reached from the "previous" button.
     */
    private void playNextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            releasePlayers();
            resetPlaybackFlags();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Copies the live player's play flag and position, clamped at 0, into the fields that
     * switchPlayer and onSaveInstanceState use. It does nothing without a player.
     */
    private void savePlaybackPosition() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            seekPosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    private void loadBlankPage() {
        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        String url =    "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n" +
                "<style>\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                "    width: 100%;\n" +
                "    height: 100%;\n" +
                " }\n";

        url += "</style>\n";
        url += "</head>\n";
        url += "<body>\n";
        url += "<br><br><br></body></html>";

        // display html in webview
        webView.loadDataWithBaseURL("", url, mimeType, encoding, "");
    }

    /**
     * Every HTTP request of the local player sends the stream's referer and a user agent chosen
     * for its URL. Redirects may switch between http and https.
     */
    @NonNull
    private DefaultDataSourceFactory createDataSourceFactory() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", episodeState.referer);
        headers.put("User-Agent", AppConfig.getUserAgent(episodeState.url));

        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        dataSourceFactory.setDefaultRequestProperties(headers);

        return new DefaultDataSourceFactory(this, dataSourceFactory);
    }

    private void refreshPlayerUi() {

        // The web branch keeps the web view invisible until loadWebPlayer has loaded the page. The
        // native branch shows the local player view and updates the quality button.
        if (episodeState.useWebPlayer) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();
        } else {

            webView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castControlView.setVisibility(View.GONE);

            if (episodeState.hasQualities) {
                qualityButton.setAlpha((float)1.0);
                qualityButton.setEnabled(true);
                qualityButton.setText(AppConfig.selectedQuality + "p");
            } else {
                qualityButton.setAlpha((float)0.3);
                qualityButton.setEnabled(false);
                qualityButton.setText("---p");
            }

            // Builds players only when none exist, as after releasePlayers. Otherwise it just
            // refreshes the quality button.
            if (currentPlayer == null) {

                if (currentSource == null) {
                    currentSource = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
                }

                // With no resolved stream URL, the referer is tried as the media URL.
                if (AppConfig.isNullOrEmpty(episodeState.url)) {
                    episodeState.url = episodeState.referer;
                }

                if (!AppConfig.isNullOrEmpty(episodeState.subtitleUrl)) {
                    final MediaItem.Subtitle subTitleTrack =
                            new MediaItem.Subtitle(
                                    Uri.parse(episodeState.subtitleUrl),
                                    episodeState.subtitleMimeType,
                                    AppConfig.animeSource.toLowerCase(), // The ISO 639-1 or 639-2 language code.
                                    C.SELECTION_FLAG_DEFAULT);

                    mediaItem = new MediaItem.Builder()
                            .setUri(episodeState.url)
                            .setSubtitles(Collections.singletonList(subTitleTrack))
                            .build();

                }
                else
                {
                    mediaItem = MediaItem.fromUri(episodeState.url);
                }

                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(createDataSourceFactory());

                // The stored seconds become the buffer needed before playback starts. For example,
                // 15 gives 15000 ms and 0 starts at once. The other three durations keep
                // ExoPlayer's defaults.
                int bufferMs = AppConfig.getInstance().getBufferSeconds(this) * 1000;
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, bufferMs, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .build();

                exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).setLoadControl(loadControl).build();

                exoPlayer.setMediaItem(mediaItem);
                exoPlayer.addListener(this);
                exoPlayer.setPlayWhenReady(autoPlay);

                playerView.setPlayer(exoPlayer);

                // Cast
                try {
                    // A Cast player is built beside the local one. Session callbacks move playback
                    // between them. If creation throws, only the local player is used.
                    castPlayer = new CastPlayer(castContext);
                    castPlayer.addListener(this);
                    castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                        @Override
                        public void onCastSessionAvailable() {
                            switchPlayer(castPlayer);
                        }
                        @Override
                        public void onCastSessionUnavailable() {
                            if (exoPlayer != null)
                                switchPlayer(exoPlayer);
                        }
                    });
                    castControlView.setPlayer(castPlayer);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }

                boolean isCastSessionAvailable = castPlayer != null && castPlayer.isCastSessionAvailable();

                String debug = "isCastSessionAvailable: " + isCastSessionAvailable;

                // Starts on the Cast receiver when a session is already open, otherwise on the
                // local player.
                switchPlayer(isCastSessionAvailable ? castPlayer : exoPlayer);
            }

        }
    }

    /**
     * Moves playback to newPlayer. Position, play flag and window come from the previous player
     * unless it had ended; with no previous player, seekPosition and autoPlay are used. The
     * previous player is stopped and the matching view is shown.
     */
    private void switchPlayer(Player newPlayer) {

        if (currentPlayer == newPlayer) {
            return;
        }

        // Player state management.
        long playbackPositionMs = seekPosition;
        // Stays 0 unless a previous player reports C.INDEX_UNSET, so restorePlayback runs in every
        // other case.
        int windowIndex = 0;
        boolean playWhenReady = autoPlay;

        Player previousPlayer = currentPlayer;

        // Save state from the current player.
        if (previousPlayer != null) {
            int playbackState = previousPlayer.getPlaybackState();
            if (playbackState != Player.STATE_ENDED) {
                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                windowIndex = previousPlayer.getCurrentWindowIndex();
            }
            previousPlayer.stop();
        }

        // Show the view for the new player.
        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else { // castPlayer
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        currentPlayer = newPlayer;

        // Prepare the local player and restore the playback position.
        if (newPlayer == exoPlayer) {
            boolean isPlaybackPrepared = windowIndex != C.INDEX_UNSET;
            // prepare must come before the seek and play calls so the local player loads the media
            // item set in refreshPlayerUi.
            exoPlayer.prepare();
            if (isPlaybackPrepared) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }
        if (windowIndex != C.INDEX_UNSET) {
            restorePlayback(windowIndex, playbackPositionMs, playWhenReady);
        }

    }

    /**
     * A Cast player with an empty timeline has no media yet, so the stream is sent through
     * playOnCast. Otherwise the player seeks and resumes at the given point.
     */
    private void restorePlayback(int windowIndex, long playbackPositionMs, boolean playWhenReady) {

        if (currentPlayer == castPlayer
                && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> playOnCast(playbackPositionMs)).start();
        } else {
            currentPlayer.seekTo(windowIndex, playbackPositionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    private void loadWebPlayer() {

        // The MIME type is inferred as in playMedia and goes into the video element's source type.
        int type = Util.inferContentType(episodeState.url);
        switch (type) {
            case C.TYPE_DASH:
                mimeType = "application/dash+xml";
                break;
            case C.TYPE_SS:
                mimeType = "application/vnd.ms-sstr+xml";
                break;
            case C.TYPE_HLS:
                mimeType = "application/x-mpegURL";
                break;
            default:
                mimeType = "video/mp4";
        }

        final String pageMimeType = "text/html";
        final String encoding = "UTF-8";
        // the stream url is escaped before it goes into an HTML attribute
        final String sourceUrl = TextUtils.htmlEncode(String.valueOf(episodeState.url));
        // The page fills the viewport. In portrait the iframe sits 125px from the top at 60%
        // height.
        String url =    "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n" +
                "<style>\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    top: 0;\n" +
                "    left: 0;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                "    width: 100vw;\n" +
                "    height: 100vh;\n" +
                " }\n" +
                " @media screen and (orientation:portrait) {\n" +
                "    iframe {\n" +
                "        top: 0;\n" +
                "        left: 0;\n" +
                "        position: absolute;\n" +
                "        margin-top: 125px;\n" +
                "        height: 60%;\n" +
                "    }\n" +
                " }\n";

        url += "</style>\n";

        // Direct media URLs (.mp4, .m3u8, .flv or rtmp:) load the video.js player and its HLS
        // plugin. Any other URL is embedded in an iframe.
        if (AppConfig.containsAny(episodeState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            url += "<style>\n" +
                    " video::-webkit-media-controls-fullscreen-button { display: none; }\n" +
                    ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n" +
                    "</style>\n" +
                    "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n" +
                    "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n" +
                    "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        url += "</head>\n";
        url += "<body>\n";

        if (AppConfig.containsAny(episodeState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            url +=  "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n" +
                    "    <source src=\"" + sourceUrl + "\" type=\"" + mimeType + "\">\n" +
                    "</video>\n" +
                    "<script>\n" +
                    "var player = videojs('webPlayer');\n" +
                    "player.play();\n" +
                    "</script>\n";
        } else {
            url += "<iframe src=\"" + sourceUrl + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            url += "</iframe>";
        }
        url += "</body></html>";
        // display html in webview
        webView.loadDataWithBaseURL(episodeState.referer, url, pageMimeType, encoding, "");
        webView.setVisibility(View.VISIBLE);


        // With the count at 2, the first matching request brings it to 3 and switches players. It
        // also stops onPlayerError from reopening the web player.
        episodeState.interceptCount = 2;

        // Blocks every navigation of the web view, so the page stays on the embedded player.
        webView.setWebViewClient(new MyWebViewClient() {

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // a request for a video file switches playback to the native player
                String check = request.getUrl().toString();

                // Analytics requests are ignored. Any request whose URL contains .mp4, .m3u8 or
                // .flv increments the count. Only the one that reaches 3 switches players, and
                // later matches pass 3 and are ignored.
                if (!check.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(check, ".mp4;.m3u8;.flv", ";")) {
                        episodeState.interceptCount++;
                        if (episodeState.interceptCount == 3) {
                            AppConfig.recordUrl(check);
                            // shouldInterceptRequest runs off the UI thread, so the view and
                            // player changes are posted to it. The page is blanked and the
                            // intercepted URL becomes the native stream.
                            runOnUiThread(() -> {
                                webView.setVisibility(View.GONE);
                                webView.loadUrl("about:blank");
                                episodeState.url = request.getUrl().toString();
                                episodeState.useWebPlayer = false;
                                releasePlayers();
                                refreshPlayerUi();
                            });

                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,  final String url) {

                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        episodeState.interceptCount++;
                        if (episodeState.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> {
                                webView.setVisibility(View.GONE);
                                webView.loadUrl("about:blank");
                                episodeState.url = url;
                                episodeState.useWebPlayer = false;
                                releasePlayers();
                                refreshPlayerUi();
                            });
                        }
                    }
                }
                return super.shouldInterceptRequest(view,url);
            }

        });



        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Offers buffer lengths of 0 to 30 seconds.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        final CharSequence[] items = {
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(items, this::onBufferSelected);
        builder.show();
    }

    private void onBufferSelected(DialogInterface dialog, int which) {
        // Maps the picked row to seconds. For example, row 4 gives 20. Any other value keeps 15.
        // The players are then rebuilt so the new load control applies.
        int buffer = 15;
        switch (which) {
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
        releasePlayers();
        refreshPlayerUi();
    }

    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // Lists the first five entries of qualityOptions, so the array needs at least five.
        final CharSequence[] items = {
                AppConfig.qualityOptions[0] + "p",
                AppConfig.qualityOptions[1] + "p",
                AppConfig.qualityOptions[2] + "p",
                AppConfig.qualityOptions[3] + "p",
                AppConfig.qualityOptions[4] + "p",
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));

        builder.setItems(items, this::onQualitySelected);
        builder.show();
    }

    private void onQualitySelected(DialogInterface dialog, int which) {
        // Saves the picked quality and runs a fresh load task for the same episode, so the stream
        // is resolved again under the new setting.
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String quality = AppConfig.selectedQuality + "p";

        qualityButton.setText(quality);
        releasePlayers();

        createLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }


    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyEventCode = event.getKeyCode();
        // Back finishes the activity on any event with that key code. Other keys go to the active
        // player's controls first, then to the default handling.
        if (keyEventCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                this.finish();
            }
        }

        if (currentPlayer== exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == castPlayer) {
            return castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // Toggles the orientation lock. A locked value switches to plain sensor. Otherwise it
        // locks to the current orientation, portrait or landscape. It then applies the result and
        // restarts the hide timer.
        int myOr = AppConfig.getInstance().getOrientation(this);
        if (myOr == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || myOr == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.lock_icon);
        }

        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, controlsHideDelay);
    }

    private void showControls() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The flag stops animations from restarting while shown. The toolbar drops by the status
        // bar height, and the side buttons slide back to their place.
        if (!controlsVisible) {
            ObjectAnimator center = ObjectAnimator.ofFloat(toolbar, "translationY", AppConfig.getStatusBarHeight(this));
            center.setDuration(500);
            center.start();

            center = ObjectAnimator.ofFloat(castButton, "translationX", 0);
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(bufferButton, "translationX", 0);
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(qualityButton, "translationX", 0);
            center.setDuration(500);
            center.start();

            controlsVisible = true;
        }
    }

    private void hideControls() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        // The toolbar moves up by its height plus the status bar. Each side button slides right by
        // its own width, out of view.
        if (controlsVisible) {

            ObjectAnimator center = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight() - AppConfig.getStatusBarHeight(this));
            center.setDuration(500);
            center.start();

            center = ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth());
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth());
            center.setDuration(500);
            center.start();
            center = ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth());
            center.setDuration(500);
            center.start();

            controlsVisible = false;
        }
    }

}
