package com.elvodex.android.views.bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.old.widget.CrossInCircleView;

import timber.log.Timber;

/**
 * Close target of the floating bubble: a cross in a circle near the bottom of the screen, in its
 * own untouchable overlay window. It is shown while the bubble is dragged; dropping the bubble on
 * it closes the bubble. Positions use the same screen coordinates as BubbleView (top-left of the
 * screen from Device.getScreenSize), and the window is placed, like the bubble's, as an offset
 * of its centre from the screen centre.
 */
public class CloseView extends FrameLayout {

    /**
     * How far the target follows the dragged bubble, as a fraction of the bubble's distance from
     * the target's resting place.
     */
    private static final float FOLLOW_FRACTION = 0.1f;
    private static final long ANIMATION_DURATION = 200;

    @NonNull
    private final WindowManager mWindowManager;
    @NonNull
    private final WindowManager.LayoutParams mLayoutParams;
    private CrossInCircleView mCrossView;

    private final int mSize;
    private final int mMarginBottom;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    private boolean mAdded = false;
    private boolean mShown = false;

    public CloseView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mSize = getResources().getDimensionPixelSize(R.dimen.bubble_close_size);
        mMarginBottom = getResources().getDimensionPixelSize(R.dimen.bubble_close_margin_bottom);

        LayoutInflater.from(context).inflate(R.layout.bubble_close, this, true);
        mCrossView = (CrossInCircleView) findViewById(R.id.cross);
        mCrossView.updateZoom(0);

        mLayoutParams = new WindowManager.LayoutParams(mSize, mSize,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.CENTER;
        updateScreenSize();
        updateLayoutParams();
        setVisibility(INVISIBLE);
    }

    private void updateScreenSize() {
        Point p = Device.getScreenSize(getContext());
        mScreenWidth = p.x;
        mScreenHeight = p.y;
    }

    /**
     * The resting centre: horizontally centred, mMarginBottom above the bottom edge.
     */
    private int getRestX() {
        return mScreenWidth / 2;
    }

    private int getRestY() {
        return mScreenHeight - mMarginBottom - mSize / 2;
    }

    private void updateLayoutParams() {
        mLayoutParams.x = getRestX() + mOffsetX - mScreenWidth / 2;
        mLayoutParams.y = getRestY() + mOffsetY - mScreenHeight / 2;
    }

    private void updateWindow() {
        updateLayoutParams();
        if (mAdded) {
            try {
                mWindowManager.updateViewLayout(this, mLayoutParams);
            } catch (Exception e) {
                Timber.e(e, "CloseView updateWindow");
            }
        }
    }

    private boolean addWindow() {
        if (!mAdded) {
            try {
                mWindowManager.addView(this, mLayoutParams);
                mAdded = true;
            } catch (Exception e) {
                // No permission to draw over other apps, or the window manager refused the window.
                Timber.e(e, "CloseView can not add the window");
            }
        }
        return mAdded;
    }

    private void removeWindow() {
        if (mAdded) {
            try {
                mWindowManager.removeView(this);
            } catch (Exception e) {
                Timber.e(e, "CloseView can not remove the window");
            }
            mAdded = false;
        }
    }

    /**
     * Shows the target; it is called on every drag event, so a shown target stays as it is.
     */
    public void show() {
        if (mShown) {
            return;
        }
        mShown = true;
        Timber.d("CloseView show()");

        updateScreenSize();
        mOffsetX = mOffsetY = 0;
        updateWindow();
        if (!addWindow()) {
            return;
        }

        setVisibility(VISIBLE);
        ViewCompat.animate(this).cancel();
        ViewCompat.setAlpha(this, 0f);
        ViewCompat.setTranslationY(this, mSize / 2f);
        ViewCompat.animate(this)
                .alpha(1f)
                .translationY(0f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();
    }

    /**
     * Fades the target out. The window stays until destroy(), so show() only fades it back in.
     */
    public void hide() {
        if (!mShown) {
            return;
        }
        mShown = false;
        Timber.d("CloseView hide()");

        ViewCompat.animate(this).cancel();
        ViewCompat.animate(this)
                .alpha(0f)
                .translationY(mSize / 2f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        // A show() during the fade keeps the target visible.
                        if (!mShown) {
                            setVisibility(INVISIBLE);
                        }
                    }
                })
                .start();
    }

    /**
     * Lets the target lean a little toward the dragged bubble at (x, y).
     */
    public void move(int x, int y) {
        int max = mSize / 2;
        mOffsetX = clamp((int) ((x - getRestX()) * FOLLOW_FRACTION), max);
        mOffsetY = clamp((int) ((y - getRestY()) * FOLLOW_FRACTION), max);
        updateWindow();
    }

    private static int clamp(int value, int max) {
        return Math.max(-max, Math.min(max, value));
    }

    /**
     * Centre of the cross in screen coordinates.
     */
    @NonNull
    public int[] getCrossViewPosition() {
        return new int[]{getRestX() + mOffsetX, getRestY() + mOffsetY};
    }

    /**
     * 0 while the bubble is away, 1 when it sits on the target; the circle grows with it.
     */
    public void setZoom(double zoom) {
        if (mCrossView != null) {
            mCrossView.updateZoom(Math.max(0d, Math.min(1d, zoom)));
        }
    }

    public void destroy() {
        Timber.d("CloseView destroy()");
        mShown = false;
        ViewCompat.animate(this).cancel();
        removeWindow();
    }
}
