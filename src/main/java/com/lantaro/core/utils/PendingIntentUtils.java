package com.lantaro.core.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.utils.tests.Check;

import java.lang.reflect.Method;

import timber.log.Timber;

@SuppressWarnings({"unused", "TryFinallyCanBeTryWithResources"})
public class PendingIntentUtils {

    public static boolean sendPendingIntent(@Nullable PendingIntent pi) {
        return sendPendingIntent(pi, null, null, 0);
    }

    // Sends the pending intent and reports whether it was delivered. A null pending intent or a
    // canceled one returns false; the cancellation is logged, not rethrown.
    public static boolean sendPendingIntent(
            @Nullable PendingIntent pi,
            Context context,
            Intent intent,
            int requestCode) {
        if (pi != null) {
            try {
                // Filling in an intent needs a context, so an intent passed without a context
                // trips this check before the send.
                Check.getInstance().isTrue(context != null || intent == null);
                pi.send(context, requestCode, intent);
                return true;
            } catch (PendingIntent.CanceledException e) {
                Timber.e(e, "Pending Intent was canceled");
            }
        }

        return false;
    }

    /**
     * Returns true if given {@code pendingIntent} is intent to run {@code Activity}.
     * <p/>
     * Calls the hidden {@code PendingIntent.isActivity()} method via Java Reflection.
     * If the call fails, {@code true} is returned.
     *
     * @param pi pending intent
     * @return is given {@code pendingIntent} is intent to run {@code Activity}
     */
    public static boolean isActivity(@NonNull PendingIntent pi) {
        boolean isActivity;
        try {
            // isActivity is looked up by name at runtime because it is not public API. Any failure
            // lands in the catch below.
            Method method = PendingIntent.class.getDeclaredMethod("isActivity");
            method.setAccessible(true);
            isActivity = (Boolean) method.invoke(pi);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to true, so callers treat an unknown pending intent as one that starts an
            // Activity.
            isActivity = true;
        }

        return isActivity;
    }
}
