/*
 * Receives the install referrer broadcast and forwards the same intent to Google Analytics'
 * campaign receiver and to AppMetrica's handler. It then records the referrer string as an
 * analytics event when one is present.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.utils.StringUtils;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.yandex.metrica.MetricaEventHandler;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String PLAY_STORE_REFERRER_KEY = "referrer";
    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra(PLAY_STORE_REFERRER_KEY);
        Log.i(TAG, String.format("onReceive[%s] extras[%s]", referrer, intent.getExtras()));

        new CampaignTrackingReceiver().onReceive(context, intent);
        new MetricaEventHandler().onReceive(context, intent);

        // A null or empty referrer only skips the custom event; both forwarders above have already
        // received the intent.
        if (StringUtils.isNotEmpty(referrer)) {
            AnalyticsManager.getInstance().trackEvent("Target","install_referrer", referrer);
        }
    }
}
