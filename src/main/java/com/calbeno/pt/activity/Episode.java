/*
 * Plays one episode of a series chosen elsewhere. Playback goes through ExoPlayer on the device,
 * through a Cast session, or through an embedded web page as a fallback. loadEpisode sets up the
 * header and navigation buttons and starts a LoadEpisodeTask, which resolves the sources in the
 * background; its onPostExecute copies the series, source and StreamInfo back into the activity
 * and calls preparePlayer. A new native player is only built while currentPlayer is null, which is
 * why savePlaybackState, which stores progress and releases both players, precedes reloads. Watch
 * progress and fetched sources are written back through AnimeRepository as they change.
 */
package com.calbeno.pt.activity;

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
import app.settings.AnimeItem.Episode2;
import app.settings.AnimeItem.EpisodeSources;
import app.settings.EpisodeListAdapter;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

/**
 * Serves as the player control view's visibility listener, so the custom toolbar follows the
 * built-in controller. It is also the Player listener for both the local and the cast player.
 */
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    /**
     * Taken from the selection made before this activity starts; when it is null, loadEpisode or
     * restoreState look the series up by title.
     */
    private AnimeItem anime = AppConfig.selectedItem;
    /**
     * The source entry of the current episode at sourceIndex; savePlaybackState writes the
     * position and duration into it, and the load task replaces it with the source it loaded.
     */
    private EpisodeSources currentSource;

    /**
     * Whether the next player starts playing once ready; resetResumeState sets it true,
     * captureState copies it from the player, and it survives recreation under the key auto_play.
     */
    private boolean autoPlay = false;
    /**
     * Position handed to switchPlayer when no running player supplies one; the C.TIME_UNSET set by
     * resetResumeState makes the first seek go to the default start.
     */
    private long resumePosition = 0;

    /**
     * Created in the constructor, so it posts to the thread that constructs the activity, the main
     * thread; it drives the control hiding and the repeating ad schedule.
     */
    private Handler handler;
    /**
     * Milliseconds before the toolbar and side buttons hide again, here 10 seconds.
     */
    private int hideDelay = 10000;

    private CastContext castContext;
    /**
     * Kept as a field because each method reference creates a new instance, and onDestroy must
     * remove the same listener that was added.
     */
    private final CastStateListener castStateListener = this::onCastStateChanged;
    private CastPlayer castPlayer;
    /**
     * Either exoPlayer or castPlayer while a stream is prepared, and null after savePlaybackState;
     * onPause, onResume and dispatchKeyEvent branch on which one it is.
     */
    private Player currentPlayer;
    private SimpleExoPlayer exoPlayer;
    private MediaItem mediaItem;

    private MediaRouteButton castButton;
    private ImageButton lockButton;
    private Button bufferButton;

    private Button qualityButton;

    /**
     * Most recent loader; newLoadTask cancels the previous one before replacing it.
     */
    private LoadEpisodeTask loadTask;

    private StyledPlayerView playerView;
    /**
     * Posted with hideDelay after an episode loads or the orientation lock changes.
     */
    private final Runnable hideControlsRunnable = this::hideControlsDelayed;
    private TextView episodeNameView;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private Button episodeButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private LinearLayout toolbar;
    private StyledPlayerControlView castControlView;
    /**
     * Last MIME type inferred from the stream URL by loadMedia or loadWebPlayer.
     */
    private String mimeType;
    /**
     * Resolved stream for the current episode: URL, referer, subtitle, link index, and the flags
     * choosing web or native playback. LoadEpisodeTask works on this same object and may replace
     * it with a newly resolved one.
     */
    private StreamInfo playbackState;
    private MyWebView webView;
    /**
     * Runs scheduleHide, which reposts this same runnable, so once started it repeats every
     * AppConfig.adInterval until its callbacks are removed.
     */
    private final Runnable autoHideRunnable = this::scheduleAutoHide;

    public Episode()
    {
        handler = new Handler();
        playbackState = new StreamInfo();
    }

    /**
     * Stores the quality at the tapped dialog index; for example, index 2 picks
     * AppConfig.qualityOptions[2]. It then releases the players and starts a new load of the same
     * episode page so that the stream is resolved again.
     */
    private void onQualitySelected(DialogInterface dialog, int which)
    {
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);

        qualityButton.setText(AppConfig.selectedQuality + "p");

        savePlaybackState();
        newLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    /**
     * The cast button is dimmed to 0.3 and disabled when no receiver is found, and shown at 0.8
     * when devices exist but none is connected. In any other state, such as connecting or
     * connected, local playback is paused and the button is fully opaque.
     */
    private void onCastStateChanged(int state)
    {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha((float) 0.3);
            castButton.setEnabled(false);
        } else if (state == CastState.NOT_CONNECTED) {
            castButton.setAlpha((float) 0.8);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);

            castButton.setAlpha((float) 1);
            castButton.setEnabled(true);
        }
    }


    /**
     * On API 21 and later finishAndRemoveTask also removes the task from the recent list; older
     * versions only finish.
     */
    private void onBackClicked(View v)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else
            finish();
    }

    private void onNextClicked(View v)
    {
        nextEpisode();
    }

    private void onPrevClicked(View v)
    {
        previousEpisode();
    }

    private void onEpisodeListClicked(View v)
    {
        showEpisodeList();
    }

    /**
     * Tapping the root view toggles the toolbar and side buttons according to controlsVisible.
     */
    private void onRootClicked(View view)
    {
        if (!controlsVisible) {
            showControls();
        }
        else {
            hideControls();
        }
    }

    /**
     * Toggles the controls on each finger-down over the web player and returns false, so the
     * WebView still receives the touch.
     */
    private boolean onTouchToggle(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsVisible) {
                showControls();
            } else {
                hideControls();
            }
        }
        return false;
    }

    /**
     * The tapped list position is used directly as the new episode index. Any failure while
     * switching is printed, and the dialog is still dismissed.
     */
    private void onEpisodeSelected(AlertDialog dlg, View rVw, int position)
    {
        try
        {
            // The old episode's position is saved and the players released before the index
            // changes, because savePlaybackState writes into the entry at episodeIndex.
            savePlaybackState();

            // The chosen episode starts playing from its default position.
            resetResumeState();

            episodeIndex = position;
            loadEpisode();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        dlg.dismiss();
    }

    private void hideControlsDelayed()
    {
        hideControls();
    }

    private void scheduleAutoHide()
    {
        scheduleHide();
    }

    /**
     * Builds a media item carrying cover art, episode name and series title for the cast receiver.
     * It loads the item into castPlayer at fromPosition and opens the cast button's route dialog.
     * Any failure shows the message, and Close ends the session and returns to the local player.
     */
    private void loadMedia(String streamUrl, long fromPosition)
    {
        try
        {
            // Util.inferContentType judges by the URL's extension, so a URL without a recognised
            // DASH, SmoothStreaming or HLS extension ends up in the MP4 case.
            @C.ContentType int tipoConterudo = Util.inferContentType(streamUrl);

            // Each stream type gets its own MIME type, and anything else is treated as MP4.
            switch (tipoConterudo) {
                case C.TYPE_DASH:
                    mimeType = "application/dash+xml";
                    break;
                case C.TYPE_SS:
                    mimeType = MimeTypes.APPLICATION_SS;
                    break;
                case C.TYPE_HLS:
                    mimeType = MimeTypes.APPLICATION_M3U8;
                    break;
                default:
                    mimeType = MimeTypes.VIDEO_MP4;
            }

            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(streamUrl)
                    .setMediaMetadata(metadata)
                    .setMimeType(mimeType);

            // The subtitle track is labelled with the lowercased source name and selected by
            // default.
            if (!AppConfig.isNullOrEmpty(playbackState.subtitleUrl)) {
                builder.setSubtitles(
                        Collections.singletonList(
                                new MediaItem.Subtitle(
                                        Uri.parse(playbackState.subtitleUrl),
                                        playbackState.subtitleMimeType,
                                        AppConfig.animeSource.toLowerCase(),
                                        C.SELECTION_FLAG_DEFAULT)
                        )
                );
            }

            mediaItem = builder.build();

            // fromPosition comes from restorePosition, so a cast started partway through an
            // episode continues where local playback was.
            castPlayer.setMediaItem(mediaItem, fromPosition);

            progressBar.setVisibility(View.INVISIBLE);
            castButton.showDialog();

        } catch (Throwable ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(ex.getMessage());
            builder.setNegativeButton("Close", this::endCastSession);
            builder.show();
        }
    }

    /**
     * Close handler of the load error dialog. It ends the cast session and stops the receiver,
     * stops and resets the cast player, and switches back to the local player if one still exists.
     */
    private void endCastSession(DialogInterface dlg, int param)
    {
        castContext.getSessionManager().endCurrentSession(true);

        if (castPlayer != null)
            castPlayer.stop(true);

        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }


    /**
     * Same steps as endCastSession, used by onPlayerError when the cast player reports an error.
     */
    private void endCastSessionOnError(DialogInterface dlg, int param)
    {
        castContext.getSessionManager().endCurrentSession(true);

        if (castPlayer != null)
            castPlayer.stop(true);

        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }


    /**
     * Moves to the next link of currentSource rather than to another episode: resolveStreamAt
     * picks the stream at index + 1, and preparePlayer then runs on the UI thread. onPlayerError
     * calls this on a background thread after the players have been released.
     */
    private void loadNextEpisode()
    {
        playbackState = AppConfig.getInstance().resolveStreamAt(
                currentSource.links, playbackState.index + 1
        );

        runOnUiThread(() -> {
            preparePlayer();
        });
    }


    /**
     * Reads the URL on the calling thread and loads it into the cast player on the UI thread,
     * because restorePosition invokes this from a new thread.
     */
    private void loadCastMedia(final long fromPosition)
    {
        String streamUrl = playbackState.url;
        runOnUiThread(() -> {
            loadMedia(streamUrl, fromPosition);
        });
    }



    /**
     * Shows the episode list in a dialog, scrolled to the playing episode. It uses the copy stored
     * in AnimeRepository when one exists, otherwise the current series. Items are not selectable
     * in the adapter; a tap goes to onEpisodeSelected together with the dialog to close.
     */
    private void showEpisodeList()
    {
        AlertDialog.Builder aDlg = new AlertDialog.Builder(this);
        View cView = getLayoutInflater().inflate(R.layout.list_episodes, null);

        aDlg.setView(cView);

        TextView animeName = cView.findViewById(R.id.txtAnime);
        RecyclerView lst = cView.findViewById(R.id.lstDetail);

        animeName.setText(anime.title);

        AnimeItem pAnime = AnimeRepository.find(anime.title);
        if (pAnime == null)
            pAnime = anime;

        EpisodeListAdapter mrd = new EpisodeListAdapter(this, pAnime, episodeIndex);
        mrd.selectable = false;

        lst.setAdapter(mrd);
        lst.setLayoutManager(new LinearLayoutManager(this));

        lst.addItemDecoration(new DividerDecoration(this, 0));
        lst.addItemDecoration(new SpacingDecoration(2));

        lst.smoothScrollToPosition(episodeIndex);

        // The dialog is created before the touch listener is added so that the listener can
        // capture it and dismiss it.
        AlertDialog mDlg = aDlg.create();

        lst.addOnItemTouchListener(new ItemClickListener(
                this,
                (view, position) -> onEpisodeSelected(mDlg, view, position)));

        mDlg.setCanceledOnTouchOutside(true);
        mDlg.show();
    }


    /**
     * Index into anime.episodes, where index 0 is shown as the highest episode number: with 12
     * episodes, index 0 shows 12/12 and index 11 shows 1/12.
     */
    private int episodeIndex = 0;
    /**
     * Which entry of the episode's sources list is used; it starts at 0, and the task only writes
     * back the value it copied.
     */
    private int sourceIndex = 0;


    /**
     * Shows an ad and then reposts itself after AppConfig.adInterval milliseconds, so one call
     * starts a repeating cycle. Removing any pending run first keeps only one cycle queued. It
     * returns at once when ads are removed.
     */
    private void scheduleHide()
    {
        if (AppConfig.adsRemoved)
            return;

        handler.removeCallbacks(autoHideRunnable);

        AppConfig.getInstance().showAd(this);

        handler.postDelayed(autoHideRunnable,
                AppConfig.adInterval);
    }


    /**
     * A cancelled AsyncTask does not run onPostExecute, so only the newest task can push its
     * result into the activity and start a player.
     */
    private LoadEpisodeTask newLoadTask()
    {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadEpisodeTask(this);
        return loadTask;
    }

    /**
     * Prepares the screen for episodeIndex and starts loading it. It enables the navigation
     * buttons, builds the display name, marks the episode watched and saves it, records it as last
     * opened, and optionally cleans the cache. It then runs a LoadEpisodeTask and shows the
     * controls for hideDelay. anime must have an entry at episodeIndex.
     */
    private void loadEpisode()
    {
        // After onNewIntent clears the series, it is looked up by the intent's AnimeName extra.
        if (anime == null)
            anime = AnimeRepository.find(
                    getIntent().getStringExtra("AnimeName"));

        scheduleHide();

        prevButton.setEnabled(true);
        prevButton.setAlpha(1f);

        nextButton.setEnabled(true);
        nextButton.setAlpha(1f);

        // Index 0 is the newest episode, so nextButton, which lowers the index through
        // onPrevClicked, is disabled there. The last index is the oldest episode, so prevButton is
        // disabled there.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }

        if (episodeIndex >= anime.episodes.size() - 1) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }
        progressBar.setVisibility(View.VISIBLE);

        // The display name drops the series title, then everything before the last occurrence of
        // the episode label string. If what remains has five characters or fewer, such as a bare
        // "12", the label is put in front. So "Show Name - <label> 12" becomes "<label> 12".
        String epName = anime.episodes.get(episodeIndex).title
                .replace(anime.title, "").trim();
        epName = epName
                .replaceAll(".*" + AppConfig.getString(R.string.value_episode_num),
                        AppConfig.getString(R.string.value_episode_num)).trim();
        if (epName.length() <= 5)
            epName = AppConfig.getString(R.string.value_episode_num) + " " + epName;
        episodeNameView.setText(epName);

        AppConfig.getInstance().onEpisodeOpened(this);

        AnimeItem pAnime = AnimeRepository.find(anime.title);
        if (pAnime == null)
            pAnime = anime;

        // When the episode has no source at sourceIndex yet, currentSource becomes null and the
        // task fetches one.
        if (pAnime.episodes.get(episodeIndex).sources.size() > sourceIndex)
            currentSource = pAnime.episodes.get(episodeIndex).sources.get(sourceIndex);
        else
            currentSource = null;

        pAnime.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(pAnime);

        anime = pAnime;
        // Cache cleanup runs on its own thread, reading anime and episodeIndex from there and
        // applying its model changes on the UI thread.
        if (AppConfig.getInstance().isAutoCleanEnabled(this))
            new Thread(this::cleanupCache).start();

        // Remembers the last opened episode title for each series title in the AnimeBrasilInfo
        // preferences.
        SharedPreferences.Editor ed = getSharedPreferences(
                "AnimeBrasilInfo", Context.MODE_PRIVATE).edit();
        ed.putString(anime.title, anime.episodes.get(episodeIndex).title);
        ed.apply();

        // The shown number counts from the end of the list; for example, index 3 of 10 shows 7/10.
        int nEpIdx = (anime.episodes.size() - episodeIndex);
        episodeButton.setText(nEpIdx + "/" + anime.episodes.size());

        progressBar.setVisibility(View.VISIBLE);
        newLoadTask().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);

        showControls();
        // Hides the controls just shown after hideDelay milliseconds.
        handler.postDelayed(hideControlsRunnable, hideDelay);
    }

    /**
     * Lowers the index toward the newest episode; this is wired to nextButton.
     */
    private void previousEpisode()
    {
        if (episodeIndex > 0) {
            savePlaybackState();

            resetResumeState();

            episodeIndex--;
            loadEpisode();
        }
    }

    /**
     * Raises the index toward older episodes; this is wired to prevButton. The state is saved and
     * the resume state reset before the index changes, as in onEpisodeSelected.
     */
    private void nextEpisode()
    {
        if (episodeIndex < anime.episodes.size()) {
            savePlaybackState();

            resetResumeState();

            episodeIndex++;
            loadEpisode();
        }
    }

    /**
     * Runs on its own thread. It deletes the downloaded files of watched episodes other than the
     * current one, records the remaining cache size, and, on the UI thread, clears the stored
     * sources of those same episodes so they are fetched again.
     */
    private void cleanupCache()
    {
        String cachSize = "";

        try
        {
            for (Episode2 ep : anime.episodes) {
                if (!ep.watched)
                    continue;
                // The playing episode is matched by title, ignoring case, and its file is kept.
                if (ep.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))
                    continue;
                String cachFile = AppConfig.storePath + "/" +
                        anime.title + "/" + ep.title + ".mp4";
                // Characters other than word characters, Cyrillic letters, digits, "_", "/", "."
                // and "-" are removed, spaces included. A downloaded file is only found when its
                // path matches this filtered form.
                cachFile = cachFile.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File fcacheDir = new File(cachFile);

                try {
                    FileUtils.delete(fcacheDir);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // Size of the whole series folder after deletion, formatted for display; it stays an
            // empty string when measuring throws.
            String cachFile = AppConfig.storePath + "/" +
                    anime.title;

            try {
                cachFile = cachFile.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File fcacheDir = new File(cachFile);
                long cs = 0;
                if (fcacheDir.exists())
                    cs = FileUtils.getSize(fcacheDir);
                cachSize = FileUtils.formatSize(cs);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            final String cachSizeUi = cachSize;
            // The model changes happen on the UI thread, where the activity reads and saves anime.
            runOnUiThread(() -> {
                try {
                    AppConfig.getInstance().updateItem(anime);

                    for (Episode2 ep : anime.episodes) {
                        if (!ep.watched)
                            continue;
                        if (ep.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title))
                            continue;

                        ep.progress = 0;
                        ep.downloadedBytes = 0;
                        ep.sources.clear();
                    }

                    anime.cacheSize = cachSizeUi;

                    AnimeRepository.save(anime);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Copies the current player's duration and content position, clamped at 0, into currentSource
     * and into the stored series entry, then captures the play state. Errors, such as no player or
     * no source, are printed and skipped. Afterwards it releases the local and cast players and
     * sets currentPlayer to null, which preparePlayer needs in order to build a fresh player.
     */
    private void savePlaybackState()
    {
        try
        {
            currentSource.duration = currentPlayer.getDuration();
            currentSource.position = Math.max(0, currentPlayer.getContentPosition());

            AnimeItem pAnime = AnimeRepository.find(anime.title);
            if (pAnime == null)
                pAnime = anime;

            if (episodeIndex < pAnime.episodes.size()) {
                pAnime.episodes.get(episodeIndex).watched = true;
                pAnime.episodes.get(episodeIndex).duration = AppConfig.formatDuration(currentSource.duration);
                // Replaces the source at sourceIndex, so the next load resumes from this position
                // through onPlaybackStateChanged.
                pAnime.episodes.get(episodeIndex).sources.set(sourceIndex, currentSource);
                AnimeRepository.save(pAnime);
            }

            captureState();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (exoPlayer != null) {
            // The view is detached before release so that it no longer holds the released player.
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
     * An empty cast timeline means nothing is loaded on the receiver yet, so the media is loaded
     * there starting at positionMs. Otherwise the player only seeks and applies the play flag.
     */
    private void restorePosition(final int windowIndex, final long positionMs, final boolean playWhenRead)
    {
        if (currentPlayer == castPlayer && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> loadCastMedia(positionMs)).start();
        } else {
            currentPlayer.seekTo(windowIndex, positionMs);
            currentPlayer.setPlayWhenReady(playWhenRead);
        }
    }


    /**
     * Used before loading a different episode: play as soon as ready, starting from the default
     * position.
     */
    private void resetResumeState()
    {
        autoPlay = true;
        resumePosition = C.TIME_UNSET;
    }


    /**
     * Moves playback between the local and cast players. It shows the matching view, takes the
     * position, play flag and window from the old player unless it ended, and stops it. It then
     * prepares the local player or loads the receiver. For example, switching to cast 5 minutes
     * into local playback passes 300000 ms on. It returns at once if newPlayer is already current.
     */
    private void switchPlayer(Player newPlayer)
    {
        if (currentPlayer == newPlayer) {
            return;
        }

        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else {
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // Defaults used when there is no previous player, as on the first prepare after
        // savePlaybackState.
        long positionMs = resumePosition;
        boolean playWhenRead = autoPlay;

        int windowIndex = 0;

        if (currentPlayer != null) {

            if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                positionMs = currentPlayer.getCurrentPosition();
                playWhenRead = currentPlayer.getPlayWhenReady();
                windowIndex = currentPlayer.getCurrentWindowIndex();
            }

            currentPlayer.stop();
        }

        currentPlayer = newPlayer;

        if (currentPlayer == exoPlayer) {
            // windowIndex is 0 unless a previous player supplied one, so the local player is
            // prepared and seeked to positionMs; a positionMs of C.TIME_UNSET means its default
            // start.
            boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (haveResumePosition) {
                exoPlayer.seekTo(windowIndex, positionMs);
            }
        }

        if (windowIndex != C.INDEX_UNSET)
            restorePosition(windowIndex, positionMs, playWhenRead);
    }


    /**
     * Every HTTP request of the local player carries the stream's referer and the user agent
     * AppConfig picks for its URL, and redirects between http and https are followed.
     */
    @NonNull
    private DefaultDataSourceFactory buildDataSourceFactory()
    {
        Map<String, String> hdrs = new HashMap<>();
        hdrs.put("Referer", playbackState.referer);
        hdrs.put("User-Agent", AppConfig.getUserAgent(playbackState.url));

        HttpDataSource.Factory dtSrcFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        dtSrcFactory.setDefaultRequestProperties(hdrs);

        return new DefaultDataSourceFactory(this, dtSrcFactory);
    }

    /**
     * Tracks whether the toolbar and side buttons are in their shown position; the show and hide
     * animations only run when this changes.
     */
    private boolean controlsVisible = false;

    /**
     * Slides the toolbar to just below the status bar and the side buttons back to offset 0 over
     * 500 ms. The immersive flags are reapplied on every call, even when nothing is animated.
     */
    private void showControls()
    {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        if (!controlsVisible) {

            ObjectAnimator.ofFloat(toolbar,
                    "translationY", new float[]{ AppConfig.getStatusBarHeight(this) })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(castButton,
                    "translationX", new float[]{ 0 })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(lockButton,
                    "translationX", new float[]{ 0 })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(bufferButton,
                    "translationX", new float[]{ 0 })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(qualityButton,
                    "translationX", new float[]{ 0 })
                    .setDuration(500)
                    .start();

            controlsVisible = true;
        }
    }

    /**
     * Slides the toolbar up by its height plus the status bar height, and moves each side button
     * right by its own width; a 48 px button moves 48 px.
     */
    private void hideControls()
    {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        if (controlsVisible) {

            ObjectAnimator.ofFloat(toolbar,
                    "translationY", new float[]{ -toolbar.getHeight() - AppConfig.getStatusBarHeight(this) })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(castButton,
                    "translationX", new float[]{ castButton.getWidth() })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(lockButton,
                    "translationX", new float[]{ lockButton.getWidth() })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(bufferButton,
                    "translationX", new float[]{ bufferButton.getWidth() })
                    .setDuration(500)
                    .start();

            ObjectAnimator.ofFloat(qualityButton,
                    "translationX", new float[]{ qualityButton.getWidth() })
                    .setDuration(500)
                    .start();

            controlsVisible = false;
        }
    }

    /**
     * Plays the stream in the WebView instead of the native player. URLs containing .mp4, .m3u8,
     * .flv or rtmp: get a page with a video.js player that starts at once; any other URL is
     * embedded in a full-size iframe. The URL is HTML-escaped before it goes into the src
     * attribute.
     */
    private void loadWebPlayer() {

        @C.ContentType int tipoConterudo = Util.inferContentType(playbackState.url);

        // Each stream type gets its own MIME type, and anything else is treated as MP4.
        switch (tipoConterudo) {
            case C.TYPE_DASH:
                mimeType = "application/dash+xml";
                break;
            case C.TYPE_SS:
                mimeType = MimeTypes.APPLICATION_SS;
                break;
            case C.TYPE_HLS:
                mimeType = MimeTypes.APPLICATION_M3U8;
                break;
            default:
                mimeType = MimeTypes.VIDEO_MP4;
        }

        String srcAttr = TextUtils.htmlEncode(playbackState.url);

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

        if (AppConfig.containsAny(playbackState.url, ".mp4;.m3u8;.flv;rtmp:", ";"))
        {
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

        if (AppConfig.containsAny(playbackState.url, ".mp4;.m3u8;.flv;rtmp:", ";"))
        {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            html += "    <source src=\"" + srcAttr + "\" type=\"" + mimeType + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        }
        else {
            html += "<iframe src=\"" + srcAttr + "\" height=\"100%\" width=\"100%\" " +
                    "webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" " +
                    "allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }

        html += "</body></html>";

        // The referer is the page's base URL, so relative links in the generated page resolve
        // against it.
        webView.loadDataWithBaseURL(playbackState.referer, html, "text/html", "UTF-8", "");
        webView.setVisibility(View.VISIBLE);

        // Starting at 2 means the first matching media request raises it to 3 and is handed over,
        // while later ones pass through. A value of 2 or more also keeps onPlayerError from
        // falling back to the web player again.
        playbackState.interceptCount = 2;

        // The first intercepted media request is handed over to the native player.
        webView.setWebViewClient(new MyWebViewClient() {

            // On API 21 and later, each page request whose URL contains .mp4, .m3u8 or .flv and
            // not the analytics host is counted; the one that brings the count to 3 is recorded
            // and becomes the native stream. WebView calls this off the UI thread, so the view and
            // player work is posted there. The request itself still proceeds.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              final WebResourceRequest request)
            {
                String uUrl = request.getUrl().toString();

                if (!uUrl.contains("google-analytics.com") &&
                        AppConfig.containsAny(uUrl, ".mp4;.m3u8;.flv", ";")) {

                    playbackState.interceptCount++;

                    if (playbackState.interceptCount == 3)
                    {
                        AppConfig.recordUrl(uUrl);

                        runOnUiThread(() -> {
                            webView.setVisibility(View.GONE);
                            // Loading a blank page unloads the embedded player before native
                            // playback starts.
                            webView.loadUrl("about:blank");

                            playbackState.url = request
                                    .getUrl()
                                    .toString();

                            playbackState.useWebPlayer = false;

                            // Releases any player and clears currentPlayer so that preparePlayer
                            // builds a native one for the captured URL.
                            savePlaybackState();
                            preparePlayer();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }


            // Same counting and hand-over for the URL-only form of the callback.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              final String uUrl)
            {

                if (!uUrl.contains("google-analytics.com") &&
                        AppConfig.containsAny(uUrl, ".mp4;.m3u8;.flv", ";")) {

                    playbackState.interceptCount++;

                    if (playbackState.interceptCount == 3)
                    {
                        AppConfig.recordUrl(uUrl);

                        runOnUiThread(() -> {
                            webView.setVisibility(View.GONE);
                            webView.loadUrl("about:blank");

                            playbackState.url = uUrl;
                            playbackState.useWebPlayer = false;

                            savePlaybackState();
                            preparePlayer();
                        });
                    }
                }

                return super.shouldInterceptRequest(view, uUrl);
            }


            // Returning true keeps the WebView on the generated page for every navigation request.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading (WebView view,
                                                     WebResourceRequest request)
            {
                return true;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String uUrl) {

                return true;
            }
        });

        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Finds the views and sets up the cast button state, the back icon tint, the buffer, quality
     * and orientation-lock buttons, the player views, the resume state and the WebView settings.
     * It must run after setContentView and before loadEpisode, which uses these views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Bundle savedInstanceState)
    {
        toolbar = findViewById(R.id.layoutToolbar);

        castButton = findViewById(R.id.btnCast);
        lockButton = findViewById(R.id.btnLock);
        bufferButton = findViewById(R.id.btnBuffer);
        qualityButton = findViewById(R.id.btnQuality);

        episodeNameView = findViewById(R.id.txtEpisodeName);
        backButton = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        episodeButton = findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);

        // The buffer and quality buttons start hidden; preparePlayer enables the quality button
        // only when the stream reports qualities.
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, castButton);

        try {

            // If getting the shared cast context throws, the cast button stays dimmed and disabled
            // and castContext stays null.
            castContext = CastContext.getSharedInstance(this);

            if (castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE)
            {
                castButton.setAlpha((float) 0.8);
                castButton.setEnabled(true);
            } else {
                castButton.setAlpha((float) 0.3);
                castButton.setEnabled(false);
            }

            castContext.addCastStateListener(castStateListener);

        } catch (RuntimeException ex) {

            castButton.setAlpha((float) 0.3);
            castButton.setEnabled(false);

            ex.printStackTrace();
        }

        // The back arrow is tinted with the theme's menuColor attribute, which replaces its
        // colours through SRC_IN.
        Drawable d = this.getResources().getDrawable(R.drawable.back_icon);
        Resources.Theme theme = this.getTheme();
        TypedValue tv = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, tv, true);
        d.setColorFilter(tv.data, PorterDuff.Mode.SRC_IN);

        backButton.setImageDrawable(d);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(this::onBackClicked);

        // Shows the saved buffer seconds; AppConfig.selectedQuality is also seeded from the saved
        // quality here.
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));

        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);

        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha((float) 0.3);

        int reqOrientation =
                AppConfig.getInstance().getOrientation(this);
        // A saved sensor-landscape or sensor-portrait orientation means the screen is locked,
        // which the lock icon shows.
        switch (reqOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock_icon);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock_icon);
                break;
        }

        // The buttons are crossed relative to their names because episodes are stored newest
        // first. prevButton moves to a higher index, an older episode, and nextButton to a lower
        // one.
        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(this::onNextClicked);

        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(this::onPrevClicked);

        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(this::onEpisodeListClicked);


        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);

        playerView.requestFocus();

        castControlView = findViewById(R.id.cast_player_view);

        // After recreation, the saved play flag and position are kept; otherwise the episode plays
        // from its default start.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            resetResumeState();
        }

        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(this::onRootClicked);

        webView = findViewById(R.id.webPlayerView);
        webView.setBackgroundColor(0);

        WebSettings webSettings = webView.getSettings();

        // JavaScript runs the video.js page that loadWebPlayer generates.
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
        webSettings.setAllowFileAccessFromFileURLs(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Media may start without a tap, which the player.play() call in the generated page relies
        // on.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout)
                findViewById(R.id.videoLayout),
                webView));

        webView.setOnTouchListener(this::onTouchToggle);

        // Starts the WebView with an empty transparent page.
        clearWebView();
    }

    /**
     * Sets up the theme, window, source configuration and swipe-to-close, builds the views, and
     * restores the series and episode index from saved state or the intent. It then loads the
     * episode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();

        // The spherical theme is set before super.onCreate so that it applies to the window.
        if (intent.getStringExtra("spherical_stereo_mode") != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }

        super.onCreate(savedInstanceState);

        AppConfig.applyTheme(
                this,
                AppConfig.getInstance().getThemeIndex(this));

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When no source is chosen yet, the source name is read from the RootInfo preferences,
        // lowercased and initialised; a missing value gives an empty name.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);

            String source = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        AppConfig.infoPrefsName = "AnimeBrasilInfo";
        AppConfig.prefsName = "AnimeBrasil_preferences";

        // Drop pending background tasks
        ThreadPoolExecutor tpe = ((ThreadPoolExecutor)AppConfig.executor);
        // Requires AppConfig.executor to be a ThreadPoolExecutor; clearing its queue removes tasks
        // that have not started, while running ones continue.
        tpe.getQueue().clear();

        setContentView(R.layout.act_episode);

        // Slidr closes the activity on a swipe that starts in the left 10 percent of the screen
        // and passes a quarter of the width or the velocity threshold.
        OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
        builder.setPosition(SlidrPosition.LEFT);
        builder.setSensitivity(1.0f);
        builder.setScrimColor(Color.BLACK);
        builder.setScrimStartAlpha(0.8f);
        builder.setScrimEndAlpha(0f);
        builder.setVelocityThreshold(2400);
        builder.setDistanceThreshold(0.25f);
        builder.setEdgeOnly(true);
        builder.setEdgeSize(0.1f);

        Slidr.attach(this, builder.build().toSlidrConfig());

        initViews(savedInstanceState);

        if (anime == null)
            restoreState(savedInstanceState);

        Intent it = getIntent();
        // The saved index takes precedence over the intent's, so recreation keeps an episode
        // chosen later from the list.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : it.getIntExtra("iPosEpisode", 0);

        loadEpisode();
    }


    /**
     * The cast listener, the pending load and the posted runnables are dropped before
     * savePlaybackState releases the players; the WebView is destroyed last through AppConfig.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (castContext != null) castContext.removeCastStateListener(castStateListener);

        if (loadTask != null)
            loadTask.cancel(true);

        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        savePlaybackState();

        AppConfig.getInstance().destroyWebView(webView);
    }

    /**
     * Handles a new episode request while the activity is running. The current episode is saved,
     * and the series is cleared so that loadEpisode looks it up from the new intent's AnimeName.
     * The index comes from the new intent's iPosEpisode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        savePlaybackState();

        resetResumeState();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    /**
     * Only the local player is paused, so a cast session keeps playing. When no player exists,
     * currentPlayer and exoPlayer are both null, so autoPlay is cleared and the next player starts
     * paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (currentPlayer == exoPlayer) {
            if (currentPlayer != null)
                currentPlayer.setPlayWhenReady(false);
            else
                autoPlay = false;
        }
    }

    /**
     * When the stream is ready and a saved position exists, playback jumps to 10 seconds before
     * it: 95000 ms resumes at 85000 ms, while 8000 ms resumes at 8000 ms. The position is then
     * zeroed so that later ready states, such as after buffering, do not seek again.
     */
    @Override
    public void onPlaybackStateChanged(int state)
    {
        try
        {
            if (state == Player.STATE_ENDED) {
                progressBar.setVisibility(View.INVISIBLE);
                showControls();
            }
            if (state == Player.STATE_BUFFERING)
                progressBar.setVisibility(View.VISIBLE);

            if (state == Player.STATE_READY) {
                progressBar.setVisibility(View.INVISIBLE);

                if (currentSource.position > 0) {

                    if (currentSource.position > 10000)
                        currentPlayer.seekTo(0, currentSource.position - 10000);
                    else
                        currentPlayer.seekTo(0, currentSource.position);

                    currentSource.position = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cast errors show a dialog whose Close ends the session. Local errors try the next link of
     * the same source while the referer is not on the blocked host list and links remain.
     * Otherwise the web player is tried once, the play state is captured and the controls are
     * shown.
     */
    @Override
    public void onPlayerError(PlaybackException error)
    {
        if (currentPlayer == castPlayer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", this::endCastSessionOnError);
            builder.show();

            return;
        }

        if (!AppConfig.containsAny(playbackState.referer, AppConfig.blockedHosts, ";") &&
                playbackState.index < playbackState.sources.size()) {

            savePlaybackState();
            resetResumeState();

            // loadNextEpisode resolves the next link off the UI thread and then prepares the
            // player on the UI thread.
            new Thread(this::loadNextEpisode).start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);

            if (!AppConfig.isNullOrEmpty(playbackState.url) &&
                    playbackState.interceptCount < 2) {
                playbackState.useWebPlayer = true;
                preparePlayer();
            }

            captureState();
            showControls();
        }
    }

    /**
     * Restores immersive mode, rewinds the local player by 10 seconds, for example from 62000 ms
     * to 52000 ms, and resumes it; positions of 10 seconds or less are kept. Without a player,
     * autoPlay is set so that the next one plays. The saved orientation is then reapplied.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        try {
            if (currentPlayer == exoPlayer) {
                if (currentPlayer != null) {
                    if (currentPlayer.getCurrentPosition() > 10000)
                        currentPlayer.seekTo(0,
                                currentPlayer.getCurrentPosition() - 10000);
                    currentPlayer.setPlayWhenReady(true);
                } else
                    autoPlay = true;
            }

            this.setRequestedOrientation(
                    AppConfig.getInstance().getOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the series title, paths, ads flag and episode index, which restoreState and onCreate
     * read back, plus the play flag and position, which initViews reads. captureState runs first
     * so these reflect the player. anime must not be null here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);

        outState.putInt("iPosEpisode", episodeIndex);

        captureState();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", resumePosition);
    }

    /**
     * Offers buffer lengths in seconds; the choice goes to onBufferSelected.
     */
    public void changeBuffer(View v)
    {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        final CharSequence[] opcoes = {
                String.valueOf(0),
                String.valueOf(5),
                String.valueOf(10),
                String.valueOf(15),
                String.valueOf(20),
                String.valueOf(30),
          };

        AlertDialog.Builder aDlg = new AlertDialog.Builder(this);
        aDlg.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        aDlg.setItems(opcoes, this::onBufferSelected);
        aDlg.show();
    }

    /**
     * Maps the dialog index to seconds, so index 4 gives 20, and any other index gives 15. The
     * value is saved and the player rebuilt; preparePlayer then passes seconds times 1000 as the
     * buffer needed before playback starts, 20000 ms here.
     */
    private void onBufferSelected(DialogInterface dlg, int param)
    {
        int s;

        switch (param) {
            case 0:
                s = 0;
                break;
            case 1:
                s = 5;
                break;
            case 2:
                s = 10;
                break;
            case 3:
                s = 15;
                break;
            case 4:
                s = 20;
                break;
            case 5:
                s = 30;
                break;
            default:
                s = 15;
        }

        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), s);

        bufferButton.setText(String.valueOf(s));

        savePlaybackState();

        preparePlayer();
    }


    /**
     * Lists the first five entries of AppConfig.qualityOptions with a p suffix, so at least five
     * entries must exist.
     */
    public void changeQuality(View v)
    {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        final CharSequence[] opcoes = {
                String.format("%sp", AppConfig.qualityOptions[0]),
                String.format("%sp", AppConfig.qualityOptions[1]),
                String.format("%sp", AppConfig.qualityOptions[2]),
                String.format("%sp", AppConfig.qualityOptions[3]),
                String.format("%sp", AppConfig.qualityOptions[4]),
        };

        AlertDialog.Builder aDlg = new AlertDialog.Builder(this);
        aDlg.setTitle(AppConfig.getString(R.string.msg_change_quality));
        aDlg.setItems(opcoes, this::onQualitySelected);
        aDlg.show();
    }


    /**
     * Back finishes the activity at once. Every key, back included, then goes first to the active
     * player's view, and to the default handling only if that view does not consume it.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else
                finish();
        }
        return currentPlayer == exoPlayer
                ? playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
                : (currentPlayer == castPlayer
                ? castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
                : super.dispatchKeyEvent(event));
    }


    /**
     * Keeps the toolbar and side buttons in step with the local player's built-in controller.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Copies the play flag and the content position, clamped at 0, from the active player into the
     * resume fields; without a player it does nothing.
     */
    private void captureState() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            resumePosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }


    /**
     * An empty page with a transparent background and no margin, so the WebView shows nothing over
     * the player.
     */
    private void clearWebView()
    {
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
     * Chooses how the current playbackState plays. With useWebPlayer set, the native views hide
     * and loadWebPlayer runs. Otherwise the local view shows and the quality button reflects
     * hasQualities. When currentPlayer is null, a new ExoPlayer and, if possible, a CastPlayer are
     * built, and switchPlayer picks the cast one when a session exists. With a current player
     * nothing new is built.
     */
    private void preparePlayer()
    {
        boolean useWebPlayer =
                playbackState.useWebPlayer;

        if (useWebPlayer)
        {
            webView.setVisibility(View.INVISIBLE);

            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);

            loadWebPlayer();

            return;
        }
        else
            webView.setVisibility(View.GONE);

        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);

        if (playbackState.hasQualities)
        {
            qualityButton.setAlpha((float) 1);
            qualityButton.setEnabled(true);

            qualityButton.setText(
                String.format("%sp", AppConfig.selectedQuality));
        }
        else {
            qualityButton.setAlpha((float) 0.3);
            qualityButton.setEnabled(false);

            qualityButton.setText("---p");
        }

        if (currentPlayer == null) {

            // The task may have left currentSource null; in that case the episode's stored source
            // at sourceIndex is used.
            if (currentSource == null)
                currentSource = anime.episodes.get(episodeIndex).sources.get(sourceIndex);

            // Without a resolved URL, the referer page itself is played.
            if (AppConfig.isNullOrEmpty(playbackState.url))
                playbackState.url = playbackState.referer;

            if (!AppConfig.isNullOrEmpty(playbackState.subtitleUrl)) {

                MediaItem.Subtitle subtitle = new MediaItem.Subtitle(
                        Uri.parse(playbackState.subtitleUrl),
                        playbackState.subtitleMimeType,
                        AppConfig.animeSource.toLowerCase(),
                        C.SELECTION_FLAG_DEFAULT
                );

                mediaItem = new MediaItem.Builder()
                        .setUri(playbackState.url)
                        .setSubtitles(Collections.singletonList(subtitle))
                        .build();
            }
            else
                mediaItem = MediaItem.fromUri(playbackState.url);

            DefaultMediaSourceFactory dFactory = new DefaultMediaSourceFactory(
                    buildDataSourceFactory());
            // The saved buffer seconds become the amount buffered before playback starts, so 10
            // gives 10000 ms; the other limits keep their defaults.
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setMediaSourceFactory(dFactory)
                    .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
                    .build();

            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(this);
            // autoPlay decides whether playback starts as soon as the stream is ready.
            exoPlayer.setPlayWhenReady(autoPlay);

            playerView.setPlayer(exoPlayer);

            // If creating the cast player fails, the error is printed and local playback is used.
            try {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(this);

                // A session becoming available moves playback to the receiver; losing it returns
                // to the local player if one exists.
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

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            boolean usecastPlayer = castPlayer != null &&
                    castPlayer.isCastSessionAvailable();

            String s = "isCastSessionAvailable: " + String.valueOf(usecastPlayer);

            switchPlayer(usecastPlayer ? castPlayer :
                    exoPlayer);
        }
    }


    /**
     * Toggles the orientation lock. A locked orientation becomes free sensor rotation, and a free
     * one locks to the current portrait or landscape. The choice is saved and applied, and the
     * control hide timer is restarted.
     */
    public void lockScreen(View v) {

        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);

        int nOrnt;
        int curOrnt =
                AppConfig.getInstance().getOrientation(this);

        switch (curOrnt) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                nOrnt = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                lockButton.setImageResource(R.drawable.unlock_icon);

                break;
            default:
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    nOrnt = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    lockButton.setImageResource(R.drawable.lock_icon);
                } else {
                    nOrnt = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    lockButton.setImageResource(R.drawable.lock_icon);
                }

                break;
        }

        AppConfig.getInstance().setOrientation(this, nOrnt);

        try {
            this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }catch (Throwable ex) {
            ex.printStackTrace();
        }

        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, hideDelay);
    }


    /**
     * Restores the series by its saved title when it is missing, along with the shared cover and
     * store paths, the ads flag and the episode index. A null bundle changes nothing.
     */
    public void restoreState(final Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (anime == null)
                anime = AnimeRepository.find(
                        savedInstanceState.getString("AnimeName"));

            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);

            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    /**
     * Loads an episode's sources off the UI thread and resolves a stream. The constructor copies
     * the series, source, indices and the playbackState reference from the activity, and
     * onPreExecute clears that shared StreamInfo. doInBackground tries the remote sync copy, a
     * local file, the cached links, then a fresh fetch. onPostExecute saves the result and hands
     * it to the activity, if it is still alive, to prepare the player.
     */
    private static class LoadEpisodeTask extends AsyncTask<String, Void, EpisodeSources>
    {
        private AnimeItem anime;
        private EpisodeSources loadedSource;
        /**
         * Weak, so a pending task does not keep a closed activity alive; onPostExecute checks it
         * before use.
         */
        private WeakReference<Episode> activityRef;
        private StreamInfo playbackState;

        int sourceIndex;
        int episodeIndex;
        /**
         * Stays true unless the sources came from the remote sync lookup, and onPostExecute
         * uploads them when it is true.
         */
        boolean needsRemoteSave = true;

        @Override
        protected EpisodeSources doInBackground(String... params)
        {
            EpisodeSources cSource;

            // The remote sync lookup is only tried when the activity had no cached links, with a
            // 20 second timeout. A reply with at least one link replaces loadedSource and needs no
            // upload.
            if (loadedSource == null ||
                    loadedSource.links.size() == 0) {
                try {
                    if (AppConfig.syncEnabled) {
                        String name = AppConfig.encode(anime.title);
                        String epname = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String episodeUrl = AppConfig.encode(anime.episodes.get(episodeIndex).url);

                        String csQuery = String.format(
                                AppConfig.searchFormat,
                                "AnimeBrasil", name, epname, episodeUrl
                        );
                        String cResp = AppConfig.fetchText(csQuery, 20_000);
                        if (cResp != null && !cResp.isEmpty()) {
                            cSource = AnimeRepository.parseSources(cResp);
                            if (cSource != null &&
                                    cSource.links.size() > 0) {

                                loadedSource = cSource;
                                needsRemoteSave = false;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // A downloaded file under the store path takes precedence: its path becomes the URL,
            // and the cached source, or an empty one, is returned without checking links.
            String filePath = anime.title +
                    "/" + anime.episodes.get(episodeIndex).title + ".mp4";

            playbackState.url = AppConfig.findLocalFile(filePath, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(playbackState.url))
                return loadedSource != null ? loadedSource : new AnimeItem.EpisodeSources();


            // Links may be written as type->url. Each is checked in order until one is dead, and
            // one dead link clears the whole list so that fresh sources are fetched below. With
            // three links where the second fails, the third is never checked and all three are
            // dropped.
            if (loadedSource != null &&
                    loadedSource.links.size() > 0) {
                boolean isChk = false;

                for (String s : loadedSource.links) {
                    String t = "";
                    String linkUrl = s;
                    if (s.contains("->")) {
                        String[] spl = s.split("->");
                        linkUrl = spl[1];
                        t = spl[0];
                    }

                    isChk = AppConfig.isLinkAlive(linkUrl, t);
                    if (!isChk)
                        break;
                }

                if (!isChk) {
                    loadedSource.links.clear();
                }
            }

            // The fetch receives the stored source at sourceIndex when the episode has one, or
            // null otherwise, and the fetched source is marked for upload.
            if (loadedSource == null ||
                    loadedSource.links.size() == 0) {

                needsRemoteSave = true;

                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    loadedSource = com.calbeno.pt.common.AnimeRepository.getInstance().fetchSources(
                            anime.episodes.get(episodeIndex).sources.get(sourceIndex),
                            anime.title,
                            anime.episodes.get(episodeIndex).title,
                            anime.episodes.get(episodeIndex).url);
                } else {
                    loadedSource = com.calbeno.pt.common.AnimeRepository.getInstance().fetchSources(
                            null,
                            anime.title,
                            anime.episodes.get(episodeIndex).title,
                            anime.episodes.get(episodeIndex).url);
                }
            }

            // The resolved StreamInfo replaces this task's reference, and onPostExecute passes it
            // to the activity.
            if (AppConfig.isNullOrEmpty(playbackState.url) && loadedSource != null)
                playbackState = AppConfig.getInstance().resolveStream(loadedSource.links);

            return loadedSource;
        }

        /**
         * Merges the result into loadedSource and stores it at sourceIndex in the episode's list,
         * or appends it when the list is shorter. It saves the series, uploads new links when sync
         * is on, and then pushes the series, source, stream and indices into the activity and
         * prepares the player.
         */
        @Override
        protected void onPostExecute(EpisodeSources source)
        {
            if (loadedSource == null)
                loadedSource = source;
            else {
                loadedSource.links = source.links;
                loadedSource.position = source.position;
                loadedSource.extras = source.extras;
                loadedSource.duration = source.duration;
            }

            AnimeItem pAnime = AnimeRepository.find(anime.title);
            if (pAnime == null)
                pAnime = anime;

            if (episodeIndex < pAnime.episodes.size()) {
                if (pAnime.episodes.get(episodeIndex).sources.size() > sourceIndex)
                    pAnime.episodes.get(episodeIndex).sources.set(sourceIndex,
                        loadedSource);
                else
                    pAnime.episodes.get(episodeIndex).sources.add(
                        loadedSource);

                AnimeRepository.save(pAnime);
                anime = pAnime;

                if (needsRemoteSave && AppConfig.syncEnabled &&
                        !source.links.isEmpty()) {
                    // The upload name keeps the digits, dots and commas of the title without the
                    // series name and turns each other run into one underscore, so "Show 12" in
                    // series "Show" gives "_12".
                    String epname = anime.episodes.get(episodeIndex).title.replace(anime.title, "");
                    epname = epname
                            .replaceAll("[^\\d.,]+", "_")
                            .replaceAll("_+", "_")
                            .trim();

                    String episodeUrl = AnimeRepository.serializeSources(loadedSource);

                    AppConfig.uploadSources("AnimeBrasil", anime.title, epname, episodeUrl);
                }
            }

            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().currentSource = loadedSource;
                activityRef.get().playbackState = playbackState;

                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;
                activityRef.get().preparePlayer();
            }
        }

        /**
         * Runs on the UI thread before the background work. Because playbackState is the
         * activity's own object, its URL and referer are emptied there too, and web playback and
         * qualities are switched off.
         */
        @Override
        protected void onPreExecute()
        {
            playbackState.url = "";
            playbackState.referer = "";
            playbackState.useWebPlayer = false;
            playbackState.hasQualities = false;
        }

        /**
         * Must be called on the UI thread while the activity exists, since it reads the activity's
         * fields directly.
         */
        private LoadEpisodeTask(Episode activity)
        {
            this.activityRef = new WeakReference<>(
                    activity);

            anime = activityRef.get().anime;
            loadedSource = activityRef.get().currentSource;
            playbackState = activityRef.get().playbackState;

            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }
    }

}
