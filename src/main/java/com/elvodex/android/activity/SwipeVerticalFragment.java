/*
 * Builds one page of the inner vertical pager from a layout resource and a content id, both kept
 * in the fragment arguments. The content is read from the SwipeBase host. Images are loaded
 * through the host cast to SActivity, so the host must be both types. The swipe_content layout
 * gets the content's image, HTML body and title. The swipe_header layout gets the source label,
 * the title, a visible clock and styled text. Any other layout yields no view.
 */
package com.elvodex.android.activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvodex.android.Content;
import com.elvodex.android.R;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.URLImageParser;
import com.elvodex.android.view.TextClock;

public class SwipeVerticalFragment extends Fragment {

	private static final String tag = SwipeVerticalFragment.class.getSimpleName();

	private static final String KEY_CONTENT_RES = "SwipeVerticalFragment:ContentRes";
	private static final String KEY_CONTENT_ID = "SwipeVerticalFragment:ContentId";
	private int contentRes = -1;
	private int contentId = -1;
	private View layout;
	private ImageView contentImage;
	private static SharedPreferences mPrefs;
	private int width;
	private TextView contentText;
	private TextView contentTitle;
	/**
	 * The three typefaces are static, so each font file is read from assets once and then shared
	 * by every instance in the process.
	 */
	private static Typeface robotoLight;
	private static Typeface robotoRegular;
	private TextView contentLable;
	private static Typeface robotoBlack;

	public static SwipeVerticalFragment newInstance(int content, int contentId) {
		SwipeVerticalFragment fragment = new SwipeVerticalFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_CONTENT_RES, content);
		args.putInt(KEY_CONTENT_ID, contentId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentRes = getArguments().getInt(KEY_CONTENT_RES);
		contentId = getArguments().getInt(KEY_CONTENT_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A negative resource, including the -1 default when no argument was set, produces no
		// view.
		if (contentRes < 0) {
			return null;
		} else {
			layout = inflater.inflate(contentRes, container, false);
			Content content = ((SwipeBase) getActivity())
					.getContentById(contentId);

			// Each typeface is created lazily on first use; the null checks keep later instances
			// from reloading the font files.
			if(robotoBlack == null){
				robotoBlack = Typeface.createFromAsset(getActivity()
						.getAssets(), "Roboto-Black.ttf");
			}
			if(robotoLight == null){
				robotoLight = Typeface.createFromAsset(getActivity()
						.getAssets(), "Roboto-Light.ttf");
			}
			if(robotoRegular == null){
				robotoRegular = Typeface.createFromAsset(getActivity()
						.getAssets(), "Roboto-Regular.ttf");
			}

			if (contentRes == R.layout.swipe_content) {

				contentImage = (ImageView) layout
						.findViewById(R.id.content_image);
				// imageRes2 is the asset fallback used when imageUrl is empty; the header image in
				// SwipeFragment uses imageRes1 instead.
				setImageContent(contentImage, content.imageUrl,
						content.imageRes2);

				contentText = (TextView) layout.findViewById(R.id.content_text);
				setTextHtml(content);

				contentTitle = (TextView) layout
						.findViewById(R.id.content_title);
				contentTitle.setText(content.title);
				contentTitle.setTypeface(robotoBlack);

			} else if (contentRes == R.layout.swipe_header) {
				TextView swipeText = (TextView) layout
						.findViewById(R.id.swipe_text);
				swipeText.setTypeface(robotoLight);

				View clockLayout = layout
						.findViewById(R.id.clock_layout);
				// The clock layout is forced visible on the header page, whatever visibility the
				// layout file gives it.
				clockLayout.setVisibility(View.VISIBLE);

				com.elvodex.android.view.TextClock textClockTime = (TextClock) layout
						.findViewById(R.id.textClockTime);
				textClockTime.setTypeface(robotoLight);

				TextClock textClockDate = (TextClock) layout
						.findViewById(R.id.textClockDate);
				textClockDate.setTypeface(robotoRegular);

				contentLable = (TextView) layout
						.findViewById(R.id.content_lable);
				contentLable.setText(content.source);

				contentTitle = (TextView) layout
						.findViewById(R.id.content_title);
				contentTitle.setText(content.title);
				contentTitle.setTypeface(robotoBlack);
			} else {
				// An unrecognised layout is inflated and then discarded, so the page is empty.
				layout = null;
			}
			return layout;

		}
	}

	/**
	 * Does nothing unless the text view, the content and its text are all present. The body is
	 * parsed as HTML; the URLImageParser supplies drawables for embedded images. Link underlines
	 * are then replaced by styling in the blue_dark colour. LinkMovementMethod makes the links
	 * respond to taps.
	 */
	private void setTextHtml(Content content) {
		if (contentText != null && content != null && content.text != null) {
			URLImageParser p = new URLImageParser(contentText, getActivity());

			Spannable htmlSpan = (Spannable) Html
					.fromHtml(content.text, p, null);
			htmlSpan = CommonUtils.removeUnderlineFromSpan(htmlSpan,
					getResources().getColor(R.color.blue_dark), null);
			contentText.setText(htmlSpan);
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public void updateContent() {

	}

	/**
	 * Same source choice as the header loader: a non-empty url, else an asset path built from
	 * resName, else a cleared image. The loader is obtained by casting the host to SActivity.
	 * Exceptions are printed and the image is left as it was.
	 */
	public void setImageContent(ImageView imageView, String url, String resName) {
		Log.d(tag,
				"setImage:" + url + ",id=" + imageView.getId());
		if ((url == null || url.equals("")) && resName != null
				&& !resName.equals("")) {
			url = "" + Uri.parse(new StringBuilder().append("file:///android_asset/")
					.append(resName).toString());
		}
		if (url == null || url.equals("")) {
			imageView.setImageBitmap(null);
		} else {
			try {
				Log.d(tag, "setImage:" + url + width);
				ImageViewTagImpl iViewTag = new ImageViewTagImpl(url.toString());
				imageView.setTag(iViewTag);
				((SActivity) getActivity()).getImageLoader()
						.DisplayImage(url, imageView, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
