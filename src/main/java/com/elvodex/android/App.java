/*
 * Application class that does its setup only in the main, corgi and lock processes of the app,
 * telling them apart by a cached process-name lookup. onCreate logs the start, plants a log tree,
 * loads config and checks the stored version, then sets up crash reporting, analytics and the
 * Facebook SDK, registers images and may start the keyguard service, timing each step with
 * PerfMeasure. Static helpers send show, hide and prepare actions to the lock service, either as
 * an in-process local broadcast or by starting the service. Memory callbacks are passed on to the
 * config and image caches.
 */
package com.elvodex.android;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.lantaro.core.Appz;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.base.utils.SystemUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.PermissionUtils;
import com.lantaro.core.utils.perf.PerfMeasure;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.elvodex.android.images.glide.Images;
import com.elvodex.android.logs.ReleaseTree;
import com.elvodex.android.services.CorgiService;
import com.elvodex.android.services.LockService;
import com.elvodex.android.services.MediaService;
import com.elvodex.android.upgrade.CorgiUpgrader;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class App extends Appz {

    /**
     * Cached process name. It stays null until findProcessName finds a match, so a failed lookup
     * is retried on the next call.
     */
    private String mProcessName = null;

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission){
        return PermissionUtils.hasPermission(context, permission);
    }

    /**
     * Scans every running app process for the one whose pid equals this process's pid; if several
     * matched, the last would win. Returns null when none matches.
     */
    private String findProcessName(){
        if (mProcessName == null){
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
            for(AndroidAppProcess p : processes){
                if (p.pid == android.os.Process.myPid()){
                    mProcessName = p.name;
                }
            }
        }
        return mProcessName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the main, corgi and lock processes go on. Any other process of this app does no
        // setup beyond the base class.
        if (!isMainProcess() && !isCorgiProcess() && !isLockProcess()){
           return;
        }

        // Each measure.stop call below is labelled with the step that comes just before it.
        PerfMeasure measure = new PerfMeasure("Create App", 500).start();
        context = new WeakReference<>(getApplicationContext());

        Log.i("App", String.format("Corgi App[%d:%s] %s started at %s isSystemApp[%b] isPrevApp[%b]",
                130, "2.0.1",
                 findProcessName(), new Date(), isSystemApp(), isPrevApp()));

        measure.stop("log");

        // The tree is planted before loadCfg because Timber drops log calls made while no tree is
        // planted.
        if (!com.lantaro.core.Binfo.isDebug()) {
            Timber.plant(new ReleaseTree());
        } else {
            Timber.plant(new Timber.DebugTree());
        }

        measure.stop("timber.plant");

        loadCfg();

        measure.stop("LoadCfg");

        super.onCreate();

        measure.stop("Appz.onCreate");

        initOnBack();

        measure.stop("initOnBack");

        // Images are registered only in the lock and main processes. The service below starts only
        // in the corgi and main processes, and only when keyguard is enabled in config.
        if (isLockProcess() || isMainProcess()) {
            Images.register(this);
            measure.stop("Images.register");
        }

        // start corgi
        if ((isCorgiProcess() || isMainProcess()) && Cfg.getInstance().isKeyguardEnabled()) {
            startLockService();
        }

        measure.stop();
    }

    private boolean isCorgiProcess() {
        return isProcess(getString(R.string.corgi_process));
    }

    private boolean isLockProcess() {
        return isProcess(getString(R.string.lock_process));
    }

    private boolean isMainProcess() {
        return isProcess(getString(R.string.main_process));
    }

    /**
     * An empty resource name stands for the main process and matches any name without ':'.
     * Otherwise the process must be remote and its name must end with the resource; for example,
     * ':lock' would match 'com.elvodex.android:lock'. isRemoteProcess is checked first, so
     * findProcessName is already non-null when endsWith runs.
     */
    private boolean isProcess(@NonNull String name) {
        boolean result = true;
        if(TextUtils.isEmpty(name)) {
            result = !isRemoteProcess();
        } else {
            result = isRemoteProcess() && findProcessName().endsWith(name);
        }
        return result;
    }

    /**
     * A ':' in the name marks a secondary process. A null name counts as not remote, so isProcess
     * with an empty resource then returns true.
     */
    private boolean isRemoteProcess() {
        String name = findProcessName();
        return name != null && name.contains(":");
    }

    @Override
    protected void onInitFinished() {
        super.onInitFinished();
    }

    protected void loadCfg() {
        // Config must be loaded before the puts and the version check below read or write it.
        Cfg.getInstance().load(this, new CfgOptionsCreater());
        Cfg.getInstance().put(this, "notifies_had_access",
                Device.hasNotifiesAccess(this, MediaService.class));

        // This Binfo is com.elvodex.android.Binfo, whose isDebug always returns false, so this
        // branch never runs.
        if (Binfo.isDebug()) {
            Cfg.getInstance().put(this, "interanl_period",
                    com.lantaro.core.Binfo.getAutoUpdatePeriod());
        }
        checkAppVersion();
    }

    /**
     * Runs initOnBack on the io scheduler and delivers its result on the main thread.
     * onInitFinished is called on completion; errors are only logged.
     */
    private void startInitOnBack() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                initOnBack();
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.immediate())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        Timber.v("initOnBack() onComplete");
                        onInitFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "initOnBack() onError");
                    }

                    @Override
                    public void onNext(Boolean s) {
                        Timber.v("initOnBack() onNext(res)", s);
                    }
                });
    }

    private void initOnBack() {
        initCrashlytics();

        trackLaunch();

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Activates Yandex Metrica only when the core build enables it. The first-launch event is
     * reported once, because the flag is then stored as false and later launches skip the block.
     */
    public void trackLaunch() {
        if (com.lantaro.core.Binfo.YANDEX_METRICA_ENABLED) {
            YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").
                    setLogEnabled().build();
            YandexMetrica.activate(getApplicationContext(), config);
            if (com.lantaro.core.Binfo.isDebug())
                YandexMetrica.setLogEnabled();
        }

        if (Cfg.getInstance().getInternalFirstLaunch()) {
            if (com.lantaro.core.Binfo.YANDEX_METRICA_ENABLED) {
                Timber.i("YandexMetrica first_launch");
                YandexMetrica.reportEvent("first_launch");
            }
            AnalyticsManager.getInstance().trackEvent("Target", "first_launch");
            Cfg.getInstance().put(this, "internal_first_launch", false);
        }
    }

    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
        updateUserInfo();
    }

    public static void updateUserInfo() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // After the base handler, config and image caches are asked to release memory.
        Cfg.getInstance().onLowMemory();
        Timber.i("Corgi Application on LowMemory " + new Date());
        Images.lowMemory(getAppContext());
    }

    @Override
    public void onTrimMemory(int level) {
        Timber.i("Corgi Application on TrimMemory " + level + " " + new Date());
        super.onTrimMemory(level);
        // The trim level is passed on unchanged to Images.
        Images.trimMemory(getAppContext(), level);
    }

    @Override
    public Class lantaRoService() {
        return CorgiService.class;
    }

    @Override
    public Class getNotificationService() {
        // No notification service class is supplied to the base class.
        return null;
    }

    @Override
    public void startLockService() {
        Timber.i("Start CorgiService: pid[%s]", android.os.Process.myPid());
        // Starts the class returned by lantaRoService, which is CorgiService and not LockService.
        Intent intent = new Intent(this, lantaRoService());
        startService(intent);
    }

    @Override
    @DrawableRes
    public int getNotifcationIcon() {
        return R.drawable.ic_corgi_notification_24dp;
    }

    /**
     * Stores the current app version and runs the upgrader when
     * it is newer than the previously stored one.
     */
    private void checkAppVersion() {
        int currentAppVersion = 130;
        int internalAppVersion = Cfg.getInstance().getInternalAppVersion();

        Timber.d("checkAppVersion() curretn version = %d-%d", currentAppVersion, internalAppVersion);
        // Example: if 120 is stored, 130 is written and the upgrader runs from 120. If 130 is
        // stored, nothing happens. If 0 or less is stored, 130 is written but no upgrade runs.
        if (currentAppVersion > internalAppVersion) {
            Cfg.getInstance().put(this, "internal_app_version", currentAppVersion);
            if (internalAppVersion > 0) {
                CorgiUpgrader upgrader = new CorgiUpgrader();
                upgrader.upgrade(getAppContext(), internalAppVersion);
            }
            Timber.d("checkAppVersion() app upgraded");
        }
    }

    /**
     * The three public helpers differ only in the action string that is sent.
     */
    public static void startHideLockIntent(@NonNull Context context) {
        startActionLockIntent(context, "corgi_service:hide");
    }

    public static void startShowLockIntent(@NonNull Context context) {
        startActionLockIntent(context, "corgi_service:show");
    }

    public static void startPrepareLockIntent(@NonNull Context context) {
        startActionLockIntent(context, "corgi_service:prepare");
    }

    private static void startActionLockIntent(@NonNull Context context, String action) {
        String processName = SystemUtils.getProcessName(context);
        String thisProcessName = context.getString(R.string.lock_process);
        Timber.d("startActionLockIntent [%s] pn[%s-%s]", action, processName, thisProcessName);
        // A local broadcast reaches only receivers in the same process. It is used when the
        // lock-process resource is empty or when the caller already runs as package name plus that
        // resource (compared case-insensitively). Otherwise the action is delivered by starting
        // LockService.
        if (TextUtils.isEmpty(thisProcessName) ||
                (context.getPackageName() + thisProcessName)
                        .equalsIgnoreCase(processName)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        } else {
            Intent intent = new Intent(context, getLockService());
            intent.setAction(action);
            context.startService(intent);
        }
    }

    private static Class getLockService() {
        return LockService.class;
    }

}
