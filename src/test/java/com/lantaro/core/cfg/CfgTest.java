package com.lantaro.core.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.elvodex.android.CfgOptionsCreater;
import com.lantaro.core.models.guide.GuideInfoPrefs;
import com.lantaro.core.utils.colors.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CfgTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Cfg cfg = Cfg.getInstance();

    @Test
    public void loadsTheDefaultsOfCfgOptionsCreater() {
        assertFalse(cfg.isKeyguardEnabled());
        assertEquals(Cfg.KEYGUARD_MODE_NOT_SET, cfg.getKeyguardModeRaw());
        assertEquals(Cfg.FEED_STYLE_MAGAZINE, cfg.getFeedStyle());
        assertFalse(cfg.isFeedlyUserSignedIn());
        assertTrue(cfg.isAddSharePostfix(0));
        assertNotNull(cfg.getGuideObject());
        assertTrue(MaterialColors.getUserColors().length > 0);
    }

    @Test
    public void storedValuesOutliveAReload() {
        cfg.setScreenSize(context, 1080, 1920);
        cfg.put(context, "feedly_access_token", "token-1");
        cfg.put(context, "feedly_expires_in", 3600);
        GuideInfoPrefs guide = new GuideInfoPrefs();
        guide.list.get(0).enterCount = 3;
        cfg.put(context, "guide_data", guide);

        cfg.load(context, new CfgOptionsCreater());

        assertEquals(540, cfg.getImagesSmallSize());
        assertTrue(cfg.isFeedlyUserSignedIn());
        assertEquals(3600L, cfg.getLong("feedly_expires_in"));
        assertEquals(3, cfg.getGuideObject().list.get(0).enterCount);
    }

    @Test
    public void tellsListenersOfChangesButNotTheOneThatMadeThem() {
        List<String> heard = new ArrayList<>();
        CfgBase.OnConfigChangedListener listener = (t, option) -> heard.add(option.key + "=" + option.getValue());
        CfgBase.OnConfigChangedListener maker = (t, option) -> heard.add("maker");
        cfg.registerListener(listener);
        cfg.registerListener(maker);

        cfg.put(context, "feed_style", Cfg.FEED_STYLE_VERTICAL, maker);
        cfg.put(context, "feed_style", Cfg.FEED_STYLE_VERTICAL);
        cfg.setBubblePosition(context, 10, 20);
        cfg.unregisterListener(listener);
        cfg.put(context, "feed_style", Cfg.FEED_STYLE_MAGAZINE, maker);

        assertEquals(List.of("feed_style=1", "bubble_pos_x=10", "maker", "bubble_pos_y=20", "maker"), heard);
        assertEquals(20, cfg.getBubblePosition()[1]);
    }

    @Test
    public void uiThreadedListenerHearsOnlyTheKeysItChecks() {
        List<String> heard = new ArrayList<>();
        cfg.registerListener(new CfgBase.UiThreadedConfigChangedListener(Looper.myLooper()) {
            @Override
            public boolean onKeyCheck(@NonNull String key) {
                return key.equals("keyguard_mode");
            }

            @Override
            public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction t, @NonNull CfgBase.Option option) {
                heard.add(option.key);
            }
        });

        cfg.put(context, "feed_style", Cfg.FEED_STYLE_VERTICAL);
        cfg.put(context, "keyguard_mode", Cfg.KEYGUARD_MODE_PIN);

        assertEquals(List.of("keyguard_mode"), heard);
        assertEquals(Cfg.KEYGUARD_MODE_PIN, cfg.getKeyguardModeRaw());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownKeyIsRefused() {
        cfg.put(context, "no_such_key", 1);
    }

    @Test
    public void aChangeBroadcastByAnotherAppIsNeitherStoredNorFatal() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(context.getPackageManager()).installPackage(other);
        Context otherApp = context.createPackageContext(other.packageName, 0);

        otherApp.sendBroadcast(new Intent("com.lantaro.core.cfg.CHANGED").setPackage(context.getPackageName())
                .putExtra("pid", -1).putExtra("keys", new String[]{"feed_style", "its_own_key"})
                .putExtra("values", new String[]{"1", "1"}));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Cfg.FEED_STYLE_MAGAZINE, cfg.getFeedStyle());
    }
}
