/*
 * Keeps app settings in the default SharedPreferences, which are opened lazily from the
 * application context, and exposes them through static getters and setters. Many settings are
 * mirrored in static fields. While _init is false, each such getter rereads its field from
 * preferences, and each such setter writes only when the new value differs from the cached field.
 * Account details, screen size, timestamps and token strings bypass any cache and go straight to
 * preferences. The screen lock type is derived from two keys, and the stored registration id
 * counts only under the app version code that saved it.
 */
package com.elvodex.android.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.plus.model.people.Person;
import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.models.ScreenLockType;

import java.util.Date;

public class SettingsUtils {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String tag = SettingsUtils.class.getSimpleName();

    /**
     * Gates the cached fields below. When false, each caching getter reloads its field from
     * preferences before returning it. When true, the getters return the field as it stands.
     */
    static boolean _init = false;

    /**
     * Cached copies of stored settings, with initial values equal to the defaults the getters pass
     * to preferences. Setters compare against these, so a setter called before any getter with the
     * same value writes nothing. For example, setPatternVibratorEnabled(true) on a fresh start
     * leaves a stored false in place.
     */
    private static boolean isLockEnabled = false;
    private static boolean isShowLock = false;
    private static ScreenLockType screenLockType = ScreenLockType.NONE;
    private static boolean isWizard3SwipeUpDone = false;
    private static boolean isWizard3SwipeLeftDone = false;
    private static boolean isWizard3SwipeRightDone = false;
    private static boolean isWizard3Done = false;
    private static boolean isWizard4Done = false;
    private static boolean isWizard5Done = false;
    private static boolean isPatternVibratorEnabled = true;
    private static boolean isPatternInStealthMode = false;

    
    /**
     * Bit flags for notificationsPrivacyMode. As powers of two they combine, so 3 means both
     * content and actions are hidden.
     */
    public static final int PRIVACY_HIDE_CONTENT_MASK = 1;
    public static final int PRIVACY_HIDE_ACTIONS_MASK = 2;
    /**
     * Int built from the masks above. The default 0 has no bit set.
     */
    private static int notificationsPrivacyMode = 0;
    private static boolean isShowNotifications = true;
    private static boolean isShowLowPriority = false;
    private static boolean isShowPrivateContent = false;
    
    /**
     * Preference keys. Most equal their constant's name, but PREFS_SCREEN_LOCK_TYPE uses a
     * different string, and changing any value would orphan data already stored under the old key.
     */
    public static final String PREFS_IS_SHOW_HELLO_SCREEN = "PREFS_IS_SHOW_HELLO_SCREEN";
    public static final String PREFS_IS_OPEN_STANDARD_BROWSER = "PREFS_IS_OPEN_STANDARD_BROWSER";
    public static final String PREFS_VK_USER_ID = "PREFS_VK_USER_ID";
    public static final String PREFS_VK_USER_FULL_NAME = "PREFS_VK_USER_FULL_NAME";
    public static final String PREFS_VK_USER_PHOTO_URL = "PREFS_VK_USER_PHOTO_URL";
    public static final String PREFS_VK_TOKEN = "PREFS_VK_TOKEN";
    public static final String PREFS_SERVER_API_SESSION_TOKEN = "PREFS_SERVER_API_SESSION_TOKEN";
    public static final String PREFS_GCM_REG_ID = "PREFS_GCM_REG_ID";
    public static final String PREFS_APP_VERSION = "PREFS_APP_VERSION";
    public static final String PREFS_UDID = "PREFS_UDID";
    public static final String PREFS_ADD_NUM = "PREFS_ADD_NUM";
    public static final String PREFS_BALANCE = "PREFS_BALANCE";
    public static final String PREFS_SHOW_LOCKSCREEN = "PREFS_SHOW_LOCKSCREEN";
    public static final String PREFS_LOCKY_ENABLED = "PREFS_LOCKY_ENABLED";
    public static final String PREFS_SERVER_USER_ID = "PREFS_SERVER_USER_ID";
    public static final String PREFS_USER_BIRTHDAY = "PREFS_USER_BIRTHDAY";
    public static final String PREFS_GOOGLE_USER_NAME = "PREFS_GOOGLE_USER_NAME";
    public static final String PREFS_GOOGLE_EMAIL = "PREFS_GOOGLE_EMAIL";
    public static final String PREFS_GOOGLE_USER_ID = "PREFS_GOOGLE_USER_ID";
    public static final String PREFS_GOOGLE_USER_IMAGE = "PREFS_GOOGLE_USER_IMAGE";
    public static final String PREFS_LAST_UPDATE_TIME = "PREFS_LAST_UPDATE_TIME";
    public static final String PREFS_SCREEN_LOCK_TYPE = "prefsScreenLockStyle";
    public static final String PREFS_USER_GENDER = "PREFS_USER_GENDER";
    public static final String PREFS_SCREEN_HEIGHT = "PREFS_SCREEN_HEIGHT";
    public static final String PREFS_SCREEN_WIDTH = "PREFS_SCREEN_WIDTH";
    
    /**
     * Single preferences instance, created on the first getPrefs call and reused after that.
     */
    private static SharedPreferences mPrefs = null;

    /**
     * Reports whether getPrefs has run at least once. It does not look at _init.
     */
    public static boolean isInit() {
        return SettingsUtils.mPrefs != null;
    }

    /**
     * Lazy creation needs Appz.getAppContext() to return a usable context the first time any
     * setting is read or written.
     */
    private static SharedPreferences getPrefs() {
        if (SettingsUtils.mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(Appz.getAppContext());
        }
        return SettingsUtils.mPrefs;
    }

    /**
     * Derives the flag from the lock type instead of reading PREFS_LOCKY_ENABLED directly. For
     * example, a stored type of SWIPE yields true. Going through getScreenLockType also refreshes
     * the cached screenLockType.
     */
    public static boolean isLockEnabled() {
        if (!SettingsUtils._init) {
            screenLockType = getScreenLockType();
            isLockEnabled = (screenLockType != ScreenLockType.NONE);
        }
        return isLockEnabled;
    }

    /**
     * Writes only the boolean key and leaves the lock type alone. Because getScreenLockType
     * prefers the stored int when one exists, this boolean affects the derived type only while no
     * lock type has been stored.
     */
    public static void setLockEnabled(boolean value) {
        if (SettingsUtils.isLockEnabled != value) {
            SettingsUtils.isLockEnabled = value;
            SharedPreferences.Editor ed = SettingsUtils.getPrefsEdit();
            ed.putBoolean(PREFS_LOCKY_ENABLED, value);
            ed.apply();
        }
    }

    /**
     * Every setter takes a fresh editor from the shared preferences through this helper.
     */
    private static SharedPreferences.Editor getPrefsEdit() {
        return SettingsUtils.getPrefs().edit();
    }

    /**
     * Two-step fallback: the boolean key picks a default ordinal, SWIPE if true and NONE
     * otherwise, and a stored int then overrides it. For example, with the boolean true and no int
     * stored, v ends as SWIPE's ordinal, and getType turns it back into a type.
     */
    public static ScreenLockType getScreenLockType() {
        if (!SettingsUtils._init) {
            int v = (getPrefs().getBoolean(PREFS_LOCKY_ENABLED, false)) ? ScreenLockType.SWIPE.ordinal()
                    : ScreenLockType.NONE.ordinal();
            v = getPrefs().getInt(PREFS_SCREEN_LOCK_TYPE, v);
            screenLockType = ScreenLockType.getType(v);
        }
        return screenLockType;
    }

    public static void setScreenLockType(ScreenLockType type) {
        if (screenLockType != type) {
            screenLockType = type;
            SharedPreferences.Editor ed = getPrefsEdit();
            // Stored by ordinal, so reordering ScreenLockType's constants would change the meaning
            // of numbers already saved.
            ed.putInt(PREFS_SCREEN_LOCK_TYPE, screenLockType.ordinal());
            // commit writes synchronously on the calling thread, whereas most setters here use the
            // asynchronous apply.
            ed.commit();
        }
    }

    /**
     * Cached like the other flags, with a default of false when the key is absent.
     */
    public static boolean isShowLockScreen() {
        if (!SettingsUtils._init) {
            isShowLock = getPrefs().getBoolean(PREFS_SHOW_LOCKSCREEN, false);
        }
        return isShowLock;
    }

    public static void setShowLockScreen(boolean value) {
        if (isShowLock != value) {
            isShowLock = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean(PREFS_SHOW_LOCKSCREEN, value);
            ed.commit();
        }
    }

    /**
     * Not cached. It defaults to true, so the hello screen shows until a false is stored.
     */
    public static boolean isShowHelloScreen() {
        return getPrefs().getBoolean(PREFS_IS_SHOW_HELLO_SCREEN, true);
    }

    public static void setShowHelloScreen(boolean value) {
        SharedPreferences.Editor ed = getPrefsEdit();
        ed.putBoolean(PREFS_IS_SHOW_HELLO_SCREEN, value);
        ed.commit();
    }

    /**
     * All four account strings go through one editor, so they are applied as a single batch.
     */
    public static void saveAccountInfo(String email, String googleUserId, String userName, String userImage) {
        SharedPreferences.Editor prefsEditor = getPrefsEdit();
        prefsEditor.putString(PREFS_GOOGLE_EMAIL, email);
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_ID, googleUserId);
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_NAME, userName);
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_IMAGE, userImage);
        prefsEditor.apply();
    }
    
    /**
     * The stored name is the given name, a space, then the family name; "Ann" and "Lee" give "Ann
     * Lee". A null part is concatenated as the text "null".
     */
    public static void saveAccountInfo(String mAccountName, Person currentPerson) {
        SharedPreferences.Editor prefsEditor = getPrefsEdit();
        prefsEditor.putString(PREFS_GOOGLE_EMAIL, mAccountName);
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_ID, currentPerson.getId());
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_NAME, currentPerson.getName().getGivenName() + " " + currentPerson.getName().getFamilyName());
        prefsEditor.putString(SettingsUtils.PREFS_GOOGLE_USER_IMAGE, currentPerson.getImage()
                .getUrl());
        prefsEditor.apply();
    }

    /**
     * Saved so getScreenWidth and getScreenHeight can return real values instead of their
     * defaults.
     */
    public static void setDisplayMetrics(int screenHeight, int screenWidth) {
        SharedPreferences.Editor prefsEditor = getPrefsEdit();
        prefsEditor.putInt(PREFS_SCREEN_HEIGHT, screenHeight);
        prefsEditor.putInt(PREFS_SCREEN_WIDTH, screenWidth);
        prefsEditor.apply();
    }

    /**
     * Returns the raw stored id with no version check, unlike getRegistrationId.
     */
    public static String getRegId() {
        return getPrefs().getString(SettingsUtils.PREFS_GCM_REG_ID, "");
    }
    
    public static String getGoogleEmail() {
        String email = getPrefs().getString(SettingsUtils.PREFS_GOOGLE_EMAIL, "");
        VLog.d(tag, "getGoogleEmail:"+email);
        return email;
    }
    
    public static String getGoogleUserId() {
        return getPrefs().getString(SettingsUtils.PREFS_GOOGLE_USER_ID, "");
    }
    
    public static String getUserName() {
        return getPrefs().getString(SettingsUtils.PREFS_GOOGLE_USER_NAME, "");
    }

    public static String getUserImageUrl() {
        return getPrefs().getString(SettingsUtils.PREFS_GOOGLE_USER_IMAGE, "");
    }

    /**
     * Falls back to 600 until setDisplayMetrics has stored a width; the height getter below falls
     * back to 800.
     */
    public static int getScreenWidth() {
        return getPrefs().getInt(PREFS_SCREEN_WIDTH, 600);
    }

    public static int getScreenHeight() {
        return getPrefs().getInt(PREFS_SCREEN_HEIGHT, 800);
    }
    
    /**
     * Saves the current version code next to the id so that getRegistrationId can detect an app
     * upgrade.
     */
    public static void storeRegistrationId(String regId) {
        final int appVersion = getAppVersion();
        Log.i(tag, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor prefsEditor = getPrefsEdit();
        prefsEditor.putString(PREFS_GCM_REG_ID, regId);
        prefsEditor.putInt(PREFS_APP_VERSION, appVersion);
        prefsEditor.apply();
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If the stored id was saved under a different app version, it is treated as missing.
     *
     * @return registration id, or empty string if there is no valid one.
     */
    public static String getRegistrationId() {
        // The literal text "null" is treated the same as a missing id.
        String registrationId = getPrefs().getString(PREFS_GCM_REG_ID, "");
        if (registrationId.isEmpty() || registrationId.equals("null")) {
            Log.i(tag, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE as the default makes an id saved without a version count as stale.
        final int registeredVersion = getPrefs().getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(tag, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Reads versionCode for this app's own package. The checked lookup exception is wrapped in a
     * RuntimeException, so callers such as getRegistrationId and storeRegistrationId get an
     * unchecked failure.
     */
    public static int getAppVersion() {
        Context context = Appz.getAppContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package title: " + e);
        }
    }

    public static boolean isOpenStandardBrowser() {
        return getPrefs().getBoolean(PREFS_IS_OPEN_STANDARD_BROWSER, false);
    }
    public static void setOpenStandardBrowser(boolean isOpenStandardBrowser) {
        SharedPreferences.Editor ed = getPrefsEdit();
        ed.putBoolean(PREFS_IS_OPEN_STANDARD_BROWSER, isOpenStandardBrowser);
        ed.apply();
    }
    
    /**
     * Returns 0 when no update time has been stored.
     */
    public static long getLastUpdateTime() {
      return getPrefs().getLong(PREFS_LAST_UPDATE_TIME, 0);
    }
    
    public static void setLastUpdateTime(long lastUpdateTime) {
        // The Date object is built only to make the log line readable.
        VLog.d(tag, "setLastUpdateTime:"+(new Date(lastUpdateTime)));
        SharedPreferences.Editor ed = getPrefsEdit();
        ed.putLong(PREFS_LAST_UPDATE_TIME, lastUpdateTime);
        ed.apply();
    }

    /**
     * The key comes from a string resource, so this setter and the matching getters must resolve
     * the same resource id to reach the same entry.
     */
    public static void setFeedlyAccessToken(String accessToken) {
        VLog.d(tag, "setFeedlyAccessToken");
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putString(Appz.getAppContext().getString(R.string.feedly_access_token), accessToken);
        editor.apply();
    }

    public static String getFeedlyAccessToken() {
        return getPrefs().getString(Appz.getAppContext().getString(R.string.feedly_access_token), "");
    }
    
    /**
     * No setter for this key appears in this class.
     */
    public static String getFeedlyRefreshToken() {
        return getPrefs().getString(Appz.getAppContext().getString(R.string.feedly_refresh_token), "");
    }

    public static String getFeedlyUserId() {
        return getPrefs().getString(Appz.getAppContext().getString(R.string.feedly_user_id), "");
    }

    /**
     * Logged in means the stored access token is non-empty, so an absent key, which yields "",
     * counts as logged out.
     */
    public static boolean isLogedIn() {
        String feedlyT = getFeedlyAccessToken();
        boolean logedIn = feedlyT != null && feedlyT.length() > 0;
        VLog.d(tag, "isLogedIn: "+logedIn);
        return logedIn;
    }

    /**
     * The key again comes from a string resource, and no getter for it appears in this class.
     */
    public static void setExpiredTime(long expiredTime) {
        VLog.d(tag, "setExpiredTime:"+expiredTime);
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putLong(Appz.getAppContext().getString(R.string.feedly_expires_in), expiredTime);
        editor.apply();
    }
    
    
    protected static final String CONTINUATION_PREF_KEY = "continuation";

    /**
     * Defaults to null, unlike the other string getters here, which default to "". Callers must
     * handle null as "no continuation stored".
     */
    public static String getFeedsContinuation() {
        return getPrefs().getString(CONTINUATION_PREF_KEY, null);
    }

    public static void setFeedsContinuation(String continuation) {
        VLog.d(tag, "setFeedsContinuation:" + continuation);
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putString(CONTINUATION_PREF_KEY, continuation);
        editor.apply();
    }
    
    /**
     * First-login time is stored under a literal key; its getter returns 0 when it is unset.
     */
    public static void setFirstLoginTime(long firstLogin) {
        VLog.d(tag, "setFirstLoginTime:" + firstLogin);
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putLong("firstlogintime", firstLogin);
        editor.apply();
    }
    
    public static long getFirstLoginTime() {
        return getPrefs().getLong("firstlogintime", 0);
    }
    
    /**
     * Same pattern under the key "logintime", with 0 meaning never recorded.
     */
    public static void setLastLoginByIDTime(long loginTime) {
        VLog.d(tag, "setLastLoginByIDTime:" + loginTime);
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putLong("logintime", loginTime);
        editor.apply();
    }
    
    public static long getLastLoginByIDTime() {
        return getPrefs().getLong("logintime", 0);
    }
    
    /**
     * Same pattern for the last ad time, again with 0 as the unset value.
     */
    public static void setLastAdTime(long lastAdTime) {
        VLog.d(tag, "setLastAdTime:" + lastAdTime);
        SharedPreferences.Editor editor = getPrefsEdit();
        editor.putLong("lastadtime", lastAdTime);
        editor.apply();
    }
    
    public static long getLastAdTime() {
        return getPrefs().getLong("lastadtime", 0);
    }
    
    /**
     * Wizard flags follow the cached pattern: the setter writes only on change, and the getter
     * reloads while _init is false.
     */
    public static void setWizard3Done(boolean value) {
        if (isWizard3Done != value) {
            isWizard3Done = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizard3", value);
            ed.apply();
        }
    }
    
    /**
     * Defaults to false, so a wizard counts as not done until it is marked done.
     */
    public static boolean getWizard3Done() {
        if (!SettingsUtils._init) {
            isWizard3Done = getPrefs().getBoolean("wizard3", false);
        }
        return isWizard3Done;
    }

    public static void setWizard5Done(boolean value) {
        if (isWizard5Done != value) {
            isWizard5Done = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizard5", value);
            ed.apply();
        }
    }

    public static boolean getWizard5Done() {
        if (!SettingsUtils._init) {
            isWizard5Done = getPrefs().getBoolean("wizard5", false);
        }
        return isWizard5Done;
    }
    
    public static void setWizard4Done(boolean value) {
        if (isWizard4Done != value) {
            isWizard4Done = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizard4", value);
            ed.apply();
        }
    }
    
    public static boolean getWizard4Done() {
        if (!SettingsUtils._init) {
            isWizard4Done = getPrefs().getBoolean("wizard4", false);
        }
        return isWizard4Done;
    }

    /**
     * Writes the key "wizardSwipeUp", which getWizard3SwipeUpDone reads; the two are paired by key
     * despite their different names.
     */
    public static void setWizardSwipeUpDone(boolean value) {
        if (isWizard3SwipeUpDone != value) {
            isWizard3SwipeUpDone = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizardSwipeUp", value);
            ed.apply();
        }
        
    }

    public static boolean getWizard3SwipeUpDone() {
        if (!SettingsUtils._init) {
            isWizard3SwipeUpDone = getPrefs().getBoolean("wizardSwipeUp", false);
        }
        return isWizard3SwipeUpDone;
    }
    
    

    /**
     * Paired with getWizard3SwipeLeftDone through the key "wizardSwipeLeft".
     */
    public static void setWizard3SwipeLeftDone(boolean value) {
        if (isWizard3SwipeLeftDone != value) {
            isWizard3SwipeLeftDone = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizardSwipeLeft", value);
            ed.apply();
        }
    }

    public static boolean getWizard3SwipeLeftDone() {
        if (!SettingsUtils._init) {
            isWizard3SwipeLeftDone = getPrefs().getBoolean("wizardSwipeLeft", false);
        }
        return isWizard3SwipeLeftDone;
    }

    /**
     * Paired with getWizard3SwipeRightDone through the key "wizardSwipeRight".
     */
    public static void setWizardSwipeRightDone(boolean value) {
        if (isWizard3SwipeRightDone != value) {
            isWizard3SwipeRightDone = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("wizardSwipeRight", value);
            ed.apply();
        }
        
    }

    public static boolean getWizard3SwipeRightDone() {
        if (!SettingsUtils._init) {
            isWizard3SwipeRightDone = getPrefs().getBoolean("wizardSwipeRight", false);
        }
        return isWizard3SwipeRightDone;
    }

    /**
     * Stores the value as given, with no range check on the number of stars. getRateApp returns 0
     * when nothing has been saved.
     */
    public static void setRateApp(int rateInStars) {
        SharedPreferences.Editor ed = getPrefsEdit();
        ed.putInt("rate_in_stars", rateInStars);
        ed.apply();
    }
    public static int getRateApp() {
        return getPrefs().getInt("rate_in_stars", 0);
    }

    public static void setPatternVibratorEnabled(boolean value) {
        if (isPatternVibratorEnabled != value) {
            isPatternVibratorEnabled = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("patternVibrator", value);
            ed.apply();
        }
    }
    
    /**
     * Defaults to true, matching the field's initial value, so vibration is on until it is turned
     * off.
     */
    public static boolean isPatternVibratorEnabled() {
        if (!SettingsUtils._init) {
            isPatternVibratorEnabled = getPrefs().getBoolean("patternVibrator", true);
        }
        return isPatternVibratorEnabled;
    }

    public static void setPatternInStealthMode(boolean value) {
        if (isPatternInStealthMode != value) {
            isPatternInStealthMode = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("patternInStealthMode", value);
            ed.apply();
        }
    }
    
    /**
     * Defaults to false when the key is absent.
     */
    public static boolean isPatternInStealthMode() {
        if (!SettingsUtils._init) {
            isPatternInStealthMode = getPrefs().getBoolean("patternInStealthMode", false);
        }
        return isPatternInStealthMode;
    }

    /**
     * Accepts any int, with no check against the mask constants, and compares only against the
     * cached field.
     */
    public static void setNotificationsPrivacyMode(int mode) {
        if (notificationsPrivacyMode != mode) {
            notificationsPrivacyMode = mode;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putInt("notificationsPrivacyMode", mode);
            ed.apply();
        }
    }
    
    /**
     * Callers test bits with the masks; for example, a result of 2 AND'ed with
     * PRIVACY_HIDE_ACTIONS_MASK is non-zero.
     */
    public static int getNotificationsPrivacyMode() {
        if (!SettingsUtils._init) {
            notificationsPrivacyMode = getPrefs().getInt("notificationsPrivacyMode", 0);
        }
        return notificationsPrivacyMode;
    }

    /**
     * The result also requires Device.hasJellyBeanMR2Api(). On an API level where that check
     * fails, this returns false even when the stored preference is true, and the stored value is
     * left as it is.
     */
    public static boolean isShowNotifications() {
        if (!SettingsUtils._init) {
            isShowNotifications = getPrefs().getBoolean("showNotifications", true);
        }
        return isShowNotifications && Device.hasJellyBeanMR2Api();
    }

    /**
     * Compares against the cached preference, not the API-gated value that isShowNotifications
     * returns.
     */
    public static void setShowNotifications(boolean value) {
        if (isShowNotifications != value) {
            isShowNotifications = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("showNotifications", value);
            ed.apply();
        }
        
    }

    /**
     * Cached flag, with false as the default when the key is absent.
     */
    public static boolean isShowLowPriority() {
        if (!SettingsUtils._init) {
            isShowLowPriority = getPrefs().getBoolean("isShowLowPriority", false);
        }
        return isShowLowPriority;
    }

    public static void setShowLowPriority(boolean value) {
        if (isShowLowPriority != value) {
            isShowLowPriority = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("isShowLowPriority", value);
            ed.apply();
        }
    }
    
    /**
     * Cached flag, with false as the default, so private content stays hidden until enabled.
     */
    public static boolean isShowPrivateContent() {
        if (!SettingsUtils._init) {
            isShowPrivateContent = getPrefs().getBoolean("isShowPrivateContent", false);
        }
        return isShowPrivateContent;
    }

    public static void setShowPrivateContent(boolean value) {
        if (isShowPrivateContent != value) {
            isShowPrivateContent = value;
            SharedPreferences.Editor ed = getPrefsEdit();
            ed.putBoolean("isShowPrivateContent", value);
            ed.apply();
        }
    }


}
