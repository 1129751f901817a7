package com.lantaro.signinweb.customtabs;

import android.support.customtabs.CustomTabsClient;

/**
 * Callbacks for service connection events.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
