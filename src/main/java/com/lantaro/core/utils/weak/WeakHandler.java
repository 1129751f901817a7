package com.lantaro.core.utils.weak;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * A main-thread handler that holds its owner weakly, so queued messages do not keep the owner
 * alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakHandler<T> extends Handler {

    @NonNull
    private final WeakReference<T> mRef;

    public WeakHandler(@NonNull T object) {
        super(Looper.getMainLooper());
        mRef = new WeakReference<>(object);
    }

    @Override
    public final void handleMessage(Message msg) {
        final T object = mRef.get();
        if (object == null) {
            Timber.w("WeakHandler: owner is gone, message %d dropped", msg.what);
            return;
        }
        onHandleMassage(object, msg);
    }

    /**
     * Handles a message while the owner is still reachable.
     */
    protected abstract void onHandleMassage(@NonNull T object, Message msg);
}
