/*
 * One ImageView page per Content. instantiateItem resolves the image URL, records which Content it
 * belongs to in imageContents, and loads the image with a bitmap callback. When a bitmap arrives,
 * the callback sets the page background. If the content has no derived colors yet, it computes
 * them on a background thread and saves them through SSApiService. If the image is still the
 * current page's, it then has the activity recolor the frame.
 */
package com.elvodex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.service.SSApiService;
import com.elvodex.android.view.SuprematismView;
import com.elvodex.android.view.SwipeViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

	private static String tag = ImagePagerAdapter.class.getSimpleName();
	private Context context;
	private List<Content> contents = new ArrayList<Content>();
	private SwipeBase mActivity;
	/**
	 * Keyed by URL, so two contents with the same URL share one entry and the one instantiated
	 * later wins.
	 */
	private HashMap<String,Content> imageContents = new HashMap<String, Content>();
	private HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();
	private SuprematismView mSuprView;

	private SwipeViewPager viewPager;
	

	public ImagePagerAdapter(Context context, List<Content> list,
			LayoutInflater layoutInflater, SwipeViewPager viewPager, SuprematismView suprView) {
		this.context = context;
		this.contents = list;
		this.mActivity = (SwipeBase) context;
		this.viewPager = viewPager;
		this.mSuprView = suprView;
	}


	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		LayoutInflater inflater =  ((LayoutInflater) context
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		ImageView imageView = (ImageView)inflater.inflate(R.layout.image_view, null);
		Content content = contents.get(position);
		
		String url = content.imageUrl;
		String res = content.imageRes1;
		
		if ((url == null || url.equals("")) && res != null && !res.equals("")) {
			url = "" + Uri.parse("file:///android_asset/" + res);
		}
		
		// Starts transparent; the load callback switches it to white once a bitmap arrives.
		imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		if (url != null && !url.equals("")) {
			try {
				ImageViewTagImpl tag = new ImageViewTagImpl(url.toString());
				imageView.setTag(tag);
				imageContents.put(url, content);
				mActivity.getImageLoader().DisplayImage(url, imageView, false,mOnBitmapLoadedListener);
			} catch (Exception e) {
				e.printStackTrace();

			}
		} else {
			imageView.setImageBitmap(null);
		}

		((SwipeViewPager) collection).addView(imageView);
		cachedViews.put(position, imageView);
		
		return imageView;
	}
	
	private ImageLoaderSV.OnBitmapLoadedListener mOnBitmapLoadedListener = new ImageLoaderSV.OnBitmapLoadedListener() {
		
		@Override
		public void onBitmapLoaded(final String url,final Bitmap bitmap, ImageView imageView) {
			try{
				if(imageView != null)
				{
					if(bitmap == null)
					{
						imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					}else
					{
						imageView.setBackgroundColor(context.getResources().getColor(R.color.white));
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			final Content content = imageContents.get(url);
			// The current page's URL is taken when the bitmap arrives, not when coloring finishes,
			// so onPostExecute compares against that earlier value.
			final String curentUrl =  contents.get(viewPager.getCurrentItem()).imageUrl;
			// Contents whose colorTest is already non-zero were colored before and are skipped.
			if(bitmap != null  && content.colorTest == 0)
			{
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if(content.populateMDColor(bitmap))
						{
							// Derived colors are saved only when populateMDColor succeeded.
							SSApiService.updateColors(context.getContentResolver(), content);
						}
						
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if(curentUrl != null && url != null)
						{
							if(url.equals(curentUrl))
							{
								mActivity.changeSuprColors(content);
							}
						}
					};
				}.execute();
			}
		}
	};

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		((SwipeViewPager) collection).removeView((View) view);
		cachedViews.remove(position);
	}

	public void updatePallete(int position) {
		try {
			Content content = contents.get(position);

			if (mSuprView != null) {
				// If no colors have been derived for this content yet, all three values are still
				// 0.
				mSuprView.setColors(content.colorBright, content.colorDark, content.colorTest);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void updateView(int emptyPos) {
		View v = getCachedView(emptyPos);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	public View getCachedView(int positon) {
		return cachedViews.get(positon);
	}

}
