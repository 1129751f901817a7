package com.elvodex.android.utils.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lantaro.core.utils.animation.AnimUtils;
import com.lantaro.core.utils.animation.AnimatorUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;

/**
 * Expands and collapses a view by animating its layout height. Subclasses change the content in
 * {@link #onExpand(boolean)} / {@link #onCollapse(boolean)}; the height the view takes after that
 * change is the animation target. The expander is the listener of its own animator, so subclasses
 * may override the animator callbacks (calling super keeps the cancel flag and the final height
 * right).
 */
public class ViewExpander extends AnimatorListenerAdapterCancelable {

    private static final long RESIZE_DURATION = 250;

    /**
     * Layout height of a view; reading it gives the current laid out height.
     */
    public static final Property<View, Integer> RESIZE_PROPERTY =
            new Property<View, Integer>(Integer.class, "resize") {
                @Override
                public void set(View view, Integer value) {
                    final ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        lp.height = value;
                        view.setLayoutParams(lp);
                    }
                }

                @Override
                public Integer get(View view) {
                    return view.getHeight();
                }
            };

    @NonNull
    private final View mView;
    private boolean mExpanded;
    private Animator mAnimator;
    /**
     * Layout height the view had right after onExpand/onCollapse, restored when the animation ends.
     */
    private int mTargetLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ViewExpander(@NonNull View view) {
        this(view, false);
    }

    /**
     * @param expanded the state the view starts in
     */
    public ViewExpander(@NonNull View view, boolean expanded) {
        mView = view;
        mExpanded = expanded;
    }

    @NonNull
    public View getView() {
        return mView;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand(boolean animate) {
        if (!mExpanded) {
            mExpanded = true;
            performResize(animate);
        }
    }

    public void collapse(boolean animate) {
        if (mExpanded) {
            mExpanded = false;
            performResize(animate);
        }
    }

    /**
     * Changes the content to its expanded look; the view's height afterwards is the target.
     */
    protected void onExpand(boolean animate) {
    }

    /**
     * Changes the content to its collapsed look; the view's height afterwards is the target.
     */
    protected void onCollapse(boolean animate) {
    }

    private void performResize(boolean animate) {
        if (mAnimator != null) {
            // A resize cut short leaves its in-between fixed height: the height the content asked
            // for comes back before the new target is read.
            AnimatorUtils.cancel(mAnimator);
            RESIZE_PROPERTY.set(mView, mTargetLayoutHeight);
        }
        mAnimator = null;

        animate &= ViewUtils.isAnimatable(mView);
        final int from = mView.getHeight();

        if (mExpanded) {
            onExpand(animate);
        } else {
            onCollapse(animate);
        }

        if (!animate) {
            mView.requestLayout();
            return;
        }

        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        mTargetLayoutHeight = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        final int to = mTargetLayoutHeight >= 0 ? mTargetLayoutHeight : ViewUtils.measureHeight(mView);

        mAnimator = newResizeAnimator(mView, from, to, AnimUtils.debbugable(RESIZE_DURATION));
        mAnimator.addListener(this);
        mAnimator.start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (mAnimator == animation) {
            mAnimator = null;
        }
        if (!isCanceled()) {
            // Back to the layout height the content asked for (wrap content usually), so later
            // content changes are not clipped by the animated fixed height.
            RESIZE_PROPERTY.set(mView, mTargetLayoutHeight);
        }
    }

    /**
     * Animator that moves the layout height of the view from one value to another.
     */
    @NonNull
    public static Animator newResizeAnimator(@NonNull View view, int from, int to, long duration) {
        final Animator animator = ObjectAnimator.ofInt(view, RESIZE_PROPERTY, from, to);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        return animator;
    }
}
