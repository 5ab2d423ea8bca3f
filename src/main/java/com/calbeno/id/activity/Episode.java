/*
 * Plays one episode of an anime series full screen, using a local ExoPlayer, a Cast receiver or an
 * embedded WebView player. loadEpisode updates the title, navigation buttons and saved watch
 * state, then starts SourceLoadTask. That task finds links remotely, on disk, in the cached
 * episode data or through ApiClient, resolves a StreamInfo and hands it back to updatePlayerState.
 * updatePlayerState either builds the web page player or creates both native players and lets
 * switchPlayer pick the one that matches the cast session. Playback errors move forward through
 * the resolved links and then fall back to the web player, whose first intercepted media request
 * goes back to the native player. saveAndReleasePlayers must run before a new stream is applied,
 * because updatePlayerState only builds players while activePlayer is null.
 */
package com.calbeno.id.activity;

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
import com.calbeno.id.common.ApiClient;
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
import app.settings.EpisodeAdapter2;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * The activity follows the controller's visibility through onVisibilityChange and both players'
 * events through Player.Listener; the same listener object is added to the ExoPlayer and to the
 * CastPlayer, so callbacks such as onPlayerError check activePlayer to tell them apart.
 */
public class Episode extends FragmentActivity implements
        StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Resolves the playable stream for one episode off the UI thread. The constructor snapshots
     * the activity's anime, sources, stream and indices, doInBackground works on those copies, and
     * onPostExecute writes them back through the weak reference, so a destroyed activity is not
     * kept alive. createSourceTask cancels any earlier task, and a cancelled AsyncTask skips
     * onPostExecute, so only the newest task updates the activity.
     */
    private static class SourceLoadTask extends AsyncTask<String, Void, EpisodeSources> {

        /**
         * Cleared when the links came from the remote store, so onPostExecute does not upload them
         * back; set again whenever links are fetched through ApiClient.
         */
        boolean shouldCacheSources = true;
        private WeakReference<Episode> activityRef;

        private int episodeIndex;
        private int sourceIndex;
        private EpisodeSources sources;
        private AnimeItem anime;
        private StreamInfo stream;

        @Override
        protected void onPreExecute() {
            // The task's stream is the same StreamInfo object the activity holds, so these resets
            // on the UI thread also clear what the activity sees until the task delivers its
            // result.
            stream.url = "";
            stream.referer = "";
            stream.useWebPlayer = false;
            stream.hasQualities = false;
        }

        @Override
        protected EpisodeSources doInBackground(String... sUrl) {
            // The remote lookup runs only when this source slot has no cached links, so links
            // resolved before are reused without a network call.
            if (sources == null || sources.links.size() == 0) {
                try {
                    // First, try to get sources stored remotely:
                    if (AppConfig.syncEnabled) {
                        String episTitleParam = AppConfig.encode(anime.title);
                        String episNumParam = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String episUrlParam = AppConfig.encode(anime.episodes.get(episodeIndex).url);
                        // The format receives the fixed source tag "AnimeIndo", then the encoded
                        // series title, episode title and episode page URL, in that order; a null
                        // or empty reply leaves sources unchanged.
                        String surl = String.format(AppConfig.searchFormat, "AnimeIndo", episTitleParam, episNumParam, episUrlParam);
                        String json = AppConfig.fetchText(surl, 20000);
                        if (json != null && !json.isEmpty()) {
                            EpisodeSources savedBSE = AnimeRepository.parseSources(json);
                            // Only a non-empty remote list replaces the current one, and taking it
                            // turns off re-uploading because the store already holds these links.
                            if (savedBSE != null && savedBSE.links.size() > 0) {
                                shouldCacheSources = false;
                                sources = savedBSE;
                            }
                        }
                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            // A downloaded copy is looked for at "<series title>/<episode title>.mp4" under
            // AppConfig.storePath.
            String localPath = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            stream.url = AppConfig.findLocalFile(localPath, AppConfig.storePath);
            // When a local file is found its path is already in stream.url and the method returns
            // at once, skipping link checks and resolution; a new empty EpisodeSources is returned
            // if none were cached, so onPostExecute always gets an object on this path.
            if (!AppConfig.isNullOrEmpty(stream.url)) {
                return sources != null ? sources : new EpisodeSources();
            }
            if (sources != null && sources.links.size() > 0) {
                boolean needsReload = false;
                // A link may carry its own referer as "R->U"; it is then checked as U with referer
                // R, while a link without the arrow is checked with an empty referer. One dead
                // link marks the whole list as stale and stops the loop.
                for (String i : sources.links) {
                    String referer = "";
                    if (i.contains("->")) {
                        String[] arr = i.split("->");
                        i = arr[1];
                        referer = arr[0];
                    }
                    if (!AppConfig.isLinkAlive(i, referer)) {
                        needsReload = true;
                        break;
                    }
                }
                if (needsReload){
                    // Emptying the list sends execution into the ApiClient step below, which
                    // fetches a fresh set of links.
                    sources.links.clear();
                }
            }
            if (sources == null || sources.links.size() == 0) {
                shouldCacheSources = true;
                // Second, try to get sources grabbed by one of available sources:
                ApiClient api = ApiClient.getInstance();
                // When the episode already has an entry for sourceIndex, that entry is passed to
                // fetchSources; otherwise null is passed together with the series title, episode
                // title and episode URL.
                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    EpisodeSources savedBSE = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
                    sources = api.fetchSources(savedBSE, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    sources = api.fetchSources(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }
            // Skipped when a local file path was found; resolveStream chooses a stream from the
            // links, and its return value replaces the task's stream reference that onPostExecute
            // hands back to the activity.
            if (AppConfig.isNullOrEmpty(stream.url) && sources != null) {
                stream = AppConfig.getInstance().resolveStream(sources.links);
            }
            return sources;
        }

        @Override
        protected void onPostExecute(EpisodeSources result) {
            // On every return path above, result is the same object as sources, except for the
            // empty EpisodeSources returned for a local file while sources was null; that case is
            // adopted by this branch.
            if (sources == null) {
                sources = result;
            }
            else {
                sources.links = result.links;
                sources.position = result.position;
                sources.extras = result.extras;
                sources.duration = result.duration;
            }
            // Prefers the repository copy of the series so that data saved for other episodes
            // since the snapshot was taken is not overwritten by the task's older copy.
            AnimeItem localAnim = AnimeRepository.find(anime.title);
            if (localAnim == null) {
                localAnim = anime;
            }
            if (episodeIndex < localAnim.episodes.size()) {
                // The entry at sourceIndex is replaced when it exists and appended otherwise; for
                // example, with sourceIndex 0 and an empty list, add puts the sources at position
                // 0.
                if (localAnim.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    localAnim.episodes.get(episodeIndex).sources.set(sourceIndex, sources);
                } else {
                    localAnim.episodes.get(episodeIndex).sources.add(sources);
                }
                AnimeRepository.save(localAnim);
                anime = localAnim;
                // share the downloaded links:
                if (shouldCacheSources && AppConfig.syncEnabled && !result.links.isEmpty()) {
                    // Builds the episode number key: the series title is removed, then every run
                    // of characters other than digits, dots and commas becomes one underscore. For
                    // series "Foo" and episode "Foo Episode 12", removal gives " Episode 12",
                    // which becomes "_12".
                    String numPart = anime.episodes.get(episodeIndex).title.replace(
                            anime.title, "").replaceAll("[^\\d.,]+", "_")
                            .replaceAll("_+", "_").trim();
                    String json = AnimeRepository.serializeSources(sources);
                    AppConfig.uploadSources("AnimeIndo", anime.title, numPart, json);
                }
            }
            // If the activity is still reachable, the task's results become its state and
            // updatePlayerState starts web or native playback with them.
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().currentSources = sources;
                activityRef.get().stream = stream;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().updatePlayerState();
            }
        }

        /**
         * The activity must be alive when the task is built, since every field is read through the
         * new reference right away.
         */
        private SourceLoadTask(Episode activity) {
            activityRef = new WeakReference<>(activity);
            anime = activityRef.get().anime;
            sources = activityRef.get().currentSources;
            stream = activityRef.get().stream;
            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }
    }

    /**
     * autoPlay and resumePosition carry play state across player switches, releases and
     * configuration changes; switchPlayer falls back to them when no usable player state exists,
     * and onSaveInstanceState stores them.
     */
    private boolean autoPlay = false;
    private long resumePosition = 0;
    /**
     * The newest loader, kept so that a new request or onDestroy can cancel it.
     */
    private SourceLoadTask sourceTask;

    private ProgressBar progressBar;
    private StyledPlayerView playerView;
    private StyledPlayerControlView castControlView;
    /**
     * Whichever of exoPlayer or castPlayer drives playback, or null after saveAndReleasePlayers;
     * updatePlayerState builds new players only while this is null.
     */
    private Player activePlayer;
    private MediaRouteButton castButton;
    private ImageButton backButton, lockButton, nextButton, prevButton;

    private Button bufferButton, qualityButton, episodeButton;
    private TextView titleView;
    private LinearLayout toolbar;

    /**
     * Delay passed to Handler.postDelayed before the overlay hides itself, so 10000 means ten
     * seconds.
     */
    private int controlsHideDelay = 10000;

    /**
     * Sources for the current episode and source slot; besides the links it carries the saved
     * position and duration that onPlaybackStateChanged resumes from.
     */
    private EpisodeSources currentSources;

    private CastContext castContext;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance that bindViews
     * added.
     */
    private final CastStateListener castStateListener = state -> onCastStateChanged(state);
    private CastPlayer castPlayer;
    private SimpleExoPlayer exoPlayer;

    private MediaItem mediaItem;
    /**
     * Starts from the item selected elsewhere in the app; loadEpisode and restoreState look the
     * series up by name when this is null.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    private Handler handler = new Handler();
    private boolean controlsVisible = false;
    private int episodeIndex = 0;
    /**
     * Index into each episode's sources list; nothing in this class sets it to anything but 0.
     */
    private int sourceIndex = 0;
    private String mimeType;
    private StreamInfo stream = new StreamInfo();
    private MyWebView webPlayerView;

    /**
     * Posted by loadEpisode and lockScreen after controlsHideDelay; lockScreen removes it first so
     * the delay starts over.
     */
    private Runnable hideControlsTask = () -> {
        hideControls();
    };
    /**
     * Calls back into scheduleAdRefresh, which posts this task again, forming a repeating timer
     * until ads are removed or onDestroy clears the handler.
     */
    private Runnable refreshAdsTask = () -> {
        refreshAds();
    };

    /**
     * id indexes AppConfig.qualityOptions in the order changeQuality lists them. The players are
     * released before a fresh SourceLoadTask resolves the stream again, so updatePlayerState can
     * build new players for the new result.
     */
    private void onQualitySelected(DialogInterface dialog, int id) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[id];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String value = AppConfig.selectedQuality + "p";
        qualityButton.setText(value);
        saveAndReleasePlayers();
        createSourceTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * No devices dims and disables the button, devices without a connection enable it, and every
     * other state (connecting or connected) pauses local playback so it does not keep playing next
     * to the receiver.
     */
    private void onCastStateChanged(int castState) {
        if (castState == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        }
        else if (castState == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        }
        else {
            if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha(1);
            castButton.setEnabled(true);
        }
    }

    /**
     * On Lollipop and newer, finishAndRemoveTask also drops the task from the recent apps list;
     * older versions only finish the activity.
     */
    private void onBackClick(View backbutton) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            this.finish();
        }
    }

    /**
     * The previous button raises episodeIndex: the counter reads (size - index)/size, so index 0
     * is the highest-numbered episode and larger indices are earlier ones.
     */
    private void onPrevClick(View button) {
        playNextEpisode();
    }

    /**
     * The next button lowers the index toward 0, the newest episode.
     */
    private void onNextClick(View button) {
        playPreviousEpisode();
    }

    private void onEpisodeButtonClick(View button) {
        showEpisodeList();
    }

    private void onRootClick(View rootView) {
        if (!controlsVisible) {
            showControls();
        }
        else {
            hideControlsNow();
        }
    }

    /**
     * Only ACTION_DOWN toggles, so one tap toggles once; returning false leaves the event to the
     * WebView, so the embedded page still receives touches.
     */
    private boolean onWebTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsVisible) {
                showControls();
            } else {
                hideControlsNow();
            }
        }
        return false;
    }

    /**
     * The tapped position is used directly as episodeIndex, which matches the adapter
     * showEpisodeList builds from the same episode list; the dialog closes even if loading throws.
     */
    private void onEpisodeSelected(AlertDialog dlg, View view, int pos) {
        try {
            saveAndReleasePlayers();
            resetResumeState();
            episodeIndex = pos;
            loadEpisode();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        dlg.dismiss();
    }

    /**
     * Runs on a worker thread started by loadEpisode when auto-clean is on. It deletes the
     * downloaded file of every watched episode except the one now open, measures the series folder
     * and resets those episodes' progress, byte counts and cached sources. It then saves the
     * series with the new size label. The open episode is matched by case-insensitive title, so
     * episodes with the same title are kept too.
     */
    private void cleanupCache() {
        try {
            for (Episode2 ep : anime.episodes) {
                if (!ep.watched) continue;
                if (ep.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                String path = AppConfig.storePath + "/" + anime.title + "/" + ep.fileName + ".mp4";
                // The whole path, storePath included, loses every character outside word
                // characters, the Cyrillic letters а-я and А-Я, digits, underscore, slash, dot and
                // hyphen. For example, "Foo: Bar?/Ep 1.mp4" becomes "FooBar/Ep1.mp4", because
                // spaces are dropped as well.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File f = new File(path);
                try {
                    FileUtils.delete(f);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            String sizeLabel = "";
            String path = AppConfig.storePath + "/" + anime.title;
            try {
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File f = new File(path);
                // A missing folder counts as zero bytes, and any failure leaves the label empty.
                sizeLabel = FileUtils.formatSize(f.exists() ? FileUtils.getSize(f) : 0L);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            AnimeItem cachedAnime = anime;
            AppConfig.getInstance().updateItem(cachedAnime);
            anime = cachedAnime;
            // This pass skips the same episodes as the deletion loop, so only episodes whose files
            // were deleted lose their progress, byte counts and sources.
            for (Episode2 ep : anime.episodes) {
                if (!ep.watched) continue;
                if (ep.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                ep.progress = 0;
                ep.downloadedBytes = 0;
                ep.sources.clear();
            }
            anime.cacheSize = sizeLabel;
            AnimeRepository.save(anime);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void hideControls() {
        hideControlsNow();
    }

    private void refreshAds() {
        scheduleAdRefresh();
    }

    /**
     * Ends the cast session, stops the receiver and returns playback to the local player when one
     * exists.
     */
    private void onCastDialogClosed(DialogInterface dialog, int id) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) {
            castPlayer.stop(true);
        }
        if (exoPlayer != null) {
            switchPlayer(exoPlayer);
        }
    }

    /**
     * Loads a URL onto the cast receiver, starting at position. The MIME type follows ExoPlayer's
     * guess from the URL: DASH, SmoothStreaming and HLS get their manifest types, and everything
     * else is sent as MP4. The media route dialog is then opened so a device can be picked. Any
     * failure opens an error dialog whose Close button leaves the cast session.
     */
    private void playUrl (String url, long position) {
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

            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(titleView.getText())
                    .setAlbumTitle(anime.title)
                    .build();

            // Build the media item.
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(metadata)
                    .setMimeType(mimeType);

            // Subtitles are attached only when the stream has a subtitle URL; the lower-cased
            // AppConfig.animeSource is passed as the subtitle language.
            if (!AppConfig.isNullOrEmpty(stream.subtitleUrl)) mediaItemBuilder.setSubtitles(Collections.singletonList(
                    new MediaItem.Subtitle(Uri.parse(stream.subtitleUrl),
                            stream.subtitleMimeType, AppConfig.animeSource.toLowerCase(),
                            C.SELECTION_FLAG_DEFAULT)));

            mediaItem = mediaItemBuilder.build();
            castPlayer.setMediaItem(mediaItem, position);
            progressBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();
        }
        catch (Throwable ex) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Error");
            ad.setMessage(ex.getMessage());
            ad.setNegativeButton("Close",
                (dialog, whichButton) -> {
                    onCastDialogClosed(dialog, whichButton);
                });
            ad.show();
        }
    }

    /**
     * Same steps as onCastDialogClosed, reached from the dialog that onPlayerError shows for
     * errors on the cast player.
     */
    private void onCastErrorDismissed(DialogInterface dialog, int id) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null) {
            castPlayer.stop(true);
        }
        if (exoPlayer != null) {
            switchPlayer(exoPlayer);
        }
    }

    /**
     * Runs on a worker thread started by onPlayerError; it resolves the link after the current
     * stream.index (a failure on index 1 tries index 2), then moves to the UI thread because
     * updatePlayerState changes views.
     */
    private void loadNextStream() {
        stream = AppConfig.getInstance().resolveStreamAt(currentSources.links, stream.index + 1);
        runOnUiThread(() -> {
            updatePlayerState();
        });
    }

    /**
     * stream.url is read before posting, so playUrl gets the URL current at this call even if
     * stream changes before the UI thread runs.
     */
    private void playCurrentUrl(long position) {
        String url = stream.url;
        runOnUiThread(() -> {
            playUrl(url, position);
        });
    }

    /**
     * The series is read from the repository so the list shows the saved watched flags, falling
     * back to the in-memory item. The current index is highlighted and scrolled into view, and
     * each tap goes to onEpisodeSelected together with the dialog so it can close itself.
     */
    private void showEpisodeList() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_episodes, null);
        dialogBuilder.setView(dialogView);
        TextView txtName = dialogView.findViewById(R.id.txtAnime);
        RecyclerView epList = dialogView.findViewById(R.id.lstDetail);
        txtName.setText(anime.title);
        AnimeItem cachedAnime = AnimeRepository.find(anime.title);
        if (cachedAnime == null) {
            cachedAnime = anime;
        }
        EpisodeAdapter2 adapter = new EpisodeAdapter2(this, cachedAnime, episodeIndex);
        adapter.hasHeader = false;
        epList.setAdapter(adapter);
        epList.setLayoutManager(new LinearLayoutManager(this));
        epList.addItemDecoration(new DividerDecoration(this, 0));
        epList.addItemDecoration(new SpacingDecoration(2));
        epList.smoothScrollToPosition(episodeIndex);
        AlertDialog alertDialog = dialogBuilder.create();
        epList.addOnItemTouchListener(new ItemClickListener(this,
                (view, position) -> onEpisodeSelected(alertDialog, view, position)));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Removing the pending callback first keeps a single refresh scheduled, even though
     * loadEpisode calls this on every episode change.
     */
    private void scheduleAdRefresh() {
        if (AppConfig.adsRemoved) return;
        handler.removeCallbacks(refreshAdsTask);
        AppConfig.getInstance().showAd(this);
        handler.postDelayed(refreshAdsTask, AppConfig.adInterval);
    }

    /**
     * Cancelling with interruption stops a loader still running for an earlier episode or quality,
     * and its onPostExecute will no longer overwrite newer state.
     */
    private SourceLoadTask createSourceTask() {
        if (sourceTask != null) sourceTask.cancel(true);
        sourceTask = new SourceLoadTask(this);
        return sourceTask;
    }

    /**
     * Prepares the screen for anime.episodes[episodeIndex] and starts source loading. Button
     * states are reset and then disabled at either end of the list. The title shown is the episode
     * title trimmed against the series title. The episode is marked watched, optional cleanup runs
     * in the background, and the last opened episode is stored per series. Controls are shown and
     * set to hide after controlsHideDelay.
     */
    private void loadEpisode () {
        if (anime == null) {
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        }
        scheduleAdRefresh();
        prevButton.setEnabled(true);
        prevButton.setAlpha(1.0f);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);

        // Index 0 is the newest episode, so it has no next; the last index is the oldest, so it
        // has no previous.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
        if (episodeIndex >= anime.episodes.size() - 1) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // With L as the localized episode word: series "Foo (TV)" and episode "Foo (TV) Episode 3"
        // first lose the full title. The second replace removes the title without its bracketed
        // part, "Foo ", when the episode repeats only that. The greedy ".*L" then drops everything
        // before the last L, used as a regex. Five characters or fewer, such as "3", become "L 3".
        String epNo= anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim();
        epNo = epNo.replace(anime.title.replaceAll("\\(.*\\)", ""), "").trim();
        String lang = AppConfig.getString(R.string.value_episode_num);
        epNo = epNo.replaceAll(".*" + lang, lang);
        if (epNo.length() <= 5)
        epNo = lang + " " + epNo;

        titleView.setText(epNo);
        AppConfig.getInstance().onEpisodeOpened(this);

        AnimeItem cachedAnime = AnimeRepository.find(anime.title);
        if (cachedAnime == null) {
            cachedAnime = anime;
        }
        // The saved sources for this slot are used when they exist, so the task can reuse resolved
        // links and the saved position; null makes the task fetch links.
        if (cachedAnime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            currentSources = cachedAnime.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else {
            currentSources = null;
        }
        cachedAnime.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(cachedAnime);
        // anime is pointed at the repository copy first, because cleanupCache reads and saves
        // anime from its own thread.
        if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
            anime = cachedAnime;
            new Thread(() -> {
                cleanupCache();
            }).start();
        }
        // Stores the last opened episode title under the series title in "AnimeIndoInfo", the same
        // name that onCreate sets as AppConfig.infoPrefsName.
        SharedPreferences prefs = getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();
        // Counts from the oldest episode: with 12 episodes, index 0 shows "12/12" and index 11
        // shows "1/12".
        episodeButton.setText((anime.episodes.size() - episodeIndex) + "/" + anime.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // The episode URL is passed as the task parameter, but doInBackground works only from the
        // snapshot the constructor took.
        createSourceTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
        showControls();
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    /**
     * Each episode change releases the current players and resets resume state, so the new episode
     * starts from its own saved position and not from the old episode's.
     */
    private void playPreviousEpisode() {
        if (episodeIndex > 0) {
            saveAndReleasePlayers();
            resetResumeState();
            episodeIndex--;
            loadEpisode();
        }
    }

    private void playNextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            saveAndReleasePlayers();
            resetResumeState();
            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Writes duration and position into currentSources and the repository and keeps the resume
     * state, then tears down both players. The save step is wrapped, so a missing player or
     * sources entry only prints the error and the release still runs. Listeners are removed before
     * release so released players no longer call back into this activity. Setting activePlayer to
     * null lets updatePlayerState build new players.
     */
    private void saveAndReleasePlayers() {
        try {
            currentSources.duration = activePlayer.getDuration();
            // Negative positions are clamped to 0.
            currentSources.position = Math.max(0, activePlayer.getContentPosition());
            AnimeItem cachedAnime = AnimeRepository.find(anime.title);
            if (cachedAnime==null) {
                cachedAnime = anime;
            }
            if (episodeIndex < cachedAnime.episodes.size()) {
                cachedAnime.episodes.get(episodeIndex).watched = true;
                cachedAnime.episodes.get(episodeIndex).duration = AppConfig.formatDuration(currentSources.duration);
                cachedAnime.episodes.get(episodeIndex).sources.set(sourceIndex, currentSources);
                AnimeRepository.save(cachedAnime);
            }
            saveResumePosition();
        } catch (Throwable ex) {
            ex.printStackTrace();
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
            castPlayer = null;
        }
        activePlayer = null;
    }

    /**
     * A cast player with an empty timeline has no media loaded, so the URL is sent to the receiver
     * through playCurrentUrl on a worker thread; otherwise the active player seeks and takes the
     * play or pause state.
     */
    private void seekOrRetry(int window, long resumePosition, boolean autoPlay) {
        if (activePlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> {
                playCurrentUrl(resumePosition);
            }).start();
        } else {
            activePlayer.seekTo(window, resumePosition);
            activePlayer.setPlayWhenReady(autoPlay);
        }
    }

    /**
     * A position of C.TIME_UNSET together with autoPlay true makes the next player start playing
     * from its default position.
     */
    private void resetResumeState() {
        autoPlay = true;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Moves playback between the local and cast players. Views are swapped first. The outgoing
     * player's position, play state and window are then kept unless it had ended, in which case
     * the stored fields and window 0 are used. The old player is stopped before the new one
     * becomes active. The local player is prepared and seeked, and seekOrRetry then applies seek
     * and play state for either player. Passing the already active player does nothing.
     */
    private void switchPlayer(Player newPlayer) {
        if (activePlayer == newPlayer) {
            return;
        }
        // View management.
        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else /* newPlayer == castPlayer */ {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // Player state management.
        long resumePosition = this.resumePosition;
        boolean autoPlay = this.autoPlay;
        int windowIndex;
        if (activePlayer != null) {
            // Save state from the active player.
            int playbackState = activePlayer.getPlaybackState();
            if (playbackState != Player.STATE_ENDED) {
                resumePosition = activePlayer.getCurrentPosition();
                autoPlay = activePlayer.getPlayWhenReady();
                windowIndex = activePlayer.getCurrentWindowIndex();
            } else {
                windowIndex = 0;
            }
            activePlayer.stop();
        } else {
            windowIndex = 0;
        }
        activePlayer = newPlayer;
        // Media queue management.
        if (activePlayer == exoPlayer) {
            boolean shouldSeek = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (shouldSeek) {
                exoPlayer.seekTo(windowIndex, resumePosition);
            }
        }
        if (windowIndex != C.INDEX_UNSET) {
            seekOrRetry(windowIndex, resumePosition, autoPlay);
        }
    }

    /**
     * Every HTTP request ExoPlayer makes carries the stream's referer and a user agent that
     * AppConfig picks for the URL, and redirects between http and https are followed; the default
     * factory also opens non-HTTP URIs such as local file paths.
     */
    @NonNull
    private DefaultDataSourceFactory createDataSourceFactory() {
        Map<String, String> requestProps = new HashMap<>();
        requestProps.put("Referer", stream.referer);
        requestProps.put("User-Agent", AppConfig.getUserAgent(stream.url));
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setDefaultRequestProperties(requestProps);
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(
                /* context= */ this, httpDataSourceFactory);
        return factory;
    }

    /**
     * The immersive flags are set on every call. The slide animations run only when the controls
     * are hidden: the toolbar moves to just below the status bar and the side buttons return to
     * their place.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (!controlsVisible) {
            ObjectAnimator.ofFloat(toolbar, "translationY", AppConfig.getStatusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(castButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(bufferButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(qualityButton, "translationX", 0).setDuration(500).start();
            controlsVisible = true;
        }
    }

    /**
     * Slides the toolbar up by its own height plus the status bar, and each side button right by
     * its own width, so they end fully off screen.
     */
    private void hideControlsNow() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (controlsVisible) {
            ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight() - AppConfig.getStatusBarHeight(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth()).setDuration(500).start();
            controlsVisible = false;
        }
    }

    /**
     * Shows the stream in the WebView. URLs containing .mp4, .m3u8, .flv or rtmp: are wrapped in a
     * video.js player that starts on load, and anything else is loaded in a full-size iframe. The
     * page uses the referer as its base URL. The WebView client then waits for the first media
     * request and hands that URL back to the native player.
     */
    private void loadWebPlayer()
    {
        int type = Util.inferContentType(stream.url);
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

        // containsAny splits the pattern list on ";". The same test guards the video element
        // below, so the video.js assets are added exactly when that element is written.
        if (AppConfig.containsAny(stream.url, ".mp4;.m3u8;.flv;rtmp:",";")) {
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

        if (AppConfig.containsAny(stream.url, ".mp4;.m3u8;.flv;rtmp:",";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // The URL is HTML-escaped, so quotes or ampersands in it cannot break out of the
            // attribute.
            html += "    <source src=\"" + TextUtils.htmlEncode(stream.url) + "\" type=\"" + mimeType + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        }
        else {
            html += "<iframe src=\"" + TextUtils.htmlEncode(stream.url) + "\" ";
            html += "height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }
        html += "</body></html>";
        // Loading with the referer as base URL gives relative URLs and outgoing requests that
        // origin.
        webPlayerView.loadDataWithBaseURL(stream.referer, html, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        // Starting at 2 makes the first media request raise the count to 3, the only value that
        // triggers a handoff; later requests push it past 3 and are ignored. onPlayerError reads
        // the same counter: 2 or more means the web player was already tried.
        stream.interceptCount = 2;
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            // Returning true on both variants keeps the WebView on the generated page instead of
            // following navigations.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Requests to the analytics host and requests without a media extension pass
                // through unchanged. This callback runs off the UI thread, so the handoff is
                // posted with runOnUiThread.
                if (url.contains("google-analytics.com")) return super.shouldInterceptRequest(view, url);
                if (!AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) return super.shouldInterceptRequest(view, url);
                stream.interceptCount++;
                if (stream.interceptCount == 3) {
                    AppConfig.recordUrl(url);
                    runOnUiThread(()->{
                        handleUrl(url);
                    });
                }
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webview, WebResourceRequest req) {
                String url = req.getUrl().toString();
                if (url.contains("google-analytics.com")) return super.shouldInterceptRequest(webview, req);
                if (!AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) return super.shouldInterceptRequest(webview, req);
                stream.interceptCount++;
                if (stream.interceptCount == 3) {
                    AppConfig.recordUrl(url);
                    runOnUiThread(()->{
                        handleRequest(req);
                    });
                }
                return super.shouldInterceptRequest(webview, req);
            }

            // Blanks and hides the WebView, makes the captured media URL the stream and rebuilds
            // the native players; the referer and the other stream fields are kept.
            private void handleRequest(WebResourceRequest request) {
                webPlayerView.setVisibility(View.GONE);
                webPlayerView.loadUrl("about:blank");
                stream.url = request.getUrl().toString();
                stream.useWebPlayer = false;
                saveAndReleasePlayers();
                updatePlayerState();
            }

            // Same handoff as handleRequest, for URLs reported by the string callback.
            private void handleUrl(String url) {
                webPlayerView.setVisibility(View.GONE);
                webPlayerView.loadUrl("about:blank");
                stream.url = url;
                stream.useWebPlayer = false;
                saveAndReleasePlayers();
                updatePlayerState();
            }

        });
        // The spinner is hidden as soon as the page is handed over, since loading inside the page
        // is not tracked.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(Bundle savedInstanceState) {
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

        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        // Setting up cast button:
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        // If no shared CastContext can be obtained, the button stays disabled and castContext
        // stays null; the catch in updatePlayerState then covers the CastPlayer creation.
        try {
            castContext = CastContext.getSharedInstance(this);
            int castState = castContext.getCastState();
            if (castState != CastState.NO_DEVICES_AVAILABLE) {
                castButton.setAlpha(0.8f);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha(0.3f);
                castButton.setEnabled(false);
            }
            castContext.addCastStateListener(castStateListener);
        }
        catch (RuntimeException ex) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
            ex.printStackTrace();
        }

        // The back icon is tinted with the theme's menuColor attribute so it matches the current
        // theme.
        Drawable marQueeIcon = getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        marQueeIcon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(marQueeIcon);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(backbutton -> {
            onBackClick(backbutton);
        });

        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        // Quality stays disabled until updatePlayerState finds that the stream offers several
        // qualities.
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);
        // The icon shows locked when the stored orientation is one of the two sensor-locked modes.
        int lockMode = AppConfig.getInstance().getOrientation(this);
        if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }
        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(button -> {
            onPrevClick(button);
        });
        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(button -> {
            onNextClick(button);
        });
        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(button -> {
            onEpisodeButtonClick(button);
        });
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();
        castControlView = findViewById(R.id.cast_player_view);
        // Uses the resume state written by onSaveInstanceState; without it playback starts
        // automatically from the default position.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            resetResumeState();
        }
        View root = findViewById(R.id.root);
        root.setOnClickListener(rootView -> {
            onRootClick(rootView);
        });
        webPlayerView = findViewById(R.id.webPlayerView);
        webPlayerView.setBackgroundColor(0);
        WebSettings webSettings = webPlayerView.getSettings();
        // JavaScript is needed for the video.js script, and
        // setMediaPlaybackRequiresUserGesture(false) further down lets its player.play() start
        // without a tap.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are allowed on Lollipop and newer for pages
            // that combine http and https parts or hosts.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView,true);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(new FullscreenChromeClient(
                (FrameLayout) findViewById(R.id.videoLayout),
                webPlayerView
        ));
        webPlayerView.setOnTouchListener((view, event) -> onWebTouch(view, event));
        // Starts on a transparent blank page, so the WebView shows nothing until loadWebPlayer
        // writes the player page.
        loadBlankPage();
    }

    /**
     * Only acts while a player exists; otherwise the fields keep their earlier values.
     */
    private void saveResumePosition() {
        if (activePlayer != null) {
            autoPlay = activePlayer.getPlayWhenReady();
            resumePosition = Math.max(0, activePlayer.getContentPosition());
        }
    }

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
        webPlayerView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Applies the resolved stream to the screen. With useWebPlayer the native views are hidden and
     * loadWebPlayer takes over. Otherwise the quality button follows stream.hasQualities. If no
     * player is active, a new ExoPlayer and CastPlayer are built and the one matching the cast
     * session becomes active; if a player is already active, only the quality button changes.
     */
    private void updatePlayerState() {
        if (stream.useWebPlayer) {
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadWebPlayer();
            return;
        }
        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);
        if (stream.hasQualities) {
            qualityButton.setAlpha(1.0f);
            qualityButton.setEnabled(true);
            qualityButton.setText(AppConfig.selectedQuality + "p");
        } else {
            qualityButton.setAlpha(0.3f);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }
        if (activePlayer == null) {
            if (currentSources == null) {
                // When the task left no sources, the saved entry at sourceIndex is used.
                currentSources = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
            }
            // Without a resolved URL, the referer itself is played.
            if (AppConfig.isNullOrEmpty(stream.url)) stream.url = stream.referer;

            if (!AppConfig.isNullOrEmpty(stream.subtitleUrl)) {
                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(stream.subtitleUrl),
                        stream.subtitleMimeType, AppConfig.animeSource.toLowerCase(),
                        C.SELECTION_FLAG_DEFAULT);
                mediaItem = new MediaItem.Builder()
                        .setUri(stream.url)
                        .setSubtitles(Collections.singletonList(subtitle))
                        .build();
            }
            else {
                mediaItem = MediaItem.fromUri(stream.url);
            }

            // The chosen buffer becomes bufferForPlaybackMs: with 15 selected, ExoPlayer waits for
            // 15000 ms of media before it starts, and the other three limits keep ExoPlayer's
            // defaults.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(createDataSourceFactory()))
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                    .build();
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            exoPlayer.setPlayWhenReady(autoPlay);
            playerView.setPlayer(exoPlayer);
            // If creating the CastPlayer throws, for example without a CastContext, the error is
            // printed and the code continues with the local player.
            try {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);
                castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                    // A session that starts moves playback to the receiver, and a session that
                    // ends moves it back to the local player.
                    @Override
                    public void onCastSessionAvailable() {
                        switchPlayer(castPlayer);
                    }

                    @Override
                    public void onCastSessionUnavailable() {
                        if (exoPlayer != null) switchPlayer(exoPlayer);
                    }
                });
                castControlView.setPlayer(castPlayer);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            boolean isCastSessionAvailable = castPlayer!=null? castPlayer.isCastSessionAvailable() : false;
            String msg = "isCastSessionAvailable: "+isCastSessionAvailable;
            // With no cast session, or no CastPlayer, the local player becomes active and the
            // saved resume state is applied.
            switchPlayer(isCastSessionAvailable ? castPlayer : exoPlayer);
        }
    }

    /**
     * id follows the list in changeBuffer: 0 to 5 map to 0, 5, 10, 15, 20 and 30 seconds, and any
     * other id keeps 15. The players are released and rebuilt so the new buffer applies at once.
     */
    private void onBufferSelected(DialogInterface dialog, int id) {
        int buffer = 15;
        switch (id) {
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
        saveAndReleasePlayers();
        updatePlayerState();
    }

    /**
     * The tapped view gets a wave animation, and the chosen entry goes to onBufferSelected with
     * its list index.
     */
    public void changeBuffer(View buffer) {
        YoYo.with(Techniques.Wave).duration(500).playOn(buffer);
        CharSequence[] values = new CharSequence[] {
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30)
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        ad.setItems(values, (dialog, whichButton) -> { onBufferSelected(dialog, whichButton); });
        ad.show();
    }

    /**
     * Lists the first five qualityOptions entries with a "p" suffix; the index of the chosen entry
     * goes to onQualitySelected.
     */
    public void changeQuality(View quality) {
        YoYo.with(Techniques.Wave).duration(500).playOn(quality);
        CharSequence[] values = new CharSequence[] {
                AppConfig.qualityOptions[0] + "p",
                AppConfig.qualityOptions[1] + "p",
                AppConfig.qualityOptions[2] + "p",
                AppConfig.qualityOptions[3] + "p",
                AppConfig.qualityOptions[4] + "p"
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(AppConfig.getString(R.string.msg_change_quality));
        ad.setItems(values, (dialog, whichButton) -> {
            onQualitySelected(dialog, whichButton);
        });
        ad.show();
    }

    // Activity input
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the activity, and the event still goes on to the dispatch below.
        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                this.finish();
            }
        }
        // Keys reach the active player's view first so its controls react, then the default
        // handling.
        if (activePlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else if (activePlayer == castPlayer) {
            return castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Switches between free sensor rotation and locking to the current orientation, stores the
     * choice and applies it. The hide timer is restarted so the controls stay visible for the full
     * delay after the tap.
     */
    public void lockScreen(View button) {
        YoYo.with(Techniques.Wave).duration(500).playOn(button);
        int lockMode = AppConfig.getInstance().getOrientation(this);
        if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            else {
                AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.lock_icon);
        }
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, controlsHideDelay);
    }

    /**
     * onCreate calls it only while anime is null. It loads the series by name and restores the
     * AppConfig paths, the ad flag and the episode index, using the keys onSaveInstanceState
     * writes.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null) {
                String animeName = savedInstanceState.getString("AnimeName");
                anime = AnimeRepository.find(animeName);
            }
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent thisIntent = getIntent();
        // The spherical theme is set before super.onCreate, so views are inflated with it.
        if(thisIntent.getStringExtra("spherical_stereo_mode") != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When AppConfig has no source yet, the name stored under "ANIME-SOURCE" in "RootInfo" is
        // lower-cased and used to initialise it.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String sourceName = prefs.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), sourceName);
            AppConfig.animeSource = sourceName;
        }
        // Sets the preference file names AppConfig uses, then empties the shared executor's queue
        // so tasks queued elsewhere and not yet started do not run ahead of this screen's source
        // task.
        AppConfig.infoPrefsName = "AnimeIndoInfo";
        AppConfig.prefsName = "AnimeIndo_preferences";
        ((ThreadPoolExecutor)AppConfig.executor).getQueue().clear();

        setContentView(R.layout.act_episode);

        // Swiping from the left 10% edge closes the activity; the black scrim fades from 0.8 alpha
        // to 0 as it slides.
        OverlayOptions.OptionsBuilder optionsBuilder = new OverlayOptions.OptionsBuilder();
        optionsBuilder.setPosition(SlidrPosition.LEFT);
        optionsBuilder.setSensitivity(1);
        optionsBuilder.setScrimColor(Color.BLACK);
        optionsBuilder.setScrimStartAlpha(0.8f);
        optionsBuilder.setScrimEndAlpha(0);
        optionsBuilder.setVelocityThreshold(2400);
        optionsBuilder.setDistanceThreshold(0.25f);
        optionsBuilder.setEdgeOnly(true);
        optionsBuilder.setEdgeSize(0.1f);
        Slidr.attach(this, optionsBuilder.build().toSlidrConfig());

        bindViews(savedInstanceState);
        if (anime == null) {
            restoreState(savedInstanceState);
        }
        // Saved state wins over the intent for the episode index.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : thisIntent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed, the loader cancelled and all handler callbacks cleared, which
        // stops the ad and hide timers. Progress is then saved, the players released and the
        // WebView destroyed.
        if (castContext != null) castContext.removeCastStateListener(castStateListener);
        if (sourceTask != null) {
            sourceTask.cancel(true);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        saveAndReleasePlayers();
        AppConfig.getInstance().destroyWebView(webPlayerView);
    }

    /**
     * Reuses the open activity for a new request: players are released and state reset, and anime
     * is cleared so loadEpisode looks the series up by the new intent's "AnimeName".
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        saveAndReleasePlayers();
        resetResumeState();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Only local playback is paused, so a cast session keeps playing. When no player exists both
     * fields are null, and autoPlay false makes the next player start paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (activePlayer == exoPlayer) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
            else {
                autoPlay = false;
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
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
                if (currentSources.position > 0) {
                    if (currentSources.position > 10000) {
                        // resume 10 seconds before the saved position:
                        activePlayer.seekTo(0, currentSources.position - 10000);
                    } else {
                        activePlayer.seekTo(0, currentSources.position);
                    }
                    currentSources.position = 0;
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        if (activePlayer == castPlayer) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Error");
            ad.setMessage(e.getMessage());
            ad.setNegativeButton("Close",
                 (dialog, whichButton) -> {
                     onCastErrorDismissed(dialog, whichButton);
                });
            ad.show();
            return;
        }
        if (AppConfig.containsAny(stream.referer, AppConfig.blockedHosts, ";")
            || stream.index >= stream.sources.size())
        {
            progressBar.setVisibility(View.INVISIBLE);
            // loadWebPlayer sets interceptCount to 2, so the web player is tried at most once per
            // stream; after that only the resume position is kept and the controls are shown.
            if (!AppConfig.isNullOrEmpty(stream.url) && stream.interceptCount < 2) {
                // try again using embedded player:
                stream.useWebPlayer = true;
                updatePlayerState();
            }
            saveResumePosition();
            showControls();
            return;
        }
        saveAndReleasePlayers();
        resetResumeState();
        new Thread(()->{
            loadNextStream();
        }).start();
    }

    @Override
    public void onResume() {
        // The system UI is hidden again. Local playback rewinds ten seconds when it is past 10000
        // ms, then resumes; without a player, autoPlay true makes the next one start playing. The
        // stored orientation is applied as well.
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            if (activePlayer == exoPlayer) {
                if (exoPlayer != null) {
                    if (exoPlayer.getCurrentPosition() > 10000) {
                        // rewind 10 seconds:
                        exoPlayer.seekTo(0, exoPlayer.getCurrentPosition() - 10000);
                    }
                    exoPlayer.setPlayWhenReady(true);
                }
                else {
                    autoPlay = true;
                }
            }
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        saveResumePosition();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", resumePosition);
    }

    @Override
    public void onVisibilityChange(int v) {
        if (v == View.VISIBLE) {
            showControls();
        } else {
            hideControlsNow();
        }
    }

}
