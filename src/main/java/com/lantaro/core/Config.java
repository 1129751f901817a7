/*
 * Deprecated holder of app-wide constants: time intervals built from DateUtils, list and ad
 * counts, an ad-display time window and a keep-alive duration with its unit. IS_STAGING,
 * IS_NEW_API and IS_OFFLINE are not final, so they can change at run time.
 */
package com.lantaro.core;

import android.text.format.DateUtils;

import java.util.concurrent.TimeUnit;

@Deprecated
public class Config {

    public final static boolean DEBUG_POWER_SAVING = false;

    public static final int SHARE_VIA_CORGI_POSTFIX_COUNT = 3;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final boolean IS_SHOW_SHARE_MENU = false;

    public static final int FEEDS_ON_SWIPE_SCREEN_COUNT = 5;

    /**
     * 3,600,000 ms; the ad window and login delay below are built from it.
     */
    public static final long ONE_HOUR_INTERVAL = DateUtils.HOUR_IN_MILLIS;

    public static final long ONE_MINUTE_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Read together with KEEP_ALIVE_TIME_UNIT: 3 seconds.
     */
    public static final long KEEP_ALIVE_TIME = 3;

    public static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    public static final boolean IS_SHOW_SEEN = false;

    /**
     * 18 hours is 64,800,000 ms; the end value below is 24 hours, 86,400,000 ms.
     */
    public static final long START_SHOW_ADS_DAYTIME = Config.ONE_HOUR_INTERVAL * 18;

    public static final long END_SHOW_ADS_DAYTIME = Config.ONE_HOUR_INTERVAL * 24;

    /**
     * 24 * 7 hours is 604,800,000 ms, one week.
     */
    public static final long TIME_BEFOR_LOGIN_START_ADS = Config.ONE_HOUR_INTERVAL * 24 * 7;

    /**
     * Mutable, unlike the final constants around it.
     */
    public static boolean IS_STAGING = false;

    public static boolean IS_NEW_API = true;

    public static boolean IS_OFFLINE = false;

    public static final int FEEDBACK_CHAT_PANEL_FIRST_SHOW_AFTER_COUNT = 10;

    public static final int FEEDBACK_CHAT_PANEL_SECOND_SHOW_AFTER_COUNT = 70;

    public static final boolean IS_DISABLE_STANDARD_LOCK = false;

    public static final long COUNT_OF_ADS = 3;

    public static final boolean IS_SHOW_GPS_DIALOG = false;

    public static final int FEEDS_LIST_ACTION_COUNT_FIRST = 60;

    public static final int FEEDS_LIST_ACTION_COUNT = 30;

    public static final int FEEDS_LIST_ACTION_TRY_COUNT = 2;

    public static final int FEEDS_LIST_OLD_MAX_COUNT = 60;

    public static final int FEEDS_NOT_OLDER_THEN_DAYS = 7;

    public static final boolean IS_NEW_ANIMATION = false;

    public static final boolean SUPREMATISM_FRAME = true;

}
