package com.elvodex.android.media;

import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.ISubscriptable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Decides whether the media controls are shown: while a media session plays or is paused (and the
 * ui_media_widget option is on). A stopped player hides them after a short delay, so a change of
 * track does not make them blink.
 */
public class MediaControlsHelper implements ISubscriptable<MediaControlsHelper.Callback>,
        MediaController2.MediaListener {

    private static final long HIDE_DELAY = 3000;

    public interface Callback {
        void onStateChanged(boolean showing);
    }

    @NonNull
    private final MediaController2 mMediaController;
    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>();
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setShown(false, true);
        }
    };
    private boolean mStarted;
    private boolean mShown;

    public MediaControlsHelper(@NonNull MediaController2 mediaController) {
        mMediaController = mediaController;
    }

    @NonNull
    public MediaController2 getMediaController() {
        return mMediaController;
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    /**
     * Starts following the player. The state found at start is not reported; read it with
     * {@link #isShown()}.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mMediaController.registerListener(this);
        mMediaController.start();
        setShown(isShowingState(mMediaController.getPlaybackState()), false);
    }

    /**
     * Stops following the player; the controls count as hidden, without a report.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mHandler.removeCallbacks(mHideRunnable);
        mMediaController.unregisterListener(this);
        mMediaController.stop();
        setShown(false, false);
    }

    public boolean isShown() {
        return mShown;
    }

    @Override
    public void onMetadataChanged(@NonNull MediaController2.Metadata metadata) {
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Timber.d("onPlaybackStateChanged %d", state);
        mHandler.removeCallbacks(mHideRunnable);
        if (isShowingState(state)) {
            setShown(true, true);
        } else if (state == PlaybackState.STATE_NONE) {
            // The session is gone.
            setShown(false, true);
        } else if (mShown) {
            mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    private boolean isShowingState(int state) {
        if (!Cfg.getInstance().getBoolean(Cfg.KEY_UI_MEDIA_WIDGET)) {
            return false;
        }
        switch (state) {
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
            case PlaybackState.STATE_FAST_FORWARDING:
            case PlaybackState.STATE_REWINDING:
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    private void setShown(boolean shown, boolean notify) {
        if (mShown != shown) {
            mShown = shown;
            if (notify) {
                for (Callback callback : new ArrayList<>(mCallbacks)) {
                    callback.onStateChanged(shown);
                }
            }
        }
    }
}
