package com.elvodex.android.utils.brightness;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.corgi.Presenter;

import timber.log.Timber;

/**
 * Binds a {@link ToggleSlider} to the screen brightness: the slider sets
 * Settings.System.SCREEN_BRIGHTNESS, the toggle the automatic mode
 * (SCREEN_BRIGHTNESS_MODE), and both follow changes made elsewhere. Writing needs WRITE_SETTINGS;
 * without it the screen that grants it opens.
 */
public class BrightnessController implements ToggleSlider.Listener {

    /**
     * Lowest brightness the slider sets, so the screen never goes black.
     */
    private static final int BRIGHTNESS_MIN = 10;
    private static final int BRIGHTNESS_MAX = 255;

    @NonNull
    private final Context mContext;
    @Nullable
    private final ImageView mIcon;
    @NonNull
    private final ToggleSlider mControl;

    /**
     * True while the controls are being set from the settings, so that does not write back.
     */
    private boolean mExternalChange;
    /**
     * What the controls showed last.
     */
    private boolean mAutomatic;
    private int mValue = -1;
    private boolean mPermissionRequested;
    private boolean mRegistered;

    @NonNull
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            updateControls();
        }
    };

    /**
     * @param icon optional icon that shows the automatic mode
     */
    public BrightnessController(@NonNull Context context, @Nullable ImageView icon,
                                @NonNull ToggleSlider control) {
        mContext = context;
        mIcon = icon;
        mControl = control;
        mControl.setMax(BRIGHTNESS_MAX - BRIGHTNESS_MIN);
        mControl.setOnChangedListener(this);
        updateControls();
    }

    public void registerCallbacks() {
        if (mRegistered) {
            return;
        }
        mRegistered = true;
        final ContentResolver cr = mContext.getContentResolver();
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                false, mObserver);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                false, mObserver);
        updateControls();
    }

    public void unregisterCallbacks() {
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onChanged(@NonNull ToggleSlider view, boolean tracking, boolean automatic, int value) {
        if (mExternalChange) {
            return;
        }
        final boolean sliderMoved = value != mValue;
        final boolean toggled = automatic != mAutomatic;
        if (sliderMoved && automatic) {
            // Moving the slider sets the brightness by hand.
            automatic = false;
            setControls(false, value);
        }
        mValue = value;
        mAutomatic = automatic;

        if (sliderMoved || toggled) {
            boolean written;
            try {
                final ContentResolver cr = mContext.getContentResolver();
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, automatic
                        ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                if (!automatic) {
                    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, value + BRIGHTNESS_MIN);
                }
                written = true;
            } catch (SecurityException | IllegalArgumentException e) {
                Timber.w(e, "Can not change the brightness");
                written = false;
            }
            if (!written) {
                // Back to what the settings hold, and ask once per gesture for the permission.
                if (!mPermissionRequested) {
                    mPermissionRequested = true;
                    requestWriteSettings();
                }
                updateControls();
            }
        }
        if (!tracking) {
            mPermissionRequested = false;
        }
        updateIcon(mAutomatic);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings() {
        if (Device.hasMarshmallowApi()) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + mContext.getPackageName()));
            Presenter.getInstance().postSecureOpenApp(intent, false);
        }
    }

    /**
     * Sets the toggle and the slider from the settings.
     */
    private void updateControls() {
        final ContentResolver cr = mContext.getContentResolver();
        final boolean automatic = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        final int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_MAX);
        final int value = Math.max(0, Math.min(brightness, BRIGHTNESS_MAX) - BRIGHTNESS_MIN);

        setControls(automatic, value);
        updateIcon(automatic);
    }

    private void setControls(boolean automatic, int value) {
        mExternalChange = true;
        try {
            mControl.setChecked(automatic);
            mControl.setValue(value);
        } finally {
            mExternalChange = false;
        }
        mAutomatic = automatic;
        mValue = value;
    }

    private void updateIcon(boolean automatic) {
        if (mIcon != null) {
            mIcon.setActivated(automatic);
        }
    }
}
