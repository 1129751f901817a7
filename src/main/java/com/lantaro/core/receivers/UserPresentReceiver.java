/*
 * Only logs whether the keyguard setting is enabled when the user-present broadcast arrives. It
 * starts nothing and changes no state.
 */
package com.lantaro.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.cfg.Cfg;

import timber.log.Timber;

/**
 * Listens for on-user-present intent and handles it.
 */
public class UserPresentReceiver extends BroadcastReceiver {
	private static final String TAG = "UserPresentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
        boolean enabled = Cfg.getInstance().isKeyguardEnabled();

        Timber.tag(TAG).i("UserPresentReceiver onReceive enabled=%b", enabled);

	}
}
