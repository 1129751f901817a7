/*
 * An ObservableScrollView whose scrolling can be switched off with setScrollingEnabled. While it
 * is off, it never intercepts touches and refuses the ACTION_DOWN that starts a gesture. A view
 * with isEnabled() false ignores every touch.
 */
package com.elvodex.android.views.corgi.feed.magazine.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

public class SlidingScroll extends ObservableScrollView {

    private boolean mScrollable = true;

    public SlidingScroll(Context context) {
        super(context);
    }

    public SlidingScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean scrollable) {
        mScrollable = scrollable;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN tells Android this view does not take the
                // gesture, so it gets none of that gesture's later events; other actions still
                // reach the base class.
                return mScrollable ? super.onTouchEvent(ev) : mScrollable;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollable && isEnabled() ? super.onInterceptTouchEvent(ev) : false;
    }
}
