/*
 * Turns vertical swipes on an unlock screen into animated unlock progress, and horizontal page
 * scrolling into slide, fade and scale effects on the title and the optional hot pager. Every
 * touch goes to a GestureDetector, which forwards single and double taps to a listener, and to
 * SwipeUnlockHelper, which tracks drags, projects flings with a Scroller and runs ObjectAnimators.
 * The helper reports progress through SwipeUnlockCallback, which feeds performUnlockPreAnimation
 * and performUnlockAnimation on the child views. The vertical and horizontal effects write
 * separate factors into shared MultiplyProperty objects, so both apply at once. onFinishInflate
 * must run before any touch or scroll call, because it builds the helper and the properties.
 */
package com.elvodex.android.views.corgi.kg;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.listeners.OnDoubleClickListener;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.notifications.NotificationsSender;
import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.IntentHelper;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.activities.UnlockActivity;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.IScrollAnimation;
import com.elvodex.android.interfaces.corgi.IUnlockAnimation;
import com.elvodex.android.views.ActionViewGroup;
import com.elvodex.android.views.HotViewPager;
import com.elvodex.android.views.security.SecurityView;
import com.elvodex.android.views.statusbar.MirrorLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import timber.log.Timber;

public class KeyguardView extends FrameLayout implements IScrollAnimation, IUnlockAnimation, OnDoubleClickListener, IRecyclable {
    private static final Rect mTempRect = new Rect();
    /**
     * Slot indexes into each MultiplyProperty. The unlock pre-animation writes slot 0 and page
     * scrolling writes slot 1, and the view receives the product of the two.
     */
    private static final int PROPERTY_VERTICAL = 0;
    private static final int PROPERTY_HORIZONTAL = 1;
    private MirrorLayout mMirrorLayout;
    private SecurityView mSecurityView;
    private HotViewPager mHotContainer;
    private ActionViewGroup mActionContainer;
    private View mTitleView;
    private View mTouchView;
    /**
     * Receives pre-unlock progress through its callback. recycle clears it.
     */
    private KeyguardPage mPage;
    /**
     * Single, double and long clicks are forwarded here. A double click is dropped when the last
     * swipe gesture ended horizontal or was canceled.
     */
    private OnDoubleClickListener mClickListener;
    //////////////////////////////////////////////////
    ////////////////// HINT //////////////////////////
    //////////////////////////////////////////////////
    private View mHintNews = null;
    private View mHintUnlock = null;
    /**
     * Ensures the stubs are inflated or removed only once. A ViewStub detaches itself when
     * inflated, so a second lookup by its id would find nothing.
     */
    private boolean mHintsInit = false;
    /**
     * Read from an integer resource and passed to postDelayed, so the value is in milliseconds.
     */
    private long mHintsShowDuration;
    /**
     * Auto-hides the hints. hideHints removes this same instance, so a manual hide cancels the
     * pending one.
     */
    private final Runnable mHintsHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideHints();
        }
    };


    /**
     * Created on the first intercepted event while the view is visible.
     */
    private GestureDetector mGestureDetector;

    /**
     * When false, onInterceptTouchEvent never asks the swipe helper and so never steals the
     * gesture from children.
     */
    private boolean isInterceptTouch = true;

    /**
     * Title alpha and scale combine the vertical unlock factor with the horizontal scroll factor.
     */
    private MultiplyProperty mTitleViewAlpha;
    private MultiplyProperty mTitleViewScaleX;
    private MultiplyProperty mTitleViewScaleY;
    /**
     * These exist only when the hot pager was inflated in onFinishInflate. Every use sits behind a
     * null check of mHotContainer.
     */
    private MultiplyProperty mHotViewAlpha;
    private MultiplyProperty mHotViewScaleX;
    private MultiplyProperty mHotViewScaleY;
    /**
     * Built in onFinishInflate. The touch handlers, reset and onIdentifyRequested all dereference
     * it.
     */
    private SwipeUnlockHelper mHelper;

    public KeyguardView(Context context) {
        super(context);
    }

    public KeyguardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPage(@NonNull KeyguardPage page) {
        mPage = page;
    }

    /**
     * Must be set before performUnlockAnimation, reset or onIdentifyRequested run, since each of
     * them calls into it.
     */
    public void setSecurityView(@NonNull SecurityView view) {
        mSecurityView = view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.title);
        // The same child is held both as a plain View for the property animations and as a
        // MirrorLayout for notification and pre-unlock calls.
        mMirrorLayout = (MirrorLayout)findViewById(R.id.title);
        mActionContainer = (ActionViewGroup) findViewById(R.id.actions);
        // A non-zero style plus the "ui_feed_hot_widget_enabled" flag selects the hot pager.
        // Otherwise mHotContainer stays null and all hot-view effects are skipped.
        int style = Cfg.getInstance().getFeedStyle();

        Timber.d("onFinishInflate style[%s]", style);

        if (style != 0 &&
                Cfg.getInstance().getBoolean("ui_feed_hot_widget_enabled")) {
            Timber.d("onFinishInflate FEED_STYLE_VERTICAL");
            mHotContainer = (HotViewPager)((ViewStub)findViewById(R.id.hot_stub)).inflate();
            mHotViewAlpha = new MultiplyProperty(mHotContainer, "setAlpha", 1f);
            mHotViewScaleX = new MultiplyProperty(mHotContainer, "setScaleX", 1f);
            mHotViewScaleY = new MultiplyProperty(mHotContainer, "setScaleY", 1f);
            // Starts hidden. It becomes visible in onProgress once its adapter has items, or when
            // hideHints runs.
            mHotContainer.setVisibility(View.GONE);
        } else {
            Timber.d("onFinishInflate FEED_STYLE_MAGAZINE");
            mHotContainer = null;
        }

        mTitleViewAlpha = new MultiplyProperty(mTitleView, "setAlpha", 1f);
        mTitleViewScaleX = new MultiplyProperty(mTitleView, "setScaleX", 1f);
        mTitleViewScaleY = new MultiplyProperty(mTitleView, "setScaleY", 1f);

        // An inner-class instance, so the helper's callbacks can reach this view's children and
        // animation methods.
        SwipeUnlockHelper.Callback callback = new SwipeUnlockCallback();
        mHelper = new SwipeUnlockHelper(this, callback);

        // Applies the starting horizontal state. At progress 0, psin is 0, so scale is 0.95 and
        // alpha is max(0, -3) = 0, which leaves the title hidden and slightly shrunk.
        onPageScrolled(0f);

        initTestButton();
        Timber.d("onFinishInflate size[%dx%d]", getWidth(), getHeight());
    }

    /**
     * Adds a debug-build button whose action depends on TEST_BUTTON_TYPE: crash, open the unlock
     * activity, or toggle a test notification. The value "none" adds nothing.
     */
    private void initTestButton() {
        final String TEST_BUTTON_TYPE = "NONE";
        Timber.d("init test button %s", TEST_BUTTON_TYPE);
        if (Binfo.isDebug() && !TEST_BUTTON_TYPE.equalsIgnoreCase("none")) {
            Button kgTestButton = new Button(getContext());
            kgTestButton.setId(R.id.kg_test_button);
            kgTestButton.setText(TEST_BUTTON_TYPE);
            kgTestButton.setOnClickListener(new OnClickListener() {
                // Fields of the anonymous listener, so the notification toggle keeps its state
                // between clicks.
                View nullObj = null;
                int notifyId = 0;
                PendingIntent pendingIntent = null;
                @Override
                public void onClick(View v) {
                    if (Binfo.isDebug()) {
                        if (TEST_BUTTON_TYPE.equalsIgnoreCase("crash")) {
                            Timber.d("Crash the app test button");
                            throw new RuntimeException("Some random crash:" + new Random().nextDouble());
                        }
                        if (TEST_BUTTON_TYPE.equalsIgnoreCase("activity")) {
                            IntentHelper.open(new Intent(getContext(), UnlockActivity.class), getContext());
                        } else if (TEST_BUTTON_TYPE.equalsIgnoreCase("notify")) {
                            Timber.d("Notify test button. %d", notifyId);
                            // Alternates between two actions. One click cancels the pending
                            // intent, and the next click posts a fresh notification and increments
                            // the counter.
                            if (pendingIntent != null) {
                                pendingIntent.cancel();
                                pendingIntent = null;
                            } else {
                                Intent i = new Intent(getContext(), UnlockActivity.class);
                                i.putExtra("guide_overlay:message", "Test Notification" + notifyId);
                                // FLAG_CANCEL_CURRENT replaces any earlier intent with request
                                // code 23, so the extra carries the current counter value.
                                pendingIntent = PendingIntent.getActivity(getContext(), 23, i, PendingIntent.FLAG_CANCEL_CURRENT);
                                new NotificationsSender(getContext()).sendNotification(23, "Test notification", R.drawable.ic_all_chanels_white_24dp, pendingIntent);
                                notifyId++;
                            }
                        }
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(kgTestButton, params);
            ViewUtils.setPaddingInDp(kgTestButton, 16);
            ViewUtils.setMargin(kgTestButton, 32);
        }
    }

    /**
     * Called on each tap but acts only once. It either inflates both hint stubs and fills in the
     * news text, or removes the stubs so they can never appear.
     */
    protected void initHintsIfNeeded() {
        if (!mHintsInit) {
            if (Cfg.getInstance().getBoolean("internal_hint_unlock")) {
                mHintUnlock = ((ViewStub) findViewById(R.id.hint_unlock_stub)).inflate();
                mHintNews = ((ViewStub) findViewById(R.id.hint_open_feed_stub)).inflate();
                mHintsShowDuration = getResources().getInteger(R.integer.hints_showing_duration);
                refreshHint();
            } else {
                // The flag is off, so the unused stubs are dropped from the layout.
                removeView(findViewById(R.id.hint_unlock_stub));
                removeView(findViewById(R.id.hint_open_feed_stub));
            }
            mHintsInit = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Works only while visible. Every event first goes to the gesture detector and to mTouchView,
     * so taps are seen even when a child consumes the stream. The return value is the helper's
     * decision to take over the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev)
    {
        boolean result = false;
        if(getVisibility() == VISIBLE) {
            Timber.d("onInterceptTouchEvent ev=[%s]", ev);
            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(getContext(), new GestureListener());
                // Long press is disabled, so resting a finger before a swipe is not reported as a
                // long press.
                mGestureDetector.setIsLongpressEnabled(false);
            }
            mGestureDetector.onTouchEvent(ev);
            if (mTouchView != null) {
                mTouchView.onTouchEvent(ev);
            }
            if (isInterceptTouch) {
                result = mHelper.onInterceptTouchEvent(ev);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (mTouchView != null) {
            mTouchView.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        Timber.d("onTouchEvent ev=[%s]", event);
        return mHelper.onTouchEvent(event);
    }

    public void setInterceptTouch(boolean isInteceptTouch) {
    }

    /**
     * Holds a single view, so a second call replaces the first. That view receives a copy of every
     * event this view sees.
     */
    public void addTouchView(View v) {
        mTouchView = v;
    }

    /**
     * On a down event, records in the Presenter whether the touch landed inside the hot pager.
     */
    private void checkTouchEventHotView(MotionEvent event) {
        if (mHotContainer != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean result = ViewUtils.containsMotionEvent(mHotContainer, event);
                Timber.d("checkTouchEventHotView openHotFeed %b", result);
                Presenter.getInstance().setOpenHotFeed(result);
            }
        }
    }

    /**
     * Horizontal page progress, clamped to 0..1. At 0.5, psin = sin(π/4) ≈ 0.707, scale ≈ 0.985
     * and alpha = max(0, 2.83 - 3) = 0. Alpha rises only once psin exceeds 0.75, which is progress
     * above about 0.54, and reaches 1 at progress 1.
     */
    public void onPageScrolled(float progress) {
        progress = Math.max(0f, Math.min(progress, 1f));
        final float psin = (float)Math.sin(Math.PI / 2f * progress);
        float pscale = 0.95f + (psin / 20);
        float palpha = Math.max(0, 4f * psin - 3f);
        float translation = 0f;
        final int width = getWidth();
        // Before layout the width is 0, so translation stays 0 rather than using a meaningless
        // size.
        if (width > 10) {
            // For example, a width of 1080 at progress 0.25 gives 810 px, so the view slides in as
            // progress rises.
            translation = (width * (1f - progress));
        }
        Timber.d("KeyguardView onPageScrolled progress[%f] translation[%f]", progress, translation);
        mActionContainer.performScrollAnimation(progress);
        mTitleViewAlpha.set(PROPERTY_HORIZONTAL, palpha);
        mTitleViewScaleX.set(PROPERTY_HORIZONTAL, pscale);
        mTitleViewScaleY.set(PROPERTY_HORIZONTAL, pscale);
        if (mHotContainer != null) {
            // While the unlock hint is visible, the hot pager's scroll alpha is forced to 0 so it
            // does not cover the hint.
            if (isNotShowingUnlockHint()) {
                mHotViewAlpha.set(PROPERTY_HORIZONTAL, palpha);
            } else {
                mHotViewAlpha.set(PROPERTY_HORIZONTAL, 0f);
            }
            mHotViewScaleX.set(PROPERTY_HORIZONTAL, pscale);
            mHotViewScaleY.set(PROPERTY_HORIZONTAL, pscale);
            // In RTL layouts the offset is negated, so the view enters from the opposite side.
            final boolean isRTL = (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL);
            if (isRTL) {
                translation = -translation;
            }
            // Translation is applied only when the hot pager exists. Without it, the whole view is
            // never moved horizontally.
            setTranslationX(translation);
        }
    }

    public void onPageChanged(boolean im) {
        Timber.d("onPageChanged im=%b", im);
        // When the flag is true, this refreshes the hot pager contents and the hint text.
        if (im) {
            refresh();
        }
    }

    public void onPageFocusChanged(boolean hasFocus) {
    }

    /**
     * Puts the security view into dependent mode and wraps the caller's callback, so a failed
     * identification also animates back to locked. Only then does it start the unlock animation.
     */
    public void onIdentifyRequested(@NonNull final ICorgi.IdentifyCallback callback) {
        mSecurityView.setIndependent(false);
        mSecurityView.setCallback(new ICorgi.IdentifyCallback() {
            @Override
            public void onIdentityConfirmed() {
                callback.onIdentityConfirmed();
            }

            @Override
            public void onIdentityDisconfirmed() {
                callback.onIdentityDisconfirmed();
                // The helper plays this only when it is currently unlocked, because
                // startUnlockOrCancelAnimation ignores a request that matches mUnlocked.
                mHelper.startCancelAnimation();
            }

            @Override
            public boolean isUnlock() {
                return callback.isUnlock();
            }
        });
        mHelper.startUnlockAnimation();
    }

    /**
     * Clears the helper's swipe state. Unless cloak is set, it also snaps the visuals to locked:
     * unlock progress 0 hides the security view, and pre-animation 1 shows the title at full size.
     */
    public void reset(boolean cloak) {
        mHelper.resetState();
        if (!cloak) {
            performUnlockPostAnimation(0f);
            performUnlockAnimation(0f);
            performUnlockPreAnimation(1f);
        }
    }

    /**
     * Here 1 is the locked resting state and 0 is fully swiped, because onProgress passes 1 minus
     * the swipe progress. At 0.5 with a height of 2000: phalf = 0.25, so the offset is 500, title
     * translation is about -41.7 px, scale is 0.875 and alpha is max(0, 0) = 0.
     */
    @Override
    public void performUnlockPreAnimation(float progress) {
        Timber.d("KeyguardView anim_pre[%f]", progress);
        progress = Math.max(0f, Math.min(progress, 1f));
        float pprev = 1f - progress;
        float phalf = pprev / 2f;
        int height = 0;
        // Skips the offset until the view has a real height.
        if (getHeight() > 10) {
            height = Math.round(getHeight() * phalf);
        }
        mActionContainer.performUnlockPreAnimation(progress);
        float pscale = 0.75f + (progress / 4);
        mTitleView.setTranslationY(-height / 12f);
        // Writes only the vertical factor. The title's final alpha is this value times the
        // horizontal factor.
        mTitleViewAlpha.set(PROPERTY_VERTICAL, Math.max(0, 2f * progress - 1f));
        mTitleViewScaleX.set(PROPERTY_VERTICAL, pscale);
        mTitleViewScaleY.set(PROPERTY_VERTICAL, pscale);

        mMirrorLayout.performUnlockPreAnimation(progress);
        if (mHotContainer != null) {
            if (isNotShowingUnlockHint()) {
                // Sets alpha directly, bypassing the MultiplyProperty. It is visible only above
                // progress 0.8, and the next mHotViewAlpha.set overwrites it with the product.
                mHotContainer.setAlpha(Math.max(0, 5f * progress - 4f));
            }
        }

        if (mPage != null) {
            if (mPage.getCallback() != null) {
                mPage.getCallback().onPerformPreUnlockAnimation(progress);
            }
        }
    }

    /**
     * True when no unlock hint was inflated, or when it is not currently visible.
     */
    private boolean isNotShowingUnlockHint() {
        return mHintUnlock == null || mHintUnlock.getVisibility() != VISIBLE;
    }

    @Override
    public void performUnlockAnimation(float progress) {

        progress =  Math.max(0f, Math.min(progress, 1f));
        Timber.d("KeyguardView anim_un=[%f]", progress);
        mSecurityView.setAlpha(progress);
        mSecurityView.performUnlockAnimation(progress);
        mActionContainer.performUnlockAnimation(progress);
    }

    @Override
    public void performUnlockPostAnimation(float progress) {

    }

    @Override
    public void performScrollAnimation(float progress) {

    }

    @Override
    public void recycle() {
        mPage = null;
        mClickListener = null;
    }

    /**
     * Shows both hints in place of the hot pager and schedules their auto-hide. This relies on
     * mHintNews being non-null whenever mHintUnlock is, since the two are inflated together.
     */
    private void showHints() {
        Timber.d("showHints");
        if (mHintUnlock != null) {
            mHintUnlock.setVisibility(VISIBLE);
            mHintNews.setVisibility(VISIBLE);
            if (mHotContainer != null) {
                mHotContainer.setVisibility(GONE);
            }
            mHintUnlock.postDelayed(mHintsHideRunnable, mHintsShowDuration);
        }
    }

    /**
     * Restores the hot pager at full alpha and removes the pending auto-hide, so a quick hide and
     * re-show does not end the new showing early.
     */
    private void hideHints() {
        Timber.d("hideHints duration %d", mHintsShowDuration);
        if (mHintUnlock != null) {
            mHintUnlock.setVisibility(GONE);
            mHintNews.setVisibility(GONE);
            if (mHotContainer != null) {
                mHotContainer.setVisibility(View.VISIBLE);
                mHotContainer.setAlpha(1f);
            }
            mHintUnlock.removeCallbacks(mHintsHideRunnable);
        }
    }

    public void refresh() {
        if (mHotContainer != null) {
            mHotContainer.refresh();
        }
        refreshHint();
    }

    /**
     * The new-feed count is capped at 3, so a count of 7 shows 3. The capped number fills the
     * format string, and the icon is rotated to 270 degrees.
     */
    private void refreshHint() {
        if (mHintNews != null) {
            final int num = Math.min(3, (int) StreamManager.getInstance().getNewFeedCount());
            ((TextView)mHintNews.
                    findViewById(R.id.hint)).setText(String.format((String) getResources().getText(R.string.hint_open_feed), num));
            mHintNews.findViewById(R.id.icon).setRotation(270f);
        }
    }

    /**
     * Sets one float property of a View through reflection, keeping two factors and always
     * applying their product. For example, a vertical factor of 0.5 and a horizontal factor of 0.8
     * call setAlpha(0.4).
     */
    private static class MultiplyProperty {

        @NonNull
        private final View mView;
        @NonNull
        private final float[] mValues;
        @NonNull
        private final Method mMethod;

        public MultiplyProperty(@NonNull View view, @NonNull String methodName, float initialValue) {
            // Fixed at two slots, matching PROPERTY_VERTICAL and PROPERTY_HORIZONTAL.
            this(view, methodName, initialValue, 2);
        }

        private MultiplyProperty(@NonNull View view, @NonNull String methodName, float initialValue, int count) {
            mView = view;
            mValues = new float[count];
            Arrays.fill(mValues, initialValue);
            try {
                // Looks up a method that View itself declares with a single float parameter. An
                // unknown name fails at construction with IllegalArgumentException.
                mMethod = View.class.getDeclaredMethod(methodName, float.class);
                mMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public void set(int index, float value) {
            mValues[index] = value;
            // Uses only slots 0 and 1, so the array size must stay 2.
            final float product = mValues[0] * mValues[1];
            try {
                mMethod.invoke(mView, product);
            } catch (Exception e) {
                // Any reflective failure is rethrown unchecked.
                throw new RuntimeException();
            }
        }

    }

    /**
     * A swipe state machine in which mProgress runs from 0 (locked) to 1 (unlocked). A down event
     * records the origin, the baseline and the corner. A mostly vertical move beyond twice the
     * touch slop starts a drag, and progress follows the finger. On up or cancel, a projected
     * fling decides the outcome, and the animator-driven Property fields below report frames
     * through notifyProgress and notifyComplete.
     */
    private static class SwipeUnlockHelper {

        /**
         * Quintic ease-out, (t-1)^5 + 1. At t = 0.5 it returns 1 - 0.03125 = 0.96875, so most of
         * the motion happens early.
         */
        private static final Interpolator sInterpolator = new Interpolator() {

            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }

        };

        private float mDownX, mDownY;
        /**
         * The progress point from which getUnlockProgress starts counting. A value of 2 means no
         * threshold, so the result is 0. It becomes 0.5 once an unlock is committed or animated,
         * or the current progress when an unlocking fling begins.
         */
        private float mProgressUnlock = 2f;
        /**
         * Progress at the last down event. It is added to the drag distance, so a new drag
         * continues from where the previous one left off.
         */
        private float mProgressPast;
        private VelocityTracker mVelocityTracker;
        private Scroller mScroller;
        /**
         * Set on down. 2 selects the dialer, 4 selects the camera, and any other value plain
         * unlocks, as mapped in notifyComplete.
         */
        private int mActiveCorner;
        private Animator mAnimator;
        private boolean mIsBeingDragged;
        private boolean mIsUnableToDrag;
        /**
         * Read by KeyguardView.onDoubleClick. It is true after a gesture that turned horizontal or
         * was canceled.
         */
        public boolean mWasCanceled = false;
        private float mProgress;
        /**
         * mUnlocked is the committed outcome of the last completion. mUnlocking is the target of
         * the motion currently in progress.
         */
        private boolean mUnlocked;
        private boolean mUnlocking;
        private final float mDensity;
        private final int mTouchSlop;
        private final long mAnimDurationLong;
        private final long mAnimDurationMedium;
        @NonNull
        private final View mView;
        @NonNull
        private final Callback mCallback;

        public SwipeUnlockHelper(@NonNull View view, @NonNull Callback callback) {
            final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
            mTouchSlop = vc.getScaledTouchSlop();
            mScroller = new Scroller(view.getContext(), sInterpolator);
            // Doubling the friction makes flings travel a shorter distance.
            mScroller.setFriction(ViewConfiguration.getScrollFriction() * 2f);
            mDensity = view.getResources().getDisplayMetrics().density;
            mAnimDurationLong = view.getResources().getInteger(android.R.integer.config_longAnimTime);
            mAnimDurationMedium = view.getResources().getInteger(android.R.integer.config_mediumAnimTime);
            mView = view;
            mCallback = callback;
            mProgressUnlock = 2f;
        }

        private void notifyActiveCornerChange(int activeCorner) {
            mCallback.onActiveCornerChange(activeCorner);

        }

        private void notifyProgress(float progress) {
            Callback mCallback = this.mCallback;
            mProgress = progress;
            mCallback.onProgress(progress, this.mUnlocking);
        }

        /**
         * Commits mUnlocking as the outcome. An unlock posts the Presenter action for the active
         * corner and sets the threshold to 0.5. Otherwise the corner resets to 0 and the threshold
         * to 2. The final progress is then reported.
         */
        private void notifyComplete(float progress) {
            mUnlocked = this.mUnlocking;
            if (mUnlocked) {
                //Unlock device
                mProgressUnlock = 0.5f;
                switch (mActiveCorner) {
                    default:
                        Presenter.getInstance().postSecureUnlock();
                        break;
                    case 2:
                        Presenter.getInstance().postSecureOpenApp(ICorgi.App.DIALER);
                        break;
                    case 4:
                        Presenter.getInstance().postSecureOpenApp(ICorgi.App.CAMERA);
                        break;
                }
            } else {
                notifyActiveCornerChange(0);
                mProgressUnlock = 2.0f;
            }
            Callback mCallback = this.mCallback;
            mProgress = progress;
            mCallback.onComplete(progress, this.mUnlocked);
        }


        /**
         * Returns the fields to the locked, idle state without notifying the callback. The caller
         * must refresh the visuals itself, as reset does.
         */
        public void resetState() {
            mProgress = 0f;
            mProgressUnlock = 2f;
            mUnlocked = false;
            mUnlocking = false;
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
        }

        /**
         * With a slop of 24, a drag needs |dy| > 48 and |dx| < |dy|/2. So dy = 60 with dx = 20
         * starts a drag, while dy = 30 with dx = 30 exceeds the slop sideways and marks the
         * gesture as horizontal.
         */
        private void checkIfDragSucced(@NonNull MotionEvent event) {
            float dx = event.getRawX() - mDownX;
            float dy = event.getRawY() - mDownY;
            boolean shouldDrag = (Math.abs(dy) > mTouchSlop * 2 && Math.abs(dx) < Math.abs(dy) / 2f);
            if (shouldDrag) {
                mIsBeingDragged = true;
                mUnlocking = false;
                notifyActiveCornerChange(mActiveCorner);
                requestParentDisallowInterceptTouchEvent(true);
            } else if (Math.abs(dx) > mTouchSlop) {
                mIsUnableToDrag = true;
            }
        }


        /**
         * Returns true to take the gesture from children once a vertical drag begins. Up and
         * cancel reset the per-gesture flags, after capturing mWasCanceled from the horizontal
         * flag.
         */
        public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
            boolean result = true;
            final int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP)) {
                mWasCanceled = mIsUnableToDrag;
                mIsBeingDragged = false;
                mIsUnableToDrag = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                result = false;
            } else if (action != MotionEvent.ACTION_DOWN) {
                // Once the gesture is classified either way, later events are answered without
                // rechecking.
                if (mIsBeingDragged) {
                    result = true;
                } else if (mIsUnableToDrag) {
                    result = false;
                } else {
                    switch (action) {
                        case MotionEvent.ACTION_MOVE: {
                            if (mVelocityTracker != null) {
                                mVelocityTracker.addMovement(event);
                            }
                            checkIfDragSucced(event);
                            break;
                        }
                    }
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(event);
                    result = mIsBeingDragged;
                }
            } else {
                // Records the baseline and origin. The result is normally false, so children still
                // receive the down event.
                mProgressPast = mProgress;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                prepareActiveCorner();
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);
                result = mIsBeingDragged;
            }
            return result;
        }

        /**
         * Every event first rechecks the drag criteria. An up during a drag flings. An up after a
         * tap that never turned horizontal either animates back to locked when unlocked, or plays
         * the pulse, which also triggers onTap.
         */
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            boolean result = true;
            checkIfDragSucced(event);
            final int action = event.getActionMasked();

            switch (action) {
                default: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (mVelocityTracker != null) {
                        if (mIsBeingDragged) {
                            mVelocityTracker.addMovement(event);
                            // A cancel forces the fling's outcome to locked.
                            finishFling(event, action == MotionEvent.ACTION_CANCEL);
                        } else if (action == MotionEvent.ACTION_UP && !mIsUnableToDrag) {
                            if (mUnlocked) {
                                startCancelAnimation();
                            } else {
                                notifyActiveCornerChange(mActiveCorner);
                                startPulseAnimation();
                            }
                        }
                        // Records whether the gesture ended horizontal or canceled, for the
                        // double-click check.
                        mWasCanceled = mIsUnableToDrag || action == MotionEvent.ACTION_CANCEL;
                        mIsBeingDragged = false;
                        mIsUnableToDrag = false;
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    mVelocityTracker.addMovement(event);
                    if (!mIsBeingDragged) {
                        float dx = event.getRawX() - mDownX;
                        float dy = event.getRawY() - mDownY;
                        if (Math.abs(dy) > mTouchSlop * 2 && Math.abs(dx) < Math.abs(dy) / 2f) {
                            // Stops any running fling or animation, so the finger takes control
                            // from the current progress.
                            mScroller.abortAnimation();
                            if (mAnimator != null) {
                                mAnimator.cancel();
                            }
                            mIsBeingDragged = true;
                            mUnlocking = false;
                            notifyActiveCornerChange(mActiveCorner);
                            requestParentDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mIsBeingDragged) {
                        // With a height of 2000, a down at y 1500, a baseline of 0 and the finger
                        // now at y 1000, progress is 0.25.
                        float progress = calculateProgress(event.getRawY());
                        notifyProgress(progress);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    mProgressPast = mProgress;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(event);
                    prepareActiveCorner();
                    return result;
                }
            }
            // Returns true only while dragging, so a non-drag gesture is not claimed.
            result = mIsBeingDragged;
            return result;
        }

        private void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Acts only while locked and idle. The trigger radius is a quarter of the shorter side.
         * For 1080x1920 that is 270, so a down at (100, 1800) is about 156 from the bottom-left
         * corner and selects 2 in LTR or 4 in RTL. Touches outside both radii select 1.
         */
        private void prepareActiveCorner() {
            if (!mUnlocked && !mIsBeingDragged) {
                final int width = mView.getWidth();
                final int height = mView.getHeight();
                float trigger = Math.min(width, height) / 4F;
                if (Math.hypot(mDownX, mDownY - height) <= trigger) {
                    mActiveCorner = (ViewCompat.getLayoutDirection(mView) == ViewCompat.LAYOUT_DIRECTION_LTR ? 2 : 4);
                } else if (Math.hypot(mDownX - width, mDownY - height) <= trigger) {
                    mActiveCorner = (ViewCompat.getLayoutDirection(mView) == ViewCompat.LAYOUT_DIRECTION_LTR ? 4 : 2);
                } else {
                    mActiveCorner = 1;
                }
            }
        }

        /**
         * Velocity is in px/s. The scroller's projected end y decides the outcome: progress above
         * 0.4 means unlock, unless the gesture was canceled. When the view can't animate, it
         * completes at once. Otherwise the fling velocity is raised until the projection reaches
         * the target, and an animator lasting the scroller's duration drives mScrollerTransformer.
         */
        private void finishFling(@NonNull MotionEvent event, boolean forceCanceled) {
            mVelocityTracker.computeCurrentVelocity(1000);
            float vx = mVelocityTracker.getXVelocity();
            float vy = mVelocityTracker.getYVelocity();

            mScroller.forceFinished(true);
            // The fling's x is bounded to 0..width and its y is unbounded, so only the y
            // projection limits progress through calculateProgress.
            mScroller.fling(Math.round(event.getRawX()), Math.round(event.getRawY()),
              Math.round(vx), Math.round(vy), 0, mView.getWidth(), Integer.MIN_VALUE, Integer.MAX_VALUE);

            float progress = calculateProgress(mScroller.getFinalY());
            mUnlocking = (progress > 0.4) && !forceCanceled;
            // Only the first unlocking fling sets the threshold, at the current progress, so the
            // security view fades in over the remaining distance.
            if ((mUnlocking) && (mProgressUnlock == 2.0f)) {
                mProgressUnlock = mProgress;
            }

            if (!ViewUtils.isAnimatable(mView)) {
                notifyComplete(mUnlocking ? 1f: 0f);
            } else {
                // Velocity pointing away from the target is zeroed: downward while unlocking, or
                // upward or zero while canceling.
                if (vy > 0f == mUnlocking) {
                    vy = 0f;
                }
                // Increase the fling velocity until it reaches the target end state
                do {
                    mScroller.forceFinished(true);
                    mScroller.fling(Math.round(event.getRawX()), Math.round(event.getRawY()),
                      Math.round(vx), Math.round(vy), 0, mView.getWidth(), Integer.MIN_VALUE, Integer.MAX_VALUE);
                    // Unlocking needs upward velocity, which is negative y, so each pass adds 150
                    // px/s toward the target.
                    vy += mUnlocking ? -150f : 150f;
                    progress = calculateProgress(mScroller.getFinalY());
                } while (mUnlocking ? progress < 1f : progress > 0f);

                mAnimator = ObjectAnimator.ofFloat(this, mScrollerTransformer, 0f, 1f);
                mAnimator.setDuration(mScroller.getDuration());
                mAnimator.start();
            }
        }

        /**
         * The upward distance from the down point divided by the height, plus the baseline,
         * clamped to 0..1.
         */
        private float calculateProgress(float y) {
            float progress = (-y + mDownY) / mView.getHeight();
            progress += mProgressPast;
            if (progress > 1f) {
                progress = 1f;
            } else if (progress < 0f) {
                progress = 0f;
            }
            return progress;
        }

        public void startHintAnimation() {
        }

        public void cancelHintAnimation() {
        }

        /**
         * Always reports a tap. It plays the pulse only when no animation is running and the view
         * can animate: a single sine wave peaking at progress 0.25 and lasting 5/3 of the long
         * animation time, for example 833 ms when that time is 500.
         */
        public void startPulseAnimation() {
            mCallback.onTap();
            if ((mAnimator == null || !mAnimator.isRunning()) && ViewUtils.isAnimatable(mView)) {
                mUnlocking = false;
                mProgressUnlock = 2.0f;
                mAnimator = ObjectAnimator.ofFloat(this, mPulseTransformer, 0f, 1f);
                mAnimator.setDuration(mAnimDurationLong * 5 / 3);
                mAnimator.start();
            }
        }

        public void startUnlockAnimation() {
            startUnlockOrCancelAnimation(true);
        }

        public void startCancelAnimation() {
            startUnlockOrCancelAnimation(false);
        }

        /**
         * Acts only when the target differs from the committed state. The start value continues
         * from the current progress: unlocking from 0.3 starts at 0.3, and canceling from 0.8
         * starts at 0.2, which mNormalTransformer maps back to 0.8.
         */
        private void startUnlockOrCancelAnimation(boolean unlock) {
            Timber.d("startUnlockOrCancelAnimation unlocked[%b] unlock[%b]", mUnlocked, unlock);
            if (mUnlocked != unlock) {
                float past = unlock ? mProgress : 1f - mProgress;
                mProgressUnlock = 0.5f;
                mUnlocking = unlock;
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (!ViewUtils.isAnimatable(mView)) {
                    notifyComplete(mUnlocking ? 1f: 0f);
                } else {
                    mAnimator = ObjectAnimator.ofFloat(this, mNormalTransformer, past, 1f);
                    mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    mAnimator.setDuration(mAnimDurationMedium);
                    mAnimator.start();
                }
            }
        }


        /**
         * The animator's value only serves as a frame clock. Each frame advances the scroller and
         * reports its progress. It completes when the scroller stops or the progress comes within
         * 0.001 of the target, then cancels the animator.
         */
        @NonNull
        private final Property<SwipeUnlockHelper, Float> mScrollerTransformer = new FloatProperty<SwipeUnlockHelper>("no-one-cares") {
            private float mValue;

            @Override
            public void setValue(SwipeUnlockHelper helper, float value) {
                mValue = value;
                float aim = mUnlocking ? 1f : 0f;
                if (mScroller.computeScrollOffset()) {
                    float y = mScroller.getCurrY();
                    float p = calculateProgress(y);
                    notifyProgress(p);
                    if (Math.abs(p - aim) > 0.001F) {
                        return;
                    }
                }
                notifyComplete(aim);
                mAnimator.cancel();
            }

            @Override
            public Float get(SwipeUnlockHelper helper) {
                return mValue;
            }
        };

        @NonNull
        private final Property<SwipeUnlockHelper, Float> mPulseTransformer = new FloatProperty<SwipeUnlockHelper>("no-one-cares") {
            private float mValue;

            @Override
            public void setValue(SwipeUnlockHelper helper, float value) {
                mValue = value;
                // The 0.999 check ends the pulse as locked. Otherwise (1 + sin(2πv - π/2))/2 gives
                // 0 at v = 0 and 1 at v = 0.5, and dividing by 4 peaks the progress at 0.25.
                if (value >= 0.999f) {
                    notifyComplete(0f);
                    mAnimator.cancel();
                } else {
                    value = (float)(1 + Math.sin(Math.PI * 2 * value - Math.PI / 2f)) / 2f;
                    float progress = value / 4;
                    notifyProgress(progress);
                }
            }

            @Override
            public Float get(SwipeUnlockHelper helper) {
                return mValue;
            }
        };

        @NonNull
        private final Property<SwipeUnlockHelper, Float> mNormalTransformer = new FloatProperty<SwipeUnlockHelper>("no-one-cares") {
            private float mValue;

            @Override
            public void setValue(SwipeUnlockHelper helper, float value) {
                mValue = value;
                // Near the end it completes toward the current target. Before that, value is
                // progress when unlocking and 1 minus value when canceling.
                if (value >= 0.999f) {
                    notifyComplete(mUnlocking ? 1f: 0f);
                    mAnimator.cancel();
                } else {
                    float progress = mUnlocking ? value : 1f - value;
                    notifyProgress(progress);
                }
            }

            @Override
            public Float get(SwipeUnlockHelper helper) {
                return mValue;
            }
        };

        /**
         * Computes (mProgress - threshold) / (1 - threshold), clamped to 0..1. With a threshold of
         * 0.5 and a progress of 0.75 it returns 0.5. A threshold of 2 gives a negative delta and
         * returns 0.
         */
        public float getUnlockProgress() {
            float delta = 1.0f - mProgressUnlock;
            return (delta < 0.0f) ? 0.0f : Math.max(0.0f, Math.min(1.0f, (mProgress - mProgressUnlock) / delta));
        }

        public interface Callback {
            void onActiveCornerChange(int corner);
            void onProgress(float progress, boolean unlocking);
            void onComplete(float progress, boolean unlocked);
            void onTap();
        }
    }

    /**
     * Links the helper's events to this view's children and its animation methods.
     */
    private class SwipeUnlockCallback implements SwipeUnlockHelper.Callback {

        @Override
        public void onActiveCornerChange(int corner) {
            mActionContainer.setActiveCorner(corner);
        }

        @Override
        public void onProgress(float progress, boolean unlocking) {
            // On the first progress event, the hidden hot pager appears if its adapter has items
            // and no unlock hint is showing.
            if (mHotContainer != null && mHotContainer.getVisibility() != VISIBLE) {
                if (mHotContainer.getAdapter() != null && mHotContainer.getAdapter().getCount() != 0) {
                    if (isNotShowingUnlockHint()) {
                        mHotContainer.setVisibility(VISIBLE);
                    }
                }
            }
            // Swipe progress is inverted here, because the pre-animation treats 1 as the locked
            // resting state.
            performUnlockPreAnimation(1f - progress);
            performUnlockAnimation(mHelper.getUnlockProgress());
        }

        @Override
        public void onComplete(float progress, boolean unlocking) {
            onProgress(progress, unlocking);
            Timber.d("progress=" + progress + " unlocking=" + unlocking);
            if (!unlocking) {
                mSecurityView.cancelConfirmation();
            } else {
                if (Cfg.getInstance().getBoolean("internal_hint_unlock")) {
                    Cfg.getInstance().put(getContext(), "internal_hint_unlock", false);
                }
            }

            // A completed unlock hides a visible hot pager.
            if (mHotContainer != null && mHotContainer.getVisibility() == VISIBLE) {
                if (unlocking) {
                    mHotContainer.setVisibility(GONE);
                }
            }
        }

        @Override
        public void onTap() {
            mMirrorLayout.collapseNotifications();
            initHintsIfNeeded();
            if (mHintUnlock != null) {
                if (mHintUnlock.getVisibility() == VISIBLE) {
                    hideHints();
                } else {
                    showHints();
                }
            }
        }
    }

    /**
     * Returning true from onDown keeps the detector tracking, so taps can be classified. Confirmed
     * single taps and double taps go to the view's click methods.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return KeyguardView.this.onDoubleClick();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return KeyguardView.this.onSingleClick();
        }



        @Nullable
        private View findChild(@NonNull ListView lv, float rawX, float rawY) {
            int[] location = new int[2];
            lv.getLocationOnScreen(location);
            int x = (int) rawX - location[0];
            int y = (int) rawY - location[1];
            Rect rect = new Rect();
            int length = lv.getChildCount();
            for (int i = 0; i < length; i++) {
                View child = lv.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return child;
                }
            }
            return null;
        }
    }

    public OnDoubleClickListener getDoubleClickListener() {
        return mClickListener;
    }

    public void setDoubleClickListener(OnDoubleClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    @Override
    public boolean onDoubleClick() {
        Timber.d("onDoubleClick wasCanceled[%b]", mHelper.mWasCanceled);
        return (!mHelper.mWasCanceled && mClickListener != null) ? mClickListener.onDoubleClick() : false;
    }

    @Override
    public boolean onSingleClick() {
        Timber.d("onDoubleClick");
        return (mClickListener != null) ? mClickListener.onSingleClick() : false;
    }

    @Override
    public boolean onLongClick() {
        Timber.d("onDoubleClick");
        return (mClickListener != null) ? mClickListener.onLongClick() : false;
    }

    public void setShowNotifications(boolean show) {
        Timber.d("setShowNotifications[%b]", show);
        mMirrorLayout.setShowNotifications(show);
    }

}
