/*
 * Build-wide constants: update periods, ad and network settings, and feature flags. The static
 * block turns an edition string into EDITION, then derives OVERLAY_TYPE and both analytics flags
 * from it. With the string fixed at "default", EDITION is DEFAULT, OVERLAY_TYPE is 0 and both
 * flags are true. getAutoUpdatePeriod picks the release or debug period through isDebug, which
 * returns DEBUG.
 */
package com.lantaro.core;

import android.support.annotation.NonNull;

public class Binfo {
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour; the debug period has the same value.
     */
    static final long AUTO_UPDATE_PERIOD_RELEASE = 1000L * 60 * 60;
    static final long AUTO_UPDATE_PERIOD_DEBUG = 1000L * 60 * 60;
    public static final boolean BETA = false;
    static final boolean IS_AUTO_UPDATE_ENABLED = false;
    /**
     * 24 hours is 86,400,000 ms; POTD_UPDATE_TIME is 3 hours, 10,800,000 ms.
     */
    public static final long POTD_UPDATE_PERIOD = 1000L * 60 * 60 * 24;
    public static final long POTD_UPDATE_TIME = 1000L * 60 * 60 * 3;
    /**
     * Not final, so code can change it at run time, unlike most fields here.
     */
    public static boolean SHOW_ALL = false;

    public static final int OVERLAY_TYPE;
    /**
     * Computed in int, since the literals are ints: 36,000,000 ms (10 hours) fits below the int
     * limit before widening to long.
     */
    public static final long HOT_NOT_OLDER_THAN = 1000 * 60 * 60 * 10;
    public static final int HOT_MAX = 50;
    public static final boolean ADS_NATIVE_ENABLED = true;
    public static final int ADS_NATIVE_SHOW_AFTER = 5;
    public static final boolean ENABLE_LEAK_CANARY = false;
    public static final boolean UPLOAD_LEACKS_TO_SERVER = false;
    public static final boolean DEBUG_UI = false;

    public static final boolean RELEASE = true;
    public static final boolean DEBUG = false;
    public static final boolean COLLECT_LOGS_FROM_START = false;
    public static final boolean DEBUG_RETAIN_LOGS = false;

    public static final boolean DEBUG_ANIMATIONS = false;
    public static final boolean IS_ENABLE_GOOGLE_ANALYTICS;
    public final static String GOOGLE_ANALYTICS_PROD = "UA-XXXXXXXX-4";
    public final static String GOOGLE_ANALYTICS_TEST = "UA-XXXXXXXX-5";
    public static final boolean YANDEX_METRICA_ENABLED;
    public static final String YANDEX_METRICA_API_KEY = "YOUR_YANDEX_METRICA_API_KEY";
    public static final long HTTP_CONNECTION_TIMEOUT = 6L;
    public static final long HTTP_READ_TIMEOUT = 30L;
    public static final long HTTP_WRITE_TIMEOUT = 15L;

    /**
     * Never null after class load, because every switch branch, default included, assigns it.
     */
    @NonNull
    public static Appz.Edition EDITION;

    public final static boolean DEBUG_POWER_SAVING = false;

    static {
        String edition = "default";
        // Any string other than "dns" or "achep" falls through to DEFAULT.
        switch (edition) {
            case "dns":
                EDITION = Appz.Edition.DNS;
                break;
            case "achep":
                EDITION = Appz.Edition.ACHEP;
                break;
            default:
                EDITION = Appz.Edition.DEFAULT;
                break;
        }
        // These finals are assigned after EDITION so they can read it; moving them above the
        // switch would read null.
        OVERLAY_TYPE = EDITION == Appz.Edition.DEFAULT ? 0 : 1;
        IS_ENABLE_GOOGLE_ANALYTICS = EDITION == Appz.Edition.DEFAULT;
        YANDEX_METRICA_ENABLED = EDITION == Appz.Edition.DEFAULT;
    }

    public static long getAutoUpdatePeriod() {
        long autoUpdatePeriod = AUTO_UPDATE_PERIOD_RELEASE;
        // Both periods are equal, so the branch doesn't change the result.
        if (isDebug()) {
            autoUpdatePeriod = AUTO_UPDATE_PERIOD_DEBUG;
        }
        return autoUpdatePeriod;
    }

    public static boolean isDebug() {
        return Binfo.DEBUG;
    }
}
