/*
 * Wraps a PostViewMagazine as one page of a pager and passes the page's lifecycle callbacks on to
 * it: page change, scroll, focus and reset. The view also gets a back reference to the page. When
 * the user pages forward, the post's content is marked as seen through the shared StreamManager.
 * The notification flag in the page params holds only while the page sits at position 0.
 */
package com.elvodex.android.views.corgi.feed.magazine.pages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.models.IContent;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.security.SecurityView;

import timber.log.Timber;

/**
 * {@link com.elvodex.android.views.paging.Page}
 * {@link com.elvodex.android.views.corgi.feed.magazine.pages.PostViewMagazine} content
 */
public class MagazinePage extends Page {

    /**
     * Read lazily by the params created below, so only the page at position 0 reports
     * notifications; it stays 0 until setPosition is called.
     */
    private int mPosition;

    @NonNull
    private PostViewMagazine mPostView;

    public MagazinePage(@NonNull View view, @NonNull SecurityView securityView,
                        @Nullable Callback callback) {
        super(view, securityView, callback);
        // The view must be a PostViewMagazine, or the cast throws ClassCastException; setPage
        // hands the view this page as its owner.
        mPostView = (PostViewMagazine) view;
        mPostView.setPage(this);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @NonNull
    @Override
    public Params onCreatePageParams() {
        // hasNotifications() reads mPosition on every call, so a later setPosition changes the
        // answer; together with the flag set to true below, it returns true only at position 0.
        Params params = new Params() {
            @Override
            public boolean hasNotifications() {
                return mPosition == 0 && hasNotifications;
            }
        };
        params.hasNotifications = true;
        return params;
    }

    @Override
    public void onPageChanged(boolean isCurrent) {
        super.onPageChanged(isCurrent);

        // recycle clears mPostView, so after recycling the forwarded callbacks here and below
        // become no-ops.
        if (mPostView != null) {
            mPostView.onPageChanged(isCurrent);
        }
    }

    @Override
    public void onPageScrolled(float positionOffset) {
        super.onPageScrolled(positionOffset);

        Timber.d("onPageScrolled: %f, mPosition=%d", positionOffset, mPosition);

        if (mPostView != null) {
            mPostView.onPageScrolled(positionOffset);
        }
    }

    @Override
    public void onPageFocusChanged(boolean hasFocus) {
        super.onPageFocusChanged(hasFocus);

        if (mPostView != null) {
            mPostView.onPageFocusChanged(hasFocus);
        }
    }

    @Override
    public void onPageNext() {
        IContent content = mPostView.getModel();

        if (content != null) {
            Timber.d("onPageNext() content is [%s]", content);
            // Only a forward move marks the post's content as seen; a null model only logs a
            // warning.
            StreamManager.getInstance().setSeen(content);
        } else {
            Timber.w("onPageNext() content is null");
        }
    }

    @Override
    public void onPagePrev() {
        // Nothing to do when moving to prev
    }

    @Override
    public void reset(boolean reload) {
        mPostView.reset(reload);
    }

    @Override
    public void recycle() {
        super.recycle();

        if (mPostView != null) {
            mPostView = null;
        }
    }
}
