/*
 * Inflates one swipe layout per Content, using the pin variant when the activity is in pin mode.
 * Each real item gets a nested vertical pager backed by a VerticalPagerAdapter, while the
 * placeholder item, marked by id -1, has its content area hidden. The placeholder is a single
 * Content whose index is kept in emptyPos and moved inside the shared list by setEmptyPosition.
 * Per-page listeners animate the overlay views only for the page the base pager shows. When a
 * vertical scroll settles, they store the header state in the activity and align the later cached
 * pages.
 */
package com.elvodex.android;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.view.SuprematismView;
import com.elvodex.android.view.SwipeViewPager;
import com.elvodex.android.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HorizontalPagerAdapter extends PagerAdapter {

	private static String tag = HorizontalPagerAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Content> contents = new ArrayList<Content>();
	private Content emptyContent;
	private SwipeBase mActivity;
	private int emptyPos = 0;
	private SwipeViewPager baseViewPager;
	/**
	 * Filled in instantiateItem and emptied in destroyItem, so lookups return null for pages the
	 * pager has not kept alive.
	 */
	private HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();
	View overlayView;
	private SuprematismView mSuprematismView;
	private RelativeLayout mClockLayout = null;
	private View mUnlockView;

	/**
	 * Expects a non-empty list with the placeholder at index 0, which it captures as emptyContent.
	 * The context must be a SwipeBase, or the cast throws ClassCastException.
	 */
	public HorizontalPagerAdapter(Context context, List<Content> list,
			LayoutInflater layoutInflater, View overlayView,
			SwipeViewPager basePager) {
		this.context = context;
		this.contents = list;
		this.layoutInflater = layoutInflater;
		setEP(0);
		emptyContent = list.get(getEmptyPos());
		this.mActivity = (SwipeBase) context;
		this.overlayView = overlayView;
		baseViewPager = basePager;

		mSuprematismView = (SuprematismView) overlayView
				.findViewById(R.id.suprematism_frame);

		mClockLayout = (RelativeLayout) overlayView
				.findViewById(R.id.clock_layout);
		mUnlockView = overlayView.findViewById(R.id.unlock_layout);

	}

	@Override
	public int getCount() {
		return contents.size();
	}

	/**
	 * Bound to one page's vertical pager. Its callbacks act only while contentPosition equals the
	 * base pager's current item, so off-screen pages never touch the shared overlay views.
	 */
	public class VerticalPageChangeListeners implements SwipeViewPager.OnPageChangeListener {

		private int scrollState = 0;
		private VerticalViewPager viewPagerVertical;
		private int contentPosition;

		public VerticalPageChangeListeners(VerticalViewPager vvp, int posotion) {
			viewPagerVertical = vvp;
			contentPosition = posotion;
		}

		@Override
		public void onPageSelected(final int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			int basePos = baseViewPager.getCurrentItem();

			// Only a scroll between vertical pages 0 and 1 changes the overlay. For example,
			// offset 0.25 sets the frame to 0.75 and passes 0.5 as the clock alpha, and the unlock
			// view moves up by the pixel offset. The clock value reaches 0 at offset 0.5.
			if (contentPosition == basePos && position == 0) {
				// While settling, the frame follows the animation started in
				// onPageScrollSettlingStarted, so per-frame updates are skipped.
				if (scrollState != ViewPager.SCROLL_STATE_SETTLING) {
					if (mSuprematismView != null) {
						mSuprematismView.setAnimationFrame(1f - positionOffset);
					}
				}
				if (mClockLayout != null) {
					CommonUtils.setAlpha(mClockLayout,
							(1f - 2f * positionOffset));
				}
				if(mUnlockView != null)
				{
					mUnlockView.setTranslationY( -positionOffsetPixels);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			int basePos = baseViewPager.getCurrentItem();
			if (contentPosition == basePos) {
				// Acts only on actual state changes. On idle, it resets the frame animation and
				// the unlock offset, then compares the settled page with the header flag, where 0
				// means header and 1 means content.
				if (scrollState != state) {
					scrollState = state;
					if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
						if (mSuprematismView != null) {
							mSuprematismView.cancleAnimation();
						}
						if(mUnlockView != null)
						{
							mUnlockView.setTranslationY( 0);
						}
						
						int position = viewPagerVertical.getCurrentItem();
						if (position != (mActivity.isContentHeader() ? 0
								: 1)) {
							// The header state changed, so the activity records it and the cached
							// pages after this one are switched to match.
							mActivity.setContentHeader(position == 0);
							updateVerticalPages(basePos);
						}
					}
				}
			}
		}

		@Override
		public void onPageScrollSettlingStarted(int startX, int startY,
				int dx, int dy, int duration) {

			int basePos = baseViewPager.getCurrentItem();
			if (contentPosition == basePos) {
				// A positive dy animates the frame toward 0 and anything else toward 1, over the
				// settle scroll's duration.
				float p = (dy > 0) ? 0 : 1;
				if (mSuprematismView != null) {
					mSuprematismView.animate(p, duration);
				}
			}
		}
	}

	public int getItemId(int position) {
		return (int) contents.get(position).id;
	}

	/**
	 * Moves the placeholder to pos and keeps the list size. With the placeholder at 1 and pos 3,
	 * removing index 1 first shifts later items left, then the insert lands at 3. Otherwise the
	 * insert comes first and shifts the old placeholder one step right, hence the removal at
	 * emptyPos + 1.
	 */
	public void setEmptyPosition(int pos) {
		if (getEmptyPos() < pos) {
			contents.remove(getEmptyPos());
			contents.add(pos, emptyContent);
		} else {
			contents.add(pos, emptyContent);
			contents.remove(getEmptyPos() + 1);
		}

		setEP(pos);
	}

	private void setEP(int emptyPos) {
		this.emptyPos = emptyPos;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		
		
		int res = R.layout.activity_swipe;

		if(mActivity.isPin())
		{
			res = R.layout.activity_swipe_pin;
		}
		
		View layout = layoutInflater.inflate(res, null);

		View swipeContentView = layout.findViewById(R.id.add_background);
		
		Content content = contents.get(position);
		content.position = position;
		// id -1 marks the empty placeholder content
		if (content.id != -1L) {
			swipeContentView.setVisibility(View.VISIBLE);

			VerticalViewPager viewPagerVertical = (VerticalViewPager) layout
					.findViewById(R.id.swipe_viewpager_vertical);

			VerticalPagerAdapter adapter = new VerticalPagerAdapter(context,
					content, layoutInflater);

			viewPagerVertical.setAdapter(adapter);
			// New pages open on the vertical page that matches the activity's header flag, jumping
			// there without animation.
			viewPagerVertical.setCurrentItem(mActivity.isContentHeader() ? 0
					: 1, false);
			viewPagerVertical.setOnPageChangeListener(new VerticalPageChangeListeners(
					viewPagerVertical, position));
		} else {
			swipeContentView.setVisibility(View.GONE);
		}

		((SwipeViewPager) collection).addView(layout);

		cachedViews.put(position, layout);

		return layout;
	}

	public View getCachedView(int positon) {
		return cachedViews.get(positon);
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		((SwipeViewPager) collection).removeView((View) view);
		cachedViews.remove(position);
	}

	public void updateViews() {
		View v = getCachedView(emptyPos);
		if (v != null) {
			v.findViewById(R.id.add_background).setVisibility(View.GONE);
		}
	}

	public void setImageHeader(ImageView iv, String url, String res) {
		if ((url == null || url.equals("")) && res != null && !res.equals("")) {
			url = "" + Uri.parse("file:///android_asset/" + res);
		}

		if (url != null && !url.equals("")) {
			try {
				ImageViewTagImpl tag = new ImageViewTagImpl(url.toString());
				iv.setTag(tag);

				mActivity.getImageLoader().DisplayImage(url, iv, false);
			} catch (Exception e) {
				e.printStackTrace();

			}
		} else {
			iv.setImageBitmap(null);
		}
	}

	public int getCurrentVerticalPage() {
		int position = baseViewPager.getCurrentItem();
		return getVerticalPage(position);
	}
	
	public void onPause(int position)
	{
		VerticalViewPager vp = getVerticalViewPager(position);
		
		if(vp != null && vp.getAdapter() != null)
		{
			((VerticalPagerAdapter)vp.getAdapter()).onPause();
		}
	}

	public VerticalViewPager getVerticalViewPager(int position) {

		View v = getCachedView(position);
		if (v != null) {
			return (VerticalViewPager) v
					.findViewById(R.id.swipe_viewpager_vertical);
		}
		return null;
	}

	public int getVerticalPage(int position) {

		VerticalViewPager vp = getVerticalViewPager(position);

		if (vp != null) {
			return vp.getCurrentItem();
		}
		return 0;
	}

	public void updateImage(int position) {

		if (overlayView != null && mActivity.isPin()) {
			ImageView imageView = (ImageView) overlayView
					.findViewById(R.id.add_image);

			Content content = contents.get(position);
			setImageHeader(imageView, content.imageUrl, content.imageRes1);
		}
	}

	/**
	 * Only positions greater than notUpdate are changed; pages at or before it keep their vertical
	 * page.
	 */
	private void updateVerticalPages(int notUpdate) {
		for (Iterator<Integer> iterator = cachedViews.keySet().iterator(); iterator
				.hasNext();) {
			Integer p = (Integer) iterator.next();
			if (p > notUpdate) {

				VerticalViewPager vvp = getVerticalViewPager(p);

				int i = mActivity.isContentHeader() ? 0 : 1;
				if (i != vvp.getCurrentItem()) {
					vvp.setCurrentItem(i, false);
				}
			}
		}
	}

	public int getEmptyPos() {
		return emptyPos;
	}
}
