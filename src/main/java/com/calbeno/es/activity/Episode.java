/*
 * Plays one episode of the selected anime item full screen. Playback uses a native player that can
 * hand off to a Cast session, or falls back to a WebView page that embeds the stream. Opening an
 * episode runs loadEpisode, which updates the toolbar and the stored watch state and starts an
 * EpisodeLoader. The loader resolves stream links off the UI thread, writes anime, currentSource
 * and streamInfo back into the activity, and calls prepareStream. prepareStream builds a new local
 * player only while activePlayer is null, so each change of episode, quality or buffer calls
 * saveProgress first to record the position and release the players. Player errors move on to the
 * next resolved link or open the web page, whose first intercepted media request is fed back into
 * the native player.
 */
package com.calbeno.es.activity;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.calbeno.es.common.ChannelManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;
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
import app.settings.EpisodeListAdapter2;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * Acts as the listener for both players and for the player view's controller visibility, so
 * callbacks from local and cast playback reach the same methods and must check activePlayer where
 * the two cases differ.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;
    private ImageButton lockButton, backButton, prevButton, nextButton;
    private Button episodeButton, bufferButton, qualityButton;
    private ProgressBar loadingBar;
    private LinearLayout toolbar;
    private TextView episodeNameView;
    private MediaRouteButton castButton;
    private MyWebView webView;

    /**
     * Local player: created in prepareStream, then released and set to null in saveProgress.
     */
    private @Nullable
    SimpleExoPlayer exoPlayer;
    /**
     * Remote player built next to the local one in prepareStream; saveProgress releases it but
     * leaves the reference in place.
     */
    private @Nullable
    CastPlayer castPlayer;
    private CastContext castContext;
    /**
     * Kept in a field so the instance registered in initViews is the same one onDestroy removes.
     */
    private final CastStateListener castStateListener = state -> onCastStateChanged(state);
    private MediaItem mediaItem;
    /**
     * Whichever player currently drives playback. Null means no player has been built since the
     * last saveProgress, and prepareStream treats that as the signal to build one.
     */
    private @Nullable
    Player activePlayer;

    /**
     * Most recent loader; createLoader cancels it before starting another, so only the newest
     * result reaches prepareStream.
     */
    private EpisodeLoader loader;

    /**
     * Taken from the shared selection when the activity is constructed; loadEpisode and
     * restoreState look the item up by name when this is null.
     */
    private AnimeItem anime = AppConfig.selectedItem;

    /**
     * Resume state: whether playback should start on its own, and where in milliseconds.
     * resetResume sets true and C.TIME_UNSET, updatePlaybackState copies both from the active
     * player, and onSaveInstanceState writes both to the bundle.
     */
    private boolean autoPlay = false;
    private long position = 0;
    private String mimeType;

    /**
     * Milliseconds (10 s) before hideControlsTask hides the controls after an episode loads or the
     * orientation lock changes.
     */
    private int controlsHideDelay = 10000;
    private Handler handler = new Handler();

    /**
     * Guards showControls and hideControls so each slide animation runs only when the state
     * actually flips.
     */
    private boolean controlsVisible = false;

    /**
     * Source entry at sourceIndex for the current episode; it carries the saved position and
     * duration, and the loader replaces it with the entry it resolves.
     */
    private AnimeItem.EpisodeSources currentSource;

    /**
     * Index into anime.episodes. The count label shows size minus this index, so for a 12-episode
     * list index 0 shows "12/12" and index 11 shows "1/12".
     */
    private int episodeIndex = 0;
    private int sourceIndex = 0;

    /**
     * Resolved stream for the current episode. A new loader shares this same object (and clears it
     * in onPreExecute), then hands back its own result in onPostExecute.
     */
    private StreamInfo streamInfo = new StreamInfo();

    /**
     * The dialog index maps into the same qualityOptions array changeQuality used to build the
     * list. After storing the choice, the method releases the players and runs a new loader for
     * the current episode's page, which ends in prepareStream building a fresh player.
     */
    private void onQualitySelected(DialogInterface dialog, int idx) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[idx];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String quality = AppConfig.selectedQuality + "p";
        qualityButton.setText(quality);
        saveProgress();
        createLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * No devices dims the button to 0.3 and disables it. Devices present but none connected gives
     * 0.8 and enabled. Any other state pauses local playback and shows the button at full opacity.
     */
    private void onCastStateChanged(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha(1f);
            castButton.setEnabled(true);
        }
    }

    private Runnable hideControlsTask = () -> onHideTimeout();

    /**
     * On API 21 and above finishAndRemoveTask also takes the task out of the recent-apps list;
     * older versions only finish.
     */
    private void onBackClicked(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    /**
     * Wired to the exo_prev2 button and raises episodeIndex; loadEpisode disables this button at
     * the last index, which keeps the step in range.
     */
    private void onPrevClicked(View v) {
        nextEpisode();
    }

    /**
     * Wired to the exo_next2 button and lowers episodeIndex; loadEpisode disables this button at
     * index 0.
     */
    private void onNextClicked(View v) {
        previousEpisode();
    }

    private void onEpisodeClicked(View v) {
        showEpisodeList();
    }

    /**
     * Tapping outside the player toggles the toolbar and side buttons.
     */
    private void onRootClicked(View v) {
        if (!controlsVisible) {
            showControls();
        } else
            hideControls();
    }

    /**
     * Toggles the controls on each finger-down and returns false, so the WebView still gets the
     * touch for the embedded page's own controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onWebTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsVisible) {
                showControls();
            } else
                hideControls();
        }
        return false;
    }

    /**
     * saveProgress releases the current player before the index changes. resetResume then makes
     * the new episode start playing, with its saved source position applied later in
     * onPlaybackStateChanged. The dialog is dismissed even when loading throws.
     */
    private void onEpisodePicked(AlertDialog infoDialog, View view, int position) {
        try {
            saveProgress();
            resetResume();
            episodeIndex = position;
            loadEpisode();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        infoDialog.dismiss();
    }

    /**
     * Runs on a worker thread started by loadEpisode. It deletes the stored .mp4 of every watched
     * episode except the one being opened and measures the anime's folder. It then clears
     * progress, downloaded bytes and sources of those same episodes and saves the item with the
     * new size text.
     */
    private void cleanCachedFiles() {
        try {
            for (AnimeItem.Episode2 episode : anime.episodes) {
                if (!episode.watched) continue;
                // Titles are compared ignoring case, so the file of the episode being opened is
                // kept even when casing differs.
                if (!episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
                    // strip characters that are not allowed in stored folder names
                    String fileName = (AppConfig.storePath + "/" + anime.title + "/" + episode.title + ".mp4")
                            .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    // The filter runs over the whole path, storePath included. For example, a
                    // folder "My Show" and an episode "Ep 1: Start" become
                    // .../MyShow/Ep1Start.mp4, because spaces and colons are dropped.
                    File file = new File(fileName);
                    // Each delete is caught on its own, so one failing file does not stop the rest
                    // of the loop.
                    try {
                        FileUtils.delete(file);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // The folder path goes through the same filter as the file paths; a missing folder
            // counts as 0 bytes, which is still formatted into the size text.
            String animeDirPath = AppConfig.storePath + "/" + anime.title;
            String size = "";
            try {
                animeDirPath = animeDirPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File animeDir = new File(animeDirPath);
                long bytes = 0;
                if (animeDir.exists()) {
                    bytes = FileUtils.getSize(animeDir);
                }
                size = FileUtils.formatSize(bytes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            AppConfig.getInstance().updateItem(anime);
            anime = anime;

            // Same skip rule as the delete loop: only watched episodes other than the opened one
            // lose their progress and cached sources.
            for (AnimeItem.Episode2 episode : anime.episodes) {
                if (!episode.watched) continue;
                if (episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                episode.progress = 0;
                episode.downloadedBytes = 0;
                episode.sources.clear();
            }

            // The formatted size is stored on the item, or an empty string if measuring threw.
            anime.cacheSize = size;
            AnimeRepository.save(anime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted by scheduleAutoHide, which it calls again, forming a repeating timer.
     */
    private Runnable resetTimerTask = () -> onRescheduleTimeout();

    private void onHideTimeout() {
        hideControls();
    }

    private void onRescheduleTimeout() {
        scheduleAutoHide();
    }

    /**
     * Passing true to endCurrentSession also stops casting on the receiver. stop(true) clears the
     * cast player's items, and the local player takes over if one still exists.
     */
    private void onCastSessionErrorClosed(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Loads the stream into the cast player at the given position and opens the cast route dialog.
     * The MIME type comes from inferContentType: a URL ending in .m3u8 maps to HLS, while any type
     * not matched here, unrecognised ones included, is sent as MP4. Any exception shows an error
     * dialog whose Close button returns playback to the local player.
     */
    private void playUrl(String url, long position) {
        try {
            @C.ContentType int type = Util.inferContentType(url);
            switch (type) {
                case C.TYPE_DASH:
                    mimeType = "application/dash+xml";
                    break;
                case C.TYPE_SS:
                    mimeType = "application/vnd.ms-sstr+xml";
                    break;
                case C.TYPE_HLS:
                    mimeType = MimeTypes.APPLICATION_M3U8;
                    break;
                default:
                    mimeType = MimeTypes.VIDEO_MP4;
                    break;
            }
            // Artwork, episode label and anime title travel with the item so the receiver can show
            // them.
            MediaMetadata movieMetadata =
                    new MediaMetadata.Builder()
                            .setArtworkUri(Uri.parse(anime.imageUrl))
                            .setTitle(episodeNameView.getText())
                            .setAlbumTitle(anime.title)
                            .build();

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(movieMetadata)
                    .setMimeType(mimeType);

            // The subtitle's language tag is the lowercased source name, and the default selection
            // flag makes the track on by default.
            if (!AppConfig.isNullOrEmpty(streamInfo.subtitleUrl)) {
                MediaItem.Subtitle subtitle =
                        new MediaItem.Subtitle(
                                Uri.parse(streamInfo.subtitleUrl),
                                streamInfo.subtitleMimeType,
                                AppConfig.animeSource.toLowerCase(),
                                C.SELECTION_FLAG_DEFAULT);
                mediaItemBuilder.setSubtitles(Collections.singletonList(subtitle));
            }

            mediaItem = mediaItemBuilder.build();
            // Touches the cast player and views, so this must run on the UI thread;
            // playStreamAsync posts it there.
            castPlayer.setMediaItem(mediaItem, position);
            loadingBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        } catch (Throwable ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(ex.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onCastSessionErrorClosed(dialog, which));
            builder.show();
        }
    }

    private void onCastErrorClosed(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    /**
     * Called on a worker thread from onPlayerError. It resolves the link after the current one
     * (index 0 moves to 1), then returns to the UI thread for prepareStream, which works only
     * because onPlayerError has already released the player.
     */
    private void loadNextStream() {
        streamInfo = AppConfig.getInstance().resolveStreamAt(currentSource.links, streamInfo.index + 1);
        runOnUiThread(() -> prepareStream());
    }

    /**
     * The URL is read before posting, so a later change to streamInfo does not alter the stream
     * that gets cast.
     */
    private void playStreamAsync(long position) {
        String url = streamInfo.url;
        runOnUiThread(() -> playUrl(url, position));
    }

    /**
     * Lists the episodes in a dialog, preferring the stored copy of the item so watched flags are
     * current, and scrolls to the open episode. Tapping an entry loads that episode.
     */
    private void showEpisodeList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.list_episodes, null);
        builder.setView(rootView);

        TextView txtAnime = rootView.findViewById(R.id.txtAnime);
        RecyclerView listView = rootView.findViewById(R.id.lstDetail);

        txtAnime.setText(anime.title);
        AnimeItem ainfo = AnimeRepository.find(anime.title);
        if (ainfo == null) ainfo = anime;

        EpisodeListAdapter2 listAdapter = new EpisodeListAdapter2(Episode.this, ainfo, episodeIndex);
        listAdapter.selectable = false;
        listView.setAdapter(listAdapter);

        LinearLayoutManager layout = new LinearLayoutManager(Episode.this);
        listView.setLayoutManager(layout);
        listView.addItemDecoration(new DividerDecoration(Episode.this, 0));
        listView.addItemDecoration(new SpacingDecoration(2));
        listView.smoothScrollToPosition(episodeIndex);

        // The dialog is created before the touch listener so the click lambda can capture and
        // dismiss it.
        final AlertDialog dialog = builder.create();
        listView.addOnItemTouchListener(new ItemClickListener(this, (v, position) -> onEpisodePicked(dialog, v, position)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * While ads are not removed, this shows an ad and reposts resetTimerTask every
     * AppConfig.adInterval ms. Removing the pending callback first keeps a single timer chain even
     * though loadEpisode calls this on every episode change.
     */
    private void scheduleAutoHide() {
        if (!AppConfig.adsRemoved) {
            handler.removeCallbacks(resetTimerTask);
            AppConfig.getInstance().showAd(this);
            handler.postDelayed(resetTimerTask, AppConfig.adInterval);
        }
    }

    /**
     * Cancelling the previous AsyncTask keeps its onPostExecute from running, so a slow earlier
     * load cannot overwrite the episode just chosen.
     */
    private EpisodeLoader createLoader() {
        if (loader != null) loader.cancel(true);
        return loader = new EpisodeLoader(Episode.this);
    }

    /**
     * Updates buttons, label and stored state for episodeIndex, marks the episode watched, and
     * starts an EpisodeLoader whose result goes to prepareStream. Callers changing episode must
     * call saveProgress first so prepareStream builds a new player.
     */
    private void loadEpisode() {
        if (anime == null)
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        scheduleAutoHide();
        prevButton.setEnabled(true);
        prevButton.setAlpha(1f);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1f);

        // At index 0 the next button is disabled, and at the last index the prev button, because
        // those buttons lower and raise the index respectively.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }

        if (episodeIndex >= anime.episodes.size() - 1) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }
        loadingBar.setVisibility(View.VISIBLE);

        // Removes the anime title from the episode title and cuts everything before the
        // episode-number label. A short result of at most 5 characters, such as "12", is shown as
        // the label followed by " 12".
        String txtEpisode = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim().
                replaceAll(".*" + AppConfig.getString(R.string.value_episode_num), AppConfig.getString(R.string.value_episode_num)).trim();
        if (txtEpisode.length() <= 5)
            txtEpisode = AppConfig.getString(R.string.value_episode_num) + " " + txtEpisode;

        episodeNameView.setText(txtEpisode);
        AppConfig.getInstance().onEpisodeOpened(Episode.this);

        // The stored copy is preferred. currentSource is null when the episode has no entry at
        // sourceIndex, and the loader then fetches sources without a base entry.
        AnimeItem ainfo = AnimeRepository.find(anime.title);
        if (ainfo == null) ainfo = anime;
        if (ainfo.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            currentSource = ainfo.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else currentSource = null;

        ainfo.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(ainfo);

        // anime is switched to the stored copy before the cleanup thread starts, so that thread
        // and the rest of this method work on the same object.
        if ((AppConfig.getInstance().isAutoCleanEnabled(this))) {
            anime = ainfo;
            new Thread(() -> cleanCachedFiles()).start();
        }

        // Remembers, under the anime's title, the title of the last episode opened.
        SharedPreferences.Editor preferencesEditor =
                getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).edit();
        preferencesEditor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        preferencesEditor.apply();

        String strCount = (anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size();
        episodeButton.setText(strCount);
        loadingBar.setVisibility(View.VISIBLE);

        createLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);

        // The controls are shown now and hidden again after controlsHideDelay.
        showControls();
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    /**
     * Lowers the index by one, after saving and releasing the current player; does nothing at
     * index 0.
     */
    private void previousEpisode() {
        if (episodeIndex > 0) {
            saveProgress();
            resetResume();
            episodeIndex--;
            loadEpisode();
        }
    }

    /**
     * Raises the index by one, after saving and releasing the current player.
     */
    private void nextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            saveProgress();
            resetResume();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Copies the active player's duration and position into currentSource and the stored item,
     * then tears down both players so the next prepareStream builds fresh ones. With no active
     * player or source, the try block ends early and nothing is recorded, but the teardown below
     * still runs.
     */
    private void saveProgress() {
        try {
            currentSource.duration = activePlayer.getDuration();
            // Clamped so a negative content position is never stored.
            currentSource.position = Math.max(0, activePlayer.getContentPosition());
            AnimeItem ainfo = AnimeRepository.find(anime.title);
            if (ainfo == null) ainfo = anime;
            if (episodeIndex < ainfo.episodes.size()) {
                ainfo.episodes.get(episodeIndex).watched = true;
                ainfo.episodes.get(episodeIndex).duration = AppConfig.formatDuration(currentSource.duration);
                // set throws when the episode has no entry at sourceIndex; the catch then also
                // skips updatePlaybackState.
                ainfo.episodes.get(episodeIndex).sources.set(sourceIndex, currentSource);
                AnimeRepository.save(ainfo);
            }
            // Runs before release so autoPlay and position reflect the player being torn down.
            updatePlaybackState();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (exoPlayer != null) {
            // The view is detached before release so it never holds a released player.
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
        activePlayer = null;
    }

    /**
     * A cast player with an empty timeline has nothing loaded on the receiver yet, so the stream
     * is sent there through playUrl. Any other player just seeks and applies the play-when-ready
     * flag.
     */
    private void resumeOnPlayer(int windowIndex, long position, boolean autoPlay) {
        if (activePlayer == castPlayer
                && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> playStreamAsync(position)).start();
        } else {
            activePlayer.seekTo(windowIndex, position);
            activePlayer.setPlayWhenReady(autoPlay);
        }
    }

    /**
     * C.TIME_UNSET as position lets the player start at its default position; any saved source
     * position is applied once playback is ready.
     */
    private void resetResume() {
        autoPlay = true;
        position = C.TIME_UNSET;
    }

    /**
     * Moves playback between the local and cast players, carrying over position, play-when-ready
     * and window index from the outgoing player. Without an outgoing player, the saved fields
     * supply them.
     */
    private void switchPlayer(Player player) {
        if (activePlayer == player) {
            return;
        }
        if (player == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else  {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // Defaults come from the resume fields; this matters on the first switch, when no player
        // is active yet.
        long playbackPositionMs = position;
        boolean autoPlay = this.autoPlay;
        int windowIndex = 0;

        if (activePlayer != null) {
            // An ended player passes neither its position nor its play flag, so the resume fields
            // are used with window 0.
            if (activePlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = activePlayer.getCurrentPosition();
                autoPlay = activePlayer.getPlayWhenReady();
                windowIndex = activePlayer.getCurrentWindowIndex();
            } else {
                windowIndex = 0;
            }
            // The outgoing player is stopped before the new one takes over, so both never play at
            // once.
            activePlayer.stop();
        }
        activePlayer = player;
        if (player == exoPlayer) {
            // windowIndex is 0 here unless the outgoing player reported C.INDEX_UNSET.
            boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (haveStartPosition) {
                exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
        }
        if (windowIndex != C.INDEX_UNSET) {
            resumeOnPlayer(windowIndex, playbackPositionMs, autoPlay);
        }
    }

    /**
     * Every HTTP request sends the stream's Referer and a User-Agent chosen for its URL.
     * Cross-protocol redirects let a server move the request between http and https.
     */
    @NonNull
    private DefaultDataSourceFactory buildDataSourceFactory() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", streamInfo.referer);
        headers.put("User-Agent", AppConfig.getUserAgent(streamInfo.url));
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setDefaultRequestProperties(headers);
        return new DefaultDataSourceFactory(
                this,
                httpDataSourceFactory);
    }

    /**
     * This override and those below only forward to the interface defaults and add no behaviour.
     */
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    /**
     * The immersive flags are applied again on each call because the system bars can come back
     * after user interaction. The toolbar slides down to the status bar height, and the side
     * buttons slide back to their laid-out position over 500 ms.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (!controlsVisible) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationY", AppConfig.getStatusBarHeight(this));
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
     * The toolbar moves above the screen by its own height plus the status bar, so a 56 px toolbar
     * under a 24 px status bar goes to -80. Each side button slides right by its own width.
     */
    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (controlsVisible) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight() - AppConfig.getStatusBarHeight(this));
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
     * Shows the stream inside a generated page. Direct media URLs (.mp4, .m3u8, .flv or rtmp:) get
     * an HTML5 video element driven by video.js. Any other URL is embedded in a full-size iframe.
     * The page's first media request is then taken over and played natively.
     */
    private void loadWebPage() {
        @C.ContentType int type = Util.inferContentType(streamInfo.url);
        switch (type) {
            case C.TYPE_DASH:
                mimeType = "application/dash+xml";
                break;
            case C.TYPE_SS:
                mimeType = "application/vnd.ms-sstr+xml";
                break;
            case C.TYPE_HLS:
                mimeType = MimeTypes.APPLICATION_M3U8;
                break;
            default:
                mimeType = MimeTypes.VIDEO_MP4;
                break;
        }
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
        // In portrait the iframe is moved 125 px down and takes 60% of the height, leaving room
        // for the toolbar.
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

        // The same containsAny test is repeated below to choose the body, so the styles and
        // scripts loaded here always match the element that uses them.
        if (AppConfig.containsAny(streamInfo.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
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
        if (AppConfig.containsAny(streamInfo.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // Both values are HTML-encoded so quotes or ampersands in the URL cannot break out of
            // the attribute.
            html += "    <source src=\"" + TextUtils.htmlEncode(streamInfo.url) + "\" type=\"" + TextUtils.htmlEncode(mimeType) + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        } else {
            html += "<iframe src=\"" + TextUtils.htmlEncode(streamInfo.url)
                    + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }

        html += "</body></html>";

        // Using the referer as base URL gives the page that origin, so relative URLs and the
        // embedded player resolve against it.
        webView.loadDataWithBaseURL(streamInfo.referer, html, "text/html", "UTF-8", "");
        webView.setVisibility(View.VISIBLE);
        // Starting at 2 means the first matching media request raises the count to 3 and triggers
        // the handover. Later requests go past 3 and are ignored.
        streamInfo.interceptCount = 2;
        // the first media URL requested by the page is handed over to the native player
        webView.setWebViewClient(new MyWebViewClient() {
            // Clears the page, points streamInfo at the intercepted URL and turns the web player
            // off. saveProgress then sets activePlayer to null so prepareStream builds a native
            // player for that URL.
            private void playInterceptedRequest(@NonNull WebResourceRequest request) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                streamInfo.url = request.getUrl().toString();
                streamInfo.useWebPlayer = false;
                saveProgress();
                prepareStream();
            }

            private void playInterceptedUrl(@NonNull String url) {
                webView.setVisibility(View.GONE);
                webView.loadUrl("about:blank");
                streamInfo.url = url;
                streamInfo.useWebPlayer = false;
                saveProgress();
                prepareStream();
            }

            // WebView calls this off the UI thread, hence the runOnUiThread handoff. Returning the
            // super result lets every request, the intercepted one included, continue as normal.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamInfo.interceptCount++;
                        if (streamInfo.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> playInterceptedRequest(request));
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Older overload that takes a URL string; it applies the same filter and counter so
            // the handover also happens on API levels without WebResourceRequest.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com")) {
                    if (AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                        streamInfo.interceptCount++;
                        if (streamInfo.interceptCount == 3) {
                            AppConfig.recordUrl(url);
                            runOnUiThread(() -> playInterceptedUrl(url));
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Returning true cancels every top-level navigation the page attempts, so the embedded
            // player page stays loaded.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                return true;
            }
        });
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.layoutToolbar);
        castButton = findViewById(R.id.btnCast);
        lockButton = findViewById(R.id.btnLock);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = findViewById(R.id.btnQuality);
        episodeNameView = findViewById(R.id.txtEpisodeName);
        backButton = findViewById(R.id.btnBack);
        loadingBar = findViewById(R.id.progressBar);
        episodeButton = findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);

        // Buffer and quality buttons start hidden, and quality stays disabled until prepareStream
        // finds a stream with selectable qualities.
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        // If getting the shared cast context throws, the button stays dimmed and disabled and
        // castContext stays null.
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
        Drawable drawable = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(drawable);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(v -> onBackClicked(v));
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);

        // The lock icon shows locked only for the two sensor-locked orientations that lockScreen
        // sets.
        int orientation = AppConfig.getInstance().getOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            lockButton.setImageResource(R.drawable.lock_icon);
        else
            lockButton.setImageResource(R.drawable.unlock_icon);

        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(v -> onPrevClicked(v));

        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(v -> onNextClicked(v));

        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(v -> onEpisodeClicked(v));

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castControlView = findViewById(R.id.cast_player_view);

        // A saved bundle restores the previous play flag and position; a fresh start resets them.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            position = savedInstanceState.getLong("position");
        } else
            resetResume();

        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(v -> onRootClicked(v));

        webView = findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript and DOM storage are on for the embedded players. On API 21 and above, mixed
        // content and third-party cookies are allowed so embedded pages can load across origins.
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
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new MyWebViewClient());
        // The chrome client gets the video layout so embedded players can enter full screen inside
        // it.
        webView.setWebChromeClient(new FullscreenChromeClient(findViewById(R.id.videoLayout), webView));
        webView.setOnTouchListener((v, event) -> onWebTouch(v, event));
        showBlankWebPage();
    }

    /**
     * Copies the active player's play flag and clamped position into the resume fields; with no
     * player, the fields keep their values.
     */
    private void updatePlaybackState() {
        if (activePlayer != null) {
            autoPlay = activePlayer.getPlayWhenReady();
            position = Math.max(0, activePlayer.getContentPosition());
        }
    }

    /**
     * Loads an empty transparent page so the WebView shows nothing until a stream needs it.
     */
    private void showBlankWebPage() {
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
     * Shows the stream in the web page when useWebPlayer is set. Otherwise it shows the native
     * player and, only if no player is active, builds a local player with the configured buffer
     * and a cast player, then hands playback to whichever fits. Callers wanting a rebuild must
     * call saveProgress first.
     */
    private void prepareStream() {
        // The page starts invisible; loadWebPage makes it visible after loading the HTML.
        if (streamInfo.useWebPlayer) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPage();
            return;
        }

        webView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);

        // The quality button is enabled only when the resolved stream offers qualities; otherwise
        // it shows "---p".
        if (streamInfo.hasQualities) {
            qualityButton.setAlpha(1.0f);
            qualityButton.setEnabled(true);
            String quality = AppConfig.selectedQuality + "p";
            qualityButton.setText(quality);
        } else {
            qualityButton.setAlpha(0.3f);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }

        if (activePlayer == null) {
            // Falls back to the episode's source at sourceIndex; this throws when that entry does
            // not exist.
            if (currentSource == null) currentSource = anime.episodes.get(episodeIndex).sources.get(sourceIndex);

            // An empty stream URL falls back to the referer page.
            if (AppConfig.isNullOrEmpty(streamInfo.url))
                streamInfo.url = streamInfo.referer;

            if (!AppConfig.isNullOrEmpty(streamInfo.subtitleUrl)) {
                MediaItem.Subtitle subtitle =
                        new MediaItem.Subtitle(
                                Uri.parse(streamInfo.subtitleUrl),
                                streamInfo.subtitleMimeType,
                                AppConfig.animeSource.toLowerCase(),
                                C.SELECTION_FLAG_DEFAULT);
                mediaItem = new MediaItem.Builder()
                        .setUri(streamInfo.url)
                        .setSubtitles(Collections.singletonList(subtitle))
                        .build();
            } else
                mediaItem = MediaItem.fromUri(streamInfo.url);

            // Only the buffer-for-playback value is configurable: 10 s gives 10000 ms of media
            // buffered before playback starts, and 0 starts as soon as possible. The other buffer
            // durations keep their defaults.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory()))
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                    .build();

            // The play flag comes from the resume fields, so a resetResume beforehand makes the
            // new stream start on its own.
            SimpleExoPlayer player = exoPlayer;
            player.setMediaItem(mediaItem);
            player.addListener(this);
            player.setPlayWhenReady(autoPlay);

            playerView.setPlayer(exoPlayer);

            boolean castSessionAvailable = false;
            try {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);
                // Session callbacks move playback to the cast player when a session starts, and
                // back to the local player when it ends.
                castPlayer.setSessionAvailabilityListener(
                        new SessionAvailabilityListener() {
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
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (castPlayer != null)
                castSessionAvailable = castPlayer.isCastSessionAvailable();
            String message = "isCastSessionAvailable: " + castSessionAvailable;
            // An already connected session takes playback straight away; otherwise the local
            // player starts.
            switchPlayer(castSessionAvailable ? castPlayer : exoPlayer);
        }
    }

    /**
     * Maps the dialog row to seconds: rows 0 to 5 give 0, 5, 10, 15, 20 and 30, and any other row
     * gives 15. The new value is stored and the stream rebuilt, and saveProgress comes first
     * because prepareStream only builds while no player is active.
     */
    private void onBufferSelected(DialogInterface dialog, int which) {
        int bufferSeconds = 15;
        switch (which) {
            case 0:
                bufferSeconds = 0;
                break;
            case 1:
                bufferSeconds = 5;
                break;
            case 2:
                bufferSeconds = 10;
                break;
            case 3:
            default:
                bufferSeconds = 15;
                break;
            case 4:
                bufferSeconds = 20;
                break;
            case 5:
                bufferSeconds = 30;
                break;
        }
        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), bufferSeconds);
        bufferButton.setText(String.valueOf(bufferSeconds));
        saveProgress();
        prepareStream();
    }

    /**
     * The rows offered here are in the same order as the cases in onBufferSelected.
     */
    public void changeBuffer(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        final CharSequence[] items = {
                String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(items, (dialog, which) -> onBufferSelected(dialog, which));
        builder.show();
    }

    /**
     * Lists the first five qualityOptions entries, so the array needs at least five;
     * onQualitySelected reads the chosen row back from the same array.
     */
    public void changeQuality(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        final CharSequence[] items = {
                AppConfig.qualityOptions[0] + "p", AppConfig.qualityOptions[1] + "p", AppConfig.qualityOptions[2] +
                "p", AppConfig.qualityOptions[3] + "p", AppConfig.qualityOptions[4] + "p"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(items, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }

    /**
     * Back finishes the activity, but the key still goes through the routing below. The key goes
     * first to the controls of the active player, and reaches the activity's default handling only
     * if those leave it unhandled. With both players null, activePlayer equals exoPlayer, so the
     * player view's branch runs.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDpadKey = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else
                finish();
        }
        if (activePlayer == exoPlayer) {
            isDpadKey = isDpadKey || playerView.dispatchKeyEvent(event);
            isDpadKey = isDpadKey || super.dispatchKeyEvent(event);
        } else if (activePlayer == castPlayer) {
            isDpadKey = isDpadKey || castControlView.dispatchKeyEvent(event);
            isDpadKey = isDpadKey || super.dispatchKeyEvent(event);
        } else isDpadKey = isDpadKey || super.dispatchKeyEvent(event);
        return isDpadKey;
    }

    /**
     * Toggles the orientation lock. A locked sensor portrait or landscape becomes unlocked
     * full-sensor rotation. When unlocked, the screen locks to the sensor variant of the current
     * orientation, e.g. portrait becomes sensor portrait. The setting is applied at once and the
     * hide timer restarts.
     */
    public void lockScreen(View view) {
        int orientation;
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        orientation = AppConfig.getInstance().getOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            lockButton.setImageResource(R.drawable.lock_icon);
        }
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    /**
     * Called from onCreate only when anime is null. It looks the item up by its saved name and
     * restores the global paths, the ad flag and the episode index.
     */
    public void restoreState(Bundle savedInstanceState) {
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
        // The spherical theme must be set before super.onCreate for it to take effect.
        Intent intent = getIntent();

        String stereoMode = intent.getStringExtra("spherical_stereo_mode");
        if (stereoMode != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }

        super.onCreate(savedInstanceState);
        int theme = AppConfig.getInstance().getThemeIndex(this);
        AppConfig.applyTheme(this, theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With no source chosen yet, the saved source name is read and lowercased, defaulting to
        // empty, and used to initialise the source.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        AppConfig.infoPrefsName = "AnimeSpanishInfo";
        AppConfig.prefsName = "AnimeSpanish_preferences";

        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        // The layout must be set before Slidr attaches and before initViews finds its views.
        setContentView(R.layout.act_episode);

        // A swipe starting within 10% of the width from the left edge slides the activity away
        // once it passes a quarter of the width or the velocity threshold.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder()
                .setPosition(SlidrPosition.LEFT)
                .setSensitivity(1.0f)
                .setScrimColor(Color.BLACK)
                .setScrimStartAlpha(0.8f)
                .setScrimEndAlpha(0.0f)
                .setVelocityThreshold(2400.0f)
                .setDistanceThreshold(0.25f)
                .setEdgeOnly(true)
                .setEdgeSize(0.10f);
        Slidr.attach(this, builder.build().toSlidrConfig());

        // Views are bound before loadEpisode, which uses them.
        initViews(savedInstanceState);
        if (anime == null) restoreState(savedInstanceState);

        // The index comes from the saved bundle when recreating, otherwise from the launching
        // intent, with 0 as default.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);

        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader keeps its result from reaching this destroyed activity. Clearing
        // the handler stops both the ad timer and the hide timer. saveProgress stores the position
        // and releases the players.
        super.onDestroy();
        if (loader != null) {
            loader.cancel(true);
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        saveProgress();
        if (castContext != null)
            castContext.removeCastStateListener(castStateListener);
        AppConfig.getInstance().destroyWebView(webView);
    }

    /**
     * Reuses this activity for another episode. setIntent must come before loadEpisode, because
     * clearing anime makes loadEpisode look the item up by the new intent's AnimeName.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        saveProgress();
        resetResume();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Pauses only local playback, so a cast session keeps playing. With no player at all, autoPlay
     * is cleared so the next built player starts paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (activePlayer == exoPlayer) {
            if (activePlayer != null) {
                activePlayer.setPlayWhenReady(false);
            } else
                autoPlay = false;
        }
    }

    /**
     * Ties the loading bar to the player state and shows the controls at the end. On the first
     * ready state it seeks to the source's saved position, rewound up to 10 s.
     */
    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        try {
            if (playbackState == Player.STATE_ENDED) {
                loadingBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (playbackState == Player.STATE_BUFFERING) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if (playbackState == Player.STATE_READY) {
                loadingBar.setVisibility(View.INVISIBLE);
                // resume a little before the saved position
                if (currentSource.position > 0) {
                    // A saved 25000 ms resumes at 15000 ms, while 8000 ms resumes at 8000 ms.
                    // Zeroing the position afterwards stops later ready states, after seeks or
                    // buffering, from seeking again.
                    if (currentSource.position > (10 * 1000)) {
                        activePlayer.seekTo(0, currentSource.position - (10 * 1000));
                    } else
                        activePlayer.seekTo(0, currentSource.position);
                    currentSource.position = 0;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A cast failure shows a dialog that returns playback to the local player. A local failure
     * tries the next resolved link when the referer is not on the blocked host list and links
     * remain. Otherwise it opens the web page fallback, then saves the resume state and shows the
     * controls.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        if (activePlayer == castPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> onCastErrorClosed(dialog, which));
            builder.show();
        } else {
            if ((!AppConfig.containsAny(streamInfo.referer, AppConfig.blockedHosts, ";")) &&
                    streamInfo.index < streamInfo.sources.size()) {
                // The player is released first because prepareStream, reached through
                // loadNextStream, builds only when no player is active.
                saveProgress();
                resetResume();
                new Thread(() -> loadNextStream()).start();
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
                // A stream taken from the web page leaves interceptCount at 3 or more, so its
                // failure does not reopen the page.
                if (!AppConfig.isNullOrEmpty(streamInfo.url) && streamInfo.interceptCount < 2) {
                    streamInfo.useWebPlayer = true;
                    prepareStream();
                }
                updatePlaybackState();
                showControls();
            }
        }
    }

    /**
     * Re-applies immersive mode and the stored orientation. Local playback resumes 10 s back when
     * it is past 10 s, so 95 s resumes at 85 s. With no player yet, autoPlay is set so the next
     * built player starts on its own.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        try {
            if (activePlayer == exoPlayer) {
                if (activePlayer != null) {
                    if (activePlayer.getCurrentPosition() > 10 * 1000)
                        activePlayer.seekTo(0, activePlayer.getCurrentPosition() - (10 * 1000));
                    activePlayer.setPlayWhenReady(true);
                } else
                    autoPlay = true;
            }
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves what onCreate and restoreState read back; anime must be non-null here.
     * updatePlaybackState runs first so the written play flag and position come from the live
     * player.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        updatePlaybackState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", position);
    }

    /**
     * Keeps the toolbar and side buttons in step with the player view's own controller.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE)
            showControls();
        else
            hideControls();
    }

    /**
     * Resolves playable links for one episode off the UI thread. It is static and holds the
     * activity only weakly, so a pending load does not keep a closed activity alive. Its state is
     * copied from the activity when the loader is created.
     */
    private static class EpisodeLoader extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {
        /**
         * True unless the links came from the remote sync lookup; only links found another way are
         * uploaded in onPostExecute.
         */
        boolean shouldCache = true;
        private WeakReference<Episode> episodeRef;
        private AnimeItem anime;
        private AnimeItem.EpisodeSources source;
        private StreamInfo streamInfo;
        int episodeIndex;
        int sourceIndex;

        /**
         * Uses a local file first. Otherwise it uses the cached or remote links, dropping them all
         * when any one fails the liveness check. If none remain, it fetches sources through
         * ChannelManager, then resolves a stream from the links. It never returns null: with no
         * source it returns an empty EpisodeSources.
         */
        @Override
        protected AnimeItem.EpisodeSources doInBackground(String... params) {
            // The remote lookup runs only when the episode has no cached links and sync is on; the
            // fetch gets a 20000 limit.
            if (this.source == null || this.source.links.size() == 0) {
                try {
                    if (AppConfig.syncEnabled) {
                        String infoValue = AppConfig.encode(anime.title);
                        String epiValue = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String epiEnc = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        String infoJson = AppConfig.fetchText(String.format(AppConfig.searchFormat, "AnimeSpanish", infoValue, epiValue, epiEnc), 20000);
                        if (infoJson != null && !infoJson.isEmpty()) {
                            AnimeItem.EpisodeSources ctnt = AnimeRepository.parseSources(infoJson);
                            if (ctnt != null && ctnt.links.size() > 0) {
                                shouldCache = false;
                                source = ctnt;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // A stored .mp4 found by this title path wins, and no links are checked or fetched.
            String streamUrl = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            streamInfo.url = AppConfig.findLocalFile(streamUrl, AppConfig.storePath);
            if (AppConfig.isNullOrEmpty(streamInfo.url)) {
                if (source != null && source.links.size() > 0) {
                    boolean mustFilter = false;
                    // Links may have the form "src->link". A single failed check empties the whole
                    // list, so a fresh fetch follows.
                    for (String u : source.links) {
                        String src = "";
                        String link;
                        if (u.contains("->")) {
                            String[] parts = u.split("->");
                            src = parts[0];
                            link = parts[1];
                        } else link = u;
                        if (!AppConfig.isLinkAlive(link, src)) {
                            mustFilter = true;
                            break;
                        }
                    }
                    if (mustFilter) {
                        source.links.clear();
                    }
                }
                // Sources fetched here count as uploadable. The existing source entry, when
                // present, is passed as the base for the fetch.
                if (source == null || source.links.size() == 0) {
                    shouldCache = true;
                    if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                        source = ChannelManager.getInstance().fetchSources(anime.episodes.get(episodeIndex).sources.get(sourceIndex), anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                    } else
                        source = ChannelManager.getInstance().fetchSources(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
                if (AppConfig.isNullOrEmpty(streamInfo.url) && source != null) {
                    // Replaces streamInfo with a new object; the activity receives it in
                    // onPostExecute.
                    streamInfo = AppConfig.getInstance().resolveStream(source.links);
                }
            }
            return source != null ? source : new AnimeItem.EpisodeSources();
        }

        /**
         * Merges the result into the existing source object so references to it see the new links.
         * It stores that object at sourceIndex, or appends it when the episode has fewer entries.
         * Then it pushes the state into the activity, if still alive, and calls prepareStream.
         */
        @Override
        protected void onPostExecute(AnimeItem.EpisodeSources fetched) {
            if (source == null)
                source = fetched;
            else {
                source.links = fetched.links;
                source.position = fetched.position;
                source.extras = fetched.extras;
                source.duration = fetched.duration;
            }
            AnimeItem ainfo = AnimeRepository.find(anime.title);
            if (ainfo == null) ainfo = anime;
            if (episodeIndex < ainfo.episodes.size()) {
                if (ainfo.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    ainfo.episodes.get(episodeIndex).sources.set(sourceIndex, source);
                else ainfo.episodes.get(episodeIndex).sources.add(source);
                AnimeRepository.save(ainfo);
                anime = ainfo;
                // The upload key keeps only digits, dots and commas of the episode title minus the
                // anime title. For example, "Show Episode 12" becomes " Episode 12", then "_12".
                if (shouldCache && AppConfig.syncEnabled && !fetched.links.isEmpty()) {
                    String eniName = (anime.episodes.get(episodeIndex).title).replace(anime.title, "")
                            .replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String json = AnimeRepository.serializeSources(source);
                    AppConfig.uploadSources("AnimeSpanish", anime.title, eniName, json);
                }
            }
            // prepareStream builds a player only if the activity has none. Callers that start a
            // loader over a live player release it first with saveProgress.
            if (episodeRef.get() != null) {
                episodeRef.get().anime = anime;
                episodeRef.get().currentSource = source;
                episodeRef.get().streamInfo = streamInfo;
                episodeRef.get().episodeIndex = episodeIndex;
                episodeRef.get().sourceIndex = sourceIndex;
                episodeRef.get().prepareStream();
            }
        }

        /**
         * This object is shared with the activity until the background step replaces it, so the
         * activity sees these cleared values while the load runs.
         */
        @Override
        protected void onPreExecute() {
            streamInfo.url = "";
            streamInfo.referer = "";
            streamInfo.useWebPlayer = false;
            streamInfo.hasQualities = false;
        }

        /**
         * Must be created on the UI thread while the activity is alive. It copies anime,
         * currentSource, streamInfo and both indexes at that moment, so loadEpisode sets them
         * before calling createLoader.
         */
        private EpisodeLoader(Episode context) {
            super();
            episodeRef = new WeakReference<Episode>(context);
            anime = episodeRef.get().anime;
            source = episodeRef.get().currentSource;
            streamInfo = episodeRef.get().streamInfo;
            episodeIndex = episodeRef.get().episodeIndex;
            sourceIndex = episodeRef.get().sourceIndex;
        }
    }
}
