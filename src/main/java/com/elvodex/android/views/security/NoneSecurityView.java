/*
 * A security view with no check, where an identity request is confirmed at once, without storing
 * the callback or running the base class show animation.
 */
package com.elvodex.android.views.security;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.lantaro.core.utils.tests.Check;
import com.elvodex.android.interfaces.corgi.ICorgi;

public class NoneSecurityView extends SecurityView {
    public NoneSecurityView(Context context) {
        super(context);
    }

    public NoneSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoneSecurityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoneSecurityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onIdentifyRequested(@NonNull ICorgi.IdentifyCallback callback) {
        // Confirmation happens before the mIndependent check, so the callback has already run
        // whatever that check reports.
        callback.onIdentityConfirmed();
        Check.getInstance().isTrue(mIndependent);
    }
}
