/*
 * Callback contract that receives each posted and each removed status-bar notification as a
 * StatusBarNotification.
 */
package com.elvodex.android.listeners;

import android.service.notification.StatusBarNotification;

public interface OnNotificationsUpdateListener {

    void onNotificationPosted(StatusBarNotification statusBarNotification);
    void onNotificationRemoved(StatusBarNotification statusBarNotification);
}
