package com.elvodex.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lantaro.core.api.NetworkApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import replacement.FeedServer;

/**
 * The app's start, the way a user meets it, with Robolectric as the device:
 * mvn -q test -Dtest=StartApp [-Dfeed.data=path/to/data.json]
 * App comes from the manifest; the launcher activity opens and its picture is saved to
 * target/screens/main.png; the feeds sync from the replacement server, then the lock shows
 * (corgi_service:show) and its picture is saved to target/screens/lock.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        FeedServer server = new FeedServer(new File(System.getProperty("feed.data",
                "src/test/resources/replacement/feeds.json")));
        server.start(18080);
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            save(main.getWindow().getDecorView(), "main.png");

            final AtomicBoolean synced = new AtomicBoolean();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synced.set(true);
                }
            }, new IntentFilter(NetworkApiService.ACTION_REFRESH_DATA));
            Robolectric.buildService(NetworkApiService.class, NetworkApiService.newLoadFeedsIntent(app, null, null))
                    .create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 20000; !synced.get() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();

            LockHost host = new LockHost();
            host.send("corgi_service:show");
            assertNotNull("the lock did not show", host.overlay());
            save(host.overlay(), "lock.png");
        } finally {
            server.stop();
        }
    }

    private void save(View view, String name) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name).getAbsolutePath());
    }
}
