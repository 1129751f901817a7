package com.lantaro.core.utils.power;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerUtils {

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }
}
