package com.elvodex.android.views.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.TextView;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.activities.GuideOverlayActivity;
import com.elvodex.android.services.LockService;
import com.elvodex.android.services.MediaService;
import com.google.gson.Gson;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.guide.GuideInfoPrefs;
import com.lantaro.core.utils.views.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    static final String NOTIFICATION_ACCESS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    @Test
    public void theLockCardWalksANewUserThroughTheStepsAndRecordsThemInCfg() {
        LockHost host = new LockHost();
        // The system screen for notification access, as a device has it.
        ComponentName settings = new ComponentName("com.android.settings", "NotificationAccess");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(NOTIFICATION_ACCESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        host.send("corgi_service:show");
        GuideWidget card = (GuideWidget) ViewUtils.findViewByType(host.overlay(), GuideWidget.class);
        assertEquals(host.app.getString(R.string.guide_security_text), ((TextView) card.findViewById(R.id.text)).getText().toString());
        card.findViewWithTag("later").performClick();
        assertNull(ViewUtils.findViewByType(host.overlay(), GuideWidget.class));

        // The next lock offers the next step; "ok" hides the lock and opens the system screen
        // with the hint over it.
        host.send("corgi_service:hide");
        host.send("corgi_service:show");
        card = (GuideWidget) ViewUtils.findViewByType(host.overlay(), GuideWidget.class);
        assertEquals(host.app.getString(R.string.guide_notifications_media_text), ((TextView) card.findViewById(R.id.text)).getText().toString());
        while (shadowOf(host.app).getNextStartedService() != null || shadowOf(host.app).getNextStartedActivity() != null) {
            // What the lock started before.
        }
        card.findViewWithTag("ok").performClick();
        Intent hide = shadowOf(host.app).getNextStartedService();
        assertEquals(new ComponentName(host.app, LockService.class), hide.getComponent());
        host.send(hide.getAction());
        assertNull(host.overlay());
        // The last started first: the hint goes over the system screen.
        assertEquals(GuideOverlayActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NOTIFICATION_ACCESS, shadowOf(host.app).getNextStartedActivity().getAction());

        GuideInfoPrefs saved = new Gson().fromJson(host.app.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getString("guide_data", null), GuideInfoPrefs.class);
        assertEquals(1, saved.list.get(GuidePresenter.Guide.SECURITY.ordinal()).laterCount);
        assertEquals(1, saved.list.get(GuidePresenter.Guide.NOTIFICATIONS.ordinal()).enterCount);
    }

    @Test
    public void stepsDoneAreSkippedAndAPostponedStepComesBackWhenItsDaysAreOver() {
        Context app = RuntimeEnvironment.getApplication();
        GuidePresenter presenter = GuidePresenter.getInstance();
        long day = 24L * 60 * 60 * 1000;
        // Each "later" hides the step one day more.
        postpone(app, 2, day + 1000);
        assertEquals(GuidePresenter.Guide.NOTIFICATIONS, presenter.getGuide());
        postpone(app, 2, 2 * day + 1000);
        assertEquals(GuidePresenter.Guide.SECURITY, presenter.getGuide());

        Cfg.getInstance().put(app, "keyguard_mode", Cfg.KEYGUARD_MODE_PIN);
        assertEquals(GuidePresenter.Guide.NOTIFICATIONS, presenter.getGuide());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MediaService.class).flattenToString());
        assertEquals(GuidePresenter.Guide.SERVICES, presenter.getGuide());
        Cfg.getInstance().put(app, "feedly_access_token", "token");
        assertNull(presenter.getGuide());
        assertFalse(presenter.showWidget());
    }

    private static void postpone(Context context, int times, long ago) {
        GuideInfoPrefs prefs = new GuideInfoPrefs();
        prefs.list.get(GuidePresenter.Guide.SECURITY.ordinal()).laterCount = times;
        prefs.list.get(GuidePresenter.Guide.SECURITY.ordinal()).laterTime = System.currentTimeMillis() - ago;
        Cfg.getInstance().put(context, "guide_data", prefs);
    }
}
