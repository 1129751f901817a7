/*
 * Pager adapter for one content item, shown as a vertical stack of pages. Page 0 is a header with
 * an optional clock, source label and title; page 1 is the body with an image, HTML text and a
 * read-more toggle; a header-only item has just one page. On the body page, tapping read-more or a
 * link in the text puts a WebView in place of the text: initWebView swaps the views, loadWebURL
 * loads the address, and onBackPressed, reached from the toggle or the back key, steps back
 * through web history or returns to the text. Each instantiateItem call overwrites the view
 * fields, so they refer to the page built last. The hosting context must be a SwipeBase, which
 * supplies the overlay view, pin mode and image loader.
 */
package com.elvodex.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.URLImageParser;
import com.elvodex.android.view.TextClock;
import com.elvodex.android.view.URLSpanNoUnderline;
import com.elvodex.android.view.VerticalViewPager;

public class VerticalPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnKeyListener, URLSpanNoUnderline.OnUrlSpanClickedListener {

	private static String tag = VerticalPagerAdapter.class.getSimpleName();
	private Content content;
	private LayoutInflater layoutInflater;
	private View overlaView;
	private RelativeLayout layout;
	private ImageView contentImage;
	private TextView contentTitle;
	private TextView contentText;
	private TextView contentLable;
	
	private TextView readMoreText;
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * Static, so every adapter shares the context of the one constructed most recently; it is used
	 * for HTML parsing, colors and toasts.
	 */
	private static Context context;
	
	private SwipeBase mActivity;
	private View contentBody;

	/**
	 * Header plus body by default.
	 */
	private int mCount = 2;
	
	public VerticalPagerAdapter(Context context, Content content, LayoutInflater layoutInflater) {
		super();
		
		VerticalPagerAdapter.context = context;
		this.content = content;
		if (content.id == -3) {
			// header page only
			mCount = 1;
		}
		this.layoutInflater = layoutInflater;
		
		// Throws ClassCastException if the context is not a SwipeBase.
		mActivity = ((SwipeBase) context);
		overlaView = mActivity.getOverlayView();
	}
	
	@Override
	public int getCount() {
		return mCount;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View)object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// In pin mode with an overlay, the pin header layout is used and the clock stays hidden.
		// Otherwise the clock typefaces are set and the clock is made visible.
		if (position == 0) {
			
			int resLayout = R.layout.swipe_header;
			if (overlaView != null && mActivity.isPin()) {
				resLayout = R.layout.swipe_header_pin;
			}
			layout = (RelativeLayout) layoutInflater.inflate(resLayout, null);
			
			if (overlaView == null || !mActivity.isPin()) {
				View clockLayout = layout.findViewById(R.id.clock_layout);
				TextClock timeTextClock = (TextClock) layout.findViewById(R.id.textClockTime);
				timeTextClock.setTypeface(SwipeAppz.robotoLight);
				TextClock dateTextClock = (TextClock) layout.findViewById(R.id.textClockDate);
				dateTextClock.setTypeface(SwipeAppz.robotoRegular);

				clockLayout.setVisibility(View.VISIBLE);
			}

			TextView swipeText = (TextView) layout.findViewById(R.id.swipe_text);
			if (swipeText != null) swipeText.setTypeface(SwipeAppz.robotoLight);

			contentLable = (TextView) layout.findViewById(R.id.content_lable);
			// A null source hides the label, and a null title hides both the title and the arrow.
			if (content.source == null) {
				contentLable.setVisibility(View.GONE);
			} else {
				contentLable.setText(content.source);
			}
			contentTitle = (TextView) layout.findViewById(R.id.content_title);
			if (content.title == null) {
				layout.findViewById(R.id.arrow).setVisibility(View.GONE);
				contentTitle.setVisibility(View.GONE);
			} else {
				contentTitle.setText(content.title);
				contentTitle.setTypeface(SwipeAppz.robotoBlack);
			}
		} else {
			// Body page: title, image, HTML text, read-more link, web view and progress bar.
			layout = (RelativeLayout) layoutInflater.inflate(R.layout.swipe_content, null);
			
			contentTitle = (TextView) layout.findViewById(R.id.content_title);
			contentTitle.setText(content.title);
			contentTitle.setTypeface(SwipeAppz.robotoBlack);
			
			contentBody = layout.findViewById(R.id.content_body);
			contentImage = (ImageView) layout.findViewById(R.id.content_image);
			setImageContent(contentImage, content.imageUrl, content.imageRes2);
			
			contentText = (TextView) layout.findViewById(R.id.content_text);
			setTextHtml(content);

			readMoreText = (TextView) layout.findViewById(R.id.read_more);
			readMoreText.setOnClickListener(this);
			
			// With no URL there is nothing to open, so the read-more link is hidden.
			if (content.url == null || content.url.length() == 0) readMoreText.setVisibility(View.GONE);
			
			webView = (WebView) layout.findViewById(R.id.web_view);
			progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
			// If the body layout has no progress bar, the overlay's bar is used, which then
			// requires a non-null overlay view.
			if (progressBar == null) {
				progressBar = (ProgressBar) overlaView.findViewById(R.id.progress_bar);
			}
			progressBar.setVisibility(View.GONE);
		}
		
		((VerticalViewPager) collection).addView(layout);

		// The layout itself is the key object: isViewFromObject matches it and destroyItem removes
		// it.
		return layout;
	}

	/**
	 * Keeps http and https navigation inside the same WebView and shows the progress bar while a
	 * page loads. Any other scheme goes nowhere, because true is returned without loading it.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(tag, "SwipeWebView shouldOverrideUrlLoading url=" + url + ". view=" + view);
			
			if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
				view.loadUrl(url);
			}
			
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i(tag, "SwipeWebView onPageStarted url=" + url + ". view=" + view);
			
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(tag, "SwipeWebView onPageStarted url=" + url + ". view=" + view);
			progressBar.setVisibility(View.GONE);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling refuses the page on any certificate error instead of proceeding.
			handler.cancel();
		}
	}
	
	/**
	 * Fits pages to the screen width, allows pinch zoom without on-screen buttons, and enables
	 * JavaScript, DOM storage and windows opened by scripts.
	 */
	private void setWebSettings(WebSettings webSettings) {

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	}

	/**
	 * TEXT_AUTOSIZING exists from API 19, so callers must check the SDK level first.
	 */
	@TargetApi(19) // API19
	private void setWebLayoutAlgotithmKitKat(WebSettings webSettings) {
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
	
	/**
	 * Parses content.text as HTML, with URLImageParser supplying inline images. CommonUtils then
	 * recolors the link spans to blue_dark and takes this adapter as the span click listener, and
	 * LinkMovementMethod makes the links tappable. Nothing happens until page 1 has set
	 * contentText.
	 */
	private void setTextHtml(Content content) {
		if (contentText != null) {
			if ( content != null && content.text != null ) {
				URLImageParser parser = new URLImageParser(contentText, context);
			    Spannable htmlSpan = (Spannable) Html.fromHtml(content.text, parser, null);
			    htmlSpan = CommonUtils.removeUnderlineFromSpan(htmlSpan, context.getResources().getColor(R.color.blue_dark), this);
			    
			    contentText.setText(htmlSpan);
			    contentText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	
	public void setImageContent(ImageView imageView, String imageUrl, String imageRes) {
		if ((imageUrl == null || imageUrl.equals(""))
				&& (imageRes != null && !imageRes.equals(""))) {
			imageUrl = "" + Uri.parse("file:///android_asset/" + imageRes);
		}
		if (imageUrl != null && !imageUrl.equals("")) {
			try {
				ImageViewTagImpl tag = new ImageViewTagImpl(imageUrl.toString());
				imageView.setTag(tag);
				mActivity.getImageLoader().DisplayImage(imageUrl, imageView, false);
				
			} catch (Exception e) { 
				e.printStackTrace();
			}
		} else {
			imageView.setImageBitmap(null);
		}
    }
	
	/**
	 * Read-more works as a toggle: while the web view is showing it acts like back, otherwise it
	 * sets up the web view and loads content.url.
	 */
	@Override
	public void onClick(View v) {
		if (webView != null) {
			if (R.id.read_more == v.getId()) {
				final int visibility = webView.getVisibility();
				if (visibility == View.VISIBLE) {
					
					onBackPressed();
					
				} else {
					// Handle visibility of web/content
					if (webView != null) {
						initWebView();
						
						loadWebURL(content.url);
					}
				}
			}
			if (webView == v) {
				Log.i(tag, "SwipeWebView onClick:");
				
				webView.setWebViewClient(new WebViewClient());
			}
		}

	}

	/**
	 * A null or empty URL shows a toast instead of loading.
	 */
	private void loadWebURL(String url) {
		Log.i(tag, "SwipeWebView loadWebURL:" + url);
		if (webView != null) {
			if (url != null && !url.equals("")) {
				webView.loadUrl(url);
			} else {
				Toast.makeText(context, "Can not load the article.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * initWebView installs this on the web view. Only the back key is handled, and the return
	 * value says whether the event was consumed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onBackPressed();
		} else {
			return false;
		}
	}

	/**
	 * Returns true when it consumes the back action. With history, it goes back one page and
	 * returns to the text if the URL it then reads is null or about:blank. With no history but the
	 * web view showing, it blanks the page and returns to the text. Otherwise false leaves back to
	 * the caller.
	 */
	private boolean onBackPressed() {
		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
				String url = webView.getUrl();
				if (url != null && !url.equals("about:blank")) {
					// keep web
				} else {
					// go to content
					webView.clearHistory();
			    	webView.setVisibility(View.GONE);
			    	contentBody.setVisibility(View.VISIBLE);
		    		readMoreText.setText(R.string.read_more);
		    		progressBar.setVisibility(View.GONE);
				}
		    	return true;
			}
		    if (webView.getVisibility() == View.VISIBLE) {
		    	webView.clearHistory();
		    	webView.loadUrl("about:blank");
		    	webView.setVisibility(View.GONE);
		    	contentBody.setVisibility(View.VISIBLE);
		    	readMoreText.setText(R.string.read_more);
		    	progressBar.setVisibility(View.GONE);
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * Reloads only when the link differs from the page already loaded, so tapping the same link
	 * just shows the web view again. The visibility read before initWebView decides whether to
	 * swap the views and relabel the toggle.
	 */
	@Override
	public void onUrlSpanClicked(String url) {
		if (webView != null) {
			final int visibility = webView.getVisibility();
			if (!(webView.getUrl() != null && webView.getUrl().equals(url))) {
				// if it's diff page, then always reload it
				initWebView();
				loadWebURL(url);
			}
			if (visibility != View.VISIBLE) {
				webView.setVisibility(View.VISIBLE);
				contentBody.setVisibility(View.INVISIBLE);
				readMoreText.setText(R.string.back);
			}
		}
	}
	
	/**
	 * Attaches MyWebViewClient, the settings and the key listener, then shows the web view over
	 * the hidden text and relabels read-more as back. Clearing history makes back return to the
	 * text instead of a page from an earlier article.
	 */
	private void initWebView() {
		if (webView != null) {
			
			webView.setHorizontalScrollBarEnabled(false);
			webView.setWebViewClient(new MyWebViewClient());
			
			WebSettings webSettings = webView.getSettings();
			setWebSettings(webSettings);
			
			webView.setOnKeyListener(this);
			
			webView.setVisibility(View.VISIBLE);
			contentBody.setVisibility(View.INVISIBLE);
			readMoreText.setText(R.string.back);
			
			webView.clearHistory();
		}
	}

	/**
	 * Loading about:blank stops the current page; dropping the reference then makes later clicks
	 * and back keys on this adapter do nothing.
	 */
	public void onPause() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			webView = null;
		}
	}

	/**
	 * With the reference dropped, onClick, onKey and onUrlSpanClicked no longer act.
	 */
	void onDestroy() {
		if (webView != null) {
			webView = null;
		}
	}
}
