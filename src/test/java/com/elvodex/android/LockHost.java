package com.elvodex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.elvodex.android.services.LockService;
import com.elvodex.android.services.MediaService;
import com.elvodex.android.views.corgi.MainView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the lock as the device does: MediaService is the notification listener that LockService
 * binds, the app may draw overlays, and LockService gets the actions App sends it.
 */
public final class LockHost {

    public static final String BIND_ACTION = "com.elvodex.android.NotificationsService.bind_lock_service";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MediaService> media;
    public final ServiceController<LockService> lock;

    public LockHost() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent bind = new Intent(app, MediaService.class).setAction(BIND_ACTION);
        media = Robolectric.buildService(MediaService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaService.class), media.get().onBind(bind));
        lock = Robolectric.buildService(LockService.class).create();
        idle();
    }

    /** Sends LockService an action the way App.startActionLockIntent does from another process. */
    public void send(String action) {
        start(new Intent(app, LockService.class).setAction(action));
    }

    /** Hands LockService an intent the app started for it. */
    public void start(Intent intent) {
        lock.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** The lock overlay on the window manager, or null. */
    public MainView overlay() {
        return window(MainView.class);
    }

    /** The first window of the type on the window manager, or null. */
    public <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
