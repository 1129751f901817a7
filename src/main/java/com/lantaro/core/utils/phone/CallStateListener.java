/*
 * Reports phone call-state changes to a callback, either from the system TelephonyManager or, when
 * faking is enabled, from a timer that flips between idle and ringing every ten seconds. start
 * registers the inner Listener for call-state events and starts the faker if faking is on; stop
 * unregisters the listener and halts the faker. Real events are deduplicated in Listener, then
 * posted to a Handler bound to the constructing thread, and they are delivered only while the
 * object is still started. Faked events call the callback directly from the Faker's handler.
 * getCallState and isCalling read whichever source is active.
 */
package com.lantaro.core.utils.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lantaro.core.utils.PermissionUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class CallStateListener {


    public interface OnCallStateChangedListener{
        void onCallStateChanged(int state);
    }
    @NonNull
    private final Context mContext;
    @NonNull
    private final OnCallStateChangedListener mCallback;
    @NonNull
    private final Handler mHandler;
    private TelephonyManager mTelephonyManager;
    /**
     * Guards start and stop so that repeated calls are no-ops.
     */
    private boolean mStarted;
    private Listener mListener;
    private boolean mFakingEnabled;
    private Faker mFaker;

    /**
     * Turning faking on while started begins toggling at once; turning it off stops and drops the
     * faker.
     */
    public void setFakingEnabled(boolean enabled) {
        this.mFakingEnabled = enabled;
        if (enabled) {
            if (mFaker == null) {
                mFaker = new Faker();
                if (mStarted) {
                    mFaker.start();
                }
            }
        } else {
            if (mFaker != null) {
                mFaker.stop();
            }
            mFaker = null;
        }
    }

    public CallStateListener(@NonNull Context context, @NonNull OnCallStateChangedListener callback) {
        mContext = context;
        mCallback = callback;
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a Looper thread, and real callbacks run there.
        mHandler = new Handler();
        mListener = new Listener(this);
    }

    public boolean startWithPermissionCheck(boolean requestIfNeeded) {
        // Without READ_PHONE_STATE nothing is registered and false is returned; the caller must
        // call again after the grant to start.
        if (PermissionUtils.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNeeded) {
                PermissionUtils.requestPermissions(mContext, Manifest.permission.READ_PHONE_STATE);
            }
            return false;
        }
        start();
        return true;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            // The service is looked up again on each start because stop drops the reference.
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
            // setFakingEnabled(true) always creates mFaker, so it is non-null here.
            if (mFakingEnabled)
                mFaker.start();
        }
    }

    public void stop() {
        if (mStarted) {
            if (mFakingEnabled)
                mFaker.stop();
            mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
            mStarted = false;
        }
    }

    public int getCallState() {
        // While faking, the toggled fake state is reported; Listener keeps tracking real changes
        // underneath.
        return mFakingEnabled ? mFaker.getCallState() : mListener.getCallState();
    }

    public boolean isCalling() {
        int callState = getCallState();
        // Ringing and off-hook both count as a call; only idle gives false.
        return callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public boolean isStarted() {
        return this.mStarted;
    }

    private void notifyCallStateChanged(final int state) {
        // Real changes are suppressed while faking, so the callback sees only faked states.
        if (!mFakingEnabled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the handler thread because stop may run between posting and
                    // delivery.
                    if (mStarted) {
                        mCallback.onCallStateChanged(state);
                    }
                }
            });
        }
    }

    private static class Listener extends PhoneStateListener {

        @NonNull
        private final Reference<CallStateListener> mCallHandlerRef;
        private int mState;

        public Listener(@NonNull CallStateListener callHandler) {
            // Weak, so this listener, registered with the telephony service, does not keep the
            // outer object reachable.
            mCallHandlerRef = new WeakReference<>(callHandler);
            mState = TelephonyManager.CALL_STATE_IDLE;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only real transitions are forwarded, and repeats are dropped; because it starts at
            // idle, an initial idle report is ignored.
            if (mState != state) {
                mState = state;
                CallStateListener handler = mCallHandlerRef.get();
                if (handler != null) {
                    handler.notifyCallStateChanged(state);
                }
            }
        }

        public int getCallState() {
            return mState;
        }
    }

    @SuppressLint("HandlerLeak")
    private class Faker extends Handler {

        /**
         * Delay in milliseconds between toggles.
         */
        private static final int FAKING_DELAY = 10000;
        private int state;
        private boolean started;

        public Faker() {
            state = TelephonyManager.CALL_STATE_IDLE;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that arrives after faking is disabled or stopped is ignored.
            if (mFakingEnabled && started) {
                toggleCallState();
                // Reschedules itself, so the state toggles every 10 seconds until stopped.
                start();
            }
        }

        public void start() {
            started = true;
            sendEmptyMessageDelayed(0, FAKING_DELAY);
        }

        /**
         * Clears the flag and drops the pending toggle, so a later start runs a single loop.
         */
        public void stop() {
            started = false;
            removeMessages(0);
        }

        private void toggleCallState() {
            // Idle goes to ringing and ringing goes back to idle; no other state is ever produced.
            state = (state == TelephonyManager.CALL_STATE_IDLE)
                    ? TelephonyManager.CALL_STATE_RINGING
                    : TelephonyManager.CALL_STATE_IDLE;

            // Called directly on the handler thread, so it skips the mStarted check that real
            // events pass through.
            mCallback.onCallStateChanged(state);
        }

        public int getCallState() {
            return state;
        }
    }

}
