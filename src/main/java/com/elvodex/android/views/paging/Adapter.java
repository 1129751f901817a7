package com.elvodex.android.views.paging;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a fixed array of pages; the order can be reversed in place for right-to-left layouts, so
 * positions are only stable until reverse() runs.
 */
public class Adapter extends PagerAdapter {
    @NonNull
    private final Page[] mPages;

    /**
     * Creates an adapter with the specified pages.
     *
     * @param pages the pages that will be handled by this adapter.
     */
    public Adapter(@NonNull Page... pages) {
        // The varargs array is kept as passed, so reverse() reorders the caller's array too.
        mPages = pages;
    }

    /**
     * Compares by identity, not equals(); returns -1 when the page is not held.
     */
    public int indexOf(@NonNull Page page) {
        int index = -1;
        int length = mPages.length;
        for (int i = 0; i < length; ++i) {
            if (page == mPages[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the specified page at the given index.
     *
     * @param position The index of the page to to be returned.
     * @return The page that resides at the given position.
     */
    @NonNull
    public Page getItem(int position) {
        return mPages[position];
    }

    /**
     * Reverses the position of the pages handled by this adapter.
     */
    public void reverse() {
        int length = mPages.length;
        // Swaps pairs from both ends toward the middle; with an odd length the middle page stays
        // put, e.g. 5 pages swap (0,4) and (1,3).
        for (int i = 0, j = (length - 1); i < length / 2; ++i, --j) {
            Page page = mPages[i];
            mPages[i] = mPages[j];
            mPages[j] = page;
        }

        // Zero or one page has no order to change, so no refresh is sent.
        if (length > 1) {
            notifyDataSetChanged();
        }
    }

    //region ViewPager Adapter
    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public int getItemPosition(Object object) {
        Page page = getPageByView((View) object);
        int index = page == null ? -1 : indexOf(page);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's view is itself the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mPages[position].getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page page = getPageByView((View) object);
        View view = page.getView();
        container.removeView(view);
        // The page's view is nulled by recycle, so a destroyed page cannot be instantiated again.
        page.recycle();
    }
    //endregion

    /**
     * Resets all pages that implement it.
     */
    public void reset(boolean force) {
        for (Page page : mPages) {
            page.reset(force);
        }
    }

    /**
     * Tries to find the page with the receiving view. This is needed in case the pager reverses pages so there is no other way to
     * identify what page is doing the transition.
     */
    public Page getPageByView(@NonNull View view) {
        // Returns null when no page currently owns the view, including after recycling.
        Page result = null;
        for (Page page : mPages) {
            if (page.getView() == view) {
                result = page;
                break;
            }
        }

        return result;
    }
}
