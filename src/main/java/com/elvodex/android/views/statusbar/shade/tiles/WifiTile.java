/*
 * Shows a quick-settings switch tile for Wi‑Fi whose look is one of two State objects that differ
 * only in icon. getState reads the WIFI_ON system setting and, if that setting is missing, reads
 * WifiManager's state instead. A click asks WifiManager to flip Wi‑Fi, and if that request returns
 * false it opens the system Wi‑Fi settings screen. While resumed, the tile calls
 * notifyStateChanged on changes through a content observer, or through NetworkDetector once
 * getState has set mSettingsNotFound, and onPause removes whichever one the flag picks.
 */
package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.utils.network.NetworkDetector;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

import timber.log.Timber;

public class WifiTile extends BaseSwitchTile {

    /**
     * Both states are per-instance objects that getState returns as they are, so click can tell on
     * from off by comparing references.
     */
    @NonNull
    private final State WIFI_ON =
        new State(R.drawable.ic_signal_wifi_4_bar_white_24dp, R.string.status_bar_qs_tile_wifi);
    @NonNull
    private final State WIFI_OFF =
        new State(R.drawable.ic_signal_wifi_off_white_24dp, R.string.status_bar_qs_tile_wifi);

    @NonNull
    private final WifiManager mWifiManager;

    private final NetworkDetector.OnNetworkConnectionChanged mListener =
        new NetworkDetector.OnNetworkConnectionChanged() {
            @Override
            public void onChanged(boolean online) {
                Timber.d("wifiTile network changed");
                notifyStateChanged();
            }
        };

    /**
     * Set only by getState when the system setting is absent; registerListerners and
     * unregisterListeners use it to choose NetworkDetector over the settings observer.
     */
    private boolean mSettingsNotFound = false;
    ContentObserver rotationObserver;

    public WifiTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyStateChanged();
        // The state is refreshed before listening starts, so a change made while paused is shown
        // at once.
        registerListerners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void click() {
        boolean newValue = getState() != WIFI_ON;
        // WifiManager.setWifiEnabled returns false when the request is refused, so the result
        // decides between refreshing and opening settings.
        boolean result = mWifiManager.setWifiEnabled(newValue);
        if(result) {
            notifyStateChanged();
        } else {
            // When the switch can't be made here, the user is sent to the system Wi‑Fi screen to
            // change it there.
            clickLong();
            Timber.w("Can not change WiFi setting to %b", newValue);
        }
    }

    @Override
    public void clickLong() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        mHost.openApp(intent);
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    @NonNull
    public State getState() {
        // A value of exactly 1 means on; any other stored value defers to WifiManager.
        State state;
        try {
            int result = Settings.System.getInt(mContext.getContentResolver(), Settings.System.WIFI_ON);
            Timber.d("getState Settings.Global.WIFI_ON[%d]", result);
            state = result == 1 || mWifiManager.isWifiEnabled() ? WIFI_ON : WIFI_OFF;
        } catch (Settings.SettingNotFoundException e) {
            // Remembered so later resumes listen through NetworkDetector, because there is no
            // setting to observe.
            mSettingsNotFound = true;
            int result = mWifiManager.getWifiState();
            Timber.d("getState wifiManager[%d]", result);
            // ENABLING counts as on, so the tile shows on while Wi‑Fi is still starting.
            state = result == WifiManager.WIFI_STATE_ENABLED || result == WifiManager.WIFI_STATE_ENABLING
                    ? WIFI_ON : WIFI_OFF;
        }
        return state;
    }

    @Override
    public boolean isSupported() {
        // A device without the Wi‑Fi system feature reports the tile as unsupported.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    private void registerListerners() {
        if(mSettingsNotFound) {
            NetworkDetector.getInstance(mContext).registerListener(mListener);
        } else {
            regirsterSettingsObserver();
        }
    }

    private void unregisterListeners() {
        if(mSettingsNotFound) {
            NetworkDetector.getInstance(mContext).unregisterListener(mListener);
        } else {
            uregisterSettingsObserver();
        }
    }

    private void regirsterSettingsObserver() {
        // new Handler() binds to the looper of the thread that calls onResume, and onChange runs
        // on that thread.
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Timber.d("rotationScreen changed");
                notifyStateChanged();
            }
        };
        // The true flag also reports changes to URIs beneath the observed one.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.WIFI_ON), true,
                rotationObserver);
    }

    private void uregisterSettingsObserver() {
        // Removes the observer made by the most recent register call; each resume replaces the
        // rotationObserver field with a new observer.
        mContext .getContentResolver() .unregisterContentObserver(rotationObserver);
    }
}
