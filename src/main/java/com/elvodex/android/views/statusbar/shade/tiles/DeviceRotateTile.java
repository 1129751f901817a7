package com.elvodex.android.views.statusbar.shade.tiles;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.PermissionUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.BaseSwitchTile;

import timber.log.Timber;

/**
 * Shows and switches the auto-rotation of the screen (Settings.System.ACCELEROMETER_ROTATION).
 * Writing it needs WRITE_SETTINGS; without it the screen that grants it opens.
 */
public class DeviceRotateTile extends BaseSwitchTile {

    @NonNull
    private final State ROTATION_AUTO =
            new State(R.drawable.ic_qs_tile_on, R.string.status_bar_qs_tile_rotation);
    @NonNull
    private final State ROTATION_LOCKED =
            new State(R.drawable.ic_qs_tile_off, R.string.status_bar_qs_tile_rotation);

    @NonNull
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            notifyStateChanged();
        }
    };

    public DeviceRotateTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, mObserver);
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void click() {
        final boolean auto = getState() != ROTATION_AUTO;
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, auto ? 1 : 0);
            notifyStateChanged();
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.w(e, "Can not change the auto-rotation to %b", auto);
            requestWriteSettings();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings() {
        if (Device.hasMarshmallowApi()) {
            mHost.openApp(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + mContext.getPackageName())));
        } else {
            clickLong();
        }
    }

    @Override
    public void clickLong() {
        mHost.openApp(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    protected boolean hasSwitchPermission() {
        return PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_SETTINGS);
    }

    @NonNull
    @Override
    public State getState() {
        final int value = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        return value == 1 ? ROTATION_AUTO : ROTATION_LOCKED;
    }
}
