/*
 * Full-screen episode player. It resolves a playable stream for the selected episode in a
 * background task, then plays it on a local ExoPlayer, or on a CastPlayer when a Cast session
 * exists, and falls back to an in-page web player when local playback fails. loadEpisode updates
 * the buttons and title, marks the episode watched and starts SourceLoadTask, whose onPostExecute
 * copies the show, source, stream state and indexes back into the activity and calls updateSource.
 * updateSource builds players only when currentPlayer is null, so every reload path first calls
 * saveProgress, which stores resume data and releases both players. switchPlayer moves position
 * and play state between the two players, and the web player hands a captured media URL back to
 * updateSource.
 */
package com.calbeno.pl.activity;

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
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.moddroid.Crunchyroll.R;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;

import app.settings.AnimeItem;
import app.settings.AnimeItem.Episode2;
import app.settings.AnimeItem.EpisodeSources;
import app.settings.EpisodeListAdapter4;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Acts as its own player listener and controller-visibility listener, so the local player and the
 * Cast player both report state changes and errors to the same callbacks; the callbacks tell the
 * two apart by comparing currentPlayer.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

  /**
   * Delay in milliseconds before the toolbar hides after an episode loads or the lock button is
   * pressed; 10000 ms is 10 seconds.
   */
  private int hideIn = 10000;
  /**
   * Play-when-ready value handed to the next player built: true after resetResumeState, restored
   * from saved state, and cleared by onPause when no player exists yet.
   */
  private boolean autoPlay;
  /**
   * Position in anime.episodes. The prev button raises it and the next button lowers it, and index
   * 0 shows as size/size on episodeButton.
   */
  private int episodeIndex;
  /**
   * Which entry of the episode's sources list is read and written; this class only sets it by
   * copying it back from SourceLoadTask.
   */
  private int sourceIndex;
  private LinearLayout toolbar;
  private ProgressBar progressBar;
  /**
   * Tracks the toolbar state so the show and hide animations run only on a real change.
   */
  private boolean toolbarVisible;
  private CastPlayer castPlayer;
  private CastContext castContext;
  /**
   * Held in a field so the same instance can be removed in onDestroy.
   */
  private final CastStateListener castStateListener = state -> onCastStateChanged(state);
  private MyWebView webView;
  private MediaRouteButton castButton;
  private ImageButton lockButton, backButton, prevButton, nextButton;
  private Button bufferButton, qualityButton, episodeButton;
  private TextView titleView;
  /**
   * Main-thread handler that runs the toolbar hide timer and the repeating ad task; onDestroy
   * clears all of its callbacks.
   */
  private Handler handler = new Handler();
  private MediaItem mediaItem;
  private StyledPlayerView playerView;
  private StyledPlayerControlView castControlView;
  private SimpleExoPlayer exoPlayer;
    /**
     * Whichever of exoPlayer or castPlayer is active. It is null after saveProgress, and
     * updateSource takes that as the signal to build new players.
     */
    private Player currentPlayer;
  /**
   * Starts from the shared selection; when it is null, loadEpisode and restoreState look the show
   * up by name.
   */
  private AnimeItem anime = AppConfig.selectedItem;
  /**
   * Source record for the current episode at sourceIndex: its links list feeds the stream
   * fallback, and its position and duration carry the resume data.
   */
  private EpisodeSources currentSource;
  /**
   * Stream chosen for playback (url, referer, subtitles, index into the links, web-player flags).
   * The running SourceLoadTask shares this object by reference until it swaps in a resolved one.
   */
  private StreamInfo episodeState = new StreamInfo();
  /**
   * At most one load is kept: startLoadTask cancels the previous task before creating a new one.
   */
  private SourceLoadTask loadTask;
  /**
   * Position in ms for the next player; C.TIME_UNSET means no resume point.
   */
  private long resumePosition;
  /**
   * MIME type inferred from the URL; written by playMedia and loadWebPlayer.
   */
  private String mimeType;

  /**
   * n indexes AppConfig.qualityOptions in the same order changeQuality lists them. The choice is
   * stored globally and in preferences, then the episode reloads; saveProgress releases the
   * players first so the reload builds fresh ones.
   */
  private void onQualitySelected(DialogInterface i, int n) {
    AppConfig.selectedQuality = AppConfig.qualityOptions[n];
    AppConfig.getInstance()
        .saveQuality(getApplicationContext(), AppConfig.selectedQuality);
    // A quality of 720 shows as 720p.
    String label = AppConfig.selectedQuality + "p";
    qualityButton.setText(label);

    saveProgress();
    startLoadTask()
        .executeOnExecutor(
            AppConfig.executor, new String[] { anime.episodes.get(episodeIndex).url });
  }

  /**
   * NO_DEVICES_AVAILABLE greys out and disables the button. NOT_CONNECTED enables it at 0.8 alpha.
   * Any other state, connecting or connected, pauses local playback and shows the button fully
   * opaque.
   */
  private void onCastStateChanged(int n) {
    if (n == CastState.NO_DEVICES_AVAILABLE) {
      castButton.setAlpha(0.3F);
      castButton.setEnabled(false);
    } else if (n == CastState.NOT_CONNECTED) {
      castButton.setAlpha(0.8F);
      castButton.setEnabled(true);
    } else {
      if (exoPlayer != null) {
        exoPlayer.setPlayWhenReady(false);
      }
      castButton.setAlpha(1.0F);
      castButton.setEnabled(true);
    }
  }

  /**
   * From Lollipop on, the activity finishes and its task is also removed from recents; older
   * versions only finish.
   */
  private void onBackClicked(View v) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
    }
  }

  /**
   * The prev button calls nextEpisode (index + 1) and the next button calls previousEpisode (index
   * - 1). This matches loadEpisode, which disables the next button at index 0.
   */
  private void onPrevClicked(View v) {
    nextEpisode();
  }

  private void onNextClicked(View v) {
    previousEpisode();
  }

  private void onEpisodeListClicked(View v) {
    showEpisodeList();
  }

  /**
   * A tap anywhere on the root view toggles the toolbar.
   */
  private void onRootClicked(View v) {
    if (!toolbarVisible) {
      showToolbar();
    } else {
      hideToolbar();
    }
  }

  /**
   * Toggles only on ACTION_DOWN and returns false, so the web view still gets the touch for its
   * own page.
   */
  private boolean onRootTouched(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (!toolbarVisible) {
        showToolbar();
      } else {
        hideToolbar();
      }
    }

    return false;
  }

  /**
   * Saves and releases the current playback and resets the resume state before changing the index,
   * so loadEpisode starts clean. The dialog is dismissed even if loading throws.
   */
  private void onEpisodeChosen(AlertDialog d, View v, int i) {
    try {
      saveProgress();
      resetResumeState();
      episodeIndex = i;
      loadEpisode();
    } catch (Throwable err) {
      err.printStackTrace();
    }
    d.dismiss();
  }

  /**
   * Runs on a worker thread started by loadEpisode. For every watched episode other than the
   * current one (titles compared ignoring case) it deletes the cached file, clears that episode's
   * progress, downloaded bytes and sources, records the show folder's new size and saves the show.
   */
  private void cleanOldCache() {
    // Clean old cache
    try {
      for (Episode2 dp : anime.episodes) {
        if (!dp.watched
            || dp.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
          continue;
        }
        // Cached files sit at storePath/showTitle/episodeTitle.mp4. The regex removes every run of
        // characters outside its allowed class across the whole path, so an episode titled "Ep 1:
        // Start" maps to "Ep1Start.mp4".
        String filePath = AppConfig.storePath + "/" + anime.title + "/" + dp.title + ".mp4";
        filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File f = new File(filePath);
        // Each delete is caught on its own, so one file that cannot be deleted does not stop the
        // loop.
        try {
          FileUtils.delete(f);
        } catch (Throwable err) {
          err.printStackTrace();
        }
      }
      String path = AppConfig.storePath + "/" + anime.title;
      String sizeLabel = "";
      try {
        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File f = new File(path);
        // Size of the whole show folder, or 0 when the folder is missing, formatted for display.
        sizeLabel = FileUtils.formatSize(f.exists() ? FileUtils.getSize(f) : 0L);
      } catch (Throwable err) {
        err.printStackTrace();
      }
      // The item goes to updateItem before the reset loop below; only the later
      // AnimeRepository.save stores the cleared fields.
      AppConfig.getInstance().updateItem(anime);
      // Uses the same filter as the deletion loop, so only episodes whose files were removed lose
      // their stored progress and sources.
      for (Episode2 e : anime.episodes) {
        if (!e.watched
            || e.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) {
          continue;
        }
        e.progress = 0;
        e.downloadedBytes = 0L;
        e.sources.clear();
      }
      anime.cacheSize = sizeLabel;
      AnimeRepository.save(anime);
    } catch (Throwable err) {
      err.printStackTrace();
    }
  }

  private void onHideTimeout() {
    hideToolbar();
  }

  /**
   * Keeps the ad loop going: scheduleAutoHide shows an ad and posts autoHideTask again.
   */
  private void onAutoHideTimeout() {
    scheduleAutoHide();
  }

  /**
   * Negative button of the Cast error dialog in playMedia. It ends the Cast session and stops
   * casting, stops the CastPlayer, and hands playback back to the local player when one exists.
   */
  private void endCastSession(DialogInterface d, int i) {
    com.google.android.gms.cast.framework.SessionManager sessionManager =
        castContext.getSessionManager();
    sessionManager.endCurrentSession(true);

    if (castPlayer != null) {
      castPlayer.stop(true);
    }

    if (exoPlayer != null) {
      switchPlayer(exoPlayer);
    }
  }

  /**
   * Loads url into the CastPlayer at position. The MIME type comes from ExoPlayer's guess from the
   * URL: DASH, SmoothStreaming and HLS get their manifest types, and anything else is treated as
   * MP4. For example, a path ending in .m3u8 yields application/x-mpegURL.
   */
  private void playMedia(String url, long position) {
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
            break;
      }

      // Metadata shown on the Cast receiver: the show's image, the episode label from titleView
      // and the show title.
      MediaMetadata mediaMetadata =
          new MediaMetadata.Builder()
              .setArtworkUri(Uri.parse(anime.imageUrl))
              .setTitle(titleView.getText())
              .setAlbumTitle(anime.title)
              .build();

      MediaItem.Builder mediaItemBuilder =
          new MediaItem.Builder()
              .setUri(url)
              .setMediaMetadata(mediaMetadata)
              .setMimeType(mimeType);
      // A subtitle track is attached only when episodeState has a subtitle URL. Its language tag
      // is the lower-cased source name, and it is marked as the default track.
      if (!AppConfig.isNullOrEmpty(episodeState.subtitleUrl)) {
        MediaItem.Subtitle subtitle =
            new MediaItem.Subtitle(
                Uri.parse(episodeState.subtitleUrl),
                episodeState.subtitleMimeType,
                AppConfig.animeSource.toLowerCase(),
                C.SELECTION_FLAG_DEFAULT);
        mediaItemBuilder.setSubtitles(Collections.singletonList(subtitle));
      }
      mediaItem = mediaItemBuilder.build();
      // After the item is sent, the spinner is hidden and the media route dialog is opened.
      castPlayer.setMediaItem(mediaItem, position);
      progressBar.setVisibility(View.INVISIBLE);
      castButton.showDialog();
    } catch (Throwable err) {
      // Any failure shows the message and offers to end the Cast session and return to the local
      // player.
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle("Error");
      alert.setMessage(err.getMessage());
      alert.setNegativeButton("Close", (d, w) -> endCastSession(d, w));
      alert.show();
    }
  }

  /**
   * Same teardown as endCastSession, used by the error dialog that onPlayerError shows for Cast
   * playback errors.
   */
  private void endCastSessionOnError(DialogInterface d, int i) {
    com.google.android.gms.cast.framework.SessionManager sessionManager =
        castContext.getSessionManager();
    sessionManager.endCurrentSession(true);

    if (castPlayer != null) {
      castPlayer.stop(true);
    }

    if (exoPlayer != null) {
      switchPlayer(exoPlayer);
    }
  }

  /**
   * Runs on a worker thread after a local playback error. It picks the stream at the next index in
   * currentSource.links, then posts updateSource to the main thread. onPlayerError has already
   * called saveProgress, so currentPlayer is null and updateSource builds new players for the new
   * URL.
   */
  private void loadNextEpisode() {
    episodeState = AppConfig.getInstance().resolveStreamAt(currentSource.links, episodeState.index + 1);
    runOnUiThread(() -> updateSource());
  }

  /**
   * Called from a worker thread by restorePlayback. It reads the URL there and posts the actual
   * load to the main thread, because playMedia touches views and the CastPlayer.
   */
  private void castMedia(long position) {
    String url = episodeState.url;
    runOnUiThread(() -> playMedia(url, position));
  }

  /**
   * Shows the episode list in a dialog. The adapter gets the stored copy of the show when one
   * exists, so watched flags saved by loadEpisode appear, and the list scrolls to the current
   * index.
   */
  private void showEpisodeList() {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.list_episodes, null);
    alert.setView(v);

    TextView lblAnime = v.findViewById(R.id.txtAnime);
    RecyclerView lstDetail = v.findViewById(R.id.lstDetail);

    lblAnime.setText(anime.title);

    AnimeItem anime = AnimeRepository.find(this.anime.title);
    if (null == anime) {
      anime = this.anime;
    }

    EpisodeListAdapter4 episodesAdapter =
        new EpisodeListAdapter4(this, anime, episodeIndex);
    // Selection is handled instead by the ItemClickListener added below, which also holds the
    // dialog so it can dismiss it.
    episodesAdapter.clickable = false;
    lstDetail.setAdapter(episodesAdapter);

    RecyclerView.LayoutManager detailLayoutManager = new LinearLayoutManager(this);
    lstDetail.setLayoutManager(detailLayoutManager);

    lstDetail.addItemDecoration(new DividerDecoration(this, 0));
    lstDetail.addItemDecoration(new SpacingDecoration(2));
    lstDetail.smoothScrollToPosition(episodeIndex);

    // The dialog is created before the touch listener is added so the lambda can capture it.
    AlertDialog d = alert.create();
    lstDetail.addOnItemTouchListener(
        new ItemClickListener(this, (view, i) -> onEpisodeChosen(d, view, i)));
    d.setCanceledOnTouchOutside(true);
    d.show();
  }

  /**
   * Drives a repeating ad loop rather than hiding anything. Unless ads are removed, it cancels a
   * pending run, shows an ad and posts autoHideTask, whose run calls back here. An ad therefore
   * appears every AppConfig.adInterval until onDestroy clears the handler.
   */
  private void scheduleAutoHide() {
    if (!AppConfig.adsRemoved) {
      handler.removeCallbacks(autoHideTask);
      AppConfig.getInstance().showAd(this);
      handler.postDelayed(autoHideTask, AppConfig.adInterval);
    }
  }

  /**
   * cancel(true) interrupts the old task, and a cancelled AsyncTask never reaches onPostExecute,
   * so a slow earlier load cannot overwrite a newer episode. The new task snapshots the activity's
   * fields when it is built, so callers must set episodeIndex before calling this.
   */
  private SourceLoadTask startLoadTask() {
    if (loadTask != null) loadTask.cancel(true);
    loadTask = new SourceLoadTask(this);
    return loadTask;
  }

  /**
   * Entry point for showing the episode at episodeIndex. Callers set episodeIndex, and call
   * saveProgress first when players exist, before calling it.
   */
  private void loadEpisode() {
    if (anime == null) {
      anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
    }

    // Restarts the ad loop for the new episode.
    scheduleAutoHide();

    // Disable buttons if necessary
    prevButton.setEnabled(true);
    prevButton.setAlpha(1F);

    nextButton.setEnabled(true);
    nextButton.setAlpha(1F);

    // Index 0 disables the next button and the last index disables the prev button; a one-episode
    // list disables both.
    if (episodeIndex == 0) {
      nextButton.setEnabled(false);
      nextButton.setAlpha(0.3F);
    }
    if (episodeIndex >= anime.episodes.size() - 1) {
      prevButton.setEnabled(false);
      prevButton.setAlpha(0.3F);
    }

    progressBar.setVisibility(View.VISIBLE);

    // Strips the show title, then the show title without its parenthesised part, from the episode
    // title. With show "Show X (TV)", the episode title "Show X (TV) Episode 5" becomes "Episode
    // 5".
    String title =
        anime.episodes
            .get(episodeIndex)
            .title
            .replace(anime.title, "")
            .trim()
            .replace(anime.title.replaceAll("\\(.*\\)", ""), "")
            .trim();
    String episodeNum = AppConfig.getString(R.string.value_episode_num);
    // episodeNum is used here as a regular expression, and the greedy .* drops everything before
    // its last occurrence. A leftover of five characters or fewer, such as "12", gets the label
    // put in front and becomes label + " 12".
    title = title.replaceAll(".*" + episodeNum, episodeNum);
    if (title.length() <= 5) {
      title = episodeNum + " " + title;
    }
    titleView.setText(title);

    AppConfig.getInstance().onEpisodeOpened(this);
    // The stored copy, when present, is the one whose watched flag is set and saved. currentSource
    // is null when the episode has no source at sourceIndex yet, which makes SourceLoadTask fetch
    // one.
    AnimeItem item = AnimeRepository.find(anime.title);
    if (null == item) {
      item = anime;
    }
    if (item.episodes.get(episodeIndex).sources.size() > sourceIndex) {
      currentSource = item.episodes.get(episodeIndex).sources.get(sourceIndex);
    } else {
      currentSource = null;
    }
    item.episodes.get(episodeIndex).watched = true;
    AnimeRepository.save(item);
    // With auto-clean on, anime is switched to the stored copy before the cleaner thread reads it.
    if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
      anime = item;
      // Cache clean up
      (new Thread(this::cleanOldCache)).start();
    }

    // Store current played video info
    SharedPreferences.Editor editor =
        this.getSharedPreferences("AnimePolishInfo", MODE_PRIVATE).edit();
    // Remembers the last opened episode title under the show title in preferences.
    editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
    editor.apply();

    // Index 0 of 12 episodes shows 12/12; index 11 shows 1/12.
    String desc = anime.episodes.size() - episodeIndex + "/" + anime.episodes.size();
    episodeButton.setText(desc);

    progressBar.setVisibility(View.VISIBLE);

    // Starts resolving sources on the shared executor. The task has already copied anime,
    // currentSource, episodeState and both indexes in its constructor.
    startLoadTask()
        .executeOnExecutor(
            AppConfig.executor, new String[] { anime.episodes.get(episodeIndex).url });
    showToolbar();
    // The toolbar is shown now and hidden after hideIn ms.
    handler.postDelayed(hideToolbarTask, hideIn);
  }

  /**
   * Moves to index - 1 (the next button); does nothing at index 0.
   */
  private void previousEpisode() {
    if (episodeIndex > 0) {
      saveProgress();
      resetResumeState();
      episodeIndex--;
      loadEpisode();
    }
  }

  /**
   * Moves to index + 1 (the prev button), saving and releasing the current playback first.
   */
  private void nextEpisode() {
    if (episodeIndex < anime.episodes.size()) {
      saveProgress();
      resetResumeState();
      episodeIndex++;
      loadEpisode();
    }
  }

  /**
   * Saves resume data and tears down both players. If currentSource or currentPlayer is null, the
   * exception is caught and the release steps below still run. Afterwards currentPlayer is null,
   * which makes the next updateSource build fresh players.
   */
  private void saveProgress() {
    try {
      // Save current played video info
      currentSource.duration = currentPlayer.getDuration();
      // Negative or unset positions are clamped to 0.
      currentSource.position = Math.max(0, currentPlayer.getContentPosition());
      AnimeItem item = AnimeRepository.find(anime.title);
      if (null == item) {
        item = anime;
      }
      // The show is updated and saved only when episodeIndex is within range. The updated source
      // replaces the entry at sourceIndex.
      if (episodeIndex < item.episodes.size()) {
        item.episodes.get(episodeIndex).watched = true;
        item.episodes.get(episodeIndex).duration =
            AppConfig.formatDuration(currentSource.duration);
        item.episodes.get(episodeIndex).sources.set(sourceIndex, currentSource);
        AnimeRepository.save(item);
      }
      // Also copies the play state and position into autoPlay and resumePosition for the next
      // player.
      savePlaybackState();
    } catch (Throwable err) {
      err.printStackTrace();
    }

    if (exoPlayer != null) {
      // The view is detached before the player is released so it does not keep a released player.
      playerView.setPlayer(null);
      exoPlayer.stop();
      exoPlayer.removeListener(this);
      exoPlayer.release();
      exoPlayer = null;
      mediaItem = null;
    }
    // The Cast player is released but the field is kept; updateSource replaces it when it
    // rebuilds.
    if (castPlayer != null) {
      castControlView.setPlayer(null);
      castPlayer.removeListener(this);
      castPlayer.setSessionAvailabilityListener(null);
      castPlayer.release();
    }

    currentPlayer = null;
  }

  /**
   * If the Cast player has nothing loaded yet, the media item is sent to it at the saved position
   * through a worker thread (see castMedia). Otherwise the active player seeks and restores
   * play-when-ready.
   */
  private void restorePlayback(int windowIndex, long playbackPosition, boolean playWhenReady) {
    if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
      new Thread(() -> castMedia(playbackPosition)).start();
    } else {
      currentPlayer.seekTo(windowIndex, playbackPosition);
      currentPlayer.setPlayWhenReady(playWhenReady);
    }
  }

  /**
   * Defaults for a fresh episode: start playing, at the default position.
   */
  private void resetResumeState() {
    autoPlay = true;
    resumePosition = C.TIME_UNSET;
  }

  /**
   * Makes newPlayer the active player. It starts from the saved resume fields and overrides them
   * with the old player's live position, window and play state unless that player had ended. It
   * then stops the old player, prepares the new one and positions it. Switching to the player that
   * is already active does nothing.
   */
  private void switchPlayer(Player newPlayer) {
    if (currentPlayer == newPlayer) {
      return;
    }
    // Player state management.
    int windowIndex = 0;
    // The window index starts at 0, so positioning below runs unless the old player reports
    // C.INDEX_UNSET.
    long playbackPosition = resumePosition;
    boolean playWhenReady = autoPlay;

    // Only one of the two UIs is shown: the local player view or the Cast control view.
    if (newPlayer == exoPlayer) {
      playerView.setVisibility(View.VISIBLE);
      castControlView.hide();
    } else {
      playerView.setVisibility(View.GONE);
      castControlView.show();
    }

    // Save state from the existing player
    if (currentPlayer != null) {
      // An ended player leaves the resume values alone, so a finished episode does not pass its
      // end position to the new player.
      if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
        playbackPosition = currentPlayer.getCurrentPosition();
        playWhenReady = currentPlayer.getPlayWhenReady();
        windowIndex = currentPlayer.getCurrentWindowIndex();
      }

      currentPlayer.stop();
    }

    currentPlayer = newPlayer;

    // Prepare the new player
    if (newPlayer == exoPlayer) {
      // Both branches prepare the player; the seek only runs when a window index is known. A
      // playbackPosition of C.TIME_UNSET makes the seek go to the default position.
      boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
      if (haveResumePosition) {
        exoPlayer.prepare();
        exoPlayer.seekTo(windowIndex, playbackPosition);
      } else {
        exoPlayer.prepare();
      }
    }

    if (windowIndex != C.INDEX_UNSET) {
      restorePlayback(windowIndex, playbackPosition, playWhenReady);
    }
  }

  /**
   * HTTP source for the local player. Every request carries the stream's referer and a user agent
   * chosen for the stream URL, and redirects between http and https are followed.
   * DefaultDataSourceFactory wraps it so local file URIs also play, which covers a path returned
   * by findLocalFile.
   */
  @NonNull
  private DefaultDataSourceFactory createDataSourceFactory() {
    Map<String, String> headers = new HashMap<>();
    // The variable first holds the referer, then is reused for the user agent.
    String agent = episodeState.referer;
    headers.put("Referer", agent);
    agent = AppConfig.getUserAgent(episodeState.url);
    headers.put("User-Agent", agent);

    HttpDataSource.Factory httpDataSourceFactory =
        new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true);
    httpDataSourceFactory.setDefaultRequestProperties(headers);
    return new DefaultDataSourceFactory(this, httpDataSourceFactory);
  }

  /**
   * Re-applies the immersive full-screen flags on every call. If the toolbar was hidden, it slides
   * the toolbar down to sit below the status bar and moves the four side controls back to their
   * resting x over 500 ms.
   */
  private void showToolbar() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if (!toolbarVisible) {
      float height = AppConfig.getStatusBarHeight(this);
      ObjectAnimator anim = ObjectAnimator.ofFloat(toolbar, "translationY", height);
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(castButton, "translationX", 0);
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(bufferButton, "translationX", 0);
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(qualityButton, "translationX", 0);
      anim.setDuration(500L).start();
      toolbarVisible = true;
    }
  }

  /**
   * Re-applies the immersive flags, then slides the toolbar up by its own height plus the status
   * bar height. Each side control shifts by its own width, so a 48-pixel-wide button moves 48 px.
   */
  private void hideToolbar() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if (toolbarVisible) {
      float height = AppConfig.getStatusBarHeight(this);
      ObjectAnimator anim =
          ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight() - height);
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth());
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth());
      anim.setDuration(500L).start();

      anim = ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth());
      anim.setDuration(500L).start();

      toolbarVisible = false;
    }
  }

  /**
   * Fallback player. It builds an HTML page around episodeState.url, loads it in the WebView, and
   * watches the page's requests for a media URL to hand back to the native player.
   */
  private void loadWebPlayer() {
    int type = Util.inferContentType(episodeState.url);
    switch(type){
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
        break;
    }

    // The url is placed inside double-quoted HTML attributes
    String escapedUrl = episodeState.url.replace("&", "&amp;").replace("\"", "&quot;");

    String frame =
        "<html><head>\n"
            + "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
    frame += "<style>\n";
    frame += " body {\n";
    frame += "    background-color:transparent;\n";
    frame += "    top: 0;\n";
    frame += "    left: 0;\n";
    frame += "    margin: 0;\n";
    frame += "    padding: 0;\n";
    frame += "    width: 100vw;\n";
    frame += "    height: 100vh;\n";
    frame += " }\n";
    // In portrait the iframe is pushed 125 px down and given 60% height; landscape keeps the
    // full-size body.
    frame += " @media screen and (orientation:portrait) {\n";
    frame += "    iframe {\n";
    frame += "        top: 0;\n";
    frame += "        left: 0;\n";
    frame += "        position: absolute;\n";
    frame += "        margin-top: 125px;\n";
    frame += "        height: 60%;\n";
    frame += "    }\n";
    frame += " }\n";

    frame += "</style>\n";
    // Direct media URLs, matching any of the semicolon-separated patterns .mp4, .m3u8, .flv or
    // rtmp:, get a video.js page with its stylesheet and scripts loaded from a public CDN. Any
    // other URL is embedded as a page in an iframe.
    if (AppConfig.containsAny(episodeState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
      frame +=
          "<style>\n"
              + " video::-webkit-media-controls-fullscreen-button { display: none; }\n"
              + ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n"
          + "</style>\n"
          + "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n"
          + "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n"
              + "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
    }
    frame += "</head>\n";
    frame += "<body>\n";

    if (AppConfig.containsAny(episodeState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
      frame +=
          "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n"
              + "    <source src=\""
              + escapedUrl
              + "\" type=\""
          + mimeType
              + "\">\n"
              + "</video>\n";
      // Playback starts as soon as the script runs; setMediaPlaybackRequiresUserGesture(false) in
      // initViews allows this without a tap.
      frame += "<script>\n" 
          + "var player = videojs('webPlayer');\n" 
          + "player.play();\n" 
          + "</script>\n";
    } else {
      frame +=
          "<iframe src=\""
              + escapedUrl
              + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
      frame += "</iframe>";
    }
    frame += "</body></html>";

    // The referer becomes the page's base URL, so the generated document takes that origin.
    webView.loadDataWithBaseURL(episodeState.referer, frame, "text/html", "UTF-8", "");
    webView.setVisibility(View.VISIBLE);
    // interceptCount starts at 2 and the first matching request raises it to 3, so only the first
    // media-looking request is captured; later ones only keep counting. A value of 2 or more also
    // stops onPlayerError from falling back to the web player again while this stream state is in
    // use.
    episodeState.interceptCount = 2;
    webView.setWebViewClient(
        new MyWebViewClient() {
          // Called on a WebView background thread, so the switch back to the native player is
          // posted to the UI thread.
          @Override
          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Requests to the analytics host are ignored even when they match a media pattern.
            if (!url.contains("google-analytics.com")
                && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
              episodeState.interceptCount++;
              if (episodeState.interceptCount == 3) {
                AppConfig.recordUrl(url);
                runOnUiThread(
                    () -> {
                      // Clears the page to stop its playback, switches the stream state to the
                      // captured URL in native mode, and reloads. saveProgress releases any
                      // players so updateSource builds new ones; the referer stays as it was.
                      webView.setVisibility(View.GONE);
                      webView.loadUrl("about:blank");
                      episodeState.url = request.getUrl().toString();
                      episodeState.useWebPlayer = false;
                      saveProgress();
                      updateSource();
                    });
              }
            }
            return super.shouldInterceptRequest(view, request);
          }

          // String-based form of the callback, called on older platform versions, with the same
          // capture logic as the request-based form above.
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (!url.contains("google-analytics.com")
                && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
              episodeState.interceptCount++;
              if (episodeState.interceptCount == 3) {
                AppConfig.recordUrl(url);
                runOnUiThread(
                    () -> {
                      webView.setVisibility(View.GONE);
                      webView.loadUrl("about:blank");
                      episodeState.url = url;
                      episodeState.useWebPlayer = false;
                      saveProgress();
                      updateSource();
                    });
              }
            }

            return super.shouldInterceptRequest(view, url);
          }

          // Returning true blocks every navigation passed to this callback, so the WebView stays
          // on the generated page.
          @Override
          @TargetApi(Build.VERSION_CODES.N)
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
   * Looks up views, wires the buttons, sets up the Cast button and the WebView, and restores
   * autoPlay and resumePosition from saved state. It must run before loadEpisode, which uses these
   * views.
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
    progressBar = findViewById(com.smaato.sdk.R.id.progressBar);
    episodeButton = findViewById(R.id.btnEpisode);
    prevButton = findViewById(R.id.exo_prev2);
    nextButton = findViewById(R.id.exo_next2);

    // The buffer and quality buttons start hidden, and the quality button also stays disabled
    // until updateSource sees a stream with qualities.
    bufferButton.setVisibility(View.GONE);
    qualityButton.setVisibility(View.GONE);

    CastButtonFactory.setUpMediaRouteButton(this, castButton);

    // If the Cast framework cannot start, the exception is caught, the button is disabled and
    // castContext stays null. CastPlayer construction in updateSource then fails inside its own
    // catch.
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

    // Tints the back icon with the theme's menuColor attribute.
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
    qualityButton.setAlpha(0.3F);

    // The lock icon means the orientation is pinned to sensor portrait or sensor landscape; any
    // other mode shows the unlock icon.
    int lockMode = AppConfig.getInstance().getOrientation(this);
    if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        || lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
      lockButton.setImageResource(R.drawable.lock_icon);
    } else {
      lockButton.setImageResource(R.drawable.unlock_icon);
    }

    prevButton.setOnTouchListener(new ButtonTouchListener());
    prevButton.setOnClickListener(v -> onPrevClicked(v));

    nextButton.setOnTouchListener(new ButtonTouchListener());
    nextButton.setOnClickListener(v -> onNextClicked(v));

    episodeButton.setOnTouchListener(new ButtonTouchListener());
    episodeButton.setOnClickListener(v -> onEpisodeListClicked(v));

    playerView = findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.setShowShuffleButton(false);
    playerView.requestFocus();

    castControlView = findViewById(R.id.cast_player_view);
    // Restores the resume state saved by onSaveInstanceState; otherwise starts fresh.
    if (savedInstanceState != null) {
      autoPlay = savedInstanceState.getBoolean("auto_play");
      resumePosition = savedInstanceState.getLong("position");
    } else {
      resetResumeState();
    }

    View root = findViewById(R.id.root);
    root.setOnClickListener(v -> onRootClicked(v));

    webView = findViewById(R.id.webPlayerView);
    // Color 0 is fully transparent, so the layout behind shows through empty parts of the page.
    webView.setBackgroundColor(0);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webSettings.setLoadWithOverviewMode(true);
    
    // Lets HTTPS pages load HTTP media and lets embedded players set third-party cookies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAllowContentAccess(true);
    // File access is on, but pages loaded from file URLs get no cross-origin rights.
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    // Plain client for the placeholder page; loadWebPlayer replaces it with the intercepting
    // client.
    webView.setWebViewClient(new MyWebViewClient());
    // Full-screen requests from the page are shown in the videoLayout container.
    webView.setWebChromeClient(
        new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webView));
    webView.setOnTouchListener((v, e) -> onRootTouched(v, e));
    loadBlankPage();
  }

  /**
   * Copies the active player's play state and clamped position into the fields used by
   * switchPlayer and onSaveInstanceState; does nothing without a player.
   */
  private void savePlaybackState() {
    if (currentPlayer != null) {
      autoPlay = currentPlayer.getPlayWhenReady();
      resumePosition = Math.max(0, currentPlayer.getContentPosition());
    }
  }

  /**
   * Transparent placeholder page so the WebView holds a document before any web playback.
   */
  private void loadBlankPage() {
    String frame =
        "<html><head>\n"
            + "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
    frame += "<style>\n";
    frame += " body {\n";
    frame += "    background-color:transparent;\n";
    frame += "    margin: 0;\n";
    frame += "    padding: 0;\n";
    frame += "    width: 100%;\n";
    frame += "    height: 100%;\n";
    frame += " }\n";
    frame += "</style>\n";
    frame += "</head>\n";
    frame += "<body>\n";
    frame += "<br><br><br></body></html>";

    webView.loadDataWithBaseURL("", frame, "text/html", "UTF-8", "");
  }

  /**
   * Shows the stream in episodeState. Web mode hides the native views and hands off to
   * loadWebPlayer. Otherwise it updates the quality button and, only when no player is active,
   * builds the media item, the local player and the Cast player, then activates one of them. An
   * active player is never rebuilt here, so callers release it with saveProgress first.
   */
  private void updateSource() {
    if (episodeState.useWebPlayer) {
      // Kept invisible rather than gone while the page is built; loadWebPlayer makes it visible
      // once the page is set.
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

    if (episodeState.hasQualities) {
      qualityButton.setAlpha(1F);
      qualityButton.setEnabled(true);
      qualityButton.setText(AppConfig.selectedQuality + "p");
    } else {
      qualityButton.setAlpha(0.3F);
      qualityButton.setEnabled(false);
      qualityButton.setText("---p");
    }

    // Everything below runs only after saveProgress or on first load; both leave currentPlayer
    // null.
    if (currentPlayer == null) {
      if(currentSource == null) {
        // Falls back to the stored source when the task supplied none; this expects the episode to
        // have a source at sourceIndex.
        currentSource = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
      }

      // An empty stream URL falls back to the referer page URL.
      if(AppConfig.isNullOrEmpty(episodeState.url)) {
        episodeState.url = episodeState.referer;
      }

      if(!AppConfig.isNullOrEmpty(episodeState.subtitleUrl)) {
        MediaItem.Subtitle subtitle =
                new MediaItem.Subtitle(
                        Uri.parse(episodeState.subtitleUrl),
                        episodeState.subtitleMimeType,
                        AppConfig.animeSource.toLowerCase(),
                        C.SELECTION_FLAG_DEFAULT);
        mediaItem = new MediaItem.Builder()
                .setUri(episodeState.url)
                .setSubtitles(Collections.singletonList(subtitle))
                .build();
      } else {
        mediaItem = MediaItem.fromUri(episodeState.url);
      }

      // Builds the local player with the custom HTTP headers and a start threshold from settings.
      // The third buffer value is the amount buffered before playback starts, so 15 seconds
      // becomes 15000 ms. Minimum and maximum buffer and the rebuffer threshold keep the library
      // defaults.
      DataSource.Factory dataSourceFactory = createDataSourceFactory();
      MediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
      exoPlayer =
              new SimpleExoPlayer.Builder(this)
                      .setMediaSourceFactory(mediaSourceFactory)
                      .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                      .build();
      exoPlayer.setMediaItem(mediaItem);
      exoPlayer.addListener(this);

      // autoPlay carries the play state across reloads.
      exoPlayer.setPlayWhenReady(autoPlay);
      playerView.setPlayer(exoPlayer);

      // Any Cast setup failure is caught and printed, and playback stays on the local player.
      try {
        castPlayer = new CastPlayer(castContext);
        castPlayer.addListener(this);
        castPlayer.setSessionAvailabilityListener(
                new SessionAvailabilityListener() {

                  // Session start and end move playback between the two players through
                  // switchPlayer.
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
      } catch(Throwable err) {
        err.printStackTrace();
      }

      // A Cast session already running when the players are built sends playback straight to the
      // receiver.
      boolean useCastPlayer = castPlayer != null && castPlayer.isCastSessionAvailable();

      String message = "isCastSessionAvailable: " + useCastPlayer;

      switchPlayer(useCastPlayer ? castPlayer : exoPlayer);

    }
  }

  /**
   * Maps the dialog position to seconds: 0→0, 1→5, 2→10, 4→20, 5→30. Position 3 has no case and
   * keeps the initial 15, which matches the option order in changeBuffer. The value is saved and
   * shown, then the player is rebuilt so the new load control applies.
   */
  private void onBufferChosen(DialogInterface dialog, int n) {
    int seconds = 15;
    switch (n) {
      case 0:
        seconds = 0;
        break;
      case 1:
        seconds = 5;
        break;
      case 2:
        seconds = 10;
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
    saveProgress();
    updateSource();
  }
  
  /**
   * Plays a short wave animation on the tapped view, then offers the buffer choices in the order
   * onBufferChosen decodes them.
   */
  public void changeBuffer(View v) {
    YoYo.with(Techniques.Wave).duration(500L).playOn(v);

    final CharSequence[] options = {
        String.valueOf(0),
        String.valueOf(5),
        String.valueOf(10),
        String.valueOf(15),
        String.valueOf(20),
        String.valueOf(30),
      };
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(AppConfig.getString(R.string.msg_change_buffer));
      alert.setItems(options, (dialog, n) -> onBufferChosen(dialog, n));
      alert.show();
  }

  /**
   * Lists the first five quality options. The chosen position indexes qualityOptions in
   * onQualitySelected, so the two orders must match and the array needs at least five entries.
   */
  public void changeQuality(View v) {
    YoYo.with(Techniques.Wave).duration(500L).playOn(v);

    final CharSequence[] options = {
            AppConfig.qualityOptions[0] + "p",
            AppConfig.qualityOptions[1] + "p",
            AppConfig.qualityOptions[2] + "p",
            AppConfig.qualityOptions[3] + "p",
            AppConfig.qualityOptions[4] + "p"
    };
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(AppConfig.getString(R.string.msg_change_quality));
    alert.setItems(options, (dialog, n) -> onQualitySelected(dialog, n));
    alert.show();
  }

  /**
   * Back finishes the activity, but the event still passes on to the active player's view. Other
   * keys go to the local player view or the Cast control view to match currentPlayer, and to the
   * activity default when neither handles them. The first branch also matches when currentPlayer
   * and exoPlayer are both null.
   */
  @SuppressLint("RestrictedApi")
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        finishAndRemoveTask();
      } else {
        finish();
      }
    }

    boolean isPressHandledByMediaSession;
    if (currentPlayer == exoPlayer) {
      isPressHandledByMediaSession = playerView.dispatchKeyEvent(event);
    } else if (currentPlayer == castPlayer) {
      isPressHandledByMediaSession = castControlView.dispatchKeyEvent(event);
    } else {
      return super.dispatchKeyEvent(event);
    }

    return isPressHandledByMediaSession || super.dispatchKeyEvent(event);
  }

  /**
   * Toggles the orientation lock. A pinned orientation goes back to free sensor rotation, and a
   * free one is pinned to the current portrait or landscape. The new mode is saved and applied,
   * and the toolbar hide timer restarts.
   */
  public void lockScreen(View v) {
    YoYo.with(Techniques.Wave).duration(500L).playOn(v);

    int lockMode = AppConfig.getInstance().getOrientation(this);
    if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        || lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {

      lockButton.setImageResource(R.drawable.unlock_icon);
      AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      if (getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_PORTRAIT) {
        AppConfig.getInstance()
            .setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      } else {
        AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
      lockButton.setImageResource(R.drawable.lock_icon);
    }
    // Any failure applying the orientation is caught and printed.
    try {
      setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    } catch (Throwable err) {
      err.printStackTrace();
    }
    // Restarts the toolbar hide timer so the toolbar stays visible after the tap.
    handler.removeCallbacks(hideToolbarTask);
    handler.postDelayed(hideToolbarTask, hideIn);
  }

  /**
   * Restores the show, shared paths, ad flag and episode index from a saved bundle; onCreate calls
   * it only while anime is still null.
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

  /**
   * Held in fields so the same instances can be removed from the handler.
   */
  private Runnable hideToolbarTask = () -> onHideTimeout();
  private Runnable autoHideTask = () -> onAutoHideTimeout();

  /**
   * Sets up the window, shared settings, swipe-to-close and views, then loads the episode. A saved
   * bundle's index wins over the intent's.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intentReceiver = getIntent();
    // The theme is chosen before super.onCreate so it applies to the window.
    String mode =
        intentReceiver.getStringExtra("spherical_stereo_mode");
    if (mode != null) {
      setTheme(R.style.PlayerTheme_Spherical);
    }

    super.onCreate(savedInstanceState);
    AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
    // requestWindowFeature has to come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // With no source set globally, it is read from preferences, lower-cased and initialised.
    if (AppConfig.animeSource == null) {
      SharedPreferences pref =
          getSharedPreferences("RootInfo", MODE_PRIVATE);
      String animeSource = pref.getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(getApplicationContext(), animeSource);
      AppConfig.animeSource = animeSource;
    }

    AppConfig.infoPrefsName = "AnimePolishInfo";
    AppConfig.prefsName = "AnimePolish_preferences";

    // Drops queued work on the shared executor that has not started, so earlier loads do not run
    // ahead of this episode's task.
    BlockingQueue<?> queue = ((ThreadPoolExecutor)AppConfig.executor).getQueue();
    queue.clear();

    setContentView(R.layout.act_episode);

    // A swipe from the left edge, starting in the leftmost tenth of the view, closes the activity
    // behind a black scrim that fades from 0.8 alpha.
    OverlayOptions.OptionsBuilder builder= new OverlayOptions.OptionsBuilder();
    builder.setPosition(SlidrPosition.LEFT);
    builder.setSensitivity(1f);
    builder.setScrimColor(Color.BLACK);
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

    // Saved state wins over the intent's index; the index is 0 when neither has one.
    episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intentReceiver.getIntExtra("iPosEpisode", 0);
    loadEpisode();
  }

  /**
   * Unregisters the Cast listener, cancels any load, and clears all handler callbacks, which stops
   * the toolbar timer and the ad loop. It then saves progress and releases the players before the
   * WebView is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (castContext != null) castContext.removeCastStateListener(castStateListener);
    if (null != loadTask) {
      loadTask.cancel(true);
    }

    if (null != handler) {
      handler.removeCallbacksAndMessages(null);
    }
    saveProgress();
    AppConfig.getInstance().destroyWebView(webView);

  }

  /**
   * The activity is reused for a new episode request. Current playback is saved and released, and
   * anime is cleared so loadEpisode looks the show up by AnimeName. setIntent must come first
   * because loadEpisode reads that name from getIntent().
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    saveProgress();
    resetResumeState();
    setIntent(intent);
    anime = null;
    episodeIndex = intent.getIntExtra("iPosEpisode", 0);
    loadEpisode();
  }

  /**
   * Pauses only the local player, so a Cast session keeps playing. With no player yet, autoPlay is
   * cleared so the player built later does not start on its own.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (currentPlayer == exoPlayer) {
      if(currentPlayer !=null) {
        currentPlayer.setPlayWhenReady(false);
      } else {
        autoPlay = false;
      }
    }
  }

  /**
   * Ended shows the toolbar and buffering shows the spinner. The first READY seeks to
   * currentSource.position minus 10 s: 95000 ms resumes at 85000 ms, while 7000 ms resumes at 7000
   * ms. The stored position is then zeroed so later READY states do not seek again.
   */
  @Override
  public void onPlaybackStateChanged(int state) {
    try {
      if (state == Player.STATE_ENDED) {
        progressBar.setVisibility(View.INVISIBLE);
        showToolbar();
      }
      if (state == Player.STATE_BUFFERING) {
        progressBar.setVisibility(View.VISIBLE);
      }
      if (state == Player.STATE_READY) {
        progressBar.setVisibility(View.INVISIBLE);
        long position = currentSource.position;
        if (position > 0) {
          if (position > 10000) {
            currentPlayer.seekTo(0, position - 10000);
          } else {
            currentPlayer.seekTo(0, position);
          }
          currentSource.position = 0;
        }
      }
    } catch (Throwable err) {
      err.printStackTrace();
    }
  }

  /**
   * Cast errors show a dialog that ends the session. Local errors first try the next stream from
   * the same source, unless the referer matches blockedHosts or episodeState.index has reached
   * sources.size(). Otherwise they fall back once to the web player when a URL exists, keep the
   * playback state and show the toolbar.
   */
  @Override
  public void onPlayerError(@NonNull PlaybackException e) {
    if (currentPlayer == castPlayer) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle("Error");
      alert.setMessage(e.getMessage());
      alert.setNegativeButton("Close", (d, w) -> endCastSessionOnError(d, w));
      alert.show();
    } else {
      if (!AppConfig.containsAny(episodeState.referer, AppConfig.blockedHosts, ";")
          && episodeState.index < episodeState.sources.size()) {
        // Try another video stream on failure from the same source, if possible
        saveProgress();
        // saveProgress has left currentPlayer null, which updateSource needs in order to rebuild
        // for the next stream.
        resetResumeState();
        (new Thread(this::loadNextEpisode))
                .start();
      } else {
        progressBar.setVisibility(View.INVISIBLE);
        // Invoke webview on failure
        if (!AppConfig.isNullOrEmpty(episodeState.url)
            && episodeState.interceptCount < 2) {
          episodeState.useWebPlayer = true;
          updateSource();
        }
        // Keeps the failed player's position and play state for a later reload.
        savePlaybackState();
        showToolbar();
      }
    }
  }

  /**
   * Re-applies the immersive flags. The local player is rewound 10 s when past the 10 s mark
   * (75000 ms becomes 65000 ms) and resumed; with no player yet, autoPlay is set so the next one
   * starts. The saved orientation is then applied.
   */
  @Override
  public void onResume() {
    super.onResume();
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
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
    } catch (Throwable err) {
      err.printStackTrace();
    }
  }

  /**
   * Writes the keys that restoreState, onCreate and initViews read back. savePlaybackState runs
   * first so auto_play and position come from the live player; anime must not be null here.
   */
  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("AnimeName", anime.title);
    outState.putString("COVER_PATH", AppConfig.coverPath);
    outState.putString("STORE_PATH", AppConfig.storePath);
    outState.putBoolean("DisableAds", AppConfig.adsRemoved);
    outState.putInt("iPosEpisode", episodeIndex);
    savePlaybackState();
    outState.putBoolean("auto_play", autoPlay);
    outState.putLong("position", resumePosition);
  }

  /**
   * Keeps the custom toolbar in step with the player controller's visibility.
   */
  @Override
  public void onVisibilityChange(int visibility) {
    if (visibility == View.VISIBLE) {
      showToolbar();
    } else {
      hideToolbar();
    }
  }

  /**
   * Background resolver for the current episode's streams. The constructor copies the activity's
   * show, source, stream state and indexes, and holds the activity weakly so a finished activity
   * is not kept alive. doInBackground tries known links, then a remote shared copy when sync is
   * on, then a downloaded file, then checks every link is alive, then fetches fresh. onPostExecute
   * saves the result, may upload it, and pushes the state back to the activity.
   */
  private static class SourceLoadTask extends AsyncTask<String, Void, EpisodeSources> {

    /**
     * Cleared when the links came from the remote shared copy, so they are not uploaded back; set
     * again when links are fetched fresh.
     */
    boolean shouldSaveCache = true;
    private WeakReference<Episode> activityRef;
    private AnimeItem anime;
    private EpisodeSources sourceResult;
    /**
     * The same object as the activity's episodeState until doInBackground replaces it with the
     * resolved stream.
     */
    private StreamInfo episodeState;
    int episodeIndex;
    int sourceIndex;

    @Override
    protected EpisodeSources doInBackground(String... id) {
      // The remote lookup runs only when no links are known yet.
      if (null == sourceResult || sourceResult.links.size() == 0) {
        try {
          if (AppConfig.syncEnabled) {
            String title = AppConfig.encode(anime.title);
            String episode = AppConfig.encode(anime.episodes.get(episodeIndex).title);
            String url = AppConfig.encode(anime.episodes.get(episodeIndex).url);
            // The show title, episode title and episode URL are encoded into the search template,
            // and a non-empty response is parsed as a sources record.
            String searchUrl = String.format(AppConfig.searchFormat, "AnimePolish", title, episode, url);
            String response = AppConfig.fetchText(searchUrl, 20000);
            if(null != response && !response.isEmpty()) {
                EpisodeSources sources = AnimeRepository.parseSources(response);
              if(null != sources && sources.links.size() > 0) {
                shouldSaveCache = false;
                sourceResult = sources;
              }
            }
          }
        } catch (Throwable err) {
          err.printStackTrace();
        }
      }
      // A downloaded file for this episode wins over any network stream. Its location becomes the
      // URL and the task returns at once, with an empty record when no links were known.
      String key = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
      episodeState.url = AppConfig.findLocalFile(key, AppConfig.storePath);
      if (!AppConfig.isNullOrEmpty(episodeState.url)) {
        return sourceResult != null ? sourceResult : new EpisodeSources();
      }
      if (null != sourceResult && sourceResult.links.size() > 0) {
        boolean shouldClear = false;
        // Each link may take the form pageUrl->streamUrl, in which case the stream is checked with
        // the page as referer. If any single link is dead, the whole list is discarded so the
        // fresh fetch below replaces it.
        for (String entry : sourceResult.links) {
          String url = entry;
          String referer = "";
          if (url.contains("->")) {
            String[] pairs = url.split("->");
            url = pairs[1];
            referer = pairs[0];
          }
          if (!AppConfig.isLinkAlive(url, referer)) {
            shouldClear = true;
            break;
          }
        }
        if (shouldClear) {
          sourceResult.links.clear();
        }
      }
      // Fresh fetch, seeded with the stored source at sourceIndex when one exists, or null
      // otherwise.
      if (null == sourceResult || sourceResult.links.size() == 0) {
        shouldSaveCache = true;
        if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
          sourceResult =
              com.calbeno.pl.common.AnimeRepository.getInstance()
                  .fetchSources(
                      anime.episodes.get(episodeIndex).sources.get(sourceIndex),
                      anime.title,
                      anime.episodes.get(episodeIndex).title,
                      anime.episodes.get(episodeIndex).url);
        } else {
          sourceResult =
              com.calbeno.pl.common.AnimeRepository.getInstance()
                  .fetchSources(
                      null,
                      anime.title,
                      anime.episodes.get(episodeIndex).title,
                      anime.episodes.get(episodeIndex).url);
        }
      }
      // A stream is picked from the links only when no local file has already set a URL.
      if (AppConfig.isNullOrEmpty(episodeState.url) && null != sourceResult) {
        episodeState = AppConfig.getInstance().resolveStream(sourceResult.links);
      }

      return sourceResult;
    }

    /**
     * Runs on the main thread. When a sourceResult object already exists, the result's fields are
     * copied into it so references to it stay valid. The record is then stored at sourceIndex, or
     * appended when the list is shorter.
     */
    @Override
    protected void onPostExecute(EpisodeSources result) {
      if (null == sourceResult) {
        sourceResult = result;
      } else {
        sourceResult.links = result.links;
        sourceResult.position = result.position;
        sourceResult.extras = result.extras;
        sourceResult.duration = result.duration;
      }

      AnimeItem item = AnimeRepository.find(anime.title);
      if (null == item) {
        item = anime;
      }
      if (episodeIndex < item.episodes.size()) {
        if (item.episodes.get(episodeIndex).sources.size() > sourceIndex) {
          item.episodes.get(episodeIndex).sources.set(sourceIndex, sourceResult);
        } else {
          item.episodes.get(episodeIndex).sources.add(sourceResult);
        }
        AnimeRepository.save(item);
        anime = item;
        // Uploads only freshly fetched, non-empty links. The episode name sent drops the show
        // title and turns every run of characters other than digits, dot and comma into one
        // underscore, so " Episode 12" becomes "_12".
        if(shouldSaveCache && AppConfig.syncEnabled && !result.links.isEmpty()) {
          String episodeName = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
          episodeName = episodeName.replaceAll("[^\\d.,]+", "_");
          episodeName = episodeName.replaceAll("_+", "_").trim();
          String contentText = AnimeRepository.serializeSources(sourceResult);
          AppConfig.uploadSources("AnimePolish", anime.title, episodeName, contentText);
        }
      }

      // Skipped when the activity has been collected; otherwise the activity adopts the task's
      // results and updateSource plays them.
      if (activityRef.get() != null) {
        // Reload view.
        activityRef.get().anime = anime;
        activityRef.get().currentSource = sourceResult;
        activityRef.get().episodeState = episodeState;
        activityRef.get().episodeIndex = episodeIndex;
        activityRef.get().sourceIndex = sourceIndex;
        activityRef.get().updateSource();
      }
    }

    /**
     * Clears the shared stream state on the main thread before the background work, so the
     * previous episode's URL, referer and flags do not carry into the new load.
     */
    @Override
    protected void onPreExecute() {

      // Reset media url settings.
      episodeState.url = "";
      episodeState.referer = "";
      episodeState.useWebPlayer = false;
      episodeState.hasQualities = false;
    }

    /**
     * Must be called with a live activity, on the main thread. It reads the activity's fields at
     * this moment, so callers set episodeIndex and related state first.
     */
    private SourceLoadTask(Episode context) {
      activityRef = new WeakReference<>(context);
      anime = activityRef.get().anime;
      sourceResult = activityRef.get().currentSource;
      episodeState = activityRef.get().episodeState;
      episodeIndex = activityRef.get().episodeIndex;
      sourceIndex = activityRef.get().sourceIndex;
    }
  }

  /**
   * Every override from here to the end only forwards to the Player.Listener default method.
   * onPlaybackStateChanged and onPlayerError are the only player callbacks in this class with
   * behaviour of their own.
   */
  @Override
  public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    Player.Listener.super.onAudioAttributesChanged(audioAttributes);
  }

  @Override
  public void onVolumeChanged(float volume) {
    Player.Listener.super.onVolumeChanged(volume);
  }

  @Override
  public void onAudioSessionIdChanged(int audioSessionId) {
    Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
  }

  @Override
  public void onVideoSizeChanged(VideoSize videoSize) {
    Player.Listener.super.onVideoSizeChanged(videoSize);
  }

  @Override
  public void onSurfaceSizeChanged(int width, int height) {
    Player.Listener.super.onSurfaceSizeChanged(width, height);
  }

  @Override
  public void onRenderedFirstFrame() {
    Player.Listener.super.onRenderedFirstFrame();
  }

  @Override
  public void onCues(List<Cue> cues) {
    Player.Listener.super.onCues(cues);
  }

  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
  }

  @Override
  public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    Player.Listener.super.onIsPlayingChanged(isPlaying);
  }

  @Override
  public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
    Player.Listener.super.onMediaItemTransition(mediaItem, reason);
  }

  @Override
  public void onTracksChanged(@NonNull Tracks tracks) {
    Player.Listener.super.onTracksChanged(tracks);
  }

  @Override
  public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
  }

  @Override
  public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
    Player.Listener.super.onRepeatModeChanged(repeatMode);
  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
  }

  @Override
  public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
    Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
  }

  @Override
  public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
  }

  @Override
  public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
  }

  @Override
  public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
    Player.Listener.super.onAvailableCommandsChanged(availableCommands);
  }

  @Override
  public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
    Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
  }

  @Override
  public void onPlayerErrorChanged(@Nullable PlaybackException error) {
    Player.Listener.super.onPlayerErrorChanged(error);
  }

  @Override
  public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
    Player.Listener.super.onEvents(player, events);
  }

  @Override
  public void onIsLoadingChanged(boolean isLoading) {
    Player.Listener.super.onIsLoadingChanged(isLoading);
  }

  @Override
  public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    Player.Listener.super.onDeviceInfoChanged(deviceInfo);
  }

  @Override
  public void onDeviceVolumeChanged(int volume, boolean muted) {
    Player.Listener.super.onDeviceVolumeChanged(volume, muted);
  }

  @Override
  public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
  }

  @Override
  public void onMetadata(@NonNull Metadata metadata) {
    Player.Listener.super.onMetadata(metadata);
  }

  @Override
  public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
    Player.Listener.super.onTimelineChanged(timeline, reason);
  }

  @Override
  public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
  }

  /**
   * This single-argument form, together with onLoadingChanged and onPlayerStateChanged below, is
   * one of ExoPlayer's older deprecated callbacks, forwarded like the rest.
   */
  @Override
  public void onPositionDiscontinuity(int reason){
    Player.Listener.super.onPositionDiscontinuity(reason);
  }

  @Override
  public void onLoadingChanged(boolean isLoading){
    Player.Listener.super.onLoadingChanged(isLoading);
  }
  
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState){
    Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
  }
}
