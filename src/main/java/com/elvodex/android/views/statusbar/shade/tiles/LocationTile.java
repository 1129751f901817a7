package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.ReadOnlyTile;

/**
 * Shows whether location is on. Apps may not switch it, so a click opens the location settings.
 */
public class LocationTile extends ReadOnlyTile {

    public LocationTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_location);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (Device.hasKitKatApi()) {
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        }
        observeBroadcasts(filter);
        notifyStateChanged();
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    }

    @Override
    public boolean isSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected boolean isOn() {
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
        return enabled;
    }
}
