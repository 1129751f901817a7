package com.elvodex.android.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvodex.android.R;

import java.util.Date;

import timber.log.Timber;

/**
 * Shows the current time (or date, with the clockFormat attribute, a DateFormat pattern) and
 * follows the time ticks while attached. Without a format it uses the system's time format (12 or
 * 24 hours). unregister() stops it for good, until it is attached again.
 */
public class TextClock extends TextView {

    @Nullable
    private String mFormat;
    private boolean mRegistered;

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public TextClock(Context context) {
        super(context);
        updateTime();
    }

    public TextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextClock);
        try {
            mFormat = a.getString(R.styleable.TextClock_clockFormat);
        } finally {
            a.recycle();
        }
        updateTime();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregister();
    }

    private void register() {
        if (!mRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mTimeReceiver, filter);
            mRegistered = true;
        }
    }

    /**
     * Stops following the time.
     */
    public void unregister() {
        if (mRegistered) {
            mRegistered = false;
            try {
                getContext().unregisterReceiver(mTimeReceiver);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "TextClock receiver was not registered");
            }
        }
    }

    private void updateTime() {
        final Date now = new Date();
        if (!TextUtils.isEmpty(mFormat)) {
            setText(DateFormat.format(mFormat, now));
        } else {
            setText(DateFormat.getTimeFormat(getContext()).format(now));
        }
    }
}
