/*
 * Opens a Uri when Custom Tabs is not used. It first tries the intent from
 * SignInWebUtils.openUrlIntent, and if SignInWebUtils.open reports failure, it starts
 * WebviewActivity with the url and the optional redirect as extras.
 */
package com.lantaro.signinweb.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lantaro.signinweb.SignInWebUtils;

/**
 * To be used as a fallback to open the Uri when Custom Tabs is not available.
 */

public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    /**
     * Stays null with the no-arg constructor, and is put in the extra either way.
     */
    private String mRedirect = null;

    public WebviewFallback() {}

    public WebviewFallback(String redirect) {
        mRedirect = redirect;
    }

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent urlIntent = SignInWebUtils.openUrlIntent(uri.toString());
        if(!SignInWebUtils.open(urlIntent, activity)) {
            Intent intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("extra.url", uri.toString());
            intent.putExtra("extra.redirect", mRedirect);
            activity.startActivity(intent);
        }
    }
}
