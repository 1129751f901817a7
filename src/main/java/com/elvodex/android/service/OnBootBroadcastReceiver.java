/*
 * On a received broadcast, reads the lock setting. If the lock is enabled, it marks the lock
 * screen to be shown and starts SwipeService. Otherwise it only logs.
 */
package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;

public class OnBootBroadcastReceiver extends BroadcastReceiver {

	private static String tag = OnBootBroadcastReceiver.class.getSimpleName();
	private boolean isLockyEnabled;

	@Override
	public void onReceive(Context context, Intent intent) {

		isLockyEnabled = SettingsUtils.isLockEnabled();
		VLog.i(tag, "OnBootBroadcastReceiver onReceive enabled=" + isLockyEnabled
				+ "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (isLockyEnabled) {
			// The show flag is set before the service start is requested.
			SettingsUtils.setShowLockScreen(true);
			context.startService(new Intent(context, SwipeService.class));
		}
	}
}
