package com.lantaro.core.utils.power;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.lantaro.core.Binfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the system's battery saver mode while started. The static methods tell the mode that a
 * started detector saw last.
 */
public class PowerSaveDetector {

    public interface OnPowerSaveChanged {
        void onPowerSaveChanged(boolean isPowerSaveMode);
    }

    private static volatile boolean sPowerSaving = Binfo.DEBUG_POWER_SAVING;

    public static boolean isPowerSaving() {
        return sPowerSaving;
    }

    public static boolean isNotPowerSaving() {
        return !sPowerSaving;
    }

    @NonNull
    public static PowerSaveDetector newInstance(@NonNull Context context) {
        return new PowerSaveDetector(context);
    }

    private final Context mContext;
    private final List<OnPowerSaveChanged> mListeners = new ArrayList<>();
    private boolean mPowerSaveMode;
    private boolean mStarted;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private PowerSaveDetector(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void start() {
        if (mStarted) return;
        mStarted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }
        update();
    }

    public void stop() {
        if (!mStarted) return;
        mStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    public boolean isPowerSaveMode() {
        return mPowerSaveMode;
    }

    public boolean isNotPowerSaveMode() {
        return !mPowerSaveMode;
    }

    public void registerListener(@NonNull OnPowerSaveChanged listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(@NonNull OnPowerSaveChanged listener) {
        mListeners.remove(listener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void update() {
        boolean mode = Binfo.DEBUG_POWER_SAVING;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mode |= pm.isPowerSaveMode();
        }
        sPowerSaving = mode;
        if (mode != mPowerSaveMode) {
            mPowerSaveMode = mode;
            for (OnPowerSaveChanged listener : new ArrayList<>(mListeners)) {
                listener.onPowerSaveChanged(mode);
            }
        }
    }
}
