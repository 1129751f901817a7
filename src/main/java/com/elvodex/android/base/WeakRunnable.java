/*
 * Runnable base class that holds its Context only weakly and runs the subclass's doRun on a
 * background-priority thread, but only while that context is still reachable. After running, it
 * drops the reference, so later runs skip doRun unless setContextWR is called again.
 */
package com.elvodex.android.base;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable implements Runnable {
    protected WeakReference<Context> contextWR;
    protected int threadPriority = android.os.Process.THREAD_PRIORITY_BACKGROUND;

    public void setContextWR(Context context) {
        this.contextWR = new WeakReference<>(context);
    }

    public void clear() {
        if(contextWR != null) {
            contextWR.clear();
            contextWR = null;
        }
    }

    /**
     * The thread priority is set before the context check, so it changes even when doRun is
     * skipped.
     */
    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(threadPriority);
            if (contextWR != null && contextWR.get() != null) {
                doRun();
            }
            clear();
        }catch (Exception e) {

        }
    }

    protected abstract void doRun();

}
