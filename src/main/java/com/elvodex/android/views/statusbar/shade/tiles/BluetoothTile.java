package com.elvodex.android.views.statusbar.shade.tiles;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

import timber.log.Timber;

/**
 * Shows and switches Bluetooth; if the system refuses the switch, the Bluetooth settings open
 * instead.
 */
public class BluetoothTile extends BaseSwitchTile {

    @NonNull
    private final State BLUETOOTH_ON =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_bluetooth);
    @NonNull
    private final State BLUETOOTH_OFF =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_bluetooth);

    @Nullable
    private final BluetoothAdapter mAdapter;

    @NonNull
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyStateChanged();
        }
    };

    public BluetoothTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void click() {
        if (mAdapter == null) {
            return;
        }
        final boolean enable = getState() != BLUETOOTH_ON;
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

    @Override
    public void clickLong() {
        mHost.openApp(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return mAdapter != null;
    }

    @NonNull
    @Override
    @SuppressWarnings("MissingPermission")
    public State getState() {
        if (mAdapter == null) {
            return BLUETOOTH_OFF;
        }
        try {
            final int state = mAdapter.getState();
            // Turning on counts as on, so the tile does not flicker back while the radio starts.
            return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON
                    ? BLUETOOTH_ON : BLUETOOTH_OFF;
        } catch (SecurityException e) {
            return BLUETOOTH_OFF;
        }
    }
}
