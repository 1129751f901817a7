/*
 * Base settings screen that keeps preferences in step with a configuration object through a
 * CfgBase.Syncer. The syncer is built in onAttach from the subclass's getCfg(), started in
 * onResume and stopped in onPause, so syncPreference works only after the fragment is attached.
 * syncPreference looks up a preference by key and passes it to the syncer together with a setter.
 * The setter converts between the preference's value and the option's value. The nested setters
 * cover list preferences, which hold an int as text, and two-state preferences, which hold a
 * Boolean.
 */
package com.elvodex.android.fragments.settings.base;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.CfgBase;

public abstract class PreferenceFragment extends PreferenceFragmentBase {

    private static final String TAG = PreferenceFragment.class.getSimpleName();
    private CfgBase.Syncer mSyncer;
    private CfgBase.Syncer.Setter mTwoStatePreferenceSetter;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The syncer exists only from here on, so calling syncPreference before attach would hit a
        // null mSyncer.
        mSyncer = new CfgBase.Syncer(activity, getCfg());
    }

    @Override
    public void onResume() {
        super.onResume();
        mSyncer.start();
    }

    @Override
    public void onPause() {
        // Stops syncing before the superclass pause runs, the reverse of onResume, which starts it
        // after super.onResume.
        mSyncer.stop();
        super.onPause();
    }

    protected void syncPreference(@NonNull final String key) {
        // Built lazily and then reused for every key synced without an explicit setter.
        if (mTwoStatePreferenceSetter == null) {
            mTwoStatePreferenceSetter = new TwoStatePreferenceSetter();
        }
        syncPreference(key, mTwoStatePreferenceSetter);
    }

    protected void syncPreference(@NonNull final String key,
                                  @NonNull final CfgBase.Syncer.Setter setter) {
        final Preference preference = findPreference(key);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // A key with no matching preference on this screen is skipped without error.
        if (preference != null) {
            mSyncer.sync(preferenceScreen, preference, setter);
        }
    }

    @NonNull
    protected abstract CfgBase getCfg();

    public static class ListPreferenceSetter implements CfgBase.Syncer.Setter {

        protected ListPreferenceSetter() {
        }

        @Override
        public void updateSummary(@NonNull final Preference preference,
                                  @NonNull final CfgBase.Option option,
                                  @NonNull final Object value) {
            //do nothing
        }

        @Override
        public void setValue(@NonNull final Preference preference,
                             @NonNull final CfgBase.Option option,
                             @NonNull final Object value) {
            ListPreference cbp = (ListPreference) preference;
            // The option value must be an Integer and is written as its decimal text, e.g. 2
            // becomes "2".
            cbp.setValue(Integer.toString((int) value));
        }

        @NonNull
        @Override
        public Object getValue(@NonNull final Object value) {
            // Reverses setValue, e.g. the list entry "2" becomes the int 2; text that is not a
            // number throws NumberFormatException.
            return Integer.parseInt((String) value);
        }
    }

    protected static class TwoStatePreferenceSetter implements CfgBase.Syncer.Setter {

        @Override
        public final void updateSummary(@NonNull final Preference preference,
                                        @NonNull final CfgBase.Option option,
                                        @NonNull final Object value) {
            //do nothing
        }

        @Override
        public void setValue(@NonNull final Preference preference,
                             @NonNull final CfgBase.Option option,
                             @NonNull final Object value) {
            TwoStatePreference cbp = (TwoStatePreference) preference;
            // The option value must be a Boolean; the cast fails on any other type.
            cbp.setChecked((Boolean) value);
        }

        @NonNull
        @Override
        public Object getValue(@NonNull final Object value) {
            // The value is passed through unchanged, with no conversion.
            return value;
        }
    }
}
