/*
 * Plays one episode of a series full screen, using a local ExoPlayer, a Cast player or a generated
 * web page. loadEpisode marks the episode watched and starts a StreamLoader task. The task gathers
 * candidate links off the main thread, resolveStream walks them until one gives a direct media
 * URL, and onPostExecute stores the links and calls refreshPlayer. playbackState and
 * episodeSources are shared by the activity, the loader and the web-view callbacks; they carry the
 * chosen URL, referer, link index and saved position. refreshPlayer builds players only while
 * currentPlayer is null, so saveProgress, which releases them, must run first whenever a new
 * player is wanted.
 */
package com.calbeno.tr.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import com.calbeno.HtmlSource;
import com.calbeno.ItemClickListener;
import com.calbeno.MyWebView;
import com.calbeno.MyWebViewClient;
import com.calbeno.SpacingDecoration;
import com.calbeno.StreamInfo;
import com.calbeno.tr.common.AnimeSources;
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
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.moddroid.Crunchyroll.R;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.EpisodeAdapter;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Receives the events of both players it creates as their Player.Listener, and the show and hide
 * events of the styled player view's controller.
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
@SuppressLint({"SimpleDateFormat", "HardwareIds", "SetTextI18n", "SourceLockedOrientationActivity"})
public class Episode extends FragmentActivity implements StyledPlayerControlView.VisibilityListener, Player.Listener {

    // Read from the shared selection when the activity object is created; when that is null,
    // loadEpisode and restoreState look the series up by name.
    private AnimeItem anime = AppConfig.selectedItem;
    private MyWebView webPlayerView;
    // Links and saved position of the current episode at sourceIndex. It is null when the stored
    // episode has no entry at that index, and refreshPlayer then reads it from the series.
    private AnimeItem.EpisodeSources episodeSources;
    // newLoader cancels this task before replacing it, so its result cannot overwrite a newer one.
    private StreamLoader loader;
    private MediaItem mediaItem;
    private ProgressBar progressBar;
    private StyledPlayerView playerView;
    private boolean autoPlay = false;
    // With autoPlay, the start state that switchPlayer gives a player when no earlier player
    // exists. After resetPosition it is C.TIME_UNSET, so playback begins at the item's default
    // position.
    private long resumePosition = 0;
    private SimpleExoPlayer exoPlayer;
    // CAST EXTENSION
    private CastContext castContext;
    // Kept in a field so onDestroy can remove the same listener object that initViews added.
    private final CastStateListener castStateListener = this::onCastStateChanged;
    private CastPlayer castPlayer;
    // CUSTOM UI ITEMS VARIABLES
    private int hideDelay = 10000;
    // Created with the activity object on the main thread, so the hide timer and the repeating ad
    // runnable both run on the UI thread.
    private Handler handler = new Handler();
    private LinearLayout toolbarLayout;
    private MediaRouteButton castButton;
    private ImageButton lockButton, prevButton, nextButton;
    private Button bufferButton, qualityButton, episodeButton;
    private TextView episodeNameView;
    private ImageButton backButton;
    private StyledPlayerControlView castControlView;
    // Starts false, so the first showControls call slides the toolbar and side buttons into view.
    private boolean controlsVisible = false;
    private Player currentPlayer;
    // Index into the series' episode list; the counter on episodeButton counts down from the end
    // of that list.
    private int episodeIndex = 0;
    private int sourceIndex = 0;
    // Current stream choice: URL, referer, subtitle, link index, link list and web-player flag.
    // StreamLoader and the web-view client read and write the same object, and resolveStream
    // returns a new one that replaces it.
    private StreamInfo playbackState = new StreamInfo();
    // Posted by loadEpisode and lockScreen to hide the controls hideDelay milliseconds later,
    // which is 10 seconds.
    private Runnable hideRunnable = this::hideSystemUi;
    // Points back to scheduleAd, which posts it again, so ads repeat every AppConfig.adInterval
    // until ads are removed or onDestroy clears the handler.
    private Runnable unlockRunnable = this::scheduleAd;
    private String mimeType;

    // Walks the links from startIndex and stops at the first one that AppConfig resolves to a
    // direct URL that does not need the web player. Links from the two page-based hosts have the
    // form page->extra and are first converted into a plain link. Each converted link is written
    // back into the list, so a later call that starts further on, and result.sources, see the
    // converted form.
    private static StreamInfo resolveStream(List<String> playerScripts, boolean isDownload, int startIndex) {
        List<String> playerList = playerScripts;
        StreamInfo result = new StreamInfo();
        String script = "";
        String javascriptUrl = "";
        int lastIndex = startIndex;
        int i;

        for (i = startIndex; i < playerList.size(); i++) {
            script = playerList.get(i);
            AppConfig.log("=== GetStream", "AnimeTurkish --- Checking: " + script);

            // For this host the text after the arrow runs as JavaScript on the loaded page, and
            // findUrl looks for the stream patterns plus .m3u8 in what that page produces.
            if (AppConfig.containsAny(script, "turkanime.", ";")) {
                String[] res = script.split("->");
                javascriptUrl = "javascript:" + res[1];
                HtmlSource tr = new HtmlSource(res[0], 30000);
                script = tr.findUrl(AppConfig.streamPatterns + ";.m3u8", javascriptUrl, "", ".player;.jpg;.png;.gif;.css;.js");

                AppConfig.log("=== GetStream", "AnimeTurkish --- Redirect link: " + script);
            } else if (AppConfig.containsAny(script, "anizm.", ";")) {
                // For this host the page is fetched through HtmlSource and read as JSON. Its
                // player field holds HTML, and the src of the first iframe in that HTML becomes
                // the link.
                String[] res = script.split("->");
                HtmlSource tr = new HtmlSource(res[1], res[0]);
                String t = tr.getContent();

                // When parsing fails, script keeps the raw link text and the exception is only
                // logged.
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    t = jsonObject.getString("player");
                    org.jsoup.nodes.Element video = Jsoup.parseBodyFragment(t).getElementsByTag("iframe").first();
                    script = AppConfig.getAttribute(video, "src");

                    AppConfig.log("=== GetStream", "AnimeTurkish --- Redirect link: " + script);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Saves the converted form in place, so retries from a higher index and the copy in
            // result.sources carry it.
            playerList.set(i, script);

            if (!AppConfig.isNullOrEmpty(script)) {
                result = AppConfig.getInstance().resolveStream(Collections.singletonList(script));
                // Only a direct URL that is not a web-player page stops the loop. Otherwise result
                // keeps the latest attempt and the walk moves on.
                if (result != null && !result.useWebPlayer && !AppConfig.isNullOrEmpty(result.url)) break;
            }
            // Reached only for links that did not stop the loop, so it ends up as the index of the
            // last failed link.
            lastIndex = i;
        }

        // No working link: keep the index of the last checked one
        if (i >= playerList.size()) i = lastIndex;

        // With three links and startIndex 0: if the second link resolves, the loop breaks with i =
        // 1 and index is 1. If none resolves, i ends at 3 and is reset to lastIndex 2. A start at
        // or past the end runs no iteration and reports startIndex with an empty result.
        result.index = i;
        result.sources = new ArrayList<>(playerList);

        return result;
    }

    // Runs on a worker thread started by onPlayerError, because resolveStream may load pages. It
    // retries from the link after the failed one, then rebuilds the player on the UI thread; a new
    // player gets built because onPlayerError already released the old ones through saveProgress.
    private void reloadStream() {
        playbackState = resolveStream(episodeSources.links, false, playbackState.index + 1);
        runOnUiThread(this::refreshPlayer);
    }

    // Reads the URL on the calling worker thread and leaves the load to the UI thread, where
    // loadMedia uses views and the Cast player.
    private void reloadMedia(long position) {
        String url = playbackState.url;
        runOnUiThread(() -> loadMedia(url, position));
    }

    // Shows the episode list in a dialog, scrolled to the current index. The repository copy of
    // the series is preferred when one exists, so the adapter sees the stored watched flags.
    private void showEpisodeList() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.list_episodes, null);
        builder.setView(view);

        TextView txtAnimeSelect = view.findViewById(R.id.txtAnime);
        RecyclerView lstDetail = view.findViewById(R.id.lstDetail);

        txtAnimeSelect.setText(anime.title);

        AnimeItem anime_store = AnimeRepository.find(anime.title);
        AnimeItem anime = anime_store != null ? anime_store : this.anime;

        EpisodeAdapter eAdapter = new EpisodeAdapter(this, anime, episodeIndex);
        eAdapter.hasHeader = false;
        lstDetail.setAdapter(eAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new DividerDecoration(this, 0));
        lstDetail.addItemDecoration(new SpacingDecoration(2));
        lstDetail.smoothScrollToPosition(episodeIndex);

        android.app.AlertDialog dialog = builder.create();
        // The adapter position of the tapped row is used directly as the new episodeIndex in
        // onEpisodeChosen.
        lstDetail.addOnItemTouchListener(new ItemClickListener(this, (rv, p) -> onEpisodeChosen(dialog, rv, p)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Shows an ad and posts itself again after AppConfig.adInterval. Removing the pending callback
    // first keeps a single loop even though loadEpisode calls this on every episode change. The
    // early return when ads are removed also stops the loop.
    private void scheduleAd() {
        if (AppConfig.adsRemoved) return;
        handler.removeCallbacks(unlockRunnable);
        AppConfig.getInstance().showAd(this);
        handler.postDelayed(unlockRunnable, AppConfig.adInterval);
    }

    // Cancelling the previous task means its onPostExecute never runs, so a stale result cannot
    // replace a newer episode.
    private StreamLoader newLoader() {
        if (loader != null) loader.cancel(true);
        loader = new StreamLoader(this);
        return loader;
    }

    // Opens the episode at episodeIndex. It updates the navigation buttons, title and counter,
    // marks the episode watched in the repository, records it as the series' last opened episode
    // and starts a StreamLoader, whose onPostExecute starts playback. Callers save or reset the
    // previous player before calling this.
    private void loadEpisode() {
        if (anime == null)
            anime = AnimeRepository.find(getIntent().getStringExtra("AnimeName"));
        scheduleAd();
        prevButton.setEnabled(true);
        prevButton.setAlpha(1.0f);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);

        // Index 0 disables the next button and the last index disables the previous one.
        // onNextClick lowers the index and onPrevClick raises it.
        if (episodeIndex == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }

        if (episodeIndex >= anime.episodes.size() - 1) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.3f);
        }

        progressBar.setVisibility(View.VISIBLE);

        // For series Foo, the title Foo 7 becomes 7. That is five characters or fewer, so the
        // localized episode label is put in front; a longer remainder is shown as it is.
        String ep_title = anime.episodes.get(episodeIndex).title.replace(anime.title, "").trim();
        if (ep_title.length() <= 5) ep_title = AppConfig.getString(R.string.value_episode_num) + " " + ep_title;
        episodeNameView.setText(ep_title);
        AppConfig.getInstance().onEpisodeOpened(this);

        AnimeItem anime_store = AnimeRepository.find(anime.title);
        AnimeItem storedAnime = anime_store != null ? anime_store : this.anime;
        // With no stored source at sourceIndex the loader gets null and gathers links from
        // scratch.
        if (storedAnime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
            episodeSources = storedAnime.episodes.get(episodeIndex).sources.get(sourceIndex);
        } else {
            episodeSources = null;
        }

        // Watched is set on the repository copy, which then replaces anime so later saves and the
        // loader start from the stored state.
        storedAnime.episodes.get(episodeIndex).watched = true;
        AnimeRepository.save(storedAnime);
        anime = storedAnime;

        if (AppConfig.getInstance().isAutoCleanEnabled(this)) {
            new Thread(this::cleanOtherDownloads).start();
        }

        // Stores the last opened episode title under the series title, in the preferences file
        // that onCreate names as infoPrefsName.
        SharedPreferences.Editor editor = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit();
        editor.putString(anime.title, anime.episodes.get(episodeIndex).title);
        editor.apply();

        // Counts down from the list size: index 0 of 12 episodes shows 12/12, and index 11 shows
        // 1/12.
        episodeButton.setText(anime.episodes.size() - episodeIndex + "/" + anime.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // The loader's constructor copies anime, episodeSources, playbackState and both indexes,
        // so all of them must be set before this call.
        newLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
        // The controls appear at once and hideRunnable hides them after hideDelay.
        showControls();
        handler.postDelayed(hideRunnable, hideDelay);
    }

    // Runs on a worker thread. It deletes downloads of watched episodes other than the current
    // one, records the remaining folder size, and then clears progress and cached sources of those
    // same episodes.
    private void cleanOtherDownloads() {
        // The current episode is matched by title with case ignored, so any other episode with the
        // same title is skipped as well.
        try {
            for (AnimeItem.Episode2 episode : anime.episodes) {
                if (!episode.watched || episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                // The filter removes every character other than ASCII letters, digits, underscore,
                // Cyrillic letters, slash, dot and hyphen, so My Show/Ep 1.mp4 becomes
                // MyShow/Ep1.mp4. The folder path below is filtered the same way.
                String path = (AppConfig.storePath + "/" + anime.title + "/" + episode.title + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File videoFile = new File(path);
                try {
                    FileUtils.delete(videoFile);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            String path = AppConfig.storePath + "/" + anime.title;
            String inFolderDuration = "";
            try {
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File videoFile = new File(path);
                // A missing folder counts as zero bytes; the formatted size is later stored in
                // anime.cacheSize.
                inFolderDuration = FileUtils.formatSize(videoFile.exists() ? FileUtils.getSize(videoFile) : 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Progress and cached sources are cleared only after the delete attempts, and the
            // series is saved once at the end with its new cache size.
            AppConfig.getInstance().updateItem(anime);
            for (AnimeItem.Episode2 episode : anime.episodes) {
                if (!episode.watched || episode.title.equalsIgnoreCase(anime.episodes.get(episodeIndex).title)) continue;
                episode.progress = 0;
                episode.downloadedBytes = 0;
                episode.sources.clear();
            }
            anime.cacheSize = inFolderDuration;
            AnimeRepository.save(anime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Gathers the link list for one episode off the main thread and resolves a playable URL. It
    // copies the activity's fields when it is created, and in onPostExecute writes them back only
    // while the weak reference still reaches the activity, so a finished task does not keep the
    // activity alive.
    private static class StreamLoader extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {
        private WeakReference<Episode> activityRef;
        private AnimeItem anime;
        private AnimeItem.EpisodeSources cachedSource;
        private StreamInfo playbackState;
        int episodeIndex;
        int sourceIndex;
        /**
         * Stays true unless the links came from the remote lookup. onPostExecute uploads only
         * links that were gathered here.
         */
        boolean needsSave = true;

        private StreamLoader(Episode activity) {
            activityRef = new WeakReference<>(activity);
            anime = activityRef.get().anime;
            cachedSource = activityRef.get().episodeSources;
            // This is the activity's own object, so the resets in onPreExecute reach the activity
            // at once.
            playbackState = activityRef.get().playbackState;
            episodeIndex = activityRef.get().episodeIndex;
            sourceIndex = activityRef.get().sourceIndex;
        }

        /**
         * Runs on the UI thread before the background work, so an episode whose lookup finds
         * nothing ends with an empty URL instead of the previous episode's.
         */
        @Override
        protected void onPreExecute() {
            playbackState.url = "";
            playbackState.referer = "";
            playbackState.useWebPlayer = false;
            playbackState.hasQualities = false;
        }

        @Override
        protected AnimeItem.EpisodeSources doInBackground(String... params) {
            // The remote lookup runs only when no links are cached and syncing is on. Its result
            // is used only if it has at least one link, and any failure falls through to local
            // gathering.
            if (cachedSource == null || cachedSource.links.size() == 0) {
                try {
                    if (AppConfig.syncEnabled) {
                        String animeName = AppConfig.encode(anime.title);
                        String episodeName = AppConfig.encode(anime.episodes.get(episodeIndex).title);
                        String animeUrl = AppConfig.encode(anime.episodes.get(episodeIndex).url);

                        // The source name, series title, episode title and episode URL fill the
                        // configured search format in that order, each URL-encoded.
                        String url = String.format(AppConfig.searchFormat, "AnimeTurkish", animeName, episodeName, animeUrl);
                        int timeout = 20000;

                        String json = AppConfig.fetchText(url, timeout);
                        if (json != null && !json.isEmpty()) {
                            AnimeItem.EpisodeSources es = AnimeRepository.parseSources(json);
                            if (es != null && es.links.size() > 0) {
                                needsSave = false;
                                cachedSource = es;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // A downloaded file wins: when one is found its path becomes the URL, and link checks
            // and resolution are skipped.
            String path = anime.title + "/" + anime.episodes.get(episodeIndex).title + ".mp4";
            playbackState.url = AppConfig.findLocalFile(path, AppConfig.storePath);
            if (!AppConfig.isNullOrEmpty(playbackState.url)) return cachedSource != null ? cachedSource : new AnimeItem.EpisodeSources();

            // Links are checked in order, each with an optional referer before the arrow. The
            // first dead link clears the whole list, which forces a fresh fetch below.
            if (cachedSource != null && cachedSource.links.size() > 0) {
                boolean checkNextLink = false;
                for (String script : cachedSource.links) {
                    String url = "";
                    String referer = "";
                    if (script.contains("->")) {
                        String[] fields = script.split("->");
                        url = fields[1];
                        referer = fields[0];
                    } else {
                        url = script;
                    }

                    if (AppConfig.isLinkAlive(url, referer)) continue;
                    checkNextLink = true;
                    break;
                }
                if (checkNextLink) {
                    cachedSource.links.clear();
                }
            }

            // Fetched again from AnimeSources whenever no usable links are left. The stored source
            // is passed along when the episode has one at sourceIndex.
            if (cachedSource == null || cachedSource.links.size() == 0) {
                needsSave = true;

                if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    AnimeSources animeSources = AnimeSources.getInstance();
                    AnimeItem.EpisodeSources source = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
                    cachedSource = animeSources.getSources(source, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                } else {
                    AnimeSources animeSources = AnimeSources.getInstance();
                    cachedSource = animeSources.getSources(null, anime.title, anime.episodes.get(episodeIndex).title, anime.episodes.get(episodeIndex).url);
                }
            }

            // Resolution starts at the first link and replaces this task's playbackState with a
            // new object. The activity still holds the old object until onPostExecute hands the
            // new one over.
            if (AppConfig.isNullOrEmpty(playbackState.url) && cachedSource != null)
                playbackState = resolveStream(cachedSource.links, false, 0);

            return cachedSource;
        }

        /**
         * Runs on the UI thread. It stores the links at sourceIndex in the repository copy of the
         * episode, adding an entry when there is none, uploads newly gathered links when syncing
         * is on, then copies the results into the activity and calls refreshPlayer.
         */
        @Override
        protected void onPostExecute(AnimeItem.EpisodeSources episodeSources) {
            // When a cached object exists its fields are copied from the returned one; in most
            // paths both are the same object.
            if (cachedSource == null) {
                cachedSource = episodeSources;
            } else {
                cachedSource.links = episodeSources.links;
                cachedSource.position = episodeSources.position;
                cachedSource.extras = episodeSources.extras;
                cachedSource.duration = episodeSources.duration;
            }

            AnimeItem anime_store = AnimeRepository.find(anime.title);
            AnimeItem storedAnime = anime_store != null ? anime_store : anime;

            // Protects against a stored series with fewer episodes than the index the task started
            // with.
            if (episodeIndex < storedAnime.episodes.size()) {
                if (storedAnime.episodes.get(episodeIndex).sources.size() > sourceIndex) {
                    storedAnime.episodes.get(episodeIndex).sources.set(sourceIndex, cachedSource);
                } else {
                    storedAnime.episodes.get(episodeIndex).sources.add(cachedSource);
                }

                AnimeRepository.save(storedAnime);
                anime = storedAnime;

                boolean useOfflineSources = needsSave && AppConfig.syncEnabled;
                if (useOfflineSources && ! episodeSources.links.isEmpty()) {
                    // Builds a short key from the episode title. For series Foo, Foo Episode 12
                    // loses the series name, and each run of characters other than digits, dots
                    // and commas turns into one underscore, giving _12.
                    String title = anime.episodes.get(episodeIndex).title.replace(anime.title, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                    String json = AnimeRepository.serializeSources(cachedSource);

                    AppConfig.uploadSources("AnimeTurkish", anime.title, title, json);
                }
            }

            // Results reach the activity only while it can still be reached; refreshPlayer then
            // starts either the native player or the web page.
            if (activityRef.get() != null) {
                activityRef.get().anime = anime;
                activityRef.get().episodeSources = cachedSource;
                activityRef.get().playbackState = playbackState;
                activityRef.get().episodeIndex = episodeIndex;
                activityRef.get().sourceIndex = sourceIndex;

                activityRef.get().refreshPlayer();
            }
        }

    }

    // Saves and releases the current player, resets to autoplay from the default position, then
    // opens the tapped episode. Errors are logged and the dialog closes either way.
    private void onEpisodeChosen(android.app.AlertDialog dialog, View v, int p) {
        try {
            saveProgress();
            resetPosition();
            episodeIndex = p;
            loadEpisode();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    // On READY it seeks once to the saved position, ten seconds earlier when there is room: a
    // saved 125000 ms resumes at 115000 ms, and 8000 ms resumes at 8000 ms. Clearing position
    // afterwards stops later READY events, such as the one after a seek, from jumping back.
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

                if (episodeSources.position > 0) {
                    if (episodeSources.position > 10000)
                        currentPlayer.seekTo(0, episodeSources.position - 10000);
                    else
                        currentPlayer.seekTo(0, episodeSources.position);

                    episodeSources.position = 0;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // A Cast error shows a dialog whose Close ends the session and returns to local playback. A
    // local error tries the next link while the referer is not on the blocked list and index is
    // below the link count. Otherwise the web page is tried once, because loadHtmlPlayer sets
    // interceptCount to 2.
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        if (currentPlayer == castPlayer) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(error.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> endCastSessionOnError(dialog, which));
            builder.show();
        }
        else {
            // With three links and index 2, 2 < 3, so the walk retries from index 3, runs no
            // iteration and reports index 3. The next error fails 3 < 3 and takes the else branch.
            if (!AppConfig.containsAny(playbackState.referer, AppConfig.blockedHosts, ";")
                    && playbackState.index < playbackState.sources.size()) {
                saveProgress();
                resetPosition();
                new Thread(this::reloadStream).start();
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);

                // Switches to the web page only for a known URL and only before loadHtmlPlayer has
                // run for this state. The position is saved afterwards so a later rebuild can
                // resume.
                if (!AppConfig.isNullOrEmpty(playbackState.url) && playbackState.interceptCount < 2) {
                    playbackState.useWebPlayer = true;
                    refreshPlayer();
                }

                savePlaybackPosition();
                showControls();
            }
        }
    }

    // Ends the Cast session and stops the remote player, then moves playback back to the local
    // player when one exists.
    private void endCastSessionOnError(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    // Keeps the custom toolbar and side buttons in step with the player view's own controller.
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            showControls();
        } else {
            hideControls();
        }
    }

    // The spherical theme is set before super.onCreate so that it applies to this activity's
    // window.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String mode = intent.getStringExtra("spherical_stereo_mode");
        if (mode != null) {
            setTheme(R.style.PlayerTheme_Spherical);
        }
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // The window feature must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When no source is chosen yet in this process, the one last saved under ANIME-SOURCE is
        // restored in lower case.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String lastSourceUsed = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), lastSourceUsed);
            AppConfig.animeSource = lastSourceUsed;
        }

        AppConfig.infoPrefsName = "AnimeTurkishInfo";
        AppConfig.prefsName = "AnimeTurkish_preferences";

        // Removes tasks still waiting on the shared executor, so the episode loader does not queue
        // behind them; tasks already running continue.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AppConfig.executor;
        executor.getQueue().clear();

        setContentView(R.layout.act_episode);

        // Swipe-to-close from the left edge only, with a black scrim that fades from 0.8 alpha to
        // 0.
        OverlayOptions.OptionsBuilder optionsBuilder = new OverlayOptions.OptionsBuilder();
        optionsBuilder.setPosition(SlidrPosition.LEFT);
        optionsBuilder.setSensitivity(1f);
        optionsBuilder.setScrimColor(0xFF000000);
        optionsBuilder.setScrimStartAlpha(0.8f);
        optionsBuilder.setScrimEndAlpha(0f);
        optionsBuilder.setVelocityThreshold(2400f);
        optionsBuilder.setDistanceThreshold(0.25f);
        optionsBuilder.setEdgeOnly(true);
        optionsBuilder.setEdgeSize(0.10f);

        Slidr.attach(this, optionsBuilder.build().toSlidrConfig());

        // Views must exist before loadEpisode sets buttons, text and the progress bar.
        initViews(savedInstanceState);

        // restoreState also overwrites the shared AppConfig paths and the ad flag from the bundle.
        if (anime == null)
            restoreState(savedInstanceState);

        // A saved bundle takes priority over the intent, so a recreated activity keeps the episode
        // reached by in-screen navigation.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);

        loadEpisode();
    }

    // Cancels the loader and clears every pending hide and ad callback before saving progress and
    // releasing both players; the web view is destroyed last.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (castContext != null) castContext.removeCastStateListener(castStateListener);

        if (loader != null) {
            loader.cancel(true);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        saveProgress();
        AppConfig.getInstance().destroyWebView(webPlayerView);
    }

    // setIntent must come before loadEpisode, because anime is cleared here and loadEpisode finds
    // the series by the new intent's AnimeName extra.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        saveProgress();
        resetPosition();
        setIntent(intent);
        anime = null;
        episodeIndex = intent.getIntExtra("iPosEpisode", 0);
        loadEpisode();
    }

    // Only the local player is paused, so a Cast session keeps playing. When no local player
    // exists yet, autoPlay false makes the next one start paused.
    @Override
    public void onPause() {
        super.onPause();
        if (currentPlayer == exoPlayer) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            } else {
                this.autoPlay = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Immersive sticky full screen; showControls and hideControls apply the same flags again
        // each time.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        try {
            if (currentPlayer == exoPlayer) {
                if (exoPlayer != null) {
                    // Coming back rewinds ten seconds once more than ten have played: 45000 ms
                    // resumes at 35000 ms.
                    if (exoPlayer.getCurrentPosition() > 10000)
                        exoPlayer.seekTo(0, exoPlayer.getCurrentPosition() - 10000);
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    this.autoPlay = true;
                }
            }

            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // The keys written here are read back by restoreState, onCreate and initViews.
    // savePlaybackPosition runs before the last two writes so the stored position and autoplay
    // flag are current.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AnimeName", anime.title);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosEpisode", episodeIndex);
        savePlaybackPosition();
        outState.putBoolean("auto_play", autoPlay);
        outState.putLong("position", resumePosition);
    }

    // Restores the series, shared paths, ad flag and episode index from a saved bundle; a null
    // bundle changes nothing.
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (anime == null)
                anime = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
        }
    }

    // Stores duration and position in the current source and in the repository copy, then releases
    // both players and clears currentPlayer, so the next refreshPlayer builds new ones. set needs
    // an existing entry at sourceIndex; if there is none the exception is caught and the players
    // are still released.
    private void saveProgress() {
        try {
            episodeSources.duration = currentPlayer.getDuration();
            episodeSources.position = Math.max(0, currentPlayer.getContentPosition());
            AnimeItem anime_store = AnimeRepository.find(anime.title);
            AnimeItem storedAnime = anime_store != null ? anime_store : anime;
            if (episodeIndex < storedAnime.episodes.size()) {
                storedAnime.episodes.get(episodeIndex).watched = true;
                storedAnime.episodes.get(episodeIndex).duration = AppConfig.formatDuration(episodeSources.duration);
                storedAnime.episodes.get(episodeIndex).sources.set(sourceIndex, episodeSources);
                AnimeRepository.save(storedAnime);
            }
            savePlaybackPosition();
        } catch (Throwable e) {
            e.printStackTrace();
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

    // C.TIME_UNSET makes switchPlayer's seek use the item's default start, so a new episode does
    // not inherit the old position.
    private void resetPosition() {
        this.autoPlay = true; // Autoplay is enabled.
        this.resumePosition = C.TIME_UNSET;
    }

    // Each override from here through onMediaItemTransition only calls the interface default and
    // adds nothing of its own.
    @Override
    public void onPlaylistMetadataChanged(@NonNull MediaMetadata p0) {
        Player.Listener.super.onPlaylistMetadataChanged(p0);
    }

    @Override
    public void onIsLoadingChanged(boolean p0) {
        Player.Listener.super.onIsLoadingChanged(p0);
    }

    @Override
    public void onAvailableCommandsChanged(@NonNull Player.Commands p0) {
        Player.Listener.super.onAvailableCommandsChanged(p0);
    }

    @Override
    public void onTracksChanged(@NonNull com.google.android.exoplayer2.Tracks p0) {
        Player.Listener.super.onTracksChanged(p0);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize p0) {
        Player.Listener.super.onVideoSizeChanged(p0);
    }

    @Override
    public void onVolumeChanged(float p0) {
        Player.Listener.super.onVolumeChanged(p0);
    }

    @Override
    public void onAudioAttributesChanged(@NonNull AudioAttributes p0) {
        Player.Listener.super.onAudioAttributesChanged(p0);
    }

    @Override
    public void onDeviceVolumeChanged(int p0, boolean p1) {
        Player.Listener.super.onDeviceVolumeChanged(p0, p1);
    }

    @Override
    public void onSurfaceSizeChanged(int p0, int p1) {
        Player.Listener.super.onSurfaceSizeChanged(p0, p1);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onCues(@NonNull List p0) {
        Player.Listener.super.onCues(p0);
    }

    @Override
    public void onMetadata(@NonNull Metadata p0) {
        Player.Listener.super.onMetadata(p0);
    }

    @Override
    public void onIsPlayingChanged(boolean p0) {
        Player.Listener.super.onIsPlayingChanged(p0);
    }

    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo p0) {
        Player.Listener.super.onDeviceInfoChanged(p0);
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters p0) {
        Player.Listener.super.onPlaybackParametersChanged(p0);
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException p0) {
        Player.Listener.super.onPlayerErrorChanged(p0);
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline p0, int p1) {
        Player.Listener.super.onTimelineChanged(p0, p1);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean p0) {
        Player.Listener.super.onSkipSilenceEnabledChanged(p0);
    }

    @Override
    public void onRepeatModeChanged(int p0) {
        Player.Listener.super.onRepeatModeChanged(p0);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int p0) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(p0);
    }

    @Override
    public void onEvents(@NonNull Player p0, @NonNull Player.Events p1) {
        Player.Listener.super.onEvents(p0, p1);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean p0, int p1) {
        Player.Listener.super.onPlayWhenReadyChanged(p0, p1);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean p0) {
        Player.Listener.super.onShuffleModeEnabledChanged(p0);
    }

    @Override
    public void onSeekBackIncrementChanged(long p0) {
        Player.Listener.super.onSeekBackIncrementChanged(p0);
    }

    @Override
    public void onAudioSessionIdChanged(int p0) {
        Player.Listener.super.onAudioSessionIdChanged(p0);
    }

    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata p0) {
        Player.Listener.super.onMediaMetadataChanged(p0);
    }

    @Override
    public void onSeekForwardIncrementChanged(long p0) {
        Player.Listener.super.onSeekForwardIncrementChanged(p0);
    }

    @Override
    public void onLoadingChanged(boolean p0) {
        Player.Listener.super.onLoadingChanged(p0);
    }

    @Override
    public void onPositionDiscontinuity(int p0) {
        Player.Listener.super.onPositionDiscontinuity(p0);
    }

    @Override
    public void onPlayerStateChanged(boolean p0, int p1) {
        Player.Listener.super.onPlayerStateChanged(p0, p1);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long p0) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(p0);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo p0, Player.PositionInfo p1, int p2) {
        Player.Listener.super.onPositionDiscontinuity(p0, p1, p2);
    }

    @Override
    public void onMediaItemTransition(MediaItem p0, int p1) {
        Player.Listener.super.onMediaItemTransition(p0, p1);
    }

    // A Cast player with an empty timeline has no media yet, so the URL is loaded at the position
    // instead of seeking. The worker thread leads back to the UI thread through reloadMedia.
    private void seekPlayer(int currentWindowIndex, long currentPosition, boolean playWhenReady) {
        if ((currentPlayer == castPlayer) && castPlayer.getCurrentTimeline().isEmpty()) {
            new Thread(() -> reloadMedia(currentPosition)).start();
        } else {
            currentPlayer.seekTo(currentWindowIndex, currentPosition);
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    // Sends the current episode to the Cast receiver with artwork, titles and an optional subtitle
    // track, then opens the cast dialog. Any failure shows an error dialog whose Close ends the
    // session and returns to local playback.
    private void loadMedia(String url, long position_in_seconds) {
        try {
            // The type comes from the URL: a path ending in .m3u8 maps to HLS, and anything not
            // recognized is sent as MP4.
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

            MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(Uri.parse(anime.imageUrl))
                    .setTitle(episodeNameView.getText())
                    .setAlbumTitle(anime.title)
                    .build();

            MediaItem.Builder builder = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(mediaMetadata)
                    .setMimeType(mimeType);

            if (! AppConfig.isNullOrEmpty(playbackState.subtitleUrl))
                builder.setSubtitles(
                        Collections.singletonList(
                                new MediaItem.Subtitle(
                                        Uri.parse(playbackState.subtitleUrl),
                                        playbackState.subtitleMimeType,
                                        AppConfig.animeSource.toLowerCase(),
                                        C.SELECTION_FLAG_DEFAULT))
                );

            mediaItem = builder.build();

            castPlayer.setMediaItem(mediaItem, position_in_seconds);

            progressBar.setVisibility(View.INVISIBLE);

            castButton.showDialog();

        } catch (Throwable e) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setNegativeButton("Close", (dialog, which) -> endCastSession(dialog, which));
            builder.show();
        }
    }

    private void endCastSession(DialogInterface dialog, int which) {
        castContext.getSessionManager().endCurrentSession(true);
        if (castPlayer != null)
            castPlayer.stop(true);
        if (exoPlayer != null)
            switchPlayer(exoPlayer);
    }

    // Every HTTP request of the local player carries the stream's referer and a user agent chosen
    // for its URL, and may follow redirects between http and https. The headers are read when the
    // factory is built, so a new referer needs a new player.
    @NonNull
    private DefaultDataSourceFactory buildDataSourceFactory() {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("Referer", playbackState.referer);
        reqHeaders.put("User-Agent", AppConfig.getUserAgent(playbackState.url));

        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        factory.setDefaultRequestProperties(reqHeaders);

        return new DefaultDataSourceFactory(this, factory);
    }

    // Moves playback between the local and Cast players. It takes position, play-when-ready and
    // window index from the current player unless that player has ended, stops it, and applies
    // them to the new one. With no current player, the values come from resumePosition and
    // autoPlay.
    private void switchPlayer(Player newPlayer) {
        if (currentPlayer == newPlayer) {
            return;
        }

        if (newPlayer == exoPlayer) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else { // newPlayer == castPlayer
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        long position = resumePosition;
        boolean autoplay = this.autoPlay;
        int periodIndex = 0;

        if (currentPlayer != null) {
            int playerState = currentPlayer.getPlaybackState();
            if (playerState != Player.STATE_ENDED) {
                position = currentPlayer.getCurrentPosition();
                autoplay = currentPlayer.getPlayWhenReady();
                periodIndex = currentPlayer.getCurrentWindowIndex();
            }
            currentPlayer.stop();
        }
        currentPlayer = newPlayer;

        // Media queue management.
        if (currentPlayer == exoPlayer) {
            // periodIndex starts at 0, so this seek is skipped only when the old player reported
            // C.INDEX_UNSET.
            boolean playRequested = periodIndex != C.INDEX_UNSET;
            exoPlayer.prepare();
            if (playRequested) {
                exoPlayer.seekTo(periodIndex, position);
            }
        }

        // Playback transition.
        if (periodIndex != C.INDEX_UNSET) {
            // seekPlayer seeks again and applies play-when-ready; on an empty Cast timeline it
            // loads the media instead.
            seekPlayer(periodIndex, position, autoplay);
        }
    }

    // The target of hideRunnable, so the timed hide goes through the same path as a tap.
    private void hideSystemUi() {
        hideControls();
    }

    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // The flag stops repeated calls from restarting the animations.
        if (controlsVisible) {
            // Slides the toolbar up by its height plus the status bar height, and the four side
            // buttons right by their own widths, over 500 ms each.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight() - AppConfig.getStatusBarHeight(this));
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth());
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth());
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth());
            objectAnimator.setDuration(500);
            objectAnimator.start();

            controlsVisible = false;
        }
    }

    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        if (!controlsVisible) {
            // The toolbar returns to status-bar height instead of 0, because the layout flags let
            // the window draw under the status bar.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(toolbarLayout, "translationY", AppConfig.getStatusBarHeight(this));
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(castButton, "translationX", 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(bufferButton, "translationX", 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();

            objectAnimator = ObjectAnimator.ofFloat(qualityButton, "translationX", 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();

            controlsVisible = true;
        }
    }

    // Looks up the views, wires the click handlers, sets up the Cast button and the web view, and
    // restores autoplay and position from a saved bundle.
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
        episodeButton = findViewById(R.id.btnEpisode);
        prevButton = findViewById(R.id.exo_prev2);
        nextButton = findViewById(R.id.exo_next2);
        // Buffer and quality buttons start hidden; quality is also dimmed and disabled until
        // refreshPlayer sees hasQualities.
        bufferButton.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);

        CastButtonFactory.setUpMediaRouteButton(this, castButton);

        try {
            // Any runtime failure while getting the Cast context leaves the button dimmed and
            // disabled, and castContext stays null.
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

        Drawable d = getResources().getDrawable(R.drawable.back_icon);
        final Resources.Theme theme = getTheme();
        final TypedValue value = new TypedValue();
        // Tints the back icon with the color in the theme's menuColor attribute.
        theme.resolveAttribute(R.attr.menuColor, value, true);

        d.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(d);
        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(this::onBackClick);
        bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
        AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
        qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
        qualityButton.setEnabled(false);
        qualityButton.setAlpha(0.3f);

        int screenOrientationCode = AppConfig.getInstance().getOrientation(this);
        // Shows the lock icon when the saved orientation is one of the two sensor-locked modes,
        // and the unlock icon otherwise; lockScreen switches between them.
        if (screenOrientationCode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || screenOrientationCode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.lock_icon);
        } else {
            lockButton.setImageResource(R.drawable.unlock_icon);
        }

        prevButton.setOnTouchListener(new ButtonTouchListener());
        prevButton.setOnClickListener(this::onPrevClick);
        nextButton.setOnTouchListener(new ButtonTouchListener());
        nextButton.setOnClickListener(this::onNextClick);
        episodeButton.setOnTouchListener(new ButtonTouchListener());
        episodeButton.setOnClickListener(this::onEpisodeClick);

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setShowShuffleButton(false);
        playerView.requestFocus();

        castControlView = findViewById(R.id.cast_player_view);

        // A saved bundle restores autoplay and position; a fresh start resets to autoplay from the
        // default position.
        if (savedInstanceState != null) {
            this.autoPlay = savedInstanceState.getBoolean("auto_play");
            this.resumePosition = savedInstanceState.getLong("position");
        } else {
            resetPosition();
        }

        findViewById(R.id.root).setOnClickListener(this::onRootClick);

        // Init Web-Player

        webPlayerView = findViewById(R.id.webPlayerView);
        // A transparent background lets the layout behind the web view show until a page is drawn.
        webPlayerView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webPlayerView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webPlayerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, so http resources load inside
            // https pages; third-party cookies are accepted for embedded players.
            settings.setMixedContentMode(0);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView, true);
        }

        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webPlayerView.setWebViewClient(new MyWebViewClient());
        webPlayerView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webPlayerView));
        webPlayerView.setOnTouchListener(this::onWebTouch);
        showBlankPage();
    }

    // Dimmed and disabled when there are no devices, partly shown when devices exist but none is
    // connected, and fully shown with the local player paused while connecting or connected.
    private void onCastStateChanged(int cast_state) {
        if (cast_state == CastState.NO_DEVICES_AVAILABLE) {
            castButton.setAlpha(0.3f);
            castButton.setEnabled(false);
        } else if (cast_state == CastState.NOT_CONNECTED) {
            castButton.setAlpha(0.8f);
            castButton.setEnabled(true);
        } else {
            if (exoPlayer != null)
                exoPlayer.setPlayWhenReady(false);
            castButton.setAlpha(1.0f);
            castButton.setEnabled(true);
        }
    }

    // On API 21 and later, finishAndRemoveTask also removes the task from the recents list.
    private void onBackClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    // This button raises the index and the next button lowers it, which matches the button states
    // set in loadEpisode.
    private void onPrevClick(View v) {
        nextEpisode();
    }

    private void onNextClick(View v) {
        previousEpisode();
    }

    private void onEpisodeClick(View v) {
       showEpisodeList();
    }

    private void onRootClick(View v) {
        if (!controlsVisible) {
            showControls();
            return;
        }
        hideControls();
    }

    // A press toggles the custom controls, the same as a tap on the root view.
    private boolean onWebTouch(View v, MotionEvent m) {
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
            if (!controlsVisible) {
                showControls();
            } else {
                hideControls();
            }
        }
        // Returning false lets the page still receive the touch.
        return false;
    }

    // Shows the stream in the web view and watches the page's requests for a direct media URL to
    // hand back to the native player. Direct media URLs get a video.js page; anything else is
    // embedded in a full-size iframe. The referer is the base URL, so relative links resolve
    // against it.
    private void loadHtmlPlayer() {
        int type = Util.inferContentType(playbackState.url);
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

        String html;
        html = "<html><head>\n";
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
        // In portrait, the iframe is placed 125 px from the top at 60 percent of the height.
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

        // The same marker test picks the player scripts here and the video element below.
        if (AppConfig.containsAny(playbackState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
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

        if (AppConfig.containsAny(playbackState.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
            html += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
            // htmlEncode stops quotes and angle brackets in the URL from ending the attribute.
            html += "    <source src=\"" + TextUtils.htmlEncode(playbackState.url) + "\" type=\"" + mimeType + "\">\n";
            html += "</video>\n";
            html += "<script>\n";
            html += "var player = videojs('webPlayer');\n";
            html += "player.play();\n";
            html += "</script>\n";
        } else {
            html += "<iframe src=\"" + TextUtils.htmlEncode(playbackState.url) + "\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
            html += "</iframe>";
        }
        html += "</body></html>";

        webPlayerView.loadDataWithBaseURL(playbackState.referer, html, "text/html", "UTF-8", "");
        webPlayerView.setVisibility(View.VISIBLE);
        // Starting at 2 makes the first intercepted media request reach 3 and trigger the switch;
        // later ones go past 3 and are ignored. onPlayerError treats a value of 2 or more as
        // meaning the web page was already tried.
        playbackState.interceptCount = 2;
        webPlayerView.setWebViewClient(new MyWebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // shouldInterceptRequest runs on a WebView background thread, so the switch is
                // posted to the UI thread. Requests to the analytics host named in the test are
                // skipped even when their URLs look like media.
                String url = request.getUrl().toString();
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    playbackState.interceptCount++;
                    if (playbackState.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> redirectTo(request));
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
                    playbackState.interceptCount++;
                    if (playbackState.interceptCount == 3) {
                        AppConfig.recordUrl(url);
                        runOnUiThread(() -> redirectTo(url));
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the web view on the generated page instead of following
                // links.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // Clears the page, marks native playback and calls saveProgress, which releases the
            // current players so refreshPlayer builds a new one for the captured URL.
            private void redirectTo(WebResourceRequest request) {
                webPlayerView.setVisibility(View.GONE);
                webPlayerView.loadUrl("about:blank");
                playbackState.url = request.getUrl().toString();
                playbackState.useWebPlayer = false;
                // converting player
                saveProgress();
                refreshPlayer();
            }

            private void redirectTo(String url) {
                webPlayerView.setVisibility(View.GONE);
                webPlayerView.loadUrl("about:blank");
                playbackState.url = url;
                playbackState.useWebPlayer = false;
                // converting player
                saveProgress();
                refreshPlayer();
            }
        });
        progressBar.setVisibility(View.INVISIBLE);
    }

    // Loads an empty transparent page so the web view shows nothing until a stream needs it.
    private void showBlankPage() {
        String html;
        html = "<html><head>\n";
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

    // Records only while a player exists; otherwise the last stored values stay.
    private void savePlaybackPosition() {
        if (currentPlayer != null) {
            autoPlay = currentPlayer.getPlayWhenReady();
            resumePosition = Math.max(0, currentPlayer.getContentPosition());
        }
    }

    // Either shows the web page, or shows the local player area and updates the quality button. A
    // player is built only when currentPlayer is null; otherwise only visibility and the quality
    // button change.
    private void refreshPlayer() {
        if (playbackState.useWebPlayer) {
            // Left invisible here; loadHtmlPlayer makes it visible after starting the page load.
            webPlayerView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.GONE);
            castControlView.setVisibility(View.GONE);
            loadHtmlPlayer();
            return;
        }

        webPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        castControlView.setVisibility(View.GONE);

        if (playbackState.hasQualities) {
            qualityButton.setAlpha(1f);
            qualityButton.setEnabled(true);
            qualityButton.setText(AppConfig.selectedQuality + "p");
        } else {
            qualityButton.setAlpha(0.3f);
            qualityButton.setEnabled(false);
            qualityButton.setText("---p");
        }

        if (currentPlayer != null) return;

        if (episodeSources == null)
            episodeSources = anime.episodes.get(episodeIndex).sources.get(sourceIndex);

        // With no URL, the referer is played instead.
        if (AppConfig.isNullOrEmpty(playbackState.url))
            playbackState.url = playbackState.referer;

        if (!AppConfig.isNullOrEmpty(playbackState.subtitleUrl)) {
            MediaItem.Subtitle subtitle = new MediaItem.Subtitle(
                    Uri.parse(playbackState.subtitleUrl),
                    playbackState.subtitleMimeType,
                    AppConfig.animeSource.toLowerCase(),
                    C.SELECTION_FLAG_DEFAULT);

            mediaItem = new MediaItem.Builder()
                    .setUri(playbackState.url)
                    .setSubtitles(Collections.singletonList(subtitle))
                    .build();
        } else {
            mediaItem = MediaItem.fromUri(playbackState.url);
        }

        // Keeps the default minimum and maximum buffer but waits for the user's buffer setting
        // before playback starts: 15 seconds becomes 15000 ms.
        exoPlayer = new SimpleExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory())).setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build()).build();

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.addListener(this);
        exoPlayer.setPlayWhenReady(autoPlay);
        playerView.setPlayer(exoPlayer);

        try {
            // A new Cast player is made on each build; any failure here is only logged.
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
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A Cast session that is already running takes playback straight to the receiver.
        boolean isCastSessionAvailable = castPlayer != null && castPlayer.isCastSessionAvailable();

        switchPlayer(isCastSessionAvailable ? castPlayer : exoPlayer);
    }

    // Maps the dialog row to seconds in the order that changeBuffer shows, so row 2 gives 10.
    // saveProgress releases the player, so refreshPlayer rebuilds it with the new setting.
    private void onBufferSelected(DialogInterface dialog, int which) {
        int buffer_selected = 15;
        switch (which) {
            case 0:
                buffer_selected = 0;
                break;
            case 1:
                buffer_selected = 5;
                break;
            case 2:
                buffer_selected = 10;
                break;
            case 3:
                buffer_selected = 15;
                break;
            case 4:
                buffer_selected = 20;
                break;
            case 5:
                buffer_selected = 30;
                break;
        }
        AppConfig.getInstance().setBufferSeconds(getApplicationContext(), buffer_selected);
        bufferButton.setText(String.valueOf(buffer_selected));
        saveProgress();
        refreshPlayer();
    }

    public void changeBuffer(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        CharSequence[] options = {String.valueOf(0), String.valueOf(5),
                String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
        builder.setItems(options, (dialog, which) -> onBufferSelected(dialog, which));
        builder.show();
    }

    // Stores the chosen quality and runs the loader again for the current episode. saveProgress
    // comes first so the loader's refreshPlayer can build a new player.
    private void onQualitySelected(DialogInterface dialog, int which) {
        AppConfig.selectedQuality = AppConfig.qualityOptions[which];
        AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
        String title = AppConfig.selectedQuality + "p";
        qualityButton.setText(title);
        saveProgress();
        newLoader().executeOnExecutor(AppConfig.executor, anime.episodes.get(episodeIndex).url);
    }

    // Offers the first five quality options; onQualitySelected uses the row number as an index
    // into the same array.
    public void changeQuality(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        String p0 = AppConfig.qualityOptions[0] + "p";
        String p1 = AppConfig.qualityOptions[1] + "p";
        String p2 = AppConfig.qualityOptions[2] + "p";
        String p3 = AppConfig.qualityOptions[3] + "p";
        String p4 = AppConfig.qualityOptions[4] + "p";

        CharSequence[] options = {p0, p1, p2, p3, p4};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
        builder.setItems(options, (dialog, which) -> onQualitySelected(dialog, which));
        builder.show();
    }

    // Back closes the screen, and the event is still passed on below. Other keys go first to the
    // controller of the active player and reach the activity only if that controller does not
    // handle them.
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else
                finish();
        }
        if (currentPlayer == exoPlayer) {
            return playerView.dispatchKeyEvent(event)
                    || super.dispatchKeyEvent(event);

        } else if (currentPlayer == castPlayer) {
            return castControlView.dispatchKeyEvent(event)
                    || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    // Switches between free sensor rotation and a locked mode, saves and applies the choice, then
    // restarts the hide timer so the controls stay up for another hideDelay.
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        int screenOrientationCode = AppConfig.getInstance().getOrientation(this);
        // A lock keeps the orientation the screen has now.
        if (screenOrientationCode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || screenOrientationCode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.unlock_icon);
            AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Portrait locks to sensor portrait; any other orientation locks to sensor landscape.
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

        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, hideDelay);
    }

    // Moves to a lower index; at index 0 nothing happens.
    private void previousEpisode() {
        if (episodeIndex > 0) {
            saveProgress();
            resetPosition();
            episodeIndex--;
            loadEpisode();
        }
    }

    // Moves to a higher index; loadEpisode disables the button that calls this at the last index.
    private void nextEpisode() {
        if (episodeIndex < anime.episodes.size()) {
            saveProgress();
            resetPosition();
            episodeIndex++;
            loadEpisode();
        }
    }

}
