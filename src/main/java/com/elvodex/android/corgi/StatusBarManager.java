/*
 * Stands in front of the current status bar view. Every IStatusBar call is forwarded to the view
 * last passed to setStatusBar, which is held through a weak reference. When none is set or it has
 * been collected, calls go to the no-op StatusBarRetainer instead. Registered Callbacks hear when
 * the view is replaced and when show or hide is called through this manager; calls made on the
 * view directly bypass these notifications.
 */
package com.elvodex.android.corgi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.interfaces.ISubscriptable;
import com.elvodex.android.interfaces.IStatusBar;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StatusBarManager implements IStatusBar, ISubscriptable<StatusBarManager.Callback> {

    private static StatusBarManager sInstance;

    /**
     * The reference itself is never null; get() returns null when no view is set or the view was
     * garbage-collected.
     */
    private Reference<IStatusBar> mViewRef = new WeakReference<>(null);

    /**
     * A plain list, so registering a listener twice makes it fire twice, and unregister removes
     * only one entry. Listeners must not register or unregister from inside a callback, because
     * the for-each loops would throw ConcurrentModificationException.
     */
    private final List<Callback> mCallbacks  = new ArrayList<>();

    @NonNull
    public static StatusBarManager getInstance(){
        if (sInstance == null){
            sInstance = new StatusBarManager();
        }
        return sInstance;
    }

    private StatusBarManager(){}

    // @ISubscriptable -----------------------------------------------------------------------------
    @Override
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    private void notifyStatusBarChanged(@Nullable IStatusBar newStatusBar, @Nullable IStatusBar oldStatusBar){
        // Compares identity, so setting the same view again, or setting null when already empty,
        // notifies no one.
        if (newStatusBar != oldStatusBar){
            for (Callback c : mCallbacks){
                c.onStatusBarChangedListener(newStatusBar, oldStatusBar);
            }
        }
    }

    // Manage --------------------------------------------------------------------------------------
    public void setStatusBar(@Nullable IStatusBar view) {
        // Read before the reference is replaced, so listeners receive the previous view as
        // oldStatusBar.
        final IStatusBar oldSb = getStatusBar();

        mViewRef = new WeakReference<>(view);

        notifyStatusBarChanged(view, oldSb);
    }

    @Nullable
    public IStatusBar getStatusBar(){
        return mViewRef.get();

    }

    // @IStatusBar ---------------------------------------------------------------------------------

    @Override
    public void setImmersive(boolean isImmersive) {
        getSb().setImmersive(isImmersive);
    }

    @Override
    public void setClockShown(boolean isShown) {
        getSb().setClockShown(isShown);
    }

    @Override
    public void setMessageShown(boolean isShown) {
        getSb().setMessageShown(isShown);
    }

    @Override
    public void setBackgroundShown(boolean isShown) {
        getSb().setBackgroundShown(isShown);
    }

    @Override
    public void setMessageText(@Nullable CharSequence messageText) {
        getSb().setMessageText(messageText);
    }

    @Override
    public void show() {
        // Shows first, then notifies. When no view is set, listeners receive the empty retainer
        // rather than null.
        getSb().show();

        for (StatusBarManager.Callback cb : mCallbacks){
            cb.onStatusBarShow(getSb());
        }
    }

    @Override
    public void expand(boolean isSecure) {
        getSb().expand(isSecure);
    }

    @Override
    public void collapse(boolean isSecure) {
        getSb().collapse(isSecure);
    }

    @Override
    public boolean isExpanded() {
        return getSb().isExpanded();
    }

    @Override
    public void hide() {
        getSb().hide();

        // getSb is resolved for each listener, so if the view is collected during the loop, later
        // listeners receive the retainer.
        for (StatusBarManager.Callback cb : mCallbacks){
            cb.onStatusBarHide(getSb());
        }
    }

    @Override
    public void requestSharedNotificationsLocation(int y, int heightMax) {
        getSb().requestSharedNotificationsLocation(y, heightMax);
    }

    @Override
    public void collapseNotifications() {
        getSb().collapseNotifications();
    }

    // Private -------------------------------------------------------------------------------------
    @NonNull
    private IStatusBar getSb(){
        IStatusBar sb = getStatusBar();
        // Returns the retainer rather than null, so every forwarding method can call straight
        // through.
        return (sb != null) ? sb : mSbEmpty;
    }


    // Empty view ----------------------------------------------------------------------------------

    private final IStatusBar mSbEmpty = new StatusBarRetainer();

    /**
     * Does nothing and reports isExpanded as false, so calls made while no view is attached are
     * dropped rather than queued.
     */
    private static class StatusBarRetainer implements IStatusBar{

        @Override
        public void setImmersive(boolean isImmersive) {

        }

        @Override
        public void setClockShown(boolean isShown) {

        }

        @Override
        public void setMessageShown(boolean isShown) {

        }

        @Override
        public void setBackgroundShown(boolean isShown) {

        }

        @Override
        public void setMessageText(@Nullable CharSequence messageText) {

        }

        @Override
        public void show() {

        }

        @Override
        public void expand(boolean isSecure) {

        }

        @Override
        public void collapse(boolean isSecure) {

        }

        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public void hide() {

        }

        @Override
        public void requestSharedNotificationsLocation(int y, int heightMax) {

        }

        @Override
        public void collapseNotifications() {

        }
    }

    // ISubscription
    // ---------------------------------------------------------------------------------------------

    public interface Callback {
        /**
         * Called only when setStatusBar changes the identity of the held view.
         */
        void onStatusBarChangedListener(@Nullable IStatusBar newStatusBar, @Nullable IStatusBar oldStatusBar);
        void onStatusBarHide(@Nullable IStatusBar sb);
        void onStatusBarShow(@Nullable IStatusBar sb);
    }
}
