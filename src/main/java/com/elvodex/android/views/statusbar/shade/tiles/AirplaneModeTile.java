package com.elvodex.android.views.statusbar.shade.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

/**
 * Shows the airplane mode. Apps may not switch it, so a click opens its system settings.
 */
public class AirplaneModeTile extends BaseSwitchTile {

    @NonNull
    private final State AIRPLANE_ON =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_airplane);
    @NonNull
    private final State AIRPLANE_OFF =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_airplane);

    @NonNull
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            notifyStateChanged();
        }
    };

    public AirplaneModeTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.getContentResolver().registerContentObserver(getUri(), false, mObserver);
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void click() {
        clickLong();
    }

    @Override
    public void clickLong() {
        mHost.openApp(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    protected boolean hasSwitchPermission() {
        return false;
    }

    @NonNull
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public State getState() {
        final int value = Device.hasTargetApi(17)
                ? Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
                : Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        return value != 0 ? AIRPLANE_ON : AIRPLANE_OFF;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private Uri getUri() {
        return Device.hasTargetApi(17)
                ? Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON)
                : Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON);
    }
}
