/*
 * Holds the string constants used as Google Analytics event categories, actions and screen names.
 * AnalyticsManager here uses the Target category, the active-day and first-news targets, and the
 * widget guide screen prefix. The values are the literal strings sent in hits, so changing one
 * splits reports between the old and new name.
 */
package com.lantaro.core.base.analytics;

public class AnalitycsHelper {

	//Actions
	public static final String ACTION_NOTIFICATIONS_DISMISS_ALL = "notifications_dismiss_all";
	/**
	 * Actions for the notification list and the subscription buttons. The two EVENT_ constants for
	 * turning notifications on and off belong to the same set of action strings.
	 */
	public static final String ACTION_NOTIFICATIONS_DISMISS = "notifications_dismiss";
	public static final String ACTION_NOTIFICATIONS_OPEN = "notifications_open";
	public static final String EVENT_NOTIFICATIONS_ON = "notifications_on";
	public static final String EVENT_NOTIFICATIONS_OFF = "notifications_off";
	public static final String ACTION_HELLO_TAP = "hello_tap";
	public static final String ACTION_UNSUBSCRIBE = "unsubscribe";
	public static final String ACTION_SUBSCRIBE = "subscribe";

	/**
	 * Feed loading and swipe navigation actions. The value load_insta_posts does not follow the
	 * field name's wording, so search by value when matching reports.
	 */
	public static final String ACTION_LOAD_INSTA_FEEDS = "load_insta_posts";
	public static final String ACTION_SWIPE_NEXT = "swipe_next";
	public static final String ACTION_SWIPE_BACK = "swipe_back";

	/**
	 * Guide button choices, kept as separate values so the OK and Later answers can be counted
	 * apart.
	 */
	public static final String ACTION_GUIDE_OK = "click_guide_ok";
	public static final String ACTION_GUIDE_LATER = "click_guide_later";


	/**
	 * Click actions whose values start with click_, except ACTION_CLICK_SUBSCRIBE, which sends
	 * click_subscribe_button, and ACTION_CLOSE_BUBBLE, which sends close_bubble.
	 */
	public static final String ACTION_CLICK_SHARE = "click_share";
	public static final String ACTION_CLICK_SHARE_WITH_FRIEND = "click_share_friend";
	public static final String ACTION_CLICK_SEARCH = "click_search";
	public static final String ACTION_CLICK_MENU_ITEM = "click_menu_item";
	public static final String ACTION_CLICK_CATEGORY = "click_category";
	public static final String ACTION_CLICK_BUBBLE = "click_bubble";
	public static final String ACTION_CLICK_SUBSCRIBE = "click_subscribe_button";
	public static final String ACTION_CLOSE_BUBBLE = "close_bubble";

	public static final String ACTION_RESTARTING = "restarting";
	public static final String ACTION_PAUSE_APP = "pause_app";

	/**
	 * Banner ad actions, all prefixed ad_ in their values.
	 */
	public static final String ACTION_AD_CLOSE_BANNER = "ad_close_banner";
	public static final String ACTION_AD_CLICK_BANNER = "ad_click_banner";
	public static final String ACTION_AD_SHOW_BANNER = "ad_show_banner";

	/**
	 * ACTION_UNLOCK sends swipe_unlock, not unlock.
	 */
	public static final String ACTION_UNLOCK = "swipe_unlock";
	public static final String ACTION_UNLOCK_TO_BUBBLE = "unlock_to_bubble";

	public static final String ACTION_CRASH = "crash";
	public static final String ACTION_SKIP_GUIDE = "skip_guide";

	/**
	 * Clicks from the Facebook dialogs and on the ways a feed link can be opened or shared. The
	 * web panel value is spelled webpanel, without an underscore.
	 */
	public static final String ACTION_CLICK_LOGIN_FB_DIALOG = "click_login_fb_dialog";
	public static final String ACTION_CLICK_POST_FB_DIALOG = "click_post_fb_dialog";
	public static final String ACTION_CLICK_POST_TO_FB = "click_post_to_fb";
	public static final String ACTION_CLICK_OPEN_WEB_PANEL = "click_open_webpanel";
	public static final String ACTION_CLICK_OPEN_SHARE_SHEET = "click_open_share_sheet";
	public static final String ACTION_CLICK_OPEN_CHROME = "click_open_chrome";
	public static final String ACTION_CLICK_FEED_URL = "click_feed_url";

	public static final String ACTION_SWIPE_UP = "swipe_up";
	public static final String ACTION_OPEN_MENU = "open_menu";
	public static final String ACTION_LOAD_FEEDLY_FEEDS = "load_feedly_feeds";
	public static final String ACTION_LOAD_SUBSCRIPTIONS = "load_subscriptions";
	public static final String ACTION_SEARCH_SUBSCRIPTIONS = "search_subscriptions";

	public static final String ACTION_SETTINGS = "app_settings";
	public static final String ACTION_LOCK_SETTINGS = "lock_settings";
	public static final String ACTION_FEEDLY_AUTH = "feedly_auth";

	//Category names
	public static final String CATEGORY_UI = "UI";
	/**
	 * Together with UI, these are the event categories. CATEGORY_TARGET groups the goal events
	 * below, and trackActiveDays and trackFirstNewsOnLockIfNeeded send under it.
	 */
	public static final String CATEGORY_APP = "App";
	public static final String CATEGORY_TARGET = "Target";


	//Target
	public static final String TARGET_ACTIVE_3 = "active_days_3";
	/**
	 * Goals sent as the action under CATEGORY_TARGET. The three active_days values match the 3, 7
	 * and 30 day milestones chosen in AnalyticsManager.trackActiveDays.
	 */
	public static final String TARGET_ACTIVE_7 = "active_days_7";
	public static final String TARGET_ACTIVE_30 = "active_days_30";
	public static final String TARGET_FIRST_FEEDLY_SUBSCRIPTIONS = "first_feedly_subscribe";
	public static final String TARGET_FIRST_NEWS_ON_LOCK = "first_news_on_lock";
	public static final String TARGET_LOGIN_INSTA = "login_insta";
	public static final String TARGET_LOGIN_FEEDLY = "login_feedly";
	public static final String TARGET_INSTALL_REFERRER = "install_referrer";
	public static final String TARGET_FIRST_LAUNCH = "first_launch";


	//Screen names
	public static final String SCREEN_GUIDE = "Guide";
	/**
	 * Guide step screen names are Guide_ followed by the step. The widget prefix GuideWidget has
	 * no underscore, and trackGuideWidgetScreen adds one, so a step named Intro is reported as
	 * GuideWidget_Intro.
	 */
	public static final String SCREEN_GUIDE_WALLPAPER = "Guide_Wallpaper";
	public static final String SCREEN_GUIDE_HELLO = "Guide_Hello";
	public static final String SCREEN_GUIDE_SWIPE_RIGHT = "Guide_SwipeRight";
	public static final String SCREEN_GUIDE_SWIPE_UP = "Guide_SwipeUp";
	public static final String SCREEN_GUIDE_NOTIFICATIONS = "Guide_Notifications";
	public static final String SCREEN_GUIDE_SERVICES = "Guide_Services";
	public static final String SCREEN_GUIDE_SECURITY = "Guide_Security";
	public static final String SCREEN_GUIDE_WIDGET = "GuideWidget";
	public static final String SCREEN_MAIN = "Main";
	public static final String SCREEN_SETTINGS = "Settings";
	public static final String SCREEN_INSTAGRAM = "Insta_Follows";
	public static final String SCREEN_INSTAGRAM_LOGIN = "Insta_Login";
	public static final String SCREEN_INSTAGRAM_SEARCH = "Insta_Search";
	public static final String SCREEN_FEEDLY_LOGIN = "Feedly_Login";
	public static final String SCREEN_FEEDLY_CATEGORIES = "Feedly_Categories";
	public static final String SCREEN_FEEDLY_CATEGORIES_NOSUBS = "Feedly_Categories_NoSubs";
	public static final String SCREEN_FEEDLY_SEARCH = "Feedly_Search";
	public static final String SCREEN_FEEDLY_SUBSCRIPTIONS = "Feedly_Subscriptions";


	/**
	 * Lock screens use a Lock_ prefix, while the two setup screens below have no underscore.
	 */
	public static final String SCREEN_LOCK = "Lock_Swipe";
	public static final String SCREEN_LOCK_PIN = "Lock_Pin";
	public static final String SCREEN_LOCK_PATTERN = "Lock_Pattern";
	public static final String SCREEN_LOCK_BUBBLE = "Lock_Bubble";
	public static final String SCREEN_SETTING_PIN = "SettingPin";
	public static final String SCREEN_SETTING_PATTERN = "SettingPattern";
}
