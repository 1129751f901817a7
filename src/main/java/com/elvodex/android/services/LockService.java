/*
 * Hosts a LockController, passes it every start intent, and binds to MediaService to mirror status
 * bar notifications. Once connected, it loads the current notifications into NotificationPresenter
 * and registers a callback for later posts and removals. It then marks itself bound and publishes
 * itself in sService, and cancelNotification uses the same binding. On destroy or task removal, it
 * sets an alarm to start CorgiService, not itself, 4 seconds later. sService and sRemovedTime are
 * public statics other code can read.
 */
package com.elvodex.android.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.notifications.NotificationPresenter;
import com.elvodex.android.notifications.OpenNotification;
import com.elvodex.android.services.base.BaseService;
import com.elvodex.android.services.lock.Contexter;
import com.elvodex.android.services.lock.LockController;

import timber.log.Timber;

public class LockService extends BaseService implements Contexter {

    /**
     * Constant true, so every destroy or task removal sets the restart alarm, and onStartCommand
     * returns START_STICKY.
     */
    private final boolean IS_IMMORTAL_SERVICE = true;
    /**
     * Uses the same request code and target component as CorgiService's restart, so both resolve
     * to one PendingIntent, and the later alarm replaces the earlier one.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 20169;
    private static final int PENDING_INTENT_RESTART_DELAY = 4000;

    // time in millis when a notification was last removed from the status bar
    public static long sRemovedTime = 0;
    /**
     * Non-null only from a successful connection until the service disconnects or is destroyed.
     */
    public static LockService sService;

    /**
     * Created in onCreate. onDestroy and onNewIntent use it without a null check.
     */
    private LockController mLocker;


    //media service

    private IRemoteMediaService mIRemoteService;

    /**
     * Set only after the callback is registered. It gates both unbinding and cancelNotification.
     */
    private boolean mBound = false;

    // Keeps track of statusbar notification updates passed from notificationsservice

    @NonNull
    private final IRemoteMediaServiceCallback mRemoteServiceCallback = new IRemoteMediaServiceCallback.Stub() {
        @Override
        public void onNotificationUpdate(int status, StatusBarNotification sbn) throws RemoteException {
            Timber.d("onNotificationUpdate %d, sbn[%s]", status, sbn);
            final NotificationPresenter np = NotificationPresenter.getInstance();
            switch (status) {
                case 1: {
                    np.postNotificationFromMain(getContext(), OpenNotification.newInstance(sbn), 0);
                    break;
                }
                case 2: {
                    // Notification was removed
                    sRemovedTime = System.currentTimeMillis();
                    np.removeNotificationFromMain(OpenNotification.newInstance(sbn), 0);
                    break;
                }
            }
        }
    };

    @NonNull
    private final ServiceConnection mMediaServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder becomes a Proxy when MediaService runs in another process, or the object
            // itself when it runs in this one.
            mIRemoteService = IRemoteMediaService.Stub.asInterface(service);

            try {
                StatusBarNotification[] ns = mIRemoteService.getNotifications();
                Timber.d("onServiceConnected service[%s] list{%s}", mIRemoteService, ns);

                final NotificationPresenter np = NotificationPresenter.getInstance();
                // The presenter gets the full current list before the callback is registered, so
                // incremental updates arrive after that baseline is in place.
                np.init(getContext(), ns);

                Timber.d("onServiceConnected registerCallBack %s");
                mIRemoteService.registerCallBack(mRemoteServiceCallback);
                // Bound state and sService are set only if both remote calls succeed. After a
                // RemoteException, mBound stays false, so unbinding is skipped later.
                mBound = true;
                LockService.sService = LockService.this;
            } catch (RemoteException ex) {
                Timber.e(ex, "Remote exception");
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName arg0) {
            // The callback is dropped if a proxy exists. The static reference and the bound flag
            // are then cleared, so cancelNotification returns false until the next connection.
            if (mIRemoteService != null) {
                try {
                    Timber.d("onServiceDisconnected unregisterCallBack");
                    mIRemoteService.unregisterCallBack();
                } catch (RemoteException ex) {
                    Timber.e(ex,"unregisterCallBack Remote exception");
                }
                mIRemoteService = null;
            }
            LockService.sService = null;
            mBound = false;
        }
    };

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        bindServices();
        mLocker = new LockController(this);
    }

    private void bindServices() {
        bindMediaService(true);
    }

    private void unbindServices() {
        bindMediaService(false);
    }

    private void bindMediaService(boolean bind) {
        if (bind) {
            Timber.d("bindMediaService %b", mMediaServiceConnection);
            final Intent msi = new Intent(getContext(), MediaService.class);
            // The action travels in the bind intent that MediaService receives. BIND_AUTO_CREATE
            // creates MediaService if it is not already running.
            msi.setAction("com.elvodex.android.NotificationsService.bind_lock_service");
            bindService(msi, mMediaServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Unbinding runs only when the connection completed. Any exception from unbindService
            // is logged instead of thrown.
            if (mBound) {
                try {
                    Timber.d("unbindMediaService %b", mMediaServiceConnection);
                    unbindService(mMediaServiceConnection);
                } catch (Exception e){
                    Timber.e(e, "unbindService");
                }
            }
        }

    }


    @Nullable
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onDestroy() {
        // The controller is destroyed and the static reference is cleared first. Then the binding
        // is released and, last, the restart alarm is set.
        super.onDestroy();
        mLocker.destroy();
        sService = null;
        unbindServices();
        remoteStartServiceIfNeeded();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        remoteStartServiceIfNeeded();
    }

    private void remoteStartServiceIfNeeded(){
        if (IS_IMMORTAL_SERVICE){
            //schedule service to start
            remoteStartService();
        }
    }

    @SuppressLint("NewApi")
    private void remoteStartService() {
        Timber.d("Remote restart service.");
        // The alarm's intent targets CorgiService, so a destroyed LockService leads to a
        // CorgiService start, not a direct restart of itself.
        Intent intent = new Intent(getContext(), CorgiService.class);
        PendingIntent pi = PendingIntent.getService(getContext(), PENDING_INTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (Device.hasMarshmallowApi()) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        }
    }

    @Override
    public Context getContext() {
        // Gives the controller and the notification presenter the application context rather than
        // the service instance.
        return getApplicationContext();
    }

    @Override
    public void stop() {
        // The foreground state and its notification are removed before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public boolean isActivity() {
        return false;
    }

    @Override
    public boolean isService() {
        return true;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent goes to the controller with flag 2. After a sticky restart the system
        // may pass a null intent.
        onNewIntent(intent, 2);
        return IS_IMMORTAL_SERVICE ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    @Override
    public void onNewIntent(Intent intent, int flags) {
        mLocker.onNewIntent(intent, flags);
    }

    /**
     * Returns true only when the service is bound and the remote cancel call returns without a
     * RemoteException. Otherwise it returns false.
     */
    public boolean cancelNotification(@NonNull StatusBarNotification sbn) {
        Timber.d("cancelNotification: %b %s", mBound, sbn);

        if (mBound) {
            try {
                mIRemoteService.cancelNotification(sbn);
                return true;
            } catch (RemoteException e) {
                Timber.e(e, "cancelRemoteException:" + e);
            }
        }
        return false;
    }
}
