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
        add(map, Cfg.KEY_KEYGUARD_ENABLED, false);
        add(map, Cfg.KEY_KEYGUARD_MODE, Cfg.KEYGUARD_MODE_NOT_SET);
        add(map, Cfg.KEY_KEYGUARD_DELAY, 0);
        add(map, Cfg.KEY_KEYGUARD_PATTERN_PATH_VISIBLE, true);
        add(map, Cfg.KEY_KEYGUARD_SECURITY_VIEW_VIBRATE, true);
        add(map, Cfg.KEY_ENABLED_KEYGUARD_FINGERPRINT, false);
        add(map, Cfg.KEY_KEYGUARD_SECURITY_CODE, "");
        add(map, Cfg.KEY_KEYGUARD_PIN_SIZE, 4);
        add(map, Cfg.KEY_HAS_FINGERPRINT_SCANNER, Cfg.FINGERPRINT_SCANNER_NOT_DEFINED);
        add(map, Cfg.KEY_OVERLAY_TYPE, com.lantaro.core.Binfo.OVERLAY_TYPE);

        // notifications
        add(map, Cfg.KEY_NOTIFIES_ENABLED, true);
        add(map, Cfg.KEY_NOTIFIES_HAD_ACCESS, false);
        add(map, Cfg.KEY_NOTIFIES_SHOW_PRIVATE, true);
        add(map, Cfg.KEY_NOTIFIES_SHOW_LOW_PRIORITY, false);

        // interface
        add(map, Cfg.KEY_UI_MATERIAL_COLORS, MaterialColors.packColors(MaterialColors.getColors()));
        add(map, Cfg.KEY_UI_POST_IMAGE_IMMERSIVE, false);
        add(map, Cfg.KEY_UI_IMAGES_BLUR, false);
        add(map, Cfg.KEY_UI_IMAGES_COLORS_TINT, true);
        add(map, Cfg.KEY_UI_HEADERS_COLORS_TINT, true);
        add(map, Cfg.KEY_UI_WALLPAPER_MODE, Cfg.WALLPAPER_MODE_SYSTEM);
        add(map, Cfg.WALLPAPER_PHOTO_OF_THE_DAY_ID, "");
        add(map, Cfg.WALLPAPER_PHOTO_OF_THE_DAY_FIRSTTIME, 0L);
        add(map, Cfg.KEY_UI_HOT_WIDGET_ENABLED, true);
        add(map, Cfg.KEY_UI_MEDIA_WIDGET, true);
        add(map, Cfg.KEY_UI_STATUS_BAR_MESSAGE, "");
        add(map, Cfg.KEY_FEED_STYLE, Cfg.FEED_STYLE_MAGAZINE);
        add(map, Cfg.KEY_BUBBLE_POS_X, -1);
        add(map, Cfg.KEY_BUBBLE_POS_Y, -1);

        // network and images
        add(map, Cfg.KEY_NETWORK_LOAD_BGS_MODE, Cfg.NETWORK_LOAD_IMAGES_MODE_ALWAYS);
        add(map, Cfg.KEY_NETWORK_LOAD_IMAGES_MODE, Cfg.NETWORK_LOAD_IMAGES_MODE_ALWAYS);
        add(map, Cfg.KEY_AUTOUPDATE_PERIOD, com.lantaro.core.Binfo.getAutoUpdatePeriod());
        add(map, Cfg.KEY_AUTOUPDATE_LASTUPDATE_TIME, 0L);
        add(map, Cfg.KEY_IMAGES_SMALL_SIZE, 0);
        add(map, Cfg.KEY_IMAGES_QUALITY, 0.5f);
        add(map, Cfg.KEY_IMAGES_SCREEN_WIDTH, 0);
        add(map, Cfg.KEY_IMAGES_SCREEN_HEIGHT, 0);

        // streams
        add(map, Cfg.KEY_STREAM_ID_CURRENT, Cfg.STREAM_ID_FEEDLY);
        add(map, Cfg.KEY_FEEDLY_ACCESS_TOKEN, "");
        add(map, Cfg.KEY_FEEDLY_USER_ID, "");
        add(map, Cfg.KEY_FEEDLY_REFRESH_TOKEN, "");
        add(map, Cfg.KEY_FEEDLY_EXPIRES_IN, 0L);
        add(map, Cfg.KEY_FEEDLY_CONTINUATION, "");
        add(map, Cfg.KEY_FEEDS_LAST_VISIBLE_FEED, "");
        add(map, Cfg.KEY_INSTAGRAM_ACCESS_TOKEN, "");
        add(map, Cfg.KEY_INSTAGRAM_USER_ID, "");
        add(map, Cfg.KEY_INSTAGRAM_USER_NAME, "");
        add(map, Cfg.KEY_INSTAGRAM_USER_FULLNAME, "");
        add(map, Cfg.KEY_INSTAGRAM_USER_PIC, "");
        add(map, Cfg.KEY_INSTAGRAM_UNSELECT_ALL, false);

        // internal
        add(map, Cfg.KEY_INTERNAL_RATING, 0);
        add(map, Cfg.KEY_INTERNAL_APP_VERSION, 0);
        add(map, Cfg.KEY_INTERNAL_GUIDE, 0);
        add(map, Cfg.KEY_INTERNAL_FIRST_LAUNCH, true);
        add(map, Cfg.KEY_INTERNAL_OPEN_FEED_COUNT, 0);
        add(map, Cfg.KEY_INTERNAL_OPEN_WEB_COUNT, 0);
        add(map, Cfg.KEY_INTERNAL_MAGAZINE_OPENED, false);
        add(map, Cfg.KEY_INTERNAL_ACTIVE_DAYS_TRACKED, 0);
        add(map, Cfg.KEY_USER_ACTIVE_DATE, 0L);
        add(map, Cfg.KEY_INTERNAL_FEEDBACK_CLICK, 0);
        add(map, Cfg.KEY_INTERNAL_HINT_UNLOCK, true);
        add(map, Cfg.KEY_INTERNAL_HINT_HOT_OPEN, true);
        add(map, Cfg.KEY_INTERNAL_HINT_FINGERPRINT, true);
        add(map, Cfg.KEY_INTERNAL_SEND_FIRST_NEWS_ON_LOCK, true);
        add(map, Cfg.KEY_INTERNAL_HARDWARE_NAV_BAR, false);
        add(map, Cfg.KEY_INTERNAL_FIRST_LAUNCH_DATE, 0L);
        add(map, Cfg.KEY_INTERNAL_FIRST_LOGIN_DATE, 0L);
        add(map, Cfg.KEY_INTERNAL_SHARE_COUNT, 0);
        add(map, Cfg.KEY_INTERNAL_SHARE_VIA_CORGI_COUNT, 5);
        add(map, Cfg.KEY_GUIDE_OBJECT, new GuideInfoPrefs());
    }

    private static void add(@NonNull Map<String, CfgBase.Option> map, @NonNull String key, @NonNull Object value) {
        map.put(key, new CfgBase.Option(key, value.getClass(), value));
    }
}
