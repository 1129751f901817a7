package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.ReadOnlyTile;

/**
 * Shows the battery saver (API 21+). Apps may not switch it, so a click opens its system settings.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BatterySaveTile extends ReadOnlyTile {

    public BatterySaveTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_battery_saver);
    }

    @Override
    public void onResume() {
        super.onResume();
        observeBroadcasts(new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        notifyStateChanged();
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Device.hasLollipopMR1Api()
                ? Settings.ACTION_BATTERY_SAVER_SETTINGS
                : Intent.ACTION_POWER_USAGE_SUMMARY;
    }

    @Override
    public boolean isSupported() {
        return Device.hasLollipopApi();
    }

    @Override
    protected boolean isOn() {
        final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }
}
