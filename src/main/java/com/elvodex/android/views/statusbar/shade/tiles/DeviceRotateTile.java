package com.elvodex.android.views.statusbar.shade.tiles;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.PermissionUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.OnOffTile;

import timber.log.Timber;

/**
 * Shows and switches the auto-rotation of the screen (Settings.System.ACCELEROMETER_ROTATION).
 * Writing it needs WRITE_SETTINGS; without it the screen that grants it opens.
 */
public class DeviceRotateTile extends OnOffTile {

    public DeviceRotateTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_rotation);
    }

    @Override
    public void onResume() {
        super.onResume();
        observeSetting(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION));
        notifyStateChanged();
    }

    @Override
    public void click() {
        final boolean auto = !isOn();
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, auto ? 1 : 0);
            notifyStateChanged();
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.w(e, "Can not change the auto-rotation to %b", auto);
            requestWriteSettings();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings() {
        if (Device.hasMarshmallowApi()) {
            mHost.openApp(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + mContext.getPackageName())));
        } else {
            clickLong();
        }
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_DISPLAY_SETTINGS;
    }

    @Override
    protected boolean hasSwitchPermission() {
        return PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_SETTINGS);
    }

    @Override
    protected boolean isOn() {
        final int value = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        return value == 1;
    }
}
