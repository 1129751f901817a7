/*
 * Starts the service named by getService at boot, but only if the keyguard setting in Cfg is
 * enabled.
 */
package com.lantaro.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.base.utils.VLog;
import com.lantaro.core.cfg.Cfg;

public class OnBootBroadcastReceiver extends BroadcastReceiver {
    private static String tag = OnBootBroadcastReceiver.class.getSimpleName();

    /**
     * Reread from Cfg on every onReceive and used only within that call.
     */
    private boolean isLockyEnabled;

    public OnBootBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isLockyEnabled = Cfg.getInstance().isKeyguardEnabled();

        VLog.i(tag, "OnBootBroadcastReceiver onReceive enabled=" + isLockyEnabled + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        if(isLockyEnabled) {
            // The actual class comes from the subclass override of getService.
            context.startService(new Intent(context, getService()));
        }
    }

    // Subclasses return the service to start on boot.
    protected Class getService() {
        return null;
    }
}
