/*
 * Receives broadcasts without acting on them; the tag field holds the class's simple name.
 */
package com.lantaro.coreservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAppInstallUninstallReceiver extends BroadcastReceiver {
    private static String tag = OnAppInstallUninstallReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
