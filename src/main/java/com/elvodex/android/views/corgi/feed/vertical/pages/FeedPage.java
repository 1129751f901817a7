/*
 * Wraps a FeedView as a pager page: it links the view back to this page and passes page changes,
 * scroll progress and the focus state after scrolling on to the view. Its params only mark the
 * page as opaque.
 */
package com.elvodex.android.views.corgi.feed.vertical.pages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.security.SecurityView;

public class FeedPage extends Page {
    @NonNull
    private FeedView mFeedView;

    public FeedPage(@NonNull View view,
                    @NonNull SecurityView securityView,
                    @Nullable Callback callback) {
        super(view, securityView, callback);
        // The view passed in must be a FeedView, or this cast throws.
        mFeedView = (FeedView) view;
        mFeedView.setPage(this);
    }

    @NonNull
    @Override
    public Params onCreatePageParams() {
        Params params = new Params();
        params.isOpaque = true;
        return params;
    }

    @Override
    public void onPageChanged(boolean selected) {
        super.onPageChanged(selected);
        if (mFeedView != null) {
            mFeedView.onPageChanged(selected);
        }
    }

    @Override
    public void onPageNext() {

    }

    @Override
    public void onPagePrev() {

    }

    @Override
    public void onPageScrolled(float scrollProgress) {
        // Turns the signed scroll offset into how much of the page is in place before both super
        // and the view see it: 0 gives 1, and -0.25 or 0.25 gives 0.75.
        scrollProgress = 1 - Math.abs(scrollProgress);
        super.onPageScrolled(scrollProgress);
        if (mFeedView != null) {
            mFeedView.onPageScrolled(scrollProgress);
        }
    }

    @Override
    public void onPageFocusChanged(boolean focused) {
        super.onPageFocusChanged(focused);
    }

    @Override
    public void onScrollFinished() {
        super.onScrollFinished();
        if (mFeedView != null) {
            mFeedView.onPageFocusChanged(isFocused());
        }
    }

    @Override
    public void reset(boolean hideSecurityView) {
        mFeedView.reset(hideSecurityView);
    }

    @Override
    public void recycle() {
        super.recycle();
        if (mFeedView != null) mFeedView = null;
    }
}
