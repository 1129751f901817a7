package com.elvodex.android.views.paging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.utils.tests.Check;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.views.security.SecurityView;

/**
 * This is the model that defines all the keyguard pages. It encapsulates the {@link View}
 * and the associated {@link Params}.
 */
public abstract class Page implements IRecyclable {
    /**
     * Base model for a pager page; subclasses supply params and reset behaviour.
     */
    @Nullable
    protected final Callback mCallback;
    @NonNull
    protected final SecurityView mSecurityView;
    @NonNull
    protected final Params mParams;
    @NonNull
    protected View mView;

    private boolean mFocused;

    /**
     * The amount of progress made when swiping left or right.
     */
    private float mScrollProgress;

    /**
     * Creates a new page instance.
     */
    public Page(@NonNull View view, @NonNull SecurityView sv, @Nullable Callback callback) {
        mView = view;
        mCallback = callback;
        mSecurityView = sv;
        // Called from the constructor, so an overriding onCreatePageParams runs before subclass
        // fields are set.
        mParams = onCreatePageParams();
    }

    //region Getters / Setters
    /**
     * Gets the view associated to the receiving page.
     */
    @NonNull
    public final View getView() {
        return mView;
    }

    /**
     * Gets the parameters of this page instance.
     */
    @NonNull
    public final Params getParams() {
        return mParams;
    }

    /**
     * Callback listener to anything interested handling this page event.
     *
     * @return The callback to be used.
     */
    @Nullable
    public final Callback getCallback() {
        return mCallback;
    }

    /**
     * Gets the amount of swipe progress made by the user, as last passed to {@link #onPageScrolled(float)}.
     *
     * @return The amount of progress made when swiping left or right.
     */
    public float getScrollProgress() {
        return mScrollProgress;
    }

    /**
     * Sets the focus of this page, notifying {@link #onPageFocusChanged(boolean)} when it changes.
     *
     * @param focused true if this page is now the focused page.
     */
    public void setFocused(boolean focused) {
        boolean focusedOld = mFocused;
        mFocused = focused;

        // Fires only on an actual change, so repeated calls with the same value stay silent.
        if (focused != focusedOld) {
            this.onPageFocusChanged(mFocused);
        }
    }

    /**
     * Determines if this page currently has focus.
     */
    public boolean isFocused() {
        return mFocused;
    }
    //endregion

    //region Virtuals

    /**
     * Called when this page becomes or stops being the current page.
     */
    public void onPageChanged(boolean current) {

    }

    /**
     * Called when the page is finished scrolling.
     */
    public void onScrollFinished() {

    }

    /**
     * Triggered when the viewpager has scrolled on this page.
     */
    public void onPageScrolled(float progress) {
        // Subclasses that override this must call super, or getScrollProgress and the focus check
        // in PagerHelper stop updating.
        mScrollProgress = progress;
    }

    /**
     * Called when the visible focus on this page has changed.
     */
    public void onPageFocusChanged(boolean hasFocus) {
        // Re-stores the value setFocused already set; an override without super leaves mFocused as
        // setFocused left it.
        mFocused = hasFocus;
    }

    /**
     * Called on the current page when the pager moves to a following page.
     */
    public void onPageNext() {

    }

    /**
     * Called on the current page when the pager moves to a preceding page.
     */
    public void onPagePrev() {

    }

    /**
     * Called when identification is requested. Pages that override unlock confirmation must implement this.
     *
     * @param callback the callback to report the identification result to.
     */
    public void onIdentifyRequested(@NonNull ICorgi.IdentifyCallback callback) {
        // Reaching this default means a page claims to override unlock confirmation without
        // handling it, so it always throws.
        Check.getInstance().isTrue(getParams().overridesUnlockConfirmation());
        throw new RuntimeException("You must implement this if you override unlock confirmation.");
    }

    /**
     * Called before the {@link com.elvodex.android.views.paging.Adapter} is going to destroy this page.
     */
    @Override
    public void recycle() {
        // Runs at most once per page: the view is cleared afterwards. The view must implement
        // IRecyclable or the cast fails.
        if (mView != null) {
            ((IRecyclable) mView).recycle();
            mView = null;
        }
    }
    //endregion

    //region Abstracts

    /**
     * Builders should override this and return the custom params for their page.
     */
    @NonNull
    public abstract Params onCreatePageParams();

    /**
     * Called when the page needs to be reset.
     */
    public abstract void reset(final boolean isFullWipe);
    //endregion

    /**
     * The customizable and modifier parameters for a specific page.
     */
    public static class Params {
        public boolean hasNotifications = false;
        public boolean hasClock = false;
        public boolean doesOverridesUnlockConfirmation = false;
        public boolean isHome = false;
        public boolean isOpaque = false;

        /**
         * The progress range of this page.
         */
        private int[] progressRange = new int[]{0, 1};

        public boolean hasClock() {
            return hasClock;
        }

        public boolean hasNotifications() {
            return hasNotifications;
        }

        public boolean overridesUnlockConfirmation() {
            return doesOverridesUnlockConfirmation;
        }

        public boolean isOpaque() {
            return isOpaque;
        }

        public boolean isHome() {
            return isHome;
        }

        /**
         * A page is shy when it shows notifications but is not opaque.
         */
        public boolean isShy() {
            return hasNotifications() && !isOpaque();
        }

        public int[] progressRange() {
            return progressRange;
        }
    }

    /**
     * Page callback listener.
     */
    public interface Callback {
        void onPerformPreUnlockAnimation(float deltaDraOffset);
    }
}
