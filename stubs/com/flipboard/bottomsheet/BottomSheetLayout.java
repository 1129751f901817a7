/* Stand-in for Flipboard's bottomsheet library (not on Maven Central): a FrameLayout that shows a
 * sheet view over its content. The sheet slides up from the bottom over a dimmed backdrop, first
 * to a peek height of half the layout (or fully, if it fits), and expands to full height when
 * dragged up. Dragging a peeked sheet down, tapping the backdrop or dismissSheet() slides it out
 * and removes it. */
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;


public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final int ANIMATION_DURATION = 300;
    private static final int DIM_COLOR = 0x99000000;

    private final int mTouchSlop;

    private State mState = State.HIDDEN;
    private View mSheetView;
    private View mDimView;

    private float mDownY;
    private float mPeekTranslation;
    private boolean mDragging;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Shows the given view as the sheet. A sheet already showing is removed at once.
     */
    public void showWithSheetView(final View sheetView) {
        if (mSheetView != null) {
            removeSheet();
        }
        setState(State.PREPARING);

        mDimView = new View(getContext());
        mDimView.setBackgroundColor(DIM_COLOR);
        mDimView.setAlpha(0f);
        mDimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(mDimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSheetView = sheetView;
        if (sheetView.getBackground() == null) {
            sheetView.setBackgroundColor(Color.WHITE);
        }
        sheetView.setClickable(true);
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Starts below the bottom edge; the first draw knows the sheet height.
        sheetView.setTranslationY(getHeight() > 0 ? getHeight() : 10000);
        sheetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sheetView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (mSheetView == sheetView && mState == State.PREPARING) {
                    sheetView.setTranslationY(sheetView.getHeight());
                    peek();
                }
                return false;
            }
        });
    }

    /**
     * Slides the sheet out and removes it; does nothing while no sheet is shown.
     */
    public void dismissSheet() {
        final View sheet = mSheetView;
        if (sheet == null || mState == State.HIDDEN) {
            return;
        }
        setState(State.HIDDEN);
        sheet.animate().cancel();
        sheet.animate()
                .translationY(sheet.getHeight())
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sheet.animate().setListener(null);
                        if (mSheetView == sheet) {
                            removeSheet();
                        }
                    }
                });
        if (mDimView != null) {
            mDimView.animate().alpha(0f).setDuration(ANIMATION_DURATION);
        }
    }

    public State getState() {
        return mState;
    }

    private void peek() {
        int peekHeight = getHeight() / 2;
        int sheetHeight = mSheetView.getHeight();
        if (sheetHeight <= peekHeight) {
            slideTo(0f, State.EXPANDED);
        } else {
            mPeekTranslation = sheetHeight - peekHeight;
            slideTo(mPeekTranslation, State.PEEKED);
        }
    }

    private void expand() {
        slideTo(0f, State.EXPANDED);
    }

    private void slideTo(float translationY, State state) {
        setState(state);
        mSheetView.animate().cancel();
        mSheetView.animate()
                .translationY(translationY)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null);
        if (mDimView != null) {
            mDimView.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        }
    }

    private void removeSheet() {
        if (mSheetView != null) {
            mSheetView.animate().cancel();
            removeView(mSheetView);
            mSheetView = null;
        }
        if (mDimView != null) {
            mDimView.animate().cancel();
            removeView(mDimView);
            mDimView = null;
        }
        setState(State.HIDDEN);
    }

    private void setState(State state) {
        mState = state;
    }

    private boolean isOnSheet(MotionEvent ev) {
        return mSheetView != null && ev.getY() >= mSheetView.getTop() + mSheetView.getTranslationY();
    }

    /**
     * Only a peeked sheet is dragged: up expands it, down dismisses it. An expanded sheet leaves
     * touches to its content, so lists inside it scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState != State.PEEKED) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isOnSheet(ev) && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The sheet follows the finger, never above its top.
                mSheetView.setTranslationY(Math.max(0f, mPeekTranslation + ev.getY() - mDownY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (ev.getY() < mDownY) {
                    expand();
                } else {
                    dismissSheet();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeSheet();
        super.onDetachedFromWindow();
    }
}
