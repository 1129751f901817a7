package com.elvodex.android.utils.views;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Tells a view when to start and stop refreshing its content (registering listeners, rebuilding
 * from a model and so on). Subclasses decide when the view is refreshable; the callback hears
 * each switch once.
 */
public abstract class ViewEventor {

    public interface Callback {
        void onStartRefreshing();

        void onStopRefreshing();
    }

    @NonNull
    private final Callback mCallback;
    private boolean mRefreshable;

    public ViewEventor(@NonNull View view, @NonNull Callback callback) {
        mCallback = callback;
    }

    /**
     * Usually called from the view's onAttachedToWindow.
     */
    public abstract void start();

    /**
     * Usually called from the view's onDetachedFromWindow.
     */
    public abstract void stop();

    public boolean isRefreshable() {
        return mRefreshable;
    }

    protected void setRefreshable(boolean refreshable) {
        if (mRefreshable != refreshable) {
            mRefreshable = refreshable;
            if (refreshable) {
                mCallback.onStartRefreshing();
            } else {
                mCallback.onStopRefreshing();
            }
        }
    }
}
