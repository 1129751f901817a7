/*
 * Carries crash reports through a broadcast. sendBroadcast packs an optional message and throwable
 * into an intent, and onReceive unpacks them and passes them to the subclass's sendCrashReport.
 * Both sides catch and log any Exception, so a failure while reporting is logged rather than
 * thrown to the caller.
 */
package com.lantaro.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import timber.log.Timber;

public abstract class CrashReceiver extends BroadcastReceiver {
    private static final String ACTION_CRASH = "com.lantaro.corgi.UNCAUGHT_CRASH";
    private final static String EXTRA_MSG = "msg";
    private final static String EXTRA_EXCEPTION = "ex";


    public static void sendBroadcast(@NonNull Context context, @Nullable String msg, @Nullable Throwable exception) {
        try {
            Intent crashIntent = new Intent(ACTION_CRASH);
            // Setting the package limits delivery to receivers in this application.
            crashIntent.setPackage(context.getPackageName());
            Bundle extras = new Bundle();
            extras.putString(EXTRA_MSG, msg);
            // The throwable travels as a Serializable extra. If it cannot be written, the catch
            // below logs the failure.
            extras.putSerializable(EXTRA_EXCEPTION, exception);
            crashIntent.putExtras(extras);

            context.sendBroadcast(crashIntent);
        } catch (Exception e) {
            Timber.e(e, "CrashReceiver can not send Broadcast");
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra(EXTRA_MSG);
            // If the extra is missing, ex is null, which matches the @Nullable contract of
            // sendCrashReport.
            Throwable ex = (Throwable) intent.getSerializableExtra(EXTRA_EXCEPTION);

            Timber.d("onReceive crash: msg[%s], ex[%s]", msg, ex);

            sendCrashReport(context, msg, ex);
        } catch (Exception e) {
            Timber.e(e, "CrashReceiver can not send Report");
        }
    }

    public abstract void sendCrashReport(@NonNull Context context, @Nullable String msg, @Nullable Throwable ex);
}
