package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills its bounds with one colour (a tint over what is behind it). Transparent draws nothing.
 */
public class SolidView extends View {

    @ColorInt
    private int mColor = Color.TRANSPARENT;

    public SolidView(Context context) {
        super(context);
    }

    public SolidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(@ColorInt int color) {
        if (mColor != color) {
            mColor = color;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(mColor) != 0) {
            canvas.drawColor(mColor);
        }
    }
}
