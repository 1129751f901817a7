package com.lantaro.core.base.listeners;

import android.service.notification.StatusBarNotification;

/**
 * Receives status bar notification changes as they are posted or removed.
 */
public interface OnNotificationsUpdateListener {

	/**
	 * Called when a status bar notification is posted.
	 *
	 * @param statusBarNotification the posted notification
	 */
	void onNotificationPosted(StatusBarNotification statusBarNotification);

	/**
	 * Called when a status bar notification is removed.
	 *
	 * @param statusBarNotification the removed notification
	 */
	void onNotificationRemoved(StatusBarNotification statusBarNotification);
}
