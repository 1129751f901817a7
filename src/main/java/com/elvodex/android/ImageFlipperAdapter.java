/*
 * Shows each Content as a single ImageView and reuses convertView when one is given. The image URL
 * comes from imageUrl, or from an asset URI built from imageRes1 when imageUrl is empty, and the
 * activity's image loader fetches it; with neither, the image is cleared. The context must be a
 * SwipeBase.
 */
package com.elvodex.android;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.imageloader.ImageViewTagImpl;

import java.util.ArrayList;
import java.util.List;

public class ImageFlipperAdapter extends BaseAdapter {
	private static String tag = ImageFlipperAdapter.class.getSimpleName();
	private List<Content> contents = new ArrayList<Content>();
	private Context context;
	private SwipeBase mActivity;
	
	public ImageFlipperAdapter(Context context, List<Content> list,
			LayoutInflater layoutInflater) {
		this.context = context;
		this.contents = list;
		mActivity = (SwipeBase) context;
	}
	

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return contents.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView =  ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.image_view, null);
		}
		
		// The inflated root is cast directly, so the image_view layout must have an ImageView as
		// its root.
		ImageView imageView = (ImageView) convertView;
		Content content = contents.get(position);
		
		String url = content.imageUrl;
		String res = content.imageRes1;
		
		if ((url == null || url.equals("")) && res != null && !res.equals("")) {
			url = "" + Uri.parse("file:///android_asset/" + res);
		}
		
		if (url != null && !url.equals("")) {
			try {
				ImageViewTagImpl tag = new ImageViewTagImpl(url.toString());
				imageView.setTag(tag);

				 mActivity.getImageLoader().DisplayImage(url, imageView, false);
			} catch (Exception e) {
				e.printStackTrace();

			}
		} else {
			imageView.setImageBitmap(null);
		}
		return convertView;
	}

}
