/*
 * Shows an in-app web page in a panel that opens and closes with a circular reveal from a screen
 * point the caller passes in. A show call records the content URL, creates a WebView if there is
 * none, decides whether to load through the Google Web Light proxy, starts loading and then runs
 * the reveal. The reveal view's state callbacks finish the open or close and notify the registered
 * callbacks. Closing blanks the page and detaches the WebView, so the next show builds a new one.
 * Scrolling the page slides the action bar away or back, and Back walks the page history before
 * closing the panel.
 */
package com.elvodex.android.views.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.OnClick;

import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.mvp.BaseRelativeView;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.animation.AnimateLayerUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.lantaro.core.utils.views.ViewUtils;
import com.lantaro.core.widget.RevealBackgroundView;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.IWebPanel;
import com.elvodex.android.utils.ads.AdsHelper;
import com.elvodex.android.utils.toasts.ToastHelper;

import timber.log.Timber;

public class WebPanelView extends BaseRelativeView<IContent> implements IWebPanel,
        View.OnKeyListener,
        RevealBackgroundView.OnStateChangeListener,
        ViewTreeObserver.OnScrollChangedListener {

    /**
     * The content URL replaces %s as it is, with no URL encoding.
     */
    private static final String GOOGLE_WEB_LIGHT_URL = "http://googleweblight.com/?lite_url=%s";
    /**
     * Gets onOpen and onClose forwarded from this panel; it may be null, and both forwarding
     * methods check for that.
     */
    IWebPanel mCallbacks;

    // Created lazily in loadWebView()
    WebView mWebView;

    @Bind(R.id.web_view_container)
    ViewGroup mContainer;

    @Bind(R.id.progress_bar)
    ProgressBar mProgressBar;

    @Bind(R.id.web_action_bar)
    View mActionBar;

    @Bind(R.id.weblight)
    ImageView mWebLightButton;

    @Bind(R.id.reveal_background)
    RevealBackgroundView mRevealView;

    /**
     * mUrl is the URL actually loaded, possibly wrapped by the proxy; mContentUrl keeps the raw
     * URL so the weblight toggle can rebuild mUrl from it.
     */
    String mUrl;
    String mContentUrl;

    private IContent mFeed;

    /**
     * Set in show from config and network type, and flipped by the weblight button.
     */
    boolean isGoogleWebLightEnabled = false;
    /**
     * Translation applied to the action bar when scrolling hides it; 0 brings it back.
     */
    private int mToastTranslateOffset = getResources().getDimensionPixelSize(R.dimen.toast_translate);
    /**
     * Minimum scroll distance from mAnchorY, in pixels, before the action bar changes direction.
     */
    private int mSlop = getResources().getDimensionPixelSize(R.dimen.corgi_feed_immersive_scroll_delta);
    /**
     * Last direction requested for the action bar (true means shown), so each direction change
     * starts only one animation.
     */
    private boolean isTranslatingShow = false;

    /**
     * True while the current reveal opens the panel, false while it closes it; read when the
     * reveal finishes.
     */
    boolean isReveal = true;
    /**
     * Origin of the reveal animation; show replaces it with the caller's array.
     */
    int[] mStartPoint = new int[2];

    /**
     * Scroll position at which the action bar last changed direction.
     */
    private int mAnchorY = 0;

    public WebPanelView(Context context) {
        super(context);
    }

    public WebPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebPanelCallbacks(IWebPanel callbacks) {
        mCallbacks = callbacks;
    }

    @OnClick(R.id.close)
    public void closeButton() {
        Timber.d("closeButton");
        hide(true);
    }

    @OnClick(R.id.share)
    public void shareButton() {
        Timber.d("shareButton");
        if (mFeed != null) {
            Presenter.getInstance().share(mFeed);
        }
    }

    @OnClick(R.id.weblight)
    public void weblightButton() {
        Timber.d("webLight");
        // Flips the mode and reloads from mContentUrl, so the proxy wrapper is added or removed;
        // this needs a WebView, which only exists after show.
        isGoogleWebLightEnabled = !isGoogleWebLightEnabled;
        updateWebLightView();
        mUrl = getLoadUrl(mContentUrl);
        mWebView.loadUrl(mUrl);
        weblightHint();
    }

    void updateWebLightView() {
        if (!isGoogleWebLightEnabled) {
            mWebLightButton.setImageResource(R.drawable.ic_lightbulb_outline_white_24dp);
        } else {
            mWebLightButton.setImageResource(R.drawable.ic_web_white_24dp);
        }
    }

    private void weblightHint() {
        ToastHelper.show(getContext(), getResources().getString(
                isGoogleWebLightEnabled ? R.string.weblight_on_hint : R.string.weblight_off_hint));
    }

    @Override
    protected void onInitFinish() {
        super.onInitFinish();
        Timber.d("init view");
        // White matches the background given to the WebView in loadWebView.
        mRevealView.setRevealColor(Color.WHITE);
    }

    @Override
    public void show(boolean animated) {
        Timber.i("show %b", animated);
        AnalyticsManager.getInstance().trackEvent("UI", "click_open_webpanel");
        if (animated) {
            circleReveal(true);
        } else {
            ViewUtils.setVisible(this, true);
            ViewUtils.setVisible(mContainer, true);
            if (mWebView != null) {
                ViewUtils.setVisible(mWebView, true);
            }
            onOpen();
        }
    }

    @Override
    public void hide(boolean animated) {
        Timber.i("hide %b", animated);
        if (animated) {
            circleReveal(false);
        } else {
            ViewUtils.setVisible(this, false);
        }
    }

    /**
     * Runs the open (show true) or close (show false) animation. The result is applied later in
     * onStateChange, which reads isReveal when the reveal reports it has finished.
     */
    private void circleReveal(boolean show) {
        isReveal = show;

        ViewUtils.setVisible(mContainer, false);
        // Makes the panel visible so the reveal view can be laid out and drawn before the
        // animation starts.
        show(false);

        mRevealView.setOnStateChangeListener(this);
        // Opening grows from radius 0 and closing shrinks from the full frame (1).
        mRevealView.setCurrentRadiusFrame(isReveal ? 0.0F : 1.0F);
        // Starts the reveal on the next pre-draw, after layout. The listener removes itself so it
        // runs once, and returning false skips that frame's draw. The null check covers a recycle
        // that happens before the frame.
        mRevealView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (mRevealView != null) {
                            mRevealView.getViewTreeObserver().removeOnPreDrawListener(this);
                            mRevealView.setVisibility(View.VISIBLE);

                            mRevealView.startFromLocation(mStartPoint);
                        }
                        return false;
                    }
                }
        );
    }

    @Override
    public void onStateChange(int state) {
        Timber.d("reveal onStateChange=%d", state);
        if (mRevealView != null && mContainer != null) {
            switch (state) {
                case RevealBackgroundView.STATE_FILL_STARTED:
                    ViewUtils.setVisible(mContainer, false);
                    ViewUtils.setVisible(mRevealView, true);
                    break;
                case RevealBackgroundView.STATE_FINISHED:
                    ViewUtils.setVisible(mContainer, true);
                    ViewUtils.setVisible(mRevealView, false);
                    if (isReveal) {
                        onOpen();
                    } else {
                        onClose();
                    }
                    break;
            }
        }
    }

    /**
     * Acts only while the content is visible: it stops loading and loads about:blank so the old
     * page stops before the view is detached.
     */
    private void onCloseWeb() {
        if (mContainer != null && mContainer.getVisibility() == View.VISIBLE) {
            mContainer.setVisibility(View.GONE);

            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.loadUrl("about:blank");
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Detaches clients and the scroll listener so the old WebView no longer calls into this panel,
     * then drops it, so that loadWebView builds a new one.
     */
    private void unloadWebView() {
        if (mWebView != null) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.setOnClickListener(null);
            mWebView.getViewTreeObserver().removeOnScrollChangedListener(this);

            if (mContainer != null) {
                mContainer.removeView(mWebView);
            }
            mWebView = null;
        }
    }

    /**
     * Builds the WebView once per open. Child index 0 is drawn first, so it sits beneath the
     * container's other children.
     */
    private void loadWebView() {
        if (mWebView == null) {
            mWebView = new WebView(getContext());
            mWebView.setId(R.id.web_view_in_panel);
            mWebView.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mWebView.setLayoutParams(params);

            mContainer.addView(mWebView, 0);
            // A new page starts with the action bar fully shown, and isTranslatingShow is set to
            // match so the next scroll-down animates it away.
            if (mActionBar != null) {
                ViewCompat.animate(mActionBar).cancel();
                mActionBar.setTranslationY(0);
            }
            isTranslatingShow = true;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Timber.d("onKey: " + keyCode + "-" + event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        } else {
            return false;
        }
    }

    /**
     * Returns false while the page content is hidden, so the caller handles Back itself.
     */
    public boolean onBackPressed() {
        Timber.i("onBackPressed()");
        if (mContainer != null && mContainer.getVisibility() == View.VISIBLE) {
            return webBackPressed();
        } else {
            return false;
        }
    }

    /**
     * Looks at the history entry before the current one. If there is none, or it is empty or
     * about:blank, there is no real page to return to and the panel closes. Otherwise the view
     * goes back one page, and if the resulting URL is empty or about:blank the panel closes too.
     * It returns true on every path, so Back is consumed while the page is shown; any exception,
     * including one from a missing WebView, closes the panel.
     */
    private boolean webBackPressed() {
        try {
            WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
            String url = null;
            if (mWebBackForwardList.getCurrentIndex() > 0
                    && mWebBackForwardList.getSize() > mWebBackForwardList.getCurrentIndex()
                    && mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1) != null) {
                url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
            }

            Timber.i("onBackPressed() prevUrl=" + url);

            if (url == null || url.equals("") || url.equals("about:blank")) {
                hide(true);
            }
            if (mWebView.canGoBack()) {

                mWebView.goBack();

                url = mWebView.getUrl();
                Timber.d("canGoBack() currentUrl=" + url);
                if (url == null || url.equals("") || url.equals("about:blank")) {
                    hide(true);
                }
            } else {
                url = mWebView.getUrl();
                Timber.d("NOT canGoBack() currentUrl=" + url);
                hide(true);
            }
        } catch (Exception e) {
            Timber.d("onBackPressed error = " + e.getMessage());
            e.printStackTrace();
            hide(true);
        }
        return true;
    }

    private void setWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Attaches the page client and scroll listener, resets the scroll anchor and clears history,
     * so Back navigation starts from this load.
     */
    private void initWebView() {
        if (mWebView == null) {
            loadWebView();
        }

        if (mWebView != null) {
            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.getViewTreeObserver().addOnScrollChangedListener(this);

            mAnchorY = mWebView.getScrollY();

            mWebView.clearHistory();

            // Sends each loading progress value (0 to 100) to the progress bar.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int progress) {
                    Timber.d("onProgressChanged webViewChromeClient progress[%d], view:[%s]",
                            progress, webView);
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(progress);
                    }
                }
            });

            WebSettings webSettings = mWebView.getSettings();
            setWebSettings(webSettings);
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        Timber.d("recycle() !!!!!!!!!");

        unloadWebView();

        mCallbacks = null;
        if (mRevealView != null) {
            mRevealView.setOnStateChangeListener(null);
            mRevealView = null;
        }
        mProgressBar = null;
    }

    @Override
    public void onOpen() {
        if (mCallbacks != null) mCallbacks.onOpen();
    }

    @Override
    public void onClose() {
        hide(false);
        if (mCallbacks != null) mCallbacks.onClose();

        onCloseWeb();
        unloadWebView();
    }

    @Override
    public boolean isOpen() {
        return getVisibility() != GONE;
    }

    @Override
    public void show(IContent feed, int[] location) {
        show(null, location, feed);
    }

    @Override
    public void show(String url, int[] location) {
        show(url, location, null);
    }

    @Override
    public void hide() {
        hide(true);
    }

    /**
     * location must hold at least two ints (x, y). An explicit url wins over the feed's URL, and
     * the feed is kept for the share button.
     */
    private void show(String url, int[] location, IContent feed) {
        Timber.d("show url=%s, loc=[%dx%d], feed=%s", url, location[0], location[1], feed);

        mStartPoint = location;

        if (url == null && feed != null) {
            mContentUrl = feed.getUrl();
        } else {
            mContentUrl = url;
        }

        mFeed = feed;

        ViewCompat.postInvalidateOnAnimation(mContainer);

        initWebView();

        Context context = getContext().getApplicationContext();

        // The proxy is used only when config allows it and the connection is mobile rather than
        // WiFi.
        isGoogleWebLightEnabled = Cfg.getInstance().isWebLightEnabled()
                && !NetworkDetector.getInstance(context).isWiFi()
                && NetworkDetector.getInstance(context).isMobile();

        mUrl = getLoadUrl(mContentUrl);

        if (isGoogleWebLightEnabled) {
            weblightHint();
        }
        updateWebLightView();

        // With an empty URL nothing loads and a toast is shown, but the panel still opens.
        if (!TextUtils.isEmpty(mUrl)) {
            setLoadImagesSettings();
            mWebView.loadUrl(mUrl);
        } else {
            ToastHelper.show(getContext(), String.format("Con not load empty url='%s'", mUrl));
        }
        show(true);

        showAds();
    }

    private String getLoadUrl(String url) {
        return isGoogleWebLightEnabled ? String.format(GOOGLE_WEB_LIGHT_URL, url) : url;
    }

    private void setLoadImagesSettings() {
        mWebView.getSettings().setBlockNetworkImage(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Compares the scroll position with mAnchorY and moves the anchor only when the bar changes
     * direction. Example with mSlop 20 and anchor 100: scrollY 125 gives +25 > 20, so the anchor
     * becomes 125 and the bar hides; scrollY 110 then gives -15, which is within the slop, so
     * nothing changes.
     */
    public void onScrollChange(View v, int scrollX, int scrollY) {
        Timber.d("WebView onScrollChange scrol:%d-%d", scrollX, scrollY);
        if (mWebView != null && mActionBar != null) {
            if (scrollY - mAnchorY > mSlop) {
                mAnchorY = scrollY;
                updateBar(false);
            } else if (scrollY - mAnchorY < -mSlop) {
                mAnchorY = scrollY;
                updateBar(true);
            }
        }
    }

    /**
     * Does nothing while the bar is not visible. It animates only when the direction differs from
     * isTranslatingShow, so repeated calls in one direction do not restart the animation.
     */
    private void updateBar(boolean show) {
        Timber.d("WebView onScrollChange updateBar show=%b", show);
        if (mWebView == null || mActionBar == null || mActionBar.getVisibility() != View.VISIBLE) {
            return;
        }

        final int target = show ? 0 : mToastTranslateOffset;

        if (this.isTranslatingShow != show) {
            AnimateLayerUtils
                    .animate(mActionBar)
                    .translationY(target);

            this.isTranslatingShow = show;
        }
    }

    @Override
    public void onScrollChanged() {
        if (mWebView != null) {
            onScrollChange(mWebView,
                    mWebView.getScrollX(),
                    mWebView.getScrollY());
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Timber.i("WebViewClient shouldOverrideUrlLoading url:[%s]. view:[%s]", url, view);
            boolean done = true;

            if (url != null
                    && (url.startsWith("http:")
                    || url.startsWith("https:"))) {
                view.loadUrl(url);
            } else {
                done = false;
                Timber.w("WebViewClient shouldOverrideUrlLoading wrong url:[%s]", url);
            }
            return done;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Timber.i("WebViewClient onPageStarted url:[%s]. view:[%s]", url, view);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Timber.i("WebViewClient onPageFinished url:[%s]. view:[%s]", url, view);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Timber.w("WebViewClient onReceivedSslError error:[%s]. view:[%s]", error, view);
            // Cancels the load on any SSL error, so such pages do not load.
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Timber.w("WebViewClient onReceivedError error:[%s]. view:[%s]", error, view);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Timber.w("WebViewClient onReceivedHttpError error:[%s]. view:[%s]", errorResponse, view);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
            Timber.w("WebViewClient onReceivedClientCertRequest request:[%s]. view:[%s]", request, view);
        }
    }

    /**
     * Counts web openings and shows an ad on every fifth one. For example, a stored count of 9
     * gives 10, and 10 % 5 == 0, so the ad shows; the incremented count is then written back.
     */
    private void showAds() {
        int webOpenCount = Cfg.getInstance().getInternalOpenWebCount() + 1;
        Timber.d("showAds webOpenCount=%d", webOpenCount);
        if (webOpenCount % 5 == 0) {
            Timber.d("showAds!!!");
            AdsHelper.getInstance().showWebAd(mContainer);
        }
        Cfg.getInstance().put(getContext(), "internal_open_web_count", webOpenCount);
    }

}
