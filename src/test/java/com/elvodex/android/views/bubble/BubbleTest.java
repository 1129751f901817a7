package com.elvodex.android.views.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvodex.android.LockHost;
import com.elvodex.android.corgi.Presenter;
import com.lantaro.core.cfg.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

    @Test
    public void aLinkHidesTheLockToTheBubbleAndATapOnItShowsTheLockAgain() {
        LockHost host = new LockHost();
        ComponentName browser = new ComponentName("com.android.chrome", "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        host.send("corgi_service:show");

        // A post's link opens in the browser with the lock held captive (postSecureOpenAppBrowser).
        Presenter.getInstance().postSecureOpenApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/post")), true);
        LockHost.idle();
        assertNull(host.overlay());
        assertEquals("https://example.com/post", shadowOf(host.app).getNextStartedActivity().getDataString());
        BubbleView bubble = host.window(BubbleView.class);
        assertEquals(View.VISIBLE, bubble.getVisibility());

        while (shadowOf(host.app).getNextStartedService() != null) {
            // What the lock started before.
        }
        touch(bubble, MotionEvent.ACTION_DOWN, bubble.getCurrentX(), bubble.getCurrentY());
        touch(bubble, MotionEvent.ACTION_UP, bubble.getCurrentX(), bubble.getCurrentY());
        Intent show = shadowOf(host.app).getNextStartedService();
        assertEquals("corgi_service:show", show.getAction());
        host.send(show.getAction());
        assertNotNull(host.overlay());
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void aDroppedBubbleDocksAtTheNearerEdgeAndDroppedOnTheCloseTargetGoes() throws InterruptedException {
        LockHost host = new LockHost();
        host.send("corgi_service:show");
        host.send("corgi_service:hide_to_bubble");
        assertNull(host.overlay());
        BubbleView bubble = host.window(BubbleView.class);

        // No place saved yet: it starts on the right; dropped on the left half it docks there.
        int y = bubble.getCurrentY();
        assertTrue(bubble.getCurrentX() > bubble.getWidth());
        touch(bubble, MotionEvent.ACTION_DOWN, bubble.getCurrentX(), y);
        touch(bubble, MotionEvent.ACTION_MOVE, 40, y);
        touch(bubble, MotionEvent.ACTION_UP, 40, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Cfg.getInstance().getBubblePosition()[0] < 0);
        assertTrue(bubble.getCurrentX() < bubble.getWidth());

        int x = bubble.getCurrentX();
        touch(bubble, MotionEvent.ACTION_DOWN, x, y);
        // The bubble counts a drag after 200 ms of the wall clock.
        Thread.sleep(250);
        touch(bubble, MotionEvent.ACTION_MOVE, x + 20, y);
        CloseView close = host.window(CloseView.class);
        assertEquals(View.VISIBLE, close.getVisibility());
        int[] target = close.getCrossViewPosition();
        touch(bubble, MotionEvent.ACTION_MOVE, target[0], target[1]);
        touch(bubble, MotionEvent.ACTION_UP, target[0], target[1]);
        assertNull(host.window(BubbleView.class));
        assertNull(host.window(CloseView.class));
        assertNull(host.overlay());

        // The next bubble comes back at its saved place.
        host.send("corgi_service:show");
        host.send("corgi_service:hide_to_bubble");
        assertTrue(host.window(BubbleView.class).getCurrentX() < bubble.getWidth());
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        LockHost.idle();
    }
}
