// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android, not on Maven Central).
// A plain local stand-in: logged exceptions go to the Android log only; no report is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /**
     * Logs a caught (non-fatal) exception. A null throwable is ignored.
     */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with a null throwable");
            return;
        }
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
