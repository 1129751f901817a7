/*
 * Connects a ViewPager2 to its Adapter, turning the pager's scroll, selection and scroll-state
 * events into Page callbacks and passing them on to IPager listeners added through addPager. The
 * constructor installs a change listener and a page transformer, reverses the adapter for
 * right-to-left layout, takes the first item as the current page and only then sets the adapter.
 * The listener callbacks update mCurrentPage, mCurrenPosition and mScrollState.
 * updateCurrentPageFocus reads these fields to decide the current page's focus and the visibility
 * of every page. The forwarding loops iterate mPagerCallbacks, which the first addPager call
 * creates.
 */
package com.elvodex.android.views.paging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvodex.android.views.corgi.kg.KeyguardPage;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PagerHelper implements IPager {
    private List<IPager> mPagerCallbacks;

    @NonNull
    private final ViewPager2 mViewPager;
    @NonNull
    private final Adapter mAdapter;
    private final ViewPager.OnPageChangeListener mPageListener;
    private final ViewPager.PageTransformer mPageTransformer;
    private Page mCurrentPage;
    /**
     * Index of the last selected item. onPageSelected compares the new position with it to choose
     * between onPageNext and onPagePrev on the outgoing page.
     */
    private int mCurrenPosition = 0;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private KeyguardPage mKeyguardPage;

    //region Constructors
    /**
     * Use the {@link #newPager(ViewPager2, Adapter)} to create new pagers.
     */
    private PagerHelper(@NonNull ViewPager2 viewPager, @NonNull Adapter adapter) {
        mViewPager = viewPager;
        mAdapter = adapter;

        mPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Page page1 = mAdapter.getItem(position);
                // The second page is the right-hand neighbour while there is a pixel offset, and
                // otherwise the same page. For example, position 1 with a 30px offset gives items
                // 1 and 2, and a zero offset gives item 1 twice.
                Page page2 = (positionOffsetPixels != 0) && (position != mAdapter.getCount()) ? mAdapter.getItem(position + 1) : page1;

                Timber.d("onPageScrolled pos[%d] posOffset[%f] count[%d] state[%d]",
                        position, positionOffset, mAdapter.getCount(), mScrollState);
                // While dragging, the state is not idle, so focus holds only if the current page's
                // progress is exactly 1. Re-checking here lets a drag away from a focused page
                // drop its focus and make all pages visible again.
                if (mScrollState == ViewPager.SCROLL_STATE_DRAGGING && (positionOffset != 0f && (page1.isFocused() || page2.isFocused()))) {
                    updateCurrentPageFocus();
                }

                PagerHelper.this.onPageScrolled(page1, page2, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (mCurrentPage != null) {
                    // The direction is taken from the old position before the position is
                    // overwritten.
                    if (position > mCurrenPosition) {
                        mCurrentPage.onPageNext();
                    } else if (position < mCurrenPosition) {
                        mCurrentPage.onPagePrev();
                    }
                }
                mCurrenPosition = position;
                PagerHelper.this.onPageSelected(mAdapter.getItem(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                // Always reports the current page rather than a scrolling one. It re-runs the
                // focus check, because reaching the idle state can grant focus.
                onPageStateChanged(mCurrentPage);
                if (ViewPager.SCROLL_STATE_IDLE == state && mCurrentPage != null) {
                    mCurrentPage.onScrollFinished();
                }
            }

        };
        mViewPager.addOnPageChangeListener(mPageListener);

        boolean shouldReverse = ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL;
        mPageTransformer = new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View pageView, float position) {
                // Only pages within [-1, 1] are passed on to their page
                if (position < -1.0f || position > 1.0f || Float.isNaN(position)) { // (-Infinity, -1) or (+1, +Infinity)
                    return;
                }

                Timber.d("transformPage: %f, page=%s", position, pageView);

                // Lookup is by view because the adapter may have been reversed, so a position
                // cannot be mapped to a page directly.
                Page page = mAdapter.getPageByView(pageView);
                if (page != null) {
                    page.onPageScrolled(position);
                }
            }
        };
        // In right-to-left layout the pager draws in reverse and the adapter order is flipped. The
        // flip runs before setAdapter, so the pager first sees the final order.
        mViewPager.setPageTransformer(shouldReverse, mPageTransformer);
        if (shouldReverse) {
            mAdapter.reverse();
        }

        // After any reversal, item 0 becomes the current page with progress 0. No onPageSelected
        // runs for it.
        mCurrentPage = mAdapter.getItem(0);
        if (mCurrentPage != null) {
            mCurrentPage.onPageScrolled(0);
        }
        mViewPager.setAdapter(mAdapter);
    }
    //endregion

    public static PagerHelper newPager(@NonNull ViewPager2 viewPager, @NonNull Adapter adapter) {
        return new PagerHelper(viewPager, adapter);
    }

    //region Getters / Setters
    @Override
    public Page getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public int getSrcollState() {
        return mScrollState;
    }
    //endregion

    //region Interface implementation
    public void onPageOverScrolled(@NonNull Page page1, @Nullable Page page2, float positionOffset) {
    }

    @Override
    public void onPageScrolled(@NonNull Page page1, @Nullable Page page2, float positionOffset) {
        for (IPager pager : mPagerCallbacks) {
            pager.onPageScrolled(page1, page2, positionOffset);
        }
    }

    @Override
    public void onPageSelected(Page page) {
        Timber.d("onPageSelected [%s]", page);
        if (page == null) {
            return;
        }
        // The old page loses focus and current status only when a different page is selected.
        // Selecting the same page again still re-runs onPageChanged(true) and the state
        // notification.
        if (mCurrentPage != null && mCurrentPage != page) {
            mCurrentPage.setFocused(false);
            mCurrentPage.onPageChanged(false);
        }
        mCurrentPage = page;
        mCurrentPage.onPageChanged(true);
        // Focus is settled before listeners hear of the selection.
        onPageStateChanged(mCurrentPage);
        for (IPager pager : mPagerCallbacks) {
            pager.onPageSelected(page);
        }
    }

    @Override
    public void onPageStateChanged(Page page) {
        updateCurrentPageFocus();

        for (IPager pager : mPagerCallbacks) {
            pager.onPageStateChanged(page);
        }
    }
    //endregion

    /**
     * Updates the focus of the current page and the visibility of all pages.
     */
    protected void updateCurrentPageFocus() {
        if (mCurrentPage == null) {
            return;
        }
        // The current page is focused when the pager is idle or fully scrolled onto it, and it is the pager's current item.
        boolean focused = (mScrollState == ViewPager.SCROLL_STATE_IDLE || mCurrentPage.getScrollProgress() == 1) &&
                mViewPager.getCurrentItem() == mAdapter.indexOf(mCurrentPage);

        Timber.v("updateCurrentPageFocus focused[%b] page[%s] scroll[%f], pos[%d]", focused, mCurrentPage, mCurrentPage.getScrollProgress(), mViewPager.getCurrentItem());
        if (focused) {
            // Hide every other page while the current one has focus.
            for (int i = 0; i < mAdapter.getCount(); ++i) {
                Page page = mAdapter.getItem(i);
                if (page != null && page != mCurrentPage) {
                    page.getView().setVisibility(View.INVISIBLE);
                }
            }
            mCurrentPage.getView().setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < mAdapter.getCount(); ++i) {
                Page page = mAdapter.getItem(i);
                if (page != null) {
                    page.getView().setVisibility(View.VISIBLE);
                }
            }
        }

        // setFocused calls onPageFocusChanged only when the value actually changes.
        mCurrentPage.setFocused(focused);
    }

    public void addPager(IPager pager) {
        if (mPagerCallbacks == null) {
            mPagerCallbacks = new ArrayList<>(2);
        }
        mPagerCallbacks.add(pager);

    }

    public void removePager(IPager pager) {
        mPagerCallbacks.remove(pager);
    }
}
