package com.lantaro.core.base.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * What the device is and runs.
 */
public class Device {

    public static final String API_VERSION_NAME_SHORT = Build.VERSION.RELEASE;

    public static boolean hasTargetApi(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean hasGingerbread() {
        return hasTargetApi(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean hasJellyBeanApi() {
        return hasTargetApi(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean hasJellyBeanMR2Api() {
        return hasTargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean hasKitKatApi() {
        return hasTargetApi(Build.VERSION_CODES.KITKAT);
    }

    public static boolean hasKitKatWatchApi() {
        return hasTargetApi(Build.VERSION_CODES.KITKAT_WATCH);
    }

    public static boolean hasLollipopApi() {
        return hasTargetApi(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean hasLollipopMR1Api() {
        return hasTargetApi(Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static boolean hasMarshmallowApi() {
        return hasTargetApi(Build.VERSION_CODES.M);
    }

    @NonNull
    public static String getModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getUDID(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @NonNull
    public static Point getScreenSize(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * True when the system shows an on-screen navigation bar.
     */
    public static boolean hasNavBar(@NonNull Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * True when the user let the given notification listener service read notifications.
     */
    public static boolean hasNotifiesAccess(@NonNull Context context,
                                            @NonNull Class<? extends Service> service) {
        String listeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (TextUtils.isEmpty(listeners)) return false;
        ComponentName component = new ComponentName(context, service);
        for (String name : listeners.split(":")) {
            if (component.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
