package com.elvodex.android.logs;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree of release builds: only warnings and errors reach the Android log, and every
 * throwable logged at those levels is reported to Crashlytics as a non-fatal exception.
 */
public class ReleaseTree extends Timber.Tree {

    private static final String DEFAULT_TAG = "Corgi";

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < Log.WARN) {
            return;
        }
        // Timber sets no tag unless the caller gives one with Timber.tag().
        final String logTag = tag != null ? tag : DEFAULT_TAG;
        if (priority == Log.ASSERT) {
            Log.wtf(logTag, message);
        } else {
            Log.println(priority, logTag, message);
        }

        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
