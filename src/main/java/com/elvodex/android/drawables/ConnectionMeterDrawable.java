/*
 * Draws a connection icon that the base class morphs between vertex shapes, with an optional text
 * label drawn when online and a centred "!" warning drawn when offline. onBoundsChange sizes the
 * warning text, and draw picks the shape colour and overlay from the offline flag and the current
 * text. Setters change state and invalidate so the next draw shows it.
 */
package com.elvodex.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class ConnectionMeterDrawable extends TransformationDrawable {
    /**
     * The three arrays go to the base constructor in this order, so transformToWifi and
     * transformToMobile request shapes 0 and 1.
     */
    private static final float[][] VERTEX_WIFI = {
            new float[]{0.0f, 0.5f, 1.0f, 0.5f},
            new float[]{0.3f, 0.0f, 0.3f, 1.0f},
            new float[]{0.0f, 1.0f, 0.0f, 0.0f},};
    private static final float[][] VERTEX_MOBILE = {
            new float[]{0.0f, 0.5f, 1.0f, 1.0f},
            new float[]{1.0f, 0.5f, 0.0f, 1.0f},
            new float[]{0.0f, 1.0f, 0.0f, 0.0f},};
    private static final float[][] VERTEX_OFFLINE = {
            new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
            new float[]{0.0f, 0.2f, 0.5f, 0.8f, 1.0f},
            new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f}};
    @SuppressWarnings("CanBeFinal")
    private final String mWarningText = "!";
    private final Paint mWarningTextPaint;
    private float mWarningTextHeight;
    private String mText = null;
    private boolean mOffline = false; // to display the connected/offline state
    private int mWarningTextColor = 0xFFFF0000; // color of the warning text

    public ConnectionMeterDrawable() {
        super(VERTEX_WIFI, VERTEX_MOBILE, VERTEX_OFFLINE);
        mWarningTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWarningTextPaint.setColor(mWarningTextColor);
        final Typeface font = Typeface.create("sans-serif", Typeface.BOLD);
        mWarningTextPaint.setTypeface(font);
        mWarningTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mWarningTextPaint.setTextSize(getDrawableSize() * 0.75f);
        // The ascent is negative, so negating it gives the glyph height above the baseline; this
        // value is fixed when the bounds change.
        mWarningTextHeight = -mWarningTextPaint.getFontMetrics().ascent;
    }

    public void transformToWifi(boolean animated) {
        transformToShape(0, animated);
    }

    public void transformToMobile(boolean animated) {
        transformToShape(1, animated);
    }

    public void setText(String text) {
        // The drawable updates and invalidates whenever the new reference differs from the stored
        // one, including a change to or from null.
        if (mText != text || ((mText != null) && !mText.equals(text))) {
            mText = text;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Grey when offline and white otherwise, set before the base draw; the text branch below
        // reuses this colour.
        mPaint.setColor(mOffline ? 0xFF888888 : 0xFFFFFFFF);
        super.draw(canvas);

        if (mOffline) {
            final float x = mCalculatedLeft + 0.5f * mCalculatedSize;
            // Centres the "!" horizontally; for example, a size of 24 with a text height of 12
            // puts the baseline at top + 36 * 0.48, about top + 17.3.
            final float y = mCalculatedTop + (mCalculatedSize + mWarningTextHeight) * 0.48f;
            mWarningTextPaint.setColor(mWarningTextColor);
            mWarningTextPaint.setTextSize(mCalculatedSize * 0.75f);
            mWarningTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mWarningText, x, y, mWarningTextPaint);
        } else if (mText != null) {
            final float textSize = mCalculatedSize * 0.5f;

            // shift longer text to the left, but not past the left edge
            final float x = Math.max(0.0f,
                    mCalculatedLeft - ((mText.length() - 1) * 2) * textSize);

            // The baseline sits one text size below the top, so the label fills the upper part of
            // the icon.
            final float y = mCalculatedTop + textSize;
            mWarningTextPaint.setColor(mPaint.getColor());
            mWarningTextPaint.setTextSize(textSize);
            mWarningTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mText, x, y, mWarningTextPaint);
        }
    }


    public void setWarningColor(int color) {
        // Only stored; the new colour is picked up on the next draw of the warning, with no
        // invalidation here.
        mWarningTextColor = color;
    }

    public void setOffline(boolean offline) {
        if (mOffline != offline) {
            mOffline = offline;
        }
        // Invalidates on every call, even when the offline state does not change.
        invalidateSelf();
    }
}
