/*
 * Holds the app's settings as one shared object over CfgBase, with a typed getter for each option
 * key and a few setters that write through CfgBase.put with a Context. Some methods derive answers
 * rather than return a stored value: a share-count modulo, a one-day elapsed check, the small
 * image size computed from screen width and quality, and a fingerprint-scanner flag. The
 * onConfigChanged hook runs when an option changes and starts the app service once the keyguard is
 * switched on. Shared state is the lazily built singleton and a static array reused by
 * getBubblePosition.
 */
package com.lantaro.core.cfg;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.models.KeyguardMode;
import com.lantaro.core.models.guide.GuideInfoPrefs;
import com.lantaro.core.utils.StringUtils;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class Cfg extends CfgBase {
    /**
     * As a compile-time true constant, this makes setScreenSize log its arguments through Timber
     * on every call.
     */
    private static final boolean DEBUG = true;

    /**
     * Raw keyguard modes read from KEY_KEYGUARD_MODE; isFingerprintMode compares the raw value
     * with KEYGUARD_MODE_FINGERPRINT, while getKeyguardMode turns it into a KeyguardMode through
     * KeyguardMode.getType.
     */
    public static final int KEYGUARD_MODE_NOT_SET  = 0;
    public static final int KEYGUARD_MODE_SWIPE    = 1;
    public static final int KEYGUARD_MODE_PATTERN  = 2;
    public static final int KEYGUARD_MODE_PIN      = 3;
    public static final int KEYGUARD_MODE_FINGERPRINT = 4;

    public static final int WALLPAPER_MODE_SYSTEM              = 0;
    public static final int WALLPAPER_MODE_CUSTOM              = 1;
    public static final int WALLPAPER_MODE_PHOTO_OF_THE_DAY    = 2;

    public static final int FEED_STYLE_MAGAZINE = 0;
    public static final int FEED_STYLE_VERTICAL = 1;

    public static final String WALLPAPER_PHOTO_OF_THE_DAY_ID        = "ui_wallpaper_autoupdate_id";
    public static final String WALLPAPER_PHOTO_OF_THE_DAY_FIRSTTIME = "ui_wallpaper_autoupdate_firsttime";

    public static final int NETWORK_LOAD_IMAGES_MODE_ALWAYS = 0;
    public static final int NETWORK_LOAD_IMAGES_MODE_WIFI   = 1;
    public static final int NETWORK_LOAD_IMAGES_MODE_NEVER  = 2;

    /**
     * Values for KEY_OVERLAY_TYPE; isSystemOverlay is true only for 0, so
     * OVERLAY_TYPE_PRIORITY_PHONE or any other stored number gives false.
     */
    public static final int OVERLAY_TYPE_SYSTEM          = 0;
    public static final int OVERLAY_TYPE_PRIORITY_PHONE  = 1;

    public static final int STREAM_ID_FEEDLY  = 0;
    public static final int STREAM_ID_INSTA   = 1;
    public static final int STREAM_ID_VK      = 2;
    public static final int STREAM_ID_TWITTER = 3;
    public static final int STREAM_ID_FB      = 4;

    /**
     * Created on first getInstance call and then reused.
     */
    private static Cfg sCfg = null;

    /**
     * Synchronized so two threads making the first call cannot build two instances; every later
     * call returns the same object.
     */
    @NonNull
    public synchronized static Cfg getInstance() {
        if (null == sCfg) {
            sCfg = new Cfg();
        }
        return sCfg;
    }

    /**
     * TAG is a static final compile-time constant, so its value "cfg" is usable here even though
     * the field is declared further down.
     */
    protected Cfg() {
        super(TAG);
    }

    private static final String TAG = "cfg";
    private static final String PREFERENCES_FILE_NAME = TAG;

    /**
     * These strings are what the getters and put calls hand to CfgBase as option keys, so editing
     * a string value, not just the constant name, changes which stored option is read or written.
     */
    public static final String KEY_KEYGUARD_ENABLED = "keyguard_enabled";
    public static final String KEY_NOTIFIES_ENABLED = "notifies_enabled";
    public static final String KEY_KEYGUARD_MODE = "keyguard_mode";
    public static final String KEY_KEYGUARD_DELAY = "keyguard_delay";
    public static final String KEY_KEYGUARD_PATTERN_PATH_VISIBLE = "keyguard_pattern_path_visible";
    public static final String KEY_KEYGUARD_SECURITY_VIEW_VIBRATE = "keyguard_pattern_vibrate";
    public static final String KEY_ENABLED_KEYGUARD_FINGERPRINT = "keyguard_fingerprint";
    public static final String KEY_KEYGUARD_SECURITY_CODE = "keyguard_security_code";
    public static final String KEY_KEYGUARD_PIN_SIZE = "keyguard_pin_size";
    public static final String KEY_UI_MATERIAL_COLORS = "ui_material_colors";
    public static final String KEY_NETWORK_LOAD_BGS_MODE = "network_load_bgs_mode";
    public static final String KEY_NETWORK_LOAD_IMAGES_MODE = "network_load_images_mode";
    public static final String KEY_INTERNAL_RATING = "internal_rating";
    public static final String KEY_AUTOUPDATE_PERIOD = "interanl_period";
    public static final String KEY_AUTOUPDATE_LASTUPDATE_TIME = "autoupdate_lastupdate_time";
    public static final String KEY_INTERNAL_APP_VERSION = "internal_app_version";
    public static final String KEY_INTERNAL_GUIDE = "internal_guide";
    public static final String KEY_INTERNAL_FIRST_LAUNCH = "internal_first_launch";
    public static final String KEY_INTERNAL_OPEN_FEED_COUNT = "internal_open_feed_count";
    public static final String KEY_INTERNAL_OPEN_WEB_COUNT = "internal_open_web_count";
    public static final String KEY_INTERNAL_MAGAZINE_OPENED = "internal_magazine_opened";
    public static final String KEY_INTERNAL_ACTIVE_DAYS_TRACKED = "internal_active_days_tracked";
    public static final String KEY_USER_ACTIVE_DATE = "user_active_date";
    public static final String KEY_STREAM_ID_CURRENT = "stream_current";
    public static final String KEY_IMAGES_SMALL_SIZE = "images_small_size";
    public static final String KEY_IMAGES_QUALITY = "images_quality";
    public static final String KEY_IMAGES_SCREEN_WIDTH = "images_screen_width";
    public static final String KEY_IMAGES_SCREEN_HEIGHT = "images_screen_height";
    public static final String KEY_FEEDLY_ACCESS_TOKEN = "feedly_access_token";
    public static final String KEY_FEEDLY_USER_ID = "feedly_id";
    public static final String KEY_FEEDLY_REFRESH_TOKEN = "feedly_refresh_token";
    public static final String KEY_FEEDLY_EXPIRES_IN = "feedly_expires_in";
    public static final String KEY_FEEDLY_CONTINUATION = "feedly_continuation";
    public static final String KEY_FEEDS_LAST_VISIBLE_FEED = "internal_last_visible_feed";
    public static final String KEY_INSTAGRAM_ACCESS_TOKEN = "insta_token";
    public static final String KEY_INSTAGRAM_USER_ID = "insta_user_id";
    public static final String KEY_INSTAGRAM_USER_NAME = "insta_user_name";
    public static final String KEY_INSTAGRAM_USER_FULLNAME = "insta_user_fullname";
    public static final String KEY_INSTAGRAM_USER_PIC = "insta_user_pic";
    public static final String KEY_INSTAGRAM_UNSELECT_ALL = "insta_unselect_all";
    public static final String KEY_HAS_FINGERPRINT_SCANNER = "fingerprint_scanner";
    public static final String KEY_GUIDE_OBJECT = "guide_data";
    public static final String KEY_NOTIFIES_HAD_ACCESS = "notifies_had_access";
    public static final String KEY_NOTIFIES_SHOW_PRIVATE = "notifies_private";
    public static final String KEY_NOTIFIES_SHOW_LOW_PRIORITY = "notifies_low_priority";
    public static final String KEY_INTERNAL_FEEDBACK_CLICK = "internal_feedback_click";
    public static final String KEY_UI_POST_IMAGE_IMMERSIVE = "ui_post_image_immersive";
    public static final String KEY_UI_IMAGES_BLUR = "ui_images_blur";
    public static final String KEY_UI_IMAGES_COLORS_TINT = "ui_images_color_tint";
    public static final String KEY_UI_HEADERS_COLORS_TINT = "ui_headers_color_tint";
    public static final String KEY_UI_WALLPAPER_MODE = "ui_wallpaper_mode";
    public static final String KEY_UI_HOT_WIDGET_ENABLED = "ui_feed_hot_widget_enabled";
    public static final String KEY_UI_MEDIA_WIDGET = "ui_media_widget";
    public static final String KEY_UI_STATUS_BAR_MESSAGE = "ui_status_bar_message";
    public static final String KEY_OVERLAY_TYPE = "overlay_type";
    public static final String KEY_FEED_STYLE = "feed_style";

    public static final String KEY_INTERNAL_HINT_UNLOCK = "internal_hint_unlock";
    public static final String KEY_INTERNAL_HINT_HOT_OPEN = "internal_hint_hot_opene";
    public static final String KEY_INTERNAL_HINT_FINGERPRINT = "internal_hint_fingerprint";
    public static final String KEY_INTERNAL_SEND_FIRST_NEWS_ON_LOCK = "internal_sent_first_news_on_lock";
    public static final String KEY_INTERNAL_HARDWARE_NAV_BAR = "internal_hw_nav_bar";
    public static final String KEY_INTERNAL_FIRST_LAUNCH_DATE = "internal_first_launch_date";
    public static final String KEY_INTERNAL_FIRST_LOGIN_DATE = "internal_first_login_date";
    public static final String KEY_INTERNAL_SHARE_COUNT = "internal_share_count";
    public static final String KEY_INTERNAL_SHARE_VIA_CORGI_COUNT = "internal_share_via_corgi_count";
    public static final String KEY_BUBBLE_POS_X = "bubble_pos_x";
    public static final String KEY_BUBBLE_POS_Y = "bubble_pos_y";


    /**
     * Called by CfgBase with the changed option; only the keyguard switch has an effect, and only
     * when its new value is true, so turning it off starts nothing.
     */
    @Override
    protected void onConfigChanged(@NonNull Transaction t, @NonNull Option option) {
        switch (option.key) {
            case KEY_KEYGUARD_ENABLED:
                int mode = getKeyguardModeRaw();
                // The cast assumes the keyguard option holds a Boolean; any other value type
                // throws ClassCastException here.
                boolean val = (boolean) option.getValue();
                if (val) {
                    Context context = t.getContext();
                    // The service class is supplied by Appz, so the application context must be an
                    // Appz instance or this cast fails.
                    Intent intent = new Intent(context, ((Appz) Appz.getAppContext()).lantaRoService());
                    context.startService(intent);
                }
                break;

            case KEY_KEYGUARD_MODE:
                break;
        }
    }

    public boolean isKeyguardEnabled() {
        return getBoolean(KEY_KEYGUARD_ENABLED);
    }

    public boolean isNotifiesEnabled() {
        return getBoolean(KEY_NOTIFIES_ENABLED);
    }

    /**
     * Returns the stored number as is, with no check that it falls within the KEYGUARD_MODE_
     * constants.
     */
    public int getKeyguardModeRaw() {
        return getInt(KEY_KEYGUARD_MODE);
    }

    @NonNull
    public KeyguardMode getKeyguardMode() {
        return KeyguardMode.getType(getKeyguardModeRaw());
    }

    public int getKeyguardDelayMillis() {
        return getInt(KEY_KEYGUARD_DELAY);
    }

    public int getGuiMaterialColorsRaw() {
        return getInt(KEY_UI_MATERIAL_COLORS);
    }


    public int getNetworkLoadBgsMode() {
        return getInt(KEY_NETWORK_LOAD_BGS_MODE);
    }

    public int getNetworkLoadImagesMode() {
        return getInt(KEY_NETWORK_LOAD_IMAGES_MODE);
    }

    public int getInternalAppRating() {
        return getInt(KEY_INTERNAL_RATING);
    }

    public int getInternalOpenFeedCount() {
        return getInt(KEY_INTERNAL_OPEN_FEED_COUNT);
    }

    public int getInternalOpenWebCount() { return getInt(KEY_INTERNAL_OPEN_WEB_COUNT); }

    public int getInternalAppVersion() {
        return getInt(KEY_INTERNAL_APP_VERSION);
    }

    private int getInternalGuide() {
        return getInt(KEY_INTERNAL_GUIDE);
    }

    /**
     * True only when the stored guide value is exactly -1; any other number, including 0, means
     * not prepared.
     */
    public boolean getLockPrepared() {
        return -1 == getInternalGuide();
    }

    public boolean getInternalFirstLaunch() {
        return getBoolean(KEY_INTERNAL_FIRST_LAUNCH);
    }

    public int getInternalFeedbackClickedCount() {
        return getInt(KEY_INTERNAL_FEEDBACK_CLICK);
    }

    public boolean getInternalHardwareNavbar() {
        return getBoolean(KEY_INTERNAL_HARDWARE_NAV_BAR);
    }

    public int getInternalShareCount() {
        return getInt(KEY_INTERNAL_SHARE_COUNT);
    }

    /**
     * True when the given count is a multiple of the stored via-corgi count, e.g. with a stored 5,
     * counts 0, 5 and 10 give true and 7 gives false; the stored count must be non-zero, since
     * modulo by zero throws ArithmeticException.
     */
    public boolean isAddSharePostfix(int internalShareCount) {
        return 0 == internalShareCount % getInternalShareViaCorgiCount();
    }

    private int getInternalShareViaCorgiCount() {
        return getInt(KEY_INTERNAL_SHARE_VIA_CORGI_COUNT);
    }

    public boolean getInternalSendFirstNewsOnLock() {
        return getBoolean(KEY_INTERNAL_SEND_FIRST_NEWS_ON_LOCK);
    }

    public void setLastVisibleFeedId(final Context context, String id) {
        put(context, KEY_FEEDS_LAST_VISIBLE_FEED, id, null);
    }

    public String getLastVisibleFeedId() {
        return getString(KEY_FEEDS_LAST_VISIBLE_FEED);
    }

    public long getAutoUpdatePeriod() {
        return getLong(KEY_AUTOUPDATE_PERIOD);
    }

    public long getLastUpdateTime() {
        return getLong(KEY_AUTOUPDATE_LASTUPDATE_TIME);
    }

    public void setLastUpdateTime(Context context, long time) {
        put(context, KEY_AUTOUPDATE_LASTUPDATE_TIME, time, null);
    }

    public String getFeedlyContinuation() {
        return getString(KEY_FEEDLY_CONTINUATION);
    }

    public boolean isMediaWidgetEnabled() {
        return getBoolean(KEY_UI_MEDIA_WIDGET);
    }

    // instagram

    public boolean isInstaUserSignedIn() {
        // Fixed false, so isStreamConnected and getConnectedStreamsCount depend only on the Feedly
        // token.
        return false;
    }

    public String getInstaToken() {
        return getString(KEY_INSTAGRAM_ACCESS_TOKEN);
    }

    public String getInstaUserId() {
        return getString(KEY_INSTAGRAM_USER_ID);
    }

    public String getInstaUserName() {
        return getString(KEY_INSTAGRAM_USER_NAME);
    }

    public String getInstaUserFullName() {
        return getString(KEY_INSTAGRAM_USER_FULLNAME);
    }

    public String getInstaUserPic() {
        return getString(KEY_INSTAGRAM_USER_PIC);
    }

    public boolean getInstaUnselectAll() {
        return getBoolean(KEY_INSTAGRAM_UNSELECT_ALL);
    }

    // images

    public int getImagesSmallSize() {
        return getInt(KEY_IMAGES_SMALL_SIZE);
    }

    /**
     * Used as a scale factor on screen width when setScreenSize derives the small image size.
     */
    public float getImagesQuality() {
        return getFloat(KEY_IMAGES_QUALITY);
    }

    public int getScreenWidth() {
        return getInt(KEY_IMAGES_SCREEN_WIDTH);
    }

    public int getScreenHeight() {
        return getInt(KEY_IMAGES_SCREEN_HEIGHT);
    }

    /**
     * Writes three options in order: width, height, then the small size derived from width and the
     * quality stored at this moment, so the quality option should be set before this call for the
     * small size to match it.
     */
    public void setScreenSize(Context context, int screenWidth, int screenHeight) {
        if (DEBUG) {
            Timber.d("setScreenSize[%dx%d]", screenWidth, screenHeight);
        }
        put(context, KEY_IMAGES_SCREEN_WIDTH, screenWidth);
        put(context, KEY_IMAGES_SCREEN_HEIGHT, screenHeight);
        // The product is truncated by the int cast, e.g. width 1080 and quality 0.75 give 810.0
        // and store 810, while width 1079 at 0.5 gives 539.5 and stores 539.
        put(context, KEY_IMAGES_SMALL_SIZE, (int) (screenWidth * getImagesQuality()));
    }

    public int getStreamId() {
        // Reads through getInstance rather than this, so it always returns the singleton's value.
        return getInstance().getInt(KEY_STREAM_ID_CURRENT);
    }

    public boolean isFeedlyUserSignedIn() {
        // Signed in means only that a non-empty access token is stored; expiry and the refresh
        // token are not checked.
        return StringUtils.isNotEmpty(getFeedlyToken());
    }

    public boolean isStreamConnected() {
        return isFeedlyUserSignedIn() || isInstaUserSignedIn();
    }

    /**
     * Adds one for each signed-in stream; with the Instagram check fixed at false the result is 0
     * or 1.
     */
    public int getConnectedStreamsCount() {
        return
                (isFeedlyUserSignedIn() ? 1 : 0)
                        + (isInstaUserSignedIn() ? 1 : 0);
    }

    public boolean hasFingerprint() {
        // Only FINGERPRINT_SCANNER_HAS gives true; both NOT_DEFINED (0) and HAS_NOT (2) give
        // false.
        return FINGERPRINT_SCANNER_HAS == getInt(KEY_HAS_FINGERPRINT_SCANNER);
    }

    public GuideInfoPrefs getGuideObject() {
        // Casts whatever CfgBase holds for the guide key; a stored object of another type throws
        // ClassCastException.
        return (GuideInfoPrefs) getObject(KEY_GUIDE_OBJECT);
    }

    public boolean hadAccessToNotification() {
        return getBoolean(KEY_NOTIFIES_HAD_ACCESS);
    }

    public long getUserActiveDate() {
        return getLong(KEY_USER_ACTIVE_DATE);
    }

    /**
     * True when more than one full day has passed since the stored active date, e.g. a stored 0
     * gives true on any current clock.
     */
    public boolean isSendUserAcitveDate() {
        final long userActiveDate = getUserActiveDate();
        // 24*3600*1000 is 86,400,000 ms, which fits in int before being widened for the long
        // subtraction; exactly one day elapsed gives false because the comparison is strict.
        return System.currentTimeMillis() - userActiveDate  > 24*3600*1000;
    }

    public String getFeedlyToken() {
        return getString(KEY_FEEDLY_ACCESS_TOKEN);
    }

    public String getFeedlyUserId() {
        return getString(KEY_FEEDLY_USER_ID);
    }

    public String getFeedlyRefreshToken() {
        return getString(KEY_FEEDLY_REFRESH_TOKEN);
    }

    public static final int FINGERPRINT_SCANNER_NOT_DEFINED = 0;
    public static final int FINGERPRINT_SCANNER_HAS = 1;
    public static final int FINGERPRINT_SCANNER_HAS_NOT = 2;

    /**
     * Writes only when no positive time is stored yet, so the first call sets the date and later
     * calls leave it as is; it uses the application context rather than a caller-supplied one.
     */
    public void setFirstLoginTime(long startTimeMillis) {
        final long firstLoginTime = getLong(KEY_INTERNAL_FIRST_LOGIN_DATE);
        if (firstLoginTime <= 0) {
            put(Appz.getAppContext(), KEY_INTERNAL_FIRST_LOGIN_DATE, startTimeMillis);
        }
    }

    /**
     * Both coordinates go to CfgBase in a single put call as two Change entries, rather than two
     * separate puts.
     */
    public void setBubblePosition(Context context, int x, int y) {
        getInstance().put(context,
                new Change[]{
                        new Change(KEY_BUBBLE_POS_X, x, null),
                        new Change(KEY_BUBBLE_POS_Y, y, null),
                }
        );
    }

    /**
     * One array shared by all callers: each getBubblePosition call overwrites it and returns the
     * same instance, so a caller that keeps the values must copy them before the next call.
     */
    static int[] sPos = new int[2];
    public int[] getBubblePosition() {
        sPos[0] = getInt(KEY_BUBBLE_POS_X);
        sPos[1] = getInt(KEY_BUBBLE_POS_Y);

        return sPos;
    }

    /**
     * Fixed true; no stored option is read.
     */
    public boolean isWebLightEnabled() {
        return true;
    }

    @Override
    public void onLowMemory() {

    }

    public boolean isSystemOverlay() {
        return OVERLAY_TYPE_SYSTEM == getInstance().getInt(KEY_OVERLAY_TYPE);
    }

    /**
     * Both return the platform Notification priority constants directly, not stored options.
     */
    public int getNotifyMinPriority() {
        return Notification.PRIORITY_MIN;
    }

    public int getNotifyLowPriority() {
        return Notification.PRIORITY_LOW;
    }

    public int getNotifyMaxPriority() {
        // Returns a fixed 10 rather than a Notification constant or a stored option.
        return 10;
    }

    public int getFeedStyle() {
        return getInt(KEY_FEED_STYLE);
    }

    /**
     * Reads the same key as getInternalOpenFeedCount, so the two methods always return the same
     * number.
     */
    public int getInternalAppCount() {
        return getInt(KEY_INTERNAL_OPEN_FEED_COUNT);
    }

    /**
     * Compares the raw stored mode, so a value KeyguardMode.getType would treat differently still
     * counts only if it equals 4.
     */
    public boolean isFingerprintMode() {
        return getInstance().getKeyguardModeRaw() == KEYGUARD_MODE_FINGERPRINT;
    }
}
