/*
 * Accepts any broadcast it is registered for and takes no action on it.
 */
package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAppInstallUninstallReceiver extends BroadcastReceiver {
	private static String tag = OnAppInstallUninstallReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
