/*
 * A background loop that eases each item's floating position toward its real one by MOVE pixels
 * about every 16 ms, holding the algorithm's monitor for each step, until a full pass moves
 * nothing. It then waits on its own monitor until refresh wakes it; a refresh that arrives while
 * it is busy sets mPending so the next wait is skipped. finish clears mRunning, wakes the thread
 * and joins it; an easing already in progress runs to its end before the loop exits.
 */
package com.elvodex.android.views.statusbar.stack;

import android.support.annotation.NonNull;

final class UpdateThread extends Thread {

    /**
     * Pixels moved per step, e.g. 80 toward 100 goes 86, 92, 98, then snaps to 100 because 2 is
     * less than 6.
     */
    private static final int MOVE = 6;

    @NonNull
    private final Object mMonitor;
    @NonNull
    private final StackAlgorithm mStackAlgorithm;

    private volatile boolean mLocked;
    private volatile boolean mRunning;
    private boolean mPending;

    public UpdateThread(@NonNull StackAlgorithm algorithm) {
        mMonitor = new Object();
        mStackAlgorithm = algorithm;
        mRunning = true;
    }

    @Override
    public void run() {
        boolean changed;

        MAIN:
        while (mRunning) {
            do {
                changed = false;
                synchronized (mStackAlgorithm.monitor) {
                    for (StackItem item : mStackAlgorithm.items) {
                        final Position pos = item.pos;
                        final int p = pos.getPosition();
                        final int f = pos.getFloatingPosition();
                        if (p != f) {
                            changed = true;
                            // Snapping when within one step keeps the floating position from
                            // passing the target.
                            if (Math.abs(p - f) < MOVE) {
                                pos.setFloatingPosition(p);
                            } else if (p > f) {
                                pos.setFloatingPosition(f + MOVE);
                            } else {
                                pos.setFloatingPosition(f - MOVE);
                            }
                        }
                    }
                }
                try {
                    // About 60 steps a second; the sleep is outside the algorithm's monitor so
                    // other threads can take it in between.
                    Thread.sleep(16);
                } catch (InterruptedException ignored) {
                }
            } while (changed);

            synchronized (mMonitor) {
                if (mRunning) {
                    try {
                        // While this is true the thread is inside wait, since the monitor is held
                        // at every other point of this block, so refresh notifies instead of
                        // setting mPending.
                        mLocked = true;
                        // A refresh that came in during easing skips the wait so positions are
                        // checked again.
                        if (!mPending) {
                            mMonitor.wait();
                        }
                    } catch (InterruptedException ignored) {
                    } finally {
                        // Both flags are cleared on waking so an old refresh isn't counted again.
                        mLocked = false;
                        mPending = false;
                    }
                } else {
                    // Once finish has cleared mRunning, the loop ends here instead of waiting.
                    break MAIN;
                }
            }
        }
    }

    /**
     * A refresh made while the thread is still busy is remembered, so the thread checks the
     * positions again before it waits.
     */
    public void refresh() {
        synchronized (mMonitor) {
            if (mLocked) {
                mMonitor.notifyAll();
            } else {
                mPending = true;
            }
        }
    }

    public void finish() {
        synchronized (mMonitor) {
            mRunning = false;
            // wake the thread if it is idle so it can exit
            mMonitor.notifyAll();
        }
        // join is retried after each interrupt, so finish returns only after run has ended.
        for (; ; ) {
            try {
                join();
                return;
            } catch (InterruptedException ignored) {
            }
        }
    }
}
