/*
 * Base RelativeLayout for model-bound views that also recognises double taps and long presses.
 * Inflation triggers init, which binds child views with ButterKnife, re-applies any held model and
 * then calls the onInitFinish hook. Every touch goes through a lazily built GestureDetector. Its
 * listener routes double taps and long presses to onDoubleClick and onLongClick, which forward
 * them to an optional OnDoubleClickListener set from outside. Window attachment is tracked in
 * mAttached, and recycle clears the model and unbinds the views.
 */
package com.lantaro.core.base.mvp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.lantaro.core.base.listeners.OnDoubleClickListener;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.utils.views.ViewUtils;

import timber.log.Timber;

public abstract class BaseRelativeView<Model> extends RelativeLayout implements IView<Model>, IRecyclable, OnDoubleClickListener {

    protected Model mModel;

    protected boolean mAttached = false;
    protected boolean mInflated = false;
    protected boolean mViewBound = false;
    private OnDoubleClickListener mClickListener;

    public BaseRelativeView(Context context) {
        super(context);
    }

    public BaseRelativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRelativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseRelativeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    protected void init() {
        bindViews();

        if (getModel() != null) {
            bind(getModel());
        }

        onInitFinish();
    }

    /**
     * Hook for subclasses that runs after the views and any existing model are bound; it is empty
     * by default.
     */
    protected void onInitFinish() {
    }

    public void setVisible(final boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }


    //IView methods

    @Override
    public void show(final boolean animated) {
        if (!animated) {
            setVisible(true);
        } else {
            setVisible(true);
        }
    }

    @Override
    public void hide(final boolean animated) {
        if (!animated) {
            setVisible(false);
        } else {
            setVisible(false);
        }
    }

    @Override
    public void bind(final Model Model) {
        mModel = Model;
    }

    @Override
    public Model getModel() {
        return mModel;
    }

    @Override
    public void attach(final @NonNull View parent, final int viewId) {
        if (mAttached) {
            dettach();
        }
    }

    @Override
    public void dettach() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void recycle() {
        mModel = null;
        unbindViews();
    }

    protected void bindViews() {
        ButterKnife.bind(this);
        mViewBound = true;
    }

    protected void unbindViews() {
        mViewBound = false;
        ButterKnife.unbind(this);
    }

    private GestureDetector mGestureDetector;

    public OnDoubleClickListener getDoubleClickListener() {
        return mClickListener;
    }

    public void setDoubleClickListener(OnDoubleClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    /**
     * Returns false when no listener is set; otherwise the listener's answer decides whether the
     * double tap counts as handled.
     */
    @Override
    public boolean onDoubleClick() {
        Timber.d("onDoubleClick");
        return mClickListener != null ? mClickListener.onDoubleClick() : false;
    }

    /**
     * Single taps are never reported as handled and are not forwarded to the listener.
     */
    @Override
    public boolean onSingleClick() {
        return false;
    }

    /**
     * Forwards to the listener's onLongClick, and returns false when there is no listener.
     */
    @Override
    public boolean onLongClick() {
        Timber.d("onDoubleClick");
        return mClickListener != null ? mClickListener.onLongClick() : false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        Timber.v("onTouchEvent[%s]", ev);
        // The detector observes and its result keeps the gesture coming to this view; the
        // superclass still handles the event, so normal click handling keeps working.
        boolean detected = getGestureDetector().onTouchEvent(ev);

        // super.onTouchEvent is the left operand, so it always runs, and the detector has already
        // seen the event above.
        return super.onTouchEvent(ev) || detected;
    }



    /**
     * Created on the first touch and then reused, so the detector keeps its state across all the
     * events of one gesture.
     */
    public GestureDetector getGestureDetector() {
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(),new GestureListener());
            mGestureDetector.setIsLongpressEnabled(true);
        }
        return mGestureDetector;
    }

    /**
     * onDown returns true, so the down event counts as handled and the view keeps receiving the
     * gesture. onLongPress ignores the result of onLongClick, and onSingleTapConfirmed reports the
     * tap as consumed without calling onSingleClick.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            BaseRelativeView.this.onLongClick();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return BaseRelativeView.this.onDoubleClick();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        /**
         * Converts screen coordinates to the list's own by subtracting the list's screen position.
         * It then returns the first child whose hit rectangle contains the point, or null if none
         * does. For example, with the list at (100, 200), the raw point (150, 260) becomes (50,
         * 60).
         */
        @Nullable
        private
        View findChild(@NonNull ListView lv, float rawX, float rawY) {
            int[] location = new int[2];
            lv.getLocationOnScreen(location);

            int x = (int) rawX - location[0];
            int y = (int) rawY - location[1];

            View child;


            Rect rect = new Rect();
            for (int i = 0, childCount = lv.getChildCount(); i < childCount; i++) {
                child = lv.getChildAt(i);
                child.getHitRect(rect);

                if (rect.contains(x, y)) {
                    return child;
                }
            }



            return null;
        }
    }

}
