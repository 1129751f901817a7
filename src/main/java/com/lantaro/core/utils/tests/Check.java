/*
 * Declares assertion methods for boolean and int conditions, nullness and the calling thread, each
 * with an optional message, behind a single shared instance. getInstance builds a CheckImpl on the
 * first call and returns that same object afterwards.
 */
package com.lantaro.core.utils.tests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class Check {

    /**
     * Singleton instance
     */
    @Nullable
    private static Check sCheck;

    @NonNull
    public static Check getInstance() {
        // Created lazily without locking, so the first call should come from a single thread.
        if (sCheck == null) {
            sCheck = new CheckImpl();
        }
        return sCheck;
    }

    public abstract void isFalse(boolean expression);

    public abstract void isFalse(boolean expression, @NonNull String message);

    public abstract void isTrue(boolean expression);

    public abstract void isTrue(boolean expression, @NonNull String message);

    public abstract void isTrue(int condition);

    public abstract void isTrue(int condition, @NonNull String message);

    public abstract void isNonNull(@NonNull Object object);

    public abstract void isNonNull(@NonNull Object object, @NonNull String message);

    public abstract void isNull(@Nullable Object object);

    public abstract void isNull(@Nullable Object object, @NonNull String message);

    public abstract void isInMainThread();

    public abstract void isInMainThread(@NonNull String message);
}
