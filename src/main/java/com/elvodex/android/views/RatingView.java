package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantaro.core.utils.ResUtils;
import com.elvodex.android.R;

/**
 * A row of {@link #RATING_MAXIMUM} stars. A tap or a drag sets the rating to the star under the
 * finger, and the listener hears of it when the finger is lifted.
 */
public class RatingView extends View {

    public static final int RATING_MAXIMUM = 5;

    public interface OnRatingSetListener {

        void onRatingSet(int rate);
    }

    private static final int STAR_SIZE_DP = 40;
    private static final int STAR_GAP_DP = 8;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();

    private int mColorOn;
    private int mColorOff;
    private float mStarSize;
    private float mStarGap;

    private int mRating;
    /**
     * The rating shown while the finger is down, or -1.
     */
    private int mTouchRating = -1;

    @Nullable
    private OnRatingSetListener mListener;

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mStarSize = STAR_SIZE_DP * density;
        mStarGap = STAR_GAP_DP * density;
        mColorOn = ResUtils.getColor(getContext(), R.color.colorAccent);
        mColorOff = ResUtils.getColor(getContext(), R.color.grey_mat);
        mPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setOnRatingChangeListener(@Nullable OnRatingSetListener listener) {
        mListener = listener;
    }

    public int getRating() {
        return mRating;
    }

    /**
     * Shows the rating (clamped to 0..RATING_MAXIMUM) without telling the listener.
     */
    public void setRating(int rating) {
        mRating = Math.max(0, Math.min(RATING_MAXIMUM, rating));
        invalidate();
    }

    /**
     * The user has set a rating; subclasses may store it before the listener is told.
     */
    protected void onRatingSet(int rating) {
        setRating(rating);
        if (mListener != null) {
            mListener.onRatingSet(rating);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(RATING_MAXIMUM * mStarSize + (RATING_MAXIMUM - 1) * mStarGap)
                + getPaddingLeft() + getPaddingRight();
        int height = Math.round(mStarSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getCellWidth();
        float size = Math.min(cellWidth - mStarGap, getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int rating = mTouchRating >= 0 ? mTouchRating : mRating;
        for (int i = 0; i < RATING_MAXIMUM; i++) {
            float cx = getPaddingLeft() + cellWidth * i + cellWidth / 2f;
            buildStar(cx, cy, size / 2f);
            mPaint.setColor(i < rating ? mColorOn : mColorOff);
            canvas.drawPath(mStarPath, mPaint);
        }
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) RATING_MAXIMUM;
    }

    /**
     * A five-pointed star with its top point up, inside a circle of the given radius.
     */
    private void buildStar(float cx, float cy, float radius) {
        mStarPath.reset();
        float inner = radius * 0.45f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = (i % 2 == 0) ? radius : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                mStarPath.moveTo(x, y);
            } else {
                mStarPath.lineTo(x, y);
            }
        }
        mStarPath.close();
    }

    private int ratingAt(float x) {
        float cellWidth = getCellWidth();
        if (cellWidth <= 0) {
            return 0;
        }
        int rating = (int) ((x - getPaddingLeft()) / cellWidth) + 1;
        return Math.max(1, Math.min(RATING_MAXIMUM, rating));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling list from taking a horizontal drag over the stars.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                mTouchRating = ratingAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int rating = ratingAt(event.getX());
                mTouchRating = -1;
                performClick();
                onRatingSet(rating);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTouchRating = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
