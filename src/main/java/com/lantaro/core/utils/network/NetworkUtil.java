package com.lantaro.core.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import timber.log.Timber;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        // Uses the application context, so any Context the caller passes gives the same manager.
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = null;

        if (cm != null) {
            network = cm.getActiveNetworkInfo();

            if (network != null) {
                result = network.isConnected();
            }
        } else {
            Timber.w("isNetwork ConnectivityManager is Null");
        }

        if (result) {
            Timber.d("isNetwork Available %b, %s", result, network);
        } else {
            // Only result fills the format; network is passed but never printed.
            Timber.w("isNetwork Not Available %b", result, network);
        }

        return result;
    }

    /**
     * check system_prop Settings.System.AIRPLANE_MODE_ON
     *
     * @param context - android context
     * @return - true - mean mode ON, false - OFF
     */
    public static boolean isPlaneModeON(Context context) {
        // Defaults to 0, so a missing setting reads as airplane mode off.
        int airplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);

        return airplaneModeOn == 1;
    }

    /**
     * Detects current connection type to Mobile and return true.
     * If there any connection exists it will check it's connected and available
     *
     * @param context - Android Context
     * @return - true - mean network is connected and type is Mobile
     */
    public static boolean isConnectionMobile(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isConnectionMobile(manager);
    }

    /**
     * Cast current network to Mobile and check is available and connected
     *
     * @param manager - connectivity manager, could be get from Context
     * @return - true - mean network is connected and type is Mobile
     */
    public static boolean isConnectionMobile(ConnectivityManager manager) {
        // Needs all three: a non-null info, an available interface and an established connection.
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean connected = false;
        if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
            connected = true;
            Timber.d("NetworkUtil Found Mobile Internet Network[%s] extra[%s] type[%s] subtype[%s]"
                    , mobile, mobile.getExtraInfo(), mobile.getTypeName(), mobile.getSubtypeName());
        }

        return connected;
    }

    public static boolean isMobileEnabled(Context context) {
        boolean isMobileDataEnabled = false;
        try {
            String settings = "mobile_data";
            // The single-argument getLong throws SettingNotFoundException when the key is absent,
            // which sends the flow to the fallback below.
            long value = Settings.Global.getLong(context.getApplicationContext().getContentResolver()
                    , settings);
            Timber.d("mobile_data setting[%s] = %d", settings, value);
            // Only the exact value 1 counts as enabled.
            isMobileDataEnabled = value == 1;
        } catch (Settings.SettingNotFoundException e) {
            Timber.e("mobile_data not found setting");
            e.printStackTrace();
            // fall back to the mobile network state
            final ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Fallback counts mobile as enabled when it is connected or still connecting.
            isMobileDataEnabled = isMobileEnabled(manager);
        }

        return isMobileDataEnabled;
    }

    public static boolean isMobileEnabled(ConnectivityManager manager) {
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean connected = false;
        // Unlike isConnectionMobile, a link that is still connecting also counts.
        if (mobile != null && mobile.isAvailable() && mobile.isConnectedOrConnecting()) {
            connected = true;
            Timber.d("NetworkUtil Found Mobile Internet Network[%s] extra[%s] type[%s] subtype[%s]"
                    , mobile, mobile.getExtraInfo(), mobile.getTypeName(), mobile.getSubtypeName());
        }

        return connected;
    }

    public static boolean isWifiEnabled(ConnectivityManager manager) {
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean connected = false;
        // Only checks availability, so WiFi can be reported enabled while not connected.
        if (mobile != null && mobile.isAvailable()) {
            connected = true;
            Timber.d("NetworkUtil Found Mobile Internet Network[%s] extra[%s] type[%s] subtype[%s]"
                    , mobile, mobile.getExtraInfo(), mobile.getTypeName(), mobile.getSubtypeName());
        }

        return connected;
    }

    /**
     * Cast current network to WiFi and check is available and connected
     *
     * @param manager - connectivity manager, could be get from Context
     * @return - true - mean network is connected and type is WIFI
     */
    public static boolean isConnectionWiFi(ConnectivityManager manager) {

        boolean connected = false;
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (network != null && network.isAvailable() && network.isConnected()) {
            connected = true;
            Timber.d("NetworkUtil Found WIFI Internet Network[%s] extra[%s] type[%s] subtype[%s]", network, network.getExtraInfo(), network.getTypeName(), network.getSubtypeName());
        }

        return connected;
    }

    /**
     * Detects current connection type to WIFI and return true.
     * If there any connection exists it will check it's connected and available
     *
     * @param context - Android Context
     * @return - true - mean network is connected and type is WIFI
     */
    public static boolean isConnectionWiFi(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return isConnectionWiFi(manager);
    }

    /**
     * Find max Internet chance for current connection.
     * It could be GSM / GPRS, EDGE, UMTS, HSPA, 3G, 4G etc
     * Best way to detect with subtype names as example:
     * Mobile Internet Network[Internet EDGE TypeName[MOBILE] subType[EDGE] state[CONNECTED/CONNECTED] mobile interface is available[true] isConnected[true]]
     * Mobile Internet Network[Internet HSDPA TypeName[MOBILE] subType[HSDPA] state[CONNECTED/CONNECTED] mobile interface is available[true] isConnected[true]]
     * Mobile Internet Network[Internet LTE TypeName[MOBILE] subType[LTE] state[CONNECTED/CONNECTED] mobile interface is available[true] isConnected[true]]
     *
     * @param manager - connectivity manager, could be get from Context
     * @return - String constants of possible mobile coverage during network connected
     */
    public static String getMobileType(ConnectivityManager manager) {
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        String sub = null;
        // Returns null when there is no available mobile network or the subtype is not in the
        // table below.
        if (mobile != null && mobile.isAvailable()) {
            Timber.d("NetworkUtil Found Mobile Internet Network[%s] extra[%s] type[%s] subtype[%s]"
                    , mobile, mobile.getExtraInfo(), mobile.getTypeName(), mobile.getSubtypeName());
            sub = shortMobileType(mobile.getSubtypeName());
        }

        return sub;
    }

    private static String shortMobileType(String subtypeName) {
        String ret;
        if (subtypeName == null) {
            return null;
        }
        switch (subtypeName) {
            case "UMTS":
                ret = "3G";
                break;
            case "EDGE":
                ret = "E";
                break;
            case "GPRS":
                ret = "G";
                break;
            case "LTE":
                ret = "LTE";
                break;
            // "HSPA Plus" maps to H+, while "HSPA+" falls through to H with plain HSPA.
            case "HSPA Plus":
                ret = "H+";
                break;
            case "HSPA+":
            case "HSPA":
                ret = "H";
                break;
            default:
                ret = null;
        }

        return ret;
    }

    public static boolean setMobileDataState(Context context, boolean mobileDataEnabled) {
        boolean success = true;
        try {
            TelephonyManager telephonyService = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a
            // missing method lands in the catch with success false.
            Method setMobileDataEnabledMethod = telephonyService.getClass()
                    .getDeclaredMethod("setDataEnabled", boolean.class);

            if (setMobileDataEnabledMethod != null) {
                // Any failure inside the call, for example missing permission, surfaces as an
                // exception and gives false.
                setMobileDataEnabledMethod.invoke(telephonyService, mobileDataEnabled);
            } else {
                success = false;
            }
        } catch (Exception ex) {
            Timber.e(ex, "Error setting mobile data state");
            success = false;
        }

        return success;
    }
}
