package com.elvodex.android.views.notifications;

import android.content.Context;
import android.media.session.PlaybackState;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.media.MediaController2;

/**
 * Card of the music that plays: cover, title, artist and album, and the previous / play-pause /
 * next buttons. Expanded (by a tap, or while the shade is expanded) it also shows a seek bar.
 * It builds its own content, so it works wherever it is inflated.
 */
public class NotificationMediaView extends LinearLayout implements
        MediaController2.MediaListener, View.OnClickListener {

    private static final long POSITION_UPDATE_PERIOD = 1000;

    @Nullable
    private MediaController2 mMediaController;

    private ImageView mCoverView;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mPlayPauseView;
    private View mPrevView;
    private View mNextView;
    private SeekBar mSeekBar;

    private boolean mAttached;
    private boolean mFake;
    private boolean mUnchained;
    private boolean mTapping;
    private boolean mDisappearing;
    private boolean mSeeking;
    private int mPlaybackState = PlaybackState.STATE_NONE;

    @NonNull
    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            if (isPositionTracked()) {
                postDelayed(this, POSITION_UPDATE_PERIOD);
            }
        }
    };

    public NotificationMediaView(Context context) {
        super(context);
        init();
    }

    public NotificationMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            // A card like the notification cards, unless the layout gives another look.
            setBackgroundResource(R.drawable.bg_notification_card);
            final int padding = getResources().getDimensionPixelSize(R.dimen.corgi_notification_padding);
            setPadding(padding, padding, padding, padding);
        }
        LayoutInflater.from(getContext()).inflate(R.layout.notification_media_content, this, true);
        mCoverView = (ImageView) findViewById(R.id.media_cover);
        mTitleView = (TextView) findViewById(R.id.media_title);
        mSubtitleView = (TextView) findViewById(R.id.media_subtitle);
        mPlayPauseView = (TextView) findViewById(R.id.media_play_pause);
        mPrevView = findViewById(R.id.media_previous);
        mNextView = findViewById(R.id.media_next);
        mSeekBar = (SeekBar) findViewById(R.id.media_seek);

        mPlayPauseView.setOnClickListener(this);
        mPrevView.setOnClickListener(this);
        mNextView.setOnClickListener(this);
        setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                if (mMediaController != null && !mFake) {
                    mMediaController.seekTo(seekBar.getProgress());
                }
            }
        });

        bindPlaybackState();
        refreshSeekBar();
    }

    /**
     * The controller whose media this card shows and controls.
     */
    public void setMediaController(@Nullable MediaController2 mediaController) {
        if (mMediaController == mediaController) {
            return;
        }
        if (mAttached && mMediaController != null) {
            mMediaController.unregisterListener(this);
        }
        mMediaController = mediaController;
        if (mAttached) {
            followController();
        }
    }

    /**
     * Shows made up media (for the guide); the controller is ignored from then on.
     */
    public void populateFake(@Nullable String title, @Nullable String artist, @Nullable String album,
                             @DrawableRes int coverRes) {
        mFake = true;
        mTitleView.setText(title);
        mSubtitleView.setText(join(artist, album));
        mCoverView.setImageResource(coverRes);
        mSeekBar.setMax(100);
        mSeekBar.setProgress(30);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        followController();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        if (mMediaController != null) {
            mMediaController.unregisterListener(this);
        }
        removeCallbacks(mPositionUpdater);
        super.onDetachedFromWindow();
    }

    private void followController() {
        if (mMediaController != null && !mFake) {
            mMediaController.registerListener(this);
            onMetadataChanged(mMediaController.getMetadata());
            onPlaybackStateChanged(mMediaController.getPlaybackState());
        }
    }

    @Override
    public void onMetadataChanged(@NonNull MediaController2.Metadata metadata) {
        if (mFake) {
            return;
        }
        mTitleView.setText(metadata.title);
        mSubtitleView.setText(join(metadata.artist, metadata.album));
        if (metadata.bitmap != null) {
            mCoverView.setImageBitmap(metadata.bitmap);
        } else {
            mCoverView.setImageResource(R.drawable.ic_media_cover_placeholder);
        }
        mSeekBar.setMax(metadata.duration > 0 ? (int) metadata.duration : 0);
        updatePosition();
    }

    /**
     * @param state one of PlaybackState's STATE_* values
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        mPlaybackState = state;
        bindPlaybackState();
        refreshPositionUpdates();
    }

    /**
     * While tapping the card shows its seek bar.
     */
    public void setTapping(boolean tapping) {
        if (mTapping != tapping) {
            mTapping = tapping;
            refreshSeekBar();
        }
    }

    /**
     * Unchained (the shade is expanded) the card shows its seek bar.
     */
    public void setUnchained(boolean unchained) {
        if (mUnchained != unchained) {
            mUnchained = unchained;
            refreshSeekBar();
        }
    }

    /**
     * A disappearing card (the media stopped) takes no clicks.
     */
    public void setDisappearing(boolean disappearing) {
        mDisappearing = disappearing;
        mPlayPauseView.setEnabled(!disappearing);
        mPrevView.setEnabled(!disappearing);
        mNextView.setEnabled(!disappearing);
        mSeekBar.setEnabled(!disappearing);
        refreshPositionUpdates();
    }

    @Override
    public void onClick(View v) {
        if (mDisappearing) {
            return;
        }
        if (v == this) {
            setTapping(!mTapping);
            return;
        }
        final int action;
        if (v == mPlayPauseView) {
            action = MediaController2.ACTION_PLAY_PAUSE;
        } else if (v == mPrevView) {
            action = MediaController2.ACTION_SKIP_TO_PREVIOUS;
        } else if (v == mNextView) {
            action = MediaController2.ACTION_SKIP_TO_NEXT;
        } else {
            return;
        }
        if (mFake) {
            // Nothing plays; the play button still switches.
            if (action == MediaController2.ACTION_PLAY_PAUSE) {
                onPlaybackStateChanged(isPlaying() ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING);
            }
        } else if (mMediaController != null) {
            mMediaController.sendMediaAction(action);
        }
    }

    private boolean isPlaying() {
        return mPlaybackState == PlaybackState.STATE_PLAYING
                || mPlaybackState == PlaybackState.STATE_BUFFERING;
    }

    private void bindPlaybackState() {
        mPlayPauseView.setText(isPlaying() ? R.string.media_pause : R.string.media_play);
        mPlayPauseView.setActivated(isPlaying());
    }

    private void refreshSeekBar() {
        ViewUtils.setVisible(mSeekBar, mUnchained || mTapping);
        refreshPositionUpdates();
    }

    private boolean isPositionTracked() {
        return mAttached && !mFake && !mDisappearing && isPlaying()
                && mSeekBar.getVisibility() == VISIBLE;
    }

    private void refreshPositionUpdates() {
        removeCallbacks(mPositionUpdater);
        if (isPositionTracked()) {
            post(mPositionUpdater);
        }
    }

    private void updatePosition() {
        if (mMediaController == null || mFake || mSeeking) {
            return;
        }
        final long position = mMediaController.getPlaybackPosition();
        final long buffered = mMediaController.getPlaybackBufferedPosition();
        mSeekBar.setProgress(position > 0 ? (int) position : 0);
        mSeekBar.setSecondaryProgress(buffered > 0 ? (int) buffered : 0);
    }

    @Nullable
    private static CharSequence join(@Nullable CharSequence a, @Nullable CharSequence b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return a + " \u2014 " + b;
    }
}
