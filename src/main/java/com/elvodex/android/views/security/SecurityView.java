/*
 * Base FrameLayout for identity checks, driven by one unlock progress value. Two float properties
 * forward ObjectAnimator values into performUnlockAnimation, used to show (toward 1) and hide back
 * (toward 0), and into performUnlockPostAnimation, used to hide forward after success. Both hooks
 * set alpha and switch visibility through performShowOrHide, which subclasses extend. An identify
 * request stores a one-shot callback and animates in. A touch down in independent mode, reset or
 * cancelConfirmation ends the request with onIdentityDisconfirmed. The latest animator is kept in
 * mAnimator so cancelAnimation can stop it.
 */
package com.elvodex.android.views.security;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.tests.Check;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.IUnlockAnimation;

import timber.log.Timber;

public class SecurityView extends FrameLayout implements IUnlockAnimation {
    /**
     * Read-write property for unlock animation.
     */
    @NonNull
    private final Property<SecurityView, Float> mUnlockProperty = new FloatProperty<SecurityView>("no-one-cares") {
        private float mValue;

        @Override
        public void setValue(SecurityView sv, float value) {
            mValue = value;

            performUnlockAnimation(value);
        }

        @Override
        public Float get(SecurityView sv) {
            return mValue;
        }
    };
    /**
     * Read-write property for special post-unlock animation.
     */
    @NonNull
    private final Property<SecurityView, Float> mUnlockPostProperty = new FloatProperty<SecurityView>("no-one-cares") {
        private float mValue;

        @Override
        public void setValue(SecurityView sv, float value) {
            mValue = value;

            performUnlockPostAnimation(value);
        }

        @Override
        public Float get(SecurityView sv) {
            return mValue;
        }
    };
    /**
     * Global animator.
     */
    @Nullable
    protected Animator mAnimator;
    /**
     * Flag for this view is linked with corgi or not.
     */
    protected boolean mIndependent;
    /**
     * Value of animation process.
     */
    private float mUnlockAnimationProgress;
    /**
     * Lets init run its body only once per instance.
     */
    private boolean mInitialized;
    /**
     * How much y-view offset must be at unlock animation start.
     */
    protected float mAnimOffsetY;
    /**
     * Identity callback for confirmation.
     */
    @Nullable
    protected ICorgi.IdentifyCallback mCallback;

    public SecurityView(Context context) {
        super(context);
        init();
    }

    public SecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SecurityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SecurityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (!mInitialized) {
            mInitialized = true;
            // Vertical offset in pixels used by subclasses at the start and end of the animations.
            mAnimOffsetY = getResources().getDimension(R.dimen.corgi_security_anim_offset_y);
        }
    }

    /**
     * Tells the pending callback the request failed and drops it; with no pending callback it does
     * nothing, so repeated calls report once.
     */
    public void cancelConfirmation() {
        if (mCallback != null) {
            mCallback.onIdentityDisconfirmed();
            mCallback = null;
        }
    }

    public void setIndependent(boolean independent) {
        mIndependent = independent;

        // Leaving independent mode stops a running show or hide animation.
        if (!mIndependent) {
            cancelAnimation();
        }
    }

    public void setCallback(@Nullable ICorgi.IdentifyCallback callback) {
        mCallback = callback;
    }

    /**
     * With cloak true the current appearance is kept; otherwise progress 0 sets alpha 0 and hides
     * the view.
     */
    public void reset(boolean cloak) {
        cancelAnimation();
        cancelConfirmation();

        if (!cloak) {
            performUnlockAnimation(0f);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When not independent, the case falls through to default and the touch goes to
                // FrameLayout.
                if (mIndependent) {
                    cancelConfirmation();

                    startHideBackAnimation();
                    return true;
                }
            default:
                return super.onTouchEvent(event);
        }
    }

    public void onIdentifyRequested(@NonNull ICorgi.IdentifyCallback callback) {
        Timber.d("Security view: identity requested.");

        // Replaces any earlier callback without disconfirming it.
        mCallback = callback;

        startShowAnimation();

        Check.getInstance().isTrue(mIndependent);
    }

    @Override
    public void performUnlockPreAnimation(float progress) {
        // reset saved animation progress
        mUnlockAnimationProgress = 0f;
    }

    @Override
    public void performUnlockAnimation(float progress) {
        // E.g. progress 0.0005 counts as hidden and 0.001 as shown; performShowOrHide runs only
        // when this differs from the current visibility.
        boolean shown = progress >= 0.001f;
        if (shown != (getVisibility() == VISIBLE)) {
            performShowOrHide(shown);
        }

        // save animation value for later, to approach to actual value smoothly
        mUnlockAnimationProgress = progress;

        // Alpha reaches full at half progress: 0.25 gives 0.5, and 0.5 or more gives 1.
        setAlpha(Math.min(progress, 0.5f) * 2.0f);
    }

    @Override
    public void performUnlockPostAnimation(float progress) {
        // The view stays visible until progress passes 0.999 and is gone at 1.
        boolean shown = progress <= 0.999f;
        if (shown != (getVisibility() == VISIBLE)) {
            performShowOrHide(shown);
        }

        // Saved as fully shown so a later back or show animation starts from 1, unless
        // performUnlockPreAnimation resets it.
        mUnlockAnimationProgress = 1.0f;

        // Fades from 1 at progress 0 to 0 at progress 1.
        setAlpha(1.0f - progress);
    }

    protected void performShowOrHide(boolean shown) {
        setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Cancel current show/hide animation.
     */
    private void cancelAnimation() {
        if (mAnimator != null) {
            // A cancelled Animator still reports onAnimationEnd, so the listeners below snap the
            // view to the animation's final state.
            mAnimator.cancel();
        }
    }

    /**
     * This method starts animation after user has successfully identified.
     */
    protected void startHideForwardAnimation() {
        if (!ViewUtils.isAnimatable(this)) {
            // Without animation the view jumps straight to the hidden end state.
            performUnlockPostAnimation(1.0f);
        } else {
            mAnimator = ObjectAnimator.ofFloat(this, mUnlockPostProperty, 0f, 1f);
            mAnimator.setInterpolator(new AccelerateInterpolator());

            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reapplies the end value, also when the animation is cancelled.
                    performUnlockPostAnimation(1.0f);
                }
            });

            mAnimator.setDuration(300L);
            mAnimator.start();
        }
    }

    /**
     * This method starts animation after user pressed on this view while it was visible.
     */
    protected void startHideBackAnimation() {
        if (!ViewUtils.isAnimatable(this)) {
            performUnlockAnimation(0f);
        } else {
            // Starts from the saved progress, so a reversal during showing continues from there,
            // e.g. from 0.6 down to 0.
            mAnimator = ObjectAnimator.ofFloat(this, mUnlockProperty, mUnlockAnimationProgress, 0f);
            mAnimator.setInterpolator(new AccelerateInterpolator());

            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    performUnlockAnimation(0f);
                }
            });

            mAnimator.setDuration(300L);
            mAnimator.start();
        }
    }

    /**
     * This method starts show-up animation when security view becomes visible.
     */
    protected void startShowAnimation() {
        // Unlike the hide methods, this checks power saving rather than ViewUtils.isAnimatable.
        final boolean isPowerSave = PowerSaveDetector.isPowerSaving();
        if (isPowerSave) {
            performUnlockAnimation(1.0f);
        } else {
            // Starts from the saved progress, so showing after a partial hide-back resumes rather
            // than restarting at 0.
            mAnimator = ObjectAnimator.ofFloat(this, mUnlockProperty, mUnlockAnimationProgress, 1f);
            mAnimator.setInterpolator(new DecelerateInterpolator());

            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    performUnlockAnimation(1.0f);
                }
            });

            mAnimator.setDuration(300L);
            mAnimator.start();
        }
    }
}
