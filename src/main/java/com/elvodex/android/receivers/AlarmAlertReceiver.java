/*
 * Pauses and resumes the lock that SwipeService holds, driven by alarm broadcasts from the stock
 * clock and from a fixed list of other clock apps. getFilter builds the actions to register: the
 * four stock deskclock actions, plus the alert, dismiss, snooze and done suffixes on every package
 * in sAlarms. onReceive matches an action by substring. An alert pauses the lock, and any dismiss,
 * snooze or done resumes it. The service is held only weakly, and after destroy the receiver only
 * logs.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.service.SwipeService;

import java.lang.ref.WeakReference;
import java.util.Date;

public class AlarmAlertReceiver extends BroadcastReceiver {

    private String tag = AlarmAlertReceiver.class.getSimpleName();

    public static final String ALARM_ALERT = "ALARM_ALERT";
    public static final String ALARM_DISMISS = "ALARM_DISMISS";
    public static final String ALARM_SNOOZE = "ALARM_SNOOZE";
    public static final String ALARM_DONE = "ALARM_DONE";

    public static final String STANDARD_ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
    public static final String STANDARD_ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
    public static final String STANDARD_ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";
    public static final String STANDARD_ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";
    public static final String STANDARD_ALARM_PACKAGE = "com.android.deskclock";

    public static final String STANDARD_OLD_ALARM_PACKAGE = "com.android.alarmclock";
    public static final String SAMSUNG_ALARM_PACKAGE = "com.samsung.sec.android.clockpackage.alarm";
    public static final String SAMSUNG2_ALARM_PACKAGE = "com.sec.android.app.clockpackage.alarm";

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

    /**
     * Package prefixes that getFilter turns into action names by appending a dot and a suffix; its
     * first entry equals STANDARD_ALARM_PACKAGE, so the loop produces the same four strings as the
     * explicit stock adds.
     */
    public static final String[] sAlarms =
            {STANDARD_ALARM_PACKAGE, STANDARD_OLD_ALARM_PACKAGE, SAMSUNG_ALARM_PACKAGE, SAMSUNG2_ALARM_PACKAGE,
                    HTC_ALARM_ALERT_PACKAGE, HTC_ONE_ALARM_ALERT_PACKAGE,
                    SONY_ALARM_PACKAGE, ZTE_ALARM_PACKAGE, MOTO_ALARM_PACKAGE,
                    LG_ALARM_PACKAGE, GENTLE_ALARM_PACKAGE,
                    SLEEPASDROID_ALARM_PACKAGE, ALARMDROID_ALARM_PACKAGE, TIMELY_ALARM_PACKAGE};

    /**
     * Weak, so registering this receiver does not keep the service reachable; destroy sets it to
     * null.
     */
    WeakReference<SwipeService> swipeService;

    public AlarmAlertReceiver(SwipeService s){
        this.swipeService = new WeakReference<>(s);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        VLog.i(tag, "AlarmAlertReceiver:" + action + "-" + intent.getExtras() + "-" + (new Date()));
        // The alert check comes first, so an action containing both an alert and a resume keyword
        // would pause the lock.
        if (action.contains(ALARM_ALERT)) {
            VLog.i(tag, "AlarmAlertReceiver: pause: " + ALARM_ALERT);
            // After destroy, or once the service has been collected, the broadcast is only logged.
            if(swipeService!=null && swipeService.get()!=null){
                // A stock deskclock alert pauses without naming a source app.
                if(action.startsWith(STANDARD_ALARM_ALERT_ACTION)){
                    swipeService.get().pauseLock(true);
                }else {
                    // Stripping the suffix leaves the sending package, for example
                    // "ch.bitspin.timely.ALARM_ALERT" becomes "ch.bitspin.timely", which is passed
                    // along with the pause.
                    String alarm = action.replace(".ALARM_ALERT", "");
                    swipeService.get().pauseLock(true, alarm);
                }
            }
        } else if (action.contains(ALARM_DISMISS) || action.contains(ALARM_SNOOZE)
                || action.contains(ALARM_DONE)) {
            // Dismiss, snooze and done all resume the lock the same way, whichever clock app sent
            // them.
            VLog.i(tag, "AlarmAlertReceiver: resume:" + action);
            if(swipeService!=null && swipeService.get()!=null){
                swipeService.get().pauseLock(false);
            }
        }else {
            VLog.i(tag, "AlarmAlertReceiver: ???:" + action);
        }

    }

    /**
     * With 14 packages in sAlarms, the filter gets 4 + 14 × 4 = 60 addAction calls; any new clock
     * package must be added to sAlarms to be heard.
     */
    public IntentFilter getFilter(){
        IntentFilter f = new IntentFilter();
        f.addAction(STANDARD_ALARM_ALERT_ACTION);
        f.addAction(STANDARD_ALARM_DISMISS_ACTION);
        f.addAction(STANDARD_ALARM_SNOOZE_ACTION);
        f.addAction(STANDARD_ALARM_DONE_ACTION);
        for (String alarm : sAlarms) {
            f.addAction(alarm + "." + ALARM_ALERT);
            f.addAction(alarm + "." + ALARM_DISMISS);
            f.addAction(alarm + "." + ALARM_SNOOZE);
            f.addAction(alarm + "." + ALARM_DONE);
        }
        return f;
    }

    /**
     * Clears the reference so later broadcasts cannot reach the service; unregistering the
     * receiver is left to the caller.
     */
    public void destroy() {
        if (swipeService != null) {
            swipeService.clear();
            swipeService = null;
        }
    }
}
