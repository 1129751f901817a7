package com.elvodex.android.drawables;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lantaro.core.utils.animation.AnimUtils;

/**
 * Fills one of several shapes and morphs between them. Each shape is three rows of the same
 * length: the x coordinates, the y coordinates (both from 0 to 1 within a square) and a flag per
 * vertex; a flag of 1 makes the vertex the control point of a quadratic curve to the next vertex.
 * Shapes with the same vertex count morph smoothly, others switch at once.
 */
public class TransformationDrawable extends Drawable {

    private static final long TRANSFORMATION_DURATION = 300;

    @NonNull
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Square the shape is drawn in, worked out from the bounds.
     */
    protected float mCalculatedLeft;
    protected float mCalculatedTop;
    protected float mCalculatedSize;

    @NonNull
    private final float[][][] mShapes;
    @NonNull
    private final Path mPath = new Path();
    private int mSize;

    private int mShapeFrom;
    private int mShapeTo;
    private float mProgress = 1f;
    @Nullable
    private ValueAnimator mAnimator;

    public TransformationDrawable(@NonNull float[][]... shapes) {
        if (shapes.length == 0) {
            throw new IllegalArgumentException("At least one shape is required");
        }
        mShapes = shapes;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Sets the intrinsic size in pixels.
     */
    public void setSize(int size) {
        mSize = size;
        calculateSquare(getBounds());
        invalidateSelf();
    }

    public int getDrawableSize() {
        return mSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize > 0 ? mSize : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize > 0 ? mSize : -1;
    }

    /**
     * Morphs the current shape into the shape of the given index.
     */
    public void transformToShape(int index, boolean animated) {
        if (index < 0 || index >= mShapes.length) {
            throw new IllegalArgumentException("No shape with index " + index);
        }
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (index == mShapeTo && mProgress >= 1f) {
            return;
        }
        mShapeFrom = mShapeTo;
        mShapeTo = index;

        final boolean morphable = mShapes[mShapeFrom][0].length == mShapes[mShapeTo][0].length;
        if (animated && morphable && mShapeFrom != mShapeTo) {
            mProgress = 0f;
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(AnimUtils.debbugable(TRANSFORMATION_DURATION));
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            mAnimator.start();
        } else {
            mProgress = 1f;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        calculateSquare(bounds);
    }

    private void calculateSquare(@NonNull Rect bounds) {
        if (bounds.isEmpty()) {
            mCalculatedSize = mSize;
            mCalculatedLeft = bounds.left;
            mCalculatedTop = bounds.top;
        } else {
            // The biggest square centred in the bounds.
            mCalculatedSize = Math.min(bounds.width(), bounds.height());
            mCalculatedLeft = bounds.exactCenterX() - mCalculatedSize / 2f;
            mCalculatedTop = bounds.exactCenterY() - mCalculatedSize / 2f;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final float[][] to = mShapes[mShapeTo];
        final float[][] from = mProgress < 1f ? mShapes[mShapeFrom] : to;
        final float p = mProgress;
        final int count = to[0].length;

        mPath.reset();
        int i = 0;
        while (i < count) {
            final float x = x(from, to, i, p);
            final float y = y(from, to, i, p);
            if (i == 0) {
                mPath.moveTo(x, y);
                i++;
            } else if (isControl(from, to, i, p) && i + 1 < count) {
                mPath.quadTo(x, y, x(from, to, i + 1, p), y(from, to, i + 1, p));
                i += 2;
            } else {
                mPath.lineTo(x, y);
                i++;
            }
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    private float x(float[][] from, float[][] to, int i, float p) {
        final float v = from[0][i] + (to[0][i] - from[0][i]) * p;
        return mCalculatedLeft + v * mCalculatedSize;
    }

    private float y(float[][] from, float[][] to, int i, float p) {
        final float v = from[1][i] + (to[1][i] - from[1][i]) * p;
        return mCalculatedTop + v * mCalculatedSize;
    }

    private boolean isControl(float[][] from, float[][] to, int i, float p) {
        return from[2][i] + (to[2][i] - from[2][i]) * p >= 0.5f;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
