package com.elvodex.android.utils.toasts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.corgi.ILToastHost;

import timber.log.Timber;

/**
 * Shows toasts inside the lock overlay when it has a toast host, and as system toasts otherwise
 * (a system toast may be hidden below the overlay window). Calls from other threads are moved to
 * the main thread.
 */
public class ToastHelper {

    /** Display time of a short message, in ms. */
    private static final int DURATION_SHORT = 2000;

    private ToastHelper() {
    }

    /**
     * Shows a short text message through the overlay's toast host, if one is registered.
     */
    public static void show(@NonNull Context context, @Nullable CharSequence text) {
        final Context appContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(Toast.makeText(appContext, text, Toast.LENGTH_SHORT), DURATION_SHORT);
            }
        });
    }

    /**
     * Shows the toast through the toast host of the registered overlay.
     */
    public static void show(@NonNull Toast toast, int duration) {
        show(Presenter.getInstance().getProvider().getLToastHost(), toast, duration);
    }

    /**
     * Shows the toast in the given host for duration ms; without a host it is shown as a system
     * toast.
     */
    public static void show(@Nullable final ILToastHost host, @NonNull final Toast toast, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.show(toast, duration);
                } else {
                    Timber.d("ToastHelper: no toast host, showing a system toast");
                    toast.show();
                }
            }
        });
    }

    private static void runOnMain(@NonNull Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
