/*
 * Draws a round close button as three layers: a filled circle with a drop shadow, a white ring of
 * the same radius, and a close-icon bitmap centered in the view. updateZoom() sets a zoom factor
 * that shrinks the circle, and onDraw() applies it again on every draw. The view draws in a
 * software layer, and the bitmap is cleared on detach and reloaded on attach.
 */
package com.elvodex.old.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvodex.android.R;

import timber.log.Timber;

public class CrossInCircleView extends ImageView {
    /**
     * One paint shared by every layer drawn in onDraw. Color, style, shadow and stroke width are
     * reset before each layer.
     */
    private final Paint mPaint = new Paint();
    /**
     * Zoom factor from updateZoom. 1 gives the full circle; lower values shrink it by part of
     * mZoomOffsetSize.
     */
    private double mZoom;
    private float mZoomedSize;
    private float mZoomedOffset;
    private float mShadowSize;
    private float mZoomOffsetSize;
    private int mShadowColor;
    private int mStrokeColor;
    private int mId;
    private Bitmap mBitmap;
    private boolean mChecked;
    private boolean mAttached;

    @NonNull
    private Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
        }
    };

    public CrossInCircleView(Context context) {
        this(context, null);
        init();
    }

    public CrossInCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setAntiAlias(true);
        // Runs in a software layer so that setShadowLayer draws a shadow under the circle, which
        // is not a text draw.
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);

        mShadowColor = getResources().getColor(R.color.colorCaption);
        mStrokeColor = getResources().getColor(R.color.white);
        mShadowSize = getResources().getDimension(R.dimen.cross_in_circle_shadow_size);

        mZoomOffsetSize = getResources().getDimension(R.dimen.cross_in_circle_zoom_offset_size);

        final Drawable drawable = getResources().getDrawable(R.drawable.ic_close_white_48dp);
        // The drawable must be a BitmapDrawable, or the cast fails here.
        mBitmap = ((BitmapDrawable) drawable).getBitmap();

        if (mBitmap == null) {
            throw new Error("Drawable resource R.drawable.ic_close_white_48dp is not found");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Restores the software layer and the bitmap that onDetachedFromWindow dropped.
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);
        if (mBitmap == null) {
            mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_close_white_48dp)).getBitmap();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        // Drops the bitmap reference while detached; onAttachedToWindow loads it again.
        mBitmap = null;
        setLayerType(LAYER_TYPE_NONE, null);
        super.onDetachedFromWindow();
    }

    /**
     * Shrinks to 90% and fades to 80% alpha in 80 ms.
     */
    private void startPressAnimation() {
        animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .alpha(0.8f)
                .setDuration(80)
                .setListener(mAnimatorListener);
    }

    /**
     * Restores full scale and opacity and drops the listener set by startPressAnimation.
     */
    private void startReleaseAnimation() {
        animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(80)
                .setListener(null);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Sizes are recomputed on each draw, so width changes and zoom changes both apply.
        calculateZoomedSize();

        mPaint.setColor(mShadowColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShadowLayer(mShadowSize, 0, mShadowSize / 2, mShadowColor);

        // Radius is half the zoomed size minus the shadow size, so the shadow stays inside. For
        // width 100, zoom 0.5, offset size 20 and shadow 4: offset 10, size 90, radius 41.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mZoomedSize / 2 - mShadowSize, mPaint);

        // The ring drawn next must not cast a shadow.
        mPaint.clearShadowLayer();

        mPaint.setColor(mStrokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // The ring is as wide as the shadow and uses the same radius as the filled circle.
        mPaint.setStrokeWidth(mShadowSize);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mZoomedSize / 2 - mShadowSize, mPaint);

        Timber.d("onDraw view[%d,%d] cross[%d,%d]", getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
        // Integer division centers the icon, e.g. a 100 px view and 48 px icon give offset 26.
        canvas.drawBitmap(mBitmap,
                (getWidth() - mBitmap.getWidth()) / 2,
                (getHeight() - mBitmap.getHeight()) / 2,
                mPaint);
    }

    /**
     * Redraws only when the value changes; repeated calls with the same zoom cost nothing.
     */
    public void updateZoom(final double zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            invalidate();
        }
    }

    /**
     * The offset grows as zoom falls: zoom 1 gives offset 0 and the full width, zoom 0 gives the
     * full mZoomOffsetSize.
     */
    public void calculateZoomedSize() {
        final float offset = 1 - (float) mZoom;
        mZoomedOffset = mZoomOffsetSize * offset;
        mZoomedSize = getWidth() - mZoomedOffset;
    }

    /**
     * The shadow size, which is also the ring's stroke width.
     */
    public float getShadowOffset() {
        return mShadowSize;
    }
}
