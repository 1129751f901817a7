package com.elvodex.android.views.statusbar.shade.tiles;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.OnOffTile;

import timber.log.Timber;

/**
 * Shows and switches Bluetooth; if the system refuses the switch, the Bluetooth settings open
 * instead.
 */
public class BluetoothTile extends OnOffTile {

    @Nullable
    private final BluetoothAdapter mAdapter;

    public BluetoothTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_bluetooth);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        observeBroadcasts(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        notifyStateChanged();
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void click() {
        if (mAdapter == null) {
            return;
        }
        final boolean enable = !isOn();
        boolean result;
        try {
            result = enable ? mAdapter.enable() : mAdapter.disable();
        } catch (SecurityException e) {
            Timber.w(e, "No permission to switch Bluetooth");
            result = false;
        }
        if (result) {
            notifyStateChanged();
        } else {
            Timber.w("Can not change Bluetooth to %b", enable);
            clickLong();
        }
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_BLUETOOTH_SETTINGS;
    }

    @Override
    public boolean isSupported() {
        return mAdapter != null;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    protected boolean isOn() {
        if (mAdapter == null) {
            return false;
        }
        try {
            final int state = mAdapter.getState();
            // Turning on counts as on, so the tile does not flicker back while the radio starts.
            return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
        } catch (SecurityException e) {
            return false;
        }
    }
}
