package com.elvodex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.elvodex.android.LockHost;
import com.elvodex.android.R;
import com.elvodex.android.views.guide.GuidePresenter;
import com.lantaro.core.receivers.CrashReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideOverlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheReportedMessageAndClosesOnATap() {
        CrashReceiver.sendBroadcast(app, "Can not load news", null);
        LockHost.idle();

        GuideOverlayActivity activity = start();
        assertTrue(((TextView) activity.findViewById(R.id.message)).getText().toString().startsWith("Can not load news"));
        activity.findViewById(R.id.root).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aHintShowsItsTextUntilTheGuideHidesItAndNoTextClosesAtOnce() {
        GuidePresenter.getInstance().showOverlayHintSystemSecurity(app);
        GuideOverlayActivity hint = start();
        assertEquals(app.getString(R.string.guide_overlay_choose_system_lock),
                ((TextView) hint.findViewById(R.id.message)).getText().toString());
        assertFalse(hint.isFinishing());
        // The user came back to the app.
        GuidePresenter.getInstance().hideOverlayHint();
        LockHost.idle();
        assertTrue(hint.isFinishing());

        GuideOverlayActivity empty = Robolectric.buildActivity(GuideOverlayActivity.class,
                new Intent(app, GuideOverlayActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }

    private GuideOverlayActivity start() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideOverlayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GuideOverlayActivity.class, intent).setup().get();
    }
}
