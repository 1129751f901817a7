/*
 * Forwards every ICorgi call to the real ICorgi last registered with setCorgi, which is held only
 * through a weak reference. When none is set, or the registered one has been garbage-collected,
 * calls fall back to a built-in do-nothing CorgiFake. Callers can therefore invoke any method at
 * any time without null checks. It also keeps one flag, set when a hot feed is opened, and exposes
 * stream connection state from Stream and Cfg.
 */
package com.elvodex.android.corgi;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.ILDialogHost;
import com.elvodex.android.interfaces.corgi.ILToastHost;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.utils.camera.FlashlightController;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class Presenter implements ICorgi {
    private static Presenter sPresenter;

    /**
     * Starts as a reference to null, so get() returns null but the field itself is never null.
     * Once the registered ICorgi has no other strong holder it may be collected, and calls then
     * silently go to mCorgiEmpty.
     */
    private Reference<ICorgi> mCorgiRef = new WeakReference<>(null);
    /**
     * A single fake serves all fallback calls, so its Provider and FlashlightController are the
     * same objects every time.
     */
    private ICorgi mCorgiEmpty = new CorgiFake();
    private boolean isOpenHotFeed;
    private Presenter(){}

    @NonNull
    public static Presenter getInstance(){
        if (sPresenter == null){
            sPresenter = new Presenter();
        }

        return sPresenter;
    }

    /**
     * Replaces the reference on each call. Passing null detaches the current ICorgi and routes all
     * later calls to the fake.
     */
    public void setCorgi(@Nullable ICorgi corgi){
        mCorgiRef = new WeakReference<>(corgi);
    }

    @Nullable
    public ICorgi lantaRo(){
        return mCorgiRef.get();
    }

    // Corgi Setup ---------------------------------------------------------------------------------
    @NonNull
    public Stream[] getConnectedStreams(){
        return Stream.getConnectedStreams();
    }

    /**
     * Reads the global Cfg directly instead of going through getCfg, so it does not depend on a
     * registered ICorgi.
     */
    public boolean isConnectedToAtLeastOneStream(){
        return Cfg.getInstance().isStreamConnected();
    }

    // Interface ICorgi - Basic --------------------------------------------------------------------

    @Override
    public void share(@NonNull IContent content) {
        getCrg().share(content);
    }

    @Override
    public void postSecureAction(@NonNull Runnable action, boolean unlockIfLocked) {
        getCrg().postSecureAction(action, unlockIfLocked);
    }

    @Override
    public void postSecureAction(@NonNull Runnable action, boolean isMayOpenCorgi, boolean unlockIfLocked) {
        getCrg().postSecureAction(action, isMayOpenCorgi, unlockIfLocked);
    }

    @Override
    public void postSecureOpenApp(@NonNull App app) {
        getCrg().postSecureOpenApp(app);
    }

    @Override
    public void postSecureOpenApp(@NonNull Intent appIntent, boolean unlockIfLocked) {
        getCrg().postSecureOpenApp(appIntent, unlockIfLocked);
    }

    @Override
    public void postSecureOpenAppBrowser(@NonNull App.Browser app, @Nullable IContent content) {
        getCrg().postSecureOpenAppBrowser(app, content);
    }

    // Interface ICorgi - 'ICorgi SecureSwipe' ----------------------------------------------------

    @Override
    public void postSecureUnlock() {
        getCrg().postSecureUnlock();
    }

    @Override
    public boolean isSecure() {
        return getCrg().isSecure();
    }

    @Override
    public boolean isUnlocking() {
        return getCrg().isUnlocking();
    }

    @Override
    public boolean isConfirmingUser() {
        return getCrg().isConfirmingUser();
    }

    // Interface ICorgi - Corgi Provider -----------------------------------------------------------
    @Override
    @NonNull
    public Provider getProvider() {
        return getCrg().getProvider();
    }

    // Interface ICorgi - FlashlightController -----------------------------------------------------
    @Override
    @NonNull
    public FlashlightController getFlashlightController(){
        return getCrg().getFlashlightController();
    }

    @Override
    public void openHotFeed(IContent hot) {
        // The flag is set before delegating and stays set even when the fake ignores the call;
        // only setOpenHotFeed changes it back.
        setOpenHotFeed(true);
        getCrg().openHotFeed(hot);
    }

    // Interface ICorgi - State --------------------------------------------------------------------
    @Override
    public boolean isLocked() {
        return getCrg().isLocked();
    }

    // Interface ICorgi - Cfg ----------------------------------------------------------------------
    @Override
    @NonNull
    public Cfg getCfg(){
        return getCrg().getCfg();
    }

    // Interface ICorgi - Power Save Mode -----------------------------------------------------------

    @Override
    public boolean isPowerSaveMode() {
        return getCrg().isPowerSaveMode();
    }

    @Override
    public boolean isNotPowerSaveMode() {
        return getCrg().isNotPowerSaveMode();
    }

    // Private -------------------------------------------------------------------------------------
    @NonNull
    private ICorgi getCrg() {
        ICorgi corgi = lantaRo();
        return corgi != null
                ? corgi
                : mCorgiEmpty;
    }

    //------------------------------------------------------------------------------------------------
    // Empty Corgi
    //------------------------------------------------------------------------------------------------

    private static class CorgiFake implements ICorgi {

        /**
         * Created once per fake, so getProvider and getFlashlightController return stable objects.
         */
        @NonNull
        private final Provider mProvider = new ProviderFake();
        @NonNull private final FlashlightController mFlashlightController = new FlashlightControllerFake();

        @Override
        public void share(@NonNull IContent content) {

        }

        @Override
        public void postSecureAction(@NonNull Runnable action, boolean unlockIfLocked) {

        }

        @Override
        public void postSecureAction(@NonNull Runnable action, boolean isMayOpenCorgi, boolean unlockIfLocked) {
            // Runs the action synchronously on the caller's thread and ignores both flags, so the
            // work still happens without a real ICorgi.
            action.run();
        }

        @Override
        public void postSecureOpenApp(@NonNull App app) {
            // Only logs; no app is started.
            Timber.i("Starting an app from a fake corgi: app="+app);
        }

        @Override
        public void postSecureOpenApp(@NonNull Intent appIntent, boolean unlockIfLocked) {
            Timber.i("Starting an app from a fake corgi: intent=%s toBubble]%b", appIntent.toString(), unlockIfLocked);
        }

        @Override
        public void postSecureOpenAppBrowser(@NonNull App.Browser app, @Nullable IContent content) {
            Timber.i("Starting n browser from a fake corgi: app="+app+" content="+content);
        }

        @Override
        public void postSecureUnlock() {

        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public boolean isUnlocking() {
            return false;
        }

        @Override
        public boolean isConfirmingUser() {
            return false;
        }

        @Override
        @NonNull
        public Provider getProvider() {
            return mProvider;
        }

        @Override
        @NonNull
        public FlashlightController getFlashlightController(){
            return mFlashlightController;
        }

        @Override
        public void openHotFeed(IContent hot) {

        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        @NonNull
        public Cfg getCfg() {
            // Returns the global Cfg, the same one that isConnectedToAtLeastOneStream reads.
            return Cfg.getInstance();
        }

        @Override
        public boolean isPowerSaveMode() {
            return false;
        }

        @Override
        public boolean isNotPowerSaveMode() {
            // Derived from isPowerSaveMode, so the two always return opposite values.
            return !isPowerSaveMode();
        }

        //------------------------------------------------------------------------------------------------
        // Corgi Provider
        //------------------------------------------------------------------------------------------------
        private static class ProviderFake implements Provider {

            @Override
            @Nullable
            public ILToastHost getLToastHost() {
                // Both hosts are null, so code using a fake Provider has to handle null.
                return null;
            }
            @Override
            @Nullable
            public ILDialogHost getLDialogHost() {
                return null;
            }
        }

        //------------------------------------------------------------------------------------------------
        // Flashlight Controller
        //------------------------------------------------------------------------------------------------
        private static class FlashlightControllerFake extends FlashlightController {

            @Override
            public void registerListener(@NonNull FlashlightController.Callback listener) {

            }

            @Override
            public void onStart(Object... validators) {
                // Answers any start request by calling stop() at once.
                stop();
            }

            @Override
            public void onStop(Object... validators) {

            }

            @Override
            public boolean isFake() {
                // Lets callers tell this fallback apart from a real controller.
                return true;
            }
        }

    }

    /**
     * Read side of the flag set by openHotFeed and setOpenHotFeed.
     */
    public boolean isOpenHotFeed() {
        return isOpenHotFeed;
    }

    public void setOpenHotFeed(boolean openHotFeed) {
        Timber.d("setOpenHotFeed %b", openHotFeed);
        this.isOpenHotFeed = openHotFeed;
    }

    public static IContent getHot(){
        // Returns null in every case, so callers must handle null.
        return null;
    }
}
