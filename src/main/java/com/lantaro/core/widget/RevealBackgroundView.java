/*
 * Fills the view with a color that spreads as a growing circle from a given point.
 * startFromLocation records the point and animates the currentRadiusFrame property through
 * ObjectAnimator, which calls setCurrentRadiusFrame on each frame. That setter invalidates, and
 * onDraw paints a circle scaled by the frame. When the animation ends, or setToFinishedFrame is
 * called, the state becomes finished and onDraw paints the whole view instead; each state change
 * is reported to an optional listener.
 */
package com.lantaro.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import timber.log.Timber;

public class RevealBackgroundView extends View {


    private static final boolean DEBUG_LOG = true;
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    /**
     * Duration of the reveal animation in milliseconds.
     */
    private static final int FILL_TIME = 400;
    private static final Interpolator INTERPOLATOR = new AccelerateInterpolator();

    /**
     * Drives onDraw: any state but STATE_FINISHED draws the circle, and STATE_FINISHED fills the
     * whole rectangle.
     */
    private int state = STATE_NOT_STARTED;

    private OnStateChangeListener onStateChangeListener;
    /**
     * Fraction of the full radius, animated between 0 and 1.
     */
    private float currentRadiusFrame = 0;

    private Paint fillPaint;
    private int revealColor = 0xFFFFFFFF;

    private int startLocationX;
    private int startLocationY;
    private int maxRadius = 0;
    ObjectAnimator revealAnimator;


    public RevealBackgroundView(Context context) {
        super(context);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(revealColor);
    }

    @Override
    public void setBackgroundColor(int color) {
        // the color is painted by the reveal itself; the real background stays transparent
        fillPaint.setColor(color);
        super.setBackgroundColor(0);
    }

    @TargetApi(11)
    public void startFromLocation(int[] tapLocationOnScreen) {
        changeState(STATE_FILL_STARTED);
        startLocationX = tapLocationOnScreen[0];
        startLocationY = tapLocationOnScreen[1];

        // A fully revealed frame of exactly 1 animates back down to 0; any other value, including
        // a half-finished run, restarts from 0 toward 1.
        if(this.currentRadiusFrame != 1.0f) {
            this.currentRadiusFrame = 0;
        }
        float targetRadius = (currentRadiusFrame == 0 ? 1.0f : 0.0f);

        maxRadius = getWidth() * getHeight();

        // The property name must match setCurrentRadiusFrame, which ObjectAnimator finds by
        // reflection.
        revealAnimator = ObjectAnimator.ofFloat(this, "currentRadiusFrame", currentRadiusFrame, targetRadius).setDuration(FILL_TIME);
        revealAnimator.setInterpolator(INTERPOLATOR);
        revealAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    /**
     * Sets the animation to an end state
     */
    public void setToFinishedFrame() {
        changeState(STATE_FINISHED);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            Timber.d("onDraw STATE_FINISHED [%dx%d]", getWidth(), getHeight());
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else {
            // Width plus height is at least the diagonal, so at frame 1 the circle covers the view
            // from any start point inside it; for example, 1080x1920 at 0.5 gives a radius of
            // 1500.
            int radius = (int) (this.currentRadiusFrame * (getWidth() + getHeight()));


            Timber.d("onDraw DRAW CIRCLE [%f - %d]", this.currentRadiusFrame, radius);
            canvas.drawCircle(startLocationX, startLocationY, radius, fillPaint);
        }
    }

    private void changeState(int state) {
        // Repeated states are ignored, so the listener hears only real transitions.
        if (this.state == state) {
            return;
        }

        this.state = state;
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void setCurrentRadiusFrame(float radius) {
        this.currentRadiusFrame = radius;
        Timber.d("setCurrentRadiusFrame %f", this.currentRadiusFrame, radius);
        invalidate();
    }

    /**
     * The value is applied directly as the paint color, as setBackgroundColor does.
     */
    public void setRevealColor(int colorId) {
        this.revealColor = colorId;

        fillPaint.setColor(revealColor);
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }
}
