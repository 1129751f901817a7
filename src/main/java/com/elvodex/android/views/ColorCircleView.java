package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * A checkable circle of one color. Checked: the full color with a white ring; unchecked: the color
 * faded.
 */
public class ColorCircleView extends View implements Checkable {

    public interface OnCheckedChangeListener {

        void onCheckedChange(ColorCircleView view, boolean isChecked);
    }

    private static final int SIZE_DP = 48;
    private static final int UNCHECKED_ALPHA = 0x55;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mColor = Color.GRAY;
    private int mColorId;
    private boolean mChecked;

    @Nullable
    private OnCheckedChangeListener mListener;

    public ColorCircleView(Context context) {
        super(context);
        init();
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setColorId(int colorId) {
        mColorId = colorId;
    }

    public int getColorId() {
        return mColorId;
    }

    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * The listener hears only of real changes.
     */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
            if (mListener != null) {
                mListener.onCheckedChange(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        mFillPaint.setColor(mChecked
                ? mColor
                : Color.argb(UNCHECKED_ALPHA, Color.red(mColor), Color.green(mColor), Color.blue(mColor)));
        canvas.drawCircle(cx, cy, radius, mFillPaint);

        if (mChecked) {
            canvas.drawCircle(cx, cy, radius * 0.6f, mRingPaint);
        }
    }
}
