/*
 * Compile-time settings for the app: debug and feature flags, feedback and sharing endpoints, ad
 * and prompt counts, and the edition. All debug flags and PARTY_ENABLED are false, while
 * restart-remote-process and hardware acceleration are true. isDebug is a hard false and is
 * separate from the core library's Binfo.isDebug, which App also calls.
 */
package com.elvodex.android;

import android.support.annotation.NonNull;

import com.lantaro.core.Appz;

@SuppressWarnings("unused")
public class Binfo {
    public static final boolean IS_RESTART_REMOTE_PROCESS = true;
    public static final boolean IS_HARDWARE_ACCELERATION = true;

    public static final boolean DEBUG_UI = false;
    public static final boolean DEBUG_ANIMATIONS = false;
    public static final boolean DEBUG_RETAIN_LOGS = false;
    public static final boolean DEBUG_POWER_SAVING = false;
    public static final boolean DEBUG = false;

    public static final boolean PARTY_ENABLED = false;

    public static final String KG_TEST_BUTTON_TYPE = "NONE";

    public static boolean isDebug(){
        return false;
    }

    /**
     * Feedback's direction messages to FB Chat
     */
    static public final String FB_FEEDBACK_USER_ID = "100000000000000";
    public static final String GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=com.elvodex.android";
    static public final String FB_PAGE = "http://social.example/page";
    static public final String GOOGLE_PLUS_COMMUNITY = "http://community.example/main";
    static public final String GOOGLE_PLUS_COMMUNITY_BETA = "http://community.example/beta";
    static public final String HELP_TRANSLATE_URL = "http://translate.example/project";

    static public final String FEEDBACK_TO_TRELLO_EMAIL = "feedback-board@boards.example";
    static public final String DEVELOPER_EMAIL = "support@app.example";


    static public final String WHATSAPP_PHONE = "+15550100000";

    /**
     * Share link
     */
    static public final String SHARE_CORGI_URL = "share.example/site?src=%s";

    /**
     * Step of ads in the feed.
     */
    static public final int NATIVE_ADS_START_POS_IN_FEED = 5;
    static public final int NATIVE_ADS_EVERY_POS_IN_FEED = 20;

    static public final int WEB_ADS_TYPE = 1;
    static public final int WEBVIEW_ADS_SHOW_AFTER_COUNT = 5;
    static public final int FEEDBACK_CHAT_PANEL_FIRST_SHOW_AFTER_COUNT = 10;
    static public final int FEEDBACK_CHAT_PANEL_SECOND_SHOW_AFTER_COUNT = 70;

    @NonNull
    public static Appz.Edition EDITION;
    static {
       // The switch is on a fixed string, so EDITION is always DEFAULT. The dns and achep cases
       // apply only if that string is changed.
       switch("default") {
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
    }
}
