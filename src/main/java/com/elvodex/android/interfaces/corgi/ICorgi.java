/*
 * Public contract of the main overlay: it hosts a Cfg, takes part in power saving, and sends
 * unlocking, app launches and arbitrary actions through postSecure methods that may require
 * identity confirmation first. The nested Callback receives show, hide, cloak, unlock, share and
 * refresh events as well as back and home presses. IdentifyCallback reports the outcome of a
 * confirmation, UnlockCallback signals that an unlock has finished, and Provider exposes optional
 * toast and dialog hosts.
 */
package com.elvodex.android.interfaces.corgi;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.interfaces.IPowerSave;
import com.lantaro.core.models.IContent;
import com.elvodex.android.interfaces.ICfgHosting;
import com.elvodex.android.utils.camera.FlashlightController;

public interface ICorgi extends ICfgHosting, IPowerSave {

    public static interface Callback {

        void onPreShow();
        void onShow(boolean animated);
        void onHide(boolean animated);
        void onCloak();
        void onIdentifyRequested(@NonNull IdentifyCallback identifyCallback);
        void onUnlock(@NonNull UnlockCallback unlockCallback);
        void onShare(@NonNull IContent content);
        void onRefreshData();

        /**
         * Both key handlers return a boolean, so the callback can report whether it consumed the
         * press.
         */
        boolean onBackPressed();
        boolean onHomePressed();
    }

    public static interface IdentifyCallback {
        void onIdentityConfirmed();
        void onIdentityDisconfirmed();

        boolean isUnlock();
    }

    public static interface UnlockCallback {
        void onUnlockFinished();
    }

    /**
     * Either host may be null, so callers must check before showing a toast or dialog through it.
     */
    public static interface Provider {
        @Nullable
        ILToastHost getLToastHost();

        @Nullable
        ILDialogHost getLDialogHost();
    }

    /**
     * Apps that can be opened by name through postSecureOpenApp; Browser lists the choices
     * accepted by postSecureOpenAppBrowser.
     */
    public enum App {
        CAMERA,
        DIALER,
        SETTINGS,
        BATTERY;

        public enum Browser {
            CHROME
        }
    }

    @NonNull
    Provider getProvider();

    void postSecureUnlock();

    void openHotFeed(IContent content);

    void postSecureOpenApp(@NonNull App app);

    void postSecureOpenApp(@NonNull Intent intent, boolean isCaptive);

    void postSecureOpenAppBrowser(@NonNull App.Browser browser, @Nullable IContent content);

    /**
     * The two overloads differ only in the dismissCorgi flag, which the shorter form leaves to the
     * implementation.
     */
    void postSecureAction(@NonNull Runnable action, boolean isIdentifyRequired);

    void postSecureAction(@NonNull Runnable action, boolean isIdentifyRequired, boolean dismissCorgi);

    void share(@NonNull IContent content);

    @NonNull
    FlashlightController getFlashlightController();

    boolean isLocked();

    boolean isSecure();

    boolean isUnlocking();

    boolean isConfirmingUser();
}
