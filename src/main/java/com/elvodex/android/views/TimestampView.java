package com.elvodex.android.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows how long ago a moment was ("5 minutes ago", or "5 min. ago" in short form) and keeps the
 * text current once a minute while attached. A time of -1 shows nothing.
 */
public class TimestampView extends TextView {

    private static final long REFRESH_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

    private long mSinceTime = -1;
    private boolean mShortFormatting = false;
    private boolean mAttached = false;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            scheduleRefresh();
        }
    };

    public TimestampView(Context context) {
        super(context);
    }

    public TimestampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShortFormating(boolean shortFormatting) {
        if (mShortFormatting != shortFormatting) {
            mShortFormatting = shortFormatting;
            refresh();
        }
    }

    /**
     * @param time in milliseconds since the epoch; -1 (or any negative value) clears the text.
     */
    public void setSinceTime(long time) {
        mSinceTime = time;
        refresh();
        scheduleRefresh();
    }

    private void refresh() {
        if (mSinceTime < 0) {
            setText(null);
            return;
        }
        long now = System.currentTimeMillis();
        // A time slightly in the future (clock differences with the server) reads as "now".
        long time = Math.min(mSinceTime, now);
        int flags = mShortFormatting ? DateUtils.FORMAT_ABBREV_RELATIVE : 0;
        setText(DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, flags));
    }

    private void scheduleRefresh() {
        removeCallbacks(mRefreshRunnable);
        if (mAttached && mSinceTime >= 0) {
            postDelayed(mRefreshRunnable, REFRESH_INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        refresh();
        scheduleRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        removeCallbacks(mRefreshRunnable);
        super.onDetachedFromWindow();
    }
}
