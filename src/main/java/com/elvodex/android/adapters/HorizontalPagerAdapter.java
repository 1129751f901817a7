/*
 * Horizontal pager adapter whose pages each hold a vertical pager, with page 0 the header and page
 * 1 the content, following the activity's isContentHeader flag. A page's
 * VerticalPageChangeListeners acts only while that page is current: it updates the flag, realigns
 * every cached vertical pager to it, and drives the overlay frame, clock and unlock views during
 * vertical scrolls. Pages are cached by position; onDestroy tears everything down and must be the
 * last call.
 */
package com.elvodex.android.adapters;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvodex.android.R;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.base.utils.ViewUtils;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.widget.SuprematismView;
import com.elvodex.android.widget.SwipeViewPager;
import com.elvodex.android.widget.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalPagerAdapter extends PagerAdapter {
	/**
	 * Stored as the tag of each inflated page; bindView fills it and destroyTagView clears it.
	 */
	public static class TagHolder {
		int position;
		IContent content;
		ImageFlipperAdapter.VerticalPagerAdapter verticalAdapter;
		View layout;
		View backView;
		VerticalViewPager verticalPager;
	}

	/**
	 * One listener per horizontal page, tied to that page's position; every callback returns early
	 * unless that page is the base pager's current item.
	 */
	public class VerticalPageChangeListeners implements SwipeViewPager.OnPageChangeListener {

		private VerticalViewPager viewPagerVertical;
		private int contentPosition;
		private int scrollState = 0;
		private float curentPositionOffset = 0;
		private ValueAnimator valueAnimator;

		public VerticalPageChangeListeners(VerticalViewPager vvp, int posotion) {
			viewPagerVertical = vvp;
			contentPosition = posotion;
			if (viewPagerVertical != null) {
				// Starts at -1 when the vertical pager is off page 0, else 0; scroll callbacks
				// then overwrite it with the live offset that the settle animator starts from.
				curentPositionOffset = viewPagerVertical.getCurrentItem() != 0 ? -1 : 0;
			}
		}

		@Override
		public void onPageSelected(int position) {
			int basePos = baseViewPager.getCurrentItem();

			if (contentPosition != basePos) {
				return;
			}

			// Nothing happens when the selected page already matches the flag, e.g. page 0 while
			// isContentHeader() is true.
			if (contentPosition != basePos || contentPosition != baseViewPager.getCurrentItem() || position == (mActivity.isContentHeader() ? 0 : 1)) {
				return;
			}
			// The flag flips first so updateVerticalPages moves every cached vertical pager to the
			// new page without animation.
			mActivity.setContentHeader(position == 0);
			updateVerticalPages(baseViewPager.getCurrentItem());
			if (position == 1) {
				((ImageFlipperAdapter.VerticalPagerAdapter) viewPagerVertical.getAdapter()).showAd();
			}
		}

		@Override
		public void onPageScrolled(int position, final float positionOffset, int positionOffsetPixels) {
			int basePos = baseViewPager.getCurrentItem();
			if (contentPosition != basePos)
				return;
			// Position 0 covers the drag between header and content. An offset of 0.25 gives frame
			// 0.75 and clock alpha 1 - 0.5 = 0.5, and lifts the unlock view by the pixel offset.
			if (position == 0) {
				VLog.d(tag, "onPageScrolled" + position + "-" + positionOffset + "-" + positionOffsetPixels);

				curentPositionOffset = positionOffset;
				// While settling, the frame is animated by onPageScrollSettlingStarted instead.
				if (scrollState != ViewPager.SCROLL_STATE_SETTLING) {
					if (mSuprematismView != null)
						mSuprematismView.setAnimationFrame(1.0f - positionOffset);
				}
				if (mClockLayout != null)
					ViewUtils.setAlpha(mClockLayout, 1.0f - positionOffset * 2.0f);
				if (mUnlockView != null)
					mUnlockView.setTranslationY(-positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The state is recorded before the position check, so the listener tracks the latest
			// state even while its page is not current.
			boolean changed = scrollState != state;
			scrollState = state;
			int basePos = baseViewPager.getCurrentItem();
			if (contentPosition != basePos || !changed)
				return;
			// On idle the settle animator is stopped, the clock and unlock views are reset, and
			// the flag is synced with the page where the vertical pager came to rest.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				if (valueAnimator != null)
					valueAnimator.cancel();
				if (mClockLayout != null) {
					mClockLayout.setAlpha(1.0f);
				}
				if (mUnlockView != null) {
					mUnlockView.setTranslationY(0);
				}
				int position = viewPagerVertical.getCurrentItem();
				if (position != (mActivity.isContentHeader() ? 0 : 1)) {
					mActivity.setContentHeader(position == 0 ? true : false);
					updateVerticalPages(basePos);
				}
			}
		}

		@Override
		public void onPageScrollSettlingStarted(int sx, int sy, int dx, int dy, final int duration) {
			int basePos = baseViewPager.getCurrentItem();
			if (contentPosition != basePos)
				return;

			// The target is 0 for a positive dy and 1 otherwise; with a 300 ms settle, the frame
			// and the animator both run for 150 ms.
			final float v = dy > 0 ? 0.0f : 1.0f;
			if (mSuprematismView != null)
				mSuprematismView.animate(v, duration / 2);
			final float translationY = mUnlockView.getTranslationY();
			// Any earlier animator is cancelled so only one drives the views; this one runs from
			// the last scroll offset to the target.
			if (valueAnimator != null)
				valueAnimator.cancel();
			valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), curentPositionOffset, v);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator va) {
					// Frames that arrive after settling has ended are ignored, since the idle
					// handler has already reset the views.
					if (scrollState != ViewPager.SCROLL_STATE_SETTLING)
						return;
					float value = (Float) va.getAnimatedValue();
					if (mClockLayout != null)
						ViewUtils.setAlpha(mClockLayout, value * 2f);

					if (mUnlockView != null) {
						ViewUtils.setAlpha(mUnlockView, value * 2f);
						// A value of 1 gives translation 0 and alpha 2; a value of 0 gives alpha 0
						// and the negated start translation, e.g. -200 becomes 200.
						mUnlockView.setTranslationY(translationY * (value - 1f));
					}
				}
			});
			valueAnimator.setDuration(duration / 2);
			valueAnimator.start();
		}
	}

	private static String tag = HorizontalPagerAdapter.class.getSimpleName();
	private List<IContent> contents = new ArrayList<IContent>();
	private LayoutInflater layoutInflater;

	private Context context;
	/**
	 * Pages the pager currently holds, keyed by position; updateVerticalPages and the color and
	 * page lookups read only these.
	 */
	private HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();
	private SwipeBase mActivity;

	private SwipeViewPager baseViewPager;

	private View overlayView;

	private SuprematismView mSuprematismView;
	private RelativeLayout mClockLayout = null;
	private View mUnlockView;

	/**
	 * The context must implement SwipeBase and overlayView must be non-null, because both are used
	 * right away.
	 */
	public HorizontalPagerAdapter(Context context, List<IContent> contents, LayoutInflater lf, View overlayView, SwipeViewPager pager) {
		this.context = context;
		this.contents = contents;
		layoutInflater = lf;
		mActivity = (SwipeBase) context;
		this.overlayView = overlayView;
		baseViewPager = pager;
		mSuprematismView = (SuprematismView) overlayView.findViewById(R.id.suprematism_frame);
		mClockLayout = (RelativeLayout) overlayView.findViewById(R.id.clock_layout);
		mUnlockView = overlayView.findViewById(R.id.unlock_layout);
	}

	@Override
	public int getCount() {
		return contents == null ? 0 : contents.size();
	}

	/**
	 * The long id is narrowed to int, so ids outside the int range are truncated.
	 */
	public int getItemId(int position) {
		return contents == null ? 0 : (int) contents.get(position).getId();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		View layout = layoutInflater.inflate(R.layout.activity_swipe_pin, null);
		TagHolder tag = new TagHolder();
		tag.layout = layout;
		tag.backView = layout.findViewById(R.id.add_background);
		tag.verticalPager = (VerticalViewPager) layout.findViewById(R.id.swipe_viewpager_vertical);
		// The tag must be set before bindView, which reads it.
		layout.setTag(tag);
		bindView(layout, position);
		// A failed addView is only logged; the layout is still cached and returned.
		try {
			((SwipeViewPager) collection).addView(layout);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An older page cached at the same position has its tag released before it is replaced.
		if (cachedViews.containsKey(position)) {
			destroyTagView(cachedViews.get(position));
		}
		cachedViews.put(position, layout);
		return layout;
	}

	void bindView(View v, final int position) {
		VLog.d(tag, "HorizontalAdapter: " + v + "-" + position + "-" + getCount());
		final IContent content = contents.get(position);
		((Content) content).position = position;
		TagHolder tag = (TagHolder) v.getTag();
		tag.content = content;
		tag.position = position;
		tag.backView.setVisibility(View.VISIBLE);
		try {
			tag.verticalAdapter = new ImageFlipperAdapter.VerticalPagerAdapter(context, content, layoutInflater, position, getCount());
			tag.verticalPager.setAdapter(tag.verticalAdapter);
			// Opens on page 0 when the header flag is set and on page 1 otherwise, so a new page
			// matches the others.
			tag.verticalPager.setCurrentItem(mActivity.isContentHeader() ? 0 : 1, false);
			tag.verticalPager.setOnPageChangeListener(new VerticalPageChangeListeners(tag.verticalPager, position));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		((SwipeViewPager) collection).removeView((View) view);
		destroyTagView((View) view);
		cachedViews.remove(position);
	}

	/**
	 * Releases the page's references and detaches its listener; the tag is set to null at the end,
	 * so a second call on the same view returns early.
	 */
	@SuppressWarnings("deprecation")
	public void destroyTagView(View v) {
		if (v == null || v.getTag() == null || !(v.getTag() instanceof TagHolder)) {
			return;
		}
		TagHolder th = (TagHolder) v.getTag();
		VLog.d(tag, "HPA: destroyTagView:" + th.content);
		th.backView = null;
		th.layout = null;
		th.content = null;
		th.verticalAdapter.onDestroy();
		th.verticalAdapter = null;
		th.verticalPager.destroyDrawingCache();
		th.verticalPager.setOnPageChangeListener(null);
		th.verticalPager = null;
		v.setTag(null);
	}

	public View getCachedView(int positon) {
		return cachedViews.get(positon);
	}

	public int getCurrentVerticalPage() {
		return getVerticalPage(baseViewPager.getCurrentItem());
	}

	public void onPause(int position) {
		VerticalViewPager vp = getVerticalViewPager(position);
		if (vp != null && vp.getAdapter() != null)
			((ImageFlipperAdapter.VerticalPagerAdapter) vp.getAdapter()).onPause();
	}

	/**
	 * Returns null when no page is cached at that position.
	 */
	public VerticalViewPager getVerticalViewPager(int position) {
		View v = getCachedView(position);
		return v != null ? (VerticalViewPager) v.findViewById(R.id.swipe_viewpager_vertical) : null;
	}

	public int getVerticalPage(int position) {
		VerticalViewPager vp = getVerticalViewPager(position);
		return vp != null ? vp.getCurrentItem() : 0;
	} 

	private void updateVerticalPages(int notUpdate) {
		VLog.d(tag, "updateVerticalPages");
		for (Integer p : cachedViews.keySet()) {
			VerticalViewPager vvp = getVerticalViewPager(p);
			// The target page comes from the shared flag: 0 for header, 1 for content.
			int i = mActivity.isContentHeader() ? 0 : 1;
			if (i != vvp.getCurrentItem()) {
				VLog.d(tag, "updateVerticalPages: num=" + p + " ,setCurrentItem:" + i);
				vvp.setCurrentItem(i, false);
			}
		}
	}

	/**
	 * Recolors the current page and its neighbours; at position 0 the lookup for -1 finds no
	 * cached view and is skipped.
	 */
	public void updateCurrentColor(int color) {
		int current = baseViewPager.getCurrentItem();
		updateCurrentColor(color, current);
		updateCurrentColor(color, current - 1);
		updateCurrentColor(color, current + 1);
	}

	public void updateCurrentColor(int color, int num) {
		try {
			VerticalViewPager vvp = getVerticalViewPager(num);
			if (vvp != null && vvp.getAdapter() != null) {
				((ImageFlipperAdapter.VerticalPagerAdapter) vvp.getAdapter()).updateView(color);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Empties the shared list in place without notifying the pager.
	 */
	public void clear() {
		contents.clear();
	}

	public void refill(List<IContent> contents) {
		this.contents.clear();
		this.contents.addAll(contents);
		notifyDataSetChanged();
	}

	/**
	 * Returns null for a null list or for an index outside 0..size-1.
	 */
	public IContent getContent(int position) {
		try {
			return (contents == null || position >= contents.size() || position < 0) ? null : contents.get(position);
		} catch (Exception ex) {
		}
		return null;
	}

	public List<IContent> getContents() {
		return contents;
	}

	/**
	 * Linear scan returning the first item with a matching id, or null.
	 */
	public IContent getContentById(long id) {
		for (IContent c : contents) {
			if (c.getId() == id) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Cached pages are released through destroyTagView before the map is cleared; afterwards
	 * getCount returns 0 because contents is null.
	 */
	public void onDestroy() {
		VLog.d(tag, "HPA: onDestroy:");
		contents.clear();
		contents = null;
		baseViewPager = null;
		mActivity = null;
		for (Map.Entry<Integer, View> entry : cachedViews.entrySet()) {
			destroyTagView(entry.getValue());
		}
		cachedViews.clear();
		cachedViews = null;
		mSuprematismView = null;
		overlayView = null;
		mClockLayout = null;
		mUnlockView = null;
	}

}
