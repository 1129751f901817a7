/*
 * Turns each inflated child into a StackItem with a fixed 72 dp height, dismissible and visible at
 * random, and passes the list to the algorithm. The items are started when the layout attaches and
 * stopped when it detaches.
 */
package com.elvodex.android.views.statusbar.stack;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class StackLayoutDemo extends StackLayout {

    public StackLayoutDemo(Context context) {
        super(context);
    }

    public StackLayoutDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ArrayList<StackItem> item = new ArrayList<StackItem>();
        int length = getChildCount();
        for (int i = 0; i < length; i++) {
            // Children are taken last first, so the list starts with the child added last.
            StackItem s = new StackItem(mStackAlgorithm, getChildAt(length - 1 - i));
            // 72 dp in pixels, e.g. 144 at a density of 2.0.
            s.height = Math.round(72 * getResources().getDisplayMetrics().density);
            s.setDismissible(true);
            // Each item is visible with a probability of about one half.
            s.setVisible(Math.random() > .5d);
            s.getView().getLayoutParams().height = s.height;
            s.getView().requestLayout();
            s.getView().setVisibility(s.isVisible() ? VISIBLE : GONE);
            item.add(s);
        }
        mStackAlgorithm.refresh(item);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These are the items that onFinishInflate passed to the algorithm.
        for (StackItem item : mStackAlgorithm.items) {
            item.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (StackItem item : mStackAlgorithm.items) {
            item.stop();
        }
        super.onDetachedFromWindow();
    }
}
