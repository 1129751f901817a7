package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

/**
 * Shows whether location is on. Apps may not switch it, so a click opens the location settings.
 */
public class LocationTile extends BaseSwitchTile {

    @NonNull
    private final State LOCATION_ON =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_location);
    @NonNull
    private final State LOCATION_OFF =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_location);

    @NonNull
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyStateChanged();
        }
    };

    public LocationTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (Device.hasKitKatApi()) {
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        }
        mContext.registerReceiver(mReceiver, filter);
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
        mHost.openApp(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @NonNull
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public State getState() {
        final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled;
        if (lm != null && Device.hasTargetApi(28)) {
            enabled = lm.isLocationEnabled();
        } else if (Device.hasKitKatApi()) {
            enabled = Settings.Secure.getInt(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            enabled = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
        return enabled ? LOCATION_ON : LOCATION_OFF;
    }
}
