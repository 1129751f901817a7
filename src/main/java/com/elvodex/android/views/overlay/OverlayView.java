package com.elvodex.android.views.overlay;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.utils.PermissionUtils;

import timber.log.Timber;

/**
 * A view that lives in its own window, added straight to the WindowManager as a system overlay
 * (above other apps and, for the system type, above the keyguard). It owns the window's layout
 * params, its system UI flags and, on devices with a navigation bar, an optional cover window over
 * that bar. Inside an activity layout it behaves like a plain FrameLayout.
 */
public class OverlayView extends FrameLayout implements IRecyclable {

    /**
     * The window's params; built once by createLayoutParams and then changed in place, so the
     * window manager always gets the same object.
     */
    protected WindowManager.LayoutParams mLayoutParams;
    protected int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    protected int mHeigth = ViewGroup.LayoutParams.MATCH_PARENT;
    protected int mGravity = Gravity.CENTER;
    /**
     * When set, adding the overlay also adds a window over the navigation bar that swallows its
     * touches.
     */
    protected boolean mCreateCoverView;
    /**
     * Set by recycle(); the view must not be shown again after that.
     */
    protected boolean mRecycled;

    private boolean mAdded;
    private boolean mOpaque = true;
    private boolean mSystemStatusBarHidden;
    @Nullable
    private View mCoverView;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the layout as the children of this view.
     *
     * @return false when the layout could not be inflated.
     */
    public boolean inflateView(@LayoutRes int layoutId) {
        try {
            LayoutInflater.from(getContext()).inflate(layoutId, this, true);
            return true;
        } catch (InflateException e) {
            Timber.e(e, "inflateView failed");
            return false;
        }
    }

    /**
     * The window type of overlays: application overlay on API 26+, otherwise the system error
     * type (above the keyguard) for the system overlay option and the priority phone type for the
     * other.
     */
    @SuppressWarnings("deprecation")
    protected static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return Cfg.getInstance().isSystemOverlay() ?
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR :
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
    }

    /**
     * Builds the window params once: a full screen window laid out under the system bars, shown
     * over the keyguard, focusable so it gets the keys.
     */
    @SuppressWarnings("deprecation")
    @NonNull
    protected WindowManager.LayoutParams createLayoutParams() {
        if (mLayoutParams != null) {
            return mLayoutParams;
        }
        final int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | (mSystemStatusBarHidden ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0);
        mLayoutParams = new WindowManager.LayoutParams(
                mWidth, mHeigth,
                getOverlayWindowType(),
                flags,
                mOpaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = mGravity;
        mLayoutParams.setTitle(getClass().getSimpleName());
        return mLayoutParams;
    }

    /**
     * Hides the navigation bar (immersive) and lays the content out under the system bars; the
     * status bar is hidden too while hideSystemStatusBar is in effect.
     */
    protected void setWindowSystemUiVisibilityFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (mSystemStatusBarHidden) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        setSystemUiVisibility(flags);
    }

    /**
     * Applies the flags again: the system drops them when the user touches the bars or the screen
     * turns off.
     */
    protected void setWindowSystemUiVisibilityFlagsRefresh() {
        setSystemUiVisibility(0);
        setWindowSystemUiVisibilityFlags();
    }

    public void showSystemStatusBar() {
        setSystemStatusBarHidden(false);
    }

    public void hideSystemStatusBar() {
        setSystemStatusBarHidden(true);
    }

    private void setSystemStatusBarHidden(boolean hidden) {
        if (mSystemStatusBarHidden == hidden) {
            return;
        }
        mSystemStatusBarHidden = hidden;
        final WindowManager.LayoutParams lp = createLayoutParams();
        if (hidden) {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        updateOverlayLayout();
        setWindowSystemUiVisibilityFlags();
    }

    /**
     * An opaque window hides whatever is behind it; a translucent one lets it show through, as the
     * unlock fade needs.
     */
    public void setOpaque(boolean opaque) {
        if (mOpaque == opaque) {
            return;
        }
        mOpaque = opaque;
        createLayoutParams().format = opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        updateOverlayLayout();
    }

    public boolean isOpaque() {
        return mOpaque;
    }

    /**
     * Moves the window; x and y are offsets for the window's gravity.
     */
    public void setPosition(int x, int y) {
        final WindowManager.LayoutParams lp = createLayoutParams();
        lp.x = x;
        lp.y = y;
        updateOverlayLayout();
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeigth = height;
        final WindowManager.LayoutParams lp = createLayoutParams();
        lp.width = width;
        lp.height = height;
        updateOverlayLayout();
    }

    /**
     * Adds the overlay, asking for the overlay permission when it is missing.
     */
    public boolean addOverlayViewWithPermissionCheck() {
        return addOverlayViewWithPermissionCheck(true);
    }

    /**
     * Adds the overlay window if the app may draw overlays (or updates it when already added).
     *
     * @param requestPermission whether to open the permission screen when the permission is
     *                          missing.
     * @return true when the view is on the window manager.
     */
    public boolean addOverlayViewWithPermissionCheck(boolean requestPermission) {
        final Context context = getContext();
        if (!PermissionUtils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            Timber.w("addOverlayView: no permission to draw overlays, request[%b]", requestPermission);
            if (requestPermission) {
                // The application context is no activity, so the request goes to
                // PermissionActivity, which opens the overlay settings.
                final Context app = context.getApplicationContext() != null ?
                        context.getApplicationContext() : context;
                PermissionUtils.requestPermissions(app, Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
            return false;
        }
        return addOverlayView();
    }

    protected boolean addOverlayView() {
        if (mRecycled) {
            Timber.w("addOverlayView: the view is recycled");
            return false;
        }
        final WindowManager wm = getWindowManager();
        final WindowManager.LayoutParams lp = createLayoutParams();
        try {
            if (mAdded) {
                wm.updateViewLayout(this, lp);
            } else {
                wm.addView(this, lp);
                mAdded = true;
            }
        } catch (RuntimeException e) {
            // BadTokenException and SecurityException when the window type is not allowed.
            Timber.e(e, "addOverlayView failed");
            mAdded = false;
            return false;
        }
        setWindowSystemUiVisibilityFlags();
        if (mCreateCoverView) {
            addCoverView();
        }
        return true;
    }

    /**
     * Removes the overlay window (and the cover), if added.
     */
    public void removeOverlayView() {
        removeCoverView();
        if (mAdded) {
            mAdded = false;
            try {
                getWindowManager().removeViewImmediate(this);
            } catch (RuntimeException e) {
                Timber.e(e, "removeOverlayView failed");
            }
        }
    }

    /**
     * @return true while the view is not on the window manager.
     */
    public boolean isNotAttached() {
        return !mAdded;
    }

    /**
     * Hides the overlay.
     *
     * @param animate      fade out first.
     * @param keepAttached keep the window (invisible and letting touches through) for a short
     *                     hide that resumeOverlayView ends; otherwise the window is removed.
     */
    public void hideOverlayView(boolean animate, final boolean keepAttached) {
        if (!mAdded) {
            return;
        }
        animate().cancel();
        if (keepAttached) {
            final WindowManager.LayoutParams lp = createLayoutParams();
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            updateOverlayLayout();
        }
        if (animate) {
            animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                private boolean mCanceled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCanceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animate().setListener(null);
                    if (!mCanceled) {
                        finishHide(keepAttached);
                    }
                }
            });
        } else {
            finishHide(keepAttached);
        }
    }

    private void finishHide(boolean keepAttached) {
        if (keepAttached) {
            setVisibility(INVISIBLE);
        } else {
            removeOverlayView();
        }
    }

    /**
     * Shows the overlay again after hideOverlayView, adding the window back if it was removed.
     */
    public void resumeOverlayView(boolean animate) {
        animate().setListener(null);
        animate().cancel();
        setVisibility(VISIBLE);
        final WindowManager.LayoutParams lp = createLayoutParams();
        lp.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (mAdded) {
            updateOverlayLayout();
        } else if (!addOverlayViewWithPermissionCheck(false)) {
            return;
        }
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f);
        } else {
            setAlpha(1f);
        }
    }

    /**
     * Pushes changed params to the window manager, if the window is added.
     */
    protected void updateOverlayLayout() {
        if (mAdded) {
            try {
                getWindowManager().updateViewLayout(this, createLayoutParams());
            } catch (RuntimeException e) {
                Timber.e(e, "updateViewLayout failed");
            }
        }
    }

    @NonNull
    protected WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Result of an activity started for this view, passed on by the hosting activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void recycle() {
        animate().cancel();
        removeOverlayView();
        mRecycled = true;
    }

    // Cover ---------------------------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    private void addCoverView() {
        if (mCoverView != null) {
            return;
        }
        final int height = getSystemBarHeight(getResources(), "navigation_bar_height");
        if (height <= 0) {
            return;
        }
        final View cover = new View(getContext());
        cover.setBackgroundColor(Color.BLACK);
        // The cover only swallows the touches meant for the navigation bar.
        cover.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Laid out in screen coordinates, so the bottom edge is the screen's, under the bar.
        final WindowManager.LayoutParams lp = createBarLayoutParams(height, Gravity.BOTTOM, PixelFormat.OPAQUE);
        lp.setTitle(getClass().getSimpleName() + ":cover");
        try {
            getWindowManager().addView(cover, lp);
            mCoverView = cover;
        } catch (RuntimeException e) {
            Timber.e(e, "addCoverView failed");
        }
    }

    private void removeCoverView() {
        if (mCoverView != null) {
            try {
                getWindowManager().removeViewImmediate(mCoverView);
            } catch (RuntimeException e) {
                Timber.e(e, "removeCoverView failed");
            }
            mCoverView = null;
        }
    }

    /**
     * A full-width window of the given height over a system bar, laid out in screen coordinates:
     * it takes no focus and shows over the keyguard.
     */
    @SuppressWarnings("deprecation")
    @NonNull
    protected static WindowManager.LayoutParams createBarLayoutParams(int height, int gravity, int format) {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, height,
                getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                format);
        lp.gravity = gravity;
        return lp;
    }

    /**
     * Height of the named system bar dimension ("status_bar_height", "navigation_bar_height"), 0
     * when unknown.
     */
    protected static int getSystemBarHeight(@NonNull Resources res, @NonNull String name) {
        final int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
