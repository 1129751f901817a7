/* Stand-in for the CircularReveal library's ViewAnimationUtils (not on Maven Central): on API 21+
 * it wraps the platform circular reveal; below, it animates the clip circle of the view's
 * RevealFrameLayout parent (without such a parent the view is only shown or hidden at the end). */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import io.codetail.widget.RevealFrameLayout;

public class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    /**
     * Animates a circle clip of view from startRadius to endRadius around (centerX, centerY), in
     * the view's coordinates.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createNative(view, centerX, centerY, startRadius, endRadius);
        }
        return createCompat(view, centerX, centerY, startRadius, endRadius);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SupportAnimator createNative(View view, int centerX, int centerY,
                                                float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }

    private static SupportAnimator createCompat(final View view, final int centerX, final int centerY,
                                                float startRadius, final float endRadius) {
        final ViewParent parent = view.getParent();
        final RevealFrameLayout layout = parent instanceof RevealFrameLayout ?
                (RevealFrameLayout) parent : null;
        final ValueAnimator animator = ValueAnimator.ofFloat(startRadius, endRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (layout != null) {
                    layout.setReveal(view, centerX, centerY, (Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (layout != null) {
                    layout.clearReveal();
                }
            }
        });
        return new SupportAnimator(animator);
    }
}
