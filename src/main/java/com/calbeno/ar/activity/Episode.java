/*
 * Plays one episode of the selected anime full screen, using a local ExoPlayer, a Cast player or
 * an embedded WebView page. loadEpisode updates the header and the saved state, then starts
 * LoadEpisodeTask. On a background thread that task gathers the episode's links from the sync
 * endpoint, a stored file or AnimeFetcher, and resolves one stream into streamState before handing
 * back to preparePlayer. preparePlayer either builds the WebView page or creates both players, and
 * switchPlayer picks the Cast one when a session exists. Playback errors move on to the next
 * server or fall back to the WebView, whose first intercepted media request goes back to the
 * native player. releasePlayers must run before each reload: it saves progress and clears
 * currentPlayer, which preparePlayer checks before it builds anything.
 */
package com.calbeno.ar.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import com.calbeno.ar.common.AnimeFetcher;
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
import app.settings.EpisodeAdapter;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * Registered as the player view's controller visibility listener and as Player.Listener on both
 * the local and the Cast player, so the callbacks at the end of the class serve both kinds of
 * playback.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    /**
     * Read from AppConfig.selectedItem when the activity object is constructed. If that is null,
     * onCreate restores it from the saved bundle, and loadEpisode looks it up by the "AnimeName"
     * intent extra.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    /**
     * Cached links and saved position for the current episode's source at sourceIndex. It is null
     * until loadEpisode finds a stored source or LoadEpisodeTask hands one back.
     */
    private AnimeItem.EpisodeSources episodeInfo;
    /**
     * autoPlay and position carry play-when-ready and the resume point across player rebuilds and
     * configuration changes. resetResumeState sets them to true and C.TIME_UNSET.
     */
    private boolean autoPlay = false;
    private long position = 0;
    /**
     * Milliseconds before the toolbar hides after loadEpisode or lockScreen; 10000 is ten seconds.
     */
    private int controlsHideDelay = 10000;
    private Handler handler = new Handler();
    /**
     * Both tasks are posted on handler, and onDestroy removes every pending one. idleTask
     * reschedules itself through resetIdleTimer, which makes it repeat.
     */
    private Runnable hideControlsTask = () -> onHideControlsTimeout();
    private Runnable idleTask = () -> onIdleTimeout();
    private boolean controlsVisible = false;
    private int episodeIndex = 0;
    /**
     * Only written back from LoadEpisodeTask, which copies it from here, so within this class it
     * keeps its initial 0.
     */
    private int sourceIndex = 0;
    /**
     * Resolved stream of the current episode: URL, referer, subtitle, web-player flag, the index
     * into its sources and the WebView interception count. LoadEpisodeTask replaces it, and the
     * WebView interceptor writes into it.
     */
    private StreamInfo streamState = new StreamInfo();
    private LoadEpisodeTask loadTask;

    private String mimeType;
    private StyledPlayerView playerView;
    private MyWebView webPlayerView;
    private SimpleExoPlayer exoPlayer;
    private CastPlayer castPlayer;
    private StyledPlayerControlView castControlView;
    /**
     * Points at exoPlayer or castPlayer, or is null after releasePlayers. Key routing, pausing,
     * resuming and error handling all branch on which of these it is.
     */
    private Player currentPlayer;

    private LinearLayout toolbarLayout;
    private MediaRouteButton castButton;
    private ImageButton lockButton, backButton;
    private Button bufferButton, qualityButton, episodeButton;
    private TextView episodeNameView;
    private ProgressBar progressBar;
    private ImageButton prevButton, nextButton;
    private CastContext castContext;
    private CastStateListener castStateListener;
    private MediaItem mediaItem;

    /**
     * Saves the picked entry of AppConfig.qualityOptions and reloads the whole episode, so the
     * stream is resolved again for that quality. The players are released first, so the
     * preparePlayer call that the task ends with builds new ones.
     */
    private void onQualitySelected(DialogInterface dialog, int which) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];

        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String text = AppConfig.selectedQuality + "p";
        qualityButton.setText(text);

        releasePlayers();
        startLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * Mirrors the Cast state on the cast button. It is faded and disabled with no devices, at 0.8
     * alpha when devices exist but none is connected, and fully opaque otherwise. In that last
     * case (connecting or connected) local playback is paused while the Cast device takes over.
     */
    private void onCastStateChanged(int state) {

        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        } else {
            SimpleExoPlayer localPlayer = this.exoPlayer;
            if (localPlayer != null) {
                localPlayer.setPlayWhenReady(false);
            }
            castButton.setAlpha(1.0f);
            castButton.setEnabled(true);
        }
    }

    /**
     * finishAndRemoveTask also drops the task from the recents list. It exists only from Lollipop,
     * so older releases just finish.
     */
    private void onBackClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    private void onPrevClick(View v) {
        playPreviousEpisode();
    }

    private void onNextClick(View v) {
        playNextEpisode();
    }

    private void onEpisodeListClick(View v) {
        showEpisodeList();
    }

    /**
     * A tap anywhere on the root layout toggles the toolbar and side buttons.
     */
    private void onRootClick(View v) {
        if (!controlsVisible) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Only ACTION_DOWN toggles, so one tap flips the controls once. Returning false leaves the
     * touch unconsumed, so the WebView page still receives it.
     */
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
     * The position in the dialog list becomes the new episodeIndex. releasePlayers saves the old
     * episode's progress before the index changes, and resetResumeState makes the new episode
     * start from its default position with autoplay. The dialog is dismissed even when the load
     * throws.
     */
    private void onEpisodeSelected(AlertDialog alertDialog, View itemView, int itemPosition) {
        try {
            releasePlayers();
            resetResumeState();
            episodeIndex = itemPosition;
            loadEpisode();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        alertDialog.dismiss();
    }

    /**
     * Deletes stored files of every watched episode except the current one, recomputes the anime's
     * storage size, and clears progress and cached sources of those same episodes. Every failure is
     * only printed, so a partial cleanup still saves.
     */
    private void cleanupAndSave() {

        try {
            for (AnimeItem.Episode2 episode2 : anime.episodes) {
                // Episodes are matched to the current one by title, ignoring case, so any episode
                // sharing the current title is kept too.
                if (episode2.watched && !episode2.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    String epPath = (AppConfig.storePath + "/" + anime.title + "/" + episode2.title + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    File folder = new File(epPath);
                    try {
                        FileUtils.delete(folder);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // size stays empty when measuring throws. A missing folder is reported as the
            // formatted size of 0.
            String animePath = AppConfig.storePath + "/" + anime.title;
            String size = "";
            try {
                animePath = animePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File folder = new File(animePath);
                long folderSize = 0;
                if (folder.exists()) {
                    folderSize = FileUtils.getSize(folder);
                }
                size = FileUtils.formatSize(folderSize);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // updateItem receives the anime while those episodes still hold their progress. The
            // reset in the loop below only reaches AnimeRepository.save.
            AppConfig.getInstance().updateItem(anime);

            for (AnimeItem.Episode2 episode2 : anime.episodes) {
                if (episode2.watched && !episode2.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    // With progress and sources cleared, these episodes resolve their links afresh
                    // the next time they open, because loadEpisode leaves episodeInfo null when no
                    // stored source exists.
                    episode2.progress = 0;
                    episode2.downloadedBytes = 0;
                    episode2.sources.clear();
                }
            }
            anime.cacheSize = size;

            AnimeRepository.save(this.anime);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void onHideControlsTimeout() {
        hideControls();
    }

    /**
     * While ads are on, this fires every AppConfig.adInterval and shows the ad again.
     */
    private void onIdleTimeout() {
        resetIdleTimer();
    }

    /**
     * Ends the Cast session and stops remote playback, clearing its items. Playback then moves
     * back to the local player if one still exists.
     */
    private void onCastErrorDismiss(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        CastPlayer localCast = this.castPlayer;
        if (localCast != null) {
            localCast.stop(true);
        }

        SimpleExoPlayer localPlayer = this.exoPlayer;
        if (localPlayer != null) {
            switchPlayer(localPlayer);
        }
    }

    /**
     * Loads url into the Cast player, starting at pos milliseconds. Util.inferContentType judges
     * the URL's extension: a path ending in .m3u8 gives HLS, .mpd gives DASH, and anything
     * unrecognised is sent as MP4.
     */
    private void playUrl(String url, long pos) {
        try {
            int type = Util.inferContentType(url);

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
                case C.TYPE_OTHER:
                default:
                    mimeType = MimeTypes.VIDEO_MP4;
                    break;
            }

            // Gives the Cast receiver the cover image, the episode label shown in the header and
            // the anime title.
            MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();

            com.google.android.exoplayer2.MediaItem.Builder mediaItemBuilder = new com.google.android.exoplayer2.MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(mediaMetadata)
                    .setMimeType(mimeType);

            // A subtitle track is attached only when the resolved stream carries one. Its language
            // tag is the lowercased anime source name.
            if (!AppConfig.isNullOrEmpty(streamState.subtitleUrl)) {
                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(streamState.subtitleUrl), streamState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
                mediaItemBuilder.setSubtitles(Collections.singletonList(subtitle));
            }

            mediaItem = mediaItemBuilder.build();

            // The route dialog opens only after the item is set, so choosing a device starts this
            // media.
            castPlayer.setMediaItem(mediaItem, pos);

            progressBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        } catch (Throwable ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(ex.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onCastErrorDismiss(dialog, which));

            builder.show();
        }
    }

    /**
     * Same recovery as onCastErrorDismiss, reached from the dialog shown after a Cast playback
     * error.
     */
    private void onPlayerErrorDismiss(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        CastPlayer localCast = this.castPlayer;
        if (localCast != null) {
            localCast.stop(true);
        }

        SimpleExoPlayer localPlayer = this.exoPlayer;
        if (localPlayer != null) {
            switchPlayer(localPlayer);
        }
    }

    /**
     * Runs on a worker thread started by onPlayerError. resolveStreamAt starts from index + 1, so
     * each error moves one server along; after a failure at index 1, the next try resolves index
     * 2. preparePlayer touches views, so it is posted to the UI thread.
     */
    private void loadNextServer() {
        streamState = AppConfig.getInstance().resolveStreamAt(episodeInfo.links, streamState.index + 1);
        runOnUiThread(this::preparePlayer);
    }

    /**
     * Reads the stream URL now, then posts playUrl to the UI thread. It is called from the worker
     * thread that restorePosition starts.
     */
    private void playUrlAtPosition(long pos) {
        String streamUrl = streamState.url;
        runOnUiThread(() -> playUrl(streamUrl, pos));
    }

    /**
     * Builds a dialog listing every episode, with the current one highlighted through the
     * adapter's index. The repository copy is read so that watched flags saved by loadEpisode show
     * up, with the in-memory anime as fallback. A tap on an item goes to onEpisodeSelected
     * together with this dialog.
     */
    private void showEpisodeList() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_episodes, null);
        builder.setView(dialogView);

        TextView txtAnimeName = dialogView.findViewById(R.id.txtAnime);

        RecyclerView lstSeries = dialogView.findViewById(R.id.lstDetail);
        txtAnimeName.setText(anime.title);

        AnimeItem anime2 = AnimeRepository.find(anime.title);

        if (anime2 == null) {
            anime2 = anime;
        }

        EpisodeAdapter adapter = new EpisodeAdapter(this, anime2, episodeIndex);

        adapter.hasHeader = false;
        lstSeries.setAdapter(adapter);
        lstSeries.setLayoutManager(new LinearLayoutManager(this));
        lstSeries.addItemDecoration(new DividerDecoration(this, 0));
        lstSeries.addItemDecoration(new SpacingDecoration(2));
        lstSeries.smoothScrollToPosition(episodeIndex);

        AlertDialog dialog = builder.create();

        lstSeries.addOnItemTouchListener(new ItemClickListener(this, (itemView, itemPosition) -> onEpisodeSelected(dialog, itemView, itemPosition)));

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * removeCallbacks comes first, so only one idleTask is ever pending when loadEpisode calls
     * this again. With ads removed, nothing is shown or scheduled.
     */
    private void resetIdleTimer() {

        if (!AppConfig.adsRemoved) {
            handler.removeCallbacks(idleTask);
            AppConfig.getInstance().showAd(this);
            handler.postDelayed(idleTask, AppConfig.adInterval);
        }
    }

    /**
     * Cancels any task still running, so only the newest load writes back into the activity. A
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task never reaches
     * preparePlayer.
     */
    private LoadEpisodeTask startLoadTask() {
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadEpisodeTask(this);
        return loadTask;
    }

    /**
     * Sets up the screen for episodeIndex and starts LoadEpisodeTask. Playback begins later, in
     * the task's onPostExecute and preparePlayer. Callers release the players before changing the
     * index.
     */
    private void loadEpisode() {
        // anime is null after onNewIntent, or when neither AppConfig.selectedItem nor the bundle
        // supplied it. The intent's "AnimeName" extra then selects it from the repository.
        if (anime == null) {
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        }

        resetIdleTimer();

        prevButton.setEnabled(true);
        prevButton.setAlpha(1.0f);

        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);

        // The list runs newest first. Index 0 has no newer episode, so next is disabled, and the
        // last index has no older one, so prev is disabled. With 10 episodes, index 0 disables
        // next and index 9 disables prev.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }

        if (episodeIndex >= (anime.episodes.size() - 1)) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // Extract episode number
        String txt = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
        // Keeps the text from the last occurrence of the episode-number label onward. When the
        // label is absent the text is unchanged, and a leftover of five characters or fewer, such
        // as "12", gets the label and a space in front.
        txt = txt.trim().replaceAll(".*" + AppConfig.getString(R.string.value_episode_num), AppConfig.getString(R.string.value_episode_num)).trim();

        if (txt.length() <= 5)
            txt = AppConfig.getString(R.string.value_episode_num) + " " + txt;

        episodeNameView.setText(txt);

        AppConfig.getInstance().onEpisodeOpened(this);

        // The repository copy holds the sources and flags that earlier loads saved, so it is
        // preferred over the in-memory anime.
        AnimeItem inst = AnimeRepository.find(anime.title);

        if (inst == null) {
            inst = anime;
        }

        // With no stored source at sourceIndex, episodeInfo stays null and the task fetches the
        // links from scratch.
        if (inst.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            episodeInfo = inst.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else {
            episodeInfo = null;
        }

        inst.episodes.get(episodeIndex).watched = true;

        AnimeRepository.save(inst);

        // With auto-clean on, anime becomes the repository copy, and the cleanup runs on its own
        // thread so file deletion and sizing stay off the UI thread.
        if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
            anime = inst;
            (new Thread(() -> cleanupAndSave())).start();
        }

        // Records the title of the last opened episode under the anime's title.
        SharedPreferences.Editor editor = getSharedPreferences("AnimeArabicInfo", MODE_PRIVATE).edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();

        // Counts from the oldest episode: with 12 episodes, index 0 shows "12/12" and index 11
        // shows "1/12".
        episodeButton.setText(anime.episodes.size() - episodeIndex + "/" + anime.episodes.size());

        progressBar.setVisibility(View.VISIBLE);

        // Runs on AppConfig.executor, whose queue onCreate cleared, rather than on AsyncTask's
        // default executor.
        startLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);

        showControls();

        // The controls show now, and hideControlsTask hides them after controlsHideDelay.
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    // The previous episode sits at the next index of the list
    private void playPreviousEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            releasePlayers();
            resetResumeState();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * The next episode is the newer one at index - 1. At index 0 there is none, and the call does
     * nothing.
     */
    private void playNextEpisode() {
        if (episodeIndex > 0) {
            releasePlayers();
            resetResumeState();
            episodeIndex--;
            loadEpisode();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old episode's progress is saved before the intent, the anime and the index change.
        // Setting anime to null makes loadEpisode look it up by the new intent's "AnimeName"
        // extra.
        releasePlayers();
        resetResumeState();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null) {
                currentPlayer.setPlayWhenReady(false);
            } else {
                autoPlay = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        try {
            // Resumes local playback about ten seconds back: at 65000 ms it seeks to 55000 ms, and
            // under 10000 ms it stays where it is. If no player exists yet, autoPlay is set so the
            // next one starts playing.
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > 10000) {
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - 10000);
                    }
                    currentPlayer.setPlayWhenReady(true);
                } else {
                    autoPlay = true;
                }
            }

            // Reapplies the saved orientation lock each time the activity returns.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back always closes the screen, but the event still falls through to the dispatch below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }

        // Keys go to the control view of the active player so its key handling works. When no
        // player exists, currentPlayer and exoPlayer are both null, so the first branch matches
        // and keys go to playerView.
        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == castPlayer) {
            return castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme has to be set before super.onCreate so the window is created with it.
        if (intent.getStringExtra("spherical_stereo_mode") != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // requestWindowFeature must come before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After a process restart the anime source is reloaded from the root preferences and set
        // up again. An empty stored value is passed on unchanged.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        AppConfig.infoPrefsName = "AnimeArabicInfo";
        AppConfig.prefsName = "AnimeArabic_preferences";
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        setContentView(R.layout.act_episode);

        // Swipe from the left edge to close the player
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity(1.0f);
        builder.setScrimColor(Color.BLACK);
        builder.setScrimStartAlpha(0.8f);
        builder.setScrimEndAlpha(0.0f);
        builder.setVelocityThreshold(2400.0f);
        builder.setDistanceThreshold(0.25f);
        builder.setEdgeOnly(true);
        // The swipe starts only within the left tenth of the screen, and closes the screen once it
        // passes a quarter of the width or the velocity threshold.
        builder.setEdgeSize(0.1f);
        Slidr.attach(this, builder.build().toSlidrConfig());

        // The views must exist before loadEpisode, which sets texts, button states and the
        // progress bar.
        initViews(savedInstanceState);

        // The anime comes from AppConfig.selectedItem. The bundle is used only when that is null,
        // as after the process was restarted.
        if (anime == null) {
            restoreState(savedInstanceState);
        }

        // After recreation the bundle's index wins over the intent's, so rotating keeps the
        // episode that was chosen later.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps its onPostExecute from building players for a destroyed
        // screen. Clearing the handler stops the hide and ad timers, and releasePlayers saves
        // progress before freeing both players.
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releasePlayers();
        if (castContext != null && castStateListener != null) {
            castContext.removeCastStateListener(castStateListener);
        }
        AppConfig.getInstance().destroyWebView(webPlayerView);
    }

    /**
     * Reads back what onSaveInstanceState stored, including AppConfig's static paths and ad flag,
     * since static fields start over when the process restarts. onCreate calls this only when
     * anime is still null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null) {
                anime = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
            }
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // anime.title is read without a check, so anime must be set by now. savePosition runs
        // before autoPlay and position are written, so the bundle holds the live player's values.
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);

        outState.putInt("iPosEpisode", episodeIndex);
        savePosition();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState) {

        toolbarLayout = findViewById(R.id.layoutToolbar);
        castButton = findViewById(R.id.btnCast);
        lockButton = findViewById(R.id.btnLock);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = (Button) findViewById(R.id.btnQuality);
        episodeNameView = findViewById(R.id.txtEpisodeName);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        episodeButton = (Button) findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = (ImageButton) findViewById(R.id.exo_next2);

        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, castButton);

        // If getting the shared CastContext throws, the button stays faded and disabled and
        // castContext stays null, which the listeners and onDestroy allow for.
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
        } catch (RuntimeException ex) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
            ex.printStackTrace();
        }

        // The back icon is tinted with the theme's menuColor attribute, so it follows the theme
        // applied in onCreate.
        Drawable drawable = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(drawable);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(v -> onBackClick(v));

        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));

        // The quality button stays faded and disabled until preparePlayer learns that the stream
        // offers qualities.
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);

        int orientation = AppConfig.getInstance().getOrientation(this);

        // A saved sensor-portrait or sensor-landscape orientation counts as locked and shows the
        // lock icon.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }

        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(v -> onPrevClick(v));

        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(v -> onNextClick(v));

        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(v -> onEpisodeListClick(v));

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castControlView = findViewById(R.id.cast_player_view);

        // Restores play-when-ready and position after recreation, and otherwise starts from the
        // defaults set by resetResumeState.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            position = savedInstanceState.getLong("position");
        } else {
            resetResumeState();
        }

        findViewById(R.id.root).setOnClickListener(v -> onRootClick(v));

        webPlayerView = findViewById(R.id.webPlayerView);

        // A transparent background lets the layout behind show through until a page draws.
        webPlayerView.setBackgroundColor(0);
        WebSettings webSettings = webPlayerView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webSettings.setLoadWithOverviewMode(true);

        // Lets HTTPS pages load HTTP media and lets embedded players set third-party cookies. Both
        // settings exist only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        }

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // File URLs may not read other files or other origins, while content and file access for
        // the WebView itself stay enabled.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Lets media start without a tap, which the embedded page's player.play() call relies on.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webPlayerView));
        webPlayerView.setOnTouchListener((v, event) -> onWebTouch(v, event));

        clearWebView();
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Keeps the previous values when no player exists. The content position is clamped so it never
     * goes below 0.
     */
    private void savePosition() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            position = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Loads an empty transparent page with an empty base URL, so the view is blank but keeps its
     * size.
     */
    private void clearWebView() {
        String data = "<html><head>\n";
        data += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";

        data += "<style>\n";
        data += " body {\n";
        data += "    background-color:transparent;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += "    width: 100%;\n";
        data += "    height: 100%;\n";
        data += " }\n";
        data += "</style>\n";

        data += "</head>\n";
        data += "<body>\n";
        data += "<br><br><br></body></html>";

        webPlayerView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Works on copies of the activity's fields taken in the constructor, so the background step
     * does not touch the activity. onPostExecute writes the results back only if the activity is
     * still reachable. The WeakReference lets a finished activity be collected while the task is
     * still running.
     */
    private static class LoadEpisodeTask extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {
        /**
         * Set false when the links came from the sync endpoint, so they are not uploaded back. It
         * is set true again once AnimeFetcher provides the links.
         */
        boolean shouldSave = true;
        private WeakReference<Episode> activityRef;
        private AnimeItem anime;
        private AnimeItem.EpisodeSources result;
        private StreamInfo streamState;
        int episodeIndex, sourceIndex;

        private LoadEpisodeTask(Episode context) {
            activityRef = new WeakReference<>(context);

            anime = context.anime;
            result = context.episodeInfo;
            // This is the same object the activity holds, so the resets in onPreExecute reach the
            // activity too.
            streamState = context.streamState;
            episodeIndex = context.episodeIndex;
            sourceIndex = context.sourceIndex;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, clearing the stream fields that
            // the loader fills in.
            streamState.url = "";
            streamState.referer = "";
            streamState.useWebPlayer = false;
            streamState.hasQualities = false;
        }

        @Override
        protected AnimeItem.EpisodeSources doInBackground(String... params) {
            // Step one: with no usable cached links and sync enabled, the sync endpoint is asked
            // for links that were shared earlier. Any failure is printed and the load carries on.
            if (result == null || result.links.size() == 0) {

                try {
                    if (AppConfig.syncEnabled) {
                        String animeName = AppConfig.encode(anime.title);
                        String ep = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String slug = AppConfig.encode(anime.episodes.get(episodeIndex).url);

                        // searchFormat takes the app key, the anime name, the episode title and
                        // the episode URL, each passed through AppConfig.encode.
                        String cloudUrl = String.format(AppConfig.searchFormat, "AnimeArabic", animeName, ep, slug);
                        String epData = AppConfig.fetchText(cloudUrl, 20000);

                        if (epData != null && !epData.isEmpty()) {
                            AnimeItem.EpisodeSources sources = AnimeRepository.parseSources(epData);
                            if (sources != null && sources.links.size() > 0) {
                                shouldSave = false;
                                result = sources;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // A stored file wins. Its path becomes the stream URL and the links, if any, come back
            // unchanged, skipping the liveness check, the fetch and stream resolution.
            String movieFilename = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            streamState.url = AppConfig.findLocalFile(movieFilename, AppConfig.storePath);

            if (!AppConfig.isNullOrEmpty(streamState.url)) {
                return result != null ? result : new AnimeItem.EpisodeSources();
            }

            // Drop the known sources if any of them is no longer reachable
            if (result != null && result.links.size() > 0) {
                boolean remove = false;

                for (String url : result.links) {
                    String refer = "";
                    String realUrl = url;

                    // A link of the form "a->b" uses a as the referer and checks b. Links without
                    // the arrow are checked with an empty referer.
                    if (url.contains("->")) {
                        String[] data = url.split("->");
                        refer = data[0];
                        realUrl = data[1];
                    }

                    // A single dead link clears the whole list, which forces a fresh fetch below.
                    if (!AppConfig.isLinkAlive(realUrl, refer)) {
                        remove = true;
                        break;
                    }
                }

                if (remove) {
                    result.links.clear();
                }
            }

            // Step three: with no links left, AnimeFetcher scrapes them from the episode's page.
            // Links found here are marked for upload.
            if (result == null || result.links.size() == 0) {
                shouldSave = true;

                // The stored source at sourceIndex, when present, goes to the fetcher together
                // with the titles and the page URL.
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    result = AnimeFetcher.getInstance().fetch(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    result = AnimeFetcher.getInstance().fetch(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }

            // Unless a local file was found, the stream picked from the links becomes streamState.
            if (AppConfig.isNullOrEmpty(streamState.url)) {
                // Read streaming URL
                if (result != null) {
                    streamState = AppConfig.getInstance().resolveStream(result.links);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(AnimeItem.EpisodeSources fetched) {

            if (result == null) {
                result = fetched;
            } else {
                result.links = fetched.links;
                result.position = fetched.position;
                result.extras = fetched.extras;
                result.duration = fetched.duration;
            }

            AnimeItem anime2 = AnimeRepository.find(anime.title);

            if (anime2 == null) {
                anime2 = anime;
            }

            // The sources are stored in the repository copy at sourceIndex: the entry is replaced,
            // or the sources are appended when the list is shorter.
            if (episodeIndex < anime2.episodes.size()) {
                if (anime2.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    anime2.episodes.get(episodeIndex).sources.set(sourceIndex, result);
                } else {
                    anime2.episodes.get(episodeIndex).sources.add(result);
                }

                AnimeRepository.save(anime2);

                anime = anime2;

                // Uploads only links that this device fetched and only when some were found, so
                // links that came from the sync endpoint are not sent back.
                if (shouldSave && AppConfig.syncEnabled) {
                    if (!fetched.links.isEmpty()) {
                        String episodeName = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
                        // Removes the anime title and turns every run of characters other than
                        // digits, dots and commas into one underscore: " Episode 12" becomes
                        // "_12".
                        episodeName = episodeName.replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();

                        String postData = AnimeRepository.serializeSources(result);

                        AppConfig.uploadSources("AnimeArabic", anime.title, episodeName, postData);
                    }
                }
            }

            // Hands every copied field back, including the possibly replaced anime and
            // streamState, and then starts playback.
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().episodeInfo = result;
                activityRef.get().streamState = streamState;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().preparePlayer();
            }
        }
    }

    /**
     * Shows the stream in the WebView. Direct media URLs play in a video.js <video> element, and
     * anything else is framed in an iframe. A new WebViewClient then watches for the page's first
     * media request and hands its URL to the native player.
     */
    private void loadWebPlayer() {
        // mimeType becomes the type attribute of the <source> element when the URL is a direct
        // media link.
        int type = Util.inferContentType(streamState.url);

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
            case C.TYPE_OTHER:
            default:
                mimeType = MimeTypes.VIDEO_MP4;
                break;
        }

        String data = "<html><head>\n";
        data += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";

        data += "<style>\n";

        data += " body {\n";
        data += "    background-color:transparent;\n";
        data += "    top: 0;\n";
        data += "    left: 0;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += "    width: 100vw;\n";
        data += "    height: 100vh;\n";
        data += " }\n";
        // In portrait the iframe is pushed 125px down and limited to 60% of the height, leaving
        // room for the toolbar.
        data += " @media screen and (orientation:portrait) {\n";
        data += "    iframe {\n";
        data += "        top: 0;\n";
        data += "        left: 0;\n";
        data += "        position: absolute;\n";
        data += "        margin-top: 125px;\n";
        data += "        height: 60%;\n";
        data += "    }\n";
        data += " }\n";
        data += "</style>\n";

        // The same markers decide both the extra player assets here and the element written below,
        // so the two checks must stay in step.
        if (AppConfig.containsAny(streamState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            data += "<style>\n";
            data += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            data += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            data += "</style>\n";

            data += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            data += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            data += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }

        data += "</head>\n";
        data += "<body>\n";

        if (AppConfig.containsAny(streamState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            data += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The URL is HTML-escaped before it goes into the attribute, so quotes or ampersands
            // in it cannot break the markup.
            data += "    <source src=\"" + TextUtils.htmlEncode(String.valueOf(streamState.url)) + "\" type=\"" + mimeType + "\">\n";
            data += "</video>\n";

            data += "<script>\n";
            data += "var player = videojs('webPlayer');\n";
            data += "player.play();\n";
            data += "</script>\n";
        } else {
            data += "<iframe src=\"" + TextUtils.htmlEncode(String.valueOf(streamState.url)) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            data += "</iframe>";
        }

        data += "</body></html>";

        // The referer serves as the page's base URL, so relative requests from the page resolve
        // against it.
        webPlayerView.loadDataWithBaseURL(streamState.referer, data, "text/html", "UTF-8", "");

        webPlayerView.setVisibility(View.VISIBLE);
        // The interceptor below compares this count with 3, and onPlayerError uses it to decide
        // whether the web player may be tried again.
        streamState.interceptCount = 2;

        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Requests to the analytics host are ignored, whatever their path contains.
                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamState.interceptCount++;

                        // loadWebPlayer sets interceptCount to 2 before this client is installed,
                        // and each matching request only raises it. The hand-off to the native
                        // player runs only on the first such request, where the count equals 3.
                        if (streamState.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            // Runs on a WebView worker thread, so the switch is posted to the UI
                            // thread. The page is hidden and blanked, the intercepted URL becomes
                            // the stream, and new native players are built for it.
                            runOnUiThread(() -> {
                                webPlayerView.setVisibility(View.GONE);
                                webPlayerView.loadUrl("about:blank");
                                streamState.url = url;
                                streamState.useWebPlayer = false;
                                releasePlayers();
                                preparePlayer();
                            });
                        }
                    }
                }

                // The request itself is always passed on, so the page keeps loading it until the
                // switch runs.
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The request-object variant used from Lollipop, with the same matching and
                // hand-off as the string variant above.
                String url = request.getUrl().toString();

                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamState.interceptCount++;

                        if (streamState.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> {
                                webPlayerView.setVisibility(View.GONE);
                                webPlayerView.loadUrl("about:blank");
                                streamState.url = request.getUrl().toString();
                                streamState.useWebPlayer = false;
                                releasePlayers();
                                preparePlayer();
                            });
                        }
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }


            // Returning true stops the WebView from following any navigation, so the generated
            // player page stays loaded.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // Loading has handed over to the page, so the spinner is hidden.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The toolbar slides down to sit just below the status bar and the side buttons slide back to
     * x = 0, over 500 ms. Because of the controlsVisible guard, a repeated call only reapplies the
     * immersive flags.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (!controlsVisible) {
            ObjectAnimator s = ObjectAnimator.ofFloat(toolbarLayout, "translationY", AppConfig.getStatusBarHeight(this));
            s.setDuration(500);
            s.start();

            ObjectAnimator animator = ObjectAnimator.ofFloat(castButton, "translationX", 0);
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
     * The toolbar moves up by its own height plus the status bar, so it is fully off screen, and
     * each side button moves left by its own width.
     */
    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (controlsVisible) {
            ObjectAnimator s = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight() - AppConfig.getStatusBarHeight(this));
            s.setDuration(500);
            s.start();

            ObjectAnimator animator = ObjectAnimator.ofFloat(castButton, "translationX", -castButton.getWidth());
            animator.setDuration(500);
            animator.start();

            animator = ObjectAnimator.ofFloat(lockButton, "translationX", -lockButton.getWidth());
            animator.setDuration(500);
            animator.start();

            animator = ObjectAnimator.ofFloat(bufferButton, "translationX", -bufferButton.getWidth());
            animator.setDuration(500);
            animator.start();

            animator = ObjectAnimator.ofFloat(qualityButton, "translationX", -qualityButton.getWidth());
            animator.setDuration(500);
            animator.start();

            controlsVisible = false;
        }
    }

    /**
     * First saves the duration and position into episodeInfo and the repository copy, marking the
     * episode watched. If that throws (no player, no episodeInfo, or no stored source at
     * sourceIndex), the error is printed and the release still goes ahead.
     */
    private void releasePlayers() {
        try {
            episodeInfo.duration = currentPlayer.getDuration();
            episodeInfo.position = Math.max(0, currentPlayer.getContentPosition());

            AnimeItem anime2 = AnimeRepository.find(anime.title);

            if (anime2 == null) {
                anime2 = anime;
            }

            if (episodeIndex < anime2.episodes.size()) {
                anime2.episodes.get(episodeIndex).watched = true;
                // The episode's displayed duration is the player's duration formatted by
                // AppConfig.formatDuration.
                anime2.episodes.get(episodeIndex).duration = AppConfig.formatDuration(episodeInfo.duration);
                anime2.episodes.get(episodeIndex).sources.set(sourceIndex, episodeInfo);
                AnimeRepository.save(anime2);
            }

            savePosition();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (exoPlayer != null) {
            // The view is detached before the player is released, so it stops drawing from a dead
            // player.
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
            castPlayer = null;
        }

        // A null currentPlayer is what makes preparePlayer build new players.
        currentPlayer = null;
    }

    /**
     * A Cast player with an empty timeline has nothing to seek in, so the media is loaded there at
     * positionMs through a worker thread that posts playUrl. Otherwise the player seeks and takes
     * playWhenReady.
     */
    private void restorePosition(int windowIndex, long positionMs, boolean playWhenReady) {
        if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {

            Thread thread = new Thread(() -> playUrlAtPosition(positionMs));

            thread.start();
        } else {
            currentPlayer.seekTo(windowIndex, positionMs);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    private void resetResumeState() {
        // C.TIME_UNSET as the position makes the next seek go to the item's default start.
        autoPlay = true;
        position = C.TIME_UNSET;
    }

    /**
     * Moves playback to newPlayer. Position, play-when-ready and window index come from the old
     * player unless it had ended, and otherwise from the saved position and autoPlay. A switch to
     * the player already in use does nothing.
     */
    private void switchPlayer(Player newPlayer) {
        if (currentPlayer == newPlayer) {
            return;
        }
        // Player state management.
        long playbackPositionMs;
        // Stays 0 unless the old player reports a window, so it is C.INDEX_UNSET only when that
        // player reports it.
        int windowIndex = 0;
        boolean playWhenReady;

        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        playbackPositionMs = position;
        playWhenReady = autoPlay;

        if (currentPlayer != null) {
            if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = currentPlayer.getCurrentPosition();
                playWhenReady = currentPlayer.getPlayWhenReady();
                windowIndex = currentPlayer.getCurrentWindowIndex();
            }

            // The old player is stopped, so only one of the two plays at a time.
            currentPlayer.stop();
        }

        currentPlayer = newPlayer;
        if (currentPlayer == exoPlayer) {
            boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
            // The local player is prepared on every switch to it, including the first start from
            // preparePlayer.
            exoPlayer.prepare();
            if (haveStartPosition) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }

        if (windowIndex != C.INDEX_UNSET) {
            restorePosition(windowIndex, playbackPositionMs, playWhenReady);
        }
    }

    @NonNull
    private DefaultDataSourceFactory createDataSourceFactory() {
        // Each HTTP request of the local player carries the stream's referer and the user agent
        // that AppConfig chooses for this URL.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Referer", streamState.referer);
        requestHeaders.put("User-Agent", AppConfig.getUserAgent(streamState.url));

        // Redirects between http and https are followed, since the default factory refuses to
        // switch protocol.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);

        httpDataSourceFactory.setDefaultRequestProperties(requestHeaders);

        return new DefaultDataSourceFactory(this, httpDataSourceFactory);
    }

    /**
     * Web mode hides the native views and hands over to loadWebPlayer. Otherwise the native view
     * shows, and if no player exists, a new ExoPlayer and CastPlayer are built for streamState and
     * switchPlayer picks the Cast one when a session is available.
     */
    private void preparePlayer() {

        if (streamState.useWebPlayer) {
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();

            return;
        }

        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);

        // The quality button is enabled only when the resolved stream offers qualities, and shows
        // "---p" otherwise.
        if (streamState.hasQualities) {
            qualityButton.setAlpha(1.0f);
            qualityButton.setEnabled(true);
            qualityButton.setText(AppConfig.selectedQuality + "p");
        } else {
            qualityButton.setAlpha(0.3f);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }

        // An existing player is kept as it is. Callers that need a new stream call releasePlayers
        // first.
        if (currentPlayer == null) {
            if (episodeInfo == null) {
                episodeInfo = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
            }

            // When resolution gave no URL, the referer is tried as the stream itself.
            if (AppConfig.isNullOrEmpty(streamState.url)) {
                streamState.url = streamState.referer;
            }

            if (!AppConfig.isNullOrEmpty(streamState.subtitleUrl)) {
                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(streamState.subtitleUrl), streamState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
                mediaItem = new com.google.android.exoplayer2.MediaItem.Builder()
                        .setUri(streamState.url)
                        .setSubtitles(Collections.singletonList(subtitle))
                        .build();
            } else {
                mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(streamState.url);
            }

            // The third load-control value is the buffer needed before playback starts, taken from
            // the saved seconds: 15 becomes 15000 ms and 0 becomes 0 ms.
            exoPlayer = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(createDataSourceFactory())).setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build()).build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(autoPlay);
            playerView.setPlayer(exoPlayer);

            try {
                // Cast is optional here. If building the CastPlayer throws, castPlayer stays null
                // and playback stays local.
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);
                castPlayer.setSessionAvailabilityListener(new CastSessionAvailabilityListener());
                castControlView.setPlayer(castPlayer);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            boolean isCasting = false;

            if (castPlayer != null) {
                isCasting = castPlayer.isCastSessionAvailable();
            }

            String castStatus = "isCastSessionAvailable: " + isCasting;

            switchPlayer(isCasting ? castPlayer : exoPlayer);
        }
    }

    private void onBufferSelected(DialogInterface dialog, int which) {
        // Maps the dialog index to seconds in the same order as changeBuffer's list: index 0 is 0
        // s and index 5 is 30 s. Any other index keeps 15.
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

        // The players are rebuilt, so the new buffer takes effect at once, starting from the saved
        // position.
        releasePlayers();
        preparePlayer();
    }

    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // The picked index goes to onBufferSelected, so this list and that switch must stay in the
        // same order.
        CharSequence[] buffers = new CharSequence[]{
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(buffers, (dialog, which) -> onBufferSelected(dialog, which));
        builder.show();
    }

    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // Expects AppConfig.qualityOptions to hold at least five entries. The picked index selects
        // the same entry in onQualitySelected.
        CharSequence[] items = new CharSequence[]{
                AppConfig.qualityOptions[0] + "p",
                AppConfig.qualityOptions[1] + "p",
                AppConfig.qualityOptions[2] + "p",
                AppConfig.qualityOptions[3] + "p",
                AppConfig.qualityOptions[4] + "p"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(items, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }


    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        // A saved sensor-portrait or sensor-landscape orientation counts as locked: the tap
        // unlocks it to full sensor rotation. Otherwise the tap locks to the current orientation.
        int orientation = AppConfig.getInstance().getOrientation(this);

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            // un-lock
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Lock to the current orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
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

        // The hide timer restarts, so the controls stay up for a full controlsHideDelay after the
        // tap.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    // Player.Listener implementation

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        // Drives the spinner from the player state. STATE_ENDED also brings the controls back.
        try {
            if (playbackState == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showControls();
            }

            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);

                // A saved resume point is applied once, ten seconds back: 25000 ms seeks to 15000
                // ms, and 8000 ms seeks to 8000 ms. It is then cleared, so later READY states do
                // not seek again.
                if (episodeInfo.position > 0) {
                    // Subtract 10 seconds for seeking
                    if (episodeInfo.position > 10000) {
                        currentPlayer.seekTo(0, episodeInfo.position - 10000);
                    } else {
                        currentPlayer.seekTo(0, episodeInfo.position);
                    }
                    episodeInfo.position = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {

        // Cast errors only show a dialog, whose Close button ends the session and returns to the
        // local player.
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onPlayerErrorDismiss(dialog, which));

            builder.show();
        } else {
            // Local errors try the next server unless the referer's host is in
            // AppConfig.blockedHosts or the index is past the last source. In that case playback
            // stops there, with one web-player attempt if the count allows.
            if (AppConfig.containsAny(streamState.referer, AppConfig.blockedHosts, ";") || streamState.index >= streamState.sources.size()) {
                progressBar.setVisibility(View.INVISIBLE);

                if (!AppConfig.isNullOrEmpty(streamState.url)) {
                    // loadWebPlayer raises interceptCount to 2 and nothing lowers it, so this
                    // StreamInfo falls back to the web player only once.
                    if (streamState.interceptCount < 2) {
                        streamState.useWebPlayer = true;
                        preparePlayer();
                    }
                }
                savePosition();
                showControls();
            } else {
                // The progress is saved and the players freed before the next server is resolved
                // on a worker thread, because resolving may block.
                releasePlayers();
                resetResumeState();
                (new Thread(() -> loadNextServer())).start();
            }
        }
    }

    /**
     * Listener of changes in the cast session availability.
     */
    private class CastSessionAvailabilityListener implements SessionAvailabilityListener {

        @Override
        public void onCastSessionAvailable() {
            // Called when a Cast session starts, which moves playback to the remote device at the
            // current position.
            switchPlayer(castPlayer);
        }

        @Override
        public void onCastSessionUnavailable() {
            // When the session ends, playback returns to the local player if it has not been
            // released.
            if (exoPlayer != null) {
                switchPlayer(exoPlayer);
            }
        }
    }
}
