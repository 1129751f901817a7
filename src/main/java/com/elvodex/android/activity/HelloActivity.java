/*
 * Shows a swipeable introduction of nine pages, then opens MainActivity. onCreate either hands
 * over at once through skip() when the saved setting turns the intro off, or builds a ViewPager
 * whose adapter makes one HelloFrag per position, paired with a circle indicator and a skip label.
 * Each page takes its picture, background color and text from three parallel static arrays by the
 * same index. skip() clears the setting, so the intro shows only until it is left once, by the
 * skip label or by tapping the last page.
 */
package com.elvodex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvodex.android.R;
import com.elvodex.android.utils.SettingsUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class HelloActivity extends FragmentActivity implements View.OnClickListener{
	
	ViewPager mPager;
	PageIndicator mIndicator;
	
	/**
	 * Parallel to helloColors and helloStrings: index n of each styles page n, so all three must
	 * keep the same length, and the page count comes from this array.
	 */
	public static int [] helloDrawables = new int[]{            
	    R.drawable.hello1,
		R.drawable.hello2,
		R.drawable.hello3,
		R.drawable.hello4,
		R.drawable.hello5,
		R.drawable.hello6,
		R.drawable.hello7,
	    R.drawable.hello8,
	    R.drawable.icon_large
	};
	
	public static int [] helloColors = new int[]{            
		R.color.hello3,
		R.color.hello2,
		R.color.hello1,
		R.color.hello4,
		R.color.hello5,
	    R.color.hello6,
	    R.color.hello7,
	    R.color.hello8,
	    R.color.suprematizm_green_1
	};
	
	public static int [] helloStrings = new int[]{            
		R.string.hello1,
		R.string.hello2,
		R.string.hello3,
		R.string.hello4,
		R.string.hello5,
	    R.string.hello6,
	    R.string.hello7,
	    R.string.hello8,
	    R.string.hello9
	};
	
	ViewPager mViewPager;
	TextView mSkip;
	
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isShowHelloScreen = SettingsUtils.isShowHelloScreen();
		Log.i("HelloActivity", "!!!!!!!!!!isShowHelloScreen:"+isShowHelloScreen);
		// When the intro is off, skip() starts MainActivity and finishes this activity, but
		// finish() does not end onCreate, so the layout below is still set up.
		if (!isShowHelloScreen) {
			skip();
		}
		setContentView(R.layout.activity_hello);
	    mPager = (ViewPager)findViewById(R.id.view_pager);
	    mPager.setAdapter(new HelloFragmentAdapter(getSupportFragmentManager()));
	    mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	    mIndicator.setViewPager(mPager);
	    TextView mSkip = (TextView) findViewById(R.id.skip);
	    mSkip.setOnClickListener(this);
	}
	
	/**
	 * Clears the show-intro setting before leaving, so later launches go straight to MainActivity;
	 * finish() keeps Back from returning to the intro.
	 */
	final void skip() {
		SettingsUtils.setShowHelloScreen(false);
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	class HelloFragmentAdapter extends FragmentPagerAdapter {
		
		public HelloFragmentAdapter (FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Nine pages, positions 0 to 8; position 8 is the last page that HelloFrag treats
			// specially.
			return helloDrawables.length;
		}

		@Override
		public Fragment getItem(int position) {
			return HelloFrag.newInstance(position);
		}
	}

	@Override
	public void onClick(View v) {
		skip();
	}
	
	public static class HelloFrag extends Fragment {
		private static final String KEY_CONTENT = "HelloFrag:content";
		private String tag = HelloFrag.class.getSimpleName();
		
		/**
		 * Page index into the three arrays, set by newInstance and kept across recreation under
		 * KEY_CONTENT; without saved state it falls back to 0.
		 */
		private int mContent = 0;
		
		public static HelloFrag newInstance(int content) {
			HelloFrag fragment = new HelloFrag();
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
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.frag_hello, null);
			layout.setBackgroundColor(getResources().getColor(helloColors[mContent]));
			ImageView image = (ImageView)layout.findViewById(R.id.hello_image);
			// last page: center the image and let a tap anywhere leave the intro
			if (mContent == (helloDrawables.length - 1)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)image.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				// A value of 0 removes the top alignment, which would otherwise pin the centred
				// image to the top.
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				// The cast needs the fragment to be hosted by HelloActivity.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((HelloActivity) getActivity()).skip();
					}});
			}
			image.setImageResource(helloDrawables[mContent]);
			TextView text = (TextView)layout.findViewById(R.id.text);
			text.setText(helloStrings[mContent]);
			return layout;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt(KEY_CONTENT, mContent);
		}
	}
}
