/*
 * Extends ViewPager and, on attach, replaces its private scroller through reflection: an
 * instant-jump scroller while power saving, or a quintic ease-out scroller when leaving that
 * state. Touch handling swallows IllegalArgumentException and reports the event as unhandled.
 * slowScroll animates a fake drag across one page width. slowScroll cancels any running animator
 * and begins a fake drag. The shared update listener turns animated values into step-by-step
 * fakeDragBy calls, while end or cancel ends the drag and clears mAnimator.
 */
package com.elvodex.android.views.paging;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.lantaro.core.utils.power.PowerSaveDetector;

import java.lang.reflect.Field;

import timber.log.Timber;

public class ViewPager2 extends ViewPager {

    /**
     * Used until onAttachedToWindow replaces it with twice config_longAnimTime.
     */
    private static final int SLOW_SCROLL_DURATION = 2000;

    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Computes (t-1)^5+1. For t=0.5 this gives 1-0.03125=0.96875, so most of the distance
            // is covered early.
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };
    private static final Interpolator sInterpolatorAccDec = new AccelerateDecelerateInterpolator();

    private int mAnimDurationLong = SLOW_SCROLL_DURATION;
    /**
     * Starts false. If power saving is off at the first attach, the pager keeps its own scroller,
     * and the sInterpolator scroller is set only when switching back from the fake one.
     */
    private boolean mIsFakeScrollerUsed;
    private boolean mForward = true;

    private ValueAnimator mAnimator;

    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAnimDurationLong = getResources().getInteger(android.R.integer.config_longAnimTime) * 2;

        boolean powerSaving = PowerSaveDetector.isPowerSaving();
        if (mIsFakeScrollerUsed != powerSaving) {
            Scroller scroller = powerSaving ? new FakeScroller(getContext()) :
                    new Scroller(getContext(), sInterpolator);
            try {
                // If reflection fails, the flag stays unchanged, so the next attach tries again.
                Field field = ViewPager.class.getDeclaredField("mScroller");
                field.setAccessible(true);
                field.set(this, scroller);
                mIsFakeScrollerUsed = powerSaving;
            } catch (Exception e) {
                Timber.w("Failed to tweak view pager!", e);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // During a fake drag, touches are not intercepted, so the animated drag is not taken over.
        // A disabled pager handles nothing.
        if (isEnabled() && !isFakeDragging()) {
            try {
                handled = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                Timber.e(ex, "Some crash IllegalArgumentException Reason: %s", ex.getMessage());
            }
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (isEnabled()) {
            try {
                handled = super.onTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                Timber.e(ex, "Some crash IllegalArgumentException Reason: %s", ex.getMessage());
            }
        }
        return handled;
    }

    public void slowScroll(boolean forward) {
        mForward = forward;
        // stop previous animation if any
        if (mAnimator != null) {
            // Cancelling runs the shared listener, which ends the old fake drag before a new one
            // begins.
            mAnimator.cancel();
        }

        int width = getWidth();

        mAnimator = ValueAnimator.ofInt(0, width);
        mAnimator.addListener(mSlowScrollAnimatorListener);
        mAnimator.setInterpolator(sInterpolatorAccDec);
        mAnimator.addUpdateListener(mSlowScrollUpdateListener);
        mAnimator.setDuration(mAnimDurationLong);

        // fakeDragBy needs an active fake drag, so beginFakeDrag must come before the animator
        // starts.
        beginFakeDrag();
        mAnimator.start();
    }

    private final Animator.AnimatorListener mSlowScrollAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            endFakeDrag();
            mAnimator = null;
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            endFakeDrag();
            mAnimator = null;
        }
        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    private final ValueAnimator.AnimatorUpdateListener mSlowScrollUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                // This listener object is shared by every slowScroll run, so the last position is
                // reset whenever a new animator starts reporting.
                private int oldDragPosition = 0;
                private ValueAnimator lastAnimation;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The same listener serves every run, so a new animator restarts the delta
                    // from 0.
                    if (animation != lastAnimation) {
                        lastAnimation = animation;
                        oldDragPosition = 0;
                    }
                    int dragPosition = (Integer) animation.getAnimatedValue();
                    // Animated values 0, 120, 300 give steps of 120 and 180. Moving forward
                    // negates each step, and ViewPager scrolls toward the following page on
                    // negative fake-drag offsets.
                    int dragOffset = dragPosition - oldDragPosition;
                    oldDragPosition = dragPosition;

                    try {
                        fakeDragBy((mForward ? -1 : 1) * dragOffset);
                    } catch (IllegalStateException ise) {
                        Timber.w(ise, "Fake was stopped!");
                        // Cancelling also ends the fake drag through the animator listener.
                        mAnimator.cancel();
                        mAnimator = null;
                    } catch (Exception ex) {
                        Timber.w(ex, "Fake was stopped!");
                        mAnimator.cancel();
                        mAnimator = null;
                    }
                }
            };

    @Override
    public void endFakeDrag() {
        // ValueAnimator.cancel reports both cancel and end, so endFakeDrag can run a second time
        // with no drag active. The resulting IllegalStateException is ignored.
        try {
            super.endFakeDrag();
        } catch (IllegalStateException e) {
            // Ignore
        }
    }

    private static class FakeScroller extends Scroller {
        public FakeScroller(Context context) {
            super(context);
        }

        // Jumps straight to the final position by assigning `mCurrX` and `mCurrY` through reflection.
        @Override
        public boolean computeScrollOffset() {
            // Each call moves the current position straight to the final one, marks the scroll
            // finished and returns true, so the pager applies the target offset in a single frame.
            try {
                Field field = Scroller.class.getDeclaredField("mCurrX");
                field.setAccessible(true);
                field.set(this, getFinalX());
            } catch (Exception e) {
                Timber.w("Failed to modify the current `x` coordinate!", e);
            }

            try {
                Field field = Scroller.class.getDeclaredField("mCurrY");
                field.setAccessible(true);
                field.set(this, getFinalY());
            } catch (Exception e) {
                Timber.w("Failed to modify the current `y` coordinate!", e);
            }

            forceFinished(true);
            return true;
        }
    }
}
