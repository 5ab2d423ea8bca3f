/*
 * Plays one episode of the selected anime through a local ExoPlayer, a Cast receiver or a WebView
 * page, and handles episode stepping, buffer, quality and orientation choices. loadEpisode updates
 * the toolbar, marks the episode watched and starts a LoadEpisodeTask. That task resolves a local
 * file or stream links off the UI thread, writes them back into the activity and calls
 * preparePlayer. preparePlayer builds players only when currentPlayer is null, so each reload
 * first calls savePlaybackState to store the position and release both players. Local playback
 * errors can move to the next link or fall back to loadWebPlayer, whose request interception hands
 * a media URL back to preparePlayer.
 */
package com.calbeno.th.activity;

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
import com.calbeno.FullscreenChromeClient;
import com.calbeno.MyWebView;
import com.calbeno.MyWebViewClient;
import com.calbeno.th.common.SyncManager;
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
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.EpisodeListAdapter6;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Taken from AppConfig.selectedItem when the activity is constructed and may be null. In that
     * case loadEpisode and restoreSavedState look the item up by title in AnimeRepository.
     * loadEpisode and LoadEpisodeTask later replace it with the repository copy.
     */
    private AnimeItem anime = AppConfig.selectedItem;

    private CastContext castContext;
    /**
     * Held in a final field so that onDestroy removes exactly the instance that initViews
     * registered with the CastContext.
     */
    private final CastStateListener castStateListener = state -> onCastStateChanged(state);
    private CastPlayer castPlayer;
    /**
     * The player now driving output: exoPlayer, castPlayer or null. preparePlayer only builds new
     * players while this is null, and savePlaybackState sets it back to null after releasing both
     * players.
     */
    private Player currentPlayer;
    private SimpleExoPlayer exoPlayer;

    private LinearLayout toolbarLayout;
    private MediaRouteButton castButton;
    private ImageButton lockButton;
    private Button bufferButton;
    private Button qualityButton;
    private TextView episodeNameView;
    private ImageButton backButton;
    private Button episodeListButton;

    private ImageButton prevButton;
    private ImageButton nextButton;

    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;

    /**
     * autoPlay and position carry the play-when-ready flag and the content position in
     * milliseconds across player rebuilds and instance-state saves. resetPlaybackPosition sets
     * them to true and C.TIME_UNSET before another episode is loaded.
     */
    private boolean autoPlay = false;
    private long position = 0;
    /**
     * Delay before hideControlsTask hides the toolbar after loadEpisode or lockScreen; 10000 means
     * ten seconds.
     */
    private int hideDelayMs = 10000;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity.
     * Both hideControlsTask and autoHideTask run through it, and onDestroy clears all of its
     * callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Tracks whether the toolbar and side buttons sit in their shown position. showControls and
     * hideControls only animate when this flag changes, so repeated calls add no extra animation.
     */
    private boolean controlsShown = false;

    /**
     * episodeIndex selects the entry in anime.episodes, and sourceIndex selects the entry in that
     * episode's sources list. Nothing in this class assigns sourceIndex a value other than 0.
     */
    private int episodeIndex = 0;
    private int sourceIndex = 0;
    private MediaItem mediaItem;

    /**
     * Describes the stream being played: URL, referer, subtitle, link index, web-player flag and
     * intercept count. LoadEpisodeTask receives this same object, clears its fields in
     * onPreExecute and hands back whatever object resolveStream produced.
     */
    private com.calbeno.StreamInfo linkState = new com.calbeno.StreamInfo();
    /**
     * Saved sources for the current episode. savePlaybackState writes position and duration into
     * it, and onPlaybackStateChanged reads the position once to resume.
     */
    private AnimeItem.EpisodeSources sourceInfo;
    private String mimeType;

    private MyWebView webView;
    private ProgressBar progressBar;

    /**
     * Method references are stored once so that handler.removeCallbacks can match the same
     * Runnable instances later.
     */
    private Runnable hideControlsTask = this::onHideControlsTimeout;
    private Runnable autoHideTask = this::onAutoHideTimeout;

    /**
     * Stores the chosen entry of AppConfig.qualityOptions as the preferred quality and labels the
     * button with it plus p. It then releases the players and reruns LoadEpisodeTask on the
     * current episode URL, so links are resolved again with the new setting.
     */
    private void onQualitySelected(DialogInterface dialog, int which) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String text = AppConfig.selectedQuality + "p";
        qualityButton.setText(text);
        savePlaybackState();
        startLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * Mirrors the Cast state onto the cast button. It is dimmed and disabled with no devices, and
     * partly faded but usable when devices exist but none is connected. Any other state makes it
     * fully opaque and pauses the local ExoPlayer, so the phone stops playing while a session is
     * connecting or connected.
     */
    private void onCastStateChanged(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3F);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8F);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha(1F);
            castButton.setEnabled(true);
        }
    }

    /**
     * finishAndRemoveTask exists from API 21 and also drops the task from recents; older versions
     * just finish.
     */
    private void onBackClicked(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    /**
     * Calls nextEpisode, which raises episodeIndex by one. loadEpisode disables this button once
     * episodeIndex reaches the last position of anime.episodes.
     */
    private void onPrevClicked(View view) {
        nextEpisode();
    }

    /**
     * Calls previousEpisode, which lowers episodeIndex by one. loadEpisode disables this button
     * while episodeIndex is 0.
     */
    private void onNextClicked(View view) {
        previousEpisode();
    }

    private void onEpisodeListClicked(View view) {
        showEpisodeList();
    }

    /**
     * Click handler on the root layout that toggles the toolbar between shown and hidden.
     */
    private void onScreenTapped(View view) {
        if (!controlsShown)
            showControls();
        else
            hideControls();
    }

    /**
     * Toggles the controls on each finger-down over the WebView. Returning false lets the event
     * still reach the WebView, so the page inside keeps receiving touches.
     */
    private boolean onPlayerTouched(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsShown) {
                showControls();
            } else if (controlsShown) {
                hideControls();
            }
        }
        return false;
    }

    /**
     * Runs when a row in the episode list dialog is tapped. It stores the old episode's position
     * and releases the players before the index changes. It then resets position, so the new
     * episode starts from its own saved point. Errors are only printed, so the dialog is still
     * dismissed.
     */
    private void onEpisodeChosen(AlertDialog dialog, View view, int index) {
        try {
            savePlaybackState();
            resetPlaybackPosition();
            episodeIndex = index;
            loadEpisode();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * Runs on a background thread started by loadEpisode when auto-clean is on. It deletes the
     * downloaded .mp4 of each watched episode other than the current one and measures what remains
     * in the anime's storage folder. It then switches to the UI thread to clear those episodes'
     * progress, downloaded bytes and sources, and to save the item with the new cache size.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void cleanCachedFiles() {
        try {
            for (AnimeItem.Episode2 episode : anime.episodes) {
                if (!episode.watched) continue;
                if (episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))
                    continue;
                // Builds storePath/animeTitle/episodeTitle.mp4 and strips each run of characters
                // outside word characters, the two escaped Cyrillic letter ranges, digits, _, /, .
                // and -. Spaces are stripped as well, so a title of Ep: 3 becomes Ep3 in the path.
                String fileName = (AppConfig.storePath + "/" + anime.title + "/" + episode.title + ".mp4").replaceAll(
                        "[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                File file = new File(fileName);
                // A failed delete is printed and the loop moves on to the next watched episode.
                try {
                    FileUtils.delete(file);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            String path = AppConfig.storePath + "/" + anime.title;
            String cacheSize = "";
            try {
                String fileName = path.replaceAll(
                        "[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                File file = new File(fileName);
                // Reports the folder size in FileUtils' formatted form, or the formatted zero when
                // the folder does not exist.
                cacheSize = FileUtils.formatSize(file.exists() ? FileUtils.getSize(file) : 0);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The episodes are reset on the UI thread, which also reads and stores them.
            final String finalCacheSize = cacheSize;
            runOnUiThread(() -> {
                try {
                    // updateItem receives the item before its watched episodes are reset, and
                    // AnimeRepository.save stores it afterwards.
                    AppConfig.getInstance().updateItem(anime);
                    for (AnimeItem.Episode2 episode : anime.episodes) {
                        if (!episode.watched) continue;
                        if (episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))
                            continue;
                        // Only watched episodes other than the open one are reset; the current
                        // episode keeps its progress and sources.
                        episode.progress = 0;
                        episode.downloadedBytes = 0;
                        episode.sources.clear();
                    }
                    anime.cacheSize = finalCacheSize;
                    AnimeRepository.save(anime);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted through handler by loadEpisode and lockScreen to run after hideDelayMs.
     */
    private void onHideControlsTimeout() {
        hideControls();
    }

    /**
     * Re-enters scheduleAutoHide, so while ads are not removed the ad call repeats every
     * AppConfig.adInterval.
     */
    private void onAutoHideTimeout() {
        scheduleAutoHide();
    }

    /**
     * Close handler for a failed cast load. It ends the session with stopCasting set to true,
     * stops the cast player and moves playback back to the local ExoPlayer if one still exists.
     */
    private void onCastErrorClosed(DialogInterface dialog, int which) {
        // Disconnects the session
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Loads the current stream onto the CastPlayer at the given position. The MIME type is
     * inferred from the URL: .mpd becomes DASH, .m3u8 becomes HLS, a Smooth Streaming address
     * becomes SS, and anything else is sent as MP4. The metadata uses the anime cover as artwork,
     * the on-screen episode name as title and the anime title as album. Any exception opens an
     * error dialog whose Close button falls back to local playback.
     */
    private void playStream(String data, long position) {
        try {
            int type = Util.inferContentType(data);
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
            MediaMetadata movieMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();
            MediaItem.Builder mBuild = new MediaItem.Builder()
                    .setUri(data)
                    .setMediaMetadata(movieMetadata)
                    .setMimeType(mimeType);
            if (!AppConfig.isNullOrEmpty(linkState.subtitleUrl)) {
                // The subtitle language is the lower-cased AppConfig.animeSource, and the track is
                // marked for default selection.
                MediaItem.Subtitle subtitle =
                        new MediaItem.Subtitle(Uri.parse(linkState.subtitleUrl), linkState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
                mBuild.setSubtitles(Collections.singletonList(subtitle));
            }
            mediaItem = mBuild.build();
            castPlayer.setMediaItem(mediaItem, position);
            progressBar.setVisibility(View.INVISIBLE);
            // Opens the media route dialog from the cast button once the item has been set.
            castButton.showDialog();
        } catch (Throwable ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(ex.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onCastErrorClosed(dialog, which));
            builder.show();
        }
    }

    /**
     * Same recovery as onCastErrorClosed, used for errors the CastPlayer reports through
     * onPlayerError.
     */
    private void onPlayerErrorClosed(DialogInterface dialog, int which) {
        // Disconnects the session
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Runs on a worker thread started by onPlayerError. It asks AppConfig for the stream at the
     * link index after the failed one, replacing linkState, then rebuilds the player on the UI
     * thread. preparePlayer can only build a new player here because onPlayerError already called
     * savePlaybackState, which released the old ones.
     */
    private void loadNextSource() {
        linkState = AppConfig.getInstance().resolveStreamAt(sourceInfo.links, linkState.index + 1);
        runOnUiThread(() -> preparePlayer());
    }

    /**
     * Reads the URL before posting, so the UI-thread call plays the URL seen at scheduling time
     * even if linkState is replaced in between.
     */
    private void playStreamAsync(long pos) {
        final String data = linkState.url;
        runOnUiThread(() -> playStream(data, pos));
    }

    /**
     * Shows a dialog listing the anime's episodes. It prefers the repository copy found by title
     * and falls back to the in-memory item. The list scrolls to episodeIndex. The touch listener
     * is added only after the dialog exists, because the click callback has to dismiss that
     * dialog.
     */
    private void showEpisodeList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View rootElement = getLayoutInflater().inflate(R.layout.list_episodes, null);
        builder.setView(rootElement);
        TextView animeName = rootElement.findViewById(R.id.txtAnime);
        RecyclerView lstDetail = rootElement.findViewById(R.id.lstDetail);
        AnimeItem anime1 = anime;
        animeName.setText(anime1.title);
        anime1 = AnimeRepository.find(anime1.title);
        if (anime1 == null) {
            anime1 = anime;
        }

        EpisodeListAdapter6 adapter = new EpisodeListAdapter6(this,
                anime1, episodeIndex);
        adapter.showDetails = false;
        lstDetail.setAdapter(adapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));

        lstDetail.addItemDecoration(new com.calbeno.DividerDecoration(this, 0));
        lstDetail.addItemDecoration(new com.calbeno.SpacingDecoration(2));
        lstDetail.smoothScrollToPosition(episodeIndex);
        AlertDialog alertDialog = builder.create();
        lstDetail.addOnItemTouchListener(new com.calbeno.ItemClickListener(this,
                (view, index) -> onEpisodeChosen(alertDialog, view, index)));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * When ads are not removed, it cancels any pending autoHideTask, shows an ad through AppConfig
     * and schedules itself again after AppConfig.adInterval. With ads removed it does nothing and
     * posts no repeat.
     */
    private void scheduleAutoHide() {
        if (!AppConfig.adsRemoved) {
            handler.removeCallbacks(autoHideTask);
            AppConfig.getInstance().showAd(this);
            handler.postDelayed(autoHideTask, AppConfig.adInterval);
        }
    }

    /**
     * Keeps at most one loader alive: an earlier LoadEpisodeTask is cancelled with interruption
     * before a new one is made. The new task copies the activity's fields in its constructor, so
     * those fields must be set before this is called.
     */
    private LoadEpisodeTask startLoadTask() {
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadEpisodeTask(this);
        return loadTask;
    }

    /**
     * Sets up the screen for anime.episodes[episodeIndex] and starts resolving its stream. The
     * item is reloaded from AnimeRepository and marked watched before the task starts, because
     * LoadEpisodeTask copies anime, sourceInfo and the indexes when created. Callers that switch
     * episodes call savePlaybackState first, so currentPlayer is null and preparePlayer builds
     * fresh players when the task finishes.
     */
    private void loadEpisode() {
        if (anime == null)
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        scheduleAutoHide();

        prevButton.setEnabled(true);
        prevButton.setAlpha(1F);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1F);
        // With 10 episodes, index 0 disables the next button and index 9 disables the previous
        // button; a single-episode list disables both.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3F);
        }

        if (episodeIndex >= (anime.episodes.size() - 1)) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3F);
        }

        progressBar.setVisibility(View.VISIBLE);
        // Removes the anime title from the episode title, then drops everything up to the last
        // occurrence of the value_episode_num string. If five or fewer characters remain, such as
        // a bare number, the episode word is put in front with a space.
        String eName = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim();
        eName = eName.replaceAll(".*" + AppConfig.getString(
                R.string.value_episode_num), AppConfig.getString(R.string.value_episode_num)).trim();
        if (eName.length() <= 5)
            eName = AppConfig.getString(R.string.value_episode_num) + " " + eName;
        episodeNameView.setText(eName);

        AppConfig.getInstance().onEpisodeOpened(this);
        AnimeItem anime1 = AnimeRepository.find(anime.title);
        if (anime1 == null)
            anime1 = anime;
        // Uses the saved source at sourceIndex when the episode has one. Otherwise sourceInfo is
        // null and LoadEpisodeTask has to find links from scratch.
        if (anime1.episodes.get(episodeIndex).sources.size() > sourceIndex)
            sourceInfo = anime1.episodes.get(episodeIndex).sources.get(sourceIndex);
        else
            sourceInfo = null;
        anime1.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(anime1);
        anime = anime1;

        // Auto-delete cached files
        if (AppConfig.getInstance().isAutoCleanEnabled(this))
            new Thread(() -> cleanCachedFiles()).start();

        // Remembers the last opened episode title, keyed by anime title, in the AnimeThaiInfo
        // preferences.
        SharedPreferences.Editor editor = getSharedPreferences("AnimeThaiInfo", MODE_PRIVATE).edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();
        // Counts from the end of the list: with 12 episodes, index 0 shows 12/12 and index 11
        // shows 1/12.
        episodeListButton.setText((anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size());

        progressBar.setVisibility(View.VISIBLE);
        startLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
        // Shows the controls and queues hideControlsTask to hide them after hideDelayMs.
        showControls();
        handler.postDelayed(hideControlsTask, hideDelayMs);
    }

    /**
     * Does nothing at index 0. Otherwise it saves and releases the current player, resets position
     * and loads the episode one index lower.
     */
    private void previousEpisode() {
        if (episodeIndex > 0) {
            savePlaybackState();
            resetPlaybackPosition();
            episodeIndex--;
            loadEpisode();
        }
    }

    /**
     * While episodeIndex is below anime.episodes.size(), it saves and releases the current player,
     * resets position and loads the episode one index higher.
     */
    private void nextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            savePlaybackState();
            resetPlaybackPosition();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Writes the current duration and content position, clamped to at least 0, into sourceInfo. It
     * stores them, the watched flag and the formatted duration in the repository copy, then copies
     * the play state into autoPlay and position. Afterwards it releases both players, detaches
     * them from their views and nulls currentPlayer, even if the first part threw, for example on
     * a null sourceInfo. Every path that rebuilds the player depends on this reset.
     */
    private void savePlaybackState() {
        try {
            sourceInfo.duration = currentPlayer.getDuration();
            sourceInfo.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeItem anime1 = AnimeRepository.find(anime.title);
            if (anime1 == null)
                anime1 = anime;
            if (episodeIndex < anime1.episodes.size()) {
                anime1.episodes.get(episodeIndex).watched = true;
                anime1.episodes.get(episodeIndex).duration = AppConfig.formatDuration(sourceInfo.duration);
                // set throws when the episode has no entry at sourceIndex. That is caught below,
                // and LoadEpisodeTask.onPostExecute is where a missing entry gets added.
                anime1.episodes.get(episodeIndex).sources.set(sourceIndex, sourceInfo);
                AnimeRepository.save(anime1);
            }
            capturePlaybackState();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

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
     * A CastPlayer with an empty timeline has nothing to seek in, so the stream is loaded onto it
     * at the given position through playStreamAsync. A player with content is just seeked to the
     * window and position and given the play flag.
     */
    private void restorePlayback(int window, long position, boolean autoPlay) {
        if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> playStreamAsync(position)).start();
        } else {
            currentPlayer.seekTo(window, position);
            currentPlayer.setPlayWhenReady(autoPlay);
        }
    }

    /**
     * Marks the next load to autoplay from an unset position. C.TIME_UNSET is ExoPlayer's marker
     * for the default start, and the saved sourceInfo position is applied later in
     * onPlaybackStateChanged.
     */
    private void resetPlaybackPosition() {
        autoPlay = true;
        position = C.TIME_UNSET;
    }

    /**
     * Moves playback between the local ExoPlayer and the CastPlayer and shows the matching view.
     * The old player is stopped before the new one becomes current, and the local player is
     * prepared before it is seeked.
     */
    private void switchPlayer(Player player) {
        if (currentPlayer == player) {
            return;
        }

        if (player == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // When an old player exists and has not ended, its window, position and play flag replace
        // these defaults. After savePlaybackState there is no old player, so the saved position
        // and autoPlay with window 0 restore the spot.
        long playbackPosition = position;
        boolean playWhenReady = autoPlay;
        int windowIndex = 0;
        if (currentPlayer != null) {
            if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPosition = currentPlayer.getCurrentPosition();
                playWhenReady = currentPlayer.getPlayWhenReady();
                windowIndex = currentPlayer.getCurrentWindowIndex();
            }
            currentPlayer.stop();
        }

        currentPlayer = player;
        if (currentPlayer == exoPlayer) {
            exoPlayer.prepare();
            if (windowIndex != C.INDEX_UNSET)
                exoPlayer.seekTo(windowIndex, playbackPosition);
        }
        if (windowIndex != C.INDEX_UNSET) {
            restorePlayback(windowIndex, playbackPosition, playWhenReady);
        }
    }

    /**
     * Builds the source ExoPlayer uses, sending the stream's Referer and a User-Agent chosen by
     * AppConfig for that URL, and allowing redirects between http and https. The default factory
     * wraps the HTTP one, so non-HTTP URIs such as local file paths also load.
     */
    @NonNull
    private DefaultDataSourceFactory buildDataSourceFactory() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", linkState.referer);
        headers.put("User-Agent", AppConfig.getUserAgent(linkState.url));

        HttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
        httpFactory.setDefaultRequestProperties(headers);
        return new DefaultDataSourceFactory(this, httpFactory);
    }

    /**
     * Reapplies the immersive fullscreen flags on every call. Only when the controls are hidden
     * does it slide the toolbar down to sit under the status bar and return the side buttons to
     * their layout position over 500 ms.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (!controlsShown) {
            ObjectAnimator.ofFloat(toolbarLayout, "translationY", new float[]{AppConfig.getStatusBarHeight(this)})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(castButton, "translationX", new float[]{0F})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", new float[]{0F})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(bufferButton, "translationX", new float[]{0F})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(qualityButton, "translationX", new float[]{0F})
                    .setDuration(500).start();
            controlsShown = true;
        }
    }

    /**
     * Reapplies the same immersive flags. Only when the controls are shown does it move the
     * toolbar up by its own height plus the status bar height and shift each side button right by
     * its own width. For example, a 120 px toolbar with a 60 px status bar ends at -180 px.
     */
    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (controlsShown) {
            ObjectAnimator.ofFloat(toolbarLayout, "translationY",
                    new float[]{-toolbarLayout.getHeight() - AppConfig.getStatusBarHeight(this)})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(castButton, "translationX", new float[]{castButton.getWidth()})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", new float[]{lockButton.getWidth()})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(bufferButton, "translationX", new float[]{bufferButton.getWidth()})
                    .setDuration(500).start();
            ObjectAnimator.ofFloat(qualityButton, "translationX", new float[]{qualityButton.getWidth()})
                    .setDuration(500).start();
            controlsShown = false;
        }
    }

    /**
     * Fallback player that shows linkState.url inside the WebView. Direct media addresses (.mp4,
     * .m3u8, .flv or rtmp:) get a video.js player page, and any other URL is framed in a full-size
     * iframe. A new WebViewClient then watches the page's requests for a media URL to hand back to
     * ExoPlayer.
     */
    private void loadWebPlayer() {
        int type = Util.inferContentType(linkState.url);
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

        // In portrait the iframe is pushed 125 px down and given 60% height; in landscape it fills
        // the viewport.
        String webHtml = "<html><head>\n";
        webHtml += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        webHtml += "<style>\n";
        webHtml += " body {\n";
        webHtml += "    background-color:transparent;\n";
        webHtml += "    top: 0;\n";
        webHtml += "    left: 0;\n";
        webHtml += "    margin: 0;\n";
        webHtml += "    padding: 0;\n";
        webHtml += "    width: 100vw;\n";
        webHtml += "    height: 100vh;\n";
        webHtml += " }\n";
        webHtml += " @media screen and (orientation:portrait) {\n";
        webHtml += "    iframe {\n";
        webHtml += "        top: 0;\n";
        webHtml += "        left: 0;\n";
        webHtml += "        position: absolute;\n";
        webHtml += "        margin-top: 125px;\n";
        webHtml += "        height: 60%;\n";
        webHtml += "    }\n";
        webHtml += " }\n";
        webHtml += "</style>\n";
        // The video.js stylesheet and scripts, with its HLS plugin, are loaded from a public CDN
        // only when the video tag is used.
        if (AppConfig.containsAny(linkState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            webHtml += "<style>\n";
            webHtml += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
            webHtml += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
            webHtml += "</style>\n";
            webHtml += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
            webHtml += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
            webHtml += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
        }
        webHtml += "</head>\n";
        webHtml += "<body>\n";
        if (AppConfig.containsAny(linkState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            // Video HTML5 Player
            webHtml += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The URL is HTML-escaped before it goes into the attribute, so quotes or ampersands
            // in it keep the markup intact.
            webHtml += "    <source src=\"" + TextUtils.htmlEncode(linkState.url) + "\" type=\"" + mimeType + "\">\n";
            webHtml += "</video>\n";
            webHtml += "<script>\n";
            webHtml += "var player = videojs('webPlayer');\n";
            webHtml += "player.play();\n";
            webHtml += "</script>\n";
        } else {
            webHtml += "<iframe src=\"" + TextUtils.htmlEncode(linkState.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            webHtml += "</iframe>";
        }
        webHtml += "</body></html>";
        // Passing the referer as base URL makes the page's origin and its relative URLs resolve
        // against the site the link came from.
        webView.loadDataWithBaseURL(linkState.referer, webHtml, "text/html", "UTF-8", "");
        webView.setVisibility(View.VISIBLE);
        // Disable check video stream url
        linkState.interceptCount = 2;
        // Because the count starts at 2, the first intercepted media request raises it to 3 and
        // triggers the hand-off. Later requests push it to 4 and above and are ignored, so each
        // page hands off only once. onPlayerError also reads this count and skips the web player
        // fallback at 2 or more.
        webView.setWebViewClient(new MyWebViewClient() {
            // Hides and blanks the WebView and takes the intercepted URL as the stream with the
            // web player switched off. It then releases the old players and builds ExoPlayer for
            // the new URL.
            private void redirectToRequestUrl(WebResourceRequest request) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                linkState.url = request.getUrl().toString();
                linkState.useWebPlayer = false;
                savePlaybackState();
                preparePlayer();
            }

            // Same hand-off for the String-based interception callback that older WebView versions
            // call.
            private void redirectToUrl(String url) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                linkState.url = url;
                linkState.useWebPlayer = false;
                savePlaybackState();
                preparePlayer();
            }

            // Called on a WebView background thread, which is why the hand-off is posted to the UI
            // thread. Requests to google-analytics.com are skipped, and only URLs containing .mp4,
            // .m3u8 or .flv are counted. Every request still goes on to the default handling.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        linkState.interceptCount++;
                        if (linkState.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> redirectToRequestUrl(request));
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        linkState.interceptCount++;
                        if (linkState.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> redirectToUrl(url));
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Returning true cancels each navigation the page attempts, so the WebView stays on
            // the generated page.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up all views and wires their listeners. It must run after setContentView and before
     * loadEpisode, which uses these fields. The WebView is set up for autoplaying media with
     * JavaScript, DOM storage, mixed content and third-party cookies, then given a blank page.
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
        progressBar = findViewById(R.id.progressBar);
        episodeListButton = findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);

        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        // CastContext.getSharedInstance can throw a RuntimeException, for example when Google Play
        // services is unavailable. The button is then left dimmed and disabled, and castContext
        // stays null.
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        try {
            castContext = CastContext.getSharedInstance(this);
            if (castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                castButton.setAlpha(0.8F);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha(0.3F);
                castButton.setEnabled(false);
            }
            castContext.addCastStateListener(castStateListener);
        } catch (RuntimeException e) {
            castButton.setAlpha(0.3F);
            castButton.setEnabled(false);
            e.printStackTrace();
        }
        Drawable drawable;
        // Tints the back icon with the theme's menuColor attribute using SRC_IN, which keeps the
        // icon's shape and replaces its colour.
        drawable = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(drawable);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(view -> onBackClicked(view));
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        // Loads the saved quality into AppConfig. The button stays disabled until preparePlayer
        // sees a stream with qualities.
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3F);

        // Sensor-landscape and sensor-portrait are the two values lockScreen stores when locking,
        // so either one shows the lock icon.
        int o = AppConfig.getInstance().getOrientation(this);
        if ((o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) || (o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT))
            lockButton.setImageResource(R.drawable.lock_icon);
        else
            lockButton.setImageResource(R.drawable.unlock_icon);

        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(view -> onPrevClicked(view));
        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(view -> onNextClicked(view));
        episodeListButton.setOnTouchListener(new ButtonTouchListener());
        episodeListButton.setOnClickListener(view -> onEpisodeListClicked(view));

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castControlView = findViewById(R.id.cast_player_view);

        // After a recreation the saved play flag and position come back. A fresh start resets them
        // to autoplay from the default position.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            position = savedInstanceState.getLong("position");
        } else {
            resetPlaybackPosition();
        }

        findViewById(R.id.root).setOnClickListener(view -> onScreenTapped(view));
        webView = findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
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
        // Lets media start without a tap, which the generated page needs for its player.play()
        // call.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient(
                (FrameLayout) findViewById(R.id.videoLayout), webView));
        webView.setOnTouchListener((view, event) -> onPlayerTouched(view, event));
        // Blank
        loadBlankWebPage();
    }

    /**
     * Copies the active player's play flag and its content position, never below 0, into the
     * fields that switchPlayer and onSaveInstanceState read. With no player the fields keep their
     * values.
     */
    private void capturePlaybackState() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            position = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    /**
     * Loads an empty transparent page, so the WebView shows nothing until loadWebPlayer replaces
     * it.
     */
    private void loadBlankWebPage() {
        String webHtml = "<html><head>\n";
        webHtml += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
        webHtml += "<style>\n";
        webHtml += " body {\n";
        webHtml += "    background-color:transparent;\n";
        webHtml += "    margin: 0;\n";
        webHtml += "    padding: 0;\n";
        webHtml += "    width: 100%;\n";
        webHtml += "    height: 100%;\n";
        webHtml += " }\n";
        webHtml += "</style>\n";
        webHtml += "</head>\n";
        webHtml += "<body>\n";
        webHtml += "<br><br><br></body></html>";
        webView.loadDataWithBaseURL("", webHtml, "text/html", "UTF-8", "");
    }

    /**
     * Shows the right surface for linkState and builds a player only when none is active. With
     * useWebPlayer set, it hands over to loadWebPlayer. Otherwise it creates an ExoPlayer for
     * linkState.url, or for the referer when the URL is empty, plus a CastPlayer sharing the same
     * listener. When a player already exists, only the views and the quality button change.
     */
    private void preparePlayer() {
        if (linkState.useWebPlayer) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();
            return;
        }
        webView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);

        if (linkState.hasQualities) {
            qualityButton.setAlpha(1F);
            qualityButton.setEnabled(true);
            qualityButton.setText(AppConfig.selectedQuality + "p");
        } else {
            qualityButton.setAlpha(0.3F);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }

        if (currentPlayer == null) {
            if (sourceInfo == null) {
                sourceInfo = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
            }
            if (AppConfig.isNullOrEmpty(linkState.url)) {
                linkState.url = linkState.referer;
            }

            MediaItem.Subtitle subs = null;
            if (!AppConfig.isNullOrEmpty(linkState.subtitleUrl)) {
                subs = new MediaItem.Subtitle(Uri.parse(linkState.subtitleUrl), linkState.subtitleMimeType,
                        AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
            }
            if (subs != null)
                mediaItem = new MediaItem.Builder().setUri(linkState.url)
                        .setSubtitles(Collections.singletonList(subs)).build();
            else
                mediaItem = MediaItem.fromUri(linkState.url);

            // The user's buffer seconds become the buffer-for-playback threshold in milliseconds,
            // so 15 seconds gives 15000 ms. The other three limits stay at ExoPlayer's defaults.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory()))
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(autoPlay);
            playerView.setPlayer(exoPlayer);

            // Creating the CastPlayer can fail, for example when castContext is null. The failure
            // is printed and only local playback is set up.
            try {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);
                castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

                    // Moves playback to the receiver when a session starts, and back to the local
                    // player, if it still exists, when the session ends.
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
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Starts on the CastPlayer when a session is already available as the players are
            // built, otherwise on the local player.
            boolean isCasting = castPlayer != null && castPlayer.isCastSessionAvailable();
            String msg = "isCastSessionAvailable: " + isCasting;
            switchPlayer(isCasting ? castPlayer : exoPlayer);
        }
    }

    /**
     * Maps the dialog row to buffer seconds in the same order as changeBuffer's items: 0, 5, 10,
     * 15, 20, 30. Row 3 and any unexpected row give 15. The value is saved, then the players are
     * released and rebuilt so the load control uses it.
     */
    private void onBufferSelected(DialogInterface dialog, int which) {
        int buffer;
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
            default:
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
        savePlaybackState();
        preparePlayer();
    }

    /**
     * Plays a wave animation on the tapped view and lists buffer choices. Their order must match
     * the switch in onBufferSelected.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        final CharSequence[] items = {String.valueOf(0), String.valueOf(5),
                String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(items, (dialog, which) -> onBufferSelected(dialog, which));
        builder.show();
    }

    /**
     * Lists the first five entries of AppConfig.qualityOptions with a p suffix. The chosen row
     * index goes straight back into qualityOptions in onQualitySelected.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        final CharSequence[] items = {AppConfig.qualityOptions[0] + "p",
                AppConfig.qualityOptions[1] + "p", AppConfig.qualityOptions[2] + "p", AppConfig.qualityOptions[3] + "p",
                AppConfig.qualityOptions[4] + "p"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(items, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }

    /**
     * The back key finishes the activity and the event is still passed on. Media and D-pad keys go
     * first to the control view of whichever player is current, then to the default handling if
     * that view does not consume them.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else
                finish();
        }

        // See whether the player view wants to handle media or DPAD keys events.
        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (currentPlayer == castPlayer) {
            return castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles orientation locking. When unlocked, it fixes the orientation to the sensor variant
     * of the current portrait or landscape mode; when locked, it returns to free sensor rotation.
     * The stored setting is applied, and the hide timer restarts, so the controls stay up for
     * another hideDelayMs.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int o = AppConfig.getInstance().getOrientation(this);
        if ((o != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) && (o != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Auto-hide
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelayMs);
    }

    /**
     * Restores the static AppConfig paths and the ad flag from a saved bundle, and the anime by
     * its saved title when none is set. onCreate reads the same iPosEpisode key right afterwards.
     */
    public void restoreSavedState(Bundle savedBundle) {
        if (savedBundle != null) {
            if (anime == null)
                anime = AnimeRepository.find(savedBundle.getString("AnimeName"));

            AppConfig.coverPath = savedBundle.getString("COVER_PATH");
            AppConfig.storePath = savedBundle.getString("STORE_PATH");
            AppConfig.adsRemoved = savedBundle.getBoolean("DisableAds", false);

            episodeIndex = savedBundle.getInt("iPosEpisode", 0);
        }
    }

    /**
     * setTheme for the spherical style has to come before super.onCreate to take effect. The
     * method then restores the anime source from preferences if AppConfig lost it, and drops tasks
     * still queued on the shared executor. After that it attaches swipe-to-close, builds the
     * views, restores state and opens the chosen episode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra("spherical_stereo_mode") != null)
            setTheme(R.style.PlayerTheme_Spherical);
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String gValue = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), gValue);
            AppConfig.animeSource = gValue;
        }

        AppConfig.infoPrefsName = "AnimeThaiInfo";
        AppConfig.prefsName = "AnimeThai_preferences";
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        setContentView(R.layout.act_episode);

        // Swipe-to-close starts only within the left 10% edge. Dragging a quarter of the width or
        // flinging past the 2400 threshold closes the screen, with a black scrim fading from 0.8
        // alpha to 0.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity(1.0f);
        builder.setScrimColor(Color.BLACK);
        builder.setScrimStartAlpha(0.8F);
        builder.setScrimEndAlpha(0);
        builder.setVelocityThreshold(2400);
        builder.setDistanceThreshold(0.25f);
        builder.setEdgeOnly(true);
        builder.setEdgeSize(0.1f);
        OverlayOptions options = builder.build();
        Slidr.attach(this, options.toSlidrConfig());

        initViews(savedInstanceState);

        if (anime == null)
            restoreSavedState(savedInstanceState);

        // A recreated activity takes the index from the saved bundle; a first launch takes it from
        // the intent extra, or 0 if that is absent.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Unregisters the cast listener and cancels the loader and all handler callbacks. It then
     * saves the position and releases the players before the WebView is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (castContext != null) castContext.removeCastStateListener(castStateListener);
        if (loadTask != null) loadTask.cancel(true);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        savePlaybackState();
        AppConfig.getInstance().destroyWebView(webView);
    }

    /**
     * Reuses this activity for a new episode request and saves and releases the current playback.
     * setIntent must come before loadEpisode: anime is cleared, so loadEpisode looks it up by the
     * new intent's AnimeName extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        savePlaybackState();
        resetPlaybackPosition();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Pauses only local playback, so a Cast session keeps going. With no local player yet,
     * autoPlay is cleared, so a player built later starts paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null)
                currentPlayer.setPlayWhenReady(false);
            else
                autoPlay = false;
        }
    }

    /**
     * Shows the spinner while buffering and hides it when ready or ended; at the end the controls
     * appear. On the first ready state, a saved position is applied 10 s earlier, so 125000 ms
     * becomes 115000 ms while 8000 ms is used as is. The saved position is then zeroed so later
     * ready states do not seek.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        try {
            if (state == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (state == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (state == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);
                if (sourceInfo.position > 0) {
                    if (sourceInfo.position > 10000)
                        currentPlayer.seekTo(0, sourceInfo.position - 10000);
                    else
                        currentPlayer.seekTo(0, sourceInfo.position);
                    sourceInfo.position = 0;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Cast errors open a dialog whose Close button ends the session. For local errors with an
     * unblocked referer and a link index below the number of resolved sources, the players are
     * released and the next link is tried on a worker thread. Otherwise, with a non-empty URL and
     * interceptCount below 2, playback falls back to loadWebPlayer. In every local case that
     * reaches the end, the state is captured and the controls shown.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onPlayerErrorClosed(dialog, which));
            builder.show();
        } else {
            if (!AppConfig.containsAny(linkState.referer, AppConfig.blockedHosts, ";")
                    && (linkState.index < linkState.sources.size())) {
                savePlaybackState();
                resetPlaybackPosition();
                new Thread(() -> loadNextSource()).start();
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            if (!AppConfig.isNullOrEmpty(linkState.url) && (linkState.interceptCount < 2)) {
                linkState.useWebPlayer = true;
                preparePlayer();
            }
            capturePlaybackState();
            showControls();
        }
    }

    /**
     * Restores immersive mode and the saved orientation. A local player resumes 10 s before where
     * it stopped, so 65000 ms becomes 55000 ms. With no local player yet, autoPlay is set so the
     * player starts once built.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > 10000)
                        currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - 10000);
                    currentPlayer.setPlayWhenReady(true);
                } else
                    autoPlay = true;
            }
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Saves what restoreSavedState, initViews and onCreate read back: the anime title, store
     * paths, ad flag, episode index, play flag and position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);

        outState.putInt("iPosEpisode", episodeIndex);

        capturePlaybackState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", position);
    }

    /**
     * Keeps the custom toolbar in step with the ExoPlayer controller, showing or hiding it as the
     * controller appears or disappears.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE)
            showControls();
        else
            hideControls();
    }

    /**
     * Resolves the playable stream for one episode and holds the activity weakly, so a running
     * task does not keep a closed screen alive. The constructor copies the activity's anime,
     * sourceInfo, linkState and indexes. doInBackground tries the sync service when no links are
     * saved, then a downloaded file, then the saved links unless one is dead, then a fetch through
     * SyncManager. onPostExecute stores the result and, if the activity still exists, writes the
     * fields back and calls preparePlayer.
     */
    private static class LoadEpisodeTask extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {

        private WeakReference<Episode> activity;
        private AnimeItem anime;
        private AnimeItem.EpisodeSources sourceInfo;
        private com.calbeno.StreamInfo linkState;
        int episodeIndex;
        int sourceIndex;
        /**
         * Cleared when the sync service supplied the links and set again when SyncManager fetched
         * them. onPostExecute uploads only in the set case.
         */
        boolean needsSave = true;

        private LoadEpisodeTask(Episode context) {
            activity = new WeakReference<>(context);
            anime = activity.get().anime;
            sourceInfo = activity.get().sourceInfo;
            linkState = activity.get().linkState;
            episodeIndex = activity.get().episodeIndex;
            sourceIndex = activity.get().sourceIndex;
        }

        /**
         * Runs on the UI thread before the background work. linkState is the same object the
         * activity holds, so the activity's URL, referer and flags are cleared too.
         */
        @Override
        protected void onPreExecute() {
            linkState.url = "";
            linkState.referer = "";
            linkState.useWebPlayer = false;
            linkState.hasQualities = false;
        }

        @Override
        protected AnimeItem.EpisodeSources doInBackground(String... params) {
            // Only when no links are saved does it ask the sync service, filling searchFormat with
            // the encoded anime title, episode title and episode URL. A non-empty reply with at
            // least one link replaces sourceInfo.
            if (sourceInfo == null ||
                    sourceInfo.links.size() == 0) {
                try {
                    if (AppConfig.syncEnabled) {
                        String animeName = AppConfig.encode(anime.title);
                        String episodeName = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String episodeUrl = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        String sourceUrl = String.format(AppConfig.searchFormat, "AnimeThai",
                                animeName, episodeName, episodeUrl);
                        String sourceData = AppConfig.fetchText(sourceUrl, 20000);
                        if ((sourceData != null) && !sourceData.isEmpty()) {
                            AnimeItem.EpisodeSources ss = AnimeRepository.parseSources(sourceData);

                            if ((ss != null) && (ss.links.size() > 0)) {
                                needsSave = false;
                                sourceInfo = ss;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // A downloaded file under storePath takes priority over any network link. Its path
            // becomes the stream URL, and the stored sources are returned unchanged, or an empty
            // set when there are none.
            String fileName = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            linkState.url = AppConfig.findLocalFile(fileName, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(linkState.url))
                return sourceInfo != null ? sourceInfo : new AnimeItem.EpisodeSources();

            if (sourceInfo != null && sourceInfo.links.size() > 0) {
                boolean needVerify = false;
                // Entries may be written as extra->url, where the part before the arrow goes to
                // isLinkAlive as its extra argument. A single dead link clears the whole list, so
                // fresh links are fetched below.
                for (String item : sourceInfo.links) {
                    String url = "", extra = "";
                    if (item.contains("->")) {
                        String[] values = item.split("->");
                        extra = values[0];
                        url = values[1];
                    } else
                        url = item;
                    if (!AppConfig.isLinkAlive(url, extra)) {
                        needVerify = true;
                        break;
                    }
                }
                if (needVerify)
                    sourceInfo.links.clear();
            }
            // Fetches new links through SyncManager, passing the stored source at sourceIndex when
            // there is one and null otherwise.
            if (sourceInfo == null || sourceInfo.links.size() == 0) {
                needsSave = true;
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    sourceInfo = SyncManager.getInstance().fetchSources(anime.episodes.get(episodeIndex).sources.get(sourceIndex),
                            anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else
                    sourceInfo = SyncManager.getInstance().fetchSources(null, anime.title, anime.episodes.get(episodeIndex).title,
                            anime.episodes.get(episodeIndex).url);
            }
            // Picks a stream from the links unless a local file already set the URL. linkState
            // then becomes whatever resolveStream returns, and onPostExecute passes it to the
            // activity.
            if (AppConfig.isNullOrEmpty(linkState.url) && (sourceInfo != null))
                linkState = AppConfig.getInstance().resolveStream(sourceInfo.links);

            return sourceInfo;
        }

        /**
         * Runs on the UI thread. It copies the result's links, position, extras and duration into
         * the existing sourceInfo, or adopts the result when there is none. It then stores it at
         * sourceIndex in the repository copy, appending when the list is shorter, and saves.
         */
        @Override
        protected void onPostExecute(AnimeItem.EpisodeSources epSources) {
            if (sourceInfo == null)
                sourceInfo = epSources;
            else {
                sourceInfo.links = epSources.links;
                sourceInfo.position = epSources.position;
                sourceInfo.extras = epSources.extras;
                sourceInfo.duration = epSources.duration;
            }

            AnimeItem anime1 = AnimeRepository.find(anime.title);
            if (anime1 == null)
                anime1 = anime;

            if (episodeIndex < anime1.episodes.size()) {
                if (anime1.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    anime1.episodes.get(episodeIndex).sources.set(sourceIndex, sourceInfo);
                else
                    anime1.episodes.get(episodeIndex).sources.add(sourceInfo);
                AnimeRepository.save(anime1);
                anime = anime1;

                // The upload path is the episode title minus the anime title, with each run of
                // characters other than digits, dots and commas turned into one underscore. With
                // anime Show and episode Show Ep 12, the path becomes _12.
                if (needsSave && AppConfig.syncEnabled && !epSources.links.isEmpty()) {
                    String path = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
                    path = path.replaceAll("[^\\d.,]+", "_");
                    path = path.replaceAll("_+", "_").trim();
                    final String html = AnimeRepository.serializeSources(sourceInfo);
                    AppConfig.uploadSources("AnimeThai", anime.title, path, html);
                }
            }

            // The activity may be gone by now; only a live one receives the fields and builds its
            // player.
            if (activity.get() != null) {
                activity.get().anime = anime;
                activity.get().sourceInfo = sourceInfo;
                activity.get().linkState = linkState;
                activity.get().episodeIndex = episodeIndex;
                activity.get().sourceIndex = sourceIndex;
                activity.get().preparePlayer();
            }
        }
    }

    /**
     * The single in-flight loader, replaced by startLoadTask and cancelled in onDestroy.
     */
    private LoadEpisodeTask loadTask;
}
