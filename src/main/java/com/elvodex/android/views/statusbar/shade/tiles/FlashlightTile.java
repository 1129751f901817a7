package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.utils.camera.FlashlightController;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.base.OnOffTile;

/**
 * Shows and switches the flashlight through the lock's flashlight controller.
 */
public class FlashlightTile extends OnOffTile {

    /**
     * The controller listened to while resumed.
     */
    @Nullable
    private FlashlightController mController;

    @NonNull
    private final FlashlightController.Callback mCallback = new FlashlightController.Callback() {
        @Override
        public void onFlashlightChanged(boolean enabled) {
            notifyStateChanged();
        }

        @Override
        public void onFlashlightError() {
            notifyStateChanged();
        }
    };

    public FlashlightTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host, R.string.status_bar_qs_tile_flashlight);
    }

    @NonNull
    private FlashlightController getController() {
        return Presenter.getInstance().getFlashlightController();
    }

    @Override
    public void onResume() {
        super.onResume();
        mController = getController();
        mController.registerListener(mCallback);
        notifyStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mController != null) {
            mController.unregisterListener(mCallback);
            mController = null;
        }
    }

    @Override
    public void click() {
        final FlashlightController fc = getController();
        if (fc.isRunning()) {
            fc.stop();
        } else {
            fc.start();
        }
        notifyStateChanged();
    }

    @Override
    public boolean isSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    protected boolean isOn() {
        return getController().isRunning();
    }
}
