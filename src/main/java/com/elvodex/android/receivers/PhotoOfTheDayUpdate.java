/*
 * Reloads the wallpaper from the photo-of-the-day source when a broadcast arrives. It does nothing
 * unless the keyguard is enabled, the device is online, the wallpaper mode setting equals 2 and
 * the photo manager reports that it is update time. Only then does it ask the wallpaper manager to
 * load, with both arguments null.
 */
package com.elvodex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantaro.core.api.photos.PhotoOfTheDayManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.network.NetworkDetector;
import com.elvodex.android.images.wallpaper.WallpapareManager;

import timber.log.Timber;

public class PhotoOfTheDayUpdate extends BroadcastReceiver {
    private static String tag = PhotoOfTheDayUpdate.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(tag).d("PhotoOfTheDayUpdate onReceive");

        boolean isLockyEnabled = Cfg.getInstance().isKeyguardEnabled();

        if (!(isLockyEnabled) || NetworkDetector.getInstance(context).isOffline()) {
            Timber.tag(tag).d("PhotoOfTheDayUpdate Disabled or no internet.");
            return; // locky service disabled or there is no Internet connection.
        }
        // With any wallpaper mode other than 2, the receiver returns without loading anything.
        if (2 == Cfg.getInstance().getInt("ui_wallpaper_mode")) {
            if (PhotoOfTheDayManager.getInstance().isUpdateTime()) {
                Timber.tag(tag).d("PhotoOfTheDayUpdate Is Update time!");

                WallpapareManager.getInstance().loadWallpaper(null, null);
            }
        }
    }
}
