// Stand-in for CastPlayer of ExoPlayer's Cast extension (com.google.android.exoplayer2.ext.cast), which no
// Maven registry serves: a plain Player for the Cast device. It follows the Cast sessions and keeps the media
// items it is given; nothing is sent to a receiver.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * A Player for a Cast device that only follows Cast session availability and keeps its playlist in
 * memory. Unlike ExoPlayer's CastPlayer, which drives the receiver's remote media client, it loads
 * nothing on a receiver, always reports the idle playback state and offers no play, seek or volume
 * commands.
 */
public class CastPlayer extends SimpleBasePlayer {

    private static final Commands COMMANDS = new Commands.Builder()
            .addAll(COMMAND_STOP, COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_GET_TIMELINE,
                    COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_RELEASE)
            .build();

    private final SessionManager sessionManager;
    private final SessionListener sessionListener = new SessionListener();
    private final List<MediaItem> mediaItems = new ArrayList<>();
    @Nullable
    private SessionAvailabilityListener sessionAvailabilityListener;

    public CastPlayer(CastContext castContext) {
        super(Looper.getMainLooper());
        sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return sessionManager.getCurrentCastSession() != null;
    }

    /** The Player.stop(boolean) of older ExoPlayer versions: stops, and with reset also drops the media items. */
    public void stop(boolean reset) {
        stop();
        if (reset) {
            clearMediaItems();
        }
    }

    @Override
    protected State getState() {
        List<MediaItemData> playlist = new ArrayList<>();
        for (int i = 0; i < mediaItems.size(); i++) {
            playlist.add(new MediaItemData.Builder(i).setMediaItem(mediaItems.get(i)).build());
        }
        return new State.Builder()
                .setAvailableCommands(COMMANDS)
                .setPlaylist(playlist)
                .setPlaybackState(Player.STATE_IDLE)
                .build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        mediaItems.clear();
        mediaItems.addAll(items);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRemoveMediaItems(int fromIndex, int toIndex) {
        mediaItems.subList(fromIndex, toIndex).clear();
        return Futures.immediateVoidFuture();
    }

    /**
     * Stopping changes nothing here, while the library's CastPlayer stops playback on the
     * receiver.
     */
    @Override
    protected ListenableFuture<?> handleStop() {
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        return Futures.immediateVoidFuture();
    }

    private final class SessionListener implements SessionManagerListener<CastSession> {

        private void available() {
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionAvailable();
            }
        }

        private void unavailable() {
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            available();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            available();
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            unavailable();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            unavailable();
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }
    }
}
