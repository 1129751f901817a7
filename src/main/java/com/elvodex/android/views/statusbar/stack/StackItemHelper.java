/*
 * Shows and hides a stack item's view through ViewExpander while keeping the StackAlgorithm's
 * visibility of the item in step. show and hide reach the superclass's expand and collapse, and
 * the public expand and collapse throw, so callers go through show and hide. An expand marks the
 * item visible before the view grows to wrap content; a collapse shrinks the view to the divider
 * offset and marks the item invisible at once, or when the animation ends if it is animated.
 * setAlgorithm must be called before any of this; StackItem.getHelper does so.
 */
package com.elvodex.android.views.statusbar.stack;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.utils.views.ViewExpander;

import timber.log.Timber;

public class StackItemHelper extends ViewExpander {

    private StackAlgorithm mAlgorithm;
    private StackItem mStackItem;

    public StackItemHelper(@NonNull StackItem item) {
        super(item.getView(), true);
        mStackItem = item;
    }

    public void setAlgorithm(@NonNull StackAlgorithm algorithm) {
        mAlgorithm = algorithm;
    }

    public void show(boolean animate) {
        Timber.d("Showing the item.");
        // super is called directly because this class's own expand throws.
        super.expand(animate);
    }

    public void hide(boolean animate) {
        Timber.d("Hiding the item.");
        super.collapse(animate);
    }

    @Override
    protected void onExpand(boolean animate) {
        mAlgorithm.setItemVisible(mStackItem, true);
        ViewUtils.setHeight(getView(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCollapse(boolean animate) {
        // A negative divider offset gives a height of 0.
        ViewUtils.setHeight(getView(), Math.max(0, mAlgorithm.getItemsOffsetDividers()));

        if (!animate) {
            // no animation for collapse - turn off now
            mAlgorithm.setItemVisible(mStackItem, false);
        }
    }

    @Override
    public void expand(boolean animate) {
        throw new RuntimeException();
    }

    @Override
    public void collapse(boolean animate) {
        throw new RuntimeException();
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (isExpanded()) {
            // turn off collapsing view bindings
            ViewUtils.setHeight(getView(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // An animated collapse marks the item invisible only here, after the view has finished
            // shrinking.
            mAlgorithm.setItemVisible(mStackItem, false);
        }
    }
}
