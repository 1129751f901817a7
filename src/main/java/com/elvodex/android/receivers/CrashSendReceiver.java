/*
 * Logs the exception to Crashlytics and then opens the guide overlay screen with the message under
 * "guide_overlay:message". Debug builds append the exception text after "Details:", and release
 * builds show only the message.
 */
package com.elvodex.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.lantaro.core.Binfo;
import com.lantaro.core.receivers.CrashReceiver;
import com.elvodex.android.activities.GuideOverlayActivity;

import timber.log.Timber;

public class CrashSendReceiver extends CrashReceiver {
    @Override
    public void sendCrashReport(@NonNull Context context,
            @Nullable String msg, @Nullable Throwable exception) {
        Timber.d("sendCrashReport: <%s> [%s]", msg, exception);
        Crashlytics.logException(exception);

        Intent intent = new Intent(context, GuideOverlayActivity.class);
        if(Binfo.isDebug()) {
            intent.putExtra("guide_overlay:message", msg + "\nDetails:" + exception);
        } else {
            intent.putExtra("guide_overlay:message", msg);
        }

        // NEW_TASK is required to start an activity from a context that is not itself an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
