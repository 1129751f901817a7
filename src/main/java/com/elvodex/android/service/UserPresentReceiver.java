/*
 * Starts SwipeService on each received broadcast while the lock setting is enabled; otherwise it
 * only logs.
 */
package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvodex.android.base.utils.SettingsUtils;

import timber.log.Timber;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean enabled = SettingsUtils.isLockEnabled();
        Timber.i("UserPresentReceiver onReceive enabled=%b!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", enabled);
        if (enabled) {
            // Only the package and class name come from this context, so it builds the same
            // explicit intent as the receiver's context would.
            Context localContext = context.getApplicationContext();
            context.startService(new Intent(localContext, SwipeService.class));
        }
    }
}
