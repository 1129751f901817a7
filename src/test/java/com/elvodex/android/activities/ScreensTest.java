package com.elvodex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.fragments.MainFragment;
import com.elvodex.android.fragments.settings.SettingsFragment;
import com.elvodex.android.services.CorgiService;
import com.lantaro.core.cfg.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final int[] KEYS = {R.id.pad_0, R.id.pad_1, R.id.pad_2, R.id.pad_3, R.id.pad_4,
            R.id.pad_5, R.id.pad_6, R.id.pad_7, R.id.pad_8, R.id.pad_9};

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        LockHost.idle();
        return activity;
    }

    private static SettingsFragment openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        LockHost.idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the list preference's dialog and picks the entry at the position. */
    private static void choose(SettingsFragment settings, String key, int position) {
        Prefs.click(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        LockHost.idle();
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void lockSwitchEnablesTheKeyguardAndStartsCorgiService() {
        MainActivity activity = launch();
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(main.isResumed());
        while (shadowOf(app).getNextStartedService() != null) {
        }

        Prefs.click(main, "keyguard_enabled");

        assertTrue(Cfg.getInstance().isKeyguardEnabled());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CorgiService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsScreenPutsTheChosenFeedStyleIntoCfg() {
        MainActivity activity = launch();
        SettingsFragment settings = openSettings(activity);
        assertEquals(Cfg.FEED_STYLE_MAGAZINE, Cfg.getInstance().getInt("feed_style"));

        choose(settings, "feed_style", Cfg.FEED_STYLE_VERTICAL);

        assertEquals(Cfg.FEED_STYLE_VERTICAL, Cfg.getInstance().getInt("feed_style"));
        assertEquals(activity.getResources().getStringArray(R.array.feed_style_entries)[1],
                settings.findPreference("feed_style").getSummary());
    }

    @Test
    public void aFeedStylePutOnAnotherThreadReachesTheOpenSettingsScreen() throws Exception {
        MainActivity activity = launch();
        SettingsFragment settings = openSettings(activity);
        AtomicReference<Throwable> failure = new AtomicReference<>();

        Thread worker = new Thread(() -> Cfg.getInstance().put(app, "feed_style", Cfg.FEED_STYLE_VERTICAL));
        worker.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        worker.start();
        worker.join();
        LockHost.idle();

        assertNull(failure.get());
        assertEquals(activity.getResources().getStringArray(R.array.feed_style_entries)[1],
                settings.findPreference("feed_style").getSummary());
    }

    @Test
    public void pinModeStoresTheCreatedPinAndAWrongPinFailsTheCompare() {
        MainActivity activity = launch();
        SettingsFragment settings = openSettings(activity);

        choose(settings, "keyguard_mode", 2);
        Intent create = shadowOf(activity).getNextStartedActivity();
        LockPinActivity pin = Robolectric.buildActivity(LockPinActivity.class, create).setup().get();
        type(pin, "1234");
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        shadowOf(activity).receiveResult(create, shadowOf(pin).getResultCode(), null);
        LockHost.idle();
        assertEquals(3, Cfg.getInstance().getKeyguardModeRaw());
        assertEquals("[1, 2, 3, 4]", Cfg.getInstance().getString("keyguard_security_code"));

        // Changing the mode again first asks for the PIN.
        Prefs.click(settings, "keyguard_mode");
        Intent compare = shadowOf(activity).getNextStartedActivity();
        pin = Robolectric.buildActivity(LockPinActivity.class, compare).setup().get();
        type(pin, "1235");
        assertFalse(pin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        // The right PIN passes and opens the mode list again.
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(activity).receiveResult(compare, Activity.RESULT_OK, null);
        assertTrue(((ListPreference) settings.findPreference("keyguard_mode")).getDialog().isShowing());
    }

    @Test
    public void feedbackDialogSendsItsMailWhetherOrNotStorageMayBeWritten() {
        MainActivity activity = launch();
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        // Without the storage permission the send asks for it and still sends the mail, without the log.
        Prefs.click(main, "feedback_send");
        send("Crashes");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent unlogged = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, unlogged.getAction());
        assertFalse(unlogged.hasExtra(Intent.EXTRA_STREAM));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Prefs.click(main, "feedback_send");
        send("Crashes");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(":issue]: Crashes"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Crashes\n\nExtras"));
    }

    @Test
    public void helloScreenWithoutProtectionLeavesForTheMainScreenWithSwipe() {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class, new Intent(app, HelloActivity.class)).setup().get();
        LockHost.idle();

        hello.getWindow().getDecorView().findViewWithTag("next").performClick();

        assertEquals(Cfg.KEYGUARD_MODE_SWIPE, Cfg.getInstance().getKeyguardModeRaw());
        assertEquals(MainActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hello.isFinishing());
    }

    private static void send(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LockHost.idle();
    }
}
