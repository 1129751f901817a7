package com.elvodex.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.activities.UnlockActivity;
import com.elvodex.android.views.corgi.MainView;
import com.lantaro.core.cfg.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import haibison.android.lockpattern.util.AlpSettings;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final LockHost host = new LockHost();

    @Test
    public void showPutsTheOverlayOnTheWindowManagerAndHideRemovesIt() {
        host.send("corgi_service:show");
        assertNotNull(host.overlay());

        host.send("corgi_service:hide");
        assertNull(host.overlay());

        host.send("corgi_service:show");
        host.lock.destroy();
        assertNull(host.overlay());
    }

    @Test
    public void withoutSecurityASwipeUpUnlocks() {
        Cfg.getInstance().put(host.app, "keyguard_mode", Cfg.KEYGUARD_MODE_SWIPE);
        host.send("corgi_service:show");

        swipeUp(host.overlay());
        assertNull(host.overlay());
    }

    @Test
    public void afterTheUnlockUnlockActivityDismissesTheSecureSystemKeyguard() {
        KeyguardManager km = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsDeviceLocked(true);
        shadowOf(km).setKeyguardLocked(true);
        host.send("corgi_service:show");
        swipeUp(host.overlay());

        Intent started = shadowOf(host.app).getNextStartedActivity();
        UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        // The user gets past the system keyguard.
        shadowOf(km).setKeyguardLocked(false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAPinOnlyTheRightPinUnlocks() {
        Cfg.getInstance().put(host.app, "keyguard_mode", Cfg.KEYGUARD_MODE_PIN);
        Cfg.getInstance().put(host.app, "keyguard_pin_size", 4);
        // The form LockPinActivity stores and PinSecurityView compares: Pin.get().
        Cfg.getInstance().put(host.app, "keyguard_security_code", "[1, 9, 8, 4]");
        host.send("corgi_service:show");
        MainView overlay = host.overlay();

        swipeUp(overlay);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.security).getVisibility());
        typePin(overlay, R.id.pad_1, R.id.pad_9, R.id.pad_8, R.id.pad_5);
        assertNotNull(host.overlay());

        typePin(overlay, R.id.pad_1, R.id.pad_9, R.id.pad_8, R.id.pad_4);
        assertNull(host.overlay());
    }

    @Test
    public void withAPatternOnlyTheRightPatternUnlocks() {
        Cfg.getInstance().put(host.app, "keyguard_mode", Cfg.KEYGUARD_MODE_PATTERN);
        // Stored as LockPatternActivity stores a created pattern.
        List<LockPatternView.Cell> pattern = Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1));
        AlpSettings.Security.setPattern(host.app, LockPatternUtils.patternToSha1(pattern).toCharArray());
        // The drawn pattern is compared by an AsyncTask: at once here, instead of on a worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.send("corgi_service:show");
        MainView overlay = host.overlay();

        swipeUp(overlay);
        drawPattern(overlay, new int[][]{{0, 0}, {0, 1}, {0, 2}, {1, 2}});
        assertNotNull(host.overlay());

        drawPattern(overlay, new int[][]{{0, 0}, {1, 0}, {2, 0}, {2, 1}});
        assertNull(host.overlay());
    }

    @Test
    public void userPresentUnlocksOnlyWhenTheUserPassedASecureSystemKeyguard() {
        Cfg.getInstance().put(host.app, "keyguard_enabled", true);
        host.send("corgi_service:show");
        KeyguardManager km = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);

        // Without a secure system keyguard the user is present at every screen on.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        userPresent();
        assertNotNull(host.overlay());

        shadowOf(km).setIsDeviceLocked(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        LockHost.idle();
        shadowOf(km).setIsDeviceLocked(false);
        userPresent();
        assertNull(host.overlay());
    }

    @Test
    public void theScreenGoingOffBringsAnEnabledLockBack() {
        host.send("corgi_service:show");
        host.send("corgi_service:hide");
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertNull(host.overlay());

        Cfg.getInstance().put(host.app, "keyguard_enabled", true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertNotNull(host.overlay());
    }

    @Test
    public void prepareShowsTheLockOnlyWhenThereIsNewsForIt() {
        final List<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter("corgi_service:prepare_finished");
        filter.addAction("corgi_service:prepare_error");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction());
            }
        }, filter);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        host.send("corgi_service:prepare");
        assertNull(host.overlay());
        assertEquals(Arrays.asList("corgi_service:prepare_error"), reports);

        // A connected stream has news.
        Cfg.getInstance().put(host.app, "feedly_access_token", "token");
        host.send("corgi_service:prepare");
        idle(1000);
        assertNotNull(host.overlay());
        assertEquals("corgi_service:prepare_finished", reports.get(1));
    }

    @Test
    @Config(shadows = ShadowViewToast.class)
    public void aTapOnTheLockShowsTheMagazineHintInTheOverlayForAWhile() {
        host.send("corgi_service:show");
        MainView overlay = host.overlay();
        final float x = overlay.getWidth() / 2f;
        final float y = overlay.getHeight() / 2f;
        drag(overlay, new float[][]{{x, y}, {x, y}});
        idle(400);

        ViewGroup toasts = overlay.findViewById(R.id.toaster_host);
        TextView hint = toasts.findViewById(android.R.id.message);
        assertEquals(host.app.getString(R.string.open_magazine_hint), hint.getText().toString());
        idle(3000);
        assertEquals(0, toasts.getChildCount());
    }

    /** The system's USER_PRESENT, passed on by UserPresentReceiver. */
    private void userPresent() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        LockHost.idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        while (!Intent.ACTION_USER_PRESENT.equals(started.getAction())) {
            started = shadowOf(host.app).getNextStartedService();
        }
        host.lock.withIntent(started).startCommand(0, 2);
        idle(2000);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger drags from the middle of the lock to its top. */
    private static void swipeUp(MainView overlay) {
        final float x = overlay.getWidth() / 2f;
        final float h = overlay.getHeight();
        drag(overlay, new float[][]{{x, h * 0.6f}, {x, h * 0.5f}, {x, h * 0.4f}, {x, h * 0.3f},
                {x, h * 0.2f}, {x, h * 0.1f}});
        idle(2000);
    }

    /** A touch gesture through the overlay window, in its coordinates. */
    private static void drag(MainView overlay, float[][] points) {
        final long t = SystemClock.uptimeMillis();
        final int last = points.length - 1;
        for (int i = 0; i <= last; i++) {
            final int action = i == 0 ? MotionEvent.ACTION_DOWN :
                    i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0);
            overlay.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void typePin(MainView overlay, int... keys) {
        for (int key : keys) {
            overlay.findViewById(key).performClick();
        }
        idle(2000);
    }

    /** Draws through the centres of the given cells (row, column) of the pattern grid. */
    private static void drawPattern(MainView overlay, int[][] cells) {
        final View grid = overlay.findViewById(R.id.pattern);
        final int[] at = new int[2];
        grid.getLocationInWindow(at);
        final float[][] points = new float[cells.length + 1][];
        for (int i = 0; i < cells.length; i++) {
            points[i] = new float[]{at[0] + grid.getWidth() * (cells[i][1] + 0.5f) / 3f,
                    at[1] + grid.getHeight() * (cells[i][0] + 0.5f) / 3f};
        }
        points[cells.length] = points[cells.length - 1];
        drag(overlay, points);
        idle(2000);
    }
}
