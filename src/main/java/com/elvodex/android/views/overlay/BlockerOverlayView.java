package com.elvodex.android.views.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * A transparent window over the system status bar that blocks pulling down the system shade.
 * The touches it takes go to the touch view (the overlay's own shade), in that view's
 * coordinates.
 */
public class BlockerOverlayView extends OverlayView {

    @Nullable
    private View mTouchView;
    private final int[] mLocation = new int[2];

    public BlockerOverlayView(Context context) {
        super(context);
    }

    public BlockerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view that gets the blocked touches; null drops them.
     */
    public void setTouchView(@Nullable View view) {
        mTouchView = view;
    }

    @NonNull
    @Override
    protected WindowManager.LayoutParams createLayoutParams() {
        if (mLayoutParams == null) {
            int height = getSystemBarHeight(getResources(), "status_bar_height");
            if (height <= 0) {
                height = Math.round(24 * getResources().getDisplayMetrics().density);
            }
            mLayoutParams = createBarLayoutParams(height, Gravity.TOP, PixelFormat.TRANSLUCENT);
            mLayoutParams.setTitle(getClass().getSimpleName());
        }
        return mLayoutParams;
    }

    /**
     * The blocker leaves the system UI flags to the overlay below it.
     */
    @Override
    protected void setWindowSystemUiVisibilityFlags() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final View target = mTouchView;
        if (target != null && target.getWindowToken() != null) {
            target.getLocationOnScreen(mLocation);
            final MotionEvent copy = MotionEvent.obtain(event);
            copy.setLocation(event.getRawX() - mLocation[0], event.getRawY() - mLocation[1]);
            target.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // Always consumed, so the system shade never gets it.
        return true;
    }
}
