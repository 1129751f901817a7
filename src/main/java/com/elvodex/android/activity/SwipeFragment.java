/*
 * Hosts one vertical swipe page for the content whose id it was created with; the page's views
 * come from the layout resource passed to newInstance. When the id is not -1, it looks up that
 * content through the SwipeBase activity and fills an inner vertical pager with one
 * SwipeVerticalFragment for each of the two layouts in CONTENT. It also keeps a header image
 * fitted to the visible rectangle of the SuprematismView. Pager scrolling drives that view's
 * animation frame, from 1.0 on the first page down to 0.0 on the second. onUpdate only shows or
 * hides the background view, so it works only after onCreateView has assigned that view.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvodex.android.Content;
import com.elvodex.android.R;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.view.SuprematismView;
import com.elvodex.android.view.SwipeViewPager;
import com.elvodex.android.view.VerticalViewPager;

public class SwipeFragment extends Fragment implements ContentUpdatable {
	private static String tag = SwipeFragment.class.getSimpleName();

	private static final String KEY_CONTENT_RES = "SwipeFragment:ContentRes";
	private static final String KEY_CONTENT_ID = "SwipeFragment:ContentId";
	private static final String KEY_POSITION = "SwipeFragment:Position";

	public int contentRes;
	public int contentId;
	public int position;
	private View layout;
	private SwipeBase mActivity;
	/**
	 * Static, so every instance shares one preferences handle; it is set again in both
	 * onActivityCreated and onCreateView.
	 */
	private static SharedPreferences mPrefs;

	private View swipeContentView;
	private int width;

	private ImageView adImage;

	private SuprematismView mSuprematismView;

	/**
	 * Child page layouts in pager order: index 0 is the header and index 1 is the content. The
	 * adapter's page count is the length of this array.
	 */
	private static int[] CONTENT = new int[] { R.layout.swipe_header,
			R.layout.swipe_content, };

	private VerticalViewPager viewPager;

	private Content content2;

	/**
	 * Packs the three values into the fragment arguments rather than fields, so the framework
	 * restores them when it recreates the fragment and onCreate can read them back.
	 */
	public static SwipeFragment newInstance(int contentRes, int contentId,
			int positionId) {
		SwipeFragment fragment = new SwipeFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_CONTENT_RES, contentRes);
		args.putInt(KEY_CONTENT_ID, contentId);
		args.putInt(KEY_POSITION, positionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentRes = getArguments().getInt(KEY_CONTENT_RES);
		contentId = getArguments().getInt(KEY_CONTENT_ID);
		position = getArguments().getInt(KEY_POSITION);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a SwipeBase; any other activity makes this cast throw
		// ClassCastException. onCreateView relies on this reference to look up content and the
		// image loader.
		mActivity = (SwipeBase) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setImageHeader(ImageView imageView, String url, String resName) {
		if ((url == null || url.equals("")) && resName != null
				&& !resName.equals("")) {
			url = "" + Uri.parse(new StringBuilder().append("file:///android_asset/")
					.append(resName).toString());
		}
		if (url == null || url.equals("")) {
			imageView.setImageBitmap(null);
		} else {
			try {
				ImageViewTagImpl iViewTag = new ImageViewTagImpl(url.toString());
				imageView.setTag(iViewTag);
				mActivity.getImageLoader().DisplayImage(url, imageView, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A negative resource id gives no view at all; the framework then shows nothing for this
		// page.
		if (contentRes < 0) {
			Log.e(tag, "onCreateView contentRes < 0");
			return null;
		} else {
			layout = inflater.inflate(contentRes, container, false);
			swipeContentView = layout.findViewById(R.id.add_background);

			// A contentId of -1 means the page has no content. The else branch hides the
			// background and skips all pager and image setup.
			if (contentId != -1) {

				swipeContentView.setVisibility(View.VISIBLE);
				content2 = mActivity.getContentById(contentId);

				viewPager = (VerticalViewPager) layout
						.findViewById(R.id.swipe_viewpager_vertical);
				// The child fragment manager ties the nested pages' lifecycle to this fragment
				// rather than to the activity.
				viewPager.setAdapter(new SwipeVerticalFragmentAdapter(
						getChildFragmentManager(), contentId));

				viewPager
						.setOnPageChangeListener(new SwipeViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int index) {
								// Snaps the frame to its end values when a page settles: fully on
								// (1.0) for the header page and off (0.0) for any other.
								if (index == 0) {
									mSuprematismView.setAnimationFrame(1.0f);
								} else {
									mSuprematismView
											.setAnimationFrame(0.0f);
								}
							}

							@Override
							public void onPageScrolled(int i, float v, int j) {
								// fade the frame while scrolling away from the header page
								if (i == 0) {
									// Offset v runs from 0 to 1 while leaving page 0. Halfway (v =
									// 0.5) the frame is 0.5, and at the second page it reaches
									// 0.0. Scrolls that start on other pages leave the frame as it
									// is.
									mSuprematismView
											.setAnimationFrame(1.0f - v);
								}
							}

							@Override
							public void onPageScrollStateChanged(int i) {
							}

							@Override
							public void onPageScrollSettlingStarted(int i,
									int j, int startX, int endX, int duration) {
							}
						});

				mSuprematismView = (SuprematismView) layout
						.findViewById(R.id.suprematism_frame);

				adImage = (ImageView) layout.findViewById(R.id.add_image);
				adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// Sizing waits until the SuprematismView has measured itself and can report its
				// visible rectangle. The image's parent must use RelativeLayout params for the
				// cast inside to succeed.
				mSuprematismView
						.setOnMesureListener(new SuprematismView.OnMesureListener() {

							@Override
							public void onMeasureDone() {

								Rect visibleRect = mSuprematismView
										.getVisibleRect();
								if (visibleRect != null && adImage != null) {

									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage
											.getLayoutParams();
									// The image covers exactly the visible rectangle: with top 40
									// and bottom 340, the top margin is 40 and the height is 300.
									lp.topMargin = visibleRect.top;
									lp.height = visibleRect.bottom
											- visibleRect.top;
									adImage.setLayoutParams(lp);
									setImageHeader(adImage, content2.imageUrl,
											content2.imageRes1);
									adImage.invalidate();
								}

							}
						});

				// Runs the same sizing at once if getVisibleRect already returns a rectangle;
				// otherwise onMeasureDone does it later.
				Rect visibleRect = mSuprematismView.getVisibleRect();
				if (visibleRect != null) {

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
					lp.topMargin = visibleRect.top;
					lp.height = visibleRect.bottom - visibleRect.top;
					adImage.setLayoutParams(lp);
					setImageHeader(adImage, content2.imageUrl,
							content2.imageRes1);
					adImage.invalidate();
				}

				if (mSuprematismView != null) {
					mSuprematismView.setColorSchema(content2.colorSchema);
				}
			} else {
				swipeContentView.setVisibility(View.GONE);
			}
			return layout;
		}
	}

	/**
	 * The params must be MarginLayoutParams, or the cast throws. requestLayout is needed because a
	 * changed margin has no effect until the next layout pass.
	 */
	private void setTopMargin(View view2, int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view2
				.getLayoutParams();
		params.topMargin = margin;
		view2.requestLayout();
	}

	private int dipsToPixels(int dips) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dips at density 1.5 gives
		// 4.5 + 0.5 = 5.0, so 5 pixels.
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onUpdate(boolean isEmpty) {
		// swipeContentView is assigned in onCreateView; calling this before then, or on a page
		// whose inflate did not happen, dereferences null.
		if (isEmpty) {
			swipeContentView.setVisibility(View.GONE);
		} else {
			swipeContentView.setVisibility(View.VISIBLE);
		}
	}

	class SwipeVerticalFragmentAdapter extends FragmentStatePagerAdapter {

		public SwipeVerticalFragmentAdapter(FragmentManager fm, int contentId) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Position 0 builds the header page and position 1 the content page. Both read the
			// enclosing fragment's contentId field.
			return SwipeVerticalFragment.newInstance(CONTENT[arg0], contentId);
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
}
