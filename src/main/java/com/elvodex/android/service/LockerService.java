/*
 * Sticky background service that keeps the system keyguard disabled while it lives. Creating it
 * registers OnScreenTurnOnReceiver for screen-off and screen-on broadcasts, and destroying it
 * unregisters the receiver and re-enables the keyguard. It then broadcasts to RestartAppReceiver,
 * which starts SwipeService again if the lock is enabled.
 */
package com.elvodex.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.elvodex.android.Appz;

public class LockerService extends Service {
    private static String tag = LockerService.class.getSimpleName();
    /**
     * Screen on/off broadcasts reach only receivers registered at runtime, so this instance is
     * registered in onCreate rather than declared statically.
     */
    private BroadcastReceiver screenTurnOnReceiver = new OnScreenTurnOnReceiver();

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // Only the first start reaches the superclass. START_STICKY is returned for every start,
        // so the system recreates the service after killing it.
        if (startId == 1) {
            super.onStartCommand(intent, flag, startId);
        }
        return START_STICKY;
    }

    @Override

    public IBinder onBind(Intent intent) {
        return null;
    }

    //onCreate called when service instance created only
    //subsequent startService calls will not trigger oncreate call
    public void onCreate() {
        registerOnScreenReceiver(true);
    }

    public void onDestroy() {
        registerOnScreenReceiver(false);
        super.onDestroy();
        // An explicit broadcast to RestartAppReceiver, sent after teardown, so ending this service
        // leads to a SwipeService restart when the lock is on.
        Intent myIntent = new Intent(this, RestartAppReceiver.class);
        sendBroadcast(myIntent);
    }

    /**
     * Errors are caught and logged, so a failed register or unregister does not abort onCreate or
     * onDestroy. Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private void registerOnScreenReceiver(boolean enable) {
        try {
            if (enable) {
                IntentFilter iflt = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                iflt.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenTurnOnReceiver, iflt);
                Appz.disableKeyguard();
            } else {
                unregisterReceiver(screenTurnOnReceiver);
                Appz.reanableKeyguard();
            }
        } catch (Exception ex) {
            Log.e(tag, "registerOnScreenReceiver error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
