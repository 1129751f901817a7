package com.elvodex.android.views.pinterest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import timber.log.Timber;

/**
 * Long-press radial menu. The host forwards its touches to onTouchEvent, in the host's
 * coordinates; the view takes no touches itself, so everything under it stays usable. A long
 * press opens the menu at the finger: the preview view sits under the finger and the pin views fan
 * out around it, towards the middle of the view. Releasing over a pin picks it, releasing over
 * the preview clicks the preview, releasing elsewhere closes the menu. If the host stops
 * forwarding before the finger is lifted, the menu stays open and the next tap picks or closes.
 */
public class PinterestView extends FrameLayout {

    public interface PinMenuClickListener {
        /**
         * @param position child index of the picked pin view, so getChildAt(position) returns it
         */
        void onMenuItemClick(int position);

        void onPreViewClick();
    }

    private static final int ANIMATION_DURATION = 200;
    private static final float RADIUS_FACTOR = 1.6f;
    private static final float ARC_STEP_DEGREES = 50f;
    private static final float MAX_ARC_DEGREES = 180f;
    private static final float HIGHLIGHT_SCALE = 1.25f;

    private PinMenuClickListener mListener;
    private int mItemSize;
    private View mPreviewView;
    private View[] mPinViews = new View[0];
    private float[] mPinX = new float[0];
    private float[] mPinY = new float[0];

    private final int mTouchSlop;
    private final int mLongPressTimeout;
    private boolean mShown = false;
    private float mDownX;
    private float mDownY;
    private int mHighlighted = -1;

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            showMenu(mDownX, mDownY);
        }
    };

    public PinterestView(Context context) {
        this(context, null);
    }

    public PinterestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setPinClickListener(@Nullable PinMenuClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the menu's views: the preview becomes child 0 and the pins children 1..n, each
     * size by size pixels. They stay hidden until the menu opens.
     */
    public void addShowView(int size, @NonNull View previewView, @NonNull View... pinViews) {
        hideMenu(false);
        removeAllViews();

        mItemSize = size;
        mPreviewView = previewView;
        mPinViews = pinViews;
        mPinX = new float[pinViews.length];
        mPinY = new float[pinViews.length];

        // Laid out at the top-left corner and moved into place by translation.
        addView(previewView, new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
        previewView.setVisibility(INVISIBLE);
        for (View pin : pinViews) {
            addView(pin, new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
            pin.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reach the menu only through the host's onTouchEvent calls.
        return false;
    }

    /**
     * Returns true for the events the menu uses up (the pick or the closing tap), so the host can
     * keep them from the views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPreviewView == null) {
            return false;
        }
        float x = ev.getX() - getLeft();
        float y = ev.getY() - getTop();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mShown) {
                    pick(x, y);
                    return true;
                }
                mDownX = x;
                mDownY = y;
                removeCallbacks(mLongPressRunnable);
                postDelayed(mLongPressRunnable, mLongPressTimeout);
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mShown) {
                    setHighlighted(findPin(x, y));
                } else if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    removeCallbacks(mLongPressRunnable);
                }
                return false;

            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                if (mShown) {
                    pick(x, y);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                hideMenu(true);
                return false;

            default:
                return false;
        }
    }

    private void pick(float x, float y) {
        int pin = findPin(x, y);
        boolean onPreview = pin < 0 && Math.hypot(x - mDownX, y - mDownY) < mItemSize / 2f;
        hideMenu(true);

        if (mListener != null) {
            if (pin >= 0) {
                // Pins follow the preview, so pin i is child i + 1.
                mListener.onMenuItemClick(pin + 1);
            } else if (onPreview) {
                mListener.onPreViewClick();
            }
        }
    }

    private int findPin(float x, float y) {
        for (int i = 0; i < mPinViews.length; i++) {
            if (Math.hypot(x - mPinX[i], y - mPinY[i]) < mItemSize * 0.75f) {
                return i;
            }
        }
        return -1;
    }

    private void showMenu(float x, float y) {
        Timber.d("showMenu at [%f, %f]", x, y);
        mShown = true;
        mHighlighted = -1;
        float half = mItemSize / 2f;

        place(mPreviewView, x - half, y - half);
        mPreviewView.setAlpha(0f);
        mPreviewView.setVisibility(VISIBLE);
        mPreviewView.animate().alpha(1f).setDuration(ANIMATION_DURATION);

        // The fan points from the finger towards the middle of the view, so pins stay on screen.
        double base = Math.atan2(getHeight() / 2f - y, getWidth() / 2f - x);
        if (x == getWidth() / 2f && y == getHeight() / 2f) {
            base = -Math.PI / 2;
        }
        int count = mPinViews.length;
        double arc = Math.toRadians(Math.min(MAX_ARC_DEGREES, ARC_STEP_DEGREES * (count - 1)));
        float radius = mItemSize * RADIUS_FACTOR;

        for (int i = 0; i < count; i++) {
            double angle = count == 1 ? base : base - arc / 2 + arc * i / (count - 1);
            mPinX[i] = (float) (x + radius * Math.cos(angle));
            mPinY[i] = (float) (y + radius * Math.sin(angle));

            View pin = mPinViews[i];
            place(pin, x - half, y - half);
            pin.setAlpha(0f);
            pin.setScaleX(1f);
            pin.setScaleY(1f);
            pin.setVisibility(VISIBLE);
            pin.animate()
                    .translationX(mPinX[i] - half)
                    .translationY(mPinY[i] - half)
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(new OvershootInterpolator());
        }
    }

    private void hideMenu(boolean animate) {
        removeCallbacks(mLongPressRunnable);
        if (!mShown) {
            return;
        }
        mShown = false;
        mHighlighted = -1;
        hideItem(mPreviewView, animate);
        for (View pin : mPinViews) {
            hideItem(pin, animate);
        }
    }

    private void hideItem(final View view, boolean animate) {
        view.animate().cancel();
        if (animate) {
            view.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!mShown) {
                        view.setVisibility(INVISIBLE);
                    }
                }
            });
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    private void setHighlighted(int pin) {
        if (mHighlighted == pin) {
            return;
        }
        if (mHighlighted >= 0) {
            mPinViews[mHighlighted].animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION / 2);
        }
        if (pin >= 0) {
            mPinViews[pin].animate().scaleX(HIGHLIGHT_SCALE).scaleY(HIGHLIGHT_SCALE)
                    .setDuration(ANIMATION_DURATION / 2);
        }
        mHighlighted = pin;
    }

    private static void place(View view, float left, float top) {
        view.animate().cancel();
        view.setTranslationX(left);
        view.setTranslationY(top);
    }

    @Override
    protected void onDetachedFromWindow() {
        hideMenu(false);
        super.onDetachedFromWindow();
    }
}
