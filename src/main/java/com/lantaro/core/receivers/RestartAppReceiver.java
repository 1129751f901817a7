/*
 * Restarts the application's lock service when the restart broadcast arrives, but only while the
 * keyguard setting in Cfg is enabled.
 */
package com.lantaro.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.Appz;
import com.lantaro.core.cfg.Cfg;

import timber.log.Timber;

/**
 * Listens for restart intent and handles it.
 */
public class RestartAppReceiver extends BroadcastReceiver {
	private static final String TAG = "RestartAppReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean enabled = Cfg.getInstance().isKeyguardEnabled();
		Timber.tag(TAG).i("Received restart intent; lock_enabled=" + enabled);
		if (enabled) {
			Timber.tag(TAG).w(
					"Restarting the lock service!");
			// The service class comes from the application object, so the application context must
			// be an Appz; any other type makes this cast throw.
			context.startService(new Intent(context, ((Appz) Appz.getAppContext()).lantaRoService()));
		}
	}
}
