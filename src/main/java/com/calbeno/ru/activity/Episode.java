/*
 * Plays one episode of a series in a full-screen video screen and lets the user move between
 * episodes, pick quality and buffer length, lock orientation, and cast. loadEpisode marks the
 * episode watched and starts a SourceLoadTask, which resolves a playable StreamInfo off the UI
 * thread and hands it back to updatePlayer. updatePlayer builds a local ExoPlayer plus a
 * CastPlayer and uses switchPlayer to keep exactly one of them as currentPlayer, or falls back to
 * an HTML player inside the web view. When a web page requests a media URL, that URL is fed back
 * to the native player. releasePlayers must run before any reload, because updatePlayer only
 * builds players while currentPlayer is null.
 */
package com.calbeno.ru.activity;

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
import app.settings.EpisodeListAdapter7;
import app.settings.FileUtils;
import app.settings.OverlayOptions;

@SuppressWarnings({"deprecation","RestrictedApi"}) 
public class Episode extends FragmentActivity implements
    StyledPlayerControlView.VisibilityListener, Player.Listener {

	// Taken from the shared selection when the activity is constructed; it may be null after
	// process death, in which case onCreate restores it from the saved state or the intent.
	private AnimeItem series = AppConfig.selectedItem;

	// playback ---------------------------------------------------------------
	private SimpleExoPlayer exoPlayer;
	private StyledPlayerView playerView;
	// Play-when-ready and position carried across player rebuilds and saved in the instance state;
	// savePlayerState refreshes both from the live player.
	private boolean autoPlay = false;
	private MediaItem mediaItem;
	private long position = 0L;
	private String mimeType;
	// cast -------------------------------------------------------------------
	private CastContext castContext;
	// Kept as one final instance so onDestroy can remove the same listener that initViews
	// registered.
	private final CastStateListener castStateListener = state -> onCastStateChanged(state);
	private ProgressBar progressBar;
	private CastPlayer castPlayer;
	private MediaRouteButton castButton;
	private StyledPlayerControlView castControlView;
	// media source -----------------------------------------------------------
	private AnimeItem.EpisodeSources currentSource;
	// Whichever of exoPlayer or castPlayer is active; null between releasePlayers and the next
	// updatePlayer, and updatePlayer uses that null to decide whether to build new players.
	private Player currentPlayer;
	// Delay in milliseconds before the overlay controls auto-hide, i.e. 10 seconds.
	private int hideDelayMs = 10000;
	// Created on the UI thread during construction, so the hide and ad-refresh runnables posted
	// here run on the UI thread.
	private Handler handler = new Handler();
	// Tracks whether the toolbar and side buttons are slid in, so show/hide animate only on a real
	// change.
	private boolean controlsVisible = false;
	// activity state ---------------------------------------------------------
	private int episodeIndex = 0;
	private int sourceIndex = 0;
	private TextView episodeNameView;
	// Shared by reference with SourceLoadTask, which may replace it with a newly resolved instance
	// when it finishes.
	private StreamInfo streamInfo = new StreamInfo();
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton backButton;
	private ImageButton lockButton;
	private Button episodeButton;
	private Button qualityButton;
	private Button bufferButton;
	private MyWebView webView;
	private LinearLayout toolbar;
	// async task -------------------------------------------------------------
	private SourceLoadTask loadTask;

	// Player ---------------------------------------------------------------------------

	@Override
	public void onPlaybackStateChanged(@Player.State int playbackState) {
		// Exceptions are swallowed so a state callback can never crash playback, e.g. when
		// currentSource is still null.
		try {
		if (playbackState == Player.STATE_ENDED) {
			progressBar.setVisibility(View.INVISIBLE);
			showControls();
		}

		// Buffering shows the spinner, and ready hides it; the ended case above also shows the
		// controls so the user can pick the next episode.
		if (playbackState == Player.STATE_BUFFERING)
			progressBar.setVisibility(View.VISIBLE);
		else if (playbackState == Player.STATE_READY) {
            progressBar.setVisibility(View.INVISIBLE);
			// Resume from the stored position rewound by 10 seconds so the user gets some context
			// back, e.g. 125000 ms seeks to 115000 ms, while 8000 ms is used as is because
			// rewinding would go negative.
			if (currentSource.position > 0) {
				if (currentSource.position > 10000)
					currentPlayer.seekTo(0, currentSource.position - 10000);
				else currentPlayer.seekTo(0, currentSource.position);
				// Cleared after the first ready event so later buffering/ready cycles do not jump
				// back again.
				currentSource.position = 0;
			}
		}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPlayerError(PlaybackException e) {
		// A cast failure only reports the message; closing the dialog ends the cast session and
		// returns to the local player.
		if (currentPlayer == castPlayer) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Error");
			dialog.setMessage(e.getMessage());
			dialog.setNegativeButton("Close", (d, id) -> onCastErrorClose(d, id));
			dialog.show();
		}
		else {
			// For local playback, first try the next candidate stream unless the referer host is
			// in the blocked list or the candidate list is used up.
			if (!AppConfig.containsAny(streamInfo.referer, AppConfig.blockedHosts, ";")
				 && streamInfo.index < streamInfo.sources.size()) {
				releasePlayers();
				resetPlaybackPosition();
				// Resolving the next stream may involve network calls, so it runs on a plain
				// thread and posts updatePlayer back to the UI thread.
				new Thread(() -> loadNextStream()).start();
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
            // As a last resort, retry in the web view. loadWebPlayer sets interceptCount to 2, so
            // this fallback happens at most once per stream.
            if (!AppConfig.isNullOrEmpty(streamInfo.url) && streamInfo.interceptCount < 2) {
				streamInfo.useWebPlayer = true;
				updatePlayer();
            }
            savePlayerState();
            showControls();
		}
	}

	// Asks AppConfig for the first playable stream after the current index and replaces streamInfo
	// with it; must be called off the UI thread.
	private void loadNextStream() {
		// load next stream from list
		streamInfo = AppConfig.getInstance().resolveStreamAt(currentSource.links, streamInfo.index + 1);
		runOnUiThread(() -> updatePlayer());
	}

	// Captures the URL on the calling thread, then builds the cast item on the UI thread at the
	// given position in milliseconds.
	private void loadMediaAsync(final long position) {
		final String url = streamInfo.url;
		runOnUiThread(() -> loadMedia(url, position));
	}

	private void loadMedia(String url, long position) {
		try {
			// The MIME type is inferred from the URL, e.g. a path ending in .m3u8 maps to HLS and
			// .mpd to DASH; anything unrecognised is sent to the receiver as MP4.
			int type = Util.inferContentType(url);
			switch (type) {
				case C.TYPE_DASH: mimeType = MimeTypes.APPLICATION_MPD; break;
				case C.TYPE_SS: mimeType = MimeTypes.APPLICATION_SS; break;
				case C.TYPE_HLS: mimeType = MimeTypes.APPLICATION_M3U8; break;
				default: mimeType = MimeTypes.VIDEO_MP4; break;
			}

			// Metadata lets the cast receiver show the series artwork, episode name and series
			// title.
			MediaMetadata metadata = new MediaMetadata.Builder()
				.setArtworkUri(Uri.parse(series.imageUrl))
				.setTitle(episodeNameView.getText())
				.setAlbumTitle(series.title)
				.build();

			MediaItem.Builder builder = new MediaItem.Builder()
				.setUri(url)
				.setMediaMetadata(metadata)
				.setMimeType(mimeType);
			// The subtitle track is labelled with the lower-cased source name and flagged as the
			// default selection.
			if (!AppConfig.isNullOrEmpty(streamInfo.subtitleUrl)) {
				MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(streamInfo.subtitleUrl), streamInfo.subtitleMimeType,
						AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);
				builder.setSubtitles(Collections.singletonList(subtitle));
			}

			mediaItem = builder.build();

			// Loads the item on the cast device at the local player's last position, then opens
			// the route dialog.
			castPlayer.setMediaItem(mediaItem, position);
			progressBar.setVisibility(View.INVISIBLE);
			castButton.showDialog();
		} catch (Throwable exc) {
			// Any failure while building or sending the item shows an error dialog; dismissing it
			// tears the cast session down.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Error");
			dialog.setMessage(exc.getMessage());
			dialog.setNegativeButton("Close", (d, id) -> onCastErrorDismiss(d, id));
			dialog.show();
		}
	}

	// Cast setup -----------------------------------------------------------------------------

	private void switchPlayer(Player newPlayer) {
		// Switching to the player that is already active would stop it and restart it, so it is a
		// no-op.
		if (currentPlayer == newPlayer) return;

		if (newPlayer == exoPlayer) {
			playerView.setVisibility(View.VISIBLE);
			castControlView.hide();
		}
		else {
			playerView.setVisibility(View.GONE);
			castControlView.show();
		}

		// Defaults come from the saved fields, used when there was no previous player to read
		// from.
		long lastPosition = position;
		boolean lastPlayWhenReady = autoPlay;
		int lastWindowIndex;

		if (currentPlayer != null) {
			// A finished player is not asked for its position, so the new player starts from the
			// saved position at the first window.
			if (currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
				lastPosition = currentPlayer.getCurrentPosition();
				lastPlayWhenReady = currentPlayer.getPlayWhenReady();
				lastWindowIndex = currentPlayer.getCurrentWindowIndex();
			}
			else lastWindowIndex = 0;
			// The old player is stopped before the new one takes over, so the two never play at
			// once.
			currentPlayer.stop();
		}
		else lastWindowIndex = 0;
		currentPlayer = newPlayer;

		if (newPlayer == exoPlayer) {
			// The local player must be prepared before seeking; a window index of -1 means no
			// position to restore.
			boolean hasWindow = lastWindowIndex != -1;
			exoPlayer.prepare();
			if (hasWindow) exoPlayer.seekTo(lastWindowIndex, lastPosition);
		}
		// For cast this either seeks or, with an empty cast timeline, loads the media item first.
		if (lastWindowIndex != -1)
			restorePosition(lastWindowIndex, lastPosition, lastPlayWhenReady);
	}


	// Toolbar actions ------------------------------------------------------------------------

	private void onBackClick(View view) {
		// Removes the task from recents as well on API 21 and above; older versions only finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
		else finish();
	}

    // Taps on the empty root area toggle the overlay controls.
    private void onRootClick(View view) {
		if (!controlsVisible) showControls();
		else hideControls();
	}

	// Returning false lets the web view still receive the touch, so its page player keeps working
	// while the overlay toggles.
	private boolean onWebTouch(View v, MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (!controlsVisible) showControls();
			else hideControls();
		}
		return false;
	}

	// Stores the current episode's progress through releasePlayers, then opens the chosen row; the
	// dialog closes even if loading throws.
	private void onEpisodeSelected(AlertDialog dialog, View item, int position) {
		try {
			releasePlayers();
			resetPlaybackPosition();
			episodeIndex = position;
			loadEpisode();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		dialog.dismiss();
	}

	private void onBufferSelected(DialogInterface dialog, int which) {
		// Maps the dialog row to seconds, in the same order as the items in changeBuffer; e.g. row
		// 5 gives 30. An unknown row keeps the default of 15.
		int seconds = 15;
		switch (which) {
			case 0: seconds = 0; break;
			case 1: seconds = 5; break;
			case 2: seconds = 10; break;
			case 3: seconds = 15; break;
			case 4: seconds = 20; break;
			case 5: seconds = 30; break;
		}
		AppConfig.getInstance().setBufferSeconds(getApplicationContext(), seconds);
		bufferButton.setText(String.valueOf(seconds));
		// reload episode
		releasePlayers();
		// With currentPlayer now null, updatePlayer builds a new ExoPlayer whose load control uses
		// the new value, e.g. 30 s becomes 30000 ms of buffer before playback starts.
		updatePlayer();
	}

	private void onQualitySelected(DialogInterface dialog, int which) {
		// The row index matches the order of qualityItems in changeQuality, which lists
		// qualityOptions[0] to [4].
		AppConfig.selectedQuality = AppConfig.qualityOptions[which];
		AppConfig.getInstance().saveQuality(getApplicationContext(), AppConfig.selectedQuality);
		String quality = AppConfig.selectedQuality + "p";
		qualityButton.setText(quality);
		// reload episode
		releasePlayers();
		// Quality affects which stream is resolved, so the sources are fetched again for the
		// current episode rather than only rebuilding the player.
		createLoadTask().executeOnExecutor(AppConfig.executor, series.episodes.get(episodeIndex).url);
	}

	private void onPrevClick(View view) {
		playPrevEpisode();
	}

    private void onNextClick(View view) {
		playNextEpisode();
	}

	private void onEpisodeListClick(View view) {
		showEpisodeList();
	}

	// Greys out and disables the cast button when no device is found, dims it slightly when
	// devices exist but none is connected, and shows it fully when connecting or connected.
	private void onCastStateChanged(int state) {
		if (state == CastState.NO_DEVICES_AVAILABLE) {
			castButton.setAlpha(0.3f);
			castButton.setEnabled(false);
		}
		else if (state == CastState.NOT_CONNECTED) {
			castButton.setAlpha(0.8f);
			castButton.setEnabled(true);
		}
		else {
			// release other player
			if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
			castButton.setAlpha(1f);
			castButton.setEnabled(true);
		}
	}

	// Same teardown as onCastErrorClose: end the session, stop the cast player and return to the
	// local player.
	private void onCastErrorDismiss(DialogInterface dialog, int id) {
		castContext.getSessionManager().endCurrentSession(true);
		if (castPlayer != null) castPlayer.stop(true);
		if (exoPlayer != null) switchPlayer(exoPlayer);
	}

	private void onCastErrorClose(DialogInterface dialog, int id) {
		castContext.getSessionManager().endCurrentSession(true);
		if (castPlayer != null) castPlayer.stop(true);
		if (exoPlayer != null) switchPlayer(exoPlayer);
	}

	// Posted through hideControlsRunnable to auto-hide the overlay.
	private void onHideTimeout() {
		hideControls();
	}

	// Posted through refreshRunnable; scheduleRefresh re-posts it, which makes a repeating ad
	// cycle.
	private void onRefreshTimeout() {
		scheduleRefresh();
	}

	// ----------------------------------------------------------------------------------------------

	private void cleanupCache() {
		// Runs on a background thread started by loadEpisode; frees disk space for watched
		// episodes other than the current one.
		try {
			for (AnimeItem.Episode2 ep : series.episodes) {
				if (!ep.watched) continue;
				// Titles are compared case-insensitively, so the episode being played is never
				// deleted.
				if (!ep.title.equalsIgnoreCase(series.episodes.get(episodeIndex).title)) {
					String path = AppConfig.storePath + "/" + series.title + "/" + ep.title + ".mp4";
					// Strips every character that is not a word character, a Cyrillic letter, a
					// digit, underscore, slash, dot or hyphen, so the path matches how cached
					// files are named on disk.
					path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					final File file = new File(path);
					try {
						// A failed delete is logged, and the loop goes on to the next episode.
						FileUtils.delete(file);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			// The size stays empty if the folder cannot be measured; a missing folder reports a
			// size of zero.
			String size = "";
			try {
				String path = AppConfig.storePath + "/" + series.title;
				path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
				final File fld = new File(path);
				size = FileUtils.formatSize(fld.exists() ? FileUtils.getSize(fld) : 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			AppConfig.getInstance().updateItem(series);
			// Resets progress, download count and cached sources of the cleaned episodes, so they
			// are fetched again next time.
			for (AnimeItem.Episode2 ep : series.episodes) {
				if (!ep.watched) continue;
				if (ep.title.equalsIgnoreCase(series.episodes.get(episodeIndex).title)) continue;
				ep.progress = 0;
				ep.downloadedBytes = 0;
				ep.sources.clear();
			}
			series.cacheSize = size;
			AnimeRepository.save(series);
		} catch(Throwable e){
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------
	//  Episode list
	// ----------------------------------------------------------------------------------------------

	private void showEpisodeList() {
		// Builds a dialog with the series' episode list, scrolled to the current one; choosing a
		// row loads that episode.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		final View dialogView = getLayoutInflater().inflate(R.layout.list_episodes, null);

		alertDialogBuilder.setView(dialogView);

		final TextView txtAnime = dialogView.findViewById(R.id.txtAnime);
		final RecyclerView lstDetail = dialogView.findViewById(R.id.lstDetail);

		txtAnime.setText(series.title);

		// Prefers the stored copy of the series, so the list shows the latest watched flags and
		// progress.
		AnimeItem anime = AnimeRepository.find(series.title);
		if (anime == null) anime = series;

		final EpisodeListAdapter7 adpt = new EpisodeListAdapter7(this, anime, episodeIndex);
		// Selection goes through the touch listener below and not the adapter's own clicks, so the
		// dialog can be dismissed after a choice.
		adpt.clickable = false;
		lstDetail.setAdapter(adpt);
		lstDetail.setLayoutManager(new LinearLayoutManager(this));
		lstDetail.addItemDecoration(new DividerDecoration(this, 0));
		lstDetail.addItemDecoration(new SpacingDecoration(2));
		lstDetail.smoothScrollToPosition(episodeIndex);

		final AlertDialog dialog = alertDialogBuilder.create();

		lstDetail.addOnItemTouchListener(
			new ItemClickListener(this, (view, position) -> onEpisodeSelected(dialog, view, position)));

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// ----------------------------------------------------------------------------------------------
	//  Activity lifecycle
	// ----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The spherical theme has to be chosen before super.onCreate so that the window is created
        // with it.
        Intent intent = getIntent();
		if (intent.getStringExtra("spherical_stereo_mode") != null)
			setTheme(R.style.PlayerTheme_Spherical);

        super.onCreate(savedInstanceState);

        int theme = AppConfig.getInstance().getThemeIndex(this);
		AppConfig.applyTheme(this, theme);

        // must be set before creating the view
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// After a restart the source name may be missing; it is read back from preferences and
		// lower-cased before the source is set up.
		if (AppConfig.animeSource == null) {
			SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String source = prefs.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getApplicationContext(), source);
			AppConfig.animeSource = source;
		}
		AppConfig.infoPrefsName = "AnimeRussianInfo";
		AppConfig.prefsName = "AnimeRussian_preferences";

		((ThreadPoolExecutor)AppConfig.executor).getQueue().clear();

    	setContentView(R.layout.act_episode);

		// Enables a swipe from the left 10% edge to close the screen; the swipe completes past 25%
		// of the width or at a velocity above 2400.
		OverlayOptions.OptionsBuilder builder = new OverlayOptions.OptionsBuilder();
		builder.setPosition(SlidrPosition.LEFT);
		builder.setSensitivity(1f);
		builder.setScrimColor(Color.BLACK);
		builder.setScrimStartAlpha(0.8f);
		builder.setScrimEndAlpha(0f);
		builder.setVelocityThreshold(2400f);
		builder.setDistanceThreshold(0.25f);
		builder.setEdgeOnly(true);
		builder.setEdgeSize(0.1f);

    	Slidr.attach(this, builder.build().toSlidrConfig());
    	initViews(savedInstanceState);

    	// series is only null when the process was recreated, and then the saved bundle names the
    	// series.
    	if (series == null) restoreState(savedInstanceState);
        // A saved index takes priority over the launching intent, so rotation keeps the current
        // episode.
        episodeIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosEpisode", 0) : intent.getIntExtra("iPosEpisode", 0);

        // load episode
		loadEpisode();
	}

	// Reused for a new request while on top: the current episode's progress is stored, and the
	// series is cleared so loadEpisode looks it up by the new intent's name.
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		releasePlayers();
		// new position
		resetPlaybackPosition();

		setIntent(intent);
		series = null;
		episodeIndex = intent.getIntExtra("iPosEpisode", 0);
		loadEpisode();
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the screen at once; the event is still passed on below.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask(); else finish();
		}
		// See whether the player view wants to handle media or DPAD keys events.
		if (currentPlayer == exoPlayer)
			return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
		else if (currentPlayer == castPlayer)
			return castControlView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	// Offers five resolutions taken in order from qualityOptions, each shown with a "p" suffix;
	// the choice is handled by onQualitySelected.
	public void changeQuality(View v) {
		YoYo.with(Techniques.Wave)
			.duration(500)
			.playOn(v);
		CharSequence[] qualityItems = { AppConfig.qualityOptions[0] + "p", AppConfig.qualityOptions[1] + "p",
				AppConfig.qualityOptions[2] + "p", AppConfig.qualityOptions[3] + "p", AppConfig.qualityOptions[4] + "p" };

		//Creating the instance of AlertDialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//Setting a title for the window
		builder.setTitle(AppConfig.getString(R.string.msg_change_quality));
		//Set the list of items that have to be appeared in dialog
		builder.setItems(qualityItems, (dialog, which) -> onQualitySelected(dialog, which));

		//Creating the AlertDialog object
		AlertDialog alertDialog = builder.create();
		//Display AlertDialog
		alertDialog.show();
	}

	// Offers buffer lengths in seconds; the row order must match the switch in onBufferSelected.
	public void changeBuffer(View v) {
		YoYo.with(Techniques.Wave)
				.duration(500)
				.playOn(v);
		CharSequence[] items = { String.valueOf(0), String.valueOf(5),
				String.valueOf(10), String.valueOf(15), String.valueOf(20), String.valueOf(30) };

		//Creating the instance of AlertDialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//Setting a title for the window
		builder.setTitle(AppConfig.getString(R.string.msg_change_buffer));
		//Set the list of items that have to be appeared in dialog
		builder.setItems(items, (dialog, which) -> onBufferSelected(dialog, which));

		//Creating the AlertDialog object
		AlertDialog alertDialog = builder.create();
		//Display AlertDialog
		alertDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only local playback is paused; a cast session keeps playing on the receiver. Without a
		// player, autoPlay is cleared so the next player starts paused.
		if (currentPlayer == exoPlayer) {
			if (currentPlayer != null)
				currentPlayer.setPlayWhenReady(false);
			else autoPlay = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (castContext != null) castContext.removeCastStateListener(castStateListener);
		if (loadTask != null) loadTask.cancel(true);

		if (handler != null) handler.removeCallbacksAndMessages(null);

		releasePlayers();
		AppConfig.getInstance().destroyWebView(webView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies immersive full screen, since the system may clear these flags while the
		// activity is in the background.
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		try {
			// Local playback resumes 10 seconds earlier than where it stopped, e.g. 60000 ms
			// resumes at 50000 ms; positions up to 10 seconds are not moved.
			if (currentPlayer == exoPlayer) {
				if (currentPlayer != null) {
					if (currentPlayer.getCurrentPosition() > 10000)
						currentPlayer.seekTo(0, currentPlayer.getCurrentPosition() - 10000);
					currentPlayer.setPlayWhenReady(true);
				}
				else autoPlay = true;
			}
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys are read back by restoreState and by the onCreate/initViews paths.
		outState.putString("AnimeName", series.title);
		outState.putString("COVER_PATH", AppConfig.coverPath);
		outState.putString("STORE_PATH", AppConfig.storePath);
		outState.putBoolean("DisableAds", AppConfig.adsRemoved);
		outState.putInt("iPosEpisode", episodeIndex);

		// player state
		savePlayerState();
		outState.putBoolean("auto_play", autoPlay);
		outState.putLong("position", position);
	}

	private void savePlayerState() {
		if (currentPlayer != null) {
			autoPlay = currentPlayer.getPlayWhenReady();
			// Clamped to zero so an unset position from the player is never stored as negative.
			position = Math.max(0, currentPlayer.getContentPosition());
		}
	}

	// Restores the shared paths and flags from the bundle and finds the series again by its saved
	// name.
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (series == null) series = AnimeRepository.find(savedInstanceState.getString("AnimeName"));
			AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
			AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
			AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
			episodeIndex = savedInstanceState.getInt("iPosEpisode", 0);
		}
	}

	// Toggles between free rotation and a lock on the current orientation, stores the choice and
	// applies it at once.
	public void lockScreen(View v) {
		YoYo.with(Techniques.Wave)
				.duration(500)
				.playOn(v);
		// set lock
		int lockMode = AppConfig.getInstance().getOrientation(this);
		// A sensor-landscape or sensor-portrait mode means locked, so the button unlocks to full
		// sensor rotation.
		if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				|| lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			lockButton.setImageResource(R.drawable.unlock_icon);
			AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else AppConfig.getInstance().setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			lockButton.setImageResource(R.drawable.lock_icon);
		}
		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Restarts the auto-hide countdown, so the controls stay up for a full delay after the
		// tap.
		handler.removeCallbacks(hideControlsRunnable);
		handler.postDelayed(hideControlsRunnable, hideDelayMs);
	}

	// ----------------------------------------------------------------------------------------------
	//  Web view
	// ----------------------------------------------------------------------------------------------

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView() {
		// A transparent background keeps the player area black-free until a page draws into it.
		webView.setBackgroundColor(0);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		webSettings.setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Pages may embed HTTP media inside HTTPS players and rely on third-party cookies, so
			// both are allowed on API 21 and above.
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
		// Lets the embedded player start without a tap.
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		webView.setWebViewClient(new MyWebViewClient());
		// The chrome client receives the videoLayout container so page video can go full screen
		// inside it.
		webView.setWebChromeClient(new FullscreenChromeClient((FrameLayout) findViewById(R.id.videoLayout), webView));

		webView.setOnTouchListener((v, ev) -> onWebTouch(v, ev));

		// Starts with an empty transparent page; loadWebPlayer replaces it when it is needed.
		loadBlankPage();
	}

	private void loadBlankPage() {
		String summary = "<html><head>\n";
		summary += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
		summary += "<style>\n";
		summary += " body {\n";
		summary += "    background-color:transparent;\n";
		summary += "    margin: 0;\n";
		summary += "    padding: 0;\n";
		summary += "    width: 100%;\n";
		summary += "    height: 100%;\n";
		summary += " }\n";
		summary += "</style>\n";
		summary += "</head>\n";
		summary += "<body>\n";
		summary += "<br><br><br></body></html>";
		// An empty base URL is given because the page loads nothing external.
		webView.loadDataWithBaseURL("", summary, "text/html", "UTF-8", "");
	}

	private void loadWebPlayer() {
		// Same URL-based MIME mapping as loadMedia; the result fills the source type of the HTML
		// video tag.
		int type = Util.inferContentType(streamInfo.url);
		switch (type) {
			case C.TYPE_DASH: mimeType = MimeTypes.APPLICATION_MPD; break;
			case C.TYPE_SS: mimeType = MimeTypes.APPLICATION_SS; break;
			case C.TYPE_HLS: mimeType = MimeTypes.APPLICATION_M3U8; break;
			default: mimeType = MimeTypes.VIDEO_MP4; break;
		}

		String player = "<html><head>\n";
		player += "<meta content=\"width=device-width, height=device-height\" name=\"viewport\" />\n";
		player += "<style>\n";
		player += " body {\n";
		player += "    background-color:transparent;\n";
		player += "    top: 0;\n";
		player += "    left: 0;\n";
		player += "    margin: 0;\n";
		player += "    padding: 0;\n";
		player += "    width: 100vw;\n";
		player += "    height: 100vh;\n";
		player += " }\n";
		player += " @media screen and (orientation:portrait) {\n";
		player += "    iframe {\n";
		player += "        top: 0;\n";
		player += "        left: 0;\n";
		player += "        position: absolute;\n";
		player += "        margin-top: 125px;\n";
		player += "        height: 60%;\n";
		player += "    }\n";
		player += " }\n";
		player += "</style>\n";

		// Direct media URLs (.mp4, .m3u8, .flv or rtmp:) get a video.js player loaded from unpkg;
		// any other URL is treated as a page and embedded in an iframe.
		if (AppConfig.containsAny(streamInfo.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
			player += "<style>\n";
			player += " video::-webkit-media-controls-fullscreen-button { display: none; }\n";
			player += ".center { margin: 0 auto; width: 100vw; height: 100vh; object-fit: contain; display: block; }\n";
			player += "</style>\n";
			player += "<link href=\"https://unpkg.com/video.js/dist/video-js.css\" rel=\"stylesheet\">\n";
			player += "<script src=\"https://unpkg.com/videojs-contrib-hls/dist/videojs-contrib-hls.js\"></script>\n";
			player += "<script src=\"https://unpkg.com/video.js/dist/video.js\"></script>\n";
		}
		player += "</head>\n";
		player += "<body>\n";
		if (AppConfig.containsAny(streamInfo.url, ".mp4;.m3u8;.flv;rtmp:", ";")) {
			player += "<video id='webPlayer' class=\"video-js vjs-default-skin center\" preload=\"auto\" controls>\n";
			// The URL is HTML-encoded so quotes or ampersands in it cannot break out of the
			// attribute.
			player += "    <source src=\"" + TextUtils.htmlEncode(streamInfo.url) + "\" type=\"" + mimeType + "\">\n";
			player += "</video>\n";
			player += "<script>\n";
			player += "var player = videojs('webPlayer');\n";
			player += "player.play();\n";
			player += "</script>\n";
		}
		else {
			player += "<iframe src=\"" + TextUtils.htmlEncode(streamInfo.url) +
					"\" height=\"100%\" width=\"100%\" webkitAllowFullScreen mozallowfullscreen allowfullscreen frameborder=\"0\" allow=\"autoplay; encrypted-media\" scrolling=\"no\">";
			player += "</iframe>";
		}
		player += "</body></html>";

		// The referer is used as the base URL so the page's requests appear to come from the host
		// that served the stream.
		webView.loadDataWithBaseURL(streamInfo.referer, player, "text/html", "UTF-8", "");
		webView.setVisibility(View.VISIBLE);

		// Starting at 2 means the first media request seen pushes the count to 3, which triggers
		// the hand-over to the native player exactly once; it also stops onPlayerError from
		// falling back to the web player again.
		streamInfo.interceptCount = 2;

		// Replaces the client set in initializeWebView with one that watches resource loads for
		// the real media URL.
		webView.setWebViewClient(new MyWebViewClient() {

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
				final String url = request.getUrl().toString();
				// Analytics beacons are excluded, since their URLs can contain media extensions
				// without being media.
				if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
					streamInfo.interceptCount++;
					// Only the first match acts; later requests bring the count to 4 or more and
					// are ignored. Work moves to the UI thread because this callback runs on a
					// WebView background thread.
					if (streamInfo.interceptCount == 3) {
						AppConfig.recordUrl(url);
						runOnUiThread(() -> loadInterceptedRequest(request));
					}
				}
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
				if (!url.contains("google-analytics.com") && AppConfig.containsAny(url, ".mp4;.m3u8;.flv", ";")) {
					streamInfo.interceptCount++;
					if (streamInfo.interceptCount == 3) {
						AppConfig.recordUrl(url);
						runOnUiThread(() -> loadInterceptedUrl(url));
					}
				}
				return super.shouldInterceptRequest(view, url);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Blocks every navigation, so redirects and pop-ups in the embedded page cannot
				// leave the player page.
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			private void loadInterceptedRequest(final WebResourceRequest request) {
				// Hides and blanks the page so it stops playing, then restarts native playback on
				// the captured URL.
				webView.setVisibility(View.GONE);
				webView.loadUrl("about:blank");
				streamInfo.url = request.getUrl().toString();
				streamInfo.useWebPlayer = false;
				releasePlayers();
				updatePlayer();
			}

			private void loadInterceptedUrl(final String url) {
				webView.setVisibility(View.GONE);
				webView.loadUrl("about:blank");
				streamInfo.url = url;
				streamInfo.useWebPlayer = false;
				releasePlayers();
				updatePlayer();
			}
		});

		progressBar.setVisibility(View.INVISIBLE);
	}

	// ----------------------------------------------------------------------------------------------
	//  Initialization
	// ----------------------------------------------------------------------------------------------

	@SuppressLint("ClickableViewAccessibility")
	private void initViews(Bundle savedInstanceState) {
		toolbar = findViewById(R.id.layoutToolbar);
		castButton = findViewById(R.id.btnCast);
		lockButton = findViewById(R.id.btnLock);
		bufferButton = findViewById(R.id.btnBuffer);
		qualityButton = findViewById(R.id.btnQuality);
		episodeNameView = findViewById(R.id.txtEpisodeName);
		backButton = findViewById(R.id.btnBack);
		// The spinner is looked up by an id from the ad SDK's resources, so the layout must
		// contain a view with that id.
		progressBar = findViewById(com.smaato.sdk.R.id.progressBar);
		episodeButton = findViewById(R.id.btnEpisode);
		nextButton = findViewById(R.id.exo_prev2);
		prevButton = findViewById(R.id.exo_next2);

		// Buffer and quality buttons start hidden; updatePlayer later only enables or dims the
		// quality button and does not change their visibility.
		bufferButton.setVisibility(View.GONE);
		qualityButton.setVisibility(View.GONE);

		// cast
		CastButtonFactory.setUpMediaRouteButton(this, castButton);
		try {
			// Getting the cast context can throw a RuntimeException on devices where casting
			// cannot be set up; the button is then disabled and casting is never offered.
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

		Drawable drawable = getResources().getDrawable(R.drawable.back_icon);
		Resources.Theme theme = getTheme();
		TypedValue typedValue = new TypedValue();
		// Tints the back icon with the theme's menuColor attribute so it matches the chosen theme.
		theme.resolveAttribute(R.attr.menuColor, typedValue, true);
		drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
		backButton.setImageDrawable(drawable);
		backButton.setOnTouchListener(new ButtonTouchListener());
		backButton.setOnClickListener(v -> onBackClick(v));

		bufferButton.setText(String.valueOf(AppConfig.getInstance().getBufferSeconds(this)));
		AppConfig.selectedQuality = AppConfig.getInstance().getQuality(this);
		qualityButton.setText(AppConfig.getInstance().getQuality(this) + "p");
		qualityButton.setEnabled(false);
		qualityButton.setAlpha(0.3f);

		int lockMode = AppConfig.getInstance().getOrientation(this);
		// The lock icon reflects the stored orientation mode, using the same two modes that
		// lockScreen treats as locked.
		if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			lockButton.setImageResource(R.drawable.lock_icon);
		} else {
			lockButton.setImageResource(R.drawable.unlock_icon);
		}

		nextButton.setOnTouchListener(new ButtonTouchListener());
		nextButton.setOnClickListener(v -> onNextClick(v));
		prevButton.setOnTouchListener(new ButtonTouchListener());
		prevButton.setOnClickListener(v -> onPrevClick(v));

		episodeButton.setOnTouchListener(new ButtonTouchListener());
		episodeButton.setOnClickListener(v -> onEpisodeListClick(v));

		// player
		playerView = findViewById(R.id.player_view);
		// Controller visibility changes on the player view are mirrored by the overlay toolbar
		// through onVisibilityChange.
		playerView.setControllerVisibilityListener(this);
		playerView.setShowShuffleButton(false);
		playerView.requestFocus();
		castControlView = findViewById(R.id.cast_player_view);
		// Playback state is restored from the bundle; otherwise the defaults mean auto-play with
		// no position.
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean("auto_play");
			position = savedInstanceState.getLong("position");
		} else {
			resetPlaybackPosition();
		}
		findViewById(R.id.root).setOnClickListener(v -> onRootClick(v));
		// web player
		webView = findViewById(R.id.webPlayerView);
		initializeWebView();
	}

	// ----------------------------------------------------------------------------------------------
	//  Base
	// ----------------------------------------------------------------------------------------------

	@Override
	public void onVisibilityChange(int visibility) {
		// Keeps the custom overlay in step with the player's own controller.
		if (visibility == View.VISIBLE) showControls();
		else hideControls();
	}

	private void resetPlaybackPosition() {
		autoPlay = true;
		// A large negative sentinel meaning no saved position; savePlayerState later replaces it
		// with the player's non-negative content position.
		position = -9223372036854775807L;
	}

	// Shows the episode at episodeIndex: updates navigation and labels, marks it watched, starts
	// cache cleanup and begins loading its sources.
	private void loadEpisode() {
		if (series == null) {
			String name = getIntent().getStringExtra("AnimeName");
			series = AnimeRepository.find(name);
		}

		// Each episode change also shows an ad and restarts the ad cycle, unless ads are removed.
		scheduleRefresh();

		nextButton.setEnabled(true);
		nextButton.setAlpha(1.0f);
		prevButton.setEnabled(true);
		prevButton.setAlpha(1.0f);
		// Edge buttons are dimmed at the ends of the list, e.g. with 12 episodes, index 0 disables
		// prev and index 11 disables next.
		if (episodeIndex == 0) {
			prevButton.setEnabled(false);
			prevButton.setAlpha(0.3f);
		}
		if (episodeIndex >= series.episodes.size() - 1) {
			nextButton.setEnabled(false);
			nextButton.setAlpha(0.3f);
		}

		progressBar.setVisibility(View.VISIBLE);

		String episodeName = series.episodes.get(episodeIndex).title;
		// remove full anime name
		episodeName = episodeName.replace(series.title, "").trim();

		if (episodeName.length() <= 5)
			episodeName = AppConfig.getString(R.string.value_episode_num) + " " + episodeName;
		episodeNameView.setText(episodeName);

		AppConfig.getInstance().onEpisodeOpened(this);

		// refresh instance
		AnimeItem anime = AnimeRepository.find(series.title);
		// The stored copy may hold sources fetched earlier; the in-memory series is used only if
		// nothing is stored.
		if (anime == null) anime = series;
		// set current source
		if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex)
			currentSource = anime.episodes.get(episodeIndex).sources.get(sourceIndex);
		else currentSource = null;

		anime.episodes.get(episodeIndex).watched = true;
		AnimeRepository.save(anime);
		// From here on the activity works on the stored instance, so changes made later go into
		// the object that is saved.
		series = anime;

		// cleanup cache
		if (AppConfig.getInstance().isAutoCleanEnabled(this))
			new Thread(() -> { cleanupCache(); }).start();

		// last run episode
		SharedPreferences prefs = getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(series.title, series.episodes.get(episodeIndex).title);
		editor.apply();

		// episode counter
		episodeButton.setText((series.episodes.size()-episodeIndex) + "/" + series.episodes.size());
        progressBar.setVisibility(View.VISIBLE);
        // load episode
        createLoadTask().executeOnExecutor(AppConfig.executor, series.episodes.get(episodeIndex).url);
		showControls();
		// auto hide
		handler.postDelayed(hideControlsRunnable, hideDelayMs);
	}

	private SourceLoadTask createLoadTask() {
		loadTask = new SourceLoadTask(this);
		return loadTask;
	}

	// Static and holding the activity only weakly, so a slow fetch does not keep a closed activity
	// in memory; it works on copies of the activity's fields taken when it was built.
	private static class SourceLoadTask extends AsyncTask<String, Void, AnimeItem.EpisodeSources> {
		private WeakReference<Episode> episodeRef;
		private AnimeItem series;
		private AnimeItem.EpisodeSources source;
		private StreamInfo streamInfo;
		int episodeIndex;
		int sourceIndex;
		/**
		 * True when the sources come from the scraper and should be uploaded to the sync server;
		 * false when they came from that server.
		 */
		boolean cacheable = true;

		@Override
		protected void onPreExecute() {
			// The StreamInfo is the activity's own object at this point, so these resets are
			// visible to the activity at once.
			streamInfo.url = "";
			streamInfo.referer = "";
			streamInfo.useWebPlayer = false;
			streamInfo.hasQualities = false;
		}

		@Override
		protected AnimeItem.EpisodeSources doInBackground(String... params) {

			// With no cached links, the sync server is asked first; a non-empty parsed answer is
			// used as is and not uploaded again.
			if (source == null || source.links.size() == 0) {
				try {
					// sync cache
					if (AppConfig.syncEnabled) {
						String sync = String.format(AppConfig.searchFormat, "AnimeRussian",
								AppConfig.encode(series.title),
								AppConfig.encode(series.episodes.get(episodeIndex).title),
								AppConfig.encode(series.episodes.get(episodeIndex).url));

						String text = AppConfig.fetchText(sync, 20000);

						if (text != null && !text.isEmpty()) {
							AnimeItem.EpisodeSources loaded = AnimeRepository.parseSources(text);
							if (loaded != null && loaded.links.size() > 0) {
								cacheable = false;
								source = loaded;
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// look for a cached file
			String cacheName = series.title + '/'
					+ series.episodes.get(episodeIndex).title + ".mp4";

			// A downloaded copy takes priority over every remote link; the existing sources are
			// still returned so their saved position is kept.
			streamInfo.url = AppConfig.findLocalFile(cacheName, AppConfig.storePath);
			if (!AppConfig.isNullOrEmpty(streamInfo.url)) {
				return source != null ? source : new AnimeItem.EpisodeSources();
			}

			// verify this stream
			if (source != null && source.links.size() > 0) {
				boolean badLink = false;
				for (String valUrl : source.links) {
					String valRef = "";
					// A link may be written as "referer->url"; the referer part is sent when
					// checking that the URL answers.
					if (valUrl.contains("->")) {
						String[] parts = valUrl.split("->");
						valRef = parts[0];
						valUrl = parts[1];
					}
					if (!AppConfig.isLinkAlive(valUrl, valRef)) {
						badLink = true;
						break;
					}
				}
				// One dead link discards the whole set, which forces a fresh fetch below.
				if (badLink) source.links.clear();
			}
			// fetch sources from server
			if (source == null || source.links.size() == 0) {
				cacheable = true;
				final com.calbeno.ru.common.AnimeRepository parser = com.calbeno.ru.common.AnimeRepository.getInstance();

				// The existing source entry, if any, is passed to the parser so it can reuse what
				// it holds.
				if (series.episodes.get(episodeIndex).sources.size() > sourceIndex)
					source = parser.fetchSources(series.episodes.get(episodeIndex).sources.get(sourceIndex),
							series.title, series.episodes.get(episodeIndex).title,
							series.episodes.get(episodeIndex).url, series.url);
				else
					source = parser.fetchSources(null,
							series.title, series.episodes.get(episodeIndex).title,
							series.episodes.get(episodeIndex).url, series.url);
			}
			// find playable stream
			if (AppConfig.isNullOrEmpty(streamInfo.url) && source != null)
				streamInfo = AppConfig.getInstance().resolveStream(source.links);

			return source;
		}

		@Override
		protected void onPostExecute(final AnimeItem.EpisodeSources result) {
			// Copies the result's links, position, extras and duration into the source object
			// being cached.
			if (source == null) source = result; else {
				source.links = result.links;
				source.position = result.position;
				source.extras = result.extras;
				source.duration = result.duration;
			}
			// update cache
			AnimeItem anime = AnimeRepository.find(series.title);
			if (anime == null) anime = series;
			// Writes the source into the stored copy of the episode, replacing the slot at
			// sourceIndex or appending when the slot does not exist yet.
			if (episodeIndex < anime.episodes.size()) {
				if (anime.episodes.get(episodeIndex).sources.size() > sourceIndex)
					anime.episodes.get(episodeIndex).sources.set(sourceIndex, source);
				else anime.episodes.get(episodeIndex).sources.add(source);
				AnimeRepository.save(anime);
				series = anime;
				// sync cache
				if (cacheable && AppConfig.syncEnabled && !result.links.isEmpty()) {
					String episodeName = series.episodes.get(episodeIndex).title.replace(series.title, "");
					// Reduces the episode title to digits, dots and commas separated by single
					// underscores, e.g. " Episode 7" becomes "_7", as the key for the upload.
					episodeName = episodeName.replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
					String text = AnimeRepository.serializeSources(source);
					AppConfig.uploadSources("AnimeRussian", series.title, episodeName, text);
				}
			}
			// Results are applied only if the activity still exists; updatePlayer then starts
			// playback on the UI thread.
			if (episodeRef.get() != null) {
				episodeRef.get().series = series;
				episodeRef.get().currentSource = source;
				episodeRef.get().streamInfo = streamInfo;
				episodeRef.get().episodeIndex = episodeIndex;
				episodeRef.get().sourceIndex = sourceIndex;
				episodeRef.get().updatePlayer();
			}
		}

		/**
		 * Must be built on the UI thread while the activity is alive, since it reads the
		 * activity's fields straight away.
		 */
		private SourceLoadTask(Episode instance) {
			episodeRef = new WeakReference<>(instance);
			series = episodeRef.get().series;
			source = episodeRef.get().currentSource;
			streamInfo = episodeRef.get().streamInfo;
			episodeIndex = episodeRef.get().episodeIndex;
			sourceIndex = episodeRef.get().sourceIndex;
		}
	}

	private void playPrevEpisode() {
		// skip previous?
		if (episodeIndex > 0) {
			// Stores the current episode's progress, and resetPlaybackPosition makes the new
			// episode start at its beginning.
			releasePlayers();
			// new position
			resetPlaybackPosition();
			--episodeIndex;
			loadEpisode();
		}
	}

	private void playNextEpisode() {
		// skip next?
		if (episodeIndex < series.episodes.size()) {
			releasePlayers();
			// new position
			resetPlaybackPosition();
			++episodeIndex;
			loadEpisode();
		}
	}

	// Either loads the web player, or makes sure native players exist for the current streamInfo;
	// it builds nothing if a player is already active.
	private void updatePlayer() {
		// update player
		if (streamInfo.useWebPlayer) {
			webView.setVisibility(View.INVISIBLE);
			playerView.setVisibility(View.GONE);
			castControlView.setVisibility(View.GONE);
			loadWebPlayer();
			return;
		}
		// activate player
		webView.setVisibility(View.GONE);
		playerView.setVisibility(View.VISIBLE);
		castControlView.setVisibility(View.GONE);

		// The quality picker is enabled only when the resolved stream offers several qualities;
		// otherwise it shows "---p".
		if (streamInfo.hasQualities) {
			qualityButton.setAlpha(1.0f);
			qualityButton.setEnabled(true);
			qualityButton.setText(AppConfig.selectedQuality + "p");
		} else {
			qualityButton.setAlpha(0.3f);
			qualityButton.setEnabled(false);
			qualityButton.setText("---p");
		}

		if (currentPlayer == null) {
			if (currentSource == null)
				currentSource = series.episodes.get(episodeIndex).sources.get(sourceIndex);

            // With no direct media URL, playback falls back to the referer page URL.
            if (AppConfig.isNullOrEmpty(streamInfo.url))
            	streamInfo.url = streamInfo.referer;
            if (!AppConfig.isNullOrEmpty(streamInfo.subtitleUrl)) {
            	MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(streamInfo.subtitleUrl), streamInfo.subtitleMimeType,
						AppConfig.animeSource.toLowerCase(), C.SELECTION_FLAG_DEFAULT);

            	mediaItem = new MediaItem.Builder()
						.setUri(streamInfo.url)
						.setSubtitles(Collections.singletonList(subtitle))
						.build();
			}
            else mediaItem = MediaItem.fromUri(streamInfo.url);
			// create a player instance
			exoPlayer = new SimpleExoPlayer.Builder(this)
				.setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory()))
				.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, AppConfig.getInstance().getBufferSeconds(this) * 1000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build())
				.build();
			exoPlayer.setMediaItem(mediaItem);
			exoPlayer.addListener(this);
			exoPlayer.setPlayWhenReady(autoPlay);
			playerView.setPlayer(exoPlayer);
			// cast player
			try {
				// The cast player listens for sessions starting and ending and moves playback
				// between the two players when they do.
				castPlayer = new CastPlayer(castContext);
				castPlayer.addListener(this);
				castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {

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
			} catch (Throwable e) {
				e.printStackTrace();
			}
			boolean castAvailable = false;
			if (castPlayer != null) {
				castAvailable = castPlayer.isCastSessionAvailable();
			}
			String msg = "isCastSessionAvailable: " + castAvailable;
			// If a cast session already exists, playback starts on the receiver straight away.
			switchPlayer(castAvailable ? castPlayer : exoPlayer);
		}
	}

	private void releasePlayers() {
		try {
			// Saves duration and position into the stored episode so playback can resume later;
			// with no player or source this throws and is only logged.
			currentSource.duration = currentPlayer.getDuration();
			currentSource.position = Math.max(0, currentPlayer.getContentPosition());
			AnimeItem anime = AnimeRepository.find(series.title);
			if (anime == null) anime = series;
			if (episodeIndex < anime.episodes.size()) {
				anime.episodes.get(episodeIndex).watched = true;
				anime.episodes.get(episodeIndex).duration = AppConfig.formatDuration(currentSource.duration);
				anime.episodes.get(episodeIndex).sources.set(sourceIndex, currentSource);
				AnimeRepository.save(anime);
			}
			savePlayerState();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Detaches the view before releasing so it never renders a released player.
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

		// A null player tells updatePlayer to build new instances next time.
		currentPlayer = null;
	}

	private void restorePosition(int sItem, long newPosition, boolean isPlrReady) {
		// An empty cast timeline means the receiver has no media yet, so the item must be loaded
		// at the position instead of seeking.
		if (currentPlayer == castPlayer
				&& castPlayer.getCurrentTimeline().isEmpty()) {
			new Thread(() -> loadMediaAsync(newPosition)).start();
		}
		else {
			// restore position
			currentPlayer.seekTo(sItem, newPosition);
			currentPlayer.setPlayWhenReady(isPlrReady);
		}
	}

	@NonNull
	private DefaultDataSourceFactory buildDataSourceFactory() {
		// Every HTTP request sends the stream's referer and a user agent picked for that URL; some
		// hosts check both.
		Map<String, String> requestProperties = new HashMap<>();

		requestProperties.put("Referer", streamInfo.referer);
		requestProperties.put("User-Agent", AppConfig.getUserAgent(streamInfo.url));

		// Cross-protocol redirects are allowed, so HTTP to HTTPS hops (and back) are followed.
		HttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
		factory.setDefaultRequestProperties(requestProperties);		
		return new DefaultDataSourceFactory(this, factory);
	}

	private void showControls() {
		// The immersive flags are re-applied on every toggle because the system can clear them on
		// user interaction.
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		if (!controlsVisible) {
			// Slides the toolbar down to just under the status bar and pulls the side buttons back
			// to their resting place, over 500 ms.
			ObjectAnimator.ofFloat(toolbar, "translationY", AppConfig.getStatusBarHeight(this))
				.setDuration(500).start();
			ObjectAnimator.ofFloat(castButton, "translationX", 0)
				.setDuration(500).start();
			ObjectAnimator.ofFloat(lockButton, "translationX", 0)
				.setDuration(500).start();
			ObjectAnimator.ofFloat(bufferButton, "translationX", 0)
					.setDuration(500).start();
			ObjectAnimator.ofFloat(qualityButton, "translationX", 0)
					.setDuration(500).start();
			controlsVisible = true;
		}
	}

	private void hideControls() {
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		if (controlsVisible) {
			// Moves the toolbar up by its own height plus the status bar, and each side button
			// right by its width, so all leave the screen.
			ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight() - AppConfig.getStatusBarHeight(this))
				.setDuration(500).start();
			ObjectAnimator.ofFloat(castButton, "translationX", castButton.getWidth())
				.setDuration(500).start();
			ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth())
				.setDuration(500).start();
			ObjectAnimator.ofFloat(bufferButton, "translationX", bufferButton.getWidth())
					.setDuration(500).start();
			ObjectAnimator.ofFloat(qualityButton, "translationX", qualityButton.getWidth())
					.setDuration(500).start();
			controlsVisible = false;
		}
	}

	private Runnable hideControlsRunnable = () -> onHideTimeout();

	private Runnable refreshRunnable = () -> onRefreshTimeout();

	// Shows an ad and posts the next round after adInterval; the refresh runnable calls back here,
	// so it repeats until ads are removed or onDestroy clears the handler.
	private void scheduleRefresh() {
		if (!AppConfig.adsRemoved) {
			handler.removeCallbacks(refreshRunnable);
			// schedule next timeout
			AppConfig.getInstance().showAd(this);
			handler.postDelayed(refreshRunnable, AppConfig.adInterval);
		}
	}
}
