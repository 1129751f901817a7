package com.lantaro.core.utils.animation;

import android.animation.Animator;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
public class AnimatorUtils {
    /**
     * If object not null invokes {@link Animator#cancel()} method
     *
     * @param animator Animator
     */
    public static void cancel(@Nullable final Animator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }
}
