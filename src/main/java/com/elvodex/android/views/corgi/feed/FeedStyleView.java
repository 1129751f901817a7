/*
 * Defines the base type for a feed style: a FrameLayout that must also meet the IFeedView and
 * IPager contracts. It adds hooks for connecting to the MainView, naming the view to tint,
 * handling identify requests and unlock, and returning home. The constructors only forward to
 * FrameLayout. The four-argument constructor is marked for API 21.
 */
package com.elvodex.android.views.corgi.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.paging.IPager;

public abstract class FeedStyleView extends FrameLayout implements IFeedView, IPager {

    public FeedStyleView(Context context) {
        super(context);
    }

    public FeedStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeedStyleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setMainView(MainView mainVew);

    public abstract View getTintView();

    public abstract boolean onIdentifyRequested(ICorgi.IdentifyCallback callback);

    public abstract void onUnlock();

    /**
     * Returns whether the call moved anything; MagazineFeedStyle returns true only when its pager
     * was not already on page 0.
     */
    public abstract boolean goHome();
}
