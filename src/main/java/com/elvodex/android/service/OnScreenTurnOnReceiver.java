/*
 * Decides how the lock is shown after a screen on/off broadcast, or after a direct call to the
 * static showLock. Screen-off marks the lock screen as due. If the lock is enabled and no call is
 * ringing or active, the system keyguard is disabled. Then SwipeService starts, or SOPinActivity
 * opens when a secure keyguard is in place. With the lock disabled, the keyguard is re-enabled
 * instead.
 */
package com.elvodex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.elvodex.android.Appz;
import com.elvodex.android.activity.SOPinActivity;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;

public class OnScreenTurnOnReceiver extends BroadcastReceiver {

	private static String tag = OnScreenTurnOnReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		showLock(context, intent.getAction());
	}

	public static void showLock(Context context, String action) {
		// Only screen-off sets the flag; screen-on leaves it unchanged.
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			SettingsUtils.setShowLockScreen(true);
		}
		boolean isLockyEnabled = SettingsUtils.isLockEnabled();
		VLog.i(tag, "OnScreenTurnOnReiver onReceive enabled=" + isLockyEnabled
				+ "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (isLockyEnabled) {
			TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// While a call is ringing or off-hook, nothing is shown and the keyguard is left as it
			// is.
			boolean call_state_is_on = callStateProcess(tmgr.getCallState());

			if (call_state_is_on) {
				VLog.i(tag, "OnScreenTurnOnReiver callStateProcess=true");
			} else {
				Appz.disableKeyguard();
				// Checked after the keyguard is disabled; a secure keyguard sends the user to the
				// PIN activity instead of the swipe service.
				boolean checkSecure = Appz.checkSecureKeyguard();
				if (!checkSecure) {
					VLog.i(tag,
							"OnScreenTurnOnReiver start SwipeOverlayService, checkSecure is false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					Intent i = new Intent(context, SwipeService.class);

					context.startService(i);
				} else {
					VLog.i(tag,
							"OnScreenTurnOnReiver start SwipeOverlayPINActivity, checkSecure is true!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					SOPinActivity.start(context);
				}
			}
		} else {
			Appz.reanableKeyguard();
		}
	}

	/**
	 * RINGING and OFFHOOK give true; IDLE and any other value give false.
	 */
	public static boolean callStateProcess(int callSatare) {
		boolean result = false;

		switch (callSatare) {
			case TelephonyManager.CALL_STATE_RINGING:
				result = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				result = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
		}
		return result;
	}

}
