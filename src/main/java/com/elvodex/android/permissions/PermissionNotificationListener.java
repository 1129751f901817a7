package com.elvodex.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.IntentHelper;
import com.elvodex.android.services.MediaService;

import java.lang.ref.WeakReference;

/**
 * The notification access permission of the app's notification listener (MediaService): whether
 * the user granted it, and the system screen where it is granted. The context is held weakly, so
 * an instance kept in a long-lived place may outlive it; isAlive() tells when to make a new one.
 */
public class PermissionNotificationListener {

    @NonNull
    private final WeakReference<Context> mContextRef;

    public PermissionNotificationListener(@NonNull Context context) {
        mContextRef = new WeakReference<>(context);
    }

    /**
     * False once the context this permission was made with is gone.
     */
    public boolean isAlive() {
        return mContextRef.get() != null;
    }

    /**
     * True when the user allowed the listener to read notifications. Notification listeners exist
     * from Android 4.3 on, so it is always false before.
     */
    public boolean isActive() {
        if (!Device.hasJellyBeanMR2Api()) {
            return false;
        }
        Context context = mContextRef.get();
        if (context == null) {
            context = Appz.getAppContext();
        }
        return MediaService.hasNotifiesAccess(context);
    }

    /**
     * The system's notification access screen. Made with an activity it opens in that activity's
     * task, so a hint started next from the same activity shows above it; otherwise it needs a
     * task of its own.
     */
    @NonNull
    public Intent getIntentSettings() {
        Intent intent = IntentHelper.notificationsAccessIntent();
        if (!(mContextRef.get() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
