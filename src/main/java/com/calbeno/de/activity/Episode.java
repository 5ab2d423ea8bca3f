/*
 * Plays one episode of the selected series full screen, first loading its stream links in the
 * background and then playing them through a local ExoPlayer, a Cast receiver, or a generated
 * WebView page. loadEpisode updates the header and navigation buttons, marks the episode watched
 * and starts an EpisodeLoader. The loader's onPostExecute copies anime, episodeInfo,
 * currentQuality and the indices back into the activity and calls startPlayback, which either
 * builds the web page or builds the ExoPlayer/CastPlayer pair and picks one through switchPlayer.
 * releasePlayers writes playback progress into the repository before tearing the players down, so
 * every reload path calls it first. Playback errors step through the remaining links on a
 * background thread, and one Handler drives both the control auto-hide and a repeating ad timer.
 */
package com.calbeno.de.activity;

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
import com.calbeno.de.common.AnimeInfoFetcher;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.EpisodeListAdapter12;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * Serves as the player controller's visibility listener, so the toolbar slides with the player's
 * own controls, and as the Player.Listener for both the local and the cast player, so state
 * changes and errors from either arrive in the same callbacks.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Source entry for the current episode at sourceIndex, holding its links, saved position and
     * duration; null means the loader must fetch links, and the loader's result replaces or
     * refills it.
     */
    private AnimeItem.EpisodeSources episodeInfo;
    /**
     * Captured from AppConfig.selectedItem when the activity is constructed; if that is null it is
     * looked up by the "AnimeName" extra or saved-state key.
     */
    private AnimeItem anime;
    /**
     * MIME type inferred from the last URL handed to the web page or the cast receiver.
     */
    private String mimeType;
    /**
     * Resume flag used when a new player is built; resetResumeState sets it to true, saveState
     * copies it from the live player, and it survives recreation through the saved-instance
     * bundle.
     */
    private boolean autoPlay;
    /**
     * Resume position in milliseconds; C.TIME_UNSET after resetResumeState means no explicit start
     * position.
     */
    private long position;
    private MediaItem mediaItem;
    /**
     * 10000 ms, so the controls hide 10 seconds after they are shown or after the orientation lock
     * is toggled.
     */
    private int hideDelayMs;
    /**
     * Created in the constructor on the main thread, so every posted task runs on the UI thread.
     */
    private Handler handler;
    /**
     * Guards showControls and hideControls so each slide animation runs only on an actual change
     * of state.
     */
    private boolean controlsVisible;
    private Runnable hideControlsTask;
    private Runnable keepAliveTask;
    private LinearLayout toolbarLayout;
    private MediaRouteButton castButton;
    private ImageButton lockButton;
    private Button bufferButton;
    private Button qualityButton;
    private Button episodeButton;
    private TextView episodeNameView;
    private ImageButton backButton;
    private ProgressBar loadingBar;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * At most one loader is kept; createLoader cancels the previous one before making a new one.
     */
    private EpisodeLoader loader;
    private MyWebView webView;
    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Either exoPlayer, castPlayer or null; several methods compare it by identity to decide which
     * view receives keys and whether to pause.
     */
    private Player currentPlayer;
    private CastContext castContext;
    private CastPlayer castPlayer;
    /**
     * Index into anime.episodes; the next/previous buttons and the "n/total" label are derived
     * from it.
     */
    private int episodeIndex;
    /**
     * Index into the current episode's sources list; the loader takes a copy and writes it back
     * when it finishes.
     */
    private int sourceIndex;
    /**
     * Selected stream (URL, referer, subtitles, flags). The loader holds the same object, so
     * onPreExecute clears it for the activity as well until the loader may replace it with a new
     * one.
     */
    private StreamInfo currentQuality;
    /**
     * Kept as a field so onDestroy can remove the same listener instance it added.
     */
    private final CastStateListener castStateListener = this::onCastStateChanged;

    /**
     * Runs before onCreate, so no views exist yet; only plain state and the two Handler tasks are
     * set up here.
     */
    public Episode() {
        anime = AppConfig.selectedItem;
        autoPlay = false;
        position = 0;
        hideDelayMs = 10000;
        handler = new Handler();
        controlsVisible = false;
        episodeIndex = 0;
        sourceIndex = 0;
        currentQuality = new StreamInfo();
        currentPlayer = null;

        hideControlsTask = this::onHideTimeout;
        keepAliveTask = this::onKeepAlive;
    }

    /**
     * "which" indexes qualityOptions in the same order as the items built in changeQuality. The
     * choice is persisted and shown on the button, the players are released (which saves progress)
     * and the same episode URL is loaded again so the new quality is used.
     */
    private void onQualitySelected(DialogInterface dialog, int which) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String label = AppConfig.selectedQuality + "p";
        qualityButton.setText(label);
        releasePlayers();
        createLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * Uses three alpha levels: 0.3 and disabled when no device is found, 0.8 when devices exist
     * but none is connected, and 1.0 while connecting or connected. In the last case the local
     * player is paused so audio does not play on both the phone and the receiver.
     */
    private void onCastStateChanged(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha(1.0f);
            castButton.setEnabled(true);
        }
    }

    /**
     * On API 21 and later finishAndRemoveTask also removes the task from the recents list; older
     * versions only finish.
     */
    private void onBackClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    private void onPreviousClick(View view) {
        previousEpisode();
    }

    private void onNextClick(View view) {
        nextEpisode();
    }

    private void onEpisodeListClick(View view) {
        showEpisodeList();
    }

    private void onRootClick(View view) {
        if (!controlsVisible) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Toggles only on ACTION_DOWN so one tap toggles once rather than once per move event;
     * returning false leaves the touch for the WebView page.
     */
    private boolean onPlayerTouch(View view, MotionEvent event) {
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
     * The tapped list position is used directly as the new episodeIndex. Players are released
     * before the index changes so progress is saved against the old episode, and the dialog is
     * dismissed even if loading throws.
     */
    private void onEpisodeSelected(AlertDialog dialog, View view, int position) {
        try {
            releasePlayers();
            resetResumeState();
            episodeIndex = position;
            loadEpisode();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    private void onHideTimeout() {
        hideControls();
    }

    /**
     * Re-arms itself through scheduleKeepAlive, which produces a cycle that repeats every
     * AppConfig.adInterval until ads are removed or the handler is cleared.
     */
    private void onKeepAlive() {
        scheduleKeepAlive();
    }

    /**
     * Ends the session with stopCasting set to true, stops the cast player and, if a local player
     * still exists, moves playback back to it.
     */
    private void endCastSession(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) castPlayer.stop(true);
        if (exoPlayer != null) switchPlayer(exoPlayer);
    }

    /**
     * Same recovery as endCastSession, used from the dialog shown when the cast player reports an
     * error.
     */
    private void endCastSessionOnError(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) castPlayer.stop(true);
        if (exoPlayer != null) switchPlayer(exoPlayer);
    }

    /**
     * The receiver needs an explicit content type, so it is derived from the URL: a ".mpd" path
     * gives DASH, ".m3u8" gives HLS, a Smooth Streaming manifest gives SS, and any other URL is
     * sent as MP4. Artwork, episode title and series title go into the metadata, the subtitle is
     * attached when present, the route dialog is opened after loading, and any failure shows a
     * dialog whose Close ends the session.
     */
    private void loadCastMedia(String url, long position) {
        try {
            switch (Util.inferContentType(url)) {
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
            MediaMetadata metaData = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(metaData)
                    .setMimeType(mimeType);
            if (!AppConfig.isNullOrEmpty(currentQuality.subtitleUrl)) {
                List<MediaItem.Subtitle> subtitles = Collections.singletonList(
                        new MediaItem.Subtitle(Uri.parse(currentQuality.subtitleUrl), currentQuality.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT));
                mediaItemBuilder.setSubtitles(subtitles);
            }
            mediaItem = mediaItemBuilder.build();
            castPlayer.setMediaItem(mediaItem, position);
            loadingBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        } catch (Throwable e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage(e.getMessage());
            alert.setNegativeButton("Close", (dialog, which) -> endCastSession(dialog, which));
            alert.show();
        }
    }

    /**
     * Runs on its own thread when auto-clean is enabled. For each watched episode except the
     * current one (titles compared ignoring case) it deletes the stored .mp4, then measures what
     * remains of the series folder, clears those episodes' progress, size and sources, and saves
     * the series with the new cache size.
     */
    private void cleanUpFiles() {
        try {
            for (AnimeItem.Episode2 value : anime.episodes) {
                if (!value.watched) {
                    continue;
                }
                if (value.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    continue;
                }
                // Every character outside word characters, the two listed Unicode ranges, digits,
                // underscore, slash, dot and hyphen is removed, so "Show 1/Ep 2.mp4" becomes
                // "Show1/Ep2.mp4"; the stored file must have been named by the same rule.
                String pathEpisode = (AppConfig.storePath + "/" + anime.title + "/" + value.title + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File folderEpisode = new File(pathEpisode);
                try {
                    FileUtils.delete(folderEpisode);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            long tamBytes;
            String path = (AppConfig.storePath + "/" + anime.title);
            // Stays empty if the size cannot be computed, and that empty string is then saved as
            // the cache size.
            String tamStr = "";
            try {
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File myAnime = new File(path);
                tamBytes = myAnime.exists() ? FileUtils.getSize(myAnime) : 0;
                tamStr = FileUtils.formatSize(tamBytes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            AppConfig.getInstance().updateItem(anime);
            for (AnimeItem.Episode2 value : anime.episodes) {
                if (!value.watched) {
                    continue;
                }
                if (value.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    continue;
                }
                value.progress = 0;
                value.downloadedBytes = 0;
                value.sources.clear();
            }
            anime.cacheSize = tamStr;
            AnimeRepository.save(anime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the URL at call time and hops to the UI thread, because it is called from a worker
     * thread started in switchPlayerAndSeek.
     */
    private void castLoadLater(long position) {
        final String url = currentQuality.url;
        runOnUiThread(() -> loadCastMedia(url, position));
    }

    /**
     * Builds the episode picker dialog over the repository copy of the series when one exists, so
     * the watched flags shown are the stored ones, and scrolls to the current episode.
     */
    private void showEpisodeList() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        View customLayout = getLayoutInflater().inflate(R.layout.list_episodes, null);
        alert.setView(customLayout);
        TextView txtAnime = customLayout.findViewById(R.id.txtAnime);
        RecyclerView lstEps = customLayout.findViewById(R.id.lstDetail);
        txtAnime.setText(anime.title);
        AnimeItem myAnime = AnimeRepository.find(anime.title);
        if (myAnime == null) myAnime = anime;
        EpisodeListAdapter12 adapter = new EpisodeListAdapter12(this, myAnime, episodeIndex);
        adapter.showAll = false;
        lstEps.setAdapter(adapter);
        lstEps.setLayoutManager(new LinearLayoutManager(this));
        lstEps.addItemDecoration(new DividerDecoration(this, 0));
        lstEps.addItemDecoration(new SpacingDecoration(2));
        lstEps.smoothScrollToPosition(episodeIndex);

        // The dialog is created before the click listener is attached because the listener needs
        // the dialog in order to dismiss it after a selection.
        AlertDialog dialog = alert.create();
        lstEps.addOnItemTouchListener(new ItemClickListener(this, (view, position) -> onEpisodeSelected(dialog, view, position)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Does nothing once ads are removed. Removing any pending callback first keeps exactly one
     * timer queued, so calling this on every episode load does not stack ad timers.
     */
    private void scheduleKeepAlive() {
        if (AppConfig.adsRemoved) return;
        handler.removeCallbacks(keepAliveTask);
        AppConfig.getInstance().showAd(this);
        handler.postDelayed(keepAliveTask, AppConfig.adInterval);
    }

    /**
     * An AsyncTask can run only once, so each load uses a new instance; cancelling the old one
     * stops its onPostExecute from starting playback for an episode the user has already left.
     */
    private EpisodeLoader createLoader() {
        if (loader != null) loader.cancel(true);
        loader = new EpisodeLoader(this);
        return loader;
    }

    /**
     * Rebuilds the screen for episodeIndex and starts loading links; callers change players and
     * resume state before calling it, since it never releases players itself.
     */
    private void loadEpisode() {

        scheduleKeepAlive();

        if (anime == null) {
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        }

        previousButton.setEnabled(true);
        previousButton.setAlpha(1.0f);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        // Index 0 has no later episode, so "next" is disabled there and "previous" is disabled at
        // the last index; with 12 episodes and index 11 only "next" is enabled.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
        if (episodeIndex >= anime.episodes.size() - 1) {
            previousButton.setEnabled(false);
            previousButton.setAlpha(0.3f);
        }

        loadingBar.setVisibility(View.VISIBLE);

        // Removes the series title and everything before the episode label; for a label L, "Show -
        // L 3" becomes "L 3", and a remainder of five characters or fewer such as "3" is prefixed
        // to give "L 3".
        String episodeTitle = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim();
        episodeTitle = episodeTitle.replaceAll(".*" + AppConfig.getString(R.string.value_episode_num), AppConfig.getString(R.string.value_episode_num)).trim();
        if (episodeTitle.length() <= 5) {
            episodeTitle = AppConfig.getString(R.string.value_episode_num) + " " + episodeTitle;
        }
        episodeNameView.setText(episodeTitle);

        AppConfig.getInstance().onEpisodeOpened(this);

        // The stored copy of the series wins because it holds sources saved by earlier loads;
        // without a cached source for sourceIndex, episodeInfo stays null and the loader fetches
        // links.
        AnimeItem myAnime = AnimeRepository.find(anime.title);
        if (myAnime == null) myAnime = anime;
        if (myAnime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            episodeInfo = myAnime.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else {
            episodeInfo = null;
        }
        // The episode is saved as watched as soon as it is opened, not when playback ends.
        myAnime.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(myAnime);

        if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
            // anime is pointed at the stored object before the cleanup thread starts, so the
            // cleanup edits and saves the same series instance.
            anime = myAnime;
            (new Thread(this::cleanUpFiles)).start();
        }

        // Records the last opened episode title under the series title so it can be read back
        // later from this preferences file.
        SharedPreferences.Editor editor = getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();
        // Shows a 1-based count from the oldest episode: with 12 episodes, index 11 shows "1/12"
        // and index 0 shows "12/12".
        episodeButton.setText(anime.episodes.size() - episodeIndex + "/" + anime.episodes.size());
        loadingBar.setVisibility(View.VISIBLE);

        createLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);

        showControls();
        // The controls are shown first and then hidden after hideDelayMs by the shared hide task.
        handler.postDelayed(hideControlsTask, hideDelayMs);
    }

    // The episode list is newest first, so a lower index is a later episode
    private void nextEpisode() {
        // Stops at index 0, the newest episode.
        if (episodeIndex > 0) {
            releasePlayers();
            resetResumeState();
            episodeIndex--;
            loadEpisode();
        }
    }

    private void previousEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            releasePlayers();
            resetResumeState();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Saves progress and then tears down both players. The bookkeeping part is wrapped in a try
     * because currentPlayer or episodeInfo may be null, or the source slot may be missing for set,
     * and the teardown must still run in every such case.
     */
    private void releasePlayers() {
        try {
            episodeInfo.duration = currentPlayer.getDuration();
            // Negative positions are clamped to 0 so the stored resume point is never before the
            // start.
            episodeInfo.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeItem myAnime = AnimeRepository.find(anime.title);
            if (myAnime == null) myAnime = anime;
            if (episodeIndex < myAnime.episodes.size()) {
                myAnime.episodes.get(episodeIndex).watched = true;
                myAnime.episodes.get(episodeIndex).duration = AppConfig.formatDuration(episodeInfo.duration);
                myAnime.episodes.get(episodeIndex).sources.set(sourceIndex, episodeInfo);
                AnimeRepository.save(myAnime);
            }
            // Copies play-when-ready and position into the resume fields before the players
            // disappear, so a rebuilt player can continue from there.
            saveState();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The view is detached and the listener removed before release so a torn-down player no
        // longer reaches this activity's callbacks.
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
            // The session listener is cleared so a later cast session change cannot call
            // switchPlayer with released players.
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
            castPlayer = null;
        }
        currentPlayer = null;
    }

    private void switchPlayerAndSeek(int windowIndex, long position, boolean playWhenReady) {
        // The cast receiver has no media yet, so load it before seeking
        if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> castLoadLater(position)).start();
        } else {
            // A player that already has media is simply moved to the saved window and position and
            // given the saved play-when-ready flag.
            currentPlayer.seekTo(windowIndex, position);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Used whenever a different episode or stream is about to load: the next player starts playing
     * on its own and from its default position rather than the old episode's.
     */
    private void resetResumeState() {
        autoPlay = true;
        position = C.TIME_UNSET;
    }

    /**
     * Moves playback between the local and cast players while keeping position and play state.
     * Starting from no player it uses the resume fields; otherwise it reads the live player's
     * position unless playback has ended. For example, switching to cast at 95 s stores 95000 ms,
     * stops the local player, and because the receiver's timeline is empty the media is loaded
     * there at 95000 ms.
     */
    private void switchPlayer(Player newPlayer) {
        if (currentPlayer == newPlayer) {
            return;
        }
        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else // newPlayer is castPlayer
        {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // Save state from current player.
        long playbackPositionMs = position;
        int windowIndex = 0;
        boolean playWhenReady = autoPlay;
        if (currentPlayer != null) {
            // Save the current state.
            if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = currentPlayer.getCurrentPosition();
                playWhenReady = currentPlayer.getPlayWhenReady();
                windowIndex = currentPlayer.getCurrentWindowIndex();
            }
            currentPlayer.stop();
        }

        currentPlayer = newPlayer;
        // The local player is prepared here and seeked to the saved position; C.TIME_UNSET makes
        // ExoPlayer start at the item's default position.
        if (currentPlayer == exoPlayer) {
            boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (haveStartPosition) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }

        if (windowIndex != C.INDEX_UNSET) {
            switchPlayerAndSeek(windowIndex, playbackPositionMs, playWhenReady);
        }

    }

    /**
     * Every HTTP request this player makes carries the stream's Referer and a User-Agent chosen
     * for the URL, and redirects between http and https are followed. The default wrapper also
     * handles non-HTTP URIs such as a downloaded local file.
     */
    @NonNull
    private DefaultDataSourceFactory createDataSourceFactory() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", currentQuality.referer);
        headers.put("User-Agent", AppConfig.getUserAgent(currentQuality.url));
        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        dataSourceFactory.setDefaultRequestProperties(headers);
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, dataSourceFactory);
        return defaultDataSourceFactory;
    }

    /**
     * The immersive flags are applied again on every call because the system can clear them when
     * the user touches the screen.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (!controlsVisible) {
            // Slides the toolbar down to just below the status bar, while the side buttons return
            // to their laid-out positions (translation 0).
            ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", (float) AppConfig.getStatusBarHeight(this));
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(castButton, "translationX", 0);
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(bufferButton, "translationX", 0);
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(qualityButton, "translationX", 0);
            animation.setDuration(500);
            animation.start();

            controlsVisible = true;
        }
    }

    /**
     * The system flags are set again so the bars stay hidden whether or not the controls were
     * visible.
     */
    private void hideControls() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (controlsVisible) {
            // Moves the toolbar fully above the screen; with a 120 px toolbar and a 60 px status
            // bar the target is -180 px. Each side button is pushed right by its own width.
            ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight() - AppConfig.getStatusBarHeight(this));
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth());
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth());
            animation.setDuration(500);
            animation.start();

            animation = ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth());
            animation.setDuration(500);
            animation.start();

            controlsVisible = false;
        }
    }

    /**
     * Fallback for streams the native player could not handle. Direct media URLs (.mp4, .m3u8,
     * .flv or rtmp:) get a video.js player loaded from unpkg, and anything else is shown in an
     * iframe; the page is then watched for the first media request so it can be handed back to
     * ExoPlayer.
     */
    private void loadWebPlayer() {

        switch (Util.inferContentType(currentQuality.url)) {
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

        String data = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";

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
        // In portrait the iframe is placed below the toolbar area and takes 60% of the height
        // instead of the whole view.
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

        // The candidate substrings are a single string split on ";".
        if (AppConfig.containsAny(currentQuality.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {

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
        if (AppConfig.containsAny(currentQuality.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {

            data += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The URL and MIME type are HTML-encoded so quotes or ampersands in them cannot break
            // out of the attribute.
            data += "    <source src=\"" + TextUtils.htmlEncode(currentQuality.url) + "\" type=\"" + TextUtils.htmlEncode(mimeType) + "\">\n";
            data += "</video>\n";
            data += "<script>\n";
            data += "var player = videojs('webPlayer');\n";
            data += "player.play();\n";
            data += "</script>\n";

        } else {
            data += "<iframe src=\"" + TextUtils.htmlEncode(currentQuality.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            data += "</iframe>";
        }
        data += "</body></html>";

        // Using the referer as base URL makes relative references in the page resolve against the
        // source site.
        webView.loadDataWithBaseURL(currentQuality.referer, data, "text/html", "UTF-8", "");
        webView.setVisibility(View.VISIBLE);
        // Starting at 2 means the first intercepted media request brings the count to 3 and
        // triggers the handoff, while later ones go past 3 and are ignored. A value of 2 or more
        // also stops onPlayerError from falling back to the web page a second time.
        currentQuality.interceptCount = 2;
        webView.setWebViewClient(new MyWebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Intercept callbacks run off the UI thread, hence runOnUiThread. Requests to
                // google-analytics.com are skipped even when they contain a media extension.
                String url = request.getUrl().toString();
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    currentQuality.interceptCount++;
                    if (currentQuality.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> resolveRequest(request));
                    }
                }
                // Returning the default response lets the page's request load normally while its
                // URL is captured.
                return super.shouldInterceptRequest(view, request);
            }

            // Blanks the page so its own player stops, then swaps the captured URL into
            // currentQuality and restarts native playback with useWebPlayer cleared.
            private void resolveRequest(WebResourceRequest request) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                currentQuality.url = request.getUrl().toString();
                currentQuality.useWebPlayer = false;
                releasePlayers();
                startPlayback();
            }

            // Returning true blocks every navigation the page tries, so the page cannot leave the
            // embedded content.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            // Same capture for the older string-URL callback, so the handoff also works on
            // versions that do not call the request-object overload.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    currentQuality.interceptCount++;
                    if (currentQuality.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> resolveUrl(url));
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            private void resolveUrl(String url) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                currentQuality.url = url;
                currentQuality.useWebPlayer = false;
                releasePlayers();
                startPlayback();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the views, wires the buttons, sets up the cast button and WebView, and restores resume
     * state. It must run before loadEpisode, which uses these view fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState) {

        toolbarLayout = findViewById(R.id.layoutToolbar);
        castButton = findViewById(R.id.btnCast);
        lockButton = findViewById(R.id.btnLock);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = findViewById(R.id.btnQuality);
        episodeNameView = findViewById(R.id.txtEpisodeName);
        backButton = findViewById(R.id.btnBack);
        loadingBar = findViewById(com.smaato.sdk.R.id.progressBar);
        episodeButton = findViewById(R.id.btnEpisode);
        previousButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        // Any RuntimeException from the cast framework leaves the cast button dimmed and disabled,
        // and playback continues locally.
        try {
            castContext = CastContext.getSharedInstance(this);
            if (castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                castButton.setAlpha(0.8f);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha(0.3f);
                castButton.setEnabled(false);
            }
            castContext.addCastStateListener(castStateListener);
        } catch (RuntimeException e) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
            e.printStackTrace();
        }
        // The back icon is tinted with the theme's menuColor attribute so it matches the active
        // theme.
        Drawable backIcon = this.getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = this.getTheme();
        TypedValue defaultColor = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, defaultColor, true);
        backIcon.setColorFilter(defaultColor.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(backIcon);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(view -> onBackClick(view));
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        // The quality button starts disabled; startPlayback enables it only when the stream
        // reports several qualities.
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);
        // The lock icon shows "locked" only when one of the two sensor-locked orientations is
        // stored.
        int orientation = AppConfig.getInstance().getOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }
        previousButton.setOnTouchListener(new ButtonTouchListener());
        previousButton.setOnClickListener(view -> onPreviousClick(view));
        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(view -> onNextClick(view));
        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(view -> onEpisodeListClick(view));

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castControlView = findViewById(R.id.cast_player_view);

        // Resume state comes from the bundle after recreation; a fresh start resets it so playback
        // begins automatically from the default position.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            position = savedInstanceState.getLong("position");
        } else {
            resetResumeState();
        }

        findViewById(R.id.root).setOnClickListener(view -> onRootClick(view));

        webView = findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(0x00000000);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and autoplay without a user gesture are needed for the generated page's
        // player.play() call to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webView));
        webView.setOnTouchListener((view, event) -> onPlayerTouch(view, event));

        showBlankWebPage();
    }

    /**
     * Leaves the previous resume values untouched when no player exists.
     */
    private void saveState() {

        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            position = Math.max(0, currentPlayer.getContentPosition());
        }

    }

    /**
     * Loads an empty transparent page so the WebView shows nothing until a web stream is
     * requested.
     */
    private void showBlankWebPage() {
        String data = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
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
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Called by the loader, by the web page handoff, by the error fallback and after a buffer
     * change. The web path returns early and needs no released players; the native path builds
     * players only when currentPlayer is null, which releasePlayers guarantees.
     */
    private void startPlayback() {

        if (currentQuality.useWebPlayer) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();
            return;
        } else {
            webView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            castControlView.setVisibility(View.GONE);
        }

        // A greyed "---p" label is shown when the stream offers no choice of quality.
        if (currentQuality.hasQualities) {
            qualityButton.setAlpha(1.0f);
            qualityButton.setEnabled(true);
            qualityButton.setText(AppConfig.selectedQuality + "p");
        } else {
            qualityButton.setAlpha(0.3f);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }

        boolean castConnected = false;

        if (currentPlayer == null) {
            if (episodeInfo == null) {
                episodeInfo = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
            }
            // With no direct stream URL the referer page itself is played.
            if (AppConfig.isNullOrEmpty(currentQuality.url)) {
                currentQuality.url = currentQuality.referer;
            }
            if (!AppConfig.isNullOrEmpty(currentQuality.subtitleUrl)) {
                MediaItem.Subtitle item = new MediaItem.Subtitle(Uri.parse(currentQuality.subtitleUrl), currentQuality.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
                mediaItem = new MediaItem.Builder().setUri(currentQuality.url).setSubtitles(Collections.singletonList(item)).build();
            } else {
                // Normal exoplayer setup
                mediaItem = MediaItem.fromUri(currentQuality.url);
            }
            // The third buffer value is how much must be buffered before playback starts: the
            // stored setting in seconds times 1000, so a setting of 15 waits for 15000 ms.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(createDataSourceFactory()))
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(autoPlay);
            playerView.setPlayer(exoPlayer);

            // A failure building the cast player leaves castPlayer null, and playback stays on the
            // local player.
            try {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);
                // Once attached, this listener moves playback automatically whenever a cast
                // session starts or ends.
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
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // If a session already exists when the players are built, playback starts on the
            // receiver instead of locally.
            castConnected = castPlayer != null ? castPlayer.isCastSessionAvailable() : false;
            String state = "isCastSessionAvailable: " + castConnected;
            switchPlayer(castConnected ? castPlayer : exoPlayer);
        }
    }

    /**
     * Runs on a worker thread after a playback error. It asks for the link after the one that
     * failed (index 0 failing leads to index 1) and starts playback again on the UI thread.
     */
    private void loadNextStreamUrl() {
        currentQuality = AppConfig.getInstance().resolveStreamAt(episodeInfo.links, currentQuality.index + 1);
        runOnUiThread(() -> startPlayback());
    }

    /**
     * Dialog positions 0 to 5 map to 0, 5, 10, 15, 20 and 30 seconds, in the same order as the
     * labels in changeBuffer; any other position keeps 15. The players are rebuilt so the new load
     * control takes effect.
     */
    private void onBufferSelected(DialogInterface dialog, int which) {

        int seconds = 15;
        switch (which) {
            case 0:
                seconds = 0;
                break;
            case 1:
                seconds = 5;
                break;
            case 2:
                seconds = 10;
                break;
            case 3:
                seconds = 15;
                break;
            case 4:
                seconds = 20;
                break;
            case 5:
                seconds = 30;
                break;
        }
        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), seconds);
        bufferButton.setText(String.valueOf(seconds));
        releasePlayers();
        startPlayback();
    }

    /**
     * The Wave animation gives tap feedback before the buffer choices are shown.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] options = new CharSequence[]{String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20),
                String.valueOf(30)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(options, (dialog1, which) -> onBufferSelected(dialog1, which));
        builder.show();
    }

    /**
     * Reads qualityOptions[0] to [4], so that array must hold at least five entries.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] options = new CharSequence[]{AppConfig.qualityOptions[0] + "p", AppConfig.qualityOptions[1] + "p", AppConfig.qualityOptions[2] + "p", AppConfig.qualityOptions[3] + "p",
                AppConfig.qualityOptions[4] + "p"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(options, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the activity immediately; the event is then still dispatched below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
        // Keys go first to the controller of the active player, and only unhandled ones reach the
        // default dispatch.
        return (currentPlayer == exoPlayer ? (playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)) : (currentPlayer == castPlayer ? (castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)) : super.dispatchKeyEvent(event)));
    }

    /**
     * Toggles between free sensor rotation and a sensor lock on the current orientation (portrait
     * or landscape), stores the choice and applies it. The hide timer is restarted so the controls
     * stay up for the full delay after the tap.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppConfig.getInstance().getOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.lock_icon);
        }
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelayMs);
    }

    /**
     * Reads the keys written by onSaveInstanceState and puts the paths and ad flag back into
     * AppConfig's static fields; the series is looked up by name only when none is set.
     */
    public void restoreState(Bundle extras) {
        if (extras != null) {
            if (anime == null) {
                anime = AnimeRepository.find(extras.getString("AnimeName"));
            }
            AppConfig.coverPath = extras.getString("COVER_PATH");
            AppConfig.storePath = extras.getString("STORE_PATH");
            AppConfig.adsRemoved = extras.getBoolean("DisableAds", false);
            episodeIndex = extras.getInt("iPosEpisode", 0);
        }
    }

    /**
     * The spherical theme must be set before super.onCreate for it to apply, and the title feature
     * must be requested before setContentView. The executor's pending queue is cleared so leftover
     * tasks do not delay this screen's loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String sphericalStereoMode = intent.getStringExtra("spherical_stereo_mode");
        if (sphericalStereoMode != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Restores the content source from preferences when the static field has been lost, for
        // example after the process was restarted.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String newSite = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), newSite);
            AppConfig.animeSource = newSite;
        }
        AppConfig.infoPrefsName = "AnimeGermanInfo";
        AppConfig.prefsName = "AnimeGerman_preferences";
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        setContentView(R.layout.act_episode);
        // Lets the user close the screen by swiping from the left 10% of the screen edge.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity(1);
        builder.setScrimColor(0xff000000);
        builder.setScrimStartAlpha(0.8f);
        builder.setScrimEndAlpha(0);
        builder.setVelocityThreshold(2400);
        builder.setDistanceThreshold(0.25f);
        builder.setEdgeOnly(true);
        builder.setEdgeSize(0.1f);
        Slidr.attach(this, builder.build().toSlidrConfig());
        initViews(savedInstanceState);
        if (anime == null) {
            restoreState(savedInstanceState);
        }
        // A saved index takes precedence over the intent's, so recreation keeps the episode the
        // user had moved to.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the loader keeps its onPostExecute from starting playback on a destroyed
        // activity; clearing the handler stops both the hide timer and the ad timer.
        if (loader != null) {
            loader.cancel(true);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releasePlayers();
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }
        AppConfig.getInstance().destroyWebView(webView);
    }

    /**
     * anime is cleared so loadEpisode looks up the series named in the new intent's "AnimeName"
     * extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        releasePlayers();
        resetResumeState();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Only the local player is paused, so playback on a cast receiver continues in the background.
     * When no player exists, autoPlay is cleared so the next player does not start by itself.
     */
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
    public void onPlaybackStateChanged(int state) {
        try {
            // The controls are shown at the end of playback so the next and previous buttons are
            // reachable.
            if (state == Player.STATE_ENDED) {
                loadingBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (state == Player.STATE_BUFFERING) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            // On the first READY after a load the saved position is restored 10 s early for
            // context: 125000 ms seeks to 115000 ms and 8000 ms seeks to 8000 ms. The position is
            // then zeroed so later READY states after seeks or rebuffering do not jump again.
            if (state == Player.STATE_READY) {
                loadingBar.setVisibility(View.INVISIBLE);
                if (episodeInfo.position > 0)
                {
                    if (episodeInfo.position > 10000)
                        currentPlayer.seekTo(0, episodeInfo.position - 10000);
                    else
                        currentPlayer.seekTo(0, episodeInfo.position);
                    episodeInfo.position = 0;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        // Cast errors are only reported; the dialog's Close ends the session and returns playback
        // to the local player.
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage(e.getMessage());
            alert.setNegativeButton("Close", (dialog, which) -> endCastSessionOnError(dialog, which));
            alert.show();
        } else {
            // The link search stops when the referer matches a blocked host or the index has
            // passed the number of sources. In that case the page is tried in the WebView once,
            // provided a URL exists and no web attempt has set interceptCount yet; otherwise the
            // next link is tried, e.g. with three sources indexes 0, 1 and 2 are tried in turn.
            if (AppConfig.containsAny(currentQuality.referer, AppConfig.blockedHosts, ";") || currentQuality.index >= currentQuality.sources.size()) {
                loadingBar.setVisibility(View.INVISIBLE);
                if (!AppConfig.isNullOrEmpty(currentQuality.url) && currentQuality.interceptCount < 2) {
                    currentQuality.useWebPlayer = true;
                    startPlayback();
                }
                saveState();
                showControls();
            } else {
                releasePlayers();
                resetResumeState();
                (new Thread(this::loadNextStreamUrl)).start();
            }
        }
    }

    /**
     * Reapplies immersive mode and the stored orientation, and resumes local playback 10 s earlier
     * than where it stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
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
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * saveState runs before the resume values are written, so the bundle holds the live player's
     * values rather than stale ones.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        saveState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", position);
    }

    // StyledPlayerControlView.VisibilityListener implementation
    @Override
    public void onVisibilityChange(int visibility) {
        // Keeps the toolbar and side buttons in step with the player's own controller.
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    /**
     * Static and holding only a weak reference, so a pending load does not keep a closed activity
     * in memory. The constructor runs on the UI thread and snapshots the activity's fields; the
     * work then runs on those copies, except currentQuality, which is the same object the activity
     * holds.
     */
    private static class EpisodeLoader extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {

        /**
         * True unless the remote repository already supplied links, in which case they are not
         * sent back.
         */
        boolean needsUpload = true;
        private WeakReference<Episode> activityRef;
        private AnimeItem anime;
        private AnimeItem.EpisodeSources episodeInfo;
        private StreamInfo currentQuality;
        int episodeIndex;
        int sourceIndex;

        private EpisodeLoader(Episode context) {
            activityRef = new WeakReference<>(context);
            anime = activityRef.get().anime;
            episodeInfo = activityRef.get().episodeInfo;
            currentQuality = activityRef.get().currentQuality;
            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }

        @Override
        protected AnimeItem.EpisodeSources doInBackground(String... args) {
            boolean refreshUrls = false;

            // download info from sites in the background
            if (episodeInfo == null || episodeInfo.links.size() == 0) {
                try {
                    if (AppConfig.syncEnabled) {
                        // retrieve episode information from remote repository
                        String encAnime = AppConfig.encode(anime.title);
                        String encEpisode = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String urlEpisode = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        String command = String.format(AppConfig.searchFormat, "AnimeGerman", encAnime, encEpisode, urlEpisode);
                        String urls = AppConfig.fetchText(command, 20000);
                        // Remote links are used only when the parsed result has at least one link;
                        // otherwise the site fetch below runs.
                        if (!(urls == null || urls.isEmpty())) {
                            AnimeItem.EpisodeSources remoteInfo = AnimeRepository.parseSources(urls);
                            if (remoteInfo != null && remoteInfo.links.size() > 0) {
                                needsUpload = false;
                                episodeInfo = remoteInfo;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            String localUrl = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            // When the episode exists in storage, the file location becomes the stream URL and no
            // link is checked or fetched.
            currentQuality.url = AppConfig.findLocalFile(localUrl, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(currentQuality.url)) {
                return episodeInfo != null ? episodeInfo : new AnimeItem.EpisodeSources();
            }

            if (episodeInfo != null && episodeInfo.links.size() > 0) {
                String referer;
                for (String url : episodeInfo.links) {
                    referer = "";
                    // A link written as "page->stream" carries its referer before the arrow;
                    // without an arrow the referer is empty.
                    if (url.contains("->")) {
                        String[] tempList = url.split("->");
                        url = tempList[1];
                        referer = tempList[0];
                    }
                    // A single dead link is enough to clear the whole list and fetch fresh links
                    // below.
                    if (!AppConfig.isLinkAlive(url, referer)) {
                        refreshUrls = true;
                        break;
                    }
                }
                if (refreshUrls) {
                    episodeInfo.links.clear();
                }
            }

            if (episodeInfo == null || episodeInfo.links.size() == 0) {
                needsUpload = true;
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    // The existing source entry, or null when there is none, is passed to the
                    // fetcher together with the series title, episode title and episode URL.
                    episodeInfo = AnimeInfoFetcher.getInstance().fetch(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    episodeInfo = AnimeInfoFetcher.getInstance().fetch(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }

            if (AppConfig.isNullOrEmpty(currentQuality.url) && episodeInfo != null) {
                // Replaces the loader's currentQuality with a newly chosen stream; onPostExecute
                // hands this object to the activity.
                currentQuality = AppConfig.getInstance().resolveStream(episodeInfo.links);
            }

            return episodeInfo;
        }

        @Override
        protected void onPostExecute(AnimeItem.EpisodeSources result) {

            if (episodeInfo == null) {
                episodeInfo = result;
            } else {
                episodeInfo.links = result.links;
                episodeInfo.position = result.position;
                episodeInfo.extras = result.extras;
                episodeInfo.duration = result.duration;
            }

            AnimeItem myAnime = AnimeRepository.find(anime.title);
            if (myAnime == null) myAnime = anime;
            if (episodeIndex < myAnime.episodes.size()) {
                if (myAnime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    myAnime.episodes.get(episodeIndex).sources.set(sourceIndex, episodeInfo);
                } else {
                    myAnime.episodes.get(episodeIndex).sources.add(episodeInfo);
                }
                AnimeRepository.save(myAnime);

                anime = myAnime;
                // Links are shared only when they came from the site fetch, sync is on and at
                // least one link exists.
                if (needsUpload && AppConfig.syncEnabled && !result.links.isEmpty()) {
                    String sourceName = "AnimeGerman";
                    String encAnime = anime.title;
                    String episodeName = anime.episodes.get(episodeIndex).title;
                    // Normalises the episode name for the upload: " Episode 12" left after
                    // removing the series title becomes "_12", because each run of characters
                    // other than digits, dot and comma turns into one underscore.
                    episodeName = episodeName.replace(anime.title, "");
                    episodeName = episodeName.replaceAll("[^\\d.,]+", "_");
                    episodeName = episodeName.replaceAll("_+", "_");
                    episodeName = episodeName.trim();
                    String json = AnimeRepository.serializeSources(episodeInfo);
                    AppConfig.uploadSources(sourceName, encAnime, episodeName, json);
                }
            }

            // now update the user interface
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().episodeInfo = episodeInfo;
                activityRef.get().currentQuality = currentQuality;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().startPlayback();
            }
        }

        @Override
        protected void onPreExecute() {
            currentQuality.url = "";
            currentQuality.referer = "";
            currentQuality.useWebPlayer = false;
            currentQuality.hasQualities = false;
        }
    }

}
