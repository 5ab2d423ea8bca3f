/*
 * Plays one episode of the chosen anime and lets the user step to other episodes, change the
 * buffer or quality, lock the orientation and cast. onCreate reads the episode index. loadEpisode
 * then updates the toolbar, marks the episode watched and starts a SourceLoader on the shared
 * executor. The loader's onPostExecute stores the sources it found and calls prepareStream, which
 * builds either an ExoPlayer with a CastPlayer beside it or an iframe page in the web view. The
 * fields exoPlayer, castPlayer, currentSource and streamInfo are shared by these steps, so
 * saveProgress or releasePlayers runs before a new stream is prepared. On a playback error,
 * onPlayerError moves streamInfo on and calls prepareStream again.
 */
package com.calbeno.fr.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.calbeno.fr.common.BackgroundTasks;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.EpisodeListAdapter8;

/**
 * Player of one episode of AppConfig.selectedItem (index in the extra "iPosEpisode", the list
 * newest first). The stream is the downloaded file when there is one, else the first link the
 * crawler finds on the episode page; a link that is no media file plays in the web player. The
 * toolbar steps to the previous (older) or next episode, lists the episodes, changes buffer and
 * quality, locks the orientation and casts.
 */
public class Episode extends FragmentActivity implements Player.Listener {
    private StyledPlayerView playerView;
    private MyWebView webView;
    private ProgressBar loadingBar;
    private TextView episodeNameView;
    private ImageButton lockButton, prevButton, nextButton;
    private Button episodeButton, bufferButton, qualityButton;
    private MediaRouteButton castButton;

    private ExoPlayer exoPlayer;
    private CastPlayer castPlayer;
    private CastContext castContext;
    /**
     * Kept in one field so onDestroy removes the same listener object that initViews added.
     */
    private final CastStateListener castStateListener = this::onCastStateChanged;

    /**
     * Read once when the activity is built; onCreate falls back to the repository when it is null,
     * and loadEpisode may replace it with the stored copy.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    /**
     * Index into anime.episodes, which runs newest first: 0 is the latest episode and size - 1 the
     * oldest.
     */
    private int episodeIndex = 0;
    /**
     * Entry 0 of the episode's sources (links, saved position and duration), or null when it has
     * none; SourceLoader replaces it with what it fetches.
     */
    private AnimeItem.EpisodeSources currentSource;
    /**
     * Starts empty; each SourceLoader result replaces it, and onPlayerError moves it to the next
     * link.
     */
    private StreamInfo streamInfo = new StreamInfo();
    /**
     * The pending lookup, cancelled before a new one starts so only the latest request reaches the
     * player.
     */
    private SourceLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the static source is unset, the one saved under "ANIME-SOURCE" is lower-cased,
        // initialised and kept.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        AppConfig.infoPrefsName = "AnimeFrenchInfo";
        AppConfig.prefsName = "AnimeFrench_preferences";
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        setContentView(R.layout.act_episode);
        if (anime == null) anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        // Defaults to 0, the newest episode.
        episodeIndex = getIntent().getIntExtra("iPosEpisode", 0);
        initViews();
        loadEpisode();
    }

    private void initViews() {
        playerView = findViewById(R.id.player_view);
        webView = findViewById(R.id.webPlayerView);
        loadingBar = findViewById(R.id.progressBar);
        episodeNameView = findViewById(R.id.txtEpisodeName);
        lockButton = findViewById(R.id.btnLock);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);
        episodeButton = findViewById(R.id.btnEpisode);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = findViewById(R.id.btnQuality);
        castButton = findViewById(R.id.btnCast);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The list is newest first: the previous episode is the next row.
        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(v -> showEpisode(episodeIndex + 1));
        nextButton.setOnTouchListener(new ButtonTouchListener());
        // showEpisode ignores an index outside the list, so a press at either end does nothing
        // even apart from the disabled state that loadEpisode sets.
        nextButton.setOnClickListener(v -> showEpisode(episodeIndex - 1));
        episodeButton.setOnClickListener(v -> showEpisodeList());

        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        // The stored quality is copied into the static AppConfig.selectedQuality, which
        // prepareStream and onQualitySelected also read and write.
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.selectedQuality + "p");
        // The icon shows locked only for the two sensor orientations that lockScreen stores; any
        // other stored value shows unlocked.
        int orientation = AppConfig.getInstance().getOrientation(this);
        lockButton.setImageResource(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? R.drawable.lock_icon : R.drawable.unlock_icon);

        // Without a Cast device (or Cast services) the button is dimmed and off.
        castButton.setAlpha(0.3f);
        castButton.setEnabled(false);
        // Any throwable from the Cast setup is only logged. castContext may then stay null, in
        // which case prepareStream builds no CastPlayer and the button keeps the dimmed, disabled
        // state set above.
        try {
            CastButtonFactory.setUpMediaRouteButton(this, castButton);
            castContext = CastContext.getSharedInstance(this);
            // Applies the current state at once, because the listener added next reports only
            // later changes.
            onCastStateChanged(castContext.getCastState());
            castContext.addCastStateListener(castStateListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        // The web player runs page scripts and DOM storage, and lets media start without a tap.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient(findViewById(R.id.videoLayout), webView));
        // Hidden until prepareStream chooses the web player.
        webView.setVisibility(View.GONE);
    }

    private void onCastStateChanged(int state) {
        // Example: NO_DEVICES_AVAILABLE gives alpha 0.3 and a disabled button, a device found but
        // not connected gives 0.8, and CONNECTED gives 1.
        boolean devices = state != CastState.NO_DEVICES_AVAILABLE;
        castButton.setAlpha(devices ? (state == CastState.CONNECTED ? 1f : 0.8f) : 0.3f);
        castButton.setEnabled(devices);
        // When a session connects, local playback pauses; the CastPlayer callback in prepareStream
        // hands the item to the device.
        if (state == CastState.CONNECTED && exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    private void showEpisode(int index) {
        // Indexes outside the list and the episode already shown are ignored, so no progress is
        // saved and no reload starts for them.
        if (index < 0 || index >= anime.episodes.size() || index == episodeIndex) return;
        // Must run before episodeIndex changes, because saveProgress writes into
        // anime.episodes.get(episodeIndex).
        saveProgress();
        episodeIndex = index;
        loadEpisode();
    }

    /**
     * Shows the episode's name and buttons, marks it watched and loads its stream.
     */
    private void loadEpisode() {
        AppConfig.getInstance().onEpisodeOpened(this);
        // Because the list is newest first, a previous episode exists while the index is below the
        // last one, and a next episode exists while the index is above 0.
        prevButton.setEnabled(episodeIndex < anime.episodes.size() - 1);
        prevButton.setAlpha(prevButton.isEnabled() ? 1f : 0.3f);
        nextButton.setEnabled(episodeIndex > 0);
        nextButton.setAlpha(nextButton.isEnabled() ? 1f : 0.3f);
        // Counts from the oldest episode: with 12 episodes, index 0 shows "12/12" and index 11
        // shows "1/12".
        episodeButton.setText((anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size());

        // The episode's title without the anime's; a bare number gets the "Episode" prefix.
        String prefix = AppConfig.getString(R.string.value_episode_num);
        // With a prefix P, "Show - P 7" becomes "P 7". The anime title is removed first, then the
        // greedy .* drops everything up to the last P.
        String name = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim()
                .replaceAll(".*" + prefix, prefix).trim();
        // Names of five characters or fewer, such as "07", are taken as bare numbers and become P,
        // a space and "07".
        if (name.length() <= 5) name = prefix + " " + name;
        episodeNameView.setText(name);

        // When the repository holds this title, the two items are merged and the stored object
        // becomes anime, so the save below writes to that copy.
        AnimeItem stored = AnimeRepository.find(anime.title);
        if (stored != null) {
            AppConfig.getInstance().mergeItem(stored, anime);
            anime = stored;
        }
        anime.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(anime);
        // SourceLoader passes this to fetchSources as its starting sources.
        currentSource = anime.episodes.get(episodeIndex).sources.isEmpty() ? null : anime.episodes.get(episodeIndex).sources.get(0);

        loadingBar.setVisibility(View.VISIBLE);
        // A cancelled task does not deliver to onPostExecute; the index check there also drops a
        // result for an episode no longer shown.
        if (loader != null) loader.cancel(true);
        loader = new SourceLoader(this);
        // Runs on the shared executor whose waiting queue onCreate cleared.
        loader.executeOnExecutor(AppConfig.executor);
    }

    /**
     * Keeps the position and duration of the playing episode with its sources, and stops playing.
     */
    private void saveProgress() {
        try {
            if (exoPlayer != null && currentSource != null) {
                // Negative values are clamped to 0. getDuration is negative (C.TIME_UNSET) while
                // the length is unknown, so it is stored as 0.
                currentSource.position = Math.max(0, exoPlayer.getContentPosition());
                currentSource.duration = Math.max(0, exoPlayer.getDuration());
                AnimeItem.Episode2 episode = anime.episodes.get(episodeIndex);
                episode.duration = AppConfig.formatDuration(currentSource.duration);
                // The sources go back into slot 0, the slot that loadEpisode and SourceLoader
                // read.
                if (episode.sources.isEmpty()) episode.sources.add(currentSource);
                else episode.sources.set(0, currentSource);
                AnimeRepository.save(anime);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even when nothing was saved, so every caller ends with no player.
        releasePlayers();
    }

    private void releasePlayers() {
        if (exoPlayer != null) {
            playerView.setPlayer(null);
            // Removing the listener keeps onPlayerError and onPlaybackStateChanged from firing for
            // a released player.
            exoPlayer.removeListener(this);
            exoPlayer.release();
            // Nulling lets onResume, onPause, onCastStateChanged and the Cast callbacks tell that
            // no local player exists.
            exoPlayer = null;
        }
        if (castPlayer != null) {
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
            castPlayer = null;
        }
    }

    /**
     * Plays streamInfo: in the web player when it is no media file, else in ExoPlayer (with the
     * Referer of its page and the chosen buffer), handed to the Cast device while a session runs.
     */
    private void prepareStream() {
        // Quality can be picked only when streamInfo reports qualities; otherwise the button is
        // dimmed and shows "---p".
        boolean qualities = streamInfo.hasQualities;
        qualityButton.setEnabled(qualities);
        qualityButton.setAlpha(qualities ? 1f : 0.3f);
        qualityButton.setText(qualities ? AppConfig.selectedQuality + "p" : "---p");
        // With no media URL, the page the link came from is played instead; with neither, only the
        // spinner is hidden and nothing plays.
        if (AppConfig.isNullOrEmpty(streamInfo.url)) streamInfo.url = streamInfo.referer;
        if (AppConfig.isNullOrEmpty(streamInfo.url)) {
            loadingBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (streamInfo.useWebPlayer) {
            playerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // The URL is HTML-escaped before going into the src attribute, so quotes or ampersands
            // in it cannot break the markup.
            String html = "<html><body style=\"margin:0;background:transparent\"><iframe src=\""
                    + TextUtils.htmlEncode(streamInfo.url) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\""
                    + " allow=\"autoplay; encrypted-media\" allowfullscreen></iframe></body></html>";
            // The referer is the base URL, so the page's origin and relative paths are those of
            // the episode page.
            webView.loadDataWithBaseURL(streamInfo.referer, html, "text/html", "UTF-8", "");
            loadingBar.setVisibility(View.INVISIBLE);
            return;
        }
        webView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);

        // The same item, with title, anime name and artwork, is used for both local and Cast
        // playback.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(streamInfo.url)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(episodeNameView.getText())
                        .setAlbumTitle(anime.title)
                        .setArtworkUri(Uri.parse(anime.imageUrl))
                        .build())
                .build();
        // Every request carries the episode page as Referer and a user agent chosen for the URL;
        // redirects between http and https are followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(AppConfig.getUserAgent(streamInfo.url))
                .setDefaultRequestProperties(Collections.singletonMap("Referer", streamInfo.referer));
        // Example: 30 s gives 30000 ms. The min and max buffer keep the defaults unless 30000 is
        // larger, and playback starts once 30000 ms are buffered. The max keeps the start
        // threshold no larger than the min buffer, which the builder requires. A value of 0 starts
        // at once.
        int buffer = AppConfig.getInstance().getBufferSeconds(this) * 1000;
        exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(Math.max(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, buffer),
                                Math.max(DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, buffer), buffer,
                                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                        .build())
                .build();
        exoPlayer.addListener(this);
        exoPlayer.setMediaItem(mediaItem);
        // Resume a little (10 s) before the saved position.
        if (currentSource != null && currentSource.position > 0) {
            // Example: a saved position of 95 s resumes at 85 s, and 4 s clamps to 0.
            exoPlayer.seekTo(Math.max(0, currentSource.position - 10 * 1000));
        }
        // Set before prepare so playback begins as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
        playerView.setPlayer(exoPlayer);

        // Only when Cast was initialised in initViews.
        if (castContext != null) {
            castPlayer = new CastPlayer(castContext);
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    // When a session starts, local playback pauses and the Cast device starts at
                    // the local position.
                    long position = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
                    if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
                    castPlayer.setMediaItem(mediaItem, position);
                }

                @Override
                public void onCastSessionUnavailable() {
                    // When the session ends, the local player resumes from where it paused.
                    if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
                }
            });
            // Covers a session that was already running before this CastPlayer was created.
            if (castPlayer.isCastSessionAvailable()) {
                exoPlayer.setPlayWhenReady(false);
                castPlayer.setMediaItem(mediaItem, exoPlayer.getCurrentPosition());
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The spinner shows only while buffering; the ready, ended and idle states hide it.
        loadingBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A link that does not play gives way to the next one; after the last, the first is tried in
     * the web player.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // The failed player is released before any new one is built.
        releasePlayers();
        // Example: with three links, a failure at index 0 resolves index 1, and a failure at index
        // 2 plays the referer page in the web player. When the web player is already in use or
        // there is no referer, loading stops.
        if (currentSource != null && streamInfo.index + 1 < currentSource.links.size()) {
            streamInfo = AppConfig.getInstance().resolveStreamAt(currentSource.links, streamInfo.index + 1);
        } else if (!streamInfo.useWebPlayer && !AppConfig.isNullOrEmpty(streamInfo.referer)) {
            streamInfo.url = streamInfo.referer;
            streamInfo.useWebPlayer = true;
        } else {
            // Nothing is left to try, so only the spinner is hidden.
            loadingBar.setVisibility(View.INVISIBLE);
            return;
        }
        prepareStream();
    }

    private void showEpisodeList() {
        View view = getLayoutInflater().inflate(R.layout.list_episodes, null);
        ((TextView) view.findViewById(R.id.txtAnime)).setText(anime.title);
        RecyclerView list = view.findViewById(R.id.lstDetail);
        // Rows follow anime.episodes, so a row position is an episode index that showEpisode takes
        // as is.
        EpisodeListAdapter8 adapter = new EpisodeListAdapter8(this, anime, episodeIndex);
        adapter.selectable = false;
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerDecoration(this, 0));
        list.addItemDecoration(new SpacingDecoration(2));
        // Opens the list at the episode now playing.
        list.scrollToPosition(episodeIndex);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Tapping a row closes the dialog before switching; tapping the current episode only
        // closes it, since showEpisode ignores it.
        list.addOnItemTouchListener(new ItemClickListener(this, (v, position) -> {
            dialog.dismiss();
            showEpisode(position);
        }));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // The choice index picks from this array, so the label shown and the value saved always
        // match.
        final int[] seconds = {0, 5, 10, 15, 20, 30};
        CharSequence[] items = new CharSequence[seconds.length];
        for (int i = 0; i < seconds.length; i++) items[i] = String.valueOf(seconds[i]);
        new AlertDialog.Builder(this)
                .setTitle(AppConfig.getString(R.string.msg_change_buffer))
                .setItems(items, (dialog, which) -> onBufferSelected(seconds[which]))
                .show();
    }

    private void onBufferSelected(int seconds) {
        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), seconds);
        bufferButton.setText(String.valueOf(seconds));
        // The player is rebuilt so the new buffer sizes apply; saveProgress keeps the position
        // that prepareStream then seeks back to.
        saveProgress();
        prepareStream();
    }

    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] items = new CharSequence[AppConfig.qualityOptions.length];
        for (int i = 0; i < items.length; i++) items[i] = AppConfig.qualityOptions[i] + "p";
        new AlertDialog.Builder(this)
                .setTitle(AppConfig.getString(R.string.msg_change_quality))
                .setItems(items, (dialog, which) -> onQualitySelected(which))
                .show();
    }

    private void onQualitySelected(int index) {
        // The choice index points into qualityOptions, the same array that labelled the items.
        AppConfig.selectedQuality = AppConfig.qualityOptions[index];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        qualityButton.setText(AppConfig.selectedQuality + "p");
        // Unlike a buffer change, a new quality needs the links resolved again, so a fresh
        // SourceLoader runs after the position is saved.
        saveProgress();
        if (loader != null) loader.cancel(true);
        loader = new SourceLoader(this);
        loader.executeOnExecutor(AppConfig.executor);
    }

    /**
     * Locks the orientation the screen has now, or unlocks it (sensor).
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppConfig.getInstance().getOrientation(this);
        // Locking stores the sensor variant of the orientation the screen has now, so both
        // portrait or both landscape directions stay allowed; unlocking stores
        // SCREEN_ORIENTATION_SENSOR.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            AppConfig.getInstance().setOrientation(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            lockButton.setImageResource(R.drawable.lock_icon);
        }
        // Read back from the settings so the applied value is the stored one.
        setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes a paused player and re-applies the stored orientation each time the activity
        // returns.
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
        setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without releasing, so onResume continues from the same position.
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled first so no result arrives late; saveProgress then stores the
        // position and releases both players.
        if (loader != null) loader.cancel(true);
        if (castContext != null) castContext.removeCastStateListener(castStateListener);
        saveProgress();
        AppConfig.getInstance().destroyWebView(webView);
    }

    /**
     * Finds the stream of the current episode off the main thread: the downloaded file, else the
     * links of the episode page (kept as the episode's sources, with the saved position).
     */
    private static class SourceLoader extends AsyncTask<Void, Void, StreamInfo> {
        /**
         * Weak, so a lookup still running does not keep a closed activity in memory.
         */
        private final WeakReference<Episode> episodeRef;
        private final AnimeItem anime;
        private final int episodeIndex;
        private AnimeItem.EpisodeSources sources;

        private SourceLoader(Episode episode) {
            episodeRef = new WeakReference<>(episode);
            // The anime, index and sources are copied when the task is created, so a later episode
            // change does not alter what this task loads.
            anime = episode.anime;
            episodeIndex = episode.episodeIndex;
            sources = episode.currentSource;
        }

        @Override
        protected StreamInfo doInBackground(Void... voids) {
            AnimeItem.Episode2 episode = anime.episodes.get(episodeIndex);
            String local = AppConfig.findLocalFile(anime.title + "/" + episode.fileName, AppConfig.storePath);
            // A local file wins: its file URI is played directly, no links are fetched, and
            // sources stays as given.
            if (!local.isEmpty()) {
                StreamInfo info = new StreamInfo();
                info.url = Uri.fromFile(new java.io.File(local)).toString();
                return info;
            }
            // The previous sources are passed in with the titles and page URL; the result is kept
            // in the field for onPostExecute.
            sources = BackgroundTasks.getInstance().fetchSources(sources, anime.title, episode.title, episode.url);
            // resolveStream picks a stream from the links; onPlayerError later moves on through
            // them by index.
            return AppConfig.getInstance().resolveStream(sources.links);
        }

        @Override
        protected void onPostExecute(StreamInfo info) {
            Episode activity = episodeRef.get();
            // The result is dropped if the activity is gone or finishing, or if the user has moved
            // to another episode since this task began.
            if (activity == null || activity.isFinishing() || activity.episodeIndex != episodeIndex) return;
            // The sources are stored as entry 0 of the activity's episode and saved before
            // playback.
            if (sources != null) {
                AnimeItem.Episode2 episode = activity.anime.episodes.get(episodeIndex);
                if (episode.sources.isEmpty()) episode.sources.add(sources);
                else episode.sources.set(0, sources);
                AnimeRepository.save(activity.anime);
            }
            activity.currentSource = sources;
            activity.streamInfo = info;
            // Any player from before is released, so it never plays alongside the new stream.
            activity.releasePlayers();
            activity.prepareStream();
        }
    }
}
