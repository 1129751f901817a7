/*
 * Process-wide helper that turns the lock screen off and back on through one lazily created
 * KeyguardLock. A flag tracks whether it is currently disabled, so repeated disable or enable
 * calls after the first do nothing.
 */
package com.lantaro.core.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class KeyguardMgr {
    private static final String KEYGUARD_TAG = "corgi_kg";
    private static KeyguardMgr sInstance = null;
    private KeyguardManager.KeyguardLock mLock = null;
    /**
     * Prevents a second disableKeyguard, or a reenableKeyguard with no disable before it.
     */
    private AtomicBoolean mDisabled = new AtomicBoolean(false);

    private KeyguardMgr() {

    }

    public static KeyguardMgr getInstance(){
        if(sInstance == null){
            sInstance = new KeyguardMgr();
        }
        return sInstance;
    }

    public void disable(Context context){
        Timber.v("disableKeyguard %b", mDisabled.get());
        if(!mDisabled.get()){
            getLock(context).disableKeyguard();
            mDisabled.set(true);
        }
    }

    public void enable(Context context){
        Timber.v("enableKeyguard %b", mDisabled.get());
        if(mDisabled.get()){
            getLock(context).reenableKeyguard();
            mDisabled.set(false);
        }
    }

    private KeyguardManager.KeyguardLock getLock(Context context){
        if(mLock == null){
            // Built from the first context passed and then reused, so enable acts on the same lock
            // that disable used.
            mLock = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(KEYGUARD_TAG);
        }
        return mLock;
    }

}
