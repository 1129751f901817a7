package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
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
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

/**
 * Shows the battery saver (API 21+). Apps may not switch it, so a click opens its system settings.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BatterySaveTile extends BaseSwitchTile {

    @NonNull
    private final State SAVER_ON =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_battery_saver);
    @NonNull
    private final State SAVER_OFF =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_battery_saver);

    @NonNull
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyStateChanged();
        }
    };

    public BatterySaveTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.registerReceiver(mReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void click() {
        clickLong();
    }

    @Override
    public void clickLong() {
        final Intent intent = Device.hasLollipopMR1Api()
                ? new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                : new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        mHost.openApp(intent);
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    protected boolean hasSwitchPermission() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return Device.hasLollipopApi();
    }

    @NonNull
    @Override
    public State getState() {
        final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode() ? SAVER_ON : SAVER_OFF;
    }
}
