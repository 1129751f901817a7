/*
 * Generic register and unregister calls for listeners of type T, both non-null.
 */
package com.lantaro.core.interfaces;

import android.support.annotation.NonNull;

/**
 * Subscriptable interface.
 */
public interface ISubscriptable<T> {
    void registerListener(@NonNull final T listener);
    void unregisterListener(@NonNull final T listener);
}
