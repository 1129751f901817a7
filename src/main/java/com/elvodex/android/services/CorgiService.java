/*
 * Keeps a background service alive while the keyguard setting is on, and launches the lock screen
 * when the screen turns off or, within two minutes of boot, as soon as the service is created.
 * onCreate installs a crash handler that reports and then delegates, registers the screen on/off
 * receiver and a config listener, and then either stops itself or shows the lock. The config
 * listener, onDestroy and onTaskRemoved follow one rule. While the setting is on, an alarm is set
 * to start the service again 4 seconds later. Once the setting is turned off, the service stops
 * without setting that alarm. The previous default uncaught exception handler is kept in
 * mDefaultHandler from onCreate until onDestroy puts it back.
 */
package com.elvodex.android.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.keyguard.KeyguardMgr;
import com.lantaro.core.utils.power.PowerUtils;
import com.elvodex.android.App;
import com.elvodex.android.R;
import com.elvodex.android.activities.HelloActivity;
import com.elvodex.android.services.base.BaseService;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CorgiService extends BaseService {

    /**
     * Request code of the restart PendingIntent. With the same code and intent, each call gets the
     * same PendingIntent, so a newer alarm replaces an earlier pending one instead of adding a
     * second.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 20169;
    /**
     * Delay in milliseconds added to the current wall-clock time when the restart alarm is set.
     */
    private static final int PENDING_INTENT_RESTART_DELAY = 4000;

    @NonNull
    private final CfgBase.OnConfigChangedListener mConfigListener = new CfgBase.UiThreadedConfigChangedListener(Looper.myLooper()) {
        @Override
        public boolean onKeyCheck(@NonNull String key) {
            switch (key) {
                case "keyguard_enabled":
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction transaction, @NonNull CfgBase.Option option) {
            Timber.i("Received a config change: key=" + option.key + " with value=" + option.getValue() + " at " + new Date());
            switch (option.key) {
                case "keyguard_enabled":
                    // When the setting is turned off and the app is not a system app,
                    // KeyguardMgr.enable is called before stopping. onDestroy then reads the
                    // setting as off and sets no restart alarm.
                    if (!getCfg().isKeyguardEnabled()) {
                        Timber.i("CorgiService: Cfg: Stopping the service :(");
                        if (!((Appz) Appz.getAppContext()).isSystemApp()) {
                            KeyguardMgr.getInstance().enable(CorgiService.this);
                        }
                        stopSelf();
                    } else {
                        Timber.i("CorgiService: Cfg: Starting the service...");

                        // When the setting is turned on, the service is started through the
                        // 4-second alarm rather than with a direct start call.
                        CorgiService.this.remoteStartService();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override // android.app.Service
    public void onCreate() {
        // The current default handler is saved before ours is installed. Our handler can then
        // delegate to it, and onDestroy can restore it. Reading it after the swap would capture
        // our own handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
        super.onCreate();
        registerAll();
        // The listener is registered before the enabled check, so a service that stops at once
        // still has a registration for onDestroy to remove.
        getCfg().registerListener(mConfigListener);

        boolean keyguardEnabled = getCfg().isKeyguardEnabled();

        if (!keyguardEnabled) {
            Timber.i("On create: Stopping the service: enabled=%b", keyguardEnabled);
            stopSelf();
        } else {
            // elapsedRealtime counts milliseconds since boot, including deep sleep. At 90000 the
            // check below passes and the lock shows now. At 300000 it is skipped.
            final long systemTime = SystemClock.elapsedRealtime();
            // Shortly after boot: show the lock (or the intro screen) right away
            if (systemTime < 120000L) {
                final int keyguardModeRaw = Cfg.getInstance().getKeyguardModeRaw();
                Timber.d("Booted now show lock: SystemClock[%d]", systemTime);
                // A nonzero raw keyguard mode shows the lock. Zero opens HelloActivity instead. A
                // service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (keyguardModeRaw != 0) {
                    App.startShowLockIntent(CorgiService.this);
                } else {
                    Intent intent = new Intent(CorgiService.this, HelloActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                Timber.d("Booted NOT now SystemClock[%d]", systemTime);
            }
            // The receiver only fires on later changes, so the handler for the current screen
            // state is run once here. A screen that is already off starts the lock.
            if (PowerUtils.isScreenOn(this)) {
                onScreenOn();
            } else {
                onScreenOff();
            }
            Timber.i("CorgiService created...");
        }
    }

    private void registerAll() {
        registerAll(true);
    }

    private void unregisterAll() {
        registerAll(false);
    }

    /**
     * One switch for registering and unregistering keeps the two sets paired between onCreate and
     * onDestroy.
     */
    private void registerAll(boolean register) {
        registerScreenEventsReceiver(register);
    }

    private void registerScreenEventsReceiver(boolean register) {
        if (register) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(999);
            registerReceiver(mScreenEventsReceiver, filter);
        } else {
            // unregisterReceiver throws if the receiver is not registered. This is balanced
            // because onCreate registers it before any stopSelf.
            unregisterReceiver(mScreenEventsReceiver);
        }
    }

    /**
     * In case the screen became on...
     */
    private void onScreenOn() {
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, but only while
        // the setting is on.
        return getCfg().isKeyguardEnabled() ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    /**
     * The lock is launched only when its process is not already listed as running, so a second
     * launch is avoided.
     */
    protected void onScreenOff() {
        // Start activity
        if (!isLockRunning()) {
            App.startShowLockIntent(getApplicationContext());
        }
    }

    /**
     * Looks for a running process whose name equals the package name followed by the lock_process
     * string, ignoring case. It returns true at the first match and false when none is found.
     */
    private boolean isLockRunning() {
        boolean isLockRunning = false;
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equalsIgnoreCase(getPackageName() + getString(R.string.lock_process))) {
                isLockRunning = true;

                Timber.d("isLockRunning process %b", isLockRunning);
                return isLockRunning;
            }
        }

        Timber.d("isLockRunning process %b", isLockRunning);

        return isLockRunning;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: the receiver and the listener are removed first, then the
        // saved default handler is reinstated.
        unregisterAll();
        getCfg().unregisterListener(mConfigListener);

        if (mDefaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mDefaultHandler = null;
        }

        // The destroyed service is handed to the application's ref watcher, which watches for this
        // instance being kept in memory after destruction.
        Appz.getRefWatcher(getApplicationContext()).watch(this);

        Timber.d("onDestroy remoteStartService()");
        // The restart is set only while the setting is on. A stop caused by the config listener
        // finds it off and ends here.
        if (getCfg().isKeyguardEnabled()){
            remoteStartService();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.d("onTaskRemoved remoteStartService()");
        if (getCfg().isKeyguardEnabled()){
            remoteStartService();
        }
    }

    @SuppressLint("NewApi")
    private void remoteStartService() {
        Timber.d("Remote restart service.");
        Intent intent = new Intent(this, CorgiService.class);
        PendingIntent pi = PendingIntent.getService(this, PENDING_INTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Device.hasMarshmallowApi()) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        }
    }

    @Nullable
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only ever started.
        return null;
    }

    @NonNull
    private final BroadcastReceiver mScreenEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("ScreenEvents: Got an intent=%s", intent.getAction());
            String action = intent.getAction();
            int op = -1;
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    op = 1;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    op = 0;
                    break;
            }
            switch (op) {
                case 0:
                    CorgiService.this.onScreenOff();
                    break;
                case 1:
                    CorgiService.this.onScreenOn();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    };

    /**
     * Holds the handler that was the default before onCreate. It is set back to null once
     * onDestroy has restored it.
     */
    Thread.UncaughtExceptionHandler mDefaultHandler;

    @NonNull
    private final Thread.UncaughtExceptionHandler mExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Timber.e(e, "!!!uncaughtException unload all stuff before");

            Crashlytics.logException(e);
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(t, e);
            }
        }

        public void throwEx(Throwable e) throws Throwable {
            throw e;
        }
    };

}
