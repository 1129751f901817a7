/*
 * Slides the child view of a CoordinatorLayout out of view below when vertical nested scrolling
 * builds up a positive dy past a pixel threshold, and slides it back when the scrolling reverses
 * by the same amount. Each dy is added to a running total, which is measured against an anchor.
 * The anchor is reset when a scroll starts and each time the threshold is crossed. A crossing
 * toggles both the footer and the immersive mode of the StatusBarManager. Show and hide each
 * cancel the running animation, with its listener cleared, before starting their own.
 */
package com.elvodex.android.views.scroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.corgi.StatusBarManager;

/**
 * Прячет footer
 */
public class QuickReturnFooterBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Shared by the show and hide animations of every instance.
     */
    @NonNull
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    /**
     * Target state, set before any animation starts, so update compares against the requested
     * direction rather than the current translation.
     */
    private boolean mShown = true;
    /**
     * Running sum of every dy received; it is never reset.
     */
    private int mY;
    /**
     * Value of mY at the last scroll start or the last threshold crossing.
     */
    private int mAnchorY;
    /**
     * Distance in pixels that mY must move away from the anchor before the footer toggles.
     */
    private int mSlop;

    public QuickReturnFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = context.getResources().getDimensionPixelSize(R.dimen.corgi_feed_immersive_scroll_delta);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull View child,
                                       @NonNull View directTargetChild,
                                       View target,
                                       int nestedScrollAxes) {
        // Re-anchoring here keeps distance from an earlier gesture from counting toward this one.
        mAnchorY = mY;
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                  @NonNull View child,
                                  @NonNull View target,
                                  int dx, int dy,
                                  int[] consumed) {
        // Nothing is written to consumed, so the scrolling target still receives the full dy.
        mY += dy;

        final int delta = mY - mAnchorY;

        // Strictly greater, so a delta equal to mSlop does nothing; e.g. mSlop 20, anchor 100, dy
        // steps of 8 give mY 108, 116, 124, and only at 124 (delta 24) does the anchor move and
        // the footer hide.
        if (Math.abs(delta) > mSlop) {
            mAnchorY = mY;
            final boolean isScrollUp = (delta > 0);
            update(child, isScrollUp);
            // Called on every crossing, even when update leaves the footer as it is.
            StatusBarManager.getInstance().setImmersive(isScrollUp);
        }
    }

    /**
     * Acts only on a change: hides when shown and sayGoodbye is true, and shows when hidden and it
     * is false, so repeated crossings in one direction do nothing.
     */
    private void update(@NonNull View child, boolean sayGoodbye) {
        if (mShown == sayGoodbye) {
            if (sayGoodbye) {
                hide(child);
            } else {
                show(child);
            }
        }
    }

    private void hide(View child) {
        mShown = false;

        cancelAnimation(child.animate());

        if (ViewUtils.isNotAnimatable(child)) {
            // Without animation the view is only moved by its height; its visibility stays as it
            // was.
            child.setTranslationY(child.getHeight());
        } else {
            final ViewPropertyAnimator animator = child.animate()
                    .translationY(child.getHeight())
                    .setInterpolator(INTERPOLATOR)
                    .setDuration(200);

            // A cancel that does not come through cancelAnimation reverses the hide by calling
            // show.
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    child.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    show(child);
                }
            });

            animator.start();
        }
    }

    /**
     * The listener is removed before cancel so that the cancel callback of the running animation,
     * which would call the opposite method, does not fire.
     */
    private void cancelAnimation(ViewPropertyAnimator animator) {
        animator.setListener(null);
        animator.cancel();
    }

    private void show(View child) {
        mShown = true;

        cancelAnimation(child.animate());

        if (ViewUtils.isNotAnimatable(child)) {
            // As in hide, a non-animatable view only jumps back and keeps its visibility.
            child.setTranslationY(0);
        } else {
            ViewPropertyAnimator animator = child.animate()
                    .translationY(0)
                    .setInterpolator(INTERPOLATOR)
                    .setDuration(200);

            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible as soon as the slide starts, undoing the GONE set at the end of
                    // a hide.
                    child.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // An outside cancel returns the view to the hidden state.
                    hide(child);
                }
            });

            animator.start();
        }
    }
}
