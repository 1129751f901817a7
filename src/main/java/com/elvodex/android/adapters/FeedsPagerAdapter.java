/*
 * Pager adapter that builds one FeedView per content item, binds it to the hosting activity and
 * keeps live views by position, so callers can reach them or refresh the headers of pages not on
 * screen. Views are created in instantiateItem and dropped in destroyItem; onDestroy releases
 * everything and must come last.
 */
package com.elvodex.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.widget.FeedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedsPagerAdapter extends PagerAdapter {
	private static String tag = FeedsPagerAdapter.class.getSimpleName();

	private List<IContent> contents = new ArrayList<IContent>();
	private HashMap<String, Content> imageContents = new HashMap<String, Content>();
	private Context context;
	private ViewPager viewPager;
	private SparseArray<FeedView> cachedViews = new SparseArray<FeedView>();
	private SwipeBase mActivity;
	private final FeedView.OnPageChangeListener onFeedPageLostener;

	/**
	 * The context must implement SwipeBase or the cast throws ClassCastException; the list is kept
	 * by reference, so clear and refill also change the caller's list.
	 */
	public FeedsPagerAdapter(Context context, List<IContent> contents, LayoutInflater lf, ViewPager pager, FeedView.OnPageChangeListener onpagelistener) {
		this.context = context;
		this.contents = contents;
		mActivity = (SwipeBase) context;
		this.viewPager = pager;
		onFeedPageLostener = onpagelistener;
	}

	@Override
	public int getCount() {
		return contents == null ? 0 : contents.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		FeedView view = new FeedView(context);
		cachedViews.put(position, view);
		// Items must be Content instances; the page index is written into the item before binding.
		Content content = (Content) contents.get(position);
		content.position = position;
		view.setOnPageScrollListener(onFeedPageLostener);
		view.bind(content, mActivity);
		((ViewPager) collection).addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		VLog.d(tag, "FeedAdapter destroyItem:" + position + "-" + view);
		((ViewPager) collection).removeView((View) view);
		if (view != null)
			((FeedView) view).onDestroy();
		// Dropping the key keeps cachedViews limited to the pages the pager currently holds.
		cachedViews.remove(position);
	}

	public View getCachedView(int positon) {
		return cachedViews.get(positon);
	}

	public void clear() {
		contents.clear();
		notifyDataSetChanged();
	}

	public void refill(List<IContent> contents) {
		this.contents.clear();
		this.contents.addAll(contents);
		notifyDataSetChanged();
	}

	/**
	 * After this cachedViews is null, so updateHeader does nothing.
	 */
	public void onDestroy() {
		VLog.d(tag, "IPA: onDestroy:");
		if (contents != null)
			contents.clear();
		viewPager = null;
		cachedViews = null;
		mActivity = null;
		context = null;
	}

	public IContent getContent(int pagerCurrentItem) {
		// Only the upper bound is checked: an index equal to or beyond the size returns null.
		if (contents != null && contents.size() > pagerCurrentItem) {
			return contents.get(pagerCurrentItem);
		} else
			return null;
	}

	public List<IContent> getContents() {
		return contents;
	}

	/**
	 * Linear scan; returns the first item whose id matches, or null.
	 */
	public IContent getContentById(long id) {
		for (IContent c : contents) {
			if (c.getId() == id) {
				return c;
			}
		}

		return null;
	}

	public void updateHeader() {
		if (cachedViews != null) {
			for (int i = 0; i < cachedViews.size(); i++) {
				// Skips the page the pager is showing, so with pages 2, 3 and 4 cached and 3
				// current, only 2 and 4 get setHeaderFromBase().
				if (viewPager.getCurrentItem() != cachedViews.keyAt(i)) {
					FeedView entry = cachedViews.get(cachedViews.keyAt(i));
					if (entry != null) {
						entry.setHeaderFromBase();
					}
				}
			}
		}
	}
}
