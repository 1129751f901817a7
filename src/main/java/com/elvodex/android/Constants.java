/*
 * Holds application-wide constants that other classes read through static access: build flags,
 * intent action names, intent extra keys, broadcast identifiers and feed list limits.
 */
package com.elvodex.android;

import java.util.concurrent.TimeUnit;

public class Constants {

    /**
     * Master debug switch. Because it is a compile-time constant, the flags derived from it below
     * are fixed at compile time, and code guarded by them can be dropped by the compiler.
     */
    public static final boolean DEBUG = false;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DEVELOPER_EMAIL = "developer@mail.example";

    // vk constants
    public static String VK_API_ID = "YOUR_VK_APP_ID";
    public static String VK_AUTH_SETTINGS = "";

    /**
     * Read together with the unit below: the value 3 in SECONDS means three seconds.
     */
    public static final long KEEP_ALIVE_TIME = 3;
    public static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // SERVERAPI actions
    public static String ACTION_SERVERAPI_USER_LOGIN = "serverapi_user_login";
    /**
     * These action names and the VK fields above are non-final static fields. Unlike the extras
     * below, they are not compile-time constants and can be reassigned at run time.
     */
    public static String ACTION_SERVERAPI_SOURCE_VIEW = "serverapi_source_view";
    public static String ACTION_SERVERAPI_SOURCE_EDIT = "serverapi_source_edit";
    public static String ACTION_SERVERAPI_SOURCE_LIST = "serverapi_source_list";
    public static String ACTION_SERVERAPI_FEEDS = "serverapi_feeds";
    public static String ACTION_SERVERAPI_FEEDS_OLD = "serverapi_feeds_old";
    public static String ACTION_SERVERAPI_GCM = "serverapi_gcm";
    public static String ACTION_SERVERAPI_USER_CONFIGURATION = "serverapi_user_configuration";
    public static String ACTION_SERVERAPI_ADS_STAT = "serverapi_ads_stat";
    public static String ACTION_SERVERAPI_USER_INFO = "serverapi_user_info";

    // extra
    public static final String EXTRA_KEY_SERVERAPI_VK_TOKEN = "vk_token";
    public static final String EXTRA_KEY_SERVERAPI_SOURCE_SEARCH = "search";
    public static final String EXTRA_KEY_SERVERAPI_ACTION = "EXTRA_KEY_SERVERAPI_ACTION";
    public static final String EXTRA_KEY_SERVERAPI_AD_ID = "ad_id";
    public static final String EXTRA_KEY_SERVERAPI_AD_ACTION = "ad_action";
    public static final String EXTRA_KEY_SERVERAPI_AD_VALUE = "ad_value";
    public static final String EXTRA_KEY_SERVERAPI_SOURCE_ID = "source_id";
    public static final String EXTRA_KEY_SERVERAPI_SOURCE_ENABLE = "source_enable";

    /**
     * The broadcast actions and extended-data keys are prefixed with the package name, following
     * the usual convention for keeping intent strings distinct from those of other apps.
     */
    public static final String DATA_BROADCAST_ACTION = "com.elvodex.android.DATA_BROADCAST";
    public static final String FAKE_BROADCAST_ACTION = "com.elvodex.android.FAKE_BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "com.elvodex.android.STATUS";
    public static final String EXTENDED_DATA_STOP = "com.elvodex.android.STOP";

    public static final int FEEDS_LIST_OLD_MAX_COUNT = 100;
    public static final int FEEDS_LIST_ACTION_COUNT = 30;
    public static final int FEEDS_LIST_ACTION_TRY_COUNT = 2;
    public static final int FEEDS_ON_SWIPE_SCREEN_COUNT = 10;

    public static final boolean SYNC_ADDS = false;

    /**
     * With DEBUG false, Google Analytics is enabled while the seen display and staging are off.
     * Flipping DEBUG inverts all three together.
     */
    public static final boolean IS_ENABLE_GOOGLE_ANALYTICS = !DEBUG;
    public static final boolean IS_ENABLE_COUNTLY_ANALYTICS = false;
    public static final boolean IS_SHOW_SEEN = DEBUG;
    public static final boolean IS_STAGING = DEBUG;
    public static final boolean IS_SHOW_NOTIFICATION_REMINDER = false;

    public static final boolean SUPREMATISM_FRAME = true;

}
