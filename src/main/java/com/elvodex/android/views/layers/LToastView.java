/*
 * Shows one Toast's view at the bottom centre of a layer and removes it after a given time. init
 * lays out the view, optionally fades it in and schedules an automatic dismiss. dismiss fades out,
 * detaches the layer and reports back to the host through onDismissed once, and the host uses that
 * callback to advance its queue. init must run before the view is attached.
 */
package com.elvodex.android.views.layers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.ILToast;
import com.elvodex.android.interfaces.corgi.ILToastHost;

public class LToastView extends FrameLayout implements ILToast {
    private ILToastHost mToastHost;
    private Toast mToast;
    private Runnable mStartDismissRunnable;
    /**
     * Guards the non-animated dismissal, so repeated calls only notify the host once, including
     * several animated dismissals that each end in dismiss(false).
     */
    private boolean mDismissed;
    @NonNull
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LToastView(Context context) {
        super(context);
    }

    public LToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    public LToastView init(@NonNull ILToastHost host, @NonNull Toast toast, boolean animate, int duration) {
        // Zero or negative durations throw before any state changes.
        if (duration <= 0) {
            throw new IllegalArgumentException("Duration must be positive value.");
        }

        mToastHost = host;
        mToast = toast;
        mDismissed = false;

        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.toast_margin_horizontal);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.toast_margin_vertical);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                verticalMargin);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        ViewUtils.removeViewParent(toast.getView());

        addView(toast.getView(), lp);

        if (animate) {
            setAlpha(0.f);
            animate()
                    .alpha(1.f)
                    .setDuration(
                            getResources().getInteger(
                                    android.R.integer.config_mediumAnimTime));
        }

        // The timer starts from a posted runnable, so the delay counts from when the view's
        // message queue runs it, which for a view not yet attached is after it attaches, not from
        // init. duration is in milliseconds, as postDelayed expects.
        post(mStartDismissRunnable = new Runnable() {
            @Override
            public void run() {
                postDelayed(mDismissRunnable, duration);
            }
        });

        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        if (mToast == null) {
            throw new IllegalStateException();
        }

        super.onAttachedToWindow();
    }

    @Override
    public void dismiss() {
        dismiss(true);
    }

    @Override
    public void dismiss(boolean animate) {
        // Both the start runnable and the delayed dismiss are cancelled first, so the timer cannot
        // fire after a manual dismissal.
        assert mStartDismissRunnable != null;
        removeCallbacks(mStartDismissRunnable);
        removeCallbacks(mDismissRunnable);

        if (!animate) {
            if (mDismissed) {
                return;
            }
            mDismissed = true;
            ViewUtils.removeViewParent(this);
            mToastHost.onDismissed(mToast);
        } else {
            // The fade uses the platform medium animation time, and its end listener finishes with
            // dismiss(false).
            animate().alpha(0.f)
                    .setDuration(
                            getResources().getInteger(
                                    android.R.integer.config_mediumAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            dismiss(false);
                        }
                    });
        }
    }

    @Override
    @NonNull
    public Toast getToast() {
        return mToast;
    }
}
