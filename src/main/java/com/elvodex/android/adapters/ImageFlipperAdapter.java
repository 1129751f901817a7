/*
 * Supplies views for a swipe reader that shows content items. The outer BaseAdapter gives one
 * ImageView per Content and loads each picture through the hosting SwipeBase activity's image
 * loader. The nested VerticalPagerAdapter gives each item a small vertical pager. Page 0 is a
 * header with the source and title; page 1 is a body with the image, HTML text, a read-more bar, a
 * share button and an embedded WebView. Both adapters cast their Context to SwipeBase, so they
 * must be created from that activity. Their onDestroy methods null the shared fields and must be
 * the last call made on them.
 */
package com.elvodex.android.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvodex.android.Appz;
import com.elvodex.android.Config;
import com.elvodex.android.R;
import com.elvodex.android.activity.ShareMenuBaseAdapter;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.base.utils.CommonUtils;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.URLImageParser;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.widget.AlphaAnimatedDrawable;
import com.elvodex.android.widget.CustomScrollView;
import com.elvodex.android.widget.URLSpanNoUnderline;
import com.elvodex.android.widget.VerticalViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Binds a list of Content to recycled ImageViews. Item ids come straight from Content.getId, so
 * the view can track rows by content id.
 */
public class ImageFlipperAdapter extends BaseAdapter {

	private Context context;
	/**
	 * After the constructor runs, this holds the caller's own list reference, so the clear in
	 * onDestroy also empties the caller's list.
	 */
	private List<Content> contents = new ArrayList<Content>();
	private SwipeBase mActivity;
	private static String tag = ImageFlipperAdapter.class.getSimpleName();


	/**
	 * The layoutInflater argument is never stored; views are inflated from the context's system
	 * inflater instead. The cast throws ClassCastException for any context that is not a
	 * SwipeBase.
	 */
	public ImageFlipperAdapter(Context context, List<Content> contents, LayoutInflater layoutInflater) {
		this.context = context;
		this.contents = contents;
		this.mActivity = (SwipeBase) context;
	}
	

	public int getCount() {
		return contents.size();
	}

	public Object getItem(int position) {
		return contents.get(position);
	}

	public long getItemId(int position) {
		return contents.get(position).getId();
	}

	/**
	 * Reuses convertView when the list recycles one. The root of R.layout.image_view must be an
	 * ImageView because of the cast below.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.image_view, null);

		}
		ImageView image = (ImageView) convertView;
		Content content = contents.get(position);
		String imageUrl = content.getImage();
		String imageRes = content.imageRes1;
		VLog.d(tag, "setImage:" + imageUrl + ",id=" + image.getId());

		if ((imageUrl == null || imageUrl.equals("")) && (imageRes != null && !imageRes.equals(""))) {
			imageUrl = "" + Uri.parse("file:///android_asset/" + imageRes);
		}
		// Clearing the bitmap stops a recycled view from still showing the previous row's picture.
		if (imageUrl == null || imageUrl.equals("")) {
			image.setImageBitmap(null);
		} else {
			try {
				VLog.d(tag, "setImage:" + imageUrl);
				// The tag records the URL this view now expects, and it is set before DisplayImage
				// starts the load for this position.
				ImageViewTagImpl tag = new ImageViewTagImpl(imageUrl.toString());
				image.setTag(tag);
				mActivity.getImageLoader().DisplayImage(imageUrl, image, false, position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}


	/**
	 * Clears and drops the list and the activity; getCount or getView called afterwards would hit
	 * null fields.
	 */
	public void onDestroy() {
		VLog.d(tag, "HPA: onDestroy:");
		contents.clear();
		contents = null;
		mActivity = null;
		
		
	}
	
	/**
	 * Pager for one content item, holding either two pages or just the header. The page views are
	 * kept in fields, and each instantiateItem call overwrites layout and the widget fields, so
	 * those fields always refer to the page built most recently. It listens for clicks on the
	 * header and the read-more button, for the back key inside the web view, and for link taps in
	 * the body text.
	 */
	public static class VerticalPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnKeyListener, URLSpanNoUnderline.OnUrlSpanClickedListener {
		private static String tag = VerticalPagerAdapter.class.getSimpleName();
		private Context context;
		private LayoutInflater layoutInflater;
		private SwipeBase mActivity;

		private View layout;
		private ImageView shareButton;
		private ListView shareListView;
		private ScrollView shareMenuLayout;
		private View readMoreLayout;
		private CustomScrollView scroll;
		private TextView contentLable;
		private TextView contentTitle;
		private View contentBody;
		private ImageView contentImage;
		private TextView contentText;
		private TextView readMoreText;
		private WebView webView;
		private ProgressBar progressBar;
		/**
		 * Page count: 2 means header plus body. The constructor lowers it to 1 for content id -3,
		 * which leaves only the header page.
		 */
		private int mCount = 2;
		private View overlaView;
		private IContent content;
		/**
		 * positionHorizont and countHorizont are this item's index among the horizontal pages and
		 * the total number of those pages; they only decide which swipe-hint wizard panel to show.
		 */
		private final int positionHorizont;
		private final int countHorizont;
	

		public VerticalPagerAdapter(Context context, IContent content, LayoutInflater layoutInflater, int position, int count) {
			this.context = context;
			this.content = content;
			if(content.getId() == -3L){
				mCount = 1;
			}
			
			this.layoutInflater = layoutInflater;
			this.mActivity = (SwipeBase) context;
			overlaView = ((SwipeBase) context).getOverlayView();
			this.positionHorizont = position;
			this.countHorizont = count;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup viewgroup, int i) {
			VLog.d(tag, "instantiateItem: " + i + "-" + content.getId() + "title"
					+ content.getTitle());
			// context becomes null only in onDestroy, so a destroyed adapter adds no page and
			// returns null.
			if (context == null) {
				VLog.d(tag, "instantiateItem: contextWR is null VPA is destroyed");
				return null;
			}
			// Page 0 is the header: the source label and title, each hidden when null.
			if (i == 0) {
				VLog.d(tag, "onCreateView: R.layout.swipe_header_pin");
				layout = (RelativeLayout) layoutInflater.inflate(R.layout.swipe_header_pin, null);
				layout.setOnClickListener(this);
				// The clock inside the header is shown only when the activity has no overlay view
				// of its own.
				if (overlaView == null) {
					final View clockLayout = layout.findViewById(R.id.clock_layout_2);
					if (clockLayout != null) {
						clockLayout.setVisibility(View.VISIBLE);

					}
				}
				TextView swipeText = (TextView) layout.findViewById(R.id.swipe_text);
				contentLable = ((TextView) layout.findViewById(R.id.content_lable));
				if (content.getSource() == null) {
					contentLable.setVisibility(View.GONE);
				} else {

					if (Config.DEBUG_UI) {
						contentLable.setText(content.getSource());
					} else {
						contentLable.setText(content.getSource());
					}

				}
				contentTitle = ((TextView) layout.findViewById(R.id.content_title));
				if (content.getTitle() == null) {
					contentTitle.setVisibility(View.GONE);
				} else {
					if (Config.DEBUG_UI) {
						Date itemDate = new Date(content.getDate());
						CharSequence format = DateFormat.format("yy/MM/dd-hh:mmA", itemDate);
						contentTitle.setText("seen:" + content.getSeen() + ";id:" + content.getId() + ";" + format + "\n" + content.getTitle());
					} else {
						contentTitle.setText(content.getTitle());
					}
				}
				// The swipe-up hint appears on the first horizontal item only, until the settings
				// record that the user has done that gesture.
				if(positionHorizont == 0 && !SettingsUtils.getWizard3SwipeUpDone())
					layout.findViewById(R.id.wizard_panel1).setVisibility(View.VISIBLE);
			} else {
				// Any other index builds the body page and stores every widget that the click,
				// back and web-view handlers use later.
				layout = layoutInflater.inflate(R.layout.swipe_content, null);
				VLog.d(tag, "onCreateView: R.layout.swipe_content");
				scroll = (CustomScrollView) layout.findViewById(R.id.scroll);
				contentTitle = ((TextView) layout.findViewById(R.id.content_title));
				contentTitle.setText(content.getTitle());
				contentBody = layout.findViewById(R.id.content_body);
				contentImage = ((ImageView) layout.findViewById(R.id.content_image));
				// The cast to Content is needed to read imageRes2; any other IContent
				// implementation would throw here.
				setImageContent(contentImage, content.getImage(), ((Content)content).imageRes2, i);
				contentText = ((TextView) layout.findViewById(R.id.content_text));
				setTextHtml((Content)content);
				readMoreLayout = layout.findViewById(R.id.read_more_layout);
				readMoreLayout.setBackgroundColor(content.getColor());
				readMoreText = (TextView) layout.findViewById(R.id.read_more_button);
				readMoreText.setOnClickListener(this);
				// Without a URL there is nothing to open, so the read-more bar is removed.
				if(content.getUrl()==null || content.getUrl().length()==0){
					readMoreLayout.setVisibility(View.GONE);
				}
				shareButton = (ImageView)layout.findViewById(R.id.share_button);
				final BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.share_white);
				shareButton.setImageDrawable(new AlphaAnimatedDrawable(context.getResources(), bd));
				shareButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						shareIt();
						
					}
				});
				shareListView =  (ListView)layout.findViewById(R.id.share_listview);
				shareMenuLayout = (ScrollView) layout.findViewById(R.id.share_menu);
				webView = (WebView) layout.findViewById(R.id.web_view);
				// Hint choice example: position 0 with count 3 shows panel2 (swipe left). Position
				// 1, or position 0 with count 1, shows panel3 (swipe right). Each panel stays
				// hidden once its gesture is recorded as done.
				if(positionHorizont == 0 && countHorizont > 1 && !SettingsUtils.getWizard3SwipeLeftDone())
					layout.findViewById(R.id.wizard_panel2).setVisibility(View.VISIBLE);
				else if((positionHorizont == 1 || countHorizont == 1) && !SettingsUtils.getWizard3SwipeRightDone())
					layout.findViewById(R.id.wizard_panel3).setVisibility(View.VISIBLE);
				progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
				// Falls back to the overlay's progress bar when the body layout has none.
				if (progressBar == null) {
					progressBar = (ProgressBar) overlaView.findViewById(R.id.progress_bar);
				}
				progressBar.setVisibility(View.GONE);
			}
			
			((VerticalViewPager) viewgroup).addView(layout);
			return layout;
		}
		
		/**
		 * Puts a banner ad into the current layout's stub. The first call ever only records the
		 * first-login time. Ads come only after seven days, between 18:00 and midnight, and at
		 * least two hours after the previous ad.
		 */
		public void showAd(){
			VLog.d(tag, "Show ad !!!!!!!!!!!!!!!!!!!!!!!!");
			Calendar calendar = Calendar.getInstance();
			final long time = calendar .getTimeInMillis();
			final long firstLogin = SettingsUtils.getFirstLoginTime();
			VLog.d(tag, "Show ad firstLogin = " + firstLogin + ",time="+time +",diff=" + (time - firstLogin));
			if(firstLogin == 0){
				SettingsUtils.setFirstLoginTime(time);
			} else if(firstLogin > 0  && (time - firstLogin > AlarmManager.INTERVAL_DAY*7)){ // 7d
				final int hour = calendar.get(Calendar.HOUR_OF_DAY);
				final int min = calendar.get(Calendar.MINUTE);
				// Time of day in milliseconds, ignoring seconds. Example: 19:30 gives 19*3,600,000
				// + 30*60,000 = 70,200,000. That is at least the window start of 86,400,000*18/24
				// = 64,800,000, so the time is inside the window.
				long dayTime = hour*AlarmManager.INTERVAL_HOUR + min*AlarmManager.INTERVAL_HOUR/60;
				VLog.d(tag, "Show ad dayTime = " + hour + ":" + min + "=" +dayTime);
				
				if(dayTime >= AlarmManager.INTERVAL_DAY*18/24 && dayTime <= AlarmManager.INTERVAL_DAY){ //18:00-24:00
					final long diff = (time - SettingsUtils.getLastAdTime());
					final long diffMax = AlarmManager.INTERVAL_HOUR*2; //2h
					VLog.d(tag, "Show ad diff="+diff+"; diffMax="+diffMax);
					if( diff > diffMax){
						VLog.d(tag, "Show ad show!!!");
						// The ad time is saved before the stub lookup, so the two-hour wait
						// restarts even when this layout has no stub.
						SettingsUtils.setLastAdTime(System.currentTimeMillis());
						// ViewStub.inflate replaces the stub in the hierarchy, so a second call on
						// the same layout finds null and returns early.
						ViewStub stubAd = (ViewStub)layout.findViewById(R.id.stubAdView);
						if (stubAd == null) {
							return;
						}
						AdView adView = (AdView) stubAd.inflate();
						AdRequest adRequest = new AdRequest.Builder()
					    .build();
			            adView.loadAd(adRequest);
			            // Opening the ad unlocks the activity; the other callbacks only call
			            // through to the base class.
			            adView.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								super.onAdClosed();
							}

							@Override
							public void onAdLoaded() {
								super.onAdLoaded();
							}

							@Override
							public void onAdOpened() {
								super.onAdOpened();
								mActivity.unlock();

							}
						});
					}
				}
			}
		}
		
		
		/**
		 * Makes pages fit the screen width (overview mode plus wide viewport). It allows pinch
		 * zoom without on-screen controls and enables JavaScript, DOM storage and script-opened
		 * windows.
		 */
		private void setWebSettings(WebSettings settings){
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);

			settings.setBuiltInZoomControls(true);

			settings.setDisplayZoomControls(false);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
		}
				
		@TargetApi(19)
		private void setWebLayoutAlgotithmKitKat(WebSettings settings){
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

		@Override
		public void destroyItem(ViewGroup viewgroup, int i, Object object) {
			VLog.d(tag, "VPA: destroyItem:");
			if (contentImage != null) {
				contentImage.setImageBitmap(null);
				contentImage = null;
			}
			((VerticalViewPager) viewgroup).removeView((View) object);
		}

		/**
		 * Does nothing when any input is missing. URLImageParser loads the img tags into
		 * contentText. The spans are then restyled without underline in blue_dark, with this
		 * adapter passed as the listener, so link taps reach onUrlSpanClicked.
		 */
		private void setTextHtml(final Content item) {
			if (contentText == null || item == null || item.getText() == null || context == null)
				return;

			URLImageParser p = new URLImageParser(contentText, context);
			Spannable htmlSpan = (Spannable) Html.fromHtml(item.getText(), p, null);
			if(context != null)
				htmlSpan = CommonUtils.removeUnderlineFromSpan(htmlSpan, context.getResources().getColor(R.color.blue_dark), this);
			contentText.setText(htmlSpan);
			// Without LinkMovementMethod the TextView would not forward taps to the link spans.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * Same image rule as the outer getView: use the asset name only when the URL is empty, and
		 * clear the view when both are empty.
		 */
		public void setImageContent(ImageView image, String imageUrl, String imageRes, int position) {

			VLog.d(tag, "setImage:" + imageUrl + ",id=" + image.getId());

			if ((imageUrl == null || imageUrl.equals("")) && (imageRes != null && !imageRes.equals(""))) {
				imageUrl = "" + Uri.parse("file:///android_asset/" + imageRes);
			}
			if (imageUrl == null || imageUrl.equals("")) {
				image.setImageBitmap(null);
			} else {
				try {
					VLog.d(tag, "setImage:" + imageUrl);
					ImageViewTagImpl tag = new ImageViewTagImpl(imageUrl.toString());
					image.setTag(tag);
					mActivity.getImageLoader().DisplayImage(imageUrl, image, false, position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onClick(View v) {
			if(hideShareMenu()){
				return;
			}			
			if (R.id.read_more_button == v.getId()) {
				if(content.getUrl()!=null && content.getUrl().length()!=0){
					((Appz) context.getApplicationContext()).trackEvent("UI",
						"click_read_more", mActivity.getTrackLabel());
					// A settings flag chooses between an external browser intent and the embedded
					// WebView.
					if(SettingsUtils.isOpenStandardBrowser()){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(content.getUrl()));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} else {
						// onPause nulls webView, so it is looked up again from the current layout
						// before use.
						if (webView == null) {
							webView = (WebView) layout.findViewById(R.id.web_view);
							if (webView == null) {
								VLog.e(tag, "Read_more onClick: webView is null");
								return;
							}
						}
						// The button toggles: when the web view is showing it acts as back,
						// otherwise it sets up the view and loads the article URL.
						int visible = webView.getVisibility();
						if (visible == View.VISIBLE) {
							VLog.i(tag, "Read_more onClick: onBack");
							onBackPressed();
						} else {
							if (webView != null) {
								initWebView();
								loadWebURL(content.getUrl());
							}
						}
					}
				}else{
					VLog.e(tag, "Read_more onClick: content no url");
					((Appz) context.getApplicationContext()).trackEvent("UI",
							"click_read_more", "no_url");
				}
			} 
		}

		private void loadWebURL(String url) {
			VLog.i(tag, "SwipeWebView loadWebURL:" + url);
			if (webView != null) {
				if (url == null || url.equals("")) {
					Toast.makeText(context, "Can not load the article.", Toast.LENGTH_SHORT).show();
				} else {
					webView.loadUrl(url);
				}
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				return onBackPressed();
			}
			return false;
		}

		/**
		 * Case 1: the web view has history, so it goes back one page. If getUrl then reports a
		 * real page it stays open; a null or about:blank URL closes it instead. Case 2: there is
		 * no history but the view is visible, so it is blanked and closed. Both closing paths
		 * restore the body, the "read more" label and the hidden progress bar.
		 */
		private boolean onBackPressed() { // true when the back press was handled by the web view
			if (webView != null) {
				if (webView.canGoBack()) {
					webView.goBack();
					String url = webView.getUrl();
					if(url!=null && !url.equals("about:blank")){
						return true;
					}
					webView.clearHistory();
					webView.setVisibility(View.GONE);
					mActivity.setIsWebOpen(false);
					contentBody.setVisibility(View.VISIBLE);
					readMoreText.setText(R.string.read_more);
					progressBar.setVisibility(View.GONE);
					return true;
				}

				if (webView.getVisibility() == View.VISIBLE) {
					webView.clearHistory();
					webView.loadUrl("about:blank");
					webView.setVisibility(View.GONE);
					mActivity.setIsWebOpen(false);
					contentBody.setVisibility(View.VISIBLE);
					readMoreText.setText(R.string.read_more);
					progressBar.setVisibility(View.GONE);
					return true;
				}
			}
			return false;
		}

		@Override
		public void onUrlSpanClicked(String url) {
			if(webView!= null){
				int visible = webView.getVisibility();                  
				if (webView.getUrl() == null || !webView.getUrl().equals(url)) {
					initWebView();
					loadWebURL(url);
				}
				
				if (visible != View.VISIBLE) {
					webView.setVisibility(View.VISIBLE);
					mActivity.setIsWebOpen(true);
					contentBody.setVisibility(View.INVISIBLE);
					readMoreText.setText(R.string.back);
				}
			}
		}
		
		/**
		 * Installs the client, the settings and the back-key listener, then swaps the body for the
		 * web view. INVISIBLE keeps the body's space in the layout. History is cleared so that
		 * canGoBack only covers pages opened after this point.
		 */
		private void initWebView() {
			if (webView != null) {
				webView.setHorizontalScrollBarEnabled(false);
				webView.setWebViewClient(new MyWebViewClient());
				WebSettings settings = webView.getSettings();
				setWebSettings(settings);
				webView.setOnKeyListener(this);
				webView.setVisibility(View.VISIBLE);
				mActivity.setIsWebOpen(true);
				contentBody.setVisibility(View.INVISIBLE);
				readMoreText.setText(R.string.back);
		        webView.clearHistory();
			}
		}
		
		/**
		 * Blanks the web view to stop the page and drops the reference; onClick looks it up again
		 * from layout on its next use.
		 */
		public void onPause(){
			VLog.d(tag, tag + " onPause webView!!!!");
			if(webView != null){
				webView.loadUrl("about:blank");
				webView = null;
			}
		}
		
		/**
		 * Stops and destroys the web view, then nulls every view and context field. From then on
		 * instantiateItem returns null, and methods that use context or mActivity cannot be
		 * called.
		 */
		void onDestroy() {
			VLog.d(tag, "VPA: onDestroy:");
			if (webView != null) {
				webView.stopLoading();
				webView.loadUrl("about:blank");
				webView.clearHistory();
				webView.clearCache(true);
				webView.freeMemory();
				webView.pauseTimers();
				webView.destroy();
				webView = null;
			}
			mActivity = null;
			context = null;
			overlaView = null;
			layout = null;
			shareButton = null;
			shareListView = null;
			shareMenuLayout = null;
			readMoreLayout = null;
			scroll = null;
			contentLable = null;
			contentTitle = null;
			contentBody = null;
			if(contentImage!=null) contentImage.setImageBitmap(null);
			contentImage = null;
			contentText = null;
			readMoreText = null;
			webView = null;
			progressBar = null;
		}
		
		/**
		 * Keeps navigation inside the embedded view and drives the progress bar.
		 */
		private class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { // keep http(s) links inside this web view
				VLog.i(tag, "SwipeWebView shouldOverrideUrlLoading url=" + url + ". view=" + view);
				if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
						view.loadUrl(url);
				}
					
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				VLog.i(tag, "SwipeWebView onPageStarted url=" + url + ". view=" + view);
				// The bar is shown when a page starts and hidden in onPageFinished; it uses the
				// outer progressBar field, which onDestroy sets to null.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				VLog.i(tag, "SwipeWebView onPageStarted url=" + url + ". view=" + view);
				progressBar.setVisibility(View.GONE);

			}
			
			@Override
			@SuppressLint("NewApi")
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			   // Any SSL error cancels the load, so the page is not shown.
			   handler.cancel() ;
			}
		}

		/**
		 * Logs the share, then opens the system chooser with the article URL as plain text. The
		 * activity is unlocked 300 ms later, posted on the overlay view if there is one, otherwise
		 * on the share button.
		 */
		protected void shareIt() {
			((Appz) context.getApplicationContext()).trackEvent("UI",
					"click_share", mActivity.getTrackLabel());
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = content.getUrl();
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			context
					.startActivity(Intent.createChooser(sharingIntent,
							"Share article...").setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK));
			(overlaView != null ? overlaView : shareButton).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mActivity.unlock();
					
				}
			}, 300);
		}
		

		private void showShareMenu(final Intent sharingIntent) {

			// share menu
			final PackageManager pm = context.getPackageManager();
			final List<ResolveInfo> shareActivities = pm.queryIntentActivities(
					sharingIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			ShareMenuBaseAdapter adapter = new ShareMenuBaseAdapter(context,
					shareActivities, null, layoutInflater, pm);

			shareListView.setAdapter(adapter);
			shareMenuLayout.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = shareMenuLayout.getLayoutParams();
			params.height = (int) context.getResources().getDimension(R.dimen.share_menu_hight);
			shareMenuLayout.setLayoutParams(params);
			CommonUtils.expand(shareMenuLayout, 200);
			shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					try{
						hideShareMenu();
						final ActivityInfo activityInfo = shareActivities.get(position).activityInfo;
						final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
						sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sharingIntent.setComponent(name);
						String shareBody = content.getUrl(); 
						VLog.d(tag, "onShareMenuItemClick:" + name.getPackageName());
						VLog.d(tag, "onShareMenuItemClick: share_grey text:"+ shareBody);
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						context.startActivity(sharingIntent);
					} catch (Exception e) {
						e.printStackTrace();
						VLog.e(tag, "Error share_grey menu item clicked:" + position + e.getMessage());
					}
				}
			});			
		}
		
		/**
		 * Always returns false.
		 */
		private boolean hideShareMenu() {
			return false;
		}
		
		/**
		 * Recolors the read-more bar of the body page built most recently; does nothing before a
		 * body page exists or after onDestroy.
		 */
		public void updateView(int color){
			if(readMoreLayout!=null)
				readMoreLayout.setBackgroundColor(color);
		}
	}

}
