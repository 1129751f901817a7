package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills itself with one colour whose alpha is scaled by a separate factor, so a tint can fade
 * without changing the colour itself.
 */
public class SolidAlphaView extends View {

    private final Paint mPaint = new Paint();
    private int mColor = Color.TRANSPARENT;

    public SolidAlphaView(Context context) {
        super(context);
    }

    public SolidAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param alpha from 0 to 1, multiplied into the colour's own alpha; values outside are clamped.
     */
    public void setColor(int color, float alpha) {
        alpha = Math.max(0f, Math.min(1f, alpha));
        int a = Math.round(Color.alpha(color) * alpha);
        int newColor = Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
        if (mColor != newColor) {
            mColor = newColor;
            mPaint.setColor(newColor);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(mColor) != 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
