/*
 * Stand-in for Yandex Metrica's MetricaEventHandler (an analytics service's install-referrer
 * receiver): logs the referrer it is handed.
 */
package com.yandex.metrica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MetricaEventHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("YandexMetrica", "referrer " + intent.getStringExtra("referrer"));
    }
}
