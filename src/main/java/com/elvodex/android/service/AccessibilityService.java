/*
 * Captures notifications through accessibility events on Android versions before JellyBean MR2.
 * onServiceConnected subscribes to notification-state-changed events only. onAccessibilityEvent
 * wraps each Notification payload in an OpenNotification and posts it through the
 * NotificationsPresenter singleton. On newer versions, events still arrive but are dropped.
 */
package com.elvodex.android.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import com.elvodex.android.base.utils.Device;
import com.elvodex.android.notifications.NotificationsPresenter;
import com.elvodex.android.notifications.OpenNotification;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED ;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // The system waits 150 ms after the latest event of a type before delivering it, which
        // batches bursts of notification events.
        info.notificationTimeout = 150;
        setServiceInfo(info);
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()){
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                // The payload can be null or another parcelable; the instanceof check below
                // rejects both.
                Parcelable data = event.getParcelableData();
                // Newer APIs deliver notifications through NotificationsService instead
                if (data instanceof Notification &&
                        !Device.hasJellyBeanMR2Api()) {
                    Notification notification = (Notification) data;
                    OpenNotification    notificationEntity = OpenNotification.newInstance(notification);
                    NotificationsPresenter.getInstance().postNotificationFromMain(this, notificationEntity,0);

                }
                break;
        }

    }



    @Override
    public void onInterrupt() {
    }

}
