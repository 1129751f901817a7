/*
 * Refreshes the shared NetworkDetector whenever the system reports a change in connectivity.
 */
package com.lantaro.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lantaro.core.utils.network.NetworkDetector;

import timber.log.Timber;

public class ConnectivityReceiver extends BroadcastReceiver {
    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("ConnectivityReceiver onReceive changed intent[%s]", intent);

        // Any other action throws IllegalStateException, so register this receiver only for
        // CONNECTIVITY_ACTION. A null action throws NullPointerException from the string switch.
        switch (intent.getAction()) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                NetworkDetector.getInstance(context).update();

                break;
            default:
                throw new IllegalStateException();
        }


    }
}
