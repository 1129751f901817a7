package com.lantaro.core.utils;

import android.support.annotation.NonNull;

/**
 * Two states, running or stopped; the callback hears each switch once.
 */
public class Atomic {

    public interface Callback {
        void onStart(Object... args);

        void onStop(Object... args);
    }

    @NonNull
    private final Callback mCallback;
    private boolean mRunning;

    public Atomic(@NonNull Callback callback) {
        mCallback = callback;
    }

    public void react(boolean start, Object... args) {
        if (start) {
            start(args);
        } else {
            stop(args);
        }
    }

    public void start(Object... args) {
        if (!mRunning) {
            mRunning = true;
            mCallback.onStart(args);
        }
    }

    public void stop(Object... args) {
        if (mRunning) {
            mRunning = false;
            mCallback.onStop(args);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }
}
