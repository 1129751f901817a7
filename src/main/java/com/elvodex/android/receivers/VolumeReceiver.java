/*
 * Abstract receiver that routes ringer-mode changes and the volume-changed broadcast to two
 * package-private hooks that subclasses implement. Any other action throws IllegalStateException,
 * so it must be registered only for those two actions.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import timber.log.Timber;

public abstract class VolumeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("VolumeReceiver onReceive changed intent[%s]", intent);
        final String action = intent.getAction();
        switch (action) {
            case AudioManager.RINGER_MODE_CHANGED_ACTION:
                onRingModeChanged();
                break;
            case "android.media.VOLUME_CHANGED_ACTION":
                onVolumeChanged();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    abstract void onRingModeChanged();
    abstract void onVolumeChanged();
}
