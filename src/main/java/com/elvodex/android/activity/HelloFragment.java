/*
 * Builds one start-screen page from the layout resource id given to newInstance, inflating it as
 * is. Two of the layouts get their download and unlock images filled in, and the third of those
 * also shifts its swipe image to a quarter of the screen width from the left edge. The layout id
 * survives recreation through the saved state under KEY_CONTENT.
 */
package com.elvodex.android.activity;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvodex.android.R;

public final class HelloFragment extends Fragment {
	private static final String KEY_CONTENT = "TestFragment:Content";

	private static String tag = HelloFragment.class.getSimpleName();

	/**
	 * Holds a layout resource id, not an index; -1 remains only if newInstance was not used and no
	 * state was restored.
	 */
	private int mContent = -1;

	public static HelloFragment newInstance(int content) {
		HelloFragment fragment = new HelloFragment();
		fragment.mContent = content;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getInt(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(mContent, null);
		if ((mContent == R.layout.fragment_start_screen2) || (mContent == R.layout.fragment_start_screen3)) {
			ImageView gotoAddView = (ImageView) layout.findViewById(R.id.download_add);
			ImageView unlockView = (ImageView) layout.findViewById(R.id.unlock_screen);
			gotoAddView.setImageResource(R.drawable.download_add_view);
			unlockView.setImageResource(R.drawable.unlock_screen_view);
			if (mContent == R.layout.fragment_start_screen3) {
				ImageView swipeView = (ImageView)layout.findViewById(R.id.swipe_view);
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int width;
				// Display.getSize exists from API level 13; older devices use getWidth.
				if (android.os.Build.VERSION.SDK_INT >= 13) {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
				} else {
					width = display.getWidth();
				}
				// On a 1080-pixel-wide screen the left margin becomes 270; widths under 4 give 0
				// and leave the layout as inflated.
				int x = width / 4;
				if (x > 0) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeView.getLayoutParams();
					layoutParams.leftMargin = x;
					// Horizontal centering is turned off, since it would otherwise override the
					// left margin.
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.FALSE);
					swipeView.setLayoutParams(layoutParams);
				}
			}
		}

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CONTENT, mContent);
	}
}
