package com.elvodex.android.views.corgi.feed.magazine.sliding;

import android.content.Context;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;

/**
 * Frame that lets a TouchInterceptionListener (set with setScrollInterceptionListener) take over
 * touches from its children, as used by SlidingScrollHelper to slide a magazine post. The
 * observable-scrollview library's TouchInterceptionFrameLayout does the work.
 */
public class CustomTouchInterceptionFrameLayout extends TouchInterceptionFrameLayout {

    public CustomTouchInterceptionFrameLayout(Context context) {
        super(context);
    }

    public CustomTouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
