/*
 * Logs each connectivity broadcast and then passes it unchanged to the core library's connectivity
 * receiver.
 */
package com.elvodex.android.receivers;

import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class ConnectivityReceiver extends com.lantaro.core.receivers.ConnectivityReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("ConnectivityReceiver onReceive changed intent[%s]", intent);
        super.onReceive(context, intent);
    }
}
