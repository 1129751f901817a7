/*
 * Keeps one process-wide holder that remembers the current SwipeBase only through a weak
 * reference, so the holder never keeps that object alive by itself. getSwipeBase returns null once
 * it has been cleared or collected.
 */
package com.elvodex.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvodex.android.activity.SwipeBase;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class Presenter {

    private Reference<SwipeBase> mSwipeBaseRef;

    private static Presenter sPresenter;

    private Presenter() {
    }

    public static synchronized @NonNull Presenter getInstance() {
        if (sPresenter == null) {
            sPresenter = new Presenter();
        }
        return sPresenter;
    }

    public void setSwipeBase(@Nullable SwipeBase swipeBase) {

        // Passing null drops the reference entirely instead of wrapping null.
        mSwipeBaseRef = swipeBase == null ? null : new WeakReference<>(swipeBase);
    }

    public @Nullable SwipeBase getSwipeBase() {
        return mSwipeBaseRef == null ? null : mSwipeBaseRef.get();
    }
}
