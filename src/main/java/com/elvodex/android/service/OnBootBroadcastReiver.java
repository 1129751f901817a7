/*
 * Handles a broadcast by reading the lock setting from SettingsUtils and, when it is on, asking
 * OnScreenTurnOnReceiver to show the lock.
 */
package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvodex.android.utils.SettingsUtils;

public class OnBootBroadcastReiver extends BroadcastReceiver {
	private SharedPreferences mPrefs;
	private boolean isLockyEnabled;
	private static String tag = OnBootBroadcastReiver.class.getSimpleName();	

	@Override
	public void onReceive(Context context, Intent intent) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isLockyEnabled = SettingsUtils.isLockEnabled();
		if (isLockyEnabled) {
			// The boot-completed action is always passed as the trigger, whatever action the
			// received intent carries.
			OnScreenTurnOnReceiver.showLock(context,
					Intent.ACTION_BOOT_COMPLETED);
		}
	}
}
