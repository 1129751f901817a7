package com.elvodex.old;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;

/**
 * Fades of views used by the search box: fade in, fade out and a cross fade of two views.
 */
public class AnimUtils {

    private AnimUtils() {
    }

    /**
     * Fades fadeIn in and fadeOut out at the same time; fadeOut ends GONE.
     */
    public static void crossFadeViews(View fadeIn, View fadeOut, int duration) {
        fadeIn(fadeIn, duration);
        fadeOut(fadeOut, duration, null);
    }

    /**
     * Shows the view and fades it from its current alpha (0 if it was hidden) to fully opaque.
     */
    public static void fadeIn(final View view, int duration) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade in leaves the view fully shown, not half faded.
                        view.setAlpha(1f);
                    }
                });
    }

    /**
     * Fades the view out and then makes it GONE; the callback hears of the end or of a cancel.
     */
    public static void fadeOut(final View view, int duration, final AnimationCallback callback) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapterCancelable() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        if (callback != null) {
                            callback.onAnimationCancel();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end also follows a cancel; the view is hidden only after a full fade.
                        if (isCanceled()) {
                            return;
                        }
                        view.setVisibility(View.GONE);
                        view.setAlpha(1f);
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                    }
                });
    }

    /**
     * Told when a fade ends or is cancelled; both do nothing unless overridden.
     */
    public static class AnimationCallback {
        public void onAnimationEnd() {
        }

        public void onAnimationCancel() {
        }
    }
}
