package com.elvodex.android.activities.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.api.feedly.FeedlyClient;
import com.lantaro.core.api.feedly.models.TokenResponce;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.elvodex.android.R;
import com.elvodex.android.activities.FeedlyActivity;
import com.elvodex.android.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Feedly sign-in. Shows Feedly's OAuth page in a WebView, catches the redirect to the app's
 * redirect uri with the authorization code, trades the code for tokens through FeedlyClient,
 * stores them in Cfg and opens FeedlyActivity with RESULT_OK.
 */
public class LoginFeedlyActivity extends BaseActivity {

    private WebView mWebView;
    private View mProgressView;
    private View mMessageView;

    private FeedlyClient mFeedlyClient;

    @Nullable
    private Subscription mTokenSubscription;

    /**
     * Set once the redirect with a code is seen, so later callbacks for the same redirect (page
     * start, error of the unreachable redirect host) do not start a second exchange.
     */
    private boolean mCodeReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Already signed in: straight to the subscriptions.
        if (Cfg.getInstance().isFeedlyUserSignedIn()) {
            Timber.d("onCreate: already signed in");
            openFeedly();
            return;
        }

        setContentView(R.layout.activity_login_feedly);
        setTitle(R.string.feedly_login_title);

        mFeedlyClient = new FeedlyClient();

        mWebView = (WebView) findViewById(R.id.webview);
        mProgressView = findViewById(R.id.progress);
        mMessageView = findViewById(R.id.message);
        mMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAuthPage();
            }
        });

        setupWebView();
        loadAuthPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        // The sign-in pages need scripts and storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new AuthWebViewClient());
    }

    private void loadAuthPage() {
        mCodeReceived = false;
        showProgress(true);
        mMessageView.setVisibility(View.GONE);
        String authUri = mFeedlyClient.getAuthUri();
        Timber.d("loadAuthPage %s", authUri);
        mWebView.loadUrl(authUri);
    }

    /**
     * @return true when the url is the redirect uri, which the WebView must not load.
     */
    private boolean handleUrl(@Nullable String url) {
        if (url == null || !isRedirect(Uri.parse(url))) {
            return false;
        }
        if (mCodeReceived) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            // The user denied access, or the server reported an error.
            Timber.w("handleUrl: no code, error=%s", uri.getQueryParameter("error"));
            showError();
            return true;
        }

        mCodeReceived = true;
        mWebView.stopLoading();
        requestToken(code);
        return true;
    }

    /**
     * Same scheme, host and port as the redirect uri, and a path under its path; a plain prefix
     * test would also take e.g. "http://localhost:8080/..." for "http://localhost".
     */
    private boolean isRedirect(@NonNull Uri uri) {
        Uri redirect = Uri.parse(mFeedlyClient.getAuthPostbackUrl());
        if (!TextUtils.equals(lower(uri.getScheme()), lower(redirect.getScheme()))
                || !TextUtils.equals(lower(uri.getHost()), lower(redirect.getHost()))
                || port(uri) != port(redirect)) {
            return false;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        String redirectPath = redirect.getPath() == null ? "" : redirect.getPath();
        return path.startsWith(redirectPath);
    }

    @Nullable
    private static String lower(@Nullable String s) {
        return s == null ? null : s.toLowerCase();
    }

    private static int port(@NonNull Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private void requestToken(@NonNull String code) {
        Timber.d("requestToken");
        showProgress(true);
        Observable<TokenResponce> tokenObs = mFeedlyClient.getToken(code);
        if (tokenObs == null) {
            showError();
            return;
        }
        mTokenSubscription = tokenObs
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TokenResponce>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("requestToken: completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "requestToken: %s", e.getMessage());
                        showError();
                    }

                    @Override
                    public void onNext(TokenResponce token) {
                        onToken(token);
                    }
                });
    }

    private void onToken(@Nullable TokenResponce token) {
        if (token == null || TextUtils.isEmpty(token.access_token)) {
            Timber.w("onToken: no access token");
            showError();
            return;
        }
        Timber.d("onToken: signed in, user=%s", token.id);

        List<CfgBase.Change> changes = new ArrayList<>(4);
        changes.add(new CfgBase.Change(Cfg.KEY_FEEDLY_ACCESS_TOKEN, token.access_token, null));
        changes.add(new CfgBase.Change(Cfg.KEY_FEEDLY_EXPIRES_IN, token.expires_in, null));
        // A response without them keeps what is stored.
        if (!TextUtils.isEmpty(token.refresh_token)) {
            changes.add(new CfgBase.Change(Cfg.KEY_FEEDLY_REFRESH_TOKEN, token.refresh_token, null));
        }
        if (!TextUtils.isEmpty(token.id)) {
            changes.add(new CfgBase.Change(Cfg.KEY_FEEDLY_USER_ID, token.id, null));
        }
        Cfg.getInstance().put(getApplicationContext(), changes.toArray(new CfgBase.Change[changes.size()]));

        // Resets the Feedly data of any previous user and makes Feedly the current stream.
        StreamManager.getInstance().signIn(Cfg.STREAM_ID_FEEDLY);

        openFeedly();
    }

    private void openFeedly() {
        setResult(RESULT_OK);
        startActivity(new Intent(this, FeedlyActivity.class));
        finish();
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError() {
        mCodeReceived = false;
        showProgress(false);
        mMessageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mTokenSubscription != null) {
            mTokenSubscription.unsubscribe();
            mTokenSubscription = null;
        }
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
        }
        super.onDestroy();
    }

    private class AuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Some WebViews follow a server redirect without asking shouldOverrideUrlLoading.
            if (handleUrl(url)) {
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
            showProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The progress stays while the code is traded for the tokens.
            if (!mCodeReceived) {
                showProgress(false);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The redirect host is not meant to be reached: its failure carries the code.
            if (handleUrl(failingUrl)) {
                return;
            }
            Timber.w("onReceivedError %d %s %s", errorCode, description, failingUrl);
            showError();
        }
    }
}
