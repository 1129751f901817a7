package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;

/**
 * Restarts {@link SwipeService} when the lock is enabled.
 */
public class RestartAppReceiver extends BroadcastReceiver {
    private static final String TAG = "RestartAppReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The setting is read when the broadcast arrives, so a restart request that comes after
        // the lock is turned off starts nothing.
        boolean enabled = SettingsUtils.isLockEnabled();
        VLog.i(TAG, "Received restart intent; lock_enabled=" + enabled);
        if (enabled) {
            VLog.w(TAG, "Restarting the lock service!");
            // LockerService broadcasts here from onDestroy, but the restart goes to SwipeService
            // rather than LockerService.
            context.startService(new Intent(context, SwipeService.class));
        }
    }
}
