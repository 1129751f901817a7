package com.elvodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.elvodex.android.receivers.PhotoOfTheDayUpdate;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.elvodex.android.services.CorgiService;
import com.lantaro.core.cfg.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import replacement.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts App again, as a new process would, over the given stored settings. */
    private void restart(String key, Object value, Object... more) {
        SharedPreferences.Editor stored = app.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit();
        for (int i = -2; i < more.length; i += 2) {
            String k = i < 0 ? key : (String) more[i];
            Object v = i < 0 ? value : more[i + 1];
            if (v instanceof Boolean) stored.putBoolean(k, (Boolean) v); else stored.putInt(k, (Integer) v);
        }
        stored.commit();
        Singletons.reset();
        app.onCreate();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void withTheLockEnabledTheStartRunsCorgiServiceWhichShowsTheLockOnScreenOff() {
        restart("keyguard_enabled", true, "keyguard_mode", Cfg.KEYGUARD_MODE_SWIPE);
        Intent corgi = nextService();
        assertEquals(CorgiService.class.getName(), corgi.getComponent().getClassName());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Robolectric.buildService(CorgiService.class, corgi).create().startCommand(0, 1);
        assertNull(nextService());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        LockHost.idle();

        Intent show = nextService();
        assertEquals("corgi_service:show", show.getAction());
        LockHost host = new LockHost();
        host.start(show);
        assertNotNull(host.overlay());
    }

    /** Newer Android versions list no other processes, this one's own included. */
    @Implements(className = "com.jaredrummler.android.processes.AndroidProcesses", isInAndroidSdk = false)
    public static class ShadowNoProcessList {
        @Implementation
        protected static List<AndroidAppProcess> getRunningAppProcesses() {
            return Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = ShadowNoProcessList.class)
    public void withItsProcessUnlistedTheAppStartsAsTheMainProcess() {
        restart("keyguard_enabled", true);
        assertEquals(CorgiService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void theLockSwitchedOffInTheMainProcessStopsCorgiServiceInItsOwn() {
        restart("keyguard_enabled", true);
        CorgiService corgi = Robolectric.buildService(CorgiService.class, nextService()).create().get();
        Cfg mainProcess = new Cfg() {};
        mainProcess.load(app, new CfgOptionsCreater());
        int pid = Process.myPid();
        ShadowProcess.setPid(pid + 1);
        mainProcess.put(app, "keyguard_enabled", false);
        ShadowProcess.setPid(pid);
        assertTrue(Cfg.getInstance().isKeyguardEnabled());

        LockHost.idle();
        assertFalse(Cfg.getInstance().isKeyguardEnabled());
        assertTrue(shadowOf(corgi).isStoppedBySelf());
    }

    @Test
    public void bootStartsCorgiServiceOnlyWhenTheLockIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        LockHost.idle();
        assertNull(nextService());

        Cfg.getInstance().put(app, "keyguard_enabled", true);
        assertEquals(CorgiService.class.getName(), nextService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        LockHost.idle();
        assertEquals(CorgiService.class.getName(), nextService().getComponent().getClassName());
        assertEquals(HelloActivity(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String HelloActivity() {
        return com.elvodex.android.activities.HelloActivity.class.getName();
    }

    @Test
    public void anOlderStoredVersionIsUpgradedOnceAndAFreshInstallIsNot() {
        restart("internal_app_version", 0, "internal_guide", 3);
        assertEquals(130, Cfg.getInstance().getInternalAppVersion());
        assertEquals(3, Cfg.getInstance().getInt("internal_guide"));

        restart("internal_app_version", 120, "stream_current", 7);
        assertEquals(130, Cfg.getInstance().getInternalAppVersion());
        assertTrue(Cfg.getInstance().getLockPrepared());
        assertEquals(Cfg.STREAM_ID_FEEDLY, Cfg.getInstance().getStreamId());

        restart("internal_guide", 3, "stream_current", 7);
        assertEquals(3, Cfg.getInstance().getInt("internal_guide"));
    }

    @Test
    public void photoOfTheDayUpdateSetsTheDaysPhotoAsTheLocksWallpaper() throws Exception {
        FeedServer server = new FeedServer(new File("src/test/resources/replacement/feeds.json"));
        server.start(18080);
        try {
            Cfg.getInstance().put(app, "keyguard_enabled", true);
            Cfg.getInstance().put(app, "ui_wallpaper_mode", Cfg.WALLPAPER_MODE_PHOTO_OF_THE_DAY);
            String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis() - 3 * 3600 * 1000L);

            app.sendBroadcast(new Intent(app, PhotoOfTheDayUpdate.class));
            long end = System.currentTimeMillis() + 20000;
            while (!today.equals(Cfg.getInstance().getString("ui_wallpaper_autoupdate_id"))) {
                assertTrue("no photo", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            LockHost host = new LockHost();
            host.send("corgi_service:show");
            ImageView background = (ImageView) host.overlay().findViewById(R.id.background);
            assertTrue(background.getDrawable() instanceof BitmapDrawable);
        } finally {
            server.stop();
        }
    }
}
