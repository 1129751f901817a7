/*
 * Binds the settings fragment's views and click handlers to its layout. inject looks up each
 * required view by resource id through the Finder, casts it when the field type is narrower than
 * View, and stores it on the target. It also attaches debouncing click listeners that call the
 * fragment's handler methods. reset nulls the same ten fields so the target keeps no view
 * references afterwards. The quoted string passed with each lookup names the field or method the
 * view is for, and the Finder uses it to describe a view that is missing or of the wrong type.
 */
package com.elvodex.android.activity;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvodex.android.R;

public class SettingsFragment$$ViewInjector<T extends SettingsFragment> implements ButterKnife.Injector<T> {
    /**
     * The single local view is reused for every lookup, so each cast or listener must be applied
     * before the next findRequiredView overwrites it.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The two pattern containers are declared as plain View on the fragment, so they are
        // stored without a castView step.
        view = finder.findRequiredView(source, R.id.cont_pattern_stealth_mode, "field 'patternStealthModeCont'");
        target.patternStealthModeCont = view;
        view = finder.findRequiredView(source, R.id.cont_pattern_vibrator, "field 'patternVibratorCont'");
        target.patternVibratorCont = view;
        view = finder.findRequiredView(source, R.id.checkbox_pattern_stealth_mode, "field 'patternStealthModeCheckbox'");
        target.patternStealthModeCheckbox = (CheckBox) finder.castView(view, R.id.checkbox_pattern_stealth_mode, "field 'patternStealthModeCheckbox'");
        view = finder.findRequiredView(source, R.id.checkbox_pattern_vibrator, "field 'patternVibratorCheckbox'");
        target.patternVibratorCheckbox = (CheckBox) finder.castView(view, R.id.checkbox_pattern_vibrator, "field 'patternVibratorCheckbox'");
        view = finder.findRequiredView(source, R.id.notifications_switcher, "field 'notificationSwitcher'");
        target.notificationSwitcher = (SwitchCompat) finder.castView(view, R.id.notifications_switcher, "field 'notificationSwitcher'");
        view = finder.findRequiredView(source, R.id.checkbox_notifications_privatecontent, "field 'notificationsPrivateContentCheckBox'");
        target.notificationsPrivateContentCheckBox = (CheckBox) finder.castView(view, R.id.checkbox_notifications_privatecontent, "field 'notificationsPrivateContentCheckBox'");
        view = finder.findRequiredView(source, R.id.checkbox_notifications_lowpriority, "field 'notificationsLowPriorityCheckBox'");
        target.notificationsLowPriorityCheckBox = (CheckBox) finder.castView(view, R.id.checkbox_notifications_lowpriority, "field 'notificationsLowPriorityCheckBox'");
        view = finder.findRequiredView(source, R.id.cont_notifications_settings, "field 'notificationsSettingsCont'");
        target.notificationsSettingsCont = (ViewGroup) finder.castView(view, R.id.cont_notifications_settings, "field 'notificationsSettingsCont'");
        // This one view backs both a field and a click method: it is cast and stored first, and
        // the listener is then attached to the same object.
        view = finder.findRequiredView(source, R.id.cont_notifications_access, "field 'notificationsAccessCont' and method 'goToSystemNotificationsAccessSettings'");
        target.notificationsAccessCont = (ViewGroup) finder.castView(view, R.id.cont_notifications_access, "field 'notificationsAccessCont'");
        // DebouncingOnClickListener drops rapid repeat clicks and calls doClick only for accepted
        // ones; target is final so the anonymous class can capture it.
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.goToSystemNotificationsAccessSettings();
            }
          });
        view = finder.findRequiredView(source, R.id.text_screen_lock_type, "field 'mScreenLockTypeText'");
        target.mScreenLockTypeText = (TextView) finder.castView(view, R.id.text_screen_lock_type, "field 'mScreenLockTypeText'");
        // The screen lock row and the turn-off-standard-lock view are looked up only to get click
        // listeners, so no field holds them and reset does not touch them.
        view = finder.findRequiredView(source, R.id.cont_screen_lock, "method 'changeScreenLockType'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.changeScreenLockType();
            }
          });
        view = finder.findRequiredView(source, R.id.turn_off_standard_lock, "method 'goToSystemLockScreenSettings'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.goToSystemLockScreenSettings();
            }
          });
    }

    /**
     * Only the ten injected fields are cleared; listeners already set on the views stay attached
     * to those views.
     */
    @Override public void reset(T target) {
        target.patternStealthModeCont = null;
        target.patternVibratorCont = null;
        target.patternStealthModeCheckbox = null;
        target.patternVibratorCheckbox = null;
        target.notificationSwitcher = null;
        target.notificationsPrivateContentCheckBox = null;
        target.notificationsLowPriorityCheckBox = null;
        target.notificationsSettingsCont = null;
        target.notificationsAccessCont = null;
        target.mScreenLockTypeText = null;
    }
}
