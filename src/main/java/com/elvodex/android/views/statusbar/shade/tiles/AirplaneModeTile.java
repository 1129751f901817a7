package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.ReadOnlyTile;

/**
 * Shows the airplane mode. Apps may not switch it, so a click opens its system settings.
 */
public class AirplaneModeTile extends ReadOnlyTile {

    public AirplaneModeTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_airplane);
    }

    @Override
    public void onResume() {
        super.onResume();
        observeSetting(getUri());
        notifyStateChanged();
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_AIRPLANE_MODE_SETTINGS;
    }

    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected boolean isOn() {
        final int value = Device.hasTargetApi(17)
                ? Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
                : Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        return value != 0;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private Uri getUri() {
        return Device.hasTargetApi(17)
                ? Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON)
                : Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON);
    }
}
