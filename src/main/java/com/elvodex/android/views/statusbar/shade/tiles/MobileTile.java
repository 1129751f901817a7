package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.network.NetworkDetector;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.ReadOnlyTile;

/**
 * Shows whether mobile data is on. Apps may not switch it, so a click opens the mobile network
 * settings.
 */
public class MobileTile extends ReadOnlyTile {

    /**
     * Hidden Settings.Global key of the mobile data switch.
     */
    private static final String SETTING_MOBILE_DATA = "mobile_data";

    @NonNull
    private final NetworkDetector.OnNetworkConnectionChanged mListener =
            new NetworkDetector.OnNetworkConnectionChanged() {
                @Override
                public void onChanged(boolean online) {
                    notifyStateChanged();
                }
            };

    public MobileTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_mobile);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkDetector.getInstance(mContext).registerListener(mListener);
        if (Device.hasTargetApi(17)) {
            observeSetting(Settings.Global.getUriFor(SETTING_MOBILE_DATA));
        }
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkDetector.getInstance(mContext).unregisterListener(mListener);
    }

    @NonNull
    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_DATA_ROAMING_SETTINGS;
    }

    @Override
    public boolean isSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    protected boolean isOn() {
        return NetworkDetector.getInstance(mContext).isMobileEnabled();
    }
}
