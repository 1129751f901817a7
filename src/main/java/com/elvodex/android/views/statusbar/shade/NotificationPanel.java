/*
 * A FrameLayout that hosts the notification stack (found by id after inflation) and positions it.
 * Vertical position and height come from either a forced pair or a shared pair, with forced values
 * taking precedence while they are not -1, and only changed values are pushed to the stack.
 * Touches are dropped for a whole gesture when the shade panel reports a shared, unexpanded state
 * or the Presenter is confirming the user. Sandbox wraps alpha and scale setters of this view in
 * indexed MultiplyProperty slots.
 */
package com.elvodex.android.views.statusbar.shade;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lantaro.core.utils.MultiplyProperty;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.views.notifications.NotificationStackView;
import com.elvodex.android.views.statusbar.ShadePanel;

import timber.log.Timber;

public class NotificationPanel extends FrameLayout {
    /**
     * Guards init so the Sandbox is created once even if init is reached more than once.
     */
    private boolean mInitialized;
    private boolean mIsIgnoringTouchEvent;

    private NotificationStackView mNotificationStack;
    private Sandbox mSandbox;
    private ShadePanel mShadePanel;


    /**
     * -1 means "not forced"; refreshProps then falls back to the shared values.
     */
    private int mForcedHeight = -1;
    private int mForcedY = -1;

    private int mRequestedMinHeight;
    private int mRequestedMinY;
    private int mSharedHeight;
    private int mSharedY;
    /**
     * Last values pushed to the stack. They start at 0, so a first target of 0 is never pushed.
     */
    private int mHeight;
    private int mY;

    public NotificationPanel(Context context) {
        super(context);
        init();
    }

    public NotificationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if(!mInitialized) {
            mInitialized = true;
            mSandbox = new Sandbox(this);
        }
    }

    /**
     * Delegates to the stack, which exists only after onFinishInflate.
     */
    public void reset(boolean hide) {
        mNotificationStack.reset(hide);
    }

    @NonNull
    public final NotificationStackView getNotificationStackView() {
        return mNotificationStack;
    }

    @NonNull
    public final Sandbox getPropertySandbox() {
        return mSandbox;
    }

    public void setShadePanel(@NonNull ShadePanel shadePanel) {
        this.mShadePanel = shadePanel;
    }

    /**
     * Only logs the state; nothing else is stored or changed.
     */
    public void setPreState(@NonNull ShadePanel.PreState state) {
        Timber.d("Featuring the pre-state=" + state);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNotificationStack = (NotificationStackView) findViewById(R.id.stack);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Decided only on ACTION_DOWN and then kept for every later event of the gesture,
                // so a whole gesture is either dispatched or dropped. setShadePanel must have been
                // called before the first touch.
                mIsIgnoringTouchEvent = (!mShadePanel.isExpanded() && mShadePanel.isShared()) ||
                        (Presenter.getInstance().isConfirmingUser());
                break;
            }
        }
        if(mIsIgnoringTouchEvent) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Dispatches directly to FrameLayout, skipping the ignore check in dispatchTouchEvent.
     */
    public boolean dispatchWireTouchEvent(@NonNull MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Shared values only take effect for a dimension whose forced value is -1.
     */
    public void requestLocateSharedNotifications(int y, int height) {
        mSharedHeight = height;
        mSharedY = y;
        refreshProps();
    }

    /**
     * Passing -1 for y or height releases that dimension back to the shared value.
     */
    public void requireLocateNotifications(int y, int height) {
        mForcedHeight = height;
        mForcedY = y;

        refreshProps();
    }

    public void collapseNotifications() {
        mNotificationStack.collapseNotifications();
    }

    /**
     * Resolves each dimension separately. For example, forced height -1 with shared height 400
     * gives 400, while forced height 200 gives 200 whatever the shared height is. The stack
     * setters run only when a resolved value differs from the last one sent, and the assignment
     * inside the argument records it.
     */
    private void refreshProps() {
        int height = mForcedHeight == -1 ? getSharedHeight() : mForcedHeight;
        int y = mForcedY == -1 ? getSharedY() : mForcedY;
        if(mHeight != height) {
            mNotificationStack.setStackHeight(mHeight = height);
        }
        if(mY != y) {
            mNotificationStack.setStackY(mY = y);
        }
    }

    public int getSharedY() {
        return mSharedY;
    }

    public int getSharedHeight() {
        return mSharedHeight;
    }

    public int getCurY() { return mY;}

    public int getCurHeight() { return mHeight;}

    /**
     * Holds three MultiplyProperty objects, one each for alpha, scaleX and scaleY of the panel.
     * Each is created with a setter name, 1F and 3. The one-argument setters write slot 0; how
     * slots combine is decided inside MultiplyProperty.
     */
    public static class Sandbox {

        @NonNull
        private final View mView;
        @NonNull
        private final MultiplyProperty mPropAlpha;
        @NonNull
        private final MultiplyProperty mPropScaleX;
        @NonNull
        private final MultiplyProperty mPropScaleY;

        /**
         * Private, so only NotificationPanel can create it, in init.
         */
        private Sandbox(@NonNull View view) {
            mView = view;

            mPropAlpha = new MultiplyProperty(view, "setAlpha", 1F, 3);
            mPropScaleX = new MultiplyProperty(view, "setScaleX", 1F, 3);
            mPropScaleY = new MultiplyProperty(view, "setScaleY", 1F, 3);
        }

        public void setAlpha(float alpha) {
            setAlpha(alpha, 0);
        }

        /**
         * Private, so outside callers can write alpha only through slot 0, unlike the scale
         * setters.
         */
        private void setAlpha(float alpha, int index) {
            mPropAlpha.set(index, alpha);
        }

        public void setScaleX(float scaleX) {
            setScaleX(scaleX, 0);
        }

        public void setScaleX(float scaleX, int index) {
            mPropScaleX.set(index, scaleX);
        }

        public void setScaleY(float scaleY) {
            setScaleY(scaleY, 0);
        }

        public void setScaleY(float scaleY, int index) {
            mPropScaleY.set(index, scaleY);
        }
    }
}
