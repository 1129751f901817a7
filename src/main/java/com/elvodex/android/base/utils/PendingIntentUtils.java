/*
 * Wraps PendingIntent.send so callers get a success flag instead of handling cancellation
 * themselves.
 */
package com.elvodex.android.base.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PendingIntentUtils {
    /**
     * @return true if {@code contentIntent} was sent successfully.
     */
    public static boolean sendPendingIntent(@Nullable PendingIntent contentIntent) {
        // A null argument and a CanceledException, thrown when the PendingIntent was cancelled,
        // both give false.
        if(contentIntent != null) {
            try {
                contentIntent.send();
                return true;
            } catch (PendingIntent.CanceledException e) { }
        }
        return false;
    }

    /**
     * @return true if {@code pi} was sent successfully.
     */
    public static boolean sendPendingIntent(@Nullable PendingIntent pi, @NonNull Context context,
            @Nullable Intent intent) {
        if(pi != null) {
            try {
                // Sends result code 0, with intent supplying fill-in data for the PendingIntent's
                // own intent.
                pi.send(context, 0, intent);
                return true;
            } catch (PendingIntent.CanceledException e) { }
        }
        return false;
    }
}
