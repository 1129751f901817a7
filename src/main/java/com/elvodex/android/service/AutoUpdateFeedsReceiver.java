/*
 * On each broadcast, decides whether to trigger an automatic feed update. An update runs only when
 * the lock is enabled, the user is logged in, and either no update has been recorded or the last
 * one is older than 90% of Config.AUTO_UPDATE_FEEDS_TIME. In that case it starts SSApiService with
 * the auto-update action under a wake lock. Otherwise it only logs, and in DEBUG_UI builds it also
 * posts a diagnostic notification.
 */
package com.elvodex.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvodex.android.Config;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.notifications.SwipeNotificationsSender;

import java.util.Date;

public class AutoUpdateFeedsReceiver extends WakefulBroadcastReceiver {

	private static String tag = AutoUpdateFeedsReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isLockyEnabled = SettingsUtils.isLockEnabled();
		VLog.i(tag, "AutoUpdateFeedsReceiver onReceive enabled=" + isLockyEnabled
				+ "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (isLockyEnabled) {
			long currentTime = System.currentTimeMillis();
			long lastTime = SettingsUtils.getLastUpdateTime();
			boolean isLogin = SettingsUtils.isLogedIn();
			// The 0.9 factor lets a slightly early trigger still count. For a period of 3,600,000
			// ms, an update runs once more than 3,240,000 ms have passed.
			float fLimitTime = Config.AUTO_UPDATE_FEEDS_TIME * 0.9f;
			// Whole minutes by integer division, used only in the log and notification texts.
			long limitTime = Config.AUTO_UPDATE_FEEDS_TIME / 60000L;
			// A last-update time of 0 means no update has been recorded, so the age test is
			// skipped.
			if ((lastTime == 0 || ((currentTime - lastTime) > fLimitTime)) && isLogin) {
				VLog.i(tag, "AutoUpdateFeedsReceiver lastTime > " + limitTime + " min = " + new Date(lastTime)
						+ ". updateFeeds!!!");
				// A new explicit intent replaces the received one, so none of the incoming extras
				// reach the service.
				intent = new Intent(context, SSApiService.class);
				intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_AUTOUPDATE);
				// The wake lock taken here is released only when the started service completes
				// this wakeful intent.
				startWakefulService(context, intent);
			} else {
				VLog.i(tag, "AutoUpdateFeedsReceiver lastTime < " + limitTime + " min = " + new Date(lastTime)
						+ " . logedIn = " + isLogin);
				if (Config.DEBUG_UI) {
					SwipeNotificationsSender n = new SwipeNotificationsSender(context);
					n.sendNotification(
							231,
							"AutoUpdate: lastTime < " + limitTime + " min = " + new Date(lastTime)
									+ " OR logedIn = " + isLogin);
				}
			}
		} else {
			VLog.i(tag, "AutoUpdateFeedsReceiver Locky is Disabled.");
			if (Config.DEBUG_UI) {
				SwipeNotificationsSender n = new SwipeNotificationsSender(context);
				n.sendNotification(231, "AutoUpdate: Locky is Disabled.");
			}
		}
	}
}
