/*
 * Handles boot broadcasts. When the keyguard setting is on, it starts the corgi service and then
 * opens either the lock screen or the hello screen. Any other action throws IllegalStateException,
 * so the receiver must be registered only for the two boot actions.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.perf.PerfMeasure;
import com.elvodex.android.App;
import com.elvodex.android.activities.HelloActivity;
import com.elvodex.android.services.CorgiService;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        final PerfMeasure perfMeasure = new PerfMeasure("BootReceiver", 100).start();

        Timber.i("BootReceiver:" + action);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            // This quick-boot action takes exactly the same path as the standard boot-completed
            // action.
            case "android.intent.action.QUICKBOOT_POWERON":
                if(Cfg.getInstance().isKeyguardEnabled()) {
                    Timber.i("BootReceiver: Starting corgi service.");
                    final Intent i = new Intent(context, CorgiService.class);
                    context.startService(i);
                    // The first screen is opened only after the service start has been requested.
                    showLockOnStart(context);
                    perfMeasure.stop();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Chooses the first screen after boot. A nonzero raw keyguard mode starts the lock screen
     * through App, and mode 0 opens HelloActivity in a new task. The new task is needed because a
     * receiver's context is not an activity.
     */
    public void showLockOnStart(Context context) {
        final int mode = Cfg.getInstance().getKeyguardModeRaw();
        if (0 != mode) {
            App.startShowLockIntent(context);
        } else {
            context.startActivity(new Intent(context, HelloActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
