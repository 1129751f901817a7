/*
 * Base application class: on startup it installs multidex, stores a weak reference to the
 * application context for static helpers, and sets up a leak watcher, timing these steps with
 * PerfMeasure. The leak watcher is disabled unless a subclass overrides installLeakCanary. The
 * static alarm helpers cancel the pending broadcast to AutoUpdateFeedsReceiver and disable that
 * receiver on a background thread; rescheduleNextAlarmManager cancels first, then passes the
 * period from Cfg. These helpers reach the context through getAppContext, so they need onCreate to
 * have run first. Subclasses must supply the notification icon and startLockService.
 */
package com.lantaro.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.base.utils.SystemUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.receivers.AutoUpdateFeedsReceiver;
import com.lantaro.core.utils.PermissionUtils;
import com.lantaro.core.utils.perf.PerfMeasure;
import com.squareup.leakcanary.RefWatcher;

import java.lang.ref.WeakReference;

public abstract class Appz extends Application {
    /**
     * Null until onCreate assigns it; static so the static helpers can read it without an
     * instance.
     */
    protected static WeakReference<Context> context;
    private String mProcessName = null;

    /**
     * True only when PermissionUtils reports PERMISSION_GRANTED; any other result counts as not
     * granted.
     */
    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return PermissionUtils.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        PerfMeasure measure = new PerfMeasure("Appz onCreate()", 50).start();

        // Stores the application context, which getAppContext reads back.
        context = new WeakReference<>(getApplicationContext());

        // Labelled checkpoint after the context is stored; the unlabelled stop below closes the
        // measurement after the leak watcher is installed.
        measure.stop("super.onCreate()");

        // Kept in a field so getRefWatcher can return it from any Context.
        refWatcher = installLeakCanary();

        measure.stop();
    }

    private void initTinyDancer() {
        if (Binfo.isDebug()) {
        }
    }

    public static Context getAppContext() {
        // Returns null before onCreate or after the referent is cleared; otherwise returns the
        // stored context's application context.
        return context != null && context.get() != null ? context.get().getApplicationContext() : null;
    }

    private static void startAlarmManager() {
        // 30000 ms is 30 seconds.
        long delayTime = 30000L;
        startAlarmManager(delayTime);
    }

    private static void startAlarmManager(long delayTime) {
        cancelAlarmManager();
    }

    public static void rescheduleNextAlarmManager() {
        // startAlarmManager also cancels, so each path clears the previous alarm before anything
        // new runs.
        cancelAlarmManager();
        startAlarmManager(Cfg.getInstance().getAutoUpdatePeriod());
    }

    private static void cancelAlarmManager() {
        // getAppContext must be non-null here, so onCreate has to run before any alarm helper.
        AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent myIntent = new Intent(getAppContext(), AutoUpdateFeedsReceiver.class);
            // Request code 0 and an intent for the same receiver class let cancel match the
            // pending broadcast it builds here.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, myIntent, 0);
            alarmManager.cancel(pendingIntent);
        }
        // Disable the auto-update receiver off the main thread
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                ComponentName receiver = new ComponentName(getAppContext(), AutoUpdateFeedsReceiver.class);
                // DONT_KILL_APP keeps the process alive while the component state changes.
                getAppContext().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }

        }.execute();
    }

    public static void showToastError(String text) {
    }

    protected RefWatcher installLeakCanary() {
        return RefWatcher.DISABLED;
    }

    public static RefWatcher getRefWatcher(Context context) {
        // Assumes the application object is an Appz subclass; any other type throws
        // ClassCastException.
        Appz application = (Appz) context.getApplicationContext();
        return application.refWatcher;
    }

    public Class lantaRoService() {
        return null;
    }

    public Class getNotificationService() {
        return null;
    }

    @DrawableRes
    public abstract int getNotifcationIcon();

    public static int getDeviceYear() {
        return 0;
    }

    protected void enableStrictMode() {
        // StrictMode exists from Gingerbread on, hence the guard.
        if (Device.hasGingerbread()) {
            // detectAll with penaltyDeath logs a violation and then kills the process, on both the
            // thread and the VM policy.
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .penaltyDeath();
            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .penaltyDeath();
            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

    public abstract void startLockService();

    protected void onInitFinished() {
        initTinyDancer();
    }

    public enum Edition {DEFAULT, ACHEP, DNS}

    public boolean isSystemApp() {
        // Checks this app's own package through SystemUtils.
        return SystemUtils.isSystemApp(this, getPackageName());
    }

    public boolean isPrevApp() {
        return SystemUtils.isPrevSystemApp(this, getPackageName());
    }

}
