/*
 * Checks a PIN typed into a child LockPinView, found after inflation under the id pin. Every
 * change is first passed to an optional outside callback. Once the PIN is full and checking is on,
 * it is compared on the main thread with the configured code, ignoring case. A match confirms the
 * base class callback once; a mismatch calls wrong, which shows the error and clears the PIN a
 * second later. With checking turned off, a caller can judge the PIN through setPinCallback and
 * call wrong itself, while the base class animation drives the PIN view's progress, enabled state
 * and offset.
 */
package com.elvodex.android.views.security;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.views.security.pin.LockPinView;
import com.elvodex.android.views.security.pin.Pin;

import timber.log.Timber;

public class PinSecurityView extends SecurityView {
    /**
     * Time to wait between wrong attempt and pin view reload.
     */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PIN_VIEW = 1000L; //[ms]
    /**
     * Runnable that clears pin in lock pin view.
     */
    @NonNull
    private final Runnable mLockPinViewCleaner = new Runnable() {
        @Override
        public void run() {
            mLockPinView.clearPin();
        }
    };
    private LockPinView mLockPinView;
    /**
     * Optional listener told of every change before the built-in check; may be null.
     */
    private LockPinView.Callback mPinCallback;
    /**
     * Checking is on unless setIsCheck turns it off.
     */
    private boolean isCheck = true;

    public PinSecurityView(Context context) {
        super(context);
    }

    public PinSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinSecurityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinSecurityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLockPinView = (LockPinView) findViewById(R.id.pin);

        mLockPinView.registerListener(new LockPinView.Callback() {
            @Override
            public void onPinChanged(@NonNull final Pin pin, final boolean isFull) {
                if (mPinCallback != null) {
                    mPinCallback.onPinChanged(pin, isFull);
                }
                if (!isFull) {
                    // Typing again cancels a pending clear so the new digits are not wiped.
                    mLockPinView.removeCallbacks(mLockPinViewCleaner);
                } else {
                    if (isCheck) {
                        String code = Cfg.getInstance().getString("keyguard_security_code");
                        Timber.d("isCheck pin");
                        // An empty or missing code accepts any full PIN; otherwise e.g. code
                        // "1234" matches only pin "1234".
                        if (TextUtils.isEmpty(code) || code.equalsIgnoreCase(pin.get())) {
                            mLockPinView.setDisplayMode(LockPinView.DisplayMode.CORRECT);

                            if (mCallback != null) {
                                mCallback.onIdentityConfirmed();
                                // One-shot; a later match without a new request only logs.
                                mCallback = null;

                                if (mIndependent) {
                                    // Only an independent view hides itself after success.
                                    startHideForwardAnimation();
                                }
                            } else {
                                Timber.i("Failed identity confirmed event: no callback;");
                            }
                        } else {
                            wrong();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void performUnlockAnimation(float progress) {
        super.performUnlockAnimation(progress);

        mLockPinView.setAnimationProgress(progress);
        mLockPinView.setEnabled(progress >= 0.999f);

        // as we don't use translation here, do it manually
        float y = mAnimOffsetY * (1.0f - progress);
        mLockPinView.setTranslationY(y);
    }

    @Override
    public void performUnlockPostAnimation(float progress) {
        super.performUnlockPostAnimation(progress);

        mLockPinView.setAnimationProgress(2.0f - progress);
        mLockPinView.setEnabled(progress >= 0.999f);

        // as we don't use translation here, do it manually
        float y = (-mAnimOffsetY) * progress;
        mLockPinView.setTranslationY(y);
    }

    @Override
    protected void performShowOrHide(boolean shown) {
        super.performShowOrHide(shown);

        if (shown) {
            final Cfg cfg = Cfg.getInstance();
            // Uses the same vibration key as the pattern view.
            boolean tactileFeedback = cfg.getBoolean("keyguard_pattern_vibrate");

            mLockPinView.setTactileFeedbackEnabled(tactileFeedback);
            // Every time the view becomes shown it starts with an empty PIN.
            mLockPinView.clearPin();
        }
    }

    public void setPinCallback(LockPinView.Callback pinCallback) {
        // Replaces any earlier listener; null stops forwarding.
        this.mPinCallback = pinCallback;
    }

    public void wrong() {
        // Public so a caller that checks the PIN itself can show the error.
        mLockPinView.setDisplayMode(LockPinView.DisplayMode.WRONG);

        // Clear the pin after a small delay.
        // However, we should keep the mistake pin for a while, in order to
        // the user can see what he/she did.
        mLockPinView.postDelayed(mLockPinViewCleaner, DELAY_TIME_TO_RELOAD_LOCK_PIN_VIEW);
    }

    public void setIsCheck(boolean isCheck) {
        // When false, full PINs are only forwarded, with no confirmation and no error shown.
        this.isCheck = isCheck;
    }
}
