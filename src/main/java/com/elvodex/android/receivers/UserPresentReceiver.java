/*
 * On the user-present broadcast, starts LockService when the keyguard setting is on, passing the
 * same action in the start intent. Any other action throws IllegalStateException.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.services.LockService;

import timber.log.Timber;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_USER_PRESENT:
                if(Cfg.getInstance().isKeyguardEnabled()) {
                    Timber.i("UserPresent: Starting corgi service.");
                    final Intent i = new Intent(context, LockService.class);
                    // Copies the broadcast action into the service intent, so the start request
                    // carries what triggered it.
                    i.setAction(Intent.ACTION_USER_PRESENT);
                    context.startService(i);
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
