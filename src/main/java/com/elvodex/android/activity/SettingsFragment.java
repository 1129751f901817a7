/*
 * Settings screen for the app's lock type, the pattern options and the notification preferences,
 * all read from and written to SettingsUtils. onCreateView inflates and injects the views, then
 * updateViews copies the stored values into the widgets and registers the fragment as the one
 * OnCheckedChangeListener for all of them; onResume repeats updateViews. Choosing a lock type goes
 * through a dialog, and any move to or away from pattern lock passes through LockPatternActivity.
 * The current pattern is confirmed first (REQ_ENTER_PATTERN), which reopens the dialog, and a new
 * pattern (REQ_CREATE_PATTERN) becomes the stored type only on RESULT_OK in onActivityResult.
 * Returning from the system listener settings (REQ_GRANT_NOTIFICATIONS_ACCESS) refreshes the
 * notification access row.
 */
package com.elvodex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.models.ScreenLockType;
import com.elvodex.android.notifications.NotificationUtils;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag passed to VLog calls in this class.
     */
    private static String tag = SettingsFragment.class.getSimpleName();

    ProgressDialog mDialog;

    View mSystemLockScreen;

    @InjectView(R.id.text_screen_lock_type)
    TextView mScreenLockTypeText;

    @InjectView(R.id.cont_pattern_stealth_mode)
    View patternStealthModeCont;
    @InjectView(R.id.cont_pattern_vibrator)
    View patternVibratorCont;

    @InjectView(R.id.checkbox_pattern_stealth_mode)
    CheckBox patternStealthModeCheckbox;
    @InjectView(R.id.checkbox_pattern_vibrator)
    CheckBox patternVibratorCheckbox;

    @InjectView(R.id.notifications_switcher)
    SwitchCompat notificationSwitcher;

    @InjectView(R.id.checkbox_notifications_privatecontent)
    CheckBox notificationsPrivateContentCheckBox;
    @InjectView(R.id.checkbox_notifications_lowpriority)
    CheckBox notificationsLowPriorityCheckBox;

    @InjectView(R.id.cont_notifications_settings)
    ViewGroup notificationsSettingsCont;
    @InjectView(R.id.cont_notifications_access)
    ViewGroup notificationsAccessCont;

    /**
     * Request codes that onActivityResult uses to tell the three launched activities apart; the
     * values must stay distinct.
     */
    public static final int REQ_ENTER_PATTERN = 1;
    public static final int REQ_CREATE_PATTERN = 2;
    public static final int REQ_GRANT_NOTIFICATIONS_ACCESS = 3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.settings));
        // onActivityResult reads nothing from the returned Intent, so storing a created pattern is
        // left to the lock-pattern library's auto-save setting enabled here.
        Settings.Security.setAutoSavePattern(getActivity(), true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.settings_frag, container, false);
        // Injection must run before updateViews, which dereferences the injected fields.
        ButterKnife.inject(this, view);
        updateViews();
        return view;

    }

    /**
     * Listeners are set before some setChecked calls, so the callback can fire here; it writes
     * back the same value. For example, with stealth mode stored as on, the box is set unchecked,
     * and onCheckedChanged stores !false, which is still true.
     */
    public void updateViews() {
        initScreenLockTypeName();
        showNotificationsSettings();
        notificationSwitcher.setOnCheckedChangeListener(this);
        // The private content and low priority boxes show the inverse of the stored flag: checked
        // means the content is hidden.
        notificationsPrivateContentCheckBox.setChecked(!SettingsUtils.isShowPrivateContent());
        notificationsPrivateContentCheckBox.setOnCheckedChangeListener(this);
        notificationsLowPriorityCheckBox.setChecked(!SettingsUtils.isShowLowPriority());
        notificationsLowPriorityCheckBox.setOnCheckedChangeListener(this);
        patternStealthModeCheckbox.setOnCheckedChangeListener(this);
        patternVibratorCheckbox.setOnCheckedChangeListener(this);
        patternVibratorCheckbox.setChecked(SettingsUtils.isPatternVibratorEnabled());
        patternStealthModeCheckbox.setChecked(!SettingsUtils.isPatternInStealthMode());
        // Runs last so the pattern rows match the stored lock type read above.
        showPatternSettings();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The access row is shown only while notifications are enabled and listener access is missing.
     * notificationsSettingsCont is hidden when notifications are off and shown when they are on.
     */
    private void showNotificationsSettings() {
        if(SettingsUtils.isShowNotifications()) {
            notificationSwitcher.setChecked(true);
            notificationsSettingsCont.setVisibility(View.VISIBLE);
            // Access is checked on every call, so the row disappears as soon as the user has
            // granted listener access and this method runs again.
            if (NotificationUtils.isHasAccess(getActivity())) {
                VLog.d(tag, "showNotificationsSettings hasAccess!!!");
                notificationsAccessCont.setVisibility(View.GONE);
            } else {
                VLog.d(tag, "showNotificationsSettings DON'T hasAccess!");
                notificationsAccessCont.setVisibility(View.VISIBLE);
            }
        } else {
            VLog.d(tag, "showNotificationsSettings NOT Enabled!!!");
            notificationSwitcher.setChecked(false);
            notificationsAccessCont.setVisibility(View.GONE);
            notificationsSettingsCont.setVisibility(View.GONE);
        }
    }

    private void initScreenLockTypeName() {
        // The stored enum supplies a display name for the current activity, used as the row's
        // subtitle.
        mScreenLockTypeText.setText(SettingsUtils.getScreenLockType().getName(getActivity()));
    }

    @OnClick(R.id.cont_screen_lock)
    protected void changeScreenLockType() {
        // When pattern lock is active, the user must confirm the current pattern before the type
        // can change; the dialog opens only after RESULT_OK for REQ_ENTER_PATTERN.
        if (SettingsUtils.getScreenLockType() == ScreenLockType.PATTERN) {
            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getActivity(),
                    LockPatternActivity.class);
            startActivityForResult(intent, REQ_ENTER_PATTERN);
        } else {
            showChooseScreenLockDialog();
        }
    }

    @OnClick(R.id.turn_off_standard_lock)
    protected void goToSystemLockScreenSettings() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.ChoosseLockGeneric"));
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent openSecurePhoneSettings = new Intent("android.settings.SECURITY_SETTINGS");
                startActivity(openSecurePhoneSettings);
            } catch (Exception e1) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.open_system_sceenlock_settings_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnClick(R.id.cont_notifications_access)
    protected void goToSystemNotificationsAccessSettings() {
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivityForResult(intent, REQ_GRANT_NOTIFICATIONS_ACCESS);
        } catch (Exception e) {
            try {
                Intent openSecurePhoneSettings = new Intent("android.settings.SECURITY_SETTINGS");
                startActivity(openSecurePhoneSettings);
            } catch (Exception e1) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.open_system_notifications_settings_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showChooseScreenLockDialog() {
        // The tapped position goes to ScreenLockType.getType, so this array's order must match the
        // order that method maps positions to types.
        final CharSequence[] screenLockTypes =  {ScreenLockType.NONE.getName(getActivity()),
                ScreenLockType.SWIPE.getName(getActivity()),
                ScreenLockType.PATTERN.getName(getActivity())};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.screen_lock)
                .setItems(screenLockTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenLockType screenLockType = ScreenLockType.getType(which);
                        switch (screenLockType) {
                            // NONE and SWIPE are stored at once and the label is refreshed; no
                            // pattern activity is involved.
                            case NONE:
                            case SWIPE:
                                SettingsUtils.setScreenLockType(screenLockType);
                                initScreenLockTypeName();
                                // The lock flag is true only for SWIPE; NONE turns it off. PATTERN
                                // sets it later in onActivityResult.
                                Appz.setEnableLock(screenLockType != ScreenLockType.NONE ? true: false);
                                break;

                            case PATTERN:
                                // The PATTERN type is not stored here; it is saved only if pattern
                                // creation returns RESULT_OK.
                                Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                                        getActivity(), LockPatternActivity.class);
                                startActivityForResult(intent, REQ_CREATE_PATTERN);
                                break;
                        }
                        // For PATTERN this still sees the old stored type, so the pattern rows
                        // appear only after onActivityResult calls it again.
                        showPatternSettings();
                    }
                });
        builder.show();
    }

    /**
     * Vibration and stealth rows are visible only while the stored lock type is PATTERN.
     */
    private void showPatternSettings() {

        ScreenLockType screenLockType = SettingsUtils.getScreenLockType();
        if (screenLockType == ScreenLockType.PATTERN) {
            patternVibratorCont.setVisibility(View.VISIBLE);
            patternStealthModeCont.setVisibility(View.VISIBLE);
        } else {
            patternVibratorCont.setVisibility(View.GONE);
            patternStealthModeCont.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first switch filters request codes. Pattern confirm and pattern create both fall
        // through to the shared result handling below, and the access request and unknown codes
        // return early.
        switch (requestCode) {
            case REQ_ENTER_PATTERN: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A confirmed pattern reopens the chooser; the second switch then stores
                        // PATTERN again, which keeps the current type until the user picks
                        // another.
                        showChooseScreenLockDialog();
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user cancelled the task
                        break;
                }
            } break;
            case REQ_CREATE_PATTERN:
                break;
            case REQ_GRANT_NOTIFICATIONS_ACCESS:
                // The system settings screen's result code is not used; access is re-read
                // directly.
                showNotificationsSettings();
                return;
            default:
                return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                // Example: the user picks Pattern, draws one, and LockPatternActivity returns
                // RESULT_OK, so the type becomes PATTERN, the app lock flag is set, and the label
                // and pattern rows update.
                SettingsUtils.setScreenLockType(ScreenLockType.PATTERN);
                Appz.setEnableLock(true);
                initScreenLockTypeName();
                showPatternSettings();
                break;
            case Activity.RESULT_CANCELED:
                // The user cancelled the task
                break;
        }

        showNotificationsSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulls the injected fields when the fragment detaches; a later onCreateView injects them
        // again.
        ButterKnife.reset(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // stealth mode, low priority and private content boxes are checked when the option is off
        if(buttonView.getId() == R.id.checkbox_pattern_stealth_mode){
            SettingsUtils.setPatternInStealthMode(!isChecked);

        } else if(buttonView.getId() == R.id.checkbox_pattern_vibrator){
            SettingsUtils.setPatternVibratorEnabled(isChecked);

        } else if(buttonView.getId() == R.id.checkbox_notifications_lowpriority){
            SettingsUtils.setShowLowPriority(!isChecked);

        } else if(buttonView.getId() == R.id.checkbox_notifications_privatecontent){
            SettingsUtils.setShowPrivateContent(!isChecked);

        } else if(buttonView.getId() == R.id.notifications_switcher){
            ((Appz)getActivity().getApplication()).trackEvent("UI", "app_settings", isChecked ? "notifications_on": "notifications_off");
            SettingsUtils.setShowNotifications(isChecked);
            showNotificationsSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the widgets with stored settings each time the screen returns, for example after
        // the system settings screens.
        updateViews();
    }
}
