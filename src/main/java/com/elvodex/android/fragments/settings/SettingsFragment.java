/*
 * Builds the main settings screen from an XML preference resource and keeps it in step with the
 * app's Cfg store. Simple keys are bound through syncPreference at creation. Keyguard mode,
 * wallpaper mode and feed style are handled here: clicks and changes launch pattern, PIN,
 * image-picker or system-settings activities, and onActivityResult writes the chosen mode to Cfg
 * only once that activity succeeds. A Cfg listener, registered in onResume and removed in onPause,
 * refreshes summaries and shows or hides dependent preferences when those three keys change.
 * onResume also refreshes everything once. Preferences removed from their groups are kept in
 * fields so they can be added back later.
 */
package com.elvodex.android.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.utils.IntentHelper;
import com.lantaro.core.utils.WallpapersStatic;
import com.lantaro.core.utils.fingerprint.FingerprintPresenter;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.activities.GuideOverlayActivity;
import com.elvodex.android.activities.LockPinActivity;
import com.elvodex.android.fragments.settings.base.PreferenceFragment;
import com.elvodex.android.images.wallpaper.WallpapareManager;
import com.elvodex.android.services.MediaService;
import com.elvodex.android.views.guide.GuidePresenter;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.util.AlpSettings;

import java.lang.reflect.Method;

import timber.log.Timber;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Code to compare the keyguard pattern.
     */
    private static final int REQUEST_COMPARE_PATTERN = 1;

    /**
     * Code to create the keyguard pattern.
     */
    private static final int REQUEST_CREATE_PATTERN = 2;

    /**
     * Notification access request code.
     */
    private static final int REQUEST_GRANT_NOTIFICATIONS_ACCESS = 3;

    /**
     * Code to interact with {@link LockPinActivity} for keyguard pin (compare).
     */
    private static final int REQUEST_COMPARE_PIN = 4;

    /**
     * Code to interact with {@link LockPinActivity} for keyguard pin (creation).
     */
    private static final int REQUEST_CREATE_PIN = 5;

    /**
     * Code to pick a wallpaper image.
     */
    private static final int REQUEST_CREATE_WALLPAPER = 6;

    /**
     * Code to open system fingerprint settings.
     */
    private static final int REQUEST_SETUP_FINGERPRINT = 7;

    /**
     * Sets a list preference's summary by using the stored value as an index into its entries. For
     * the keyguard mode list the value is one-based, so mode 3 becomes index 2. Every other list
     * passed here is treated as zero-based, so value 1 shows entries[1].
     */
    @NonNull
    private final ListPreferenceSetter mListPreferenceSetter = new ListPreferenceSetter() {
        @Override
        public void updateSummary(@NonNull Preference preference, @NonNull CfgBase.Option option,
                                  @NonNull Object value) {

            int pos = (int) value;
            ListPreference cbp = (ListPreference) preference;
            if (preference == mKeyguardModePreference) {
                //keyguard_mode:
                //1 - none
                //2 - pattern
                //3 - pin
                //
                //list entries are indexed from zero
                pos--;
            }

            cbp.setSummary(cbp.getEntries()[pos]);
        }
    };

    /**
     * Sets the summary by matching the stored number, as text, against the list's entry values,
     * for example 30 against "30". It then shows the entry at that same index. If no entry value
     * matches, the summary is left as it was.
     */
    @NonNull
    private final ListPreferenceSetter mDelayPreferenceSetter = new ListPreferenceSetter() {
        @Override
        public void updateSummary(@NonNull Preference preference, @NonNull CfgBase.Option option, @NonNull Object value) {
            ListPreference cbp = (ListPreference) preference;
            String valueStr = Integer.toString((int) value);
            for (int i = 0, length = cbp.getEntryValues().length; i < length; ++i) {
                if (valueStr.equals(cbp.getEntryValues()[i])) {
                    cbp.setSummary(cbp.getEntries()[i]);
                    break;
                }
            }
        }
    };

    /**
     * These preferences are held in fields because later updates remove them from their groups.
     * After that, findPreference no longer finds them, so without these fields they could not be
     * added back.
     */
    private ListPreference mKeyguardModePreference;
    private ListPreference mWallpaperModePreference;
    private ListPreference mKeyguardStylePreference;
    private Preference mNotifyGrantPreference;
    private Preference mPatternVisiblePreference;
    private Preference mPatternVibratePreference;
    private Preference mFingerprintPreference;
    private Preference mColorsPreference;
    private Preference mImagesColorTintPreference;
    private Preference mHeadersColorTintPreference;
    private Preference mHotWidgetPreference;
    /**
     * OK action of the fingerprint hint. It stores false under internal_hint_fingerprint so
     * showHints stops offering the hint, and it clears mSnackbar so a repeated click does nothing.
     */
    final View.OnClickListener mSnackbarDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSnackbar != null) {
                Cfg.getInstance().put(v.getContext(), "internal_hint_fingerprint", false);
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }
    };
    private CfgBase.UiThreadedConfigChangedListener mConfigListener;
    private Snackbar mSnackbar;

    /**
     * Returns false without further action when the system security settings cannot be opened.
     * Otherwise the guide overlay is started on top of them and true is returned.
     */
    public static boolean openSystemChooseLock(@NonNull final Context context) {
        final boolean result;
        if (!IntentHelper.openSecurityLockSettings(context)) {
            result = false;
        } else {
            context.startActivity(GuideOverlayActivity.newIntentChooseSystemLock(context));
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables auto-save in the lock-pattern library for patterns created from this screen.
        AlpSettings.Security.setAutoSavePattern(getActivity(),true);

        // Bound to the looper of the calling thread, which is the main thread during lifecycle
        // callbacks, so the callbacks can touch preferences directly. onKeyCheck limits the
        // callbacks to the three keys whose changes alter this screen.
        mConfigListener = new CfgBase.UiThreadedConfigChangedListener(Looper.myLooper()) {
            @Override
            public boolean onKeyCheck(@NonNull String key) {
                return key.equals("keyguard_mode")
                        || key.equals("ui_wallpaper_mode")
                        || key.equals("feed_style");
            }

            @Override
            public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction transaction, @NonNull CfgBase.Option option) {
                // Keyguard mode changes both the summary and which pattern options are visible.
                // Feed style changes which color and widget options are visible.
                switch (option.key) {
                    case "keyguard_mode":
                        updateKeyguardModeSummary();
                        updateKeyguardPrefsState();
                        break;
                    case "ui_wallpaper_mode":
                        updateWallpaperModeSummary();
                        break;
                    case "feed_style":
                        updateFeedStyelPrefsState();
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be loaded before the findPreference calls below, which look up keys in the
        // inflated hierarchy.
        addPreferencesFromResource(R.xml.settings_fragment);
        syncPreference("keyguard_pattern_path_visible");
        syncPreference("keyguard_pattern_vibrate");
        syncPreference("keyguard_delay", mDelayPreferenceSetter);
        syncPreference("notifies_enabled");
        syncPreference("notifies_low_priority");
        syncPreference("notifies_private");
        syncPreference("network_load_bgs_mode", mListPreferenceSetter);
        syncPreference("network_load_images_mode", mListPreferenceSetter);
        syncPreference("feed_style", mListPreferenceSetter);
        syncPreference("ui_images_color_tint");
        syncPreference("ui_headers_color_tint");
        syncPreference("ui_images_blur");
        syncPreference("ui_feed_hot_widget_enabled");

        // Debug builds keep the overlay_type list bound to Cfg. Other builds drop it from the
        // keyguard category.
        if (Binfo.isDebug()) {
            syncPreference("overlay_type", mListPreferenceSetter);
        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference("keyguard_category");
            category.removePreference(findPreference("overlay_type"));
        }
        mFingerprintPreference = findPreference("keyguard_fingerprint");
        mFingerprintPreference.setOnPreferenceClickListener(this);
        mPatternVisiblePreference = findPreference("keyguard_pattern_path_visible");
        mPatternVibratePreference = findPreference("keyguard_pattern_vibrate");
        mKeyguardModePreference = (ListPreference) findPreference("keyguard_mode");
        mKeyguardModePreference.setOnPreferenceChangeListener(this);
        mKeyguardModePreference.setOnPreferenceClickListener(this);
        mWallpaperModePreference = (ListPreference) findPreference("ui_wallpaper_mode");
        mWallpaperModePreference.setOnPreferenceChangeListener(this);
        mNotifyGrantPreference = findPreference("notifies_grant_access");
        mNotifyGrantPreference.setOnPreferenceClickListener(this);
        mKeyguardStylePreference = (ListPreference) findPreference("feed_style");
        // The feed_style list may be missing from the loaded XML. When it is, the related color
        // and widget preferences stay null and updateFeedStyelPrefsState returns early.
        if (mKeyguardStylePreference != null) { //init headers state processing
            mKeyguardStylePreference.setOnPreferenceChangeListener(this);

            mColorsPreference = findPreference("ui_material_colors");
            mImagesColorTintPreference = findPreference("ui_images_color_tint");
            mHeadersColorTintPreference = findPreference("ui_headers_color_tint");
            mHotWidgetPreference = findPreference("ui_feed_hot_widget_enabled");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mConfigListener was built in onActivityCreated, which runs before onResume, so it is set
        // by now. Changes made while paused are not delivered, so every summary and visibility
        // state is refreshed below.
        getCfg().registerListener(mConfigListener);

        updateFingerprint();

        updateWallpaperModeSummary();
        updateKeyguardModeSummary();
        updateKeyguardPrefsState();
        updateNotifyPrefsState();
        updateFeedStyelPrefsState();

        showHints();
    }

    private void updateFingerprint() {
        // The fingerprint row is shown only where FingerprintPresenter reports support. That
        // support is checked on each call, and the presenter is synced before the row is re-added.
        PreferenceGroup pg = (PreferenceGroup) findPreference("keyguard_category");
        if (!FingerprintPresenter.hasFingerprint()) {
            pg.removePreference(mFingerprintPreference);
        } else {

            FingerprintPresenter.getInstance().sync();

            pg.addPreference(mFingerprintPreference);
        }
    }

    @Override
    public void onPause() {
        getCfg().unregisterListener(mConfigListener);
        super.onPause();
    }

    @Override
    @NonNull
    protected Cfg getCfg() {
        return Cfg.getInstance();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for the three preferences handled here, telling the framework the click was
        // consumed. Any other preference returns false.
        boolean result = true;
        if (preference == mNotifyGrantPreference) {
            if (!hasNotifiesAccess()) {
                if (IntentHelper.openNotificationsSettings(getActivity(), REQUEST_GRANT_NOTIFICATIONS_ACCESS)) {
                    GuidePresenter.getInstance().showOverlayHintAccessNotifications(getActivity());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_open_system_notifications_settings),
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
        } else if (preference == mKeyguardModePreference) {
            // When a pattern or PIN is already set, the list dialog opened by this click is
            // cancelled and the user must first confirm the current secret. onActivityResult
            // reopens the dialog on success. In any other mode the dialog stays open.
            int keyguardMode = getCfg().getInt("keyguard_mode");
            if (keyguardMode == Cfg.KEYGUARD_MODE_PATTERN) {
                startActivityForResult(
                        LockPatternActivity.newIntentToComparePattern(getActivity(), null),
                        REQUEST_COMPARE_PATTERN);
                mKeyguardModePreference.getDialog().cancel();
            } else if (keyguardMode == Cfg.KEYGUARD_MODE_PIN) {
                startActivityForResult(LockPinActivity.newIntentToComparePin(getActivity()),
                                       REQUEST_COMPARE_PIN);
                mKeyguardModePreference.getDialog().cancel();
            }
        }else if (preference == mFingerprintPreference) {
            // Starts system fingerprint settings for a result, so updateFingerprint runs on
            // return. The overlay hint is shown only if that launch succeeded.
            if (IntentHelper.openFingerprintSettingsForResult(getActivity(), REQUEST_SETUP_FINGERPRINT)) {
                GuidePresenter.getInstance().showOverlayHintSetupFingerprint(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_open_system_fingerprint_settings),
                               Toast.LENGTH_SHORT).show();
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true for the keyguard mode, wallpaper mode and feed style lists, letting the
        // list accept the chosen value. Any other preference is refused.
        boolean result = false;
        if (preference == mKeyguardModePreference) {
            // Entry values are numeric strings. Pattern and PIN are not written to Cfg here:
            // onActivityResult writes them only after the creation activity reports RESULT_OK.
            // Swipe needs no secret and is stored at once. A value outside these three throws.
            int value = Integer.parseInt((String) newValue);
            Timber.d("onPreferenceChange keyguardMode newValue=%d", value);
            if (value == Cfg.KEYGUARD_MODE_PATTERN) {
                startActivityForResult(LockPatternActivity.newIntentToCreatePattern(getActivity()),
                                       REQUEST_CREATE_PATTERN);

            } else if (value == Cfg.KEYGUARD_MODE_PIN) {
                startActivityForResult(LockPinActivity.newIntentToCreatePin(getActivity()),
                                       REQUEST_CREATE_PIN);

            } else if (value == Cfg.KEYGUARD_MODE_SWIPE) {
                getCfg().put(getActivity(), "keyguard_mode", value, null);

            } else {
                throw new IllegalArgumentException();
            }
            result = true;
        } else if (preference == mWallpaperModePreference) {
            int value = Integer.parseInt((String) newValue);
            // Custom mode opens a chooser for any image type and is stored only once a picked
            // image has been set as wallpaper. System and photo-of-the-day modes are stored
            // directly, and photo-of-the-day also triggers a wallpaper load.
            if (value == Cfg.WALLPAPER_MODE_CUSTOM) {

                Intent intent = Intent.createChooser(
                    new Intent().setType("image/*")
                        .setAction(Intent.ACTION_GET_CONTENT),
                    "Choose wallpaper...");

                startActivityForResult(intent, REQUEST_CREATE_WALLPAPER);

            } else if (value == Cfg.WALLPAPER_MODE_SYSTEM) {

                getCfg().put(getActivity(), "ui_wallpaper_mode", value, null);

            } else if (value == Cfg.WALLPAPER_MODE_PHOTO_OF_THE_DAY) {
                getCfg().put(getActivity(), "ui_wallpaper_mode", value, null);
                WallpapareManager.getInstance().loadWallpaper(null, null);

            } else {
                throw new IllegalArgumentException("WallpaperMode = " + value);
            }
            result = true;
        } else if (preference == mKeyguardStylePreference) {
            updateFeedStyelPrefsState();
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult request=%d, result=%d", requestCode, resultCode);
        switch (requestCode) {
            case REQUEST_CREATE_PATTERN:
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("onActivityResult REQUEST_CREATE_PATTERN RESULT_OK");
                    getCfg().put(getActivity(), "keyguard_mode", Cfg.KEYGUARD_MODE_PATTERN, null);
                } else {
                    Timber.w("onActivityResult REQUEST_CREATE_PATTERN RESULT_CANCEL");
                }
                break;
            // Both confirmations share one path. After a successful check, DialogPreference's
            // protected onClick is invoked by reflection to reopen the list dialog that
            // onPreferenceClick cancelled. setAccessible is needed because the method is not
            // public, and any reflection failure is rethrown unchecked. A cancelled check leaves
            // the mode unchanged.
            case REQUEST_COMPARE_PATTERN:
            case REQUEST_COMPARE_PIN:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Method method = DialogPreference.class.getDeclaredMethod("onClick");
                        method.setAccessible(true);
                        method.invoke(mKeyguardModePreference);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            case REQUEST_GRANT_NOTIFICATIONS_ACCESS:
                // Refreshed whatever the result code, since access is read back from the system
                // rather than from the result.
                updateNotifyPrefsState();
                break;
            case REQUEST_CREATE_PIN:
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("onActivityResult REQUEST_CREATE_PIN RESULT_OK");
                    getCfg().put(getActivity(), "keyguard_mode", Cfg.KEYGUARD_MODE_PIN, null);

                } else {
                    Timber.w("onActivityResult REQUEST_CREATE_PIN RESULT_CANCEL");
                }
                break;
            case REQUEST_CREATE_WALLPAPER:
                // Wallpaper mode becomes custom only when the picker returned a content Uri and
                // WallpapersStatic accepted it. Otherwise the previous mode stays.
                if (resultCode == Activity.RESULT_OK &&
                        data != null && data.getData() != null) {

                    Context context = getContext();
                    WallpapersStatic wall = WallpapersStatic.getInstance();
                    if (wall.setWallpaper(context, data.getData())) {
                        getCfg().put(getActivity(),
                                     "ui_wallpaper_mode",
                                     Cfg.WALLPAPER_MODE_CUSTOM,
                                     null);
                    }

                }
                break;
            case REQUEST_SETUP_FINGERPRINT:
                updateFingerprint();
                break;
        }
    }

    /**
     * Cfg stores the mode one-based while list entries are zero-based, so raw 2 gives index 1. Raw
     * 0 gives -1 and falls back to index 0, as does any value past the entry count, such as raw 5
     * with 4 entries. The warning logs the already decremented value.
     */
    private void updateKeyguardModeSummary() {
        ListPreference lp = mKeyguardModePreference;
        int mode = getCfg().getKeyguardModeRaw();
        Timber.d("updateKeyguardModeSummary mode[%d]", mode);
        if(--mode < 0 || lp.getEntries().length <= mode){
            Timber.w("updateKeyguardModeSummary mode[%d] <= 0", mode);
            mode = 0;
        }

        lp.setSummary(lp.getEntries()[mode]);
    }

    private void updateWallpaperModeSummary() {
        ListPreference lp = mWallpaperModePreference;
        // Unlike keyguard mode, the stored wallpaper mode is used directly as a zero-based entry
        // index.
        int mode = getCfg().getInt("ui_wallpaper_mode");
        lp.setSummary(lp.getEntries()[mode]);
    }

    private void updateNotifyPrefsState() {
        // The grant-access row appears only while access is missing.
        boolean hasAccess = hasNotifiesAccess();

        PreferenceGroup pg = (PreferenceGroup) findPreference("notifies_category");
        if (hasAccess) {
            pg.removePreference(mNotifyGrantPreference);
        } else {
            pg.addPreference(mNotifyGrantPreference);
        }

        // The checkbox's current state is written back to Cfg, and the checkbox is disabled while
        // access is missing.
        TwoStatePreference preference = (TwoStatePreference) findPreference("notifies_enabled");
        boolean checked = preference.isChecked();
        Timber.d("updateNotifyPrefsState hasAccess=%b, checked=%b", hasAccess, checked);
        getCfg().put(getActivity(), new CfgBase.Change("notifies_enabled", checked, null));
        preference.setEnabled(hasAccess);
    }

    private void updateKeyguardPrefsState() {
        // The path-visible and vibrate options apply only to pattern mode, so they are shown only
        // then.
        boolean pattern = getCfg().getInt("keyguard_mode") == Cfg.KEYGUARD_MODE_PATTERN;

        PreferenceGroup pg = (PreferenceGroup) findPreference("keyguard_category");
        if (pattern) {
            pg.addPreference(mPatternVisiblePreference);
            pg.addPreference(mPatternVibratePreference);
        } else {
            pg.removePreference(mPatternVisiblePreference);
            pg.removePreference(mPatternVibratePreference);
        }


        // Without fingerprint support, the fingerprint row is removed and the keyguard mode list
        // is cut from four entries to its first three. The length check makes this happen once,
        // since later calls see three entries and leave them.
        if(!FingerprintPresenter.hasFingerprint()){
            pg.removePreference(mFingerprintPreference);

            CharSequence[] entries = mKeyguardModePreference.getEntries();
            if(entries.length == 4){

                CharSequence[] newEntries = new CharSequence[3];
                for (int i = 0; i < newEntries.length; i++) {
                    newEntries[i] = entries[i];
                }

                mKeyguardModePreference.setEntries(newEntries);
            }
        }

    }

    private void updateFeedStyelPrefsState(){
        if(mKeyguardStylePreference == null){
            return;
        }

        // Magazine style shows the color and tint options and hides the hot widget toggle; any
        // other style does the reverse. The headers tint row is checked for null since the XML may
        // not contain it.
        boolean magazin = getCfg().getInt("feed_style") == Cfg.FEED_STYLE_MAGAZINE;

        PreferenceGroup pg = (PreferenceGroup) findPreference("ui_category");
        if (magazin) {
            pg.addPreference(mColorsPreference);
            pg.addPreference(mImagesColorTintPreference);
            if(mHeadersColorTintPreference != null){
                pg.addPreference(mHeadersColorTintPreference);
            }
            pg.removePreference(mHotWidgetPreference);
        } else {
            pg.removePreference(mColorsPreference);
            pg.removePreference(mImagesColorTintPreference);
            if(mHeadersColorTintPreference != null){
                pg.removePreference(mHeadersColorTintPreference);
            }
            pg.addPreference(mHotWidgetPreference);
        }
    }

    private boolean hasNotifiesAccess() {
        // The platform version check runs first, so MediaService is asked only on versions that
        // pass it.
        return Device.hasJellyBeanMR2Api() && MediaService.hasNotifiesAccess(getActivity());
    }

    private void showHints() {
        // The hint needs fingerprint support and the internal_hint_fingerprint flag, which stays
        // true until the OK action clears it. Since this runs on every resume, the hint returns
        // each time until then. Its text depends on whether fingerprints are enrolled, and it
        // stays on screen until dismissed.
        boolean show = FingerprintPresenter.hasFingerprint()
                && Cfg.getInstance().getBoolean("internal_hint_fingerprint");

        if (show) {
            boolean hasEnrolled = FingerprintPresenter.getInstance().hasEnrolled(getContext());
            mSnackbar = Snackbar
                    .make(getActivity().findViewById(android.R.id.content),
                          hasEnrolled
                                  ? R.string.settings_fingerprint_hint_use
                                  : R.string.settings_fingerprint_hint_setup,
                          Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, mSnackbarDoneListener)
                    .setActionTextColor(Color.WHITE);

            mSnackbar.show();
        }
    }
}
