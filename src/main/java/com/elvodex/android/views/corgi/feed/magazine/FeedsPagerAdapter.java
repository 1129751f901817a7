/*
 * Supplies one magazine page per content item to a ViewPager2. Each instantiated item is a
 * MagazinePage wrapping a fresh PostViewMagazine, stored in a position-keyed cache that backs
 * getItem, indexOf, getPageByView and reset. Refills rebind the cached pages in place rather than
 * recreating them. A single isHeader flag is shared by all pages: a page reports a change through
 * onChanged, and the adapter pushes the new value to every other cached page.
 */
package com.elvodex.android.views.corgi.feed.magazine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.elvodex.android.views.corgi.feed.magazine.pages.MagazinePage;
import com.elvodex.android.views.corgi.feed.magazine.pages.PostViewMagazine;
import com.elvodex.android.views.corgi.feed.magazine.sliding.SlidingScrollHelper;
import com.elvodex.android.views.corgi.kg.KeyguardPage;
import com.elvodex.android.views.paging.Adapter;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.security.SecurityView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class FeedsPagerAdapter extends Adapter implements IRecyclable, PostViewMagazine.IHeaderCallbacks {

    private static String tag = "FeedsPagerAdapter";
    /**
     * The constructor stores the caller's list itself, not a copy, so clear and refill also change
     * that caller-held list.
     */
    private List<IContent> mContents = new ArrayList<>();
    private HashMap<String, Content> imageContents = new HashMap<>();
    private Context mContext;
    private SecurityView mSecurityView;
    /**
     * Maps pager position to the page instantiated there; entries exist only between
     * instantiateItem and destroyItem for that position.
     */
    private SparseArray<Page> mCachedPages = new SparseArray<>();
    private final SlidingScrollHelper.OnSlideChangeListener mSlideListener;

    /**
     * Header state shared by every page and written by MagazineFeedStyle, which reads it to decide
     * whether scrolls and identify requests go to the keyguard.
     */
    boolean isHeader = true;

    public FeedsPagerAdapter(Context context, KeyguardPage keyguardPage, List<IContent> contents,
                             SecurityView security, SlidingScrollHelper.OnSlideChangeListener slideListener) {
        super();
        mContext = context;
        mContents = contents;
        mSecurityView = security;
        mSlideListener = slideListener;
    }

    @Override
    public int getCount() {
        // A null or empty list yields 0 pages.
        if (mContents == null || mContents.size() == 0) {
            return 0;
        }
        return mContents.size();
    }

    @SuppressLint("NewApi")
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // A new post view is built on every call, even when the same position was instantiated
        // before.
        final PostViewMagazine pv = new PostViewMagazine(mContext);
        final Content content = (Content) getContent(position);
        Timber.d("instantiateItem %d [%s]", position, content);
        if (content != null) {
            // Stamps the position on the content so that onChanged can later skip the page that
            // reported a header change.
            content.position = position;
            pv.bind(content, isHeader);
            pv.setHeaderCallbacks(this);
            pv.addOnSlideChangeListener(mSlideListener);
        }

        // The Page, not the view, is returned as the pager's key object, which is why
        // isViewFromObject and destroyItem unwrap it with getView.
        Page page = new MagazinePage(pv, mSecurityView, null);
        ((MagazinePage) page).setPosition(position);
        pv.setPage(page);
        final View view = pv;
        // Overwrites any earlier page cached at this position, so the cache always holds the most
        // recently instantiated page.
        mCachedPages.put(position, page);
        if (collection.indexOfChild(view) == -1) {
            collection.addView(view);
        }
        return page;
    }

    @Override
    public int getItemPosition(Object object) {
        // Items here are pages rebound in place by refill, not the views Adapter keys its own by.
        return POSITION_UNCHANGED;
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == (((Page)page).getView());
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object page) {
        Timber.d("FeedAdapter destroyItem:" + position + "-" + page);
        // Recycling happens only after the view has left its parent, and only for views
        // implementing IRecyclable.
        final View view = ((Page) page).getView();
        collection.removeView(view);

        // recycle.
        if (page != null && view instanceof IRecyclable) {
            ((IRecyclable) view).recycle();
        }
        // Compares by identity so that a destroy arriving after a newer page was instantiated at
        // the same position does not evict the newer page.
        if (mCachedPages.get(position) == page) {
            mCachedPages.remove(position);
        }
    }

    public View getCachedView(int i) {
        return mCachedPages.get(i).getView();
    }

    /**
     * Empties the list that was passed to the constructor, which the caller still holds.
     */
    public void clear() {
        mContents.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies into the adapter's own list and then rebinds existing pages before notifying;
     * getItemPosition reports every item unchanged, so the pager keeps the rebound pages instead
     * of recreating them.
     */
    public void refill(List<IContent> contents) {
        mContents.clear();
        mContents.addAll(contents);
        Timber.d("refill contents[%s]", mContents);
        updateContents();
        notifyDataSetChanged();
    }

    protected void updateContents() {
        Timber.d("updateContents contents[%s]", mContents);
        // Only positions that already have a cached page are rebound; the rest pick up their
        // content when first instantiated.
        for(int i = 0; i < mContents.size(); i++) {
            Page p = getItem(i);
            if(p != null) {
                PostViewMagazine pv = (PostViewMagazine)p.getView();
                Timber.d("updateContents %d - page[%s], pv[%s], c[%s]", i, p, pv, mContents.get(i));
                if(pv != null) {
                    pv.bind(mContents.get(i), isHeader);
                }
            }
        }
    }

    /**
     * Pushes the current isHeader to every cached page except pos; passing -1, as
     * MagazineFeedStyle.reset does, updates all of them.
     */
    protected void updateIsHeader(int pos) {
        Timber.d("updateIsHeader[%d] contents[%s]", pos, mContents);
        for(int i = 0; i < mContents.size(); i++) {
            if (i == pos) {
                continue;
            }
            Page p = getItem(i);
            if(p != null && p instanceof MagazinePage) {
                PostViewMagazine pv = (PostViewMagazine)p.getView();
                Timber.d("updateIsHeader %d - page[%s], pv[%s], c[%s]", i, p, pv, mContents.get(i));
                if(pv != null) {
                    pv.updateIsHeader(isHeader);
                }
            }
        }
    }

    /**
     * Returns null when the list is empty; otherwise the index must lie within the list.
     */
    public IContent getContent(int pagerCurrentItem) {
        if (mContents == null || mContents.size() == 0) {
            return null;
        }

        return mContents.get(pagerCurrentItem);
    }

    public List<IContent> getContents() {
        return mContents;
    }

    /**
     * Linear scan by id that returns the first match, or null when no item matches.
     */
    public IContent getContentById(long id) {
        for (IContent c : mContents) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    /**
     * Clears the contents and drops the cache, context and security view; the adapter is not meant
     * to be used after this.
     */
    @Override
    public void recycle() {
        Timber.d("IPA: onDestroy:");
        if (mContents != null) {
            mContents.clear();
        }

        mCachedPages = null;
        mContext = null;
        mSecurityView = null;
    }

    @Override
    public int indexOf(@NonNull Page page) {
        // Walks the cache by slot and returns the position key of the matching page.
        for (int i = 0; i < mCachedPages.size(); i++) {
            if (page == mCachedPages.valueAt(i)) {
                return mCachedPages.keyAt(i);
            }
        }
        // Returned when the page is not among the currently instantiated pages.
        return -1;
    }

    /**
     * Null for any position not currently instantiated, for example one the pager has destroyed or
     * not yet created.
     */
    @Override
    public final Page getItem(int position) {
        return mCachedPages.get(position);
    }

    @Override
    public void reset(boolean needScrollTop) {
        // Only instantiated pages are reset; pages created later start from their fresh state.
        for (int i = 0; i < mCachedPages.size(); i++) {
            Page page = mCachedPages.valueAt(i);
            if (page != null) {
                page.reset(needScrollTop);
            }
        }
    }

    @Override
    public void onChanged(boolean header, Object object) {
        // Acts only on a real change: for example, with isHeader true, a page at position 2
        // reporting false sets the flag and updates every cached page except position 2.
        if(header != isHeader) {
            isHeader = header;
            updateIsHeader(((Content)object).position);
        }
    }

    @Override
    public Page getPageByView(@NonNull View view) {
        Page page = null;
        // If nothing matches, null is returned.
        for (int i = 0; i < mCachedPages.size(); i++) {
            Page candidate = mCachedPages.valueAt(i);
            // Matches by view identity.
            if (candidate != null && candidate.getView() == view) {
                page = candidate;
                break;
            }
        }

        return page;
    }

}
