/*
 * Plays one episode of a series at a time: it fetches stream links off the main thread, then plays
 * them in a local ExoPlayer, on a Cast receiver, or in an embedded WebView page. Opening an
 * episode goes through loadEpisode, which starts a LoadTask. The task resolves links and a
 * StreamInfo, writes them back into the activity and calls preparePlayback, which builds both
 * players and picks the cast one when a session already exists. The fields episodeInfo,
 * streamState, episodeIndex and sourceIndex are shared between the activity and the task, and the
 * repository copy of the series is saved after each change. Before a new episode, quality or
 * buffer setting is loaded, saveProgressAndRelease must run so that preparePlayback finds no
 * current player and builds fresh ones.
 */
package com.calbeno.vi.activity;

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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.ButtonTouchListener;
import com.calbeno.DividerDecoration;
import com.calbeno.FullscreenChromeClient;
import com.calbeno.ItemClickListener;
import com.calbeno.MyWebView;
import com.calbeno.MyWebViewClient;
import com.calbeno.SpacingDecoration;
import com.calbeno.StreamInfo;
import com.calbeno.vi.common.CommonData;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.moddroid.Crunchyroll.R;
import com.r0adkll.slidr.Slidr;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import app.settings.EpisodeAdapter3;

public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {
   /**
    * Starts from the item chosen on the previous screen. When that is null, loadEpisode and
    * restoreState look the series up by name from the intent or the saved state.
    */
   private AnimeItem anime = AppConfig.selectedItem;
   /**
    * Links, saved position and duration for the current episode and source. It is replaced by the
    * LoadTask result and written back into the series' sources list at sourceIndex.
    */
   private AnimeItem.EpisodeSources episodeInfo;
   private StyledPlayerView playerView;
   private SimpleExoPlayer exoPlayer;
   private boolean autoPlay = false;
   /**
    * Position used when a player starts with no previous player to copy from. resetResumeState
    * sets it to ExoPlayer's unset time (C.TIME_UNSET), so playback starts at the default position.
    */
   private long resumePosition = 0L;
   private StyledPlayerControlView castControlView;
   private CastPlayer castPlayer;
   private CastContext castContext;
   /**
    * Kept in a field so onDestroy removes the same listener instance that initViews registered.
    */
   private final CastStateListener castStateListener = (state) -> this.onCastStateChanged(state);

   /**
    * Milliseconds after loadEpisode or a lock toggle before hideRunnable slides the controls away.
    */
   private int hideDelayMs = 10000;

   /**
    * Built with the no-argument constructor while the activity is created, so it posts to the main
    * looper and the runnables below may touch views; onDestroy clears every message.
    */
   private Handler handler = new Handler();

   /**
    * Tracks whether the toolbar and side buttons are slid in. showControls and hideControls only
    * animate when this flag differs from the wanted state, so repeated calls do nothing.
    */
   private boolean controlsVisible = false;
   /**
    * Index into anime.episodes, counted from the end: the counter shows size minus index, so index
    * 0 is shown as the last episode, e.g. 12/12.
    */
   private int episodeIndex = 0;
   /**
    * Which entry of the episode's sources list is played; it is only ever assigned 0 or the task's
    * copy of this same value.
    */
   private int sourceIndex = 0;

   private ImageButton lockButton;
   private ImageButton nextButton;
   private ImageButton prevButton;
   private ImageButton backButton;

   private Button bufferButton;
   private Button episodeCountButton;
   private Button qualityButton;
   private TextView episodeNameView;

   private ProgressBar progressBar;
   private LinearLayout toolbarLayout;

   /**
    * Resolved stream for the current source: URL, referer, subtitle, quality flag, web-player flag
    * and intercept counter. The same object is handed to LoadTask, which clears it in onPreExecute
    * before resolving a replacement.
    */
   private StreamInfo streamState = new StreamInfo();
   private MediaItem mediaItem;
   private String mimeType;
   private MediaRouteButton castButton;
   private MyWebView webView;
   private Player currentPlayer;
   /**
    * Only the newest task is kept; createLoadTask cancels the previous one before replacing it.
    */
   private LoadTask loadTask;

   /**
    * Posted by loadEpisode and lockScreen to hide the controls hideDelayMs later.
    */
   private Runnable hideRunnable = () -> this.onHideTimeout();

   /**
    * Calls scheduleHideControls, which posts this runnable again, so together they form a
    * repeating timer.
    */
   private Runnable idleRunnable = () -> this.onControlsIdle();

   /**
    * Handles a pick from changeQuality's list. The index selects an entry of qualityOptions, which
    * is saved as the preference and shown on the button. Then the players are released and a new
    * LoadTask fetches the current episode's links again.
    */
   private void onQualitySelected(DialogInterface dialog, int which) {
      AppConfig.selectedQuality = AppConfig.qualityOptions[which];
      AppConfig.getInstance().saveQuality(this.getApplicationContext(), AppConfig.selectedQuality);
      String sLevel = AppConfig.selectedQuality + "p";
      this.qualityButton.setText(sLevel);
      // Release must come first, because preparePlayback, reached from the task, only builds
      // players when currentPlayer is null.
      this.saveProgressAndRelease();
      this.createLoadTask().executeOnExecutor(AppConfig.executor, this.anime.episodes.get(this.episodeIndex).url);
   }

   /**
    * Reacts to Cast framework states. State 1 is NO_DEVICES_AVAILABLE, so the button is dimmed and
    * disabled; state 2 is NOT_CONNECTED, shown at 0.8 alpha. Any other state means connecting or
    * connected, so local playback is paused and the button is fully opaque.
    */
   private void onCastStateChanged(int stateX) {
      if (stateX == 1) {
         this.castButton.setAlpha(0.3F);
         this.castButton.setEnabled(false);
         return;
      }

      if (stateX == 2) {
         this.castButton.setAlpha(0.8F);
         this.castButton.setEnabled(true);
         return;
      }

      if (this.exoPlayer != null) {
         this.exoPlayer.setPlayWhenReady(false);
      }

      this.castButton.setAlpha(1.0F);
      this.castButton.setEnabled(true);
   }

   /**
    * Closes the player; from API 21 the task is also removed from the recents list.
    */
   private void onBackClicked(View view) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.finishAndRemoveTask();
      } else {
         this.finish();
      }
   }

   /**
    * Because the index counts from the end, the on-screen previous button moves to a higher index
    * through playNextEpisode; loadEpisode disables it at the highest index.
    */
   private void onPrevClicked(View view) {
      this.playNextEpisode();
   }

   /**
    * The on-screen next button lowers the index; loadEpisode has already disabled it at index 0.
    */
   private void onNextClicked(View view) {
      this.playPrevEpisode();
   }

   private void onEpisodeListClicked(View view) {
      this.showEpisodeList();
   }

   /**
    * Tapping empty space toggles the custom controls.
    */
   private void onRootClicked(View view) {
      if (!this.controlsVisible) {
         this.showControls();
      } else {
         this.hideControls();
      }
   }

   /**
    * Toggles the controls on ACTION_DOWN (action 0) and returns false, so the WebView still gets
    * the touch and its page stays usable.
    */
   private boolean onPlayerTouch(View view, MotionEvent event) {
      if (event.getAction() == 0) {
         if (!this.controlsVisible) {
            this.showControls();
         } else {
            this.hideControls();
         }
      }

      return false;
   }

   /**
    * Saves and releases the current episode and resets the resume state, so the old episode's
    * position is not reused. Then the index moves to the tapped row. Any failure is printed, and
    * the dialog still closes.
    */
   private void onEpisodeSelected(AlertDialog dialog, View v, int position) {
      try {
         this.saveProgressAndRelease();
         this.resetResumeState();
         this.episodeIndex = position;
         this.loadEpisode();
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      dialog.dismiss();
   }

   /**
    * Runs on a background thread from loadEpisode when auto-clean is on. Each watched episode
    * other than the current one (titles compared ignoring case) has its cached .mp4 deleted. Then
    * the series folder is measured, those episodes lose progress, downloaded bytes and stored
    * sources, and the series is saved with the new size. A failure on one file is printed and the
    * loop goes on.
    */
   private void cleanupCache() {
      try {
         for(AnimeItem.Episode2 episode : this.anime.episodes) {
            if (episode.watched && !episode.title.equalsIgnoreCase(this.anime.episodes.get(this.episodeIndex).title)) {
               String path = AppConfig.storePath + "/" + this.anime.title + "/" + episode.title + ".mp4";
               // Removes every run of characters other than word characters, the escaped letter
               // ranges, digits, underscore, slash, dot and hyphen, over the whole path. Example:
               // a title "Show: Part 2" becomes "ShowPart2". The folder path below uses the same
               // filter, so both point into the same directory.
               path = path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
               File f = new File(path);

               try {
                  FileUtils.delete(f);
               } catch (Throwable ex2) {
                  ex2.printStackTrace();
               }
            }
         }

         String cacheSize = "";

         try {
            String path = AppConfig.storePath + "/" + this.anime.title;
            path = path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
            File d = new File(path);
            long lSize = 0L;
            // A missing folder counts as 0 bytes rather than an error, giving the formatted size
            // of zero.
            if (d.exists()) {
               lSize = FileUtils.getSize(d);
            }

            cacheSize = FileUtils.formatSize(lSize);
         } catch (Throwable ex) {
            ex.printStackTrace();
         }

         // updateItem receives the series before the watched episodes are reset below.
         AppConfig.getInstance().updateItem(this.anime);

         for(AnimeItem.Episode2 episode : this.anime.episodes) {
            if (episode.watched && !episode.title.equalsIgnoreCase(this.anime.episodes.get(this.episodeIndex).title)) {
               // Clearing sources makes LoadTask resolve links again the next time one of these
               // episodes is played.
               episode.progress = 0;
               episode.downloadedBytes = 0L;
               episode.sources.clear();
            }
         }

         this.anime.cacheSize = cacheSize;
         AnimeRepository.save(this.anime);
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Fired hideDelayMs after being posted.
    */
   private void onHideTimeout() {
      this.hideControls();
   }

   /**
    * Fired adInterval ms after scheduleHideControls posted it.
    */
   private void onControlsIdle() {
      this.scheduleHideControls();
   }

   /**
    * Close action for the error dialog in setCastMediaItem. It ends the cast session, stops the
    * receiver and returns playback to the local player if one still exists.
    */
   private void endCastSessionOnDismiss(DialogInterface dialog, int which) {
      this.castContext.getSessionManager().endCurrentSession(true);
      if (this.castPlayer != null) {
         this.castPlayer.stop(true);
      }

      if (this.exoPlayer != null) {
         this.switchPlayer(this.exoPlayer);
      }

   }

   /**
    * Loads the stream onto the Cast receiver at position ms. The MIME type comes from ExoPlayer's
    * guess from the URL: 0 is DASH, 1 SmoothStreaming, 2 HLS, anything else MP4. The item carries
    * the series cover, the episode label and the series title. It runs on the UI thread, posted by
    * loadCastStream, and any exception opens an error dialog instead.
    */
   private void setCastMediaItem(String uriString, long position) {
      try {
         int type = Util.inferContentType(uriString);
         switch(type) {
         case 0:
            this.mimeType = "application/dash+xml";
            break;
         case 1:
            this.mimeType = "application/vnd.ms-sstr+xml";
            break;
         case 2:
            this.mimeType = "application/x-mpegURL";
            break;
         default:
            this.mimeType = "video/mp4";
         }

         MediaMetadata movieMetadata = (new MediaMetadata.Builder()).setArtworkUri(Uri.parse(this.anime.imageUrl)).setTitle(this.episodeNameView.getText()).setAlbumTitle(this.anime.title).build();
         MediaItem.Builder builder = (new MediaItem.Builder()).setUri(uriString).setMediaMetadata(movieMetadata).setMimeType(this.mimeType);
         if (!AppConfig.isNullOrEmpty(this.streamState.subtitleUrl)) {
            // The subtitle language tag is the lowercased source name, and flag 1 is
            // C.SELECTION_FLAG_DEFAULT, so the track is on by default.
            builder.setSubtitles(Collections.singletonList(new MediaItem.Subtitle(Uri.parse(this.streamState.subtitleUrl), this.streamState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), 1)));
         }

         this.mediaItem = builder.build();
         this.castPlayer.setMediaItem(this.mediaItem, position);
         this.progressBar.setVisibility(View.INVISIBLE);
         // Opens the cast route dialog once the item has been set.
         this.castButton.showDialog();
      } catch (Throwable ex) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Error");
         builder.setMessage(ex.getMessage());
         builder.setNegativeButton("Close", (dialog, which) -> this.endCastSessionOnDismiss(dialog, which));
         builder.show();
      }

   }

   /**
    * Close action for the cast error dialog in onPlayerError; it takes the same steps as
    * endCastSessionOnDismiss.
    */
   private void endCastSessionOnErrorDismiss(DialogInterface dialog, int which) {
      this.castContext.getSessionManager().endCurrentSession(true);
      if (this.castPlayer != null) {
         this.castPlayer.stop(true);
      }

      if (this.exoPlayer != null) {
         this.switchPlayer(this.exoPlayer);
      }

   }

   /**
    * Runs on a worker thread started by onPlayerError. It picks the stream one index after the
    * failing one from the current links (e.g. a failure at index 0 moves to index 1), then hops to
    * the UI thread to build players.
    */
   private void loadNextSourceAndPrepare() {
      this.streamState = AppConfig.getInstance().resolveStreamAt(this.episodeInfo.links, this.streamState.index + 1);
      this.runOnUiThread(this::preparePlayback);
   }

   /**
    * Runs on a worker thread from seekAndResume. The URL is read into a local before posting, so
    * the UI-thread call uses the URL current at this moment even if streamState changes later.
    */
   private void loadCastStream(long resumePosition) {
      String uriString = this.streamState.url;
      this.runOnUiThread(() -> this.setCastMediaItem(uriString, resumePosition));
   }

   /**
    * Shows the episode list in a dialog. The repository copy is preferred so that watched flags
    * saved since opening are shown, with the in-memory series as fallback. The adapter marks the
    * current index and the list scrolls to it.
    */
   private void showEpisodeList() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      View viewInflated = this.getLayoutInflater().inflate(R.layout.list_episodes, null);
      builder.setView(viewInflated);
      TextView txtAnime = viewInflated.findViewById(R.id.txtAnime);
      RecyclerView lstDetail = viewInflated.findViewById(R.id.lstDetail);
      txtAnime.setText(this.anime.title);
      AnimeItem animeSel = AnimeRepository.find(this.anime.title);
      if (animeSel == null) {
         animeSel = this.anime;
      }

      EpisodeAdapter3 adapter = new EpisodeAdapter3(this, animeSel, this.episodeIndex);
      adapter.showOptions = false;
      lstDetail.setAdapter(adapter);
      lstDetail.setLayoutManager(new LinearLayoutManager(this));
      lstDetail.addItemDecoration(new DividerDecoration(this, 0));
      lstDetail.addItemDecoration(new SpacingDecoration(2));
      lstDetail.smoothScrollToPosition(this.episodeIndex);
      AlertDialog alertDialog = builder.create();
      // The dialog is created before the listener so the lambda can capture it and dismiss it
      // after a tap.
      lstDetail.addOnItemTouchListener(new ItemClickListener(this, (view, position) -> {
         this.onEpisodeSelected(alertDialog, view, position);
      }));
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.show();
   }

   /**
    * When ads are not removed, shows an ad and posts idleRunnable adInterval ms later; that
    * runnable calls back here, so an ad appears every adInterval ms. Removing the pending runnable
    * first keeps one repeat chain when loadEpisode calls this again.
    */
   private void scheduleHideControls() {
      if (!AppConfig.adsRemoved) {
         this.handler.removeCallbacks(this.idleRunnable);
         AppConfig.getInstance().showAd(this);
         this.handler.postDelayed(this.idleRunnable, (long)AppConfig.adInterval);
      }

   }

   /**
    * cancel(true) means AsyncTask will not run onPostExecute for the old task, so a slow fetch for
    * an earlier episode cannot overwrite the state of the new one.
    */
   private LoadTask createLoadTask() {
      if (this.loadTask != null) {
         this.loadTask.cancel(true);
      }

      this.loadTask = new LoadTask(this);
      return this.loadTask;
   }

   /**
    * Opens the episode at episodeIndex. It sets the navigation buttons and the episode label,
    * marks the episode watched, may start cache cleanup, remembers the last opened episode, and
    * starts a LoadTask for the episode page URL. Playback begins later, when the task calls
    * preparePlayback. Every caller except onCreate releases the previous players first.
    */
   private void loadEpisode() {
      if (this.anime == null) {
         this.anime = AnimeRepository.find(this.getIntent().getStringExtra("AnimeName"));
      }

      this.scheduleHideControls();
      this.prevButton.setEnabled(true);
      this.prevButton.setAlpha(1.0F);
      this.nextButton.setEnabled(true);
      this.nextButton.setAlpha(1.0F);
      // Index 0 is the last episode by the counter, so there is no next one. The highest index is
      // the first episode, so there is no previous one.
      if (this.episodeIndex == 0) {
         this.nextButton.setEnabled(false);
         this.nextButton.setAlpha(0.3F);
      }

      if (this.episodeIndex >= this.anime.episodes.size() - 1) {
         this.prevButton.setEnabled(false);
         this.prevButton.setAlpha(0.3F);
      }

      this.progressBar.setVisibility(View.VISIBLE);

      // Example: series "Show Name" and episode title "Show Name 7" leave "7". Any text before the
      // episode-number label is dropped. A result of five characters or fewer, like "7", gets the
      // label put in front of it.
      String tile = this.anime.episodes.get(this.episodeIndex).title.replace(this.anime.title, "").trim();
      String sEpiNumber = AppConfig.getString(R.string.value_episode_num);
      tile = tile.replaceAll(".*" + sEpiNumber, sEpiNumber).trim();
      if (tile.length() <= 5) {
         tile = AppConfig.getString(R.string.value_episode_num) + " " + tile;
      }

      this.episodeNameView.setText(tile);
      AppConfig.getInstance().onEpisodeOpened(this);
      AnimeItem animeSel = AnimeRepository.find(this.anime.title);
      if (animeSel == null) {
         animeSel = this.anime;
      }

      // Uses the stored source when the episode's list has an entry at sourceIndex; null makes
      // LoadTask fetch links.
      if (animeSel.episodes.get(this.episodeIndex).sources.size() > this.sourceIndex) {
         this.episodeInfo = animeSel.episodes.get(this.episodeIndex).sources.get(this.sourceIndex);
      } else {
         this.episodeInfo = null;
      }

      // The episode counts as watched as soon as it opens, and the repository copy becomes the
      // activity's series, so later saves write to that same object.
      animeSel.episodes.get(this.episodeIndex).watched = true;
      AnimeRepository.save(animeSel);
      this.anime = animeSel;
      if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
         (new Thread(() -> this.cleanupCache())).start();
      }

      // Keeps the title of the last opened episode, keyed by the series title.
      SharedPreferences.Editor editor = this.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit();
      editor.putString(this.anime.title, this.anime.episodes.get(this.episodeIndex).title);
      editor.apply();
      // Counter example: 12 episodes at index 2 show "10/12".
      this.episodeCountButton.setText(this.anime.episodes.size() - this.episodeIndex + "/" + this.anime.episodes.size());
      this.progressBar.setVisibility(View.VISIBLE);
      // Runs on the shared executor, whose queue onCreate clears of older work.
      this.createLoadTask().executeOnExecutor(AppConfig.executor, this.anime.episodes.get(this.episodeIndex).url);
      this.showControls();
      // Controls are shown now, and a hide is queued for hideDelayMs later.
      this.handler.postDelayed(this.hideRunnable, (long)this.hideDelayMs);
   }

   /**
    * Moves to the next lower index, which the counter shows as the next episode, saving the
    * current one first; nothing happens at index 0.
    */
   private void playPrevEpisode() {
      if (this.episodeIndex > 0) {
         this.saveProgressAndRelease();
         this.resetResumeState();
         --this.episodeIndex;
         this.loadEpisode();
      }

   }

   /**
    * Moves to the next higher index after saving; loadEpisode disables the button that leads here
    * at the highest index.
    */
   private void playNextEpisode() {
      if (this.episodeIndex < this.anime.episodes.size()) {
         this.saveProgressAndRelease();
         this.resetResumeState();
         ++this.episodeIndex;
         this.loadEpisode();
      }

   }

   /**
    * Writes the current player's duration and position into episodeInfo and into the repository
    * copy of the episode, then releases both players. If no player or no episode info exists yet,
    * the first line throws, the save is skipped and printed, and the release still runs.
    * Afterwards currentPlayer is null, which is what lets preparePlayback build new players.
    */
   private void saveProgressAndRelease() {
      try {
         this.episodeInfo.duration = this.currentPlayer.getDuration();
         // Negative positions are clamped to 0, which onPlaybackStateChanged treats as nothing to
         // resume.
         this.episodeInfo.position = Math.max(0L, this.currentPlayer.getContentPosition());
         AnimeItem animeSel = AnimeRepository.find(this.anime.title);
         if (animeSel == null) {
            animeSel = this.anime;
         }

         if (this.episodeIndex < animeSel.episodes.size()) {
            animeSel.episodes.get(this.episodeIndex).watched = true;
            animeSel.episodes.get(this.episodeIndex).duration = AppConfig.formatDuration(this.episodeInfo.duration);
            // set needs an existing entry at sourceIndex; LoadTask's onPostExecute appends one
            // when the list is too short.
            animeSel.episodes.get(this.episodeIndex).sources.set(this.sourceIndex, this.episodeInfo);
            AnimeRepository.save(animeSel);
         }

         // Also copies play-when-ready and position into autoPlay and resumePosition before the
         // player goes away.
         this.saveResumeState();
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      if (this.exoPlayer != null) {
         // The view is detached and the listener removed before release, so a released player
         // sends no callbacks to this activity.
         this.playerView.setPlayer(null);
         this.exoPlayer.stop();
         this.exoPlayer.removeListener(this);
         this.exoPlayer.release();
         this.exoPlayer = null;
         this.mediaItem = null;
      }

      // The cast player is released but its reference is kept; preparePlayback replaces it with a
      // new one.
      if (this.castPlayer != null) {
         this.castControlView.setPlayer(null);
         this.castPlayer.removeListener(this);
         this.castPlayer.setSessionAvailabilityListener(null);
         this.castPlayer.release();
      }

      this.currentPlayer = null;
   }

   /**
    * Applies the position and play state that switchPlayer captured to the player that is now
    * current.
    */
   private void seekAndResume(int windowIndex, long positionMs, boolean playWhenReady) {
      // An empty cast timeline means the stream still has to be handed to the receiver
      if (this.currentPlayer == this.castPlayer && this.castPlayer.getCurrentTimeline().isEmpty()) {
         (new Thread(() -> this.loadCastStream(positionMs))).start();
      } else {
         // The player already holds media here, so seeking to the window and position and setting
         // the play flag are enough.
         this.currentPlayer.seekTo(windowIndex, positionMs);
         this.currentPlayer.setPlayWhenReady(playWhenReady);
      }

   }

   /**
    * Prepares a fresh start: play as soon as ready, with the position unset so the player uses its
    * default start.
    */
   private void resetResumeState() {
      this.autoPlay = true;
      this.resumePosition = -9223372036854775807L;
   }

   /**
    * Moves playback between the local and the cast player and does nothing if newPlayer is already
    * current. Unless the old player has ended (state 4, STATE_ENDED), its position, play flag and
    * window index carry over; otherwise resumePosition and autoPlay are used. Example: switching
    * to cast at 300000 ms while playing sends 300000 with play true.
    */
   private void switchPlayer(Player newPlayer) {
      if (this.currentPlayer != newPlayer) {
         if (newPlayer == this.exoPlayer) {
            this.playerView.setVisibility(View.VISIBLE);
            this.castControlView.hide();
         } else {
            this.playerView.setVisibility(View.GONE);
            this.castControlView.show();
         }

         long playbackPositionMs = this.resumePosition;
         boolean playWhenReady = this.autoPlay;
         int windowIndex = 0;
         if (this.currentPlayer != null) {
            if (this.currentPlayer.getPlaybackState() != 4) {
               playbackPositionMs = this.currentPlayer.getCurrentPosition();
               playWhenReady = this.currentPlayer.getPlayWhenReady();
               windowIndex = this.currentPlayer.getCurrentWindowIndex();
            }

            this.currentPlayer.stop();
         }

         this.currentPlayer = newPlayer;
         boolean playbackStateChanged = windowIndex != -1;
         if (this.currentPlayer == this.exoPlayer) {
            // The local player is prepared here because preparePlayback only gives it a media
            // item.
            this.exoPlayer.prepare();
            if (playbackStateChanged) {
               this.exoPlayer.seekTo(windowIndex, playbackPositionMs);
            }
         }

         if (windowIndex != -1) {
            this.seekAndResume(windowIndex, playbackPositionMs, playWhenReady);
         }

      }
   }

   /**
    * Builds the HTTP source used by ExoPlayer. Each request carries the page URL as Referer and a
    * User-Agent chosen for the stream URL, and redirects between http and https are followed. It
    * reads streamState, so it must run after the task has resolved it.
    */
   @NonNull
   private DefaultDataSourceFactory createDataSourceFactory() {
      Map<String, String> headers = new HashMap<>();
      headers.put("Referer", this.streamState.referer);
      headers.put("User-Agent", AppConfig.getUserAgent(this.streamState.url));
      DefaultHttpDataSource.Factory httpDataSourceFactory = (new DefaultHttpDataSource.Factory()).setAllowCrossProtocolRedirects(true);
      httpDataSourceFactory.setDefaultRequestProperties(headers);
      return new DefaultDataSourceFactory(this, httpDataSourceFactory);
   }

   /**
    * Reapplies the immersive fullscreen flags on every call. Only when the controls are hidden
    * does it slide the toolbar down by the status bar height and the side buttons back to their
    * laid-out position, over 500 ms.
    */
   private void showControls() {
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      if (!this.controlsVisible) {
         ObjectAnimator.ofFloat(this.toolbarLayout, "translationY", (float)AppConfig.getStatusBarHeight(this)).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.castButton, "translationX", (float)0).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.lockButton, "translationX", (float)0).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.bufferButton, "translationX", (float)0).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.qualityButton, "translationX", (float)0).setDuration(500L).start();
         this.controlsVisible = true;
      }

   }

   /**
    * Slides the toolbar up by its height plus the status bar height, and each side button right by
    * its own width, so each moves fully off screen. Sizes are read at call time, so views not yet
    * laid out move by zero.
    */
   private void hideControls() {
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      if (this.controlsVisible) {
         ObjectAnimator.ofFloat(this.toolbarLayout, "translationY", (float)(-this.toolbarLayout.getHeight() - AppConfig.getStatusBarHeight(this))).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.castButton, "translationX", (float)this.castButton.getWidth()).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.lockButton, "translationX", (float)this.lockButton.getWidth()).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.bufferButton, "translationX", (float)this.bufferButton.getWidth()).setDuration(500L).start();
         ObjectAnimator.ofFloat(this.qualityButton, "translationX", (float)this.qualityButton.getWidth()).setDuration(500L).start();
         this.controlsVisible = false;
      }

   }

   /**
    * Fallback playback in the WebView. It builds an HTML page around the stream URL, loads it with
    * the referer as base URL, and waits for the page to request a media file, which is then handed
    * to the native player. The MIME type uses the same mapping as setCastMediaItem.
    */
   private void loadWebPlayer() {
      int type = Util.inferContentType(this.streamState.url);
      switch(type) {
      case 0:
         this.mimeType = "application/dash+xml";
         break;
      case 1:
         this.mimeType = "application/vnd.ms-sstr+xml";
         break;
      case 2:
         this.mimeType = "application/x-mpegURL";
         break;
      default:
         this.mimeType = "video/mp4";
      }

      String data = "<html><head>";
      String content = "width=device-width, height=device-height";
      data = data + "\n<meta content=\"" + content + "\" name=\"viewport\" />\n";
      data = data + "<style>\n";
      data = data + " body {\n";
      data = data + "    background-color:transparent;\n";
      data = data + "    top: 0;\n";
      data = data + "    left: 0;\n";
      data = data + "    margin: 0;\n";
      data = data + "    padding: 0;\n";
      data = data + "    width: 100vw;\n";
      data = data + "    height: 100vh;\n";
      data = data + " }\n";
      data = data + " @media screen and (orientation:portrait) {\n";
      data = data + "    iframe {\n";
      data = data + "        top: 0;\n";
      data = data + "        left: 0;\n";
      data = data + "        position: absolute;\n";
      data = data + "        margin-top: 125px;\n";
      data = data + "        height: 60%;\n";
      data = data + "    }\n";
      data = data + " }\n";
      data = data + "</style>\n";
      // Direct media URLs (.mp4, .m3u8, .flv or rtmp:) get the video.js player and its HLS plugin
      // from unpkg. Any other URL is treated as an embeddable page and shown in an iframe.
      if (AppConfig.containsAny(this.streamState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
         String width = "100vw";
         String height = "100vh";
         data = data + "<style>\n";
         data = data + " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
         data = data + ".center { margin: 0 auto; width: " + width + "; height: " + height + "; object-fit: contain; display: block; }\n";
         data = data + "</style>\n";
         data = data + "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
         data = data + "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
         data = data + "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
      }

      data = data + "</head>\n";
      data = data + "<body>\n";
      // HTML-escaping keeps a quote in the URL from ending the src attribute early.
      String srcAttr = TextUtils.htmlEncode(this.streamState.url);
      if (AppConfig.containsAny(this.streamState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
         data = data + "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
         data = data + "    <source src=\"" + srcAttr + "\" type=\"" + this.mimeType + "\">\n";
         data = data + "</video>\n";
         data = data + "<script>\n";
         data = data + "var player = videojs('webPlayer');\n";
         data = data + "player.play();\n";
         data = data + "</script>\n";
      } else {
         data = data + "<iframe src=\"" + srcAttr + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
         data = data + "</iframe>";
      }

      data = data + "</body></html>";
      // Using the referer as base URL gives the page the source site's origin for relative
      // references and requests.
      this.webView.loadDataWithBaseURL(this.streamState.referer, data, "text/html", "UTF-8", "");
      this.webView.setVisibility(View.VISIBLE);
      // Starting at 2 means the first matching media request brings the count to 3 and starts the
      // takeover, while later requests go past 3 and are ignored. onPlayerError only falls back to
      // the web player while the count is below 2, so the fallback is not repeated.
      this.streamState.interceptCount = 2;
      // The first media request the page makes is taken over by the native player
      this.webView.setWebViewClient(new MyWebViewClient() {
         @Override
         @TargetApi(Build.VERSION_CODES.LOLLIPOP)
         public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this on a background thread, hence the hop to the UI thread. Analytics
            // requests are skipped even when they match a media extension.
            String path = request.getUrl().toString();
            if (!path.contains("google-analytics.com") && AppConfig.containsAny(path, ".mp4;.m3u8;.flv", ";")) {
               Episode.this.streamState.interceptCount++;
               if (Episode.this.streamState.interceptCount == 3) {
                  AppConfig.recordUrl(path);
                  Episode.this.runOnUiThread(() -> {
                     this.onRequestIntercepted(request);
                  });
               }
            }

            return super.shouldInterceptRequest(view, request);
         }

         @Override
         public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String path = url;
            if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
               Episode.this.streamState.interceptCount++;
               if (Episode.this.streamState.interceptCount == 3) {
                  AppConfig.recordUrl(path);
                  Episode.this.runOnUiThread(() -> {
                     this.onUrlIntercepted(path);
                  });
               }
            }

            return super.shouldInterceptRequest(view, url);
         }

         // Returning true blocks every navigation inside the WebView, so the page cannot leave the
         // player page.
         @Override
         @TargetApi(Build.VERSION_CODES.N)
         public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
         }

         // Hides and blanks the WebView, switches the stream to the captured URL with the web flag
         // off, then releases and rebuilds the native players from it.
         private void onRequestIntercepted(WebResourceRequest request) {
            Episode.this.webView.setVisibility(View.GONE);
            Episode.this.webView.loadUrl("about:blank");
            Episode.this.streamState.url = request.getUrl().toString();
            Episode.this.streamState.useWebPlayer = false;
            Episode.this.saveProgressAndRelease();
            Episode.this.preparePlayback();
         }

         // The String-overload counterpart of onRequestIntercepted, with the same steps.
         private void onUrlIntercepted(String path) {
            Episode.this.webView.setVisibility(View.GONE);
            Episode.this.webView.loadUrl("about:blank");
            Episode.this.streamState.url = path;
            Episode.this.streamState.useWebPlayer = false;
            Episode.this.saveProgressAndRelease();
            Episode.this.preparePlayback();
         }
      });
      this.progressBar.setVisibility(View.INVISIBLE);
   }

   /**
    * Looks up the views, wires the cast button and the click and touch handlers, reads the saved
    * resume state, and sets up the WebView for the web fallback. It must run after setContentView
    * and before loadEpisode, which uses these views.
    */
   @SuppressLint("ClickableViewAccessibility")
   private void initViews(Bundle savedInstanceState) {
      this.toolbarLayout = this.findViewById(R.id.layoutToolbar);
      this.castButton = this.findViewById(R.id.btnCast);
      this.lockButton = this.findViewById(R.id.btnLock);
      this.bufferButton = this.findViewById(R.id.btnBuffer);
      this.qualityButton = this.findViewById(R.id.btnQuality);
      this.episodeNameView = this.findViewById(R.id.txtEpisodeName);
      this.backButton = this.findViewById(R.id.btnBack);
      // The progress bar id comes from a library's R class, so the layout must contain a view with
      // that id.
      this.progressBar = this.findViewById(com.smaato.sdk.R.id.progressBar);
      this.episodeCountButton = this.findViewById(R.id.btnEpisode);
      this.prevButton = this.findViewById(R.id.exo_prev2);
      this.nextButton = this.findViewById(R.id.exo_next2);
      this.bufferButton.setVisibility(View.GONE);
      this.qualityButton.setVisibility(View.GONE);
      CastButtonFactory.setUpMediaRouteButton(this, this.castButton);

      // A RuntimeException while getting the Cast context leaves the button dimmed and disabled.
      // castContext then stays null, and preparePlayback's guarded CastPlayer creation fails,
      // leaving playback local.
      try {
         this.castContext = CastContext.getSharedInstance(this);
         if (this.castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
            this.castButton.setAlpha(0.8F);
            this.castButton.setEnabled(true);
         } else {
            this.castButton.setAlpha(0.3F);
            this.castButton.setEnabled(false);
         }

         this.castContext.addCastStateListener(this.castStateListener);
      } catch (RuntimeException ex) {
         this.castButton.setAlpha(0.3F);
         this.castButton.setEnabled(false);
         ex.printStackTrace();
      }

      Drawable drawable = this.getResources().getDrawable(R.drawable.back_icon);
      Resources.Theme theme = this.getTheme();
      TypedValue typedValue = new TypedValue();
      // Tints the back icon with the theme's menuColor attribute so it matches the theme applied
      // in onCreate.
      theme.resolveAttribute(R.attr.menuColor, typedValue, true);
      drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
      this.backButton.setImageDrawable(drawable);
      this.backButton.setOnTouchListener(new ButtonTouchListener());
      this.backButton.setOnClickListener((view) -> {
         this.onBackClicked(view);
      });
      this.bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
      AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
      this.qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
      // Quality stays disabled until preparePlayback finds a stream with selectable qualities.
      this.qualityButton.setEnabled(false);
      this.qualityButton.setAlpha(0.3F);
      int mode = AppConfig.getInstance().getOrientation(this);
      // Locked means sensor-landscape or sensor-portrait is stored; any other mode shows the
      // unlocked icon.
      if (mode != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && mode != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
         this.lockButton.setImageResource(R.drawable.unlock_icon);
      } else {
         this.lockButton.setImageResource(R.drawable.lock_icon);
      }

      this.prevButton.setOnTouchListener(new ButtonTouchListener());
      this.prevButton.setOnClickListener((view) -> {
         this.onPrevClicked(view);
      });
      this.nextButton.setOnTouchListener(new ButtonTouchListener());
      this.nextButton.setOnClickListener((view) -> {
         this.onNextClicked(view);
      });
      this.episodeCountButton.setOnTouchListener(new ButtonTouchListener());
      this.episodeCountButton.setOnClickListener((view) -> {
         this.onEpisodeListClicked(view);
      });

      this.playerView = this.findViewById(R.id.player_view);
      this.playerView.setControllerVisibilityListener(this);
      this.playerView.setShowShuffleButton(false);
      this.playerView.requestFocus();
      this.castControlView = this.findViewById(R.id.cast_player_view);
      // After a restart, the saved play flag and position are used for the first player; otherwise
      // playback starts fresh.
      if (savedInstanceState != null) {
         this.autoPlay = savedInstanceState.getBoolean("auto_play");
         this.resumePosition = savedInstanceState.getLong("position");
      } else {
         this.resetResumeState();
      }

      this.findViewById(R.id.root).setOnClickListener(view -> {
         this.onRootClicked(view);
      });
      this.webView = this.findViewById(R.id.webPlayerView);
      this.webView.setBackgroundColor(0);
      WebSettings settings = this.webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      settings.setLoadWithOverviewMode(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Mode 0 is MIXED_CONTENT_ALWAYS_ALLOW, letting http media load inside https pages;
         // third-party cookies are accepted for embedded players.
         settings.setMixedContentMode(0);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      settings.setUseWideViewPort(true);
      settings.setLoadsImagesAutomatically(true);
      settings.setLoadWithOverviewMode(true);
      settings.setAllowContentAccess(true);
      settings.setAllowFileAccess(true);
      settings.setAllowFileAccessFromFileURLs(true);
      settings.setPluginState(WebSettings.PluginState.ON);
      settings.setMediaPlaybackRequiresUserGesture(false);
      this.webView.setWebViewClient(new MyWebViewClient());
      this.webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) this.findViewById(R.id.videoLayout), this.webView));
      this.webView.setOnTouchListener((view, event) -> this.onPlayerTouch(view, event));
      // Starts with an empty transparent page, so the WebView shows nothing until a web stream is
      // needed.
      this.showBlankWebPage();
   }

   /**
    * Copies play-when-ready and the position, clamped at 0, from the current player; with no
    * player the previous values stay.
    */
   private void saveResumeState() {
      if (this.currentPlayer != null) {
         this.autoPlay = this.currentPlayer.getPlayWhenReady();
         this.resumePosition = Math.max(0L, this.currentPlayer.getContentPosition());
      }

   }

   private void showBlankWebPage() {
      String data = "<html><head>";
      String content = "width=device-width, height=device-height";
      data = data + "\n<meta content=\"" + content + "\" name=\"viewport\" />\n";
      data = data + "<style>\n";
      data = data + " body {\n";
      data = data + "    background-color:transparent;\n";
      data = data + "    margin: 0;\n";
      data = data + "    padding: 0;\n";
      data = data + "    width: 100%;\n";
      data = data + "    height: 100%;\n";
      data = data + " }\n";
      data = data + "</style>\n";
      data = data + "</head>\n";
      data = data + "<body>\n";
      data = data + "<br><br><br></body></html>";
      this.webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
   }

   /**
    * Chooses between the web page and the native players for streamState. In native mode it
    * updates the quality button. Only when no player exists does it build the media item, a local
    * ExoPlayer with the configured buffer and a CastPlayer, then switch to the one that should
    * play.
    */
   private void preparePlayback() {
      if (this.streamState.useWebPlayer) {
         this.webView.setVisibility(View.INVISIBLE);
         this.playerView.setVisibility(View.GONE);
         this.castControlView.setVisibility(View.GONE);
         this.loadWebPlayer();
      } else {
         this.webView.setVisibility(View.GONE);
         this.playerView.setVisibility(View.VISIBLE);
         this.castControlView.setVisibility(View.GONE);
         if (this.streamState.hasQualities) {
            this.qualityButton.setAlpha(1.0F);
            this.qualityButton.setEnabled(true);
            this.qualityButton.setText(AppConfig.selectedQuality + "p");
         } else {
            this.qualityButton.setAlpha(0.3F);
            this.qualityButton.setEnabled(false);
            this.qualityButton.setText("---p");
         }

         if (this.currentPlayer == null) {
            if (this.episodeInfo == null) {
               // When loadEpisode found no stored source, the entry LoadTask put at sourceIndex is
               // used.
               this.episodeInfo = this.anime.episodes.get(this.episodeIndex).sources.get(this.sourceIndex);
            }

            // An empty stream URL falls back to the page URL, so ExoPlayer tries the referer
            // itself.
            if (AppConfig.isNullOrEmpty(this.streamState.url)) {
               this.streamState.url = this.streamState.referer;
            }

            if (!AppConfig.isNullOrEmpty(this.streamState.subtitleUrl)) {
               MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(this.streamState.subtitleUrl), this.streamState.subtitleMimeType, AppConfig.animeSource.toLowerCase(), 1);
               this.mediaItem = (new MediaItem.Builder()).setUri(this.streamState.url).setSubtitles(Collections.singletonList(subtitle)).build();
            } else {
               this.mediaItem = MediaItem.fromUri(this.streamState.url);
            }

            // The third buffer value is how much media must be loaded before playback starts: a
            // setting of 15 gives 15000 ms, and 0 starts as soon as anything is loaded.
            this.exoPlayer = (new SimpleExoPlayer.Builder(this)).setMediaSourceFactory(new DefaultMediaSourceFactory(this.createDataSourceFactory())).setLoadControl((new DefaultLoadControl.Builder()).setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build()).build();
            this.exoPlayer.setMediaItem(this.mediaItem);
            this.exoPlayer.addListener(this);
            // autoPlay comes from resetResumeState, the saved state, or onPause and onResume.
            this.exoPlayer.setPlayWhenReady(this.autoPlay);
            this.playerView.setPlayer(this.exoPlayer);

            // CastPlayer creation is guarded; when castContext is null or creation fails, playback
            // stays on the local player.
            try {
               this.castPlayer = new CastPlayer(this.castContext);
               this.castPlayer.addListener(this);
               this.castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                  // Moves playback to the receiver when a session starts, and back to the local
                  // player, if it still exists, when the session ends.
                  @Override
                  public void onCastSessionAvailable() {
                     Episode.this.switchPlayer(Episode.this.castPlayer);
                  }

                  @Override
                  public void onCastSessionUnavailable() {
                     if (Episode.this.exoPlayer != null) {
                        Episode.this.switchPlayer(Episode.this.exoPlayer);
                     }

                  }
               });
               this.castControlView.setPlayer(this.castPlayer);
            } catch (Throwable ex) {
               ex.printStackTrace();
            }

            String status = "isCastSessionAvailable: ";
            // Picks the cast player when a session already exists, so an episode opened during
            // casting goes straight to the receiver.
            boolean castAvailable = this.castPlayer != null && this.castPlayer.isCastSessionAvailable();
            status = status + castAvailable;
            this.switchPlayer(castAvailable ? this.castPlayer : this.exoPlayer);
         }

      }
   }

   /**
    * Maps the list index to seconds: 0, 5, 10, 15, 20 or 30, and 15 for any other index. Example:
    * index 4 gives 20 s, which becomes 20000 ms in the load control. The value is saved and the
    * players rebuilt so it takes effect; no new LoadTask runs, so the current stream is reused.
    */
   private void onBufferSelected(DialogInterface dialog, int which) {
      int buffer = 15;
      switch(which) {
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
      }

      AppConfig.getInstance().setBufferSeconds(this.getApplicationContext(), buffer);
      this.bufferButton.setText(String.valueOf(buffer));
      this.saveProgressAndRelease();
      this.preparePlayback();
   }

   /**
    * Shows the buffer choices; their order must match the index mapping in onBufferSelected.
    */
   public void changeBuffer(View view) {
      YoYo.with(Techniques.Wave).duration(500L).playOn(view);
      CharSequence[] items = new CharSequence[]{String.valueOf(0), String.valueOf(5), String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(AppConfig.getString(R.string.msg_change_buffer));
      alertDialog.setItems(items, (dialog, which) -> this.onBufferSelected(dialog, which));
      alertDialog.show();
   }

   /**
    * Lists the first five qualityOptions, so that array must hold at least five entries; the
    * picked index goes to onQualitySelected.
    */
   public void changeQuality(View view) {
      YoYo.with(Techniques.Wave).duration(500L).playOn(view);
      CharSequence[] items = new CharSequence[]{AppConfig.qualityOptions[0] + "p", AppConfig.qualityOptions[1] + "p", AppConfig.qualityOptions[2] + "p", AppConfig.qualityOptions[3] + "p", AppConfig.qualityOptions[4] + "p"};
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(AppConfig.getString(R.string.msg_change_quality));
      alertDialog.setItems(items, (dialog, which) -> this.onQualitySelected(dialog, which));
      alertDialog.show();
   }

   /**
    * Back (key code 4) closes the activity, but the event is still passed on. Keys go to the
    * control view of the active player first, then to the default handling.
    */
   @Override
   @SuppressLint({"RestrictedApi"})
   public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getKeyCode() == 4) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.finishAndRemoveTask();
         } else {
            this.finish();
         }
      }

      if (this.currentPlayer == this.exoPlayer) {
         return this.playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
      } else {
         return this.currentPlayer == this.castPlayer ? this.castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
      }
   }

   /**
    * Toggles the orientation lock. When unlocked, the current orientation becomes a sensor-locked
    * portrait or landscape; when locked, free sensor rotation returns. The mode is stored and
    * applied, and the hide timer restarts so the controls stay up for another hideDelayMs.
    */
   public void lockScreen(View view) {
      YoYo.with(Techniques.Wave).duration(500L).playOn(view);
      int mode = AppConfig.getInstance().getOrientation(this);
      if (mode != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && mode != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
         if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
         } else {
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
         }

         this.lockButton.setImageResource(R.drawable.lock_icon);
      } else {
         this.lockButton.setImageResource(R.drawable.unlock_icon);
         AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }

      try {
         this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      this.handler.removeCallbacks(this.hideRunnable);
      this.handler.postDelayed(this.hideRunnable, (long)this.hideDelayMs);
   }

   /**
    * Restores the series by name, the global cover and store paths, the ad flag and the episode
    * index written by onSaveInstanceState. Does nothing when there is no saved state.
    */
   public void restoreState(Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         if (this.anime == null) {
            this.anime = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
         }

         AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
         AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
         AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
         this.episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
      }

   }

   /**
    * Sets up the theme, the window, the source settings and swipe-to-close, then calls initViews
    * and loads the episode chosen from the saved state or the intent.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Intent intent = this.getIntent();
      String sphericalStereoMode = intent.getStringExtra("spherical_stereo_mode");
      if (sphericalStereoMode != null) {
         // The theme has to be set before super.onCreate so the window is built with it.
         this.setTheme(R.style.PlayerTheme_Spherical);
      }

      super.onCreate(savedInstanceState);
      AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
      // requestWindowFeature must run before setContentView, or Android throws.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Only when no source is set is it read from preferences, lowercased, and initialised.
      if (AppConfig.animeSource == null) {
         SharedPreferences settings = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
         String animeSource = settings.getString("ANIME-SOURCE", "").toLowerCase();
         AppConfig.initSource(this.getApplicationContext(), animeSource);
         AppConfig.animeSource = animeSource;
      }

      // Sets the preference file names, then drops tasks still queued on the shared executor from
      // earlier screens; the cast requires that executor to be a ThreadPoolExecutor.
      AppConfig.infoPrefsName = "AnimeVietInfo";
      AppConfig.prefsName = "AnimeViet_preferences";
      ((ThreadPoolExecutor)AppConfig.executor).getQueue().clear();
      this.setContentView(R.layout.act_episode);
      SlidrConfig.Builder builder = new SlidrConfig.Builder();
      builder.position(SlidrPosition.LEFT);
      builder.sensitivity(1.0F);
      builder.scrimColor(Color.BLACK);
      builder.scrimStartAlpha(0.8F);
      builder.scrimEndAlpha(0.0F);
      builder.velocityThreshold(2400.0F);
      builder.distanceThreshold(0.25F);
      builder.edge(true);
      builder.edgeSize(0.1F);
      SlidrConfig options = builder.build();
      // Swiping from the left edge slides the activity away and closes it, with the scrim fading
      // from 0.8 to 0.
      Slidr.attach(this, options);
      this.initViews(savedInstanceState);
      if (this.anime == null) {
         this.restoreState(savedInstanceState);
      }

      // Saved state wins over the intent, so a recreated activity returns to the episode it was
      // showing.
      this.episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);
      this.loadEpisode();
   }

   /**
    * Stops what could call back into the destroyed activity: the cast listener, a running task
    * (its result is dropped) and every pending handler message. Then it saves progress and
    * releases the players and the WebView.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.castContext != null) {
         this.castContext.removeCastStateListener(this.castStateListener);
      }

      if (this.loadTask != null) {
         this.loadTask.cancel(true);
      }

      if (this.handler != null) {
         this.handler.removeCallbacksAndMessages((Object)null);
      }

      this.saveProgressAndRelease();
      AppConfig.getInstance().destroyWebView(this.webView);
   }

   /**
    * A new episode was asked for while this activity exists. The current one is saved and
    * released, then anime is cleared so loadEpisode looks the series up by the new intent's
    * AnimeName.
    */
   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.saveProgressAndRelease();
      this.resetResumeState();
      this.setIntent(intent);
      this.anime = null;
      this.episodeIndex = intent.getIntExtra("iPosEpisode", 0);
      this.loadEpisode();
   }

   /**
    * Pauses local playback only; cast playback keeps running. With no local player yet, clearing
    * autoPlay keeps a player built later from starting on its own.
    */
   @Override
   public void onPause() {
      super.onPause();
      if (this.currentPlayer == this.exoPlayer) {
         if (this.currentPlayer != null) {
            this.currentPlayer.setPlayWhenReady(false);
         } else {
            this.autoPlay = false;
         }
      }

   }

   /**
    * Keeps the spinner in step with buffering, shows the controls when playback ends, and seeks to
    * the saved position the first time the player is ready.
    */
   @Override
   public void onPlaybackStateChanged(int state) {
      try {
         if (state == Player.STATE_ENDED) {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.showControls();
         }

         if (state == Player.STATE_BUFFERING) {
            this.progressBar.setVisibility(View.VISIBLE);
         }

         if (state == Player.STATE_READY) {
            this.progressBar.setVisibility(View.INVISIBLE);
            // Resume a little before the saved position
            if (this.episodeInfo.position > 0L) {
               // Example: a saved 95000 ms resumes at 85000 ms, while 4000 ms resumes at 4000 ms.
               // Zeroing the position afterwards stops later READY events from seeking again.
               if (this.episodeInfo.position > 10000L) {
                  this.currentPlayer.seekTo(0, this.episodeInfo.position - 10000L);
               } else {
                  this.currentPlayer.seekTo(0, this.episodeInfo.position);
               }

               this.episodeInfo.position = 0L;
            }
         }
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

   }

   /**
    * On the receiver, the error is shown and Close ends the session. Locally, another link is
    * tried while the stream index is below the number of sources; otherwise the web fallback is
    * tried once, the resume state is kept, and the controls are shown.
    */
   @Override
   public void onPlayerError(@NonNull PlaybackException ex) {
      if (this.currentPlayer == this.castPlayer) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Error");
         builder.setMessage(ex.getMessage());
         builder.setNegativeButton("Close", (dialog, which) -> this.endCastSessionOnErrorDismiss(dialog, which));
         builder.show();
      } else {
         // Try the next source unless the page host only offers a single one
         if (!AppConfig.containsAny(this.streamState.referer, AppConfig.blockedHosts, ";") && this.streamState.index < this.streamState.sources.size()) {
            // Release comes first so that preparePlayback, posted from the worker thread, builds
            // new players.
            this.saveProgressAndRelease();
            this.resetResumeState();
            (new Thread(this::loadNextSourceAndPrepare)).start();
         } else {
            this.progressBar.setVisibility(View.INVISIBLE);
            // Fall back to the web player
            if (!AppConfig.isNullOrEmpty(this.streamState.url) && this.streamState.interceptCount < 2) {
               this.streamState.useWebPlayer = true;
               this.preparePlayback();
            }

            this.saveResumeState();
            this.showControls();
         }
      }

   }

   /**
    * Reapplies immersive mode and the stored orientation. Local playback resumes ten seconds
    * before where it stopped, e.g. 65000 ms becomes 55000 ms, while 8000 ms stays. With no player,
    * autoPlay is set so one built later starts playing.
    */
   @Override
   public void onResume() {
      super.onResume();
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      try {
         if (this.currentPlayer == this.exoPlayer) {
            if (this.currentPlayer != null) {
               if (this.currentPlayer.getCurrentPosition() > 10000L) {
                  this.currentPlayer.seekTo(0, this.currentPlayer.getCurrentPosition() - 10000L);
               }

               this.currentPlayer.setPlayWhenReady(true);
            } else {
               this.autoPlay = true;
            }
         }

         this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Saves the keys read back by restoreState, initViews and onCreate. saveResumeState runs first,
    * so the bundle holds the live position rather than the last stored one.
    */
   @Override
   public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString("AnimeName", this.anime.title);
      outState.putString("COVER_PATH", AppConfig.coverPath);
      outState.putString("STORE_PATH", AppConfig.storePath);
      outState.putBoolean("DisableAds", AppConfig.adsRemoved);
      outState.putInt("iPosEpisode", this.episodeIndex);
      this.saveResumeState();
      outState.putBoolean("auto_play", this.autoPlay);
      outState.putLong("position", this.resumePosition);
   }

   /**
    * StyledPlayerView calls this when its own controller shows or hides, so the custom toolbar and
    * side buttons follow it.
    */
   @Override
   public void onVisibilityChange(int visibility) {
      if (visibility == View.VISIBLE) {
         this.showControls();
      } else {
         this.hideControls();
      }

   }

   /**
    * Resolves playable links for one episode off the main thread and hands them back to the
    * activity. The constructor copies the activity's state, doInBackground works on the copies,
    * and onPostExecute saves them and writes them back. A weak reference keeps a pending task from
    * holding a finished activity.
    */
   private static class LoadTask extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {
      private WeakReference<Episode> activityRef;
      private AnimeItem.EpisodeSources episodeInfo;
      private StreamInfo streamState;
      private AnimeItem anime;
      int episodeIndex;
      int sourceIndex;
      /**
       * Becomes false only while links from the sync server are in use, so onPostExecute does not
       * upload links the server already had.
       */
      boolean needsResolve = true;

      /**
       * Reads the activity's fields once; streamState is the same object as the activity's, not a
       * copy, so changes to it are seen by both.
       */
      private LoadTask(Episode episode) {
         this.activityRef = new WeakReference<>(episode);
         this.anime = this.activityRef.get().anime;
         this.episodeInfo = this.activityRef.get().episodeInfo;
         this.streamState = this.activityRef.get().streamState;
         this.episodeIndex = this.activityRef.get().episodeIndex;
         this.sourceIndex = this.activityRef.get().sourceIndex;
      }

      /**
       * Fetches links from the sync server when none are stored, then prefers a downloaded file.
       * Otherwise it drops every link if any one is dead, resolves fresh links from the episode
       * page, and picks a stream from them. With a local file and no known links it returns an
       * empty set.
       */
      @Override
      protected AnimeItem.EpisodeSources doInBackground(String... params) {
         if (this.episodeInfo == null || this.episodeInfo.links.size() == 0) {
            try {
               if (AppConfig.syncEnabled) {
                  String sAnime = AppConfig.encode(this.anime.title);
                  String sInfoItem = AppConfig.encode(this.anime.episodes.get(this.episodeIndex).title);
                  String sInfoLink = AppConfig.encode(this.anime.episodes.get(this.episodeIndex).url);
                  // The search URL is filled with the source name and the encoded series, episode
                  // title and episode URL, and fetched with a 20000 ms timeout.
                  String url = String.format(AppConfig.searchFormat, "AnimeViet", sAnime, sInfoItem, sInfoLink);
                  String data = AppConfig.fetchText(url, 20000);
                  if (data != null && !data.isEmpty()) {
                     AnimeItem.EpisodeSources episodeSpi = AnimeRepository.parseSources(data);
                     if (episodeSpi != null && episodeSpi.links.size() > 0) {
                        this.needsResolve = false;
                        this.episodeInfo = episodeSpi;
                     }
                  }
               }
            } catch (Throwable ex) {
               ex.printStackTrace();
            }
         }

         String filePath = this.anime.title + "/" + this.anime.episodes.get(this.episodeIndex).title + ".mp4";
         // A downloaded copy under the store path wins: its path becomes the stream URL and no
         // link checks run.
         this.streamState.url = AppConfig.findLocalFile(filePath, AppConfig.storePath);
         if (!AppConfig.isNullOrEmpty(this.streamState.url)) {
            return this.episodeInfo != null ? this.episodeInfo : new AnimeItem.EpisodeSources();
         } else {
            boolean isRemoved = false;
            if (this.episodeInfo != null && this.episodeInfo.links.size() > 0) {
               for(String urlX : this.episodeInfo.links) {
                  String cookie = "";
                  // A link written as cookie->url carries a cookie: the part before the arrow is
                  // sent as the cookie when checking the part after it.
                  if (urlX.contains("->")) {
                     String[] data = urlX.split("->");
                     urlX = data[1];
                     cookie = data[0];
                  }

                  if (!AppConfig.isLinkAlive(urlX, cookie)) {
                     isRemoved = true;
                     break;
                  }
               }

               // One dead link discards the whole set, so everything is resolved again below.
               if (isRemoved) {
                  this.episodeInfo.links.clear();
               }
            }

            if (this.episodeInfo == null || this.episodeInfo.links.size() == 0) {
               this.needsResolve = true;
               // The stored source, when present, is passed to the resolver along with the series
               // title, episode title and page URL; otherwise null is passed.
               if (this.anime.episodes.get(this.episodeIndex).sources.size() > this.sourceIndex) {
                  this.episodeInfo = CommonData.getInstance().resolveSources(this.anime.episodes.get(this.episodeIndex).sources.get(this.sourceIndex), this.anime.title, this.anime.episodes.get(this.episodeIndex).title, this.anime.episodes.get(this.episodeIndex).url);
               } else {
                  this.episodeInfo = CommonData.getInstance().resolveSources(null, this.anime.title, this.anime.episodes.get(this.episodeIndex).title, this.anime.episodes.get(this.episodeIndex).url);
               }
            }

            // Skipped when a local file has already set the URL.
            if (AppConfig.isNullOrEmpty(this.streamState.url) && this.episodeInfo != null) {
               this.streamState = AppConfig.getInstance().resolveStream(this.episodeInfo.links);
            }

            return this.episodeInfo;
         }
      }

      /**
       * Runs on the main thread, and only if the task was not cancelled. It merges the result into
       * episodeInfo, stores it at sourceIndex (appending when the list is shorter) and saves the
       * series. If the activity is still alive, it writes the state back and starts playback.
       */
      @Override
      protected void onPostExecute(AnimeItem.EpisodeSources result) {
         if (this.episodeInfo == null) {
            this.episodeInfo = result;
         } else {
            this.episodeInfo.links = result.links;
            this.episodeInfo.position = result.position;
            this.episodeInfo.extras = result.extras;
            this.episodeInfo.duration = result.duration;
         }

         AnimeItem animeSel = AnimeRepository.find(this.anime.title);
         if (animeSel == null) {
            animeSel = this.anime;
         }

         if (episodeIndex < animeSel.episodes.size()) {
            if (animeSel.episodes.get(this.episodeIndex).sources.size() > sourceIndex) {
               animeSel.episodes.get(episodeIndex).sources.set(sourceIndex, episodeInfo);
            } else {
               animeSel.episodes.get(episodeIndex).sources.add(episodeInfo);
            }

            AnimeRepository.save(animeSel);
            anime = animeSel;

            // Share freshly resolved links with the server cache
            if (this.needsResolve && AppConfig.syncEnabled && !result.links.isEmpty()) {
               // Example: series "Show" and episode "Show Ep 7" give " Ep 7". Each run of
               // characters other than digits, dot and comma becomes "_", so the name sent is
               // "_7".
               String name = this.anime.episodes.get(this.episodeIndex).title.replace(this.anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
               String jsonLink = AnimeRepository.serializeSources(this.episodeInfo);
               AppConfig.uploadSources("AnimeViet", this.anime.title, name, jsonLink);
            }
         }

         // With the activity gone, the results stay saved in the repository but nothing is played.
         if (this.activityRef.get() != null) {
            this.activityRef.get().anime = this.anime;
            this.activityRef.get().episodeInfo = this.episodeInfo;
            this.activityRef.get().streamState = this.streamState;
            this.activityRef.get().episodeIndex = this.episodeIndex;
            this.activityRef.get().sourceIndex = this.sourceIndex;
            this.activityRef.get().preparePlayback();
         }
      }

      /**
       * Runs on the main thread before the background work and clears the shared streamState, so
       * the activity and the task both start from an empty URL, an empty referer and cleared
       * flags.
       */
      @Override
      protected void onPreExecute() {
         this.streamState.url = "";
         this.streamState.referer = "";
         this.streamState.useWebPlayer = false;
         this.streamState.hasQualities = false;
      }
   }
}
