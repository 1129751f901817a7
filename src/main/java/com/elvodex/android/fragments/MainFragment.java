/*
 * Builds the app's main settings screen from an XML preference resource and wires its rows to
 * click handlers for lock setup, notification access, connected streams, feedback and debug tools.
 * onCreate looks up the rows, onActivityCreated creates the config listener and reads the launch
 * intent, and onResume registers that listener and refreshes which rows are shown before onPause
 * unregisters it. Rows are added to or removed from their categories depending on fingerprint
 * support, notification-listener access, the stored internal rating and whether the build is a
 * debug build. Results from system screens and Google Play come back through onActivityResult,
 * keyed by request code, to refresh that state or hide the guide overlay.
 */
package com.elvodex.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.base.utils.SystemUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.IntentHelper;
import com.lantaro.core.utils.fingerprint.FingerprintPresenter;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.settings.RatingPreference;
import com.elvodex.android.fragments.settings.base.PreferenceFragment;
import com.elvodex.android.services.MediaService;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.utils.DialogHelper;
import com.elvodex.android.utils.FeedbackHelper;
import com.elvodex.android.views.RatingView;
import com.elvodex.android.views.guide.GuidePresenter;

import timber.log.Timber;

public class MainFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final String ACTION_CONNECT_SERVICE = "action_connect_service";
    /**
     * Compared case-insensitively against the launching activity's intent action in checkIntent.
     */
    public static final String ACTION_SECURE_LOCK = "action_secure_lock";

    private PreferenceScreen mScreen;

    private SwitchPreference mEnableNotifications;
    private SwitchPreference mEnableLock;

    private Preference mChooseSystemLockPreference;
    private Preference mGrandAccess;
    private Preference mSettings;

    private Preference mInstaService;
    private Preference mFeedlyService;

    private PreferenceCategory mSettingsCategory;

    private PreferenceCategory mServicesCategory;

    private Preference mFeedbackSendEmail;
    private Preference mFeedbackShare;
    private Preference mFeedbackTranslate;
    private Preference mFeedbackGooglePlus;
    private Preference mFeedbackFB;
    private Preference mFeedbackMessenger;
    private Preference mFeedbackBeta;
    private RatingPreference mFeedbackRate;

    private Preference mDebugTest;
    private Preference mClearFeedCache;


    private PreferenceCategory mFeedbackCategory;
    private PreferenceCategory mDebugCategory;

    /**
     * Request codes passed when opening outside screens; onActivityResult switches on them, so
     * each must stay distinct.
     */
    private static final int REQUEST_GRANT_NOTIFICATIONS_ACCESS = 1;
    private static final int GOOGLE_PLAY_REQUEST = 2;
    private static final int REQUEST_SYSTEM_KEYGUARD_SETTINGS = 3;
    public static final int REQUEST_SYSTEM_KEYGUARD_SETTINGS_GUIDE = 4;

    /**
     * True only when the activity was started with ACTION_SECURE_LOCK; it stops onResume from
     * hiding the guide overlay, and onPause clears it so later resumes hide the overlay again.
     */
    private boolean mShowOverlayHint = false;
    private boolean mScrollToServices = false;
    /**
     * Created in onActivityCreated and registered only between onResume and onPause.
     */
    private CfgBase.UiThreadedConfigChangedListener mConfigListener;

    // summary is the entry at the index given by the value
    @NonNull
    private final PreferenceFragment.ListPreferenceSetter mListPreferenceSetter = new PreferenceFragment.ListPreferenceSetter() {
        @Override
        public void updateSummary(@NonNull Preference preference, @NonNull CfgBase.Option option, @NonNull Object value) {
            // The stored value is used directly as an index into the entries, so a value of 2
            // shows entries[2] as the summary.
            int pos = (Integer) value;
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntries()[pos]);
        }
    };

    // summary is the entry whose entry value matches the value
    @NonNull
    private final PreferenceFragment.ListPreferenceSetter mDelayPreferenceSetter = new PreferenceFragment.ListPreferenceSetter() {
        @Override
        public void updateSummary(@NonNull Preference preference, @NonNull CfgBase.Option option, @NonNull Object value) {
            ListPreference listPreference = (ListPreference) preference;
            // The integer is turned into a string and matched against the entry values; for
            // example 30 becomes "30", and if that is the third entry value, the third entry
            // becomes the summary. If nothing matches, the summary is left as it was.
            String valueStr = Integer.toString((Integer) value);
            int length = listPreference.getEntryValues().length;
            for (int i = 0; i < length; i++) {
                if (valueStr.equals(listPreference.getEntryValues()[i])) {
                    listPreference.setSummary(listPreference.getEntries()[i]);
                    break;
                }
            }
        }
    };

    @NonNull
    @Override
    protected Cfg getCfg() {
        return Cfg.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looper.myLooper() is the main looper here because fragment lifecycle callbacks run on
        // the main thread, so change callbacks are delivered there and can touch preference views.
        mConfigListener = new CfgBase.UiThreadedConfigChangedListener(Looper.myLooper()) {
            @Override
            public boolean onKeyCheck(@NonNull String key) {
                // Only the keyguard switch key passes this filter, so other config changes never
                // reach onUiThreadedConfigChanged.
                return key.equals("keyguard_enabled");
            }

            @Override
            public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction transaction, @NonNull CfgBase.Option option) {
                switch (option.key) {
                    case "keyguard_enabled":
                        updateKeyguardMode();
                        break;
                    default:
                        break;
                }
            }
        };

        // Runs after onCreate, so the overlay-hint flag is set before the first onResume reads it.
        checkIntent(getActivity().getIntent());
    }


    // handle intents actions
    private void checkIntent(@Nullable Intent intent) {
        Timber.d("checkIntent[%s]", intent);
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SECURE_LOCK.equalsIgnoreCase(action)) {
                mShowOverlayHint = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.main_fragment);
        // Both switch keys are synced right after inflation, before the fields for those rows are
        // looked up.
        syncPreference("keyguard_enabled");
        syncPreference("notifies_enabled");
        mScreen = (PreferenceScreen) findPreference("main_screen");
        mSettingsCategory = (PreferenceCategory) findPreference("main_settings");
        mEnableLock = (SwitchPreference) findPreference("keyguard_enabled");
        mEnableLock.setOnPreferenceClickListener(this);
        mGrandAccess = findPreference("notifies_grant_access");
        mGrandAccess.setOnPreferenceClickListener(this);
        mEnableNotifications = (SwitchPreference) findPreference("notifies_enabled");

        mChooseSystemLockPreference = findPreference("standard_lock");
        mChooseSystemLockPreference.setOnPreferenceClickListener(this);

        mServicesCategory = (PreferenceCategory) findPreference("your_services");

        mFeedbackCategory = (PreferenceCategory) findPreference("feedback_category");

        mFeedbackSendEmail = findPreference("feedback_send");
        mFeedbackSendEmail.setOnPreferenceClickListener(this);
        mFeedbackTranslate = findPreference("feedback_translate");
        mFeedbackTranslate.setOnPreferenceClickListener(this);
        mFeedbackShare = findPreference("feedback_share");
        mFeedbackShare.setOnPreferenceClickListener(this);

        mFeedbackGooglePlus = findPreference("feedback_google_plus");
        mFeedbackGooglePlus.setOnPreferenceClickListener(this);

        mFeedbackFB = findPreference("feedback_facebook");
        mFeedbackFB.setOnPreferenceClickListener(this);

        mFeedbackMessenger = findPreference("feedback_messenger");
        mFeedbackMessenger.setOnPreferenceClickListener(this);

        // The rating row's listener picks between two dialogs depending on whether the chosen
        // rating is the maximum.
        mFeedbackRate = (RatingPreference) findPreference("feedback_rate_app");
        mFeedbackRate.setListener(new RatingView.OnRatingSetListener() {
            @Override
            public void onRatingSet(int rate) {
                // Below the maximum, the dialog offers the in-app feedback dialog; at the maximum,
                // it offers Google Play instead. That path uses GOOGLE_PLAY_REQUEST so that
                // onActivityResult can re-check whether the rating row should be removed.
                if (rate < RatingView.RATING_MAXIMUM) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.rate_titile))
                            .setMessage(getString(R.string.rate_message_no_5stars))
                            .setPositiveButton(getString(R.string.write), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.showFeedbackDialog((BaseActivity) getActivity());
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.rate_titile))
                            .setMessage(getString(R.string.rate_message_5stars))
                            .setPositiveButton(getString(R.string.google_play), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FeedbackHelper.googlePlay(getActivity(), GOOGLE_PLAY_REQUEST);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null)
                            .show();

                }
            }
        });

        initDebugCategory();
    }

    private void initDebugCategory() {
        mDebugCategory = (PreferenceCategory) findPreference("debug_category");
        // In non-debug builds the whole category is removed and its two rows are never looked up,
        // so mClearFeedCache and mDebugTest stay null.
        if (Binfo.isDebug()) {
            mClearFeedCache = findPreference("debug_clear_feed");
            mClearFeedCache.setOnPreferenceClickListener(this);

            mDebugTest = findPreference("debug_test");
            mDebugTest.setOnPreferenceClickListener(this);

            updateClearPref();
        } else {
            mScreen.removePreference(mDebugCategory);
        }
    }

    private void updateClearPref() {
        // The null check covers non-debug builds, where initDebugCategory never sets this row;
        // onResume calls this method in every build.
        if (mClearFeedCache != null)
        mClearFeedCache.setTitle(String.format("Clear feeds cache(m[%d]f[%d]i[%d])",
                        ContentManager.getInstance().mixFeedlyFeed().getAllCount(),
                        ContentManager.getInstance().feedlyFeed().getAllCount(),
                        ContentManager.getInstance().instaFeed().getAllCount()
                ));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause, so config callbacks only arrive while the
        // screen is resumed.
        getCfg().registerListener(mConfigListener);

        // The keyguard row, notification access state and rating row are recomputed on every
        // resume, since any of them may have changed while the user was on another screen.
        updateKeyguardMode();

        updateNotifyPrefsState();

        updateRateApp();

        if (!mShowOverlayHint) {
            GuidePresenter.getInstance().hideOverlayHint();
        }

        updateClearPref();
    }

    @Override
    public void onPause() {
        getCfg().unregisterListener(mConfigListener);
        mShowOverlayHint = false; // hide at next show
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Kept as a Context for the FeedbackHelper calls; it is the same object that getActivity()
        // returns.
        Context c = getActivity();
        if (preference == mChooseSystemLockPreference) {
            // The helper returns whether the system screen could be opened; when it could, a guide
            // overlay is drawn on top of it, and otherwise a toast reports the failure.
            if (IntentHelper.openSecurityLockSettings(getActivity(), REQUEST_SYSTEM_KEYGUARD_SETTINGS)) {
                GuidePresenter.getInstance().showOverlayHintSystemSecurity(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_open_system_keyguard_mode_settings), Toast.LENGTH_SHORT).show();
            }
        } else if (preference == mGrandAccess) {
            // A click does nothing when access has already been granted.
            if (!hasNotifiesAccess()) {
                if (IntentHelper.openNotificationsSettings(getActivity(), REQUEST_GRANT_NOTIFICATIONS_ACCESS)) {
                    GuidePresenter.getInstance().showOverlayHintAccessNotifications(getActivity());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_open_system_notifications_settings), Toast.LENGTH_LONG).show();
                }
            }
        } else if (preference == mInstaService) {
            // The Insta row opens the stream at index 1 and the Feedly row opens the one at index
            // 0.
            openStream(Stream.STREAMS[1]);
        } else if (preference == mFeedlyService) {
            openStream(Stream.STREAMS[0]);
        } else if (preference == mFeedbackSendEmail) {
            sendFeedback();
        } else if (preference == mFeedbackShare ) {
            FeedbackHelper.shareApp(c);
        } else if (preference == mFeedbackTranslate) {
            FeedbackHelper.helpTranslate(c);
        } else if (preference == mFeedbackFB) {
            FeedbackHelper.likeFacebookPage(c);
        } else if (preference == mFeedbackMessenger) {
            FeedbackHelper.startFBConversation(c);
        } else if (preference == mFeedbackGooglePlus) {
            FeedbackHelper.joinGooglePlus(c);
        } else if(preference == mClearFeedCache ) {
            Toast.makeText(getActivity(), "Cleared all cached tables!", Toast.LENGTH_SHORT ).show();
            // Clearing the cached tables goes together with setting the stored last update time
            // back to zero.
            ContentManager.getInstance().clearTable();
            Cfg.getInstance().setLastUpdateTime(getContext(), 0L);
        }else if(preference == mDebugTest) {
            String filename = "/sdcard/backups/apps/corgi.apk";
            Toast.makeText(getActivity(), "Install apk", Toast.LENGTH_SHORT).show();
            SystemUtils.installApk(filename);
        }
        // Returning false reports the click as not consumed, so the preference's own click
        // behaviour, such as toggling a switch, still runs.
        return false;
    }

    private void openStream(Stream stream) {
        Intent startIntent;
        // A connected stream is launched through its login intent with FLAG_ACTIVITY_NEW_TASK;
        // otherwise its main intent is used without extra flags.
        if (stream.isConnected()) {
            startIntent = stream.getLoginIntent(getActivity());
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            startIntent = stream.getMainIntent(getActivity());
        }
        startActivity(startIntent);
    }

    private void sendFeedback() {
        DialogHelper.showFeedbackDialog( (BaseActivity) getActivity());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Accepting every change lets each preference store whatever new value the user picks.
        return true;
    }


    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        Timber.d("onActivityResult request=%d, result=%d" , request, resultCode);
        // The result code is not examined; the request code alone decides what to refresh, and
        // both keyguard request codes just hide the guide overlay.
        switch (request) {
            case REQUEST_GRANT_NOTIFICATIONS_ACCESS: // done with set access in the system
                updateNotifyPrefsState();
                break;

            case GOOGLE_PLAY_REQUEST:
                updateRateApp();
                break;

            case REQUEST_SYSTEM_KEYGUARD_SETTINGS:
                GuidePresenter.getInstance().hideOverlayHint();
                break;

            case REQUEST_SYSTEM_KEYGUARD_SETTINGS_GUIDE:
                GuidePresenter.getInstance().hideOverlayHint();
                break;
        }
    }

    private void updateRateApp() {
        // The row is removed only when the stored rating is exactly 5; any other value leaves it
        // in place.
        if (getCfg().getInternalAppRating() == 5) {
            // hide internal app rating more
            mFeedbackCategory.removePreference(mFeedbackRate);
        }
    }

    private void updateKeyguardMode() {
        // With fingerprint mode on, or fingerprint hardware present, the standard-lock row is
        // removed from the settings category; otherwise it is added to the services category.
        if (getCfg().isFingerprintMode() || FingerprintPresenter.hasFingerprint()) {
            mSettingsCategory.removePreference(mChooseSystemLockPreference);
        } else {
            mServicesCategory.addPreference(mChooseSystemLockPreference);
        }
    }

    private void updateNotifyPrefsState() {
        boolean hasAccess = hasNotifiesAccess();

        // The switch mirrors the stored flag, and that same value is then written back to the
        // config as a change to "notifies_enabled".
        final boolean enabled = getCfg().isNotifiesEnabled();
        mEnableNotifications.setChecked(enabled);

        Timber.d("updateNotifyPrefsState hasAccess=%b, enabled=%b", hasAccess, enabled);

        getCfg().put(getActivity(), new CfgBase.Change("notifies_enabled", enabled, null));

        // With access granted, the grant row is hidden and the switch becomes usable. Without
        // access, the grant row is shown and the switch is disabled, so access must be granted
        // before notifications can be switched on.
        if (hasAccess) {
            mSettingsCategory.removePreference(mGrandAccess);
            mEnableNotifications.setEnabled(true);
        } else {
            mSettingsCategory.addPreference(mGrandAccess);
            mEnableNotifications.setEnabled(false);
        }
    }

    private boolean hasNotifiesAccess() {
        // Notification-listener access needs API 18 (Jelly Bean MR2), so on older devices this
        // returns false without querying MediaService.
        return Device.hasJellyBeanMR2Api() && MediaService.hasNotifiesAccess(getActivity());
    }

}
