/*
 * Forwards each incoming GCM push to NetworkApiService while holding a wake lock. It tags the
 * intent with the GCM server-API action so the service can route it.
 */
package com.lantaro.core.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.lantaro.core.api.NetworkApiService;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static String tag = GCMBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "GCM new message:" + intent.getExtras().get("items"));
        intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", NetworkApiService.ACTION_SERVERAPI_GCM);
        // The explicit component redirects this same received intent, with all its extras, to
        // NetworkApiService.
        ComponentName comp = new ComponentName(context.getPackageName(), NetworkApiService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success to the broadcast sender once the service start has been requested.
        setResultCode(Activity.RESULT_OK);
    }
}
