/*
 * A vertical, centred LinearLayout that keeps a placeholder child (the `fake` view) as tall as the
 * notification stack of the current StatusBar and reports where that placeholder sits, so shared
 * notifications can be placed over it. Attaching to a window registers with StatusBarManager,
 * binds to its status bar and subscribes to that bar's StackAlgorithm. Each stack height change is
 * stored, updates an optional guide widget and resizes the placeholder. Touches on the placeholder
 * are shifted by the stack view's translation and handed to the notification panel. While that
 * panel consumes the gesture, every ancestor is told not to intercept.
 */
package com.elvodex.android.views.statusbar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.MathUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.interfaces.IStatusBar;
import com.elvodex.android.views.guide.GuidePresenter;
import com.elvodex.android.views.guide.GuideWidget;
import com.elvodex.android.views.statusbar.shade.NotificationPanel;
import com.elvodex.android.views.statusbar.stack.StackAlgorithm;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MirrorLayout extends LinearLayout implements
        ISubscriptable<MirrorLayout.Callback>,
        StackAlgorithm.Callback,
        StatusBarManager.Callback {
    /**
     * The view whose bounds are reported to StatusBarManager; it is also the one child that the
     * first child's layout listener never translates.
     */
    private View mFakeTopView;
    private View mFakeView;

    public interface Callback {
        void onVisibility(float progress);
    }

    /**
     * When true, the touch listener sits on the fake view itself; when false,
     * onInterceptTouchEvent hit-tests and forwards events to the listener instead.
     */
    private boolean isTouchFakeView = true;

    @Nullable
    private StatusBar mStatusBar;
    @NonNull
    private final StatusBarManager mStatusBarManager = StatusBarManager.getInstance();
    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>();
    @NonNull
    private final Runnable mFakeViewRequestLayout = new Runnable() {
        @Override
        public void run() {
            mFakeView.requestLayout();
        }
    };

    private int mStackItemsCount = 0;
    private GuideWidget mGuideWidget = null;
    /**
     * Set after the first attempt whether or not the widget was inflated, so the presenter is
     * asked only once per view instance.
     */
    private boolean mGuideInit = false;

    public MirrorLayout(Context context) {
        super(context);
        init();
    }

    public MirrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void initGuideWidgetIfNeeded() {
        if (!mGuideInit) {
            if (GuidePresenter.getInstance().showWidget()) {
                Timber.d("initGuideWidget show");
                mGuideWidget = (GuideWidget) ((ViewStub)findViewById(R.id.guide_widget_stub)).inflate();

                // The stack algorithm can only be reached through a bound status bar, so
                // visibility is applied now only if one is already bound; otherwise the next
                // height change applies it.
                if (mStatusBar != null) {
                    updateGuideVisibility(getStackAlgorithm());
                }
            } else {
                Timber.d("initGuideWidget not show");
            }
            mGuideInit = true;
        }
    }

    /**
     * Passing false removes the listener, but isTouchFakeView is unchanged, so
     * onInterceptTouchEvent keeps deferring to super and placeholder touches are simply not
     * forwarded.
     */
    public void setShowNotifications(final boolean show) {
        Timber.d("setShowNotifications[%b]", show);
        mFakeView.setOnTouchListener(show ? mFakeViewOnTouchListener : null);
    }

    public void collapseNotifications() {
        Timber.d("setShowNotifications");
        mStatusBarManager.collapseNotifications();
    }

    @Override
    public void registerListener(@NonNull final Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull final Callback listener) {
        mCallbacks.remove(listener);
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Find out fakeView
        mFakeView = findViewById(R.id.fake);
        // Every layout, sizing and touch path dereferences mFakeView, so inflation fails early
        // without it.
        if (mFakeView == null) {
            throw new RuntimeException("You must add a `fake` child with `R.id.fake`");
        }

        // Find out fakeTopView
        mFakeTopView = findViewById(R.id.fake_container);
        if (mFakeTopView == null) {
            mFakeTopView = mFakeView;
        }

        if (isTouchFakeView) {
            mFakeView.setOnTouchListener(mFakeViewOnTouchListener);
        }

        // If the first child is laid out above this layout's top, all other children except
        // mFakeTopView are pushed down by that overflow. For example, a top of -40 gives a
        // translationY of 40, and a top of 12 gives 0.
        getChildAt(0).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(@NonNull final View v,
                                       final int left,
                                       final int top,
                                       final int right,
                                       final int bottom,
                                       final int oldLeft,
                                       final int oldTop,
                                       final int oldRight,
                                       final int oldBottom) {
                final int offset = Math.max(-top, 0);

                final int length = MirrorLayout.this.getChildCount();

                for (int i = 0; i < length; ++i) {
                    final View child = MirrorLayout.this.getChildAt(i);
                    if (child != mFakeTopView) child.setTranslationY(offset);
                }
            }
        });
        // Reports the placeholder's top, relative to its own parent, and its height. For example,
        // a top of 100 and a bottom of 340 request a location at 100 with height 240.
        mFakeTopView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(@NonNull final View v,
                                       final int left,
                                       final int top,
                                       final int right,
                                       final int bottom,
                                       final int oldLeft,
                                       final int oldTop,
                                       final int oldRight,
                                       final int oldBottom) {
                final int height = bottom - top;
                mStatusBarManager.requestSharedNotificationsLocation(top, height);
            }
        });
    }

    @Override
    protected void onLayout(final boolean changed,
                            final int l,
                            final int t,
                            final int r,
                            final int b) {
        super.onLayout(changed, l, t, r, b);
        // The placeholder is resized only after a stack height has arrived, because -1 marks that
        // none is known yet.
        if (mFakeHeight != -1) refreshFakeView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mStatusBarManager.registerListener(this);

        final IStatusBar sb = mStatusBarManager.getStatusBar();
        // Binds the manager's current status bar and passes the one already held as the old value.
        onStatusBarChangedListener(sb, mStatusBar);
        initGuideWidgetIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mStatusBarManager.unregisterListener(this);
        // Passing null unsubscribes from the old stack algorithm and clears mStatusBar, so later
        // touches and animations become no-ops.
        onStatusBarChangedListener(null, mStatusBar);
    }

    @NonNull
    private StackAlgorithm getStackAlgorithm() {
        // Callers must check that mStatusBar is set first, since the chain below dereferences it.
        assert (mStatusBar != null);
        return mStatusBar.getShadePanel()
                .getNotificationPanel()
                .getNotificationStackView()
                .getAlgorithm();
    }

    @Override
    public void onStatusBarChangedListener(
            @Nullable final IStatusBar statusBar,
            @Nullable final IStatusBar old) {
        // The old subscription must be removed before mStatusBar is replaced, because
        // getStackAlgorithm reads mStatusBar.
        if (mStatusBar != null) {
            getStackAlgorithm().unregisterListener(this);
        }

        // Any non-null implementation other than StatusBar fails here with a ClassCastException.
        mStatusBar = (StatusBar) statusBar;

        if (mStatusBar != null) {
            final StackAlgorithm algorithm = getStackAlgorithm();
            algorithm.registerListener(this);
            // Update for the first time - previous value can be updated from old instance
            // Update here means: move fake view to required position
            onTotalHeightChanged(algorithm, algorithm.getStackHeight());
        }
    }

    @Override
    public void onStatusBarHide(@Nullable final IStatusBar statusBar) { }

    @Override
    public void onStatusBarShow(@Nullable final IStatusBar statusBar) { }

    private int mFakeHeight = -1; // < 0 mean not set yet.

    @Override
    public void onTotalHeightChanged(
            @NonNull final StackAlgorithm algorithm, final int heightTotal) {
        mFakeHeight = heightTotal;

        updateGuideVisibility(algorithm);

        refreshFakeView();
    }

    /**
     * The guide is shown only when the stack has no notifications. Its top margin starts at
     * content_padding and becomes a third of this layout's top when that is larger, or 0 when that
     * third rounds to 0. With padding 16: top 90 gives 30, top 30 gives 16, and top 2 gives 0.
     */
    private void updateGuideVisibility(@NonNull final StackAlgorithm algorithm) {
        if (mGuideWidget != null) {
            mStackItemsCount = algorithm.getNotificationsSize();
            Timber.d("updateGuideVisibility stackAlgorithm count=%d", mStackItemsCount);
            mGuideWidget.setVisibility(mStackItemsCount == 0 ? View.VISIBLE : View.GONE);
            if (mStackItemsCount == 0) {
                int marginTop = (int) getResources().getDimension(R.dimen.content_padding);
                int diff = getTop() / 3;
                if (diff > marginTop) {
                    marginTop = diff;
                } else if (diff == 0) {
                    marginTop = 0;
                }
                Timber.d("updateGuideVisibility stackAlgorithm show top[%d] topMargin[%d]", diff, marginTop);
                ViewUtils.setMarginTop(mGuideWidget, marginTop);

                // Track widget type
                GuidePresenter.Guide guide = GuidePresenter.getInstance().getGuide();
                // An analytics event is sent on every height change that finds the stack empty,
                // not just when the guide first appears.
                if (guide != null) {
                    AnalyticsManager.getInstance()
                            .trackGuideWidgetScreen(guide + "");
                } else {
                    Timber.w("Can not track guide is null");
                }
            }
        }
    }
    @Override
    public void onOverscroll(@NonNull final StackAlgorithm algorithm, final int dy) { }

    @Override
    public void onOverscrollEnd(@NonNull final StackAlgorithm algorithm) { }

    /**
     * The height is never below the view's minimum height; for example, a minimum of 48 and a
     * stack height of 0 give 48. Layout params are written only on a change, which keeps the
     * onLayout call from causing an endless relayout.
     */
    private void refreshFakeView() {
        final int heightMin = ViewUtils.Compat.getMinimumHeight(mFakeView);
        final int height = Math.max(heightMin, mFakeHeight);
        if (mFakeView.getLayoutParams().height != height) {
            mFakeView.getLayoutParams().height = height;
            mFakeView.post(mFakeViewRequestLayout);
        }
    }

    /**
     * Moves the shade up and fades the notification panel as progress falls toward 0. For example,
     * a layout height of 1500 and progress 0.4 give 1 - 0.4 = 0.6 and a shift of round(1500 * 0.6
     * / 1.5) = 600.
     */
    public void performUnlockPreAnimation(final float progress) {
        if (mStatusBar != null) {
            final float pin = 1.0f - progress;
            final float half = pin / 2.0f;
            final int layoutHeight = getHeight();
            final int heightActive = Math.round(layoutHeight * pin / 1.5f);

            final NotificationPanel.Sandbox sandbox = mStatusBar
                    .getShadePanel()
                    .getNotificationPanel()
                    .getPropertySandbox();

            // Alpha is 0 for progress up to about 0.23 and reaches 1 at progress 1; at 0.4 it is
            // 1.3 * 0.4 - 0.3 = 0.22.
            sandbox.setAlpha(Math.max(0.0f, 1.3f * progress - 0.3f));

            mStatusBar.getShadePanel().setTranslationY(-heightActive);

            final float heightFrom = mFakeView.getBottom() - mFakeView.getTop();
            final float heightTo   = getStackAlgorithm().getStackMinHeight();
            // The reported height is blended between the placeholder's current height and the
            // stack's minimum height using 1 - progress as the weight.
            final float height     = MathUtils.transition(heightFrom, heightTo, 1.0f - progress);

            final int y = mFakeTopView.getTop();
            mStatusBarManager.requestSharedNotificationsLocation(y, Math.round(height));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (isTouchFakeView) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Converts the event into placeholder coordinates by subtracting the placeholder's
            // position. It still returns false, so children go on receiving the gesture normally.
            if (ViewUtils.containsMotionEvent(mFakeView, ev)) {
                final MotionEvent fakeEvent = MotionEvent.obtain(
                        ev.getDownTime(),
                        ev.getEventTime(),
                        ev.getAction(),
                        ev.getX() - mFakeView.getX(),
                        ev.getY() - mFakeView.getY(),
                        ev.getMetaState()
                );
                mFakeViewOnTouchListener.onTouch(mFakeView, fakeEvent);
            }
            return false;
        }
    }

    /**
     * mIsAborted is decided on ACTION_DOWN and held for the rest of that gesture;
     * mIsInterceptDisallowed remembers the last state sent to the ancestors.
     */
    final OnTouchListener mFakeViewOnTouchListener = new OnTouchListener() {

        private boolean mIsAborted;
        private boolean mIsInterceptDisallowed;

        @Override
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean onTouch(final View v, MotionEvent event) {
            final boolean result;

            // Until a positive stack height is known, touches are ignored rather than forwarded to
            // the panel.
            if (mFakeHeight > 0) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The gesture is dropped when no status bar is bound, when the shade is
                        // not in shared mode, or when the shade is already expanded.
                        mIsAborted = mStatusBar == null
                                || !mStatusBar.getShadePanel().isShared()
                                /* only when we can open it */
                                || mStatusBar.getShadePanel().isExpanded();
                        break;
                }

                if (!mIsAborted) {
                    if (mStatusBar == null) {
                        // should not occur
                        mIsAborted = true;

                        // The panel that would take a cancel event went with the status bar, so
                        // the rest of this gesture is dropped.
                        return false;
                    }

                    final NotificationPanel np = mStatusBar.getShadePanel().getNotificationPanel();

                    // The offset lines up the coordinates with the translated stack content. It is
                    // undone afterwards so the caller's event keeps its original coordinates.
                    final float dy = np.getNotificationStackView().getTranslationY();
                    event.offsetLocation(0.0f, dy);
                    result = np.dispatchWireTouchEvent(event);
                    event.offsetLocation(0.0f, -dy);

                    // Ancestors are kept from intercepting only while the panel consumes the
                    // event, the stack has not aborted the motion, and the gesture is still in
                    // progress.
                    final boolean disallowIntercept =
                            result &&
                            !getStackAlgorithm().isMotionAborted() &&
                            event.getActionMasked() != MotionEvent.ACTION_CANCEL &&
                            event.getActionMasked() != MotionEvent.ACTION_UP;

                    // The parent chain is walked only on ACTION_DOWN or when the flag changes,
                    // starting at mFakeTopView's parent and ending at the root.
                    if (disallowIntercept != mIsInterceptDisallowed ||
                            event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mIsInterceptDisallowed = disallowIntercept;
                        ViewParent vp = mFakeTopView.getParent();
                        do {
                            vp.requestDisallowInterceptTouchEvent(mIsInterceptDisallowed);
                            vp = vp.getParent();
                        } while (vp != null);
                    }
                } else {
                    result = false;
                }
            } else {
                // don't perform any action, still trying to calculate heights.
                result = false;
            }

            return result;
        }
    };
}
