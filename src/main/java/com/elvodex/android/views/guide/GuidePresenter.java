package com.elvodex.android.views.guide;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.lantaro.core.Appz;
import com.lantaro.core.base.analytics.AnalitycsHelper;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.guide.GuideInfoPrefs;
import com.lantaro.core.utils.IntentHelper;
import com.lantaro.core.utils.fingerprint.FingerprintPresenter;
import com.elvodex.android.App;
import com.elvodex.android.activities.GuideOverlayActivity;
import com.elvodex.android.activities.MainActivity;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.fragments.MainFragment;
import com.elvodex.android.permissions.PermissionNotificationListener;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Process-wide state of the guide: which step the guide card on the lock shows (the first
 * supported step that is neither done nor postponed), what its buttons do, and the hints shown
 * over system settings screens. Per step, Cfg's "guide_data" counts how often the user entered it
 * and postponed it; the list of GuideInfo is indexed by the step's ordinal.
 */
public class GuidePresenter {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A postponed step stays hidden one day per "later", at most a week.
     */
    private static final long LATER_PERIOD = DAY;
    private static final long LATER_PERIOD_MAX = 7 * DAY;

    private static GuidePresenter sInstance;

    private GuidePresenter() {
    }

    @NonNull
    public synchronized static GuidePresenter getInstance() {
        if (sInstance == null) {
            sInstance = new GuidePresenter();
        }
        return sInstance;
    }

    /**
     * Steps in the order they are offered. SECURITY and SECURITY_FINGERPRINT are alternatives: a
     * device with a fingerprint scanner gets the fingerprint step, which needs a secure lock too.
     */
    public enum Guide {

        SECURITY {
            @Override
            public boolean isSupported(@NonNull Context context) {
                return !FingerprintPresenter.hasFingerprint();
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                // Either the app's own lock asks for a pattern/PIN/fingerprint or the system one
                // is secure.
                return Cfg.getInstance().getKeyguardModeRaw() >= Cfg.KEYGUARD_MODE_PATTERN
                        || isSystemKeyguardSecure(context);
            }

            @Override
            void launch(@NonNull Context context) {
                // The main screen goes under the system screen; MainFragment keeps the hint on its
                // first resume for this action and hides it when the user comes back.
                Intent main = new Intent(context, MainActivity.class)
                        .setAction(MainFragment.ACTION_SECURE_LOCK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                IntentHelper.open(main, context);
                if (IntentHelper.openSecurityLockSettings(context)) {
                    getInstance().showOverlayHintSystemSecurity(context);
                }
            }
        },

        SECURITY_FINGERPRINT {
            @Override
            public boolean isSupported(@NonNull Context context) {
                return FingerprintPresenter.hasFingerprint();
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                return Cfg.getInstance().isFingerprintMode()
                        || FingerprintPresenter.getInstance().hasEnrolled(context);
            }

            @Override
            void launch(@NonNull Context context) {
                if (IntentHelper.openFingerprintSettings(context)) {
                    getInstance().showOverlayHintSetupFingerprint(context);
                }
            }
        },

        NOTIFICATIONS {
            @Override
            public boolean isSupported(@NonNull Context context) {
                return Device.hasJellyBeanMR2Api();
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                return new PermissionNotificationListener(context).isActive();
            }

            @Override
            void launch(@NonNull Context context) {
                Intent intent = new PermissionNotificationListener(context).getIntentSettings();
                if (IntentHelper.open(intent, context)) {
                    getInstance().showOverlayHintAccessNotifications(context);
                }
            }
        },

        SERVICES {
            @Override
            public boolean isCompleted(@NonNull Context context) {
                return Cfg.getInstance().isStreamConnected();
            }

            @Override
            void launch(@NonNull Context context) {
                Intent main = new Intent(context, MainActivity.class)
                        .setAction(MainFragment.ACTION_CONNECT_SERVICE)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                IntentHelper.open(main, context);
            }
        };

        public boolean isSupported(@NonNull Context context) {
            return true;
        }

        public abstract boolean isCompleted(@NonNull Context context);

        /**
         * Opens what the user needs to do this step.
         */
        abstract void launch(@NonNull Context context);
    }

    /**
     * The step to offer now, or null when every step is done, unsupported or postponed.
     */
    @Nullable
    public Guide getGuide() {
        final Context context = Appz.getAppContext();
        final long now = System.currentTimeMillis();
        for (Guide guide : Guide.values()) {
            if (guide.isSupported(context) && !guide.isCompleted(context)
                    && !isPostponed(guide, now)) {
                return guide;
            }
        }
        return null;
    }

    /**
     * Whether the lock should show the guide card.
     */
    public boolean showWidget() {
        Guide guide = getGuide();
        Timber.d("showWidget guide[%s]", guide);
        return guide != null;
    }

    /**
     * "OK" on the guide card: counts it and, once the user is identified, hides the lock and opens
     * the screens of the current step.
     */
    public void enter(@NonNull final Context context) {
        final Guide guide = getGuide();
        Timber.d("enter guide[%s]", guide);
        if (guide == null) {
            return;
        }

        GuideInfoPrefs prefs = getPrefs();
        GuideInfoPrefs.GuideInfo info = getInfo(prefs, guide);
        info.enterCount++;
        info.enterTime = System.currentTimeMillis();
        savePrefs(context, prefs);

        AnalyticsManager.getInstance().trackEvent("UI", AnalitycsHelper.ACTION_GUIDE_OK, guide.name());

        Presenter.getInstance().postSecureAction(new Runnable() {
            @Override
            public void run() {
                App.startHideLockIntent(context);
                guide.launch(context);
            }
        }, true, false);
    }

    /**
     * "Later" on the guide card: the current step is postponed.
     */
    public void later(@NonNull Context context) {
        Guide guide = getGuide();
        Timber.d("later guide[%s]", guide);
        if (guide == null) {
            return;
        }

        GuideInfoPrefs prefs = getPrefs();
        GuideInfoPrefs.GuideInfo info = getInfo(prefs, guide);
        info.laterCount++;
        info.laterTime = System.currentTimeMillis();
        savePrefs(context, prefs);

        AnalyticsManager.getInstance().trackEvent("UI", AnalitycsHelper.ACTION_GUIDE_LATER, guide.name());
    }

    public void showOverlayHintAccessNotifications(@NonNull Context context) {
        showOverlayHint(context, GuideOverlayActivity.newIntentAccessNotificatons(context));
    }

    public void showOverlayHintSetupFingerprint(@NonNull Context context) {
        showOverlayHint(context, GuideOverlayActivity.newIntentSetupFingerprint(context));
    }

    public void showOverlayHintSystemSecurity(@NonNull Context context) {
        showOverlayHint(context, GuideOverlayActivity.newIntentChooseSystemLock(context));
    }

    /**
     * Closes a hint that is still shown, e.g. when the user comes back to the app.
     */
    public void hideOverlayHint() {
        Context context = Appz.getAppContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(GuideOverlayActivity.ACTION_HIDE));
        }
    }

    private void showOverlayHint(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e, "Can not show the overlay hint %s", intent);
        }
    }

    private boolean isPostponed(@NonNull Guide guide, long now) {
        GuideInfoPrefs prefs = getPrefs();
        if (prefs.list == null || prefs.list.size() <= guide.ordinal()) {
            return false;
        }
        GuideInfoPrefs.GuideInfo info = prefs.list.get(guide.ordinal());
        if (info == null || info.laterCount <= 0) {
            return false;
        }
        long period = Math.min(LATER_PERIOD * info.laterCount, LATER_PERIOD_MAX);
        return now < info.laterTime + period;
    }

    @NonNull
    private GuideInfoPrefs getPrefs() {
        GuideInfoPrefs prefs = Cfg.getInstance().getGuideObject();
        return prefs != null ? prefs : new GuideInfoPrefs();
    }

    @NonNull
    private GuideInfoPrefs.GuideInfo getInfo(@NonNull GuideInfoPrefs prefs, @NonNull Guide guide) {
        if (prefs.list == null) {
            prefs.list = new ArrayList<>();
        }
        while (prefs.list.size() <= guide.ordinal()) {
            prefs.list.add(new GuideInfoPrefs.GuideInfo());
        }
        GuideInfoPrefs.GuideInfo info = prefs.list.get(guide.ordinal());
        if (info == null) {
            info = new GuideInfoPrefs.GuideInfo();
            prefs.list.set(guide.ordinal(), info);
        }
        return info;
    }

    /**
     * Cfg stores only values that differ from the current one, so a copy of the changed object is
     * put.
     */
    private void savePrefs(@NonNull Context context, @NonNull GuideInfoPrefs prefs) {
        try {
            Cfg.getInstance().put(context, Cfg.KEY_GUIDE_OBJECT, prefs.copy());
        } catch (CloneNotSupportedException e) {
            Timber.e(e, "savePrefs");
        }
    }

    private static boolean isSystemKeyguardSecure(@NonNull Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }
}
