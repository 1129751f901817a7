/*
 * Base task that sets its thread to background priority and calls doRun only while a weakly held
 * Context is still alive.
 */
package com.lantaro.core.base;

import android.content.Context;
import android.os.Process;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable implements Runnable {
    protected WeakReference<Context> contextWR;
    protected int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;

    public void setContextWR(Context cnxt) {
        this.contextWR = new WeakReference<Context>(cnxt);
    }

    public void clear() {
        if (contextWR != null) {
            contextWR.clear();
            contextWR = null;
        }
    }

    @Override public void run() {
        try {

            Process.setThreadPriority(threadPriority);
            // With no context set, or one already collected, doRun is skipped. Because clear()
            // runs afterwards, running again also skips unless setContextWR is called first.
            if(contextWR != null && contextWR.get() != null) {
                doRun();
            }

            clear();
        } catch (Exception e) {}
    }

    protected abstract void doRun();
}
