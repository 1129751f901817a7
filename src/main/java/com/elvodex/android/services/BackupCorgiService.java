/*
 * Runs the lock screen as a long-lived service that shows, hides, bubbles or unlocks an overlay
 * MainView. It listens for screen on and off, call state, alarm, ACTION_ACDISPLAY_STATE_*,
 * flashlight, connectivity, system-dialog and local broadcasts. Visibility is tracked by mState
 * together with mStateSet, a set of hide tokens: show(token) goes ahead only when removing that
 * token leaves the set empty, so every reason for hiding (alarm, call, acdisplay, main) must be
 * cleared first. Screen-off locks either at once or after the configured delay through an
 * AsyncTask, and screen-on delivers any pending pre-show callback. Actions that need the user's
 * identity go through postSecureAction, which asks the view to confirm and then treats the user as
 * proven while the action runs. When an unlock finishes, the service kills its own process; when
 * it is destroyed or its task is removed with the keyguard still enabled, it schedules an alarm
 * that starts it again.
 */
package com.elvodex.android.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.lantaro.core.Appz;
import com.lantaro.core.Binfo;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.base.utils.SystemUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.keyguard.KeyguardMgr;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.notifications.NotificationsSender;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.KeyguardUtils;
import com.lantaro.core.utils.StringUtils;
import com.lantaro.core.utils.perf.PerfMeasure;
import com.lantaro.core.utils.phone.CallStateListener;
import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.power.PowerUtils;
import com.lantaro.core.utils.weak.WeakHandler;
import com.elvodex.android.R;
import com.elvodex.android.activities.HelloActivity;
import com.elvodex.android.activities.MainActivity;
import com.elvodex.android.activities.UnlockActivity;
import com.elvodex.android.corgi.BubblePresenter;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.images.glide.Images;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.ICorgiInternal;
import com.elvodex.android.notifications.NotificationPresenter;
import com.elvodex.android.receivers.ConnectivityReceiver;
import com.elvodex.android.runningtasks.IOnNewTaskListener;
import com.elvodex.android.runningtasks.ITaskMonitor;
import com.elvodex.android.runningtasks.TaskMonitorCreator;
import com.elvodex.android.services.base.BaseService;
import com.elvodex.android.utils.camera.FlashlightController;
import com.elvodex.android.utils.toasts.ToastHelper;
import com.elvodex.android.views.corgi.MainView;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements ICorgiInternal so Presenter and the overlay view can drive it; onCreate hands this
 * instance to Presenter and onDestroy clears it again.
 */
public class BackupCorgiService extends BaseService implements ICorgiInternal {

    /**
     * Local-only action that asks the current view callback to reload its data; it is ignored
     * while no view is loaded.
     */
    private static final String ACTION_REFRESH_DATA = "network_service:refresh_data";

    /**
     * Forwarded to the overlay view's onBackPressed when a view exists.
     */
    public static final String ACTION_BACK = "corgi_service:back";

    /**
     * Forwarded to the overlay view's onHomePressed when a view exists.
     */
    public static final String ACTION_HOME = "corgi_service:home";

    /**
     * Runs prepareNews; it arrives either as a local broadcast or as a service start intent from
     * another process.
     */
    private static final String ACTION_PREPARE = "corgi_service:prepare";

    /**
     * Sent by prepareNews 500 ms after the lock has been asked to show.
     */
    public static final String ACTION_PREPARE_FINISHED = "corgi_service:prepare_finished";

    /**
     * Sent by prepareNews when no content could be loaded; the text goes in the "msg" extra.
     */
    public static final String ACTION_PREPARE_ERROR = "corgi_service:prepare_error";

    /**
     * Shows the lock, or resumes it from the bubble when a view is already loaded.
     */
    private static final String ACTION_SHOW = "corgi_service:show";

    private static final String ACTION_HIDE = "corgi_service:hide";

    /**
     * Hides the overlay into the bubble state and adds no token, because hide is called with a
     * null token.
     */
    private static final String ACTION_HIDE_TO_BUBBLE = "corgi_service:hide_to_bubble";

    /**
     * Handled through onNewTask, so it only acts within the notification-removal time window.
     */
    public static final String ACTION_NEW_TASK = "corgi_service:new_task";

    /**
     * Refers to {@link ICorgi.Callback#onPreShow()}.
     */
    private static final int WH_CALLBACK_PRE_SHOW = 1;

    /**
     * Fixed request code, so each restart scheduling replaces the previous pending intent
     * (FLAG_UPDATE_CURRENT) instead of adding a new one.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 20169;
    /**
     * Milliseconds added to the current wall-clock time when the restart alarm is set.
     */
    private static final int PENDING_INTENT_RESTART_DELAY = 4000;
    /**
     * All four actions are in the filter, but AcDisplayBroadcastReceiver acts only on START and
     * STOP; RESUME and PAUSE fall through its switch.
     */
    private static final String ACTION_ACDISPLAY_STATE_START = "com.achep.acdisplay.STATE_START";
    private static final String ACTION_ACDISPLAY_STATE_RESUME = "com.achep.acdisplay.STATE_RESUME";
    private static final String ACTION_ACDISPLAY_STATE_PAUSE = "com.achep.acdisplay.STATE_PAUSE";
    private static final String ACTION_ACDISPLAY_STATE_STOP = "com.achep.acdisplay.STATE_STOP";
    /**
     * Set only by onScreenOn and onScreenOff; it decides between hiding to the bubble or not,
     * whether a delayed lock still runs, and whether show calls onShow.
     */
    private boolean mScreenOn;
    /**
     * elapsedRealtime of the last screen-off; the no-argument performLockWithDelay subtracts the
     * time passed since then from the configured delay.
     */
    private long mScreenOffTimestamp;
    /**
     * Set when a lock is done while the screen is off; setState clears it whenever the state
     * becomes anything other than STATE_SHOWN, and the acdisplay receiver reads it on START.
     */
    private boolean mLockPerformed;

    @Nullable
    private AsyncTask mDelayedLockTask;
    /**
     * The same object as mOverlayView, assigned in performLoadViews and nulled in
     * performUnloadViews, so it is null whenever the views are unloaded.
     */
    private ICorgi.Callback mCorgiCallback;
    /**
     * isSecure() returns false while this flag is set; postSecureAction sets it only for the
     * duration of a confirmed action.
     */
    private boolean mSecureButProven;
    /**
     * elapsedRealtime of the last confirmed identity; isSecure() stays false for 10 seconds after
     * it, and onScreenOff resets it to 0.
     */
    private long mSecureButProvenSince;
    /**
     * True while an identity request is pending with the view; further secure actions are dropped
     * until it is confirmed, refused, or reset by screen-off or unload.
     */
    private boolean mPostingSecureAction;
    /**
     * Created and started in onCreate and stopped in onDestroy; it sets the maximum lock delay and
     * whether unlocks are animated.
     */
    private PowerSaveDetector mPowerSaveDetector;


    @NonNull
    private final ConfigChangedListener mConfigListener = new ConfigChangedListener();

    /**
     * Receives the broadcasts like:
     * - 'ACTION_ALARM_ALERT'
     * - 'ACTION_ALARM_DISMISS'
     * - 'ACTION_ALARM_SNOOZE'
     * - 'ACTION_ALARM_DONE'
     */
    @NonNull
    private final AlarmAlertReceiver mAlarmAlertReceiver = new AlarmAlertReceiver();

    /**
     * Receives the broadcasts like:
     * - 'ACTION_CLOSE_SYSTEM_DIALOGS'
     */
    @NonNull
    private final SystemDialogsRecevier mSystemDiaolgsReceiver = new SystemDialogsRecevier();

    /**
     * Whether the system keyguard was locked at the last screen-on; onUserPresent uses it to
     * decide whether to ask for a secure unlock.
     */
    private boolean mDeviceWasLocked = false;
    /**
     * An app intent held back while the system keyguard is locked; onUserPresent launches it once
     * and clears it.
     */
    private Intent mPostSecureIntent = null;
    /**
     * Inflated by performLoadViews and attached as an overlay by show; it is null whenever the
     * views are unloaded.
     */
    private MainView mOverlayView;

	/**
	 * Receives foreground-task changes from mTaskMonitor and routes them to onNewTask.
	 */
	private final IOnNewTaskListener mTaskListener = new IOnNewTaskListener() {
		@Override
		public void onNewTask(String task) {
			BackupCorgiService.this.onNewTask(task);
		}
	};
    /**
     * The default handler that was in place before onCreate; the crash handler chains to it and
     * onDestroy puts it back.
     */
    Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * A non-empty task other than UnlockActivity that appears within 3000 ms of
	 * LockService.sRemovedTime counts as an opened notification and triggers a secure unlock. For
	 * example, removal at t and a task at t+1200 gives 1200 < 3000, so the unlock is posted.
	 * ACTION_NEW_TASK passes "some", so for it only the time window decides.
	 */
	private void onNewTask(String task){
		Timber.d("onNewTask: task[%s] notifyRemovedAt[%d]", task, LockService.sRemovedTime);
		if (StringUtils.isNotEmpty(task) && !task.equalsIgnoreCase("com.elvodex.android.activities.UnlockActivity") && (System.currentTimeMillis()-LockService.sRemovedTime)<3000) {
			Timber.d("onNewTask: opened notification");
			// The unlock is posted to mHandler instead of run inline, so it runs on the handler's
			// looper and not in the task monitor's callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BackupCorgiService.this.postSecureUnlock();
				}
			});
		}
	}

    /**
     * Package names of clock apps; registerAlarmAlertReceiver joins each of them with every suffix
     * below to build the alarm filter.
     */
    private static class Alarms {
        public static final String STANDARD_ALARM_PACKAGE = "com.android.deskclock";
        public static final String STANDARD_OLD_ALARM_PACKAGE = "com.android.alarmclock";
        public static final String SAMSUNG_ALARM_PACKAGE = "com.samsung.sec.android.clockpackage.alarm";
        public static final String SAMSUNG_ALARM_PACKAGE_2 = "com.sec.android.app.clockpackage.alarm";
        public static final String HTC_ALARM_ALERT_PACKAGE = "com.htc.android.worldclock";
        public static final String HTC_ONE_ALARM_ALERT_PACKAGE = "com.htc.android";
        public static final String SONY_ALARM_PACKAGE = "com.sonyericsson.alarm";
        public static final String ZTE_ALARM_PACKAGE = "zte.com.cn.alarmclock";
        public static final String MOTO_ALARM_PACKAGE = "com.motorola.blur.alarmclock";
        public static final String LG_ALARM_PACKAGE = "com.lge.alarm.alarmclocknew";
        public static final String GENTLE_ALARM_PACKAGE = "com.mobitobi.android.gentlealarm";
        public static final String SLEEPASDROID_ALARM_PACKAGE = "com.urbandroid.sleep.alarmclock";
        public static final String ALARMDROID_ALARM_PACKAGE = "com.splunchy.android.alarmclock";
        public static final String TIMELY_ALARM_PACKAGE = "ch.bitspin.timely";

        public static final String STANDARD_ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
        public static final String STANDARD_ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
        public static final String STANDARD_ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";
        public static final String STANDARD_ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";

        public static final String ALARM_ALERT = "ALARM_ALERT";
        /**
         * The suffix strings are appended after a dot and also matched as substrings by
         * AlarmAlertReceiver, so their exact text decides which actions match.
         */
        public static final String ALARM_ALERT_FROM_ALARM = "ALARM_ALERT_FROM_ALARM\n";
        public static final String ALARM_DISMISS = "ALARM_DISMISS";
        public static final String ALARM_SNOOZE = "ALARM_SNOOZE";
        public static final String ALARM_DONE = "ALARM_DONE";
        public static final String ALARM_PAUSE = "ALARM_PAUSE";
        public static final String ALARM_STOP = "ALARM_STOP";
        public static final String ALARM_STOPPED_IN_ALERT = "ALARM_STOPPED_IN_ALERT";

        /**
         * Fourteen packages, each producing eight filter actions.
         */
        public static final String[] ALARMS = {
                // Standard clock packages.
                STANDARD_ALARM_PACKAGE,
                STANDARD_OLD_ALARM_PACKAGE,

                // Clock applications (usually included into system)
                SAMSUNG_ALARM_PACKAGE,
                SAMSUNG_ALARM_PACKAGE_2,
                HTC_ALARM_ALERT_PACKAGE,
                HTC_ONE_ALARM_ALERT_PACKAGE,
                SONY_ALARM_PACKAGE,
                ZTE_ALARM_PACKAGE,
                MOTO_ALARM_PACKAGE,
                LG_ALARM_PACKAGE,

                // Alarm applications
                GENTLE_ALARM_PACKAGE,
                SLEEPASDROID_ALARM_PACKAGE,
                ALARMDROID_ALARM_PACKAGE,
                TIMELY_ALARM_PACKAGE,
        };

    }

    private static class Callers {

        /**
         * WhatsApp VoIP call activity.
         */
        public static final String WHATSAPP_VOIP = "com.whatsapp/.VoipActivity";

    }

    @NonNull
    private final AcDisplayBroadcastReceiver mAcDisplayReceiver = new AcDisplayBroadcastReceiver();

    @NonNull
    private final LocalBroadcastReceiver mLocalBroadcastReceiver = new LocalBroadcastReceiver();

    @NonNull
    private final BroadcastReceiver mScreenEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("ScreenEvents: Got an intent=%s", intent.getAction());

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    onScreenOn();
                    return;
                case Intent.ACTION_SCREEN_OFF:
                    onScreenOff();
                    return;
            }

            throw new IllegalStateException();
        }
    };

    @NonNull
    private final CallStateListener mCallStateListener = new CallStateListener(this, new CallStateListener.OnCallStateChangedListener() {
        private boolean mCallingPrev;

        @Override
        public void onCallStateChanged(int state) {
            boolean calling = mCallStateListener.isCalling();
            // The local copy keeps the previous value before the field is overwritten, so the
            // comparison below uses the old state.
            boolean mCallingPrev = this.mCallingPrev;
            this.mCallingPrev = calling;
            if (mCallingPrev != calling) {
                // A call starting with screen off hides without the bubble, and a non-secure lock
                // with screen on hides to the bubble. hide only adds SCREEN_TOKEN_ALARM when it
                // actually changes the state.
                if (calling) {
                    if (isSecure()) {
                        // If user wants to secure the lock screen,
                        // we must wait for correct PIN / Swipe
                        // code.
                        if (mScreenOn) {
                            if (mState == STATE_SHOWN)
                                postSecureUnlock();
                        } else hide(SCREEN_TOKEN_ALARM, false);
                    } else hide(SCREEN_TOKEN_ALARM, mScreenOn);
                } else {
                    // When the call ends, the alarm token is dropped. With the screen off, a
                    // secure lock waits for whatever remains of the configured delay, while a
                    // non-secure one uses a fixed 2000 ms.
                    removeStateObj(SCREEN_TOKEN_ALARM);
                    if (!mScreenOn) {
                        if (isSecure())
                            performLockWithDelay();
                        else performLockWithDelay(2000);
                    }
                }
            }
        }
    });

    @NonNull
    private final BroadcastReceiver mConnectivityListener = new ConnectivityReceiver();

    @NonNull
    private final BroadcastReceiver mFlBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context c, Intent intent) {
            switch (intent.getAction()) {
                case "com.elvodex.android:DISABLE_FLASHLIGHT": {
                    mFlashlightController.stop();
                    break;
                }
            }

        }
    };

    @NonNull
    private final ICorgi.UnlockCallback mUnlockCallback = new ICorgi.UnlockCallback() {
        @Override
        public void onUnlockFinished() {
            if (mState != STATE_UNLOCKING) {
                Timber.w("Going `unlocked` from not `unlocking` state = %d.", mState);
            }

            // Stop the task manager to release some resources.
            mTaskMonitor.stop();

            // Fire callbacks, call the views unloader if
            // I've not been dead already.
            mCorgiCallback.onHide(true);
            if (!mViewsUnloaded) {
                performUnloadViews();
            }

            setState(STATE_UNLOCKED);
            trackLockScreen(false);

            // Starts UnlockActivity with its regular intent while the system keyguard is still
            // locked, and with its stop intent otherwise.
            if (KeyguardUtils.isDeviceLocked(BackupCorgiService.this)) {
                startActivity(UnlockActivity.newIntent(BackupCorgiService.this));
            } else {
                startActivity(UnlockActivity.newIntentStop(BackupCorgiService.this));
            }

            // Removes the running notification that show() started with startForeground.
            stopForeground(true);

			// The process kill is posted one second later on mHandler, so the activity start and
			// the foreground removal above are issued before the process ends.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restartApp();
				}
			}, 1000);
        }
    };

    /**
     * Kills the current process by its pid; the context check only controls whether the kill
     * happens or an error is logged.
     */
    private void restartApp() {
        final Context context = getApplicationContext();
        if (context != null) {
            Timber.i("restartApp");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else Timber.e("restartApp failed. Context is null.");
    }

    /**
     * Used when an alarm or acdisplay ends. With the screen on and a secure lock, show(token)
     * removes the token and shows only if no other token remains; with a non-secure lock the token
     * is just dropped and the lock stays hidden. With the screen off, the token is dropped and a
     * lock is scheduled for the remaining configured delay.
     */
    private void backFromForcedHidden(@NonNull Object token) {
        if (mScreenOn) {
            if (isSecure())
                show(token);
            else removeStateObj(token);
        } else {
            removeStateObj(token);
            performLockWithDelay();
        }
    }

    @NonNull
    private final Thread.UncaughtExceptionHandler mExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable ex) {
                    if (getState() != STATE_CRASHING) {
                        Timber.e(ex, "!!!uncaughtException unload all stuff before");
                        Crashlytics.logException(ex);
                        setState(STATE_CRASHING);
                        Runnable cleanup = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    performUnloadViews();
                                } catch (Exception e) {
                                    //ignore because some crash time
                                }
                                stopForeground(true);
                                if (mDefaultHandler != null) {
                                    mDefaultHandler.uncaughtException(thread, ex);
                                }
                            }
                        };
                        // On the main thread the cleanup runs inline. From any other thread it is
                        // posted to mHandler, so the default handler is called later from there
                        // and this method returns at once.
                        if (thread == Looper.getMainLooper().getThread()) cleanup.run();
                        else mHandler.post(cleanup);
                    }
                }

                public void throwEx(Throwable e) throws Throwable {
                    throw e;
                }
            };

    @NonNull
    private final FlashlightController mFlashlightController = new FlashlightController() {
        @Override
        public void onStart(Object... args) {
            Intent i = new Intent("com.elvodex.android:DISABLE_FLASHLIGHT");
            PendingIntent pi = PendingIntent.getBroadcast(BackupCorgiService.this, 1024, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(BackupCorgiService.this)
                    .setSmallIcon(R.drawable.ic_flashlight_white_24dp)
                    .setContentTitle(getResources().getString(R.string.notify_flashlight_title))
                    .setContentText(getResources().getString(R.string.notify_flashlight_summary))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi).setDeleteIntent(pi).setAutoCancel(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(1024, builder.build());
            super.onStart(args);
        }

        @Override
        public void onStop(Object... args) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1024);
            super.onStop(args);
        }
    };

    /**
     * Set only by mExceptionHandler; performUnloadViews in its cleanup moves the state on to
     * STATE_DESTROYED again.
     */
    private static final int STATE_CRASHING = 8;
    @NonNull
    private final Set<Object> mStateSet = new HashSet<>();
    @NonNull
    private final WeakHandler<BackupCorgiService> mHandler = new WH(this);
    @NonNull
    private final ITaskMonitor mTaskMonitor = new TaskMonitorCreator().newInstance(mHandler);
    /**
     * Given to BubblePresenter after a secure action with toBubble. A bubble show hides the
     * overlay into the bubble, close unlocks without animation, and open resumes the overlay.
     */
    private final BubblePresenter.IBubble mBubbleCallback = new BubblePresenter.IBubble() {
        @Override
        public void onShow() {
            hideToBubble();
        }

        @Override
        public void onClose() {
            unlock(false);
        }

        @Override
        public void onOpen() {
            resumeFromBubble();
        }
    };

    /**
     * Guards inflating, attaching and unloading mOverlayView, since preLoadResources can call
     * performLoadViews from an io thread.
     */
    final Object monitorView = new Object();
    private int mState = STATE_UNLOCKED;
    /**
     * True until performLoadViews runs; unlock() does nothing while it holds, and hide() and
     * show() load the views first.
     */
    private boolean mViewsUnloaded = true;
    @NonNull
    private final SettingsContentObserver mSettingsObserver;

    /**
     * The observer gets a main-looper handler, so settings changes are delivered on the main
     * thread.
     */
    public BackupCorgiService() {
        mSettingsObserver = new SettingsContentObserver(new Handler(Looper.getMainLooper()));
    }

    /**
     * When a view already exists, it is resumed from the bubble and the state is forced to
     * STATE_SHOWN, and no tokens change. Only without a view is the main token added and then
     * passed to show, which removes it again and shows only if no other token remains.
     */
    private void onActionShow() {
        if (!resumeFromBubble()) {
            Timber.i("Show Corgi Lock");
            addStateObj(SCREEN_TOKEN_MAIN);
            show(SCREEN_TOKEN_MAIN);
        }
    }

    /**
     * Shows at once if a stream is connected or the mixed feed already has a first item
     * (getFeeds(0, 1)). Otherwise it starts quickLoad and shows on the first useful result, or
     * broadcasts ACTION_PREPARE_ERROR when nothing could be loaded.
     */
    private void prepareNews() {
        if (Cfg.getInstance().isStreamConnected() || ContentManager.getInstance().mixFeedlyFeed().getFeeds(0, 1).size() > 0) {
			showLockAfterPrepare();
        } else {
            Timber.d("prepareNews: start!");
			StreamManager.getInstance().quickLoad(new Subscriber<List<IContent>>() {

                // Non-null once onError has broadcast, so onCompleted does not send a second
                // error.
                String errorMsg = null;

                private void sendError(String msg) {
                    errorMsg = msg;
                    Intent complete = new Intent(ACTION_PREPARE_ERROR);
                    complete.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(BackupCorgiService.this).sendBroadcast(complete);
                }

                @Override
                public void onCompleted() {
                    Timber.d("prepareNews: Complete");
                    // A successful completion still counts as an error when the feed is empty; the
                    // message is sent only if onError has not sent one already.
                    if (ContentManager.getInstance().mixFeedlyFeed().getFeeds(0, 1).size() > 0) {
                        showLockAfterPrepare();
                    }
                    else
                        if (errorMsg == null)
                        sendError("Can not load news. Check Internet connection and try later.");
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, "prepareNews: Some error on update: %s", e.getLocalizedMessage());
                    sendError(e.getLocalizedMessage());
                }

                @Override
                public void onNext(List<IContent> contents) {
                    Timber.d("prepareNews: onNext %s", contents);
                    // Several onNext calls are possible; the state check stops a second show once
                    // the lock is already displayed.
                    if (getState() != STATE_SHOWN && (contents.size() > 0 || StreamManager.getInstance().getHotFeedsIO().size() > 0))
                        showLockAfterPrepare();
                }
            });
		}
    }

	/**
	 * Adds and then passes the main token, so show proceeds only if no other token is present.
	 * ACTION_PREPARE_FINISHED is still sent 500 ms later whether or not the overlay was added.
	 */
	private void showLockAfterPrepare() {
		Timber.d("showLockAfterPrepare()");
		addStateObj(SCREEN_TOKEN_MAIN);
		show(SCREEN_TOKEN_MAIN);
		Cfg.getInstance().put(BackupCorgiService.this, "internal_guide", -1);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent complete = new Intent(ACTION_PREPARE_FINISHED);
				LocalBroadcastManager.getInstance(BackupCorgiService.this).sendBroadcast(complete);
			}
		}, 500);
	}

    /**
     * The switch compares the whole URI string, despite the variable name, and only the two
     * speaker volume URIs lead anywhere.
     */
    private void onSettingsChanged(Uri uri) {
        String lastPathSegment = uri.toString();
        switch (lastPathSegment) {
            case "content://settings/system/volume_ring_speaker":
                onVolumeChanged(AudioManager.STREAM_RING, "volume_ring_speaker");
                return;
            case "content://settings/system/volume_music_speaker":
                onVolumeChanged(AudioManager.STREAM_MUSIC, "volume_music_speaker");
                return;
        }
    }

    /**
     * Reads the named setting as a long and shows it in a toast. If the setting is missing, it
     * logs the stream's current volume and the ringer mode from AudioManager instead. The observer
     * behind this is registered only in debug builds.
     */
    private void onVolumeChanged(int audioStream, String contentKey) {
        try {
            long volume = Settings.Secure.getLong(getApplicationContext().getContentResolver(), contentKey);
            Timber.d("Volume setting[%s] = %d", contentKey, volume);
            ToastHelper.show(getApplicationContext(), String.format("VolumeChanged: %s[%d]", contentKey, volume));
        } catch (Settings.SettingNotFoundException e) {
            Timber.e("VolumeRing not found setting");
            e.printStackTrace();
            AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(audioStream);
            int ringMode = audio.getRingerMode();
            Timber.d("VolumeChanged: volume[%d] ringMode[%d]", volume, ringMode);
        }

    }

    /**
     * The crash handler is installed before super.onCreate, so failures later in startup are
     * handled too. The state is forced to STATE_DESTROYED, with no tokens, before any show is
     * tried.
     */
    @Override
    public void onCreate() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);

        super.onCreate();

        // Register this instance.
        Presenter.getInstance().setCorgi(this);

        mPowerSaveDetector = PowerSaveDetector.newInstance(this);
        mPowerSaveDetector.start();

        // Register all required boradcast receivers.
        registerAll();

        setStateDestroyed();

        setTheme(R.style.Theme_Corgi_NoActionBar_Dark);

        // Start this foolish service if we have to start.
        getCfg().registerListener(mConfigListener);
        boolean prefKeyguardEnable = getCfg().isKeyguardEnabled();
        // With the keyguard disabled, the service stops right after its receivers are registered;
        // onDestroy then unregisters them and schedules no restart, because the keyguard is off.
        if (!prefKeyguardEnable) {
            // Stop this service in case key guard is not enabled.
            // mySELF-kill powah!
            Timber.i("On create: Stopping the service: enabled=false");
            stopSelf();
        } else {
            long sysTime = SystemClock.elapsedRealtime();
            // Within 120 s of boot (elapsedRealtime < 120000), a configured keyguard mode (raw
            // value not 0) shows the lock at once with all tokens cleared, and mode 0 opens
            // HelloActivity. For example, 90 s after boot with a mode set, show(null) runs.
            if (sysTime < 1000 * 120) {
                int keyguardLockModeRaw = Cfg.getInstance().getKeyguardModeRaw();
                Timber.d("Booted now show lock: SystemClock[%d]", sysTime);
                if (keyguardLockModeRaw != 0) {
                    mStateSet.clear();
                    show(null);
                } else {
                    startActivity(new Intent(this, HelloActivity.class));
                }
            } else {
                Timber.d("Booted NOT now SystemClock[%d]", sysTime);
            }

				// The current screen state is applied through onScreenOn or onScreenOff, because
				// no screen broadcast arrives for the state the device is already in.
				mTaskMonitor.setListener(mTaskListener);
				if (PowerUtils.isScreenOn(this))
            onScreenOn();
        else onScreenOff();
            Timber.i("Creating the corgi service...");
        }
    }

    /**
     * Loads the hot feeds and inflates the overlay on an io thread, ignores inflation errors, and
     * delivers the result on the main thread to a subscriber that does nothing with it.
     */
    private void preLoadResources() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                Timber.v("preLoadResources");
                StreamManager.getInstance().getHotFeedsIO();
                try {
                    performLoadViews();
                }
                catch (Exception e) {
                    //ignore
                }
                sub.onNext(true);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * Handles the same actions as LocalBroadcastReceiver for start intents sent from other
     * processes (see startActionLockIntent), and also ACTION_USER_PRESENT. A null intent or one
     * without an action only leaves onCreate's work in effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {
            if (ACTION_SHOW.equalsIgnoreCase(intent.getAction())) {
                onActionShow();
            } else if (ACTION_HIDE.equalsIgnoreCase(intent.getAction())) {
                Timber.i("Hide Corgi Lock");
                hide((Object) null);
            } else if (ACTION_HIDE_TO_BUBBLE.equalsIgnoreCase(intent.getAction())) {
                Timber.i("Hide to Bubble Corgi Lock");
                hide(null, true);
            } else if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())) {
                onUserPresent();
            } else if (ACTION_PREPARE.equalsIgnoreCase(intent.getAction())) {
                prepareNews();
            } else if (ACTION_NEW_TASK.equalsIgnoreCase(intent.getAction())) {
                onNewTask("some");
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which happens
        // with a null intent.
        return START_STICKY;
    }

    /**
     * Rebroadcasts USER_PRESENT locally. In system-overlay mode, if the system keyguard was locked
     * at screen-on and the overlay is visible, it asks for a secure unlock and stores
     * keyguard_fingerprint as true; every other case stores false. Any deferred app intent is then
     * launched once.
     */
    private void onUserPresent() {
        Timber.d("onUserPresented() deviceWasLocked(%b)", mDeviceWasLocked);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        if (isSystemOverlay()) {
            if (mDeviceWasLocked && mOverlayView != null && mOverlayView.getVisibility() == View.VISIBLE) {
                postSecureUnlock();
                Cfg.getInstance().put(getApplicationContext(), "keyguard_fingerprint", true);
            }
            else Cfg.getInstance().put(getApplicationContext(), "keyguard_fingerprint", false);
        }
        else Cfg.getInstance().put(getApplicationContext(), "keyguard_fingerprint", false);

        if (mPostSecureIntent != null) {
            startActivity(mPostSecureIntent);
            mPostSecureIntent = null;
        }
    }

    /**
     * Clears the proof window, tells the view to cloak itself and drops any pending identity
     * request; the reset of mPostingSecureAction happens only when a callback exists.
     */
    protected void onScreenOff() {
        mScreenOn = false;

        mScreenOffTimestamp = SystemClock.elapsedRealtime();
        mSecureButProvenSince = 0;

        if (mCorgiCallback != null) {
            mCorgiCallback.onCloak();
            mPostingSecureAction = false;
        }

        // Check state, some errors may occur and we have to cancel the
        // instant lock check.
        checkState();

        // Try to perform the instant lock.
        if (mState == STATE_SHOWN) {
            Timber.i("Corgi: Trying to perform the instant lock: "
                + "alarming=" + mAlarmAlertReceiver.isAlarming()
                + ", calling=" + mCallStateListener.isCalling()
                + ", acdisplay=" + mAcDisplayReceiver.isShown()
            );
            // The overlay is already up, so only the pre-show callback is scheduled 100 ms later;
            // onScreenOn removes that message and calls the callback directly if the screen comes
            // back first.
            mLockPerformed = true;
            mHandler.sendEmptyMessageDelayed(WH_CALLBACK_PRE_SHOW, 100);
            mTaskMonitor.stop();
        } else performLockWithDelay();

        // Analytics
        trackLockScreen(false);

        Images.stop(this);
    }

    /**
     * A shown state with no view, or with a detached view, is treated as destroyed.
     */
    private void checkState() {
        if (mState == STATE_SHOWN) {
            if (mOverlayView == null || mOverlayView.isNotAttached()) {
                Timber.w("checkState overlayView is null");
                setState(STATE_DESTROYED);
            }
        }
    }

    /**
     * Drops any delayed pre-show message and delivers it now. performLock calls this only after
     * show reached STATE_SHOWN, which needs a loaded view, so mCorgiCallback is set.
     */
    private void onPerformLock() {
        mHandler.removeMessages(WH_CALLBACK_PRE_SHOW);

        mLockPerformed = true;
        mCorgiCallback.onPreShow();
    }

    /**
     * The delay is the configured delay minus the time since screen-off. For example, 5000 ms
     * configured and a screen-off 1200 ms ago gives 3800; a call ending 40 s after screen-off
     * gives 5000 - 40000 < 0, which locks at once.
     */
    private void performLockWithDelay() {
        long now = SystemClock.elapsedRealtime();
        int delay = getCfg().getKeyguardDelayMillis() -
                (int) (now - mScreenOffTimestamp);
        performLockWithDelay(delay);
    }

    private void performLockWithDelay(final int delay) {
        Timber.i("Corgi: Trying to perform the delayed lock: "
                + "state=" + mState
                + ", delay=" + delay
                + ", alarming=" + mAlarmAlertReceiver.isAlarming()
                + ", calling=" + mCallStateListener.isCalling()
                + ", acdisplay=" + mAcDisplayReceiver.isShown()
        );

        // If we are hidden to the bubble, let's resume from it.
        if (mState == STATE_BUBBLE) resumeFromBubble();

        // At the moment we don't have to launch another delayed task or lock
        // the corgi because of some of these situations:
        //  - the key guard is already shown,
        //  - trouble with calling (at the moment we have some receiving/calling) or
        //  - we are/have received an alarm event
        if (mState == STATE_SHOWN
                || mAlarmAlertReceiver.isAlarming()
                || mCallStateListener.isCalling()
                || mAcDisplayReceiver.isShown()
                ) return;

        // Cancel the previous delayed thread.
        if (mDelayedLockTask != null) mDelayedLockTask.cancel(true);

        // The maximum is 5000 ms in power-save mode and 30000 ms otherwise. Any delay of 0 or
        // less, or above the maximum, locks at once: for example -100, or 45000 in normal mode. A
        // delay in between, such as 3800, is waited out in the task below.
        final int delayMax = isPowerSaveMode()
                ? 1000 * 5 // 5 secs.
                : 1000 * 30; // 30 secs.
        if (delay <= 0 || delay > delayMax) {
            // Perform instant lock
            performLock();
        } else if (delay <= delayMax) {
            final int maxDelay = delayMax;
            mDelayedLockTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Timber.i("Corgi: Starting the delay thread...");

                    if (delay > maxDelay) throw new RuntimeException();

                    // Acquires a wake lock that times out shortly after the delay.
                    ((PowerManager) getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Delayed lock.")
                            .acquire(delay + 100);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // cancel(true) interrupts this sleep; a cancelled AsyncTask does not run
                        // onPostExecute, so no lock follows.
                        Thread.sleep(delay);
                    } catch (InterruptedException ignore) {/* pass */}
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // If the screen came back on during the wait, the lock is skipped.
                    if (mScreenOn) {
                        Timber.e("Running post-delayed lock when screen is on!");
                        return;
                    }

                    performLock();
                }
            }.execute();
        }
    }

    /**
     * Uses the same guards as performLockWithDelay. show(null) clears every token, and
     * onPerformLock runs only if the overlay was actually added.
     */
    private void performLock() {
        Timber.i("Corgi: Trying to perform the lock: "
                + "state=" + mState
                + ", alarming=" + mAlarmAlertReceiver.isAlarming()
                + ", calling=" + mCallStateListener.isCalling()
                + ", acdisplay=" + mAcDisplayReceiver.isShown()
        );

        if (mState == STATE_SHOWN
                || mAlarmAlertReceiver.isAlarming()
                || mCallStateListener.isCalling()
                || mAcDisplayReceiver.isShown()
                ) return;

        Timber.i("Corgi: Locking the device...");
        show(null);
        if (mState == STATE_SHOWN) onPerformLock();
    }

    /**
     * Records whether the system keyguard is locked and disables it when it is not. It also starts
     * call tracking if needed and cancels any delayed lock.
     */
    protected void onScreenOn() {
        mScreenOn = true;

        mDeviceWasLocked = KeyguardUtils.isDeviceLocked(this);
            if (!mDeviceWasLocked) {
                // Disable the system keyguard while the device is not locked.
                KeyguardMgr.getInstance().disable(this);
            }

        Timber.i("Corgi[ON]: Trying to show the lock: state[%d] deviceLocked[%b]", mState, mDeviceWasLocked);

        if (!mCallStateListener.isStarted())
            mCallStateListener.startWithPermissionCheck(false);

        if (mDelayedLockTask != null) mDelayedLockTask.cancel(true);
        // With the lock already shown, a pending pre-show message is delivered at once, the view
        // is told the user is present, and an ongoing call triggers a secure unlock request.
        if (mState == STATE_SHOWN) {
            if (mHandler.hasMessages(WH_CALLBACK_PRE_SHOW)) {
                mHandler.removeMessages(WH_CALLBACK_PRE_SHOW);
                mCorgiCallback.onPreShow();
            }
            onShow(true);

            if (mCallStateListener.isCalling()) postSecureUnlock();
        }
    }

    /**
     * Teardown order: stop the flashlight and power detector, unregister receivers, cancel the
     * delayed lock, unload views, reset state, detach from Presenter and the config, and restore
     * the crash handler.
     */
    @Override
    public void onDestroy() {
        // While crashing, the views are unloaded regardless of their state.
        boolean crashing = getState() == STATE_CRASHING;

        Timber.i("Destroying the corgi service... %s", crashing ? "crashing" : "");

        mFlashlightController.stop();
        mPowerSaveDetector.stop();

        // Unregister all broadcast receivers.
        unregisterAll();

        // Stop the post-delay
        if (mDelayedLockTask != null) mDelayedLockTask.cancel(true);

        // Free all resources if they are left non-free (because we have received
        // 'user_present' broadcast already that releases resources for us).
        if (!mViewsUnloaded || crashing) {
            performUnloadViews();
        }

        setStateDestroyed();

        // Unregister this instance.
        Presenter.getInstance().setCorgi(null);

        // Unregister config listener.
        getCfg().unregisterListener(mConfigListener);

        if (mDefaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mDefaultHandler = null;
        }

		mPostSecureIntent = null;
		mTaskMonitor.stop();
		mTaskMonitor.setListener(null);

		// Hands this instance to the app's ref watcher once teardown is done.
		Appz.getRefWatcher(getApplicationContext()).watch(this);

        // While the keyguard is still enabled, a restart alarm is set PENDING_INTENT_RESTART_DELAY
        // ms ahead.
        if (getCfg().isKeyguardEnabled()){
            remoteStartService();
        }

    }

    /**
     * Removing the task schedules the same restart alarm as onDestroy while the keyguard is
     * enabled.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (getCfg().isKeyguardEnabled()){
            remoteStartService();
        }
    }

    /**
     * Sets an RTC_WAKEUP alarm that starts this service 4000 ms from now; on Marshmallow and later
     * it uses setAndAllowWhileIdle so the alarm can also fire in idle mode. The intent has no
     * action, so onStartCommand does nothing and only onCreate's logic applies.
     */
    @SuppressLint("NewApi")
    private void remoteStartService() {
        Timber.d("Remote restart service.");
        Intent newIntent = new Intent(this, BackupCorgiService.class);
        PendingIntent pi = PendingIntent.getService(this,
                PENDING_INTENT_REQUEST_CODE, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Device.hasMarshmallowApi()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + PENDING_INTENT_RESTART_DELAY, pi);
        }
    }


    /**
     * Start-only service; binding is not supported.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inflates kg_corgi without a parent; the view also becomes mCorgiCallback. It does not attach
     * the overlay, which show does, and it replaces any existing view without unloading it.
     */
    protected void performLoadViews() {
        synchronized(monitorView) {
            Timber.i("Loading the resources...");
            PerfMeasure perf = new PerfMeasure("lock", 60).start();
            mViewsUnloaded = false;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOverlayView = (MainView)inflater.inflate(R.layout.kg_corgi, null, false);
            mCorgiCallback = mOverlayView;

            perf.stop();
        }
    }

    /**
     * Detaches and cloaks the view, drops notification listeners, stops and clears images,
     * recycles the view, clears the bubble callbacks and the pending identity flag, then resets
     * the state to destroyed with no tokens.
     */
    protected void performUnloadViews() {
        Timber.d("performUnloadViews ...");

        synchronized(monitorView) {

            // Unregister all additionall listeners.
            if (mOverlayView != null) {
                Appz.getRefWatcher(this).watch(mOverlayView);

                mOverlayView.removeOverlayView();
            }
            if (mCorgiCallback != null) mCorgiCallback.onCloak();

            NotificationPresenter.getInstance().unregisterAllListeners();
            Images.stop(this);
            Images.clearMemory(this);

            if (mOverlayView != null) {
                mOverlayView.recycle();
            }
            mOverlayView = null;
            mCorgiCallback = null;
            BubblePresenter.getInstance().setCallbacks(null);
            mPostingSecureAction = false;
            Timber.i("Unloaded the resources.");
            mViewsUnloaded = true;
            setStateDestroyed();
        }
    }

    /**
     * Ignored while the views are unloaded or an unlock is done or under way. With animate the
     * view plays its animation and then calls mUnlockCallback; without it the unlock finishes at
     * once.
     */
    @Override
    public void unlock(boolean animate) {
        Timber.i("BaseCorgi: Unlock: unloaded=" + mViewsUnloaded + ", state=" + mState);

        if (mViewsUnloaded
            || mState == STATE_UNLOCKED
            || mState == STATE_UNLOCKING
            ) return;

        setState(STATE_UNLOCKING);
        if (animate) mCorgiCallback.onUnlock(mUnlockCallback);
        else mUnlockCallback.onUnlockFinished();
    }

    /**
     * The one-argument form always hides to the bubble.
     */
    @Override
    public void hide(@Nullable Object stateObj) {
        hide(stateObj, true); // Show bubble on default
    }

    @Override
    public void hide(@Nullable Object stateObj, boolean toBubble) {
        hide(stateObj, toBubble, null);
    }

    /**
     * Does nothing while crashing. The views are loaded first so mOverlayView is set, and from an
     * already hidden, bubbled, destroyed or unlocked state it returns before adding the token. The
     * token is therefore only recorded when the state changes.
     */
    @Override
    public void hide(@Nullable Object stateObj, boolean toBubble, @Nullable String appPackage) {
        if (mState == STATE_CRASHING) return;

        int state = toBubble ? STATE_BUBBLE : STATE_HIDDEN;
        Timber.i("BaseCorgi: Hide: "
                + "current_state=" + mState
                + ", new_state=" + state
                + ", to_bubble=" + toBubble
                + ", unloaded=" + mViewsUnloaded
                + ", token=" + stateObj
        );

        if (mViewsUnloaded) performLoadViews();

        if (mState == STATE_BUBBLE
            || mState == STATE_HIDDEN
            || mState == STATE_DESTROYED
            || mState == STATE_UNLOCKED
            ) return;

        // Change state
        mOverlayView.removeOverlayView();
        mCorgiCallback.onHide(false);
        setState(state);
        addStateObj(stateObj);
    }

    @Override
    public void show(@Nullable Object stateObj) {
        // startForeground runs on every call, even when the lock is already shown, so the running
        // notification is always posted first.
        final PendingIntent pendingIntentOnNotificationClick = getNotificationIntent();
        startForeground(NotificationsSender.NOTIFICATION_APP_RUNNING_ID,
                new NotificationsSender(this).buildNotification(
                        NotificationsSender.NOTIFICATION_APP_RUNNING_ID,
                        "",
                        R.drawable.ic_lock_white_24dp,
                        pendingIntentOnNotificationClick)
        );
        Timber.i("BaseCorgi: Show: "
                + "current_state=" + mState
                + ", state_set=" + mStateSet
                + ", unloaded=" + mViewsUnloaded
                + ", token=" + stateObj
        );
        if (mViewsUnloaded) performLoadViews();

        if (mState == STATE_SHOWN) return;

        // Token rules: show(null) clears everything. With {alarm}, show(alarm) empties the set and
        // proceeds; with {alarm, acdisplay} it removes alarm but is refused; with {}, show(main)
        // is refused because nothing was removed. This is why callers add the main token before
        // showing with it.
        if (stateObj == null) mStateSet.clear();
        else if (!mStateSet.remove(stateObj)
                || !mStateSet.isEmpty()) {
            // This corgi instance is still hidden by
            // something else, let's skip the showing
            // action for now..

            Timber.i("Denying to `show(...)`: state_set=" + mStateSet.toString());
            return;
        }

        // With the screen on the view is notified before the overlay is attached; with the screen
        // off this waits for onScreenOn.
        if (mScreenOn) onShow(false);

        boolean overlayAdded = false;
        synchronized(monitorView) {
            if (mOverlayView == null) {
                performLoadViews();
            }
            // Only the main token passes true. If the overlay cannot be added, the views are
            // unloaded below, which leaves the state destroyed.
            overlayAdded = mOverlayView.addOverlayViewWithPermissionCheck(stateObj == SCREEN_TOKEN_MAIN);
            if (overlayAdded) {
                setState(STATE_SHOWN);
            }
        }
        if(!overlayAdded){
            performUnloadViews();
        }
    }

    /**
     * Only debug builds get a tap action on the running notification that opens MainActivity;
     * otherwise the notification has no tap action.
     */
    @Nullable
    private PendingIntent getNotificationIntent() {
        PendingIntent pendingIntentOnNotificationClick = null;
        if (Binfo.isDebug()) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            pendingIntentOnNotificationClick = PendingIntent.getActivity(
                    this, 0x17, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntentOnNotificationClick;
    }

    /**
     * Outside system-overlay mode, UnlockActivity is started as the host. Task monitoring and
     * image loading start here and are stopped again on unlock or screen-off.
     */
    protected void onShow(boolean userPresented) {
        mCorgiCallback.onShow(userPresented);

        if (!isSystemOverlay())
            startActivity(UnlockActivity.newIntent(this));

        mTaskMonitor.start();
        Images.start(this);

        // Analytics
        trackLockScreen(true);
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        if (mState != state) {
            Timber.d("Changing state to " + state);
            mState = state;

            // This only ever clears the flag: leaving STATE_SHOWN resets it, and reaching
            // STATE_SHOWN leaves it as it was.
            mLockPerformed &= state == STATE_SHOWN;
        }
    }

    /**
     * Used at creation, at destruction and after unloading, so a destroyed state never keeps old
     * tokens.
     */
    private void setStateDestroyed() {
        setState(STATE_DESTROYED);
        mStateSet.clear();
    }

    @Override
    @Nullable
    public Set<Object> getStateSet() {
        return mStateSet;
    }

    /**
     * Replaces all tokens with this one, or empties the set when it is null.
     */
    @Override
    public void setStateObj(@Nullable Object stateObj) {
        mStateSet.clear();
        addStateObj(stateObj);
    }

    @Override
    public void addStateObj(@Nullable Object stateObj) {
        // Null tokens are never stored, which keeps show(null) as the only "clear all" case.
        if (stateObj != null)
            mStateSet.add(stateObj);
    }

    @Override
    public void removeStateObj(@Nullable Object stateObj) {
        if (stateObj != null)
            mStateSet.remove(stateObj);
    }

    /**
     * Maps the four enum values to system intents; any other value throws.
     */
    @Override
    public void openApp(@NonNull final ICorgi.App app) {
        Intent intent;

        switch (app) {
            case CAMERA:
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                break;
            case DIALER:
                intent = new Intent(Intent.ACTION_DIAL);
                break;
            case SETTINGS:
                intent = new Intent(Settings.ACTION_SETTINGS);
                break;
            case BATTERY:
                intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                break;
            default:
                throw new RuntimeException("");
        }

        openApp(intent, false);
    }

    /**
     * Nothing happens when no activity can handle the intent. Otherwise the overlay goes to the
     * bubble or is unlocked (without animation in power-save mode). While the system keyguard is
     * locked, the intent is held until USER_PRESENT; otherwise it starts at once.
     */
    @Override
    public void openApp(@NonNull final Intent intent, boolean toBubble) {
        PackageManager pm = getPackageManager();
        if (pm == null || intent == null || intent.resolveActivity(pm) == null) {
            Timber.i("There is no activity for that intent=" + intent);
            return;
        }

        boolean animate = !isPowerSaveMode();
        if(toBubble) {
            hideToBubble();
        } else {
            unlock(animate);
        }
        if (KeyguardUtils.isDeviceLocked(this)){
            mPostSecureIntent = intent;
        } else {
            startActivity(intent);
        }
    }

    /**
     * Does nothing without a view; the state changes to bubble but no token is added.
     */
    private void hideToBubble() {
        if(mOverlayView != null) {
            setState(STATE_BUBBLE);
            mOverlayView.hideOverlayView(false, false);
        }
    }

    /**
     * Returns true whenever a view exists, whatever the current state, and forces STATE_SHOWN.
     */
    private boolean resumeFromBubble() {
        if(mOverlayView != null) {
            mOverlayView.resumeOverlayView(false);
            setState(STATE_SHOWN);
            return true;
        }
        return false;
    }

    /**
     * A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity, so every start from
     * here goes through this method.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        Timber.d("startActivity %s", intent);
        super.startActivity(intent);
    }

    public boolean isScreenOn() {
        return mScreenOn;
    }

    @Override
    public boolean isPowerSaveMode() {
        return mPowerSaveDetector.isPowerSaveMode();
    }

    @Override
    public boolean isNotPowerSaveMode() {
        return mPowerSaveDetector.isNotPowerSaveMode();
    }

    /**
     * The overlay view also serves as the provider, the same instance as mCorgiCallback.
     */
    @Override
    @NonNull
    public ICorgi.Provider getProvider() {
        return mOverlayView;
    }

    @NonNull
    @Override
    public FlashlightController getFlashlightController() {
        return mFlashlightController;
    }

    /**
     * Delegates to the overlay view, so a view must be loaded.
     */
    @Override
    public void openHotFeed(IContent content) {
        Timber.v("openHotFeed()");
        mOverlayView.openHotFeed(content);
    }

    /**
     * Counts as locked if this overlay is shown or the system keyguard is locked.
     */
    @Override
    public boolean isLocked() {
        return mState == STATE_SHOWN || KeyguardUtils.isDeviceLocked(this);
    }

    /**
     * Returns false while a proof is active or within 10 s of the last one; otherwise true only
     * for the pattern and PIN modes. For example, a proof at elapsedRealtime 100000 keeps it false
     * at 105000. The timestamp starts at 0, so it is also false in the first ten seconds after
     * boot.
     */
    @Override
    public boolean isSecure() {
        if (SystemClock.elapsedRealtime() - mSecureButProvenSince < 1000 * 10 || mSecureButProven)
            return false;

        int keyguardLockMode = getCfg().getKeyguardModeRaw();
        return keyguardLockMode == Cfg.KEYGUARD_MODE_PATTERN
                || keyguardLockMode == Cfg.KEYGUARD_MODE_PIN;
    }

    @Override
    public boolean isUnlocking() {
        return getState() == STATE_UNLOCKING;
    }

    @Override
    public boolean isConfirmingUser() {
        return mPostingSecureAction;
    }

    /**
     * Unlocks with animation unless power-save mode is on, after identity confirmation when the
     * lock is secure.
     */
    @Override
    public void postSecureUnlock() {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                boolean animate = !isPowerSaveMode();
                unlock(animate);
            }
        }, true);
    }

    @Override
    public void postSecureOpenApp(@NonNull final ICorgi.App app) {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                openApp(app);
            }
        }, true);
    }

    /**
     * Passes toBubble on, so the bubble appears after the app is opened.
     */
    @Override
    public void postSecureOpenApp(@NonNull final Intent intent, final boolean toBubble) {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                openApp(intent, toBubble);
            }
        }, true, toBubble);
    }

    /**
     * Null content throws and only the CHROME value is accepted. Content from the INSTAGRAM stream
     * targets that app's package and clears its task; everything else targets the browser package.
     */
    @Override
    public void postSecureOpenAppBrowser(@NonNull ICorgi.App.Browser app, @Nullable final IContent content) {
        if (content == null) {
            throw new RuntimeException("It is not implemented yet.");
        } else {
            Timber.d("Opening app browser: app=" + app + " url=" + content.getUrl());

            if (app != ICorgi.App.Browser.CHROME) throw new IllegalArgumentException();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getUrl()));
            if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
                intent.setPackage("com.instagram.android");
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else intent.setPackage("com.android.chrome");

            // Routed through the secure path with toBubble true, so the bubble appears once the
            // link is opened.
            postSecureOpenApp(intent, true);

            AnalyticsManager.getInstance().trackEvent("UI", "click_open_chrome");
        }
    }

    /**
     * Ignored while no view is loaded.
     */
    @Override
    public void share(@NonNull IContent content) {
        if (mCorgiCallback != null) {
            mCorgiCallback.onShare(content);
        }
    }

    /**
     * The two-argument form never shows the bubble.
     */
    @Override
    public void postSecureAction(@NonNull final Runnable runnable, final boolean unlock) {
        postSecureAction(runnable, unlock, false);
    }

    /**
     * Without security the runnable runs at once. With security only one identity request can be
     * pending, and one is made only when a view exists; requests that cannot be made are dropped
     * with a log line.
     */
    @Override
    public void postSecureAction(@NonNull final Runnable runnable, final boolean unlock, final boolean toBubble) {
        Timber.i("BaseCorgi: Post secure action: "
                + "current_state=" + mState
                + ", is_unlock=" + unlock
                + ", to_bubble=" + toBubble
                + ", secure=" + isSecure()
        );

        if (!isSecure()) {
            runnable.run();
            if (toBubble) {
                BubblePresenter.getInstance().setCallbacks(mBubbleCallback);
                BubblePresenter.getInstance().show();
            }
        } else {
            if (mPostingSecureAction) {
                Timber.d("Skipped secure action, because there is pending another one.");
            } else if (mCorgiCallback == null) {
                Timber.d("Skipped secure action, because there is no corgi callback set.");
            } else {
                mPostingSecureAction = true;
                mCorgiCallback.onIdentifyRequested(new ICorgi.IdentifyCallback() {
                    @Override
                    public void onIdentityConfirmed() {
                        mPostingSecureAction = false;

                        // The proven flag is set around the runnable, so nested isSecure() checks,
                        // for example inside openApp or unlock, see an unsecured lock. The stored
                        // timestamp then keeps isSecure() false for 10 more seconds.
                        setSecureButProven(true);
                        runnable.run();
                        if (toBubble) {
                            BubblePresenter.getInstance().setCallbacks(mBubbleCallback);
                            BubblePresenter.getInstance().show();
                        }
                        setSecureButProven(false);
                    }

                    @Override
                    public void onIdentityDisconfirmed() {
                        Timber.d("Failed to confirm the user.");
                        mPostingSecureAction = false;
                    }

                    @Override
                    public boolean isUnlock() {
                        return unlock;
                    }
                });
            }
        }
    }

    /**
     * Enabling records the time; disabling leaves that time, so the 10-second grace period
     * continues after the flag is cleared.
     */
    protected void setSecureButProven(boolean enable) {
        if (enable) mSecureButProvenSince = SystemClock.elapsedRealtime();
        mSecureButProven = enable;
    }

    // PRIVATE
    ///////////////////////////

    protected final void registerAll() {
        register(true);
    }

    protected final void unregisterAll() {
        register(false);
    }

    /**
     * The same sequence registers or unregisters every listener. onCreate always registers and
     * onDestroy always unregisters, so the two stay paired.
     */
    protected void register(boolean register) {
        registerScreenEventsReceiver(register);
        registerLocalReceiver(register);
        registerCallStateListener(register);
        registerAlarmAlertReceiver(register);
        registerAcDisplayReceiver(register);
        registerFlashlightReceiver(register);
        registerConnectivityReceiver(register);
        registerSettingsReceiver(register);
        registerSystemDialogsReceiver(register);
    }

    private void registerAcDisplayReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_ACDISPLAY_STATE_START);
            filter.addAction(ACTION_ACDISPLAY_STATE_RESUME);
            filter.addAction(ACTION_ACDISPLAY_STATE_PAUSE);
            filter.addAction(ACTION_ACDISPLAY_STATE_STOP);
            registerReceiver(mAcDisplayReceiver, filter);
        } else {
            unregisterReceiver(mAcDisplayReceiver);
        }
    }

    /**
     * Starting passes true for the permission check, while onScreenOn passes false when it
     * restarts a stopped listener.
     */
    private void registerCallStateListener(boolean register) {
        if (register) {
            mCallStateListener.startWithPermissionCheck(true);
        } else {
            mCallStateListener.stop();
        }
    }

    private void registerScreenEventsReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Receives ordered screen broadcasts with a priority just below SYSTEM_HIGH_PRIORITY.
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
            registerReceiver(mScreenEventsReceiver, filter);
        } else {
            unregisterReceiver(mScreenEventsReceiver);
        }
    }

    private void registerAlarmAlertReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Alarms.STANDARD_ALARM_ALERT_ACTION);
            filter.addAction(Alarms.STANDARD_ALARM_DISMISS_ACTION);
            filter.addAction(Alarms.STANDARD_ALARM_SNOOZE_ACTION);
            filter.addAction(Alarms.STANDARD_ALARM_DONE_ACTION);

            // Fourteen packages with eight suffixes give 112 actions. The deskclock entries repeat
            // four standard actions, which IntentFilter stores only once.
            for (String s : Alarms.ALARMS) {
                filter.addAction(s + "." + Alarms.ALARM_ALERT);
                filter.addAction(s + "." + Alarms.ALARM_ALERT_FROM_ALARM);
                filter.addAction(s + "." + Alarms.ALARM_DISMISS);
                filter.addAction(s + "." + Alarms.ALARM_SNOOZE);
                filter.addAction(s + "." + Alarms.ALARM_DONE);
                filter.addAction(s + "." + Alarms.ALARM_PAUSE);
                filter.addAction(s + "." + Alarms.ALARM_STOP);
                filter.addAction(s + "." + Alarms.ALARM_STOPPED_IN_ALERT);
            }

            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
            registerReceiver(mAlarmAlertReceiver, filter);
        } else {
            unregisterReceiver(mAlarmAlertReceiver);
        }
    }

    private void registerSystemDialogsReceiver(boolean register) {
        if (register) {
            // Reacts to the system dialog close broadcast, which carries a "reason" extra.
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		registerReceiver(mSystemDiaolgsReceiver, filter);
	    } else {
		unregisterReceiver(mSystemDiaolgsReceiver);
	    }
	}

    private void registerConnectivityReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityListener, filter);
        } else {
            unregisterReceiver(mConnectivityListener);
        }
    }

    private void registerSettingsReceiver(boolean register) {
        // Settings are only observed in debug builds.
        if (Binfo.isDebug()) {
            if (register) {
                // Each table is watched with notifyForDescendants true, so changes to every key
                // reach onSettingsChanged; a single unregister call removes all three
                // registrations.
                getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);
                getApplicationContext().getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, mSettingsObserver);
                getApplicationContext().getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, mSettingsObserver);

            } else {
                getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsObserver);
            }
        }
	}

    private void registerFlashlightReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            // Matches the broadcast sent by the flashlight notification's pending intent.
            filter.addAction("com.elvodex.android:DISABLE_FLASHLIGHT");
            registerReceiver(mFlBroadcastReceiver, filter);
        } else {
            unregisterReceiver(mFlBroadcastReceiver);
        }
    }

    private void registerLocalReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            // These actions reach LocalBroadcastReceiver only when they are sent within this
            // process.
            filter.addAction(ACTION_PREPARE);
            filter.addAction(ACTION_SHOW);
            filter.addAction(ACTION_HIDE);
            filter.addAction(ACTION_HIDE_TO_BUBBLE);
            filter.addAction(ACTION_REFRESH_DATA);
            filter.addAction(ACTION_BACK);
            filter.addAction(ACTION_HOME);
            filter.addAction(ACTION_NEW_TASK);
            LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    /**
     * Shows map to Lock_Pattern, Lock_Pin or, for any other mode, Lock_Swipe, and also count an
     * active day; hides end the current screen.
     */
    private void trackLockScreen(boolean show) {
        if (show) {
            String screenName = "Lock_Swipe";
            switch (Cfg.getInstance().getKeyguardModeRaw()) {
                case Cfg.KEYGUARD_MODE_PATTERN:
                    screenName = "Lock_Pattern";
                    break;
                case Cfg.KEYGUARD_MODE_PIN:
                    screenName = "Lock_Pin";
                    break;
            }
            AnalyticsManager.getInstance().trackScreen(screenName, true);
            AnalyticsManager.getInstance().trackActiveDays(this);
        } else {
            AnalyticsManager.getInstance().trackScreen();
        }
    }

    private boolean isSystemOverlay() {
        return Cfg.getInstance().isSystemOverlay();
    }

    /**
     * Forwards every change under the observed settings tables to onSettingsChanged.
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Timber.v("Settings change detected uri[%s]", uri);
            onSettingsChanged(uri);
        }
    }

    /**
     * Home and recent-apps reasons are passed to the overlay as home presses. The global-actions
     * reason, in system-overlay mode, hides the overlay and resumes it 5000 ms later if a view
     * still exists then. A missing reason is ignored.
     */
    class SystemDialogsRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Timber.i("SystemDialogsRecevier action: %s,reason: %s", action, reason);

                if (reason != null) {

                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        if (mOverlayView != null) {
                            mOverlayView.onHomePressed();
                        }
                        // home key pressed
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        if (mOverlayView != null) {
                            mOverlayView.onHomePressed();
                        }
                        // recent apps button pressed, after click all recent apps
                        // list is appear
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS)) {
						if (isSystemOverlay() && mOverlayView != null) {
							mOverlayView.hideOverlayView(true, true);
							mOverlayView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mOverlayView != null)
										mOverlayView.resumeOverlayView(true);
								}
							}, 1000 * 5);
						}
                        // power button pressed, when power menu dialog appears
                    }
                }
            }
        }
    }


    /**
     * Tracks whether the acdisplay screen is up and whether it appeared over a lock that had
     * already been performed.
     */
    private class AcDisplayBroadcastReceiver extends BroadcastReceiver {

        private boolean mAcDisplayShown;
        private boolean mAcDisplayShownFromLocked;

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("AcDisplay: Got an intent=" + intent.getAction());
            Object token = SCREEN_TOKEN_ACDISPLAY;
            switch (intent.getAction()) {
                case ACTION_ACDISPLAY_STATE_START:
                    Timber.i("AcDisplay is being shown.");
                    // The snapshot tells STOP whether to bring the lock back through
                    // backFromForcedHidden or to schedule a fresh lock.
                    mAcDisplayShownFromLocked = mLockPerformed;
                    mAcDisplayShown = true;
                    // Hiding without the bubble adds the acdisplay token, which must be removed
                    // before show will run again.
                    hide(token, false);
                    return;
                case ACTION_ACDISPLAY_STATE_STOP:
                    Timber.i("AcDisplay is being hidden.");
                    final boolean forceLock = mAcDisplayShownFromLocked;
                    mAcDisplayShown = false;
                    mAcDisplayShownFromLocked = false;

                    if (forceLock) backFromForcedHidden(token);
                    else if (!mScreenOn) performLockWithDelay();

                    return;
            }
        }

        public boolean isShown() {
            return mAcDisplayShown;
        }

    }

    /**
     * Matches actions by substring, with alert checks first, so any package-prefixed variant of
     * the suffixes counts.
     */
    private class AlarmAlertReceiver extends BroadcastReceiver {

        private boolean mAlarming;
        private long mAlarmingTimestamp;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Object token = SCREEN_TOKEN_ALARM;
            Timber.i("Received an action=" + action
                            + " with extras=" + intent.getExtras()
                            + " at " + new Date()
            );

            // Check out the action
            if (action.contains(Alarms.ALARM_ALERT) ||
                    action.contains(Alarms.ALARM_ALERT_FROM_ALARM)) {
                mAlarming = true;
                mAlarmingTimestamp = SystemClock.elapsedRealtime();

                // Hide the lock
                String appPackage = action
                        .startsWith(Alarms.STANDARD_ALARM_ALERT_ACTION) ?
                        null : action.replace("." + Alarms.ALARM_ALERT, "");
                hide(token, false, appPackage);
            } else if (action.contains(Alarms.ALARM_DISMISS) ||
                    action.contains(Alarms.ALARM_SNOOZE) ||
                    action.contains(Alarms.ALARM_STOP) ||
                    action.contains(Alarms.ALARM_STOPPED_IN_ALERT) ||
                    action.contains(Alarms.ALARM_PAUSE) ||
                    action.contains(Alarms.ALARM_DONE)) {
                mAlarming = false;
                backFromForcedHidden(token);
            } else if (mAlarming) {
                // We can safely assume that current
                // intent should be handled as dismiss
                // event.
                mAlarming = false;
                removeStateObj(token);
                Timber.i("Skipping the AlarmAlert receive cause we have no idea what is that.");
            }
        }

        /**
         * An alarm counts as active for at most five minutes (300000 ms) after its alert, even if
         * no end action arrives.
         */
        public boolean isAlarming() {
            long now = SystemClock.elapsedRealtime();
            boolean outdated = now - mAlarmingTimestamp > 1000 * 60 * 5;

            Timber.i("Checking if AlarmSwitch is active: alarming=" + mAlarming
                            + ", timed_out=" + outdated + ", "
            );
            return mAlarming && !outdated;
        }
    }

    /**
     * Handles the same actions as onStartCommand, plus refresh, back and home, when they are sent
     * inside this process.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Local: Got an intent=" + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_PREPARE:
                    Timber.i("Prepare news for Corgi Lock");
                    prepareNews();
                    return;
                case ACTION_SHOW:
                    onActionShow();
                    return;
                case ACTION_HIDE:
                    Timber.i("Hide Corgi Lock");
                    hide((Object) null);
                    return;
                case ACTION_HIDE_TO_BUBBLE:
                    Timber.i("Hide to Bubble Corgi Lock");
                    hide(null, true);
                    return;
                case ACTION_REFRESH_DATA:
                    Timber.i("Refresh Corgi data: callback=" + mCorgiCallback);
                    if (mCorgiCallback != null) {
                        mCorgiCallback.onRefreshData();
                    }
                    return;
                case ACTION_BACK:
                    Timber.i("OnBackPressed");
                    if (mOverlayView != null) {
                        mOverlayView.onBackPressed();
                    }
                    return;
                case ACTION_HOME:
                    Timber.i("OnHomePressed");
                    if (mOverlayView != null) {
                        mOverlayView.onHomePressed();
                    }
                    return;
					case ACTION_NEW_TASK:
						Timber.i("OnNewTask");
						onNewTask("some");
						return;
            }
        }
    }

    /**
     * Built during service construction, so its looper is the one of the thread that constructs
     * the service.
     */
    private class ConfigChangedListener extends CfgBase.UiThreadedConfigChangedListener {

        public ConfigChangedListener() {
            super(Looper.myLooper());
        }

        @Override
        public boolean onKeyCheck(@NonNull final String key) {
            // Only "keyguard_enabled" changes reach onUiThreadedConfigChanged.
            switch (key) {
                case "keyguard_enabled":
                    return true;
            }

            return false;
        }

        @Override
        public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction transaction, @NonNull CfgBase.Option option) {
            Timber.i("Received a config change: "
                            + "key=" + option.key
                            + " with value=" + option.getValue()
                            + " at " + new Date()
            );

            switch (option.key) {
                case "keyguard_enabled":
                    boolean newState = getCfg().isKeyguardEnabled();
                    // Disabling re-enables the system keyguard unless the app is a system app,
                    // unloads the views and stops the service. Enabling schedules the restart
                    // alarm instead of starting the service directly.
                    if (!newState) {
                        Timber.i("CorgiService: Cfg: Stopping the service :(");
                        if (!((Appz) Appz.getAppContext()).isSystemApp()) {
	                        // Turn on keyguard
	                        KeyguardMgr.getInstance().enable(BackupCorgiService.this);
                        }

                        performUnloadViews();
                        stopSelf();
                    } else {
                        Timber.i("CorgiService: Cfg: Starting the service...");
                        remoteStartService();
                    }
                    return;
            }



        }
    }

    /**
     * Receives the service as a parameter for each message; the callback check covers views being
     * unloaded between posting and handling.
     */
    private static class WH extends WeakHandler<BackupCorgiService> {

        public WH(@NonNull BackupCorgiService object) {
            super(object);
        }

        @Override
        protected void onHandleMassage(@NonNull BackupCorgiService object, Message msg) {
            switch (msg.what) {
                case WH_CALLBACK_PRE_SHOW:

                    if (object.mCorgiCallback != null) {
                        object.mCorgiCallback.onPreShow();
                    }
                    break;
            }
        }
    }

    /**
     * Tokens are plain strings, so equal values from any caller count as the same token in
     * mStateSet.
     */
    private static final String SCREEN_TOKEN_MAIN = "token:main_corgi";
    private static final String SCREEN_TOKEN_ACDISPLAY = "token:acdisplay";
    private static final String SCREEN_TOKEN_ALARM = "token:alarm";

    public static void startHideLockIntent(@NonNull Context context) {
        startActionLockIntent(context, BackupCorgiService.ACTION_HIDE);
    }

    public static void startShowLockIntent(@NonNull Context context) {
        startActionLockIntent(context, BackupCorgiService.ACTION_SHOW);
    }

    public static void startPrepareLockIntent(@NonNull Context context) {
        startActionLockIntent(context, BackupCorgiService.ACTION_PREPARE);
    }

    /**
     * When this code runs in the process named by corgi_process, or that name is empty, a local
     * broadcast reaches the running service. Otherwise the action goes by startService, and
     * onStartCommand handles it in the service's own process.
     */
    private static void startActionLockIntent(@NonNull Context context, String action) {
        String thisProcessName = context.getString(R.string.corgi_process);
        String processName = SystemUtils.getProcessName(context);
        Timber.d("startActionLockIntent [%s] pn[%s-%s] ", action, processName, thisProcessName);
        if (TextUtils.isEmpty(thisProcessName) || thisProcessName.equalsIgnoreCase(processName)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        } else {
            Intent intent = new Intent(context, BackupCorgiService.class);
            intent.setAction(action);
            context.startService(intent);
        }
    }

}
