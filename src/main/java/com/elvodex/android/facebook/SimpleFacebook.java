package com.elvodex.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.elvodex.android.facebook.entities.Feed;
import com.elvodex.android.facebook.listeners.OnLoginListener;
import com.elvodex.android.facebook.listeners.OnPublishListener;

import timber.log.Timber;

/**
 * Entry point for Facebook sign-in and publishing. Facebook sign-in is not available in this
 * build: login and publish always report failure through their listeners.
 */
public class SimpleFacebook {

    private static final String NOT_AVAILABLE = "Facebook sign-in is not available";

    private static SimpleFacebook sInstance;

    public static synchronized SimpleFacebook getInstance() {
        if (sInstance == null) {
            sInstance = new SimpleFacebook();
        }
        return sInstance;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return getInstance();
    }

    private SimpleFacebook() {
    }

    public void login(@NonNull OnLoginListener listener) {
        Timber.w("login: %s", NOT_AVAILABLE);
        listener.onFail(NOT_AVAILABLE);
    }

    public void publish(@NonNull Feed feed, @NonNull OnPublishListener listener) {
        Timber.w("publish %s: %s", feed, NOT_AVAILABLE);
        listener.onFail(NOT_AVAILABLE);
    }

    /**
     * No sign-in activity is ever started, so no result belongs to Facebook.
     *
     * @return whether the result was Facebook's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
