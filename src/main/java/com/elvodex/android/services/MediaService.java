package com.elvodex.android.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.base.utils.Device;

import timber.log.Timber;

/**
 * The app's notification listener. Besides the system's binding it serves LockService (in the lock
 * process) through {@link IRemoteMediaService}: the active notifications, cancelling one, and a
 * callback that hears every post (status 1) and removal (status 2). Its component is also the
 * one MediaSessionManager asks for when reading the media sessions.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaService extends NotificationListenerService {

    public static final String ACTION_BIND_LOCK_SERVICE =
            "com.elvodex.android.NotificationsService.bind_lock_service";

    private static final int STATUS_POSTED = 1;
    private static final int STATUS_REMOVED = 2;

    /**
     * Only one client (LockService) is served; a new registration replaces the old one.
     */
    @Nullable
    private volatile IRemoteMediaServiceCallback mCallback;

    /**
     * True when the user let this service read the notifications.
     */
    public static boolean hasNotifiesAccess(@NonNull Context context) {
        return Device.hasNotifiesAccess(context, MediaService.class);
    }

    @NonNull
    private final IRemoteMediaService.Stub mBinder = new IRemoteMediaService.Stub() {

        @Override
        public void registerCallBack(IRemoteMediaServiceCallback cb) throws RemoteException {
            Timber.d("registerCallBack %s", cb);
            mCallback = cb;
        }

        @Override
        public void unregisterCallBack() throws RemoteException {
            Timber.d("unregisterCallBack");
            mCallback = null;
        }

        @Override
        public StatusBarNotification[] getNotifications() throws RemoteException {
            StatusBarNotification[] list = null;
            try {
                // Null while the system has not connected the listener yet.
                list = getActiveNotifications();
            } catch (RuntimeException e) {
                // SecurityException when the access was taken away.
                Timber.w(e, "Failed to get the active notifications");
            }
            return list != null ? list : new StatusBarNotification[0];
        }

        @Override
        public void cancelNotification(StatusBarNotification sbn) throws RemoteException {
            if (sbn == null) {
                return;
            }
            try {
                if (Device.hasLollipopApi()) {
                    MediaService.this.cancelNotification(sbn.getKey());
                } else {
                    //noinspection deprecation
                    MediaService.this.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                }
            } catch (RuntimeException e) {
                Timber.w(e, "Failed to cancel the notification %s", sbn);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_BIND_LOCK_SERVICE.equals(intent.getAction())) {
            Timber.d("onBind lock service");
            return mBinder;
        }
        // The system's own binding of the notification listener.
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Timber.v("onNotificationPosted %s", sbn);
        notifyCallback(STATUS_POSTED, sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Timber.v("onNotificationRemoved %s", sbn);
        notifyCallback(STATUS_REMOVED, sbn);
    }

    private void notifyCallback(int status, @Nullable StatusBarNotification sbn) {
        final IRemoteMediaServiceCallback callback = mCallback;
        if (callback == null || sbn == null) {
            return;
        }
        try {
            callback.onNotificationUpdate(status, sbn);
        } catch (RemoteException e) {
            // The lock process has gone; it registers again when it binds next time.
            Timber.e(e, "onNotificationUpdate failed, dropping the callback");
            if (mCallback == callback) {
                mCallback = null;
            }
        }
    }
}
