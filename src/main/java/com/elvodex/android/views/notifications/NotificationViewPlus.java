package com.elvodex.android.views.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Notification card of the stack, which also fades out when its notification goes away.
 */
public class NotificationViewPlus extends NotificationView {

    private boolean mDisappearing;

    public NotificationViewPlus(Context context) {
        super(context);
    }

    public NotificationViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A disappearing card takes no touches; when it stays after all it is shown fully again.
     */
    public void setDisappearing(boolean disappearing) {
        if (mDisappearing != disappearing) {
            mDisappearing = disappearing;
            setEnabled(!disappearing);
            if (disappearing) {
                removeToggleAndCollapseCallbacks();
                setTapping(false);
            } else {
                animate().cancel();
                setAlpha(1f);
            }
        }
    }

    /**
     * Forgets taps and collapses a card that is not held expanded by the shade; when cloaking (the
     * lock hides) that happens without animation.
     */
    public void reset(boolean cloak) {
        removeToggleAndCollapseCallbacks();
        setTapping(false);
        if (!isUnchained()) {
            collapse(!cloak);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children (action buttons) get nothing while disappearing.
        return mDisappearing || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mDisappearing && super.onTouchEvent(event);
    }
}
