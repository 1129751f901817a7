package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.network.NetworkDetector;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

/**
 * Shows whether mobile data is on. Apps may not switch it, so a click opens the mobile network
 * settings.
 */
public class MobileTile extends BaseSwitchTile {

    /**
     * Hidden Settings.Global key of the mobile data switch.
     */
    private static final String SETTING_MOBILE_DATA = "mobile_data";

    @NonNull
    private final State MOBILE_ON =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_mobile);
    @NonNull
    private final State MOBILE_OFF =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_mobile);

    @NonNull
    private final NetworkDetector.OnNetworkConnectionChanged mListener =
            new NetworkDetector.OnNetworkConnectionChanged() {
                @Override
                public void onChanged(boolean online) {
                    notifyStateChanged();
                }
            };

    @NonNull
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            notifyStateChanged();
        }
    };

    public MobileTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkDetector.getInstance(mContext).registerListener(mListener);
        if (Device.hasTargetApi(17)) {
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(SETTING_MOBILE_DATA), false, mObserver);
        }
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkDetector.getInstance(mContext).unregisterListener(mListener);
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void click() {
        clickLong();
    }

    @Override
    public void clickLong() {
        mHost.openApp(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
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
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @NonNull
    @Override
    public State getState() {
        return NetworkDetector.getInstance(mContext).isMobileEnabled() ? MOBILE_ON : MOBILE_OFF;
    }
}
