package com.elvodex.android.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.elvodex.android.Config;
import com.elvodex.android.api.SSApiService;

/**
 * Forwards each push message to SSApiService under the GCM action, keeping the device awake until
 * the service starts.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	private static String tag = GCMBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// This is where you can get the event details in `extras`
		Bundle extras = intent.getExtras();
        // Throws if the intent has no extras, since extras is dereferenced without a check.
        Log.i(tag, "GCM new message:" + extras.get("items"));

		// Hand the message over to SSApiService
		intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_GCM);
		// Reuses the incoming intent so its payload reaches the service, redirected explicitly to
		// SSApiService.
		ComponentName comp = new ComponentName(context.getPackageName(), SSApiService.class.getName());

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
