/*
 * Stand-in for Yandex Metrica's YandexMetrica (an analytics service). The served library refuses
 * the app's placeholder API key, so this keeps the calls the app makes and only logs the events.
 */
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";
    private static YandexMetricaConfig sConfig;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        sConfig = config;
    }

    public static void setLogEnabled() {
    }

    public static void reportEvent(String eventName) {
        if (sConfig != null && sConfig.logEnabled) {
            Log.i(TAG, "event " + eventName);
        }
    }
}
