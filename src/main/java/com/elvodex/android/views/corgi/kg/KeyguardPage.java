/*
 * Wraps a KeyguardView as the pager's home page. It hands the view this page and the security
 * view, then passes scroll progress, focus, identify requests and reset on to it, each guarded by
 * a null check. Its params set notifications, clock, home and the unlock-confirmation override,
 * and VerticalFeedView checks that override before sending identify requests here.
 */
package com.elvodex.android.views.corgi.kg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.security.SecurityView;

import timber.log.Timber;

public class KeyguardPage extends Page {
    private KeyguardView mKeyguardView;

    public KeyguardPage(@NonNull View view,
                        @NonNull SecurityView securityView,
                        @Nullable Callback callback) {
        super(view, securityView, callback);
        // The view passed in must be a KeyguardView, or this cast throws.
        mKeyguardView = (KeyguardView) view;
        mKeyguardView.setPage(this);
        mKeyguardView.setSecurityView(securityView);
    }

    @NonNull
    @Override
    public Params onCreatePageParams() {
        Params params = new Params();
        params.hasNotifications = true;
        params.hasClock = true;
        params.isHome = true;
        // Because of this flag, VerticalFeedView sends unlock identify requests to this page
        // instead of returning them unconsumed.
        params.doesOverridesUnlockConfirmation = true;
        return params;
    }

    @Override
    public void onPageChanged(boolean selected) {
        super.onPageChanged(selected);
    }

    @Override
    public void onScrollFinished() {
        super.onScrollFinished();
        if (mKeyguardView != null) {
            mKeyguardView.onPageChanged(isFocused());
        }
    }

    @Override
    public void onPageScrolled(float scrollProgress) {
        // Same conversion as the feed page: an offset of 0.4 in either direction gives 0.6, and 0
        // gives 1 for a page fully in place.
        scrollProgress = 1 - Math.abs(scrollProgress);
        Timber.d("onPageScrolled[%f]", scrollProgress);
        super.onPageScrolled(scrollProgress);
        if (mKeyguardView != null) {
            mKeyguardView.onPageScrolled(scrollProgress);
        }
    }

    @Override
    public void onPageFocusChanged(boolean hasFocus) {
        super.onPageFocusChanged(hasFocus);
        if (mKeyguardView != null) {
            mKeyguardView.onPageFocusChanged(hasFocus);
        }
    }

    @Override
    public void onPageNext() {

    }

    @Override
    public void onPagePrev() {

    }

    @Override
    public void onIdentifyRequested(@NonNull ICorgi.IdentifyCallback callback) {
        if (mKeyguardView != null) {
            mKeyguardView.onIdentifyRequested(callback);
        }
    }

    @Override
    public void reset(boolean hideSecurityView) {
        if (mKeyguardView != null) {
            mKeyguardView.reset(hideSecurityView);
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        if (mKeyguardView != null) {
            mKeyguardView = null;
        }
    }
}
