/*
 * Notification listener for JellyBean MR2 and later. It forwards each bind, unbind, connect,
 * posted and removed callback to the one NotificationListener made in its constructor, passing
 * itself along. The static sService points to the bound instance from onBind until onUnbind, so
 * other code can reach the live listener only in that window.
 */
package com.elvodex.android.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;

import com.elvodex.android.notifications.NotificationListener;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationsService extends NotificationListenerService {

    private static final String TAG = "NotificationsService";
    /**
     * Static handle to the bound instance; it is null before binding and after unbinding.
     */
    public static NotificationsService sService;

    private final NotificationListener mNotificationListener;

    public NotificationsService() {
        mNotificationListener = NotificationListener.newInstance();
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        Timber.v("onBind");
        // Set before the listener's bind handler runs, so code that handler calls can already see
        // sService.
        sService = this;
        mNotificationListener.onListenerBind(this);
        // The superclass binder is the channel the system uses to deliver notifications, so it
        // must be returned rather than null.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(@NonNull Intent intent) {
        Timber.v("onUnbind");
        mNotificationListener.onListenerUnbind(this);
        // Cleared only after the listener has handled the unbind.
        sService = null;
        return super.onUnbind(intent);
    }

    /**
     * The system calls onListenerConnected only from Lollipop on, so the listener's connected
     * callback never runs on earlier versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Timber.v("onListenerConnected");
        mNotificationListener.onListenerConnected(this);
    }

    @Override
    public void onNotificationPosted(@NonNull StatusBarNotification notification) {
        Timber.v("onNotificationPosted %s", notification);
        mNotificationListener.onNotificationPosted(this, notification);
    }

    @Override
    public void onNotificationRemoved(@NonNull StatusBarNotification notification) {
        Timber.v("onNotificationRemoved %s", notification);
        mNotificationListener.onNotificationRemoved(this, notification);
    }
}
