package com.elvodex.android;

import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.cfg.ICfgMapCreater;
import com.lantaro.core.models.guide.GuideInfoPrefs;
import com.lantaro.core.utils.colors.MaterialColors;

import java.util.Map;

/**
 * Every option of the app's Cfg with its type and default value.
 */
public class CfgOptionsCreater implements ICfgMapCreater {

    @Override
    public void onCreateMap(@NonNull CfgBase cfg, @NonNull Map<String, CfgBase.Option> map) {
        // lock
        add(map, "keyguard_enabled", false);
        add(map, "keyguard_mode", Cfg.KEYGUARD_MODE_NOT_SET);
        add(map, "keyguard_delay", 0);
        add(map, "keyguard_pattern_path_visible", true);
        add(map, "keyguard_pattern_vibrate", true);
        add(map, "keyguard_fingerprint", false);
        add(map, "keyguard_security_code", "");
        add(map, "keyguard_pin_size", 4);
        add(map, "fingerprint_scanner", Cfg.FINGERPRINT_SCANNER_NOT_DEFINED);
        add(map, "overlay_type", com.lantaro.core.Binfo.OVERLAY_TYPE);

        // notifications
        add(map, "notifies_enabled", true);
        add(map, "notifies_had_access", false);
        add(map, "notifies_private", true);
        add(map, "notifies_low_priority", false);

        // interface
        add(map, "ui_material_colors", MaterialColors.packColors(MaterialColors.getColors()));
        add(map, "ui_post_image_immersive", false);
        add(map, "ui_images_blur", false);
        add(map, "ui_images_color_tint", true);
        add(map, "ui_headers_color_tint", true);
        add(map, "ui_wallpaper_mode", Cfg.WALLPAPER_MODE_SYSTEM);
        add(map, "ui_wallpaper_autoupdate_id", "");
        add(map, "ui_wallpaper_autoupdate_firsttime", 0L);
        add(map, "ui_feed_hot_widget_enabled", true);
        add(map, "ui_media_widget", true);
        add(map, "ui_status_bar_message", "");
        add(map, "feed_style", Cfg.FEED_STYLE_MAGAZINE);
        add(map, "bubble_pos_x", -1);
        add(map, "bubble_pos_y", -1);

        // network and images
        add(map, "network_load_bgs_mode", Cfg.NETWORK_LOAD_IMAGES_MODE_ALWAYS);
        add(map, "network_load_images_mode", Cfg.NETWORK_LOAD_IMAGES_MODE_ALWAYS);
        add(map, "interanl_period", com.lantaro.core.Binfo.getAutoUpdatePeriod());
        add(map, "autoupdate_lastupdate_time", 0L);
        add(map, "images_small_size", 0);
        add(map, "images_quality", 0.5f);
        add(map, "images_screen_width", 0);
        add(map, "images_screen_height", 0);

        // streams
        add(map, "stream_current", Cfg.STREAM_ID_FEEDLY);
        add(map, "feedly_access_token", "");
        add(map, "feedly_id", "");
        add(map, "feedly_refresh_token", "");
        add(map, "feedly_expires_in", 0L);
        add(map, "feedly_continuation", "");
        add(map, "internal_last_visible_feed", "");
        add(map, "insta_token", "");
        add(map, "insta_user_id", "");
        add(map, "insta_user_name", "");
        add(map, "insta_user_fullname", "");
        add(map, "insta_user_pic", "");
        add(map, "insta_unselect_all", false);

        // internal
        add(map, "internal_rating", 0);
        add(map, "internal_app_version", 0);
        add(map, "internal_guide", 0);
        add(map, "internal_first_launch", true);
        add(map, "internal_open_feed_count", 0);
        add(map, "internal_open_web_count", 0);
        add(map, "internal_magazine_opened", false);
        add(map, "internal_active_days_tracked", 0);
        add(map, "user_active_date", 0L);
        add(map, "internal_feedback_click", 0);
        add(map, "internal_hint_unlock", true);
        add(map, "internal_hint_hot_opene", true);
        add(map, "internal_hint_fingerprint", true);
        add(map, "internal_sent_first_news_on_lock", true);
        add(map, "internal_hw_nav_bar", false);
        add(map, "internal_first_launch_date", 0L);
        add(map, "internal_first_login_date", 0L);
        add(map, "internal_share_count", 0);
        add(map, "internal_share_via_corgi_count", 5);
        map.put("guide_data", new CfgBase.Option("guide_data", GuideInfoPrefs.class, new GuideInfoPrefs()));
    }

    private static void add(@NonNull Map<String, CfgBase.Option> map, @NonNull String key, @NonNull Object value) {
        map.put(key, new CfgBase.Option(key, value.getClass(), value));
    }
}
