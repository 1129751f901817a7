package com.elvodex.android.views.party.letitsnow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Falling snow over the lock screen: flakes drift down with a slight sway and start again at the
 * top. start() begins the fall; it stops by itself while hidden or detached.
 */
public class SnowView extends View {

    private static final int FLAKES_COUNT = 60;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mX = new float[FLAKES_COUNT];
    private final float[] mY = new float[FLAKES_COUNT];
    private final float[] mRadius = new float[FLAKES_COUNT];
    private final float[] mSpeed = new float[FLAKES_COUNT];
    private final float[] mPhase = new float[FLAKES_COUNT];

    private boolean mRunning;
    private boolean mInitialized;
    private long mLastFrame;

    public SnowView(Context context) {
        super(context);
        init();
    }

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0xCC);
    }

    /**
     * Starts the snowfall (again from the top when it was not running).
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mInitialized = false;
            mLastFrame = 0;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void stop() {
        mRunning = false;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    private void resetFlake(int i, boolean anywhere) {
        final float density = getResources().getDisplayMetrics().density;
        mX[i] = mRandom.nextFloat() * getWidth();
        mY[i] = anywhere ? mRandom.nextFloat() * getHeight() : -10 * density;
        mRadius[i] = (1.5f + mRandom.nextFloat() * 2.5f) * density;
        // Bigger flakes are nearer, so they fall faster: 30 to 90 dp per second.
        mSpeed[i] = (30 + 60 * (mRadius[i] / density - 1.5f) / 2.5f) * density;
        mPhase[i] = mRandom.nextFloat() * (float) (Math.PI * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (!mInitialized) {
            for (int i = 0; i < FLAKES_COUNT; i++) {
                resetFlake(i, true);
            }
            mInitialized = true;
        }
        final long now = System.currentTimeMillis();
        final float dt = mLastFrame == 0 ? 0f : Math.min(now - mLastFrame, 100) / 1000f;
        mLastFrame = now;
        final float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < FLAKES_COUNT; i++) {
            mY[i] += mSpeed[i] * dt;
            mPhase[i] += dt;
            final float x = mX[i] + (float) Math.sin(mPhase[i]) * 8 * density;
            if (mY[i] - mRadius[i] > getHeight()) {
                resetFlake(i, false);
            }
            canvas.drawCircle(x, mY[i], mRadius[i], mPaint);
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
