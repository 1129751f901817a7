package com.elvodex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.views.security.pin.LockPinView;
import com.elvodex.android.views.security.pin.Pin;

import timber.log.Timber;

/**
 * Creates the keyguard PIN (entered twice, then stored in keyguard_security_code and
 * keyguard_pin_size) or compares an entered PIN with the stored one. The result is RESULT_OK only
 * when a PIN was created or the entered PIN matched; otherwise RESULT_CANCELED.
 */
public class LockPinActivity extends BaseActivity implements LockPinView.Callback {

    public static final String ACTION_CREATE_PIN = "lock_pin:create";
    public static final String ACTION_COMPARE_PIN = "lock_pin:compare";

    /**
     * Time the entered PIN stays on screen before the pad is cleared for the next entry.
     */
    private static final long DELAY_NEXT_ENTRY = 500L; //[ms]
    private static final long DELAY_AFTER_WRONG = 1000L; //[ms]

    @NonNull
    public static Intent newIntentToCreatePin(@NonNull Context context) {
        return new Intent(context, LockPinActivity.class).setAction(ACTION_CREATE_PIN);
    }

    @NonNull
    public static Intent newIntentToComparePin(@NonNull Context context) {
        return new Intent(context, LockPinActivity.class).setAction(ACTION_COMPARE_PIN);
    }

    @NonNull
    private final Handler mHandler = new Handler();

    @NonNull
    private final Runnable mPinCleaner = new Runnable() {
        @Override
        public void run() {
            mLockPinView.clearPin();
        }
    };

    private LockPinView mLockPinView;
    private TextView mMessageView;

    private boolean mCreate;

    /**
     * The PIN of the first entry while creating; null until it is entered.
     */
    @Nullable
    private String mFirstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);

        mCreate = ACTION_CREATE_PIN.equals(getIntent().getAction());
        Timber.d("onCreate create=%b", mCreate);

        mMessageView = (TextView) findViewById(R.id.message);
        mMessageView.setText(mCreate ? R.string.lock_pin_create : R.string.lock_pin_compare);

        mLockPinView = (LockPinView) findViewById(R.id.pin);
        // Vibration follows the same setting as on the lock screen.
        mLockPinView.setTactileFeedbackEnabled(Cfg.getInstance().getBoolean("keyguard_pattern_vibrate"));
        mLockPinView.registerListener(this);

        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mLockPinView.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onPinChanged(@NonNull Pin pin, boolean full) {
        if (!full) {
            // Editing cancels a pending clear of the previous entry.
            mHandler.removeCallbacks(mPinCleaner);
            return;
        }

        // The lock screen (PinSecurityView) compares the stored code with Pin.get(), so the code
        // is kept in that form.
        final String code = pin.get();
        if (mCreate) {
            if (mFirstPin == null) {
                mFirstPin = code;
                mLockPinView.setDisplayMode(LockPinView.DisplayMode.CORRECT);
                mMessageView.setText(R.string.lock_pin_confirm);
                mHandler.postDelayed(mPinCleaner, DELAY_NEXT_ENTRY);
            } else if (mFirstPin.equals(code)) {
                Cfg.getInstance().put(this,
                        new CfgBase.Change("keyguard_security_code", code, null),
                        new CfgBase.Change("keyguard_pin_size", pin.size(), null));
                mLockPinView.setDisplayMode(LockPinView.DisplayMode.CORRECT);
                Timber.d("PIN created");
                setResult(RESULT_OK);
                finish();
            } else {
                // The two entries differ: start again from the first one.
                mFirstPin = null;
                mLockPinView.setDisplayMode(LockPinView.DisplayMode.WRONG);
                mMessageView.setText(R.string.lock_pin_mismatch);
                mHandler.postDelayed(mPinCleaner, DELAY_AFTER_WRONG);
            }
        } else {
            String stored = Cfg.getInstance().getString("keyguard_security_code");
            if (code.equals(stored)) {
                mLockPinView.setDisplayMode(LockPinView.DisplayMode.CORRECT);
                setResult(RESULT_OK);
                finish();
            } else {
                mLockPinView.setDisplayMode(LockPinView.DisplayMode.WRONG);
                mMessageView.setText(R.string.lock_pin_wrong);
                mHandler.postDelayed(mPinCleaner, DELAY_AFTER_WRONG);
            }
        }
    }
}
