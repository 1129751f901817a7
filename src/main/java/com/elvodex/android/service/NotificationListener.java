/*
 * Acts as a notification listener service, receiving callbacks when notifications are posted or
 * removed; both handlers ignore the event.
 */
package com.elvodex.android.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	
}
