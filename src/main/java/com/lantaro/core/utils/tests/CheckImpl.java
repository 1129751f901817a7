package com.lantaro.core.utils.tests;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import timber.log.Timber;

/**
 * Logs each failed check as an error, with the stack of the caller.
 */
class CheckImpl extends Check {

    private void check(boolean ok, @NonNull String message) {
        if (!ok) {
            Timber.e(new IllegalStateException(message), "Check failed");
        }
    }

    @Override
    public void isFalse(boolean expression) {
        isFalse(expression, "expected false");
    }

    @Override
    public void isFalse(boolean expression, @NonNull String message) {
        check(!expression, message);
    }

    @Override
    public void isTrue(boolean expression) {
        isTrue(expression, "expected true");
    }

    @Override
    public void isTrue(boolean expression, @NonNull String message) {
        check(expression, message);
    }

    @Override
    public void isTrue(int condition) {
        isTrue(condition, "expected non-zero");
    }

    @Override
    public void isTrue(int condition, @NonNull String message) {
        check(condition != 0, message);
    }

    @Override
    public void isNonNull(@NonNull Object object) {
        isNonNull(object, "expected non-null");
    }

    @Override
    public void isNonNull(@NonNull Object object, @NonNull String message) {
        check(object != null, message);
    }

    @Override
    public void isNull(@Nullable Object object) {
        isNull(object, "expected null");
    }

    @Override
    public void isNull(@Nullable Object object, @NonNull String message) {
        check(object == null, message);
    }

    @Override
    public void isInMainThread() {
        isInMainThread("expected the main thread");
    }

    @Override
    public void isInMainThread(@NonNull String message) {
        check(Looper.myLooper() == Looper.getMainLooper(), message);
    }
}
