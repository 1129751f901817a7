package com.elvodex.android.views.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.statusbar.shade.QuickSettingsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShadeTest {

    /** Shows the lock and pulls its shade down from the top edge, as a finger does. */
    private static MainView showAndPullShade(LockHost host) {
        host.send("corgi_service:show");
        MainView main = host.overlay();
        swipe(main, main.getWidth() / 2, 2, main.getWidth() / 2, main.getHeight() * 4 / 5);
        return main;
    }

    private static void swipe(View root, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View tile(View qs, int labelRes) {
        String label = qs.getResources().getString(labelRes);
        ViewGroup rows = (ViewGroup) qs.findViewById(R.id.tiles);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View t = row.getChildAt(c);
                if (label.contentEquals(((TextView) t.findViewById(R.id.label)).getText())) {
                    return t;
                }
            }
        }
        throw new AssertionError("no tile " + label);
    }

    private static int icon(View tile) {
        return shadowOf(((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pullingTheShadeOpensQuickSettingsAndTheWifiAndFlashlightTilesSwitch() {
        LockHost host = new LockHost();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cm = (CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cm).addCamera("0", back);
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);

        MainView main = showAndPullShade(host);
        ShadePanel shade = ((StatusBar) main.findViewById(R.id.statusbar)).getShadePanel();
        QuickSettingsPanel qs = shade.getQuickSettingsPanel();
        assertEquals(ShadePanel.State.EXPANDED, shade.getState());
        assertEquals(1f, qs.getProgress(), 0.01f);

        View wifi = tile(qs, R.string.status_bar_qs_tile_wifi);
        assertEquals(R.drawable.ic_signal_wifi_off_white_24dp, icon(wifi));
        wifi.performClick();
        assertTrue(wm.isWifiEnabled());
        assertEquals(R.drawable.ic_signal_wifi_4_bar_white_24dp, icon(wifi));

        View flashlight = tile(qs, R.string.status_bar_qs_tile_flashlight);
        flashlight.performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        assertEquals(R.drawable.ic_qs_tile_on, icon(flashlight));
        flashlight.performClick();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertEquals(R.drawable.ic_qs_tile_off, icon(flashlight));
    }

    @Test
    public void slidingTheBrightnessSetsTheScreenBrightnessByHand() {
        LockHost host = new LockHost();
        ContentResolver cr = host.app.getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);

        MainView main = showAndPullShade(host);
        SeekBar slider = (SeekBar) main.findViewById(R.id.slider);
        assertTrue(((CompoundButton) main.findViewById(R.id.toggle)).isChecked());
        assertEquals(slider.getMax(), slider.getProgress());

        int[] at = new int[2];
        int[] root = new int[2];
        slider.getLocationInWindow(at);
        main.getLocationInWindow(root);
        int x = at[0] - root[0];
        int y = at[1] - root[1] + slider.getHeight() / 2;
        swipe(main, x + slider.getWidth() - 2, y, x + slider.getWidth() / 2, y);

        int value = slider.getProgress();
        assertTrue(value > 0 && value < slider.getMax());
        assertEquals(value + 10, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }
}
