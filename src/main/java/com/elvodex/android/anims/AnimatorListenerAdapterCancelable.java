package com.elvodex.android.anims;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that remembers whether the animation was canceled, so
 * {@link #onAnimationEnd(Animator)} (which also fires after a cancel) can tell both apart.
 * Subclasses that override {@link #onAnimationStart(Animator)} or
 * {@link #onAnimationCancel(Animator)} must call super.
 */
public class AnimatorListenerAdapterCancelable extends AnimatorListenerAdapter {

    private boolean mCanceled;

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // A started (or restarted) animation is not canceled yet.
        mCanceled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        mCanceled = true;
    }

    /**
     * @return true if the animation this listener follows was canceled since it last started.
     */
    public boolean isCanceled() {
        return mCanceled;
    }
}
