/*
 * Shows the connection state as a single lazily created ConnectionMeterDrawable that morphs
 * between a Wi-Fi look, a mobile look with text, and an offline mobile look. While attached, the
 * view listens to the NetworkDetector singleton through mTracker. Each report is mapped to one of
 * three modes, and the drawable is redrawn only when the mode changes, or on every mobile report.
 * updateMode flips between the two online modes without consulting the network.
 */
package com.elvodex.android.views.statusbar.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.elvodex.android.R;
import com.elvodex.android.drawables.ConnectionMeterDrawable;

import timber.log.Timber;

public class ConnectionStatusView extends ImageView {

    /**
     * Mode constants; only these three values are handled by updateDrawable, and any other value
     * falls into an empty default branch.
     */
    private final int MODE_OFFLINE = -1;
    private final int MODE_WIFI_ON = 1;
    private final int MODE_MOBILE_ON = 2;

    /**
     * Starts as the Wi-Fi mode, so a first online Wi-Fi report equals it and onChanged alone would
     * not redraw; onAttachedToWindow covers this by calling updateDrawable itself.
     */
    private int mMode = MODE_WIFI_ON;
    /**
     * Passed to the transform calls to choose an animated or an instant change; the shown code
     * only ever sets it to true.
     */
    private boolean mAnimated = true;
    private boolean mOnline;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; gates the invalidate at the end of
     * updateDrawable.
     */
    private boolean mAttached;

    ConnectionMeterDrawable mConnectionDrawable;

    /**
     * Public listener object so the same instance can be registered and later unregistered; it
     * forwards each report to the private onChanged.
     */
    public final NetworkDetector.OnNetworkConnectionChanged mTracker = new NetworkDetector.OnNetworkConnectionChanged() {
        @Override
        public void onChanged(boolean connected) {
            ConnectionStatusView.this.onChanged(connected);
        }
    };

    public ConnectionStatusView(Context context) {
        super(context);
        init();
    }

    public ConnectionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        initDrawable();
    }

    /**
     * Offline maps to MODE_OFFLINE, and online splits by isWiFi(). For example, an online report
     * on mobile data gives MODE_MOBILE_ON (2).
     */
    private void onChanged(boolean online) {
        mOnline = online;
        int mode = mOnline ?
                (NetworkDetector.getInstance(getContext()).isWiFi() ? MODE_WIFI_ON : MODE_MOBILE_ON) :
                MODE_OFFLINE;

        // The mobile mode is redrawn even when unchanged because its text comes from getMobile()
        // and may differ between reports.
        if(mode != mMode || mode == MODE_MOBILE_ON) {
            mMode = mode;
            updateDrawable();
        }
    }

    private void updateDrawable() {
        // Makes sure the drawable exists before the switch dereferences it, since updateMode can
        // be called before attachment.
        initDrawable();

        Timber.d("updateDrawable mode[%d]", mMode);
        switch(mMode) {
            case MODE_OFFLINE:
                mConnectionDrawable.transformToMobile(mAnimated);
                mConnectionDrawable.setOffline(true);
                mConnectionDrawable.setText(null);
                break;

            case MODE_WIFI_ON:
                mConnectionDrawable.transformToWifi(mAnimated);
                mConnectionDrawable.setOffline(false);
                mConnectionDrawable.setText(null);
                break;

            case MODE_MOBILE_ON:
                mConnectionDrawable.transformToMobile(mAnimated);
                mConnectionDrawable.setOffline(false);
                mConnectionDrawable.setText(NetworkDetector.getInstance(getContext()).getMobile());
                break;

            default:

                break;
        }
        // Puts the shared drawable back if the image was cleared; otherwise it leaves the existing
        // one in place.
        if(getDrawable() == null) {
            setImageDrawable(mConnectionDrawable);
        }
        // Only an attached view is invalidated; postInvalidate also allows the call from a thread
        // other than the UI thread.
        if (mAttached) {
            mAnimated = true;
            postInvalidate();
        }
    }

    /**
     * Creates the drawable only once, sizes it to the status bar icon dimension, sets its warning
     * color, and installs it as the image.
     */
    private void initDrawable() {
        Resources res = getResources();
        if (mConnectionDrawable == null) {
            mConnectionDrawable = new ConnectionMeterDrawable();
            mConnectionDrawable.setSize(res.getDimensionPixelSize(R.dimen.corgi_status_bar_icon_size));
            mConnectionDrawable.setWarningColor(ResUtils.getColor(getContext(), R.color.batterymeter_low));
            setImageDrawable(mConnectionDrawable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;

        // Registers first and then reads isOnline(), so the current state is applied even if no
        // change event arrives.
        NetworkDetector.getInstance(getContext()).registerListener(mTracker);
        onChanged(NetworkDetector.getInstance(getContext()).isOnline());
        // Forces a redraw even when onChanged found no mode change, as with Wi-Fi on the first
        // attach.
        updateDrawable();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;

        // Must use the same mTracker instance that was registered in onAttachedToWindow.
        NetworkDetector.getInstance(getContext()).unregisterListener(mTracker);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas c) {
        super.onDraw(c);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Toggles between the two online modes whatever the network says. Any mode other than mobile,
     * offline (-1) included, becomes MODE_MOBILE_ON. mOnline is inverted, but updateDrawable reads
     * only mMode.
     */
    public void updateMode() {
        mMode = mMode == MODE_MOBILE_ON ? MODE_WIFI_ON : MODE_MOBILE_ON;
        mOnline = !mOnline;
        updateDrawable();
    }
}
