package com.elvodex.android.media;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.interfaces.ISubscriptable;
import com.elvodex.android.services.MediaService;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Follows the active media session of the phone (API 21+, through MediaSessionManager with the
 * notification listener's component, so it needs the notification access) and controls it.
 * Older platforms get {@link MediaController2Empty}.
 */
public class MediaController2 implements ISubscriptable<MediaController2.MediaListener> {

    public static final int ACTION_PLAY_PAUSE = 0;
    public static final int ACTION_SKIP_TO_NEXT = 1;
    public static final int ACTION_SKIP_TO_PREVIOUS = 2;

    /**
     * Playback state without a session, the same value as PlaybackState's.
     */
    public static final int STATE_NONE = 0;

    public interface MediaListener {
        void onMetadataChanged(@NonNull Metadata metadata);

        /**
         * @param state one of PlaybackState's STATE_* values
         */
        void onPlaybackStateChanged(int state);
    }

    /**
     * What is playing.
     */
    public static class Metadata {
        @Nullable
        public CharSequence title;
        @Nullable
        public CharSequence artist;
        @Nullable
        public CharSequence album;
        @Nullable
        public Bitmap bitmap;
        /**
         * Duration in milliseconds, -1 if unknown.
         */
        public long duration = -1;

        void clear() {
            title = null;
            artist = null;
            album = null;
            bitmap = null;
            duration = -1;
        }
    }

    @NonNull
    public static MediaController2 newInstance(@NonNull Context context) {
        return Device.hasLollipopApi()
                ? new MediaController2(context)
                : new MediaController2Empty(context);
    }

    @NonNull
    protected final Context mContext;
    @NonNull
    protected final Metadata mMetadata = new Metadata();
    protected int mPlaybackState = STATE_NONE;

    @NonNull
    private final List<MediaListener> mListeners = new ArrayList<>();
    private boolean mStarted;
    @Nullable
    private Object mTracker; // SessionTracker, API 21+

    protected MediaController2(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public void registerListener(@NonNull MediaListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(@NonNull MediaListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts following the media sessions. Call on a thread with a looper (the main thread).
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        if (Device.hasLollipopApi()) {
            final SessionTracker tracker = new SessionTracker();
            mTracker = tracker;
            tracker.start();
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mTracker != null) {
            ((SessionTracker) mTracker).stop();
            mTracker = null;
        }
    }

    @NonNull
    public Metadata getMetadata() {
        return mMetadata;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * @param mediaAction one of the ACTION_* values
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendMediaAction(int mediaAction) {
        final MediaController mc = getController();
        if (mc == null) {
            return;
        }
        final MediaController.TransportControls controls = mc.getTransportControls();
        switch (mediaAction) {
            case ACTION_PLAY_PAUSE:
                if (mPlaybackState == PlaybackState.STATE_PLAYING
                        || mPlaybackState == PlaybackState.STATE_BUFFERING) {
                    controls.pause();
                } else {
                    controls.play();
                }
                break;
            case ACTION_SKIP_TO_NEXT:
                controls.skipToNext();
                break;
            case ACTION_SKIP_TO_PREVIOUS:
                controls.skipToPrevious();
                break;
            default:
                Timber.w("Unknown media action %d", mediaAction);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void seekTo(long milliseconds) {
        final MediaController mc = getController();
        if (mc != null) {
            mc.getTransportControls().seekTo(milliseconds);
        }
    }

    /**
     * @return the buffered position in milliseconds, or -1
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getPlaybackBufferedPosition() {
        final MediaController mc = getController();
        final PlaybackState state = mc != null ? mc.getPlaybackState() : null;
        return state != null ? state.getBufferedPosition() : -1;
    }

    /**
     * @return the current position in milliseconds (moved on by the time passed while playing),
     * or -1
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getPlaybackPosition() {
        final MediaController mc = getController();
        final PlaybackState state = mc != null ? mc.getPlaybackState() : null;
        if (state == null) {
            return -1;
        }
        long position = state.getPosition();
        if (state.getState() == PlaybackState.STATE_PLAYING && state.getLastPositionUpdateTime() > 0) {
            final long delta = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += (long) (delta * state.getPlaybackSpeed());
        }
        if (mMetadata.duration > 0) {
            position = Math.min(position, mMetadata.duration);
        }
        return Math.max(position, 0);
    }

    /**
     * @return the package of the player, or null
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getPackageName() {
        final MediaController mc = getController();
        return mc != null ? mc.getPackageName() : null;
    }

    @Nullable
    private MediaController getController() {
        return mTracker != null ? ((SessionTracker) mTracker).mController : null;
    }

    private void notifyMetadataChanged() {
        for (MediaListener l : new ArrayList<>(mListeners)) {
            l.onMetadataChanged(mMetadata);
        }
    }

    private void notifyPlaybackStateChanged() {
        for (MediaListener l : new ArrayList<>(mListeners)) {
            l.onPlaybackStateChanged(mPlaybackState);
        }
    }

    /**
     * Keeps the top active session and listens to it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final class SessionTracker implements MediaSessionManager.OnActiveSessionsChangedListener {

        @Nullable
        MediaController mController;
        @Nullable
        private MediaSessionManager mSessionManager;

        private final MediaController.Callback mCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                updatePlaybackState(state);
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                updateMetadata(metadata);
            }

            @Override
            public void onSessionDestroyed() {
                switchController(null);
            }
        };

        void start() {
            mSessionManager = (MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mSessionManager == null) {
                return;
            }
            final ComponentName cn = new ComponentName(mContext, MediaService.class);
            try {
                mSessionManager.addOnActiveSessionsChangedListener(this, cn);
                onActiveSessionsChanged(mSessionManager.getActiveSessions(cn));
            } catch (SecurityException e) {
                // No notification access.
                Timber.w("No access to the media sessions: %s", e.getMessage());
            }
        }

        void stop() {
            if (mSessionManager != null) {
                mSessionManager.removeOnActiveSessionsChangedListener(this);
                mSessionManager = null;
            }
            switchController(null);
        }

        @Override
        public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
            MediaController top = null;
            if (controllers != null) {
                // The list is ordered by priority; a playing session wins over the others.
                for (MediaController mc : controllers) {
                    final PlaybackState ps = mc.getPlaybackState();
                    if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) {
                        top = mc;
                        break;
                    }
                }
                if (top == null && !controllers.isEmpty()) {
                    top = controllers.get(0);
                }
            }
            switchController(top);
        }

        void switchController(@Nullable MediaController mc) {
            if (mc == mController || mc != null && mController != null
                    && mc.getSessionToken().equals(mController.getSessionToken())) {
                return;
            }
            if (mController != null) {
                mController.unregisterCallback(mCallback);
            }
            mController = mc;
            if (mc != null) {
                mc.registerCallback(mCallback);
                updateMetadata(mc.getMetadata());
                updatePlaybackState(mc.getPlaybackState());
            } else {
                updateMetadata(null);
                updatePlaybackState(null);
            }
        }

        void updateMetadata(@Nullable MediaMetadata metadata) {
            mMetadata.clear();
            if (metadata != null) {
                mMetadata.title = first(metadata,
                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MediaMetadata.METADATA_KEY_TITLE);
                mMetadata.artist = first(metadata,
                        MediaMetadata.METADATA_KEY_ARTIST, MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
                        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
                mMetadata.album = first(metadata, MediaMetadata.METADATA_KEY_ALBUM);
                Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                mMetadata.bitmap = bitmap;
                final long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                mMetadata.duration = duration > 0 ? duration : -1;
            }
            notifyMetadataChanged();
        }

        void updatePlaybackState(@Nullable PlaybackState state) {
            final int s = state != null ? state.getState() : STATE_NONE;
            if (mPlaybackState != s) {
                mPlaybackState = s;
                notifyPlaybackStateChanged();
            }
        }

        @Nullable
        private CharSequence first(@NonNull MediaMetadata metadata, @NonNull String... keys) {
            for (String key : keys) {
                final CharSequence text = metadata.getText(key);
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
            return null;
        }
    }
}
