package com.elvodex.android;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields from one test to the next: drops the app's lazily made
 * singletons (a static field of the class's own type), as a new process of the app would start
 * without them.
 */
public final class Singletons {

    private static final String[] CLASSES = {
            "com.lantaro.core.cfg.Cfg",
            "com.lantaro.core.provider.ContentManager",
            "com.lantaro.core.api.ClientProvider",
            "com.lantaro.core.api.StreamManager",
            "com.lantaro.core.api.feedly.FeedlyManager",
            "com.lantaro.core.api.feedly.MixFeedlyManager",
            "com.lantaro.core.api.insta.InstaManager",
            "com.lantaro.core.api.photos.PhotoOfTheDayManager",
            "com.lantaro.core.api.ads.avocarrot.AvocarrotManager",
            "com.lantaro.core.keyguard.KeyguardMgr",
            "com.lantaro.core.base.analytics.AnalyticsManager",
            "com.lantaro.core.utils.network.NetworkDetector",
            "com.lantaro.core.utils.WallpapersStatic",
            "com.elvodex.android.images.wallpaper.WallpapareManager",
            "com.elvodex.android.views.guide.GuidePresenter",
            "com.elvodex.android.notifications.NotificationPresenter",
            "com.elvodex.android.corgi.StatusBarManager",
            "com.elvodex.android.corgi.Presenter",
            "com.elvodex.android.corgi.WebPanel",
            "com.elvodex.android.corgi.BubblePresenter",
    };

    public static void reset() {
        for (String name : CLASSES) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
