/*
 * A FrameLayout that hands touch handling to a StackAlgorithm created once in init, and lets it
 * draw before its own drawing. setStackHeight passes a height to the algorithm, and setStackY
 * moves the whole layout through translationY and keeps the value for getStackY.
 */
package com.elvodex.android.views.statusbar.stack;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StackLayout extends FrameLayout {

    protected StackAlgorithm mStackAlgorithm;

    private boolean mInitialized;
    private int mStackY;

    public StackLayout(Context context) {
        super(context);
        init();
    }

    public StackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Both constructors call init; the flag ensures only one algorithm is made.
        if (!mInitialized) {
            mInitialized = true;
            // A ViewGroup skips draw by default, and this override must run for the algorithm to
            // draw.
            setWillNotDraw(false);

            mStackAlgorithm = new StackAlgorithm(this);
        }
    }

    public void setStackHeight(int height) {
        mStackAlgorithm.setHeight(height);
    }

    public void setStackY(int y) {
        mStackY = y;
        setTranslationY(y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mStackAlgorithm.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return mStackAlgorithm.onTouchEvent(event);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The algorithm draws first, so the layout's background and children paint over it.
        mStackAlgorithm.onDraw(canvas);
        super.draw(canvas);
    }

    @NonNull
    public StackAlgorithm getAlgorithm() {
        return mStackAlgorithm;
    }

    public int getStackY() {
        return mStackY;
    }
}
