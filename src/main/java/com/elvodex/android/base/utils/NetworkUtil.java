/*
 * Static helpers that read the current connection state from the ConnectivityManager or system
 * settings; each call reads fresh state and nothing is kept between calls.
 */
package com.elvodex.android.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtil {

    /**
     * Returns false when the service or an active network is missing, otherwise whether that
     * active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null) {
                result = network.isConnected();
            }
        }
        return result;
    }
    public static boolean isPlaneModeON(Context context){

        // Reads the airplane-mode setting, treating a missing value as 0, which means off.
        int    airplaneModeOn = Settings.System.getInt( context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        return airplaneModeOn == 1;
    }

    public static boolean isConnectionMobile(Context context) {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // Unlike isNetworkAvailable, the manager is not null-checked here; the network type counts
        // only when it is both available and connected.
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((mobile != null) && mobile.isAvailable() && mobile.isConnected()) {
            VLog.d("NetworkUtil","Found Mobile Internet Network");
            result = true;
        }

        return result;
    }

    public static boolean isConnectionWiFi(Context context) {
        boolean result;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null) && mobile.isAvailable() && mobile.isConnected()) {
            VLog.d("NetworkUtil","Found WIFI Internet Network");
            result = true;
        } else result = false;

        return result;
    }
}
