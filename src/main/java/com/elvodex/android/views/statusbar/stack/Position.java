/*
 * Holds one stack item's positions and is shared between threads through volatile fields. The real
 * position is the value StackItem has clamped to its limits, the ghost is the raw requested value,
 * and the floating position is what is drawn and what UpdateThread steps toward the real one.
 * ghostDeltaAbove and ghostDeltaBelow add up ghost movement until StackItem clears them.
 * Registered callbacks run only when the floating position actually changes.
 */
package com.elvodex.android.views.statusbar.stack;

import android.support.annotation.NonNull;

import com.lantaro.core.interfaces.ISubscriptable;

import java.util.ArrayList;

final class Position implements ISubscriptable<Position.Callback> {
    volatile int ghostDeltaAbove;
    volatile int ghostDeltaBelow;

    private volatile int mPosition;
    private volatile int mPositionDelta;
    private volatile int mPositionFloating;
    private volatile int mPositionGhost;

    @NonNull
    private final ArrayList<Callback> mCallbacks;

    public Position() {
        mCallbacks = new ArrayList<Callback>(2);
        // Starting at Integer.MAX_VALUE makes the first setPosition report a nonzero delta for any
        // position except MAX_VALUE.
        mPosition = Integer.MAX_VALUE;
        mPositionGhost = mPosition;
        mPositionFloating = mPositionGhost;
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        synchronized (this) {
            mCallbacks.add(listener);
        }
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        synchronized (this) {
            mCallbacks.remove(listener);
        }
    }

    /**
     * Callbacks run on the thread that changed the floating position, which may be UpdateThread.
     */
    private void notifyFloatingPositionChanged() {
        for (Callback callback : mCallbacks) {
            callback.onFloatingPositionChanged();
        }
    }

    public void setPosition(int position) {
        // This delta is what StackItem.set returns as its changed flag.
        mPositionDelta = position - mPosition;
        mPosition = position;

        // A direct set jumps the drawn position too, so no easing follows it.
        setFloatingPosition(position);
    }

    public void setPositionGhost(int position) {
        // Both accumulators get the same step, e.g. a ghost moving from 100 to 130 adds 30 to
        // each, and the above and below passes each clear only their own.
        ghostDeltaBelow += position - mPositionGhost;
        ghostDeltaAbove += position - mPositionGhost;
        mPositionGhost = position;
    }

    public void resetPositionGhostDelta() {
        ghostDeltaAbove = 0;
        ghostDeltaBelow = 0;
    }

    public void setFloatingPosition(int position) {
        // Equal values skip the callbacks, so the view isn't moved again for nothing.
        if (mPositionFloating != position) {
            mPositionFloating = position;
            notifyFloatingPositionChanged();
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public int getPositionDelta() {
        return mPositionDelta;
    }

    public int getPositionGhost() {
        return mPositionGhost;
    }

    public int getFloatingPosition() {
        return mPositionFloating;
    }

    public interface Callback {
        void onFloatingPositionChanged();
    }
}
