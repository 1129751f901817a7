/*
 * Root overlay for a lock screen: after inflation it picks a security layout and a feed layout
 * from Cfg, then wires a status bar, a Tinter over the backdrop, a Fader over the feed's tint view
 * and a fingerprint callback. The feed view reports page selection, state and scrolling back
 * through the IPager and Page.Callback methods, and those drive the tint, the fade and the
 * status-bar notification area. Unlocking animates this view's alpha from 1 to 0 and calls the
 * supplied callback at the end. A host drives the show cycle through onPreShow, then onShow, then
 * onHide or onCloak; once recycle has run, onHide and onCloak do nothing.
 */
package com.elvodex.android.views.corgi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.Atomic;
import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.fingerprint.FingerprintPresenter;
import com.lantaro.core.utils.fingerprint.ICallback;
import com.lantaro.core.utils.perf.PerfMeasure;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.corgi.CorgiSharer;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.corgi.WebPanel;
import com.elvodex.android.images.wallpaper.WallpapareManager;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.ILDialogHost;
import com.elvodex.android.interfaces.corgi.ILToastHost;
import com.elvodex.android.utils.toasts.ToastHelper;
import com.elvodex.android.views.SharerView;
import com.elvodex.android.views.SolidView;
import com.elvodex.android.views.corgi.feed.FeedStyleView;
import com.elvodex.android.views.corgi.kg.KeyguardView;
import com.elvodex.android.views.overlay.BlockerOverlayView;
import com.elvodex.android.views.overlay.OverlayView;
import com.elvodex.android.views.paging.IPager;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.party.letitsnow.SnowView;
import com.elvodex.android.views.security.NoneSecurityView;
import com.elvodex.android.views.security.SecurityView;
import com.elvodex.android.views.security.UnlockView;
import com.elvodex.android.views.statusbar.DecorPanel;
import com.elvodex.android.views.statusbar.ShadePanel;
import com.elvodex.android.views.statusbar.StatusBar;

import java.util.Calendar;

import timber.log.Timber;

public class MainView extends OverlayView implements
    ICorgi.Callback,
    ICorgi.Provider,
    IPager,
    Page.Callback,
    View.OnKeyListener,
    CfgBase.OnConfigChangedListener
{

    /**
     * Shows or hides one view by alpha through the Atomic start/stop callbacks: the start callback
     * takes the view to alpha 1 and the stop callback takes it to 0. The single argument is the
     * withAnim flag, and animation is used only when ViewUtils reports the view as animatable.
     */
    protected static class Fader extends Atomic {

        @SuppressWarnings("unused")
        public Fader(@NonNull final View view) {
            super(new Atomic.Callback() {
                @Override
                public void onStart(Object... args) {
                    final boolean withAnim = (boolean) args[0];

                    if (withAnim && ViewUtils.isAnimatable(view))
                        view.animate().alpha(1f);
                    else {
                        // Cancelling first stops a fade that is still running from overwriting the
                        // alpha that is set directly.
                        view.animate().cancel();
                        view.setAlpha(1f);
                    }
                }

                @Override
                public void onStop(Object... args) {
                    final boolean withAnim = (boolean) args[0];

                    if (withAnim && ViewUtils.isAnimatable(view))
                        view.animate().alpha(0f);
                    else {
                        view.animate().cancel();
                        view.setAlpha(0f);
                    }
                }
            });
            // Starts in the shown state with no animation, so the tint view is fully opaque before
            // any page has reported its params.
            start(false);
        }

        /**
         * mEnabled starts false, so fade-outs are dropped until a shy page turns the fader on;
         * mRequestedFadeIn remembers the last request so it can be applied when the enabled state
         * changes.
         */
        protected boolean mEnabled;
        protected boolean mRequestedFadeIn = true;

        @SuppressWarnings("unused")
        public void setEnabled(boolean enabled) {
            if(mEnabled != enabled) {
                mEnabled = enabled;
                // The first argument is true when a fade-in was last requested or the fader has
                // just been disabled; for example, disabling after a requestFadeOut still passes
                // true, and the change is animated.
                react(mRequestedFadeIn || !mEnabled, true);
            }
        }

        @SuppressWarnings("unused")
        public void requestFadeIn(boolean withAnim) {
            mRequestedFadeIn = true;
            start(withAnim);
        }

        @SuppressWarnings("unused")
        public void requestFadeOut(boolean withAnim) {
            // The request is stored even when stop then drops it, so a later setEnabled(true) sees
            // that a fade-out is pending.
            mRequestedFadeIn = false;
            stop(withAnim);
        }

        @Override
        public void stop(Object... args) {
            if(mEnabled)    // Not to screw with when no shy is enabled
                super.stop(args);
        }
    }

    /**
     * Darkens the backdrop by drawing a translucent black SolidView whose alpha mixes an unlock
     * amount with the horizontal scroll amount.
     */
    public static class Tinter {

        /**
         * updateColor weights these two constants: at most 120 comes from scrolling and 102 from
         * unlock tinting.
         */
        protected static final int TING_OFFSET = 120;
        protected static final int TINT_START = 102;

        @NonNull
        protected final SolidView mSolidView;
        /**
         * Index 0 holds the unlock amount and starts at 1; index 1 holds the leftward scroll
         * amount and index 2 the rightward one, both starting at 0.
         */
        @NonNull
        protected final float[] mValues;

        public Tinter(@NonNull final SolidView solidView) {
            mSolidView = solidView;
            mValues = new float[]{1f, 0f, 0f};
        }

        @SuppressWarnings("unused")
        public void requestScrollTinting(
            final float value,
            final boolean left
        ) {
            // Clamps the scroll value to [0,1]; for example 1.3 is stored as 1 and -0.2 as 0.
            mValues[left ? 1 : 2] = value > 1 ? 1 : value < 0 ? 0 : value;
            updateColor();
        }

        @SuppressWarnings("unused")
        public void requestUnlockTinting(final float value) {
            // Unlike the scroll values, this one is stored without clamping.
            mValues[0] = value;
            updateColor();
        }

        protected void updateColor() {
            // The two scroll slots are summed and capped at 1, and the scroll term is squared so
            // the tint builds slowly. For example, unlock 1 and scroll 0 gives 102; unlock 0.5 and
            // scroll 0.5 gives round(30 + 51) = 81; unlock 1 and scroll 1 gives 222.
            final float scroll = Math.min(mValues[1] + mValues[2], 1);
            final int alpha = Math.round(
                TING_OFFSET * scroll * scroll +
                    TINT_START * mValues[0]
            );

            Timber.d("Tinter updateColor(%d)", alpha);

            mSolidView.setColor(Color.argb(alpha, 0, 0, 0));
        }
    }


    private ImageView mBackgroundView;
    private SolidView mSolidTintView;
    /**
     * True while an unlock animation runs; the touch overrides read it to swallow every event
     * during that time.
     */
    private boolean mUnlocking;
    private SecurityView mSecurityView;
    private StatusBar mStatusBarView;
    private BlockerOverlayView mBlockerView;
    private boolean mBlockSystemStatusBar;

    FingerprintManager.CryptoObject mCryptoObject;

    private ILToastHost mToasterHost;
    private ILDialogHost mDialogerHost;

    private SharerView mBottomSheetView;

    private FeedStyleView mFeedStyle;
    private KeyguardView mKeyguardView;
    private SnowView mSnowView;
    /**
     * Set after the first pass through inflatePartyView, whether or not a layout matched, so the
     * date check runs at most once per view.
     */
    private boolean mSnowViewInflated = false;

    private Tinter mTinter;
    private Fader mFader;

    /**
     * Holds the unlock animator so that a repeated unlock or onCloak can cancel the one already
     * running.
     */
    private Animator mAnimator;

    public MainView(Context context) {
        super(context);
        init();
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBlockSystemStatusBar = false;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    @SuppressWarnings("ConstantConditions")
    void initViews() {
        // mCreateCoverView comes from OverlayView; it is set only when running as a system overlay
        // on a device with a navigation bar.
        mCreateCoverView = isSystemOverlay() && Device.hasNavBar(getContext());

        mBackgroundView = (ImageView) findViewById(R.id.background);
        WallpapareManager.getInstance().loadWallpaper(mBackgroundView, null);

        mToasterHost = (ILToastHost) findViewById(R.id.toaster_host);
        mDialogerHost = (ILDialogHost) findViewById(R.id.dialoger_host);
        // view.animate() returns the same ViewPropertyAnimator every time, so this decelerate
        // interpolator and 1200 ms duration also apply to the later scale animation in
        // startScreenOnAnimation.
        mBackgroundView
            .animate()
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(1200);

        mSolidTintView = (SolidView) findViewById(R.id.tint);

        // The security view starts hidden; onIdentifyRequested and unlocking later switch its mode
        // through setIndependent.
        mSecurityView = inflateSecurityView();
        mSecurityView.setVisibility(GONE);
        inflateFingerprintView();

        mFeedStyle = inflateFeedStyleView();
        mKeyguardView = (KeyguardView) mFeedStyle.findViewById(R.id.kg_view);

        // The sheet lives inside the feed layout, so it can only be looked up after
        // inflateFeedStyleView has run.
        mBottomSheetView = (SharerView) mFeedStyle.findViewById(R.id.sheet);
        // Back key presses inside the sheet are routed to onKey and from there to onBackPressed.
        mBottomSheetView.addKeyListener(this);

        mTinter = new Tinter(mSolidTintView);
        // Both helpers need views found above, so they are built only after the tint view and the
        // feed layout exist.
        mFader = new Fader(mFeedStyle.getTintView());

        mStatusBarView = (StatusBar) findViewById(R.id.statusbar);
        if (mStatusBarView != null) {
            // onAttachedToWindow registers the status bar again, because onDetachedFromWindow
            // clears it with setStatusBar(null).
            StatusBarManager.getInstance().setStatusBar(mStatusBarView);
            mStatusBarView
                .getDecorPanel()
                .registerListener(new DecorPanel.Callback() {
                    @Override
                    public void onStatusBarShow() {
                        showSystemStatusBar();
                    }

                    @Override
                    public void onStatusBarHide() {
                        hideSystemStatusBar();
                    }
                });
            mStatusBarView
                .getShadePanel()
                .registerListener(new ShadePanel.Callback() {
                    @Override
                    public void onShadePanelStateChanged(
                        @NonNull ShadePanel sp,
                        @NonNull ShadePanel.State state,
                        boolean withAnim
                    ) {
                        // An opening shade hides the system status bar, fades out the feed tint
                        // (only while the fader is enabled) and dismisses any open share sheet;
                        // any other state restores both.
                        if(state == ShadePanel.State.EXPANDED || state == ShadePanel.State.EXPANDING) {
                            hideSystemStatusBar();
                            mFader.requestFadeOut(withAnim);
                            if(mBottomSheetView != null)
                                mBottomSheetView.dismissSheet();
                        } else {
                            showSystemStatusBar();
                            mFader.requestFadeIn(withAnim);
                        }
                    }

                    @Override
                    public void onShadePanelSharedChanged(
                        @NonNull ShadePanel sp,
                        boolean shared
                    ) {
                    }
                });
        }

        // Registers this view as a pager with the feed, so page changes come back through
        // onPageSelected, onPageStateChanged and onPageScrolled.
        mFeedStyle.addPager(this);
        mFeedStyle.setMainView(this);
    }

    private void inflateFingerprintView() {
        // The callback is held by the FingerprintPresenter singleton; listening itself starts in
        // onShow and stops in onCloak and onDetachedFromWindow.
        FingerprintPresenter.getInstance().setCallback(mFingerprintCallback);

    }

    /**
     * Reports fingerprint errors as toasts, keeps the crypto object the presenter hands over, and
     * turns a passed scan into a secure unlock request on the Presenter.
     */
    private final ICallback mFingerprintCallback = new ICallback() {
        @Override
        public void onError(int id, String errorString) {
            ToastHelper.show(getContext(), "Fingerprint Error:" + errorString + "-" + id);
        }

        @Override
        public void setCryptoObject(FingerprintManager.CryptoObject crypt) {
            mCryptoObject = crypt;
        }

        @Override
        public void onPassed(byte[] response) {

            ToastHelper.show(getContext(), "Fingerprint passed:" + response);
            Presenter.getInstance().postSecureUnlock();
        }
    };

    private void inflatePartyView() {
        if (!mSnowViewInflated) {
            int layoutId = -1;
            final Calendar calendar = Calendar.getInstance();
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DATE);

            Timber.d("inflatePartyView() date[%d.%d]", day, month);
            // Calendar.MONTH is zero-based, but comparing it with the Calendar month constants
            // keeps the check correct; when no window matches, layoutId stays -1 and nothing is
            // inflated.
            if (month == Calendar.DECEMBER && day >= 24
                || month == Calendar.JANUARY && day <= 7)
                layoutId = R.layout.party_new_year;

            if (layoutId != -1) {
                Timber.d("inflatePartyView() layoutId[%d]", layoutId);

                ViewStub viewStub = null;
                viewStub.setLayoutResource(layoutId);
                mSnowView = (SnowView) viewStub.inflate();
            }
            // The flag is set even when no layout matched, so later calls skip the calendar
            // lookup.
            mSnowViewInflated = true;
        }
    }

    private SecurityView inflateSecurityView() {
        final ViewStub viewStub = (ViewStub) findViewById(R.id.security);
        final int view;
        // Chooses the pattern or PIN layout from the raw keyguard mode; any other value, including
        // unknown ones, falls back to the no-security layout.
        switch (Cfg.getInstance().getKeyguardModeRaw()) {
            case Cfg.KEYGUARD_MODE_PATTERN:
                view = R.layout.view_security_pattern;
                break;
            case Cfg.KEYGUARD_MODE_PIN:
                view = R.layout.view_security_pin;
                break;
            default:
                view = R.layout.view_security_none;
        }
        viewStub.setLayoutResource(view);

        // A ViewStub can be inflated only once, so this must run only once per view, which
        // initViews guarantees.
        return (SecurityView) viewStub.inflate();
    }

    @SuppressWarnings("ConstantConditions")
    private FeedStyleView inflateFeedStyleView() {
        final ViewStub viewStub = (ViewStub) findViewById(R.id.feed_style);
        final int view;
        // An unknown feed style falls back to the vertical layout, the same as
        // FEED_STYLE_VERTICAL.
        switch (Cfg.getInstance().getFeedStyle()) {
            case Cfg.FEED_STYLE_MAGAZINE:
                view = R.layout.kg_feed_style_magazine;
                break;
            case Cfg.FEED_STYLE_VERTICAL:
                view = R.layout.kg_feed_style_vertical;
                break;

        default:
            view = R.layout.kg_feed_style_vertical;
            new IllegalArgumentException(String.format("Wrong feed style = %d", Cfg.getInstance().getKeyguardModeRaw()));
            break;
        }
        viewStub.setLayoutResource(view);
        // Only the inflate call sits between start and stop, so the PerfMeasure timing covers the
        // feed layout inflation alone.
        final PerfMeasure pm = new PerfMeasure("inflate FeedStyle");
        pm.start();
        FeedStyleView vv = (FeedStyleView) viewStub.inflate();
        pm.stop();
        return vv;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mStatusBarView != null)
            StatusBarManager.getInstance().setStatusBar(mStatusBarView);

        // With blocking on, a separate overlay is added that takes touches for the shade panel;
        // the overlay is created once and reused on later attaches, and onDetachedFromWindow
        // removes it.
        if (mBlockSystemStatusBar) {
            if (mBlockerView == null)
                mBlockerView = new BlockerOverlayView(getContext());
            mBlockerView.setTouchView(mStatusBarView.getShadePanel());
            mBlockerView.addOverlayViewWithPermissionCheck();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the shared status-bar reference and the wallpaper binding before the superclass
        // detaches, and stops fingerprint listening, since this view will not be visible.
        StatusBarManager.getInstance().setStatusBar(null);
        WallpapareManager.getInstance().removeWallpaper(mBackgroundView);
        if (mBlockerView != null)
            mBlockerView.removeOverlayView();
        FingerprintPresenter.getInstance().stopListen();

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While unlocking, every touch is intercepted and consumed here, so child views get no
        // input mid-animation.
        return mUnlocking || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return mUnlocking || super.onTouchEvent(event);    // block event propagation
    }

    @Override
    public Page getCurrentPage() {
        return mFeedStyle.getCurrentPage();
    }

    @Override
    public int getSrcollState() {
        return mFeedStyle.getSrcollState();
    }

    @Override
    public void onPageSelected(Page selected) {
        Timber.d("onPageSelected [%s]", selected);
    }

    @Override
    public void onPageStateChanged(Page page) {
        Timber.d("onPageStateChanged [%s]", page);
        if (page != null) {
            final Page.Params params = page.getParams();
            updateViews(params);

            updateStatusNotifications(page);
        }
    }

    @Override
    public void onPageScrolled(Page a, Page b, float progress) {
        Timber.d("onPageScrolled a[%s]-b[%s]-progress[%f]", a, b, progress);

        if (a != null) {
            // A negative progress means the scroll moves left, which picks the tint slot written
            // by requestScrollTinting.
            final boolean dirLeft = progress < 0;

            // Only opaque pages tint: progress 0.3 stores 0.7 in the right slot, while progress
            // -0.3 gives 1.3, which is clamped to 1 in the left slot; a non-opaque page stores 0
            // and clears its slot.
            if (mTinter != null)
                mTinter.requestScrollTinting(
                    a.getParams().isOpaque() ?
                        1 - progress :
                        0,
                    dirLeft
                );

            if (mStatusBarView != null) {
                final boolean notifiesA = a.getParams().hasNotifications();
                // When there is no second page, it is treated as matching the first, so the
                // notification area stays put.
                final boolean notifiesB = b != null ? b.getParams().hasNotifications() : notifiesA;

                Timber.d("onPageScrolled notifiesA[%b]-notifiesB[%b]", notifiesA, notifiesB);

                // When both pages agree, the area is pinned at 0 (shown) or -1 (hidden); when only
                // one has notifications it follows the scroll, with the sign flipped when the
                // current page is the one that has them.
                if (notifiesA == notifiesB)
                    mStatusBarView.getShadePanel().requestScrollNotifications(
                        notifiesA ?
                            0 :
                            -1
                    );
                else
                    mStatusBarView.getShadePanel().requestScrollNotifications(
                        notifiesA ?
                            progress * -1 :
                            progress
                    );
            }
        }
    }

    private void updateViews(Page.Params params) {
        // The local names do not match their use: the clock is shown only when the page has no
        // clock of its own, the status-bar background only on opaque pages, and the message only
        // on the home page.
        final boolean disableClock = params.hasClock();
        final boolean disableNotification = params.isHome();
        final boolean disableBottomSheet = params.isOpaque();
        final boolean needFade = params.isShy();

        // Only shy pages enable the fader, so fade requests from the shade panel have no effect on
        // other pages.
        mFader.setEnabled(needFade);
        StatusBarManager.getInstance().setClockShown(!disableClock);
        StatusBarManager.getInstance().setBackgroundShown(disableBottomSheet);
        StatusBarManager.getInstance().setMessageShown(disableNotification);
    }

    /**
     * Runs only while the feed is idle, and it only ever shows the status bar and marks the shade
     * shared; a page without notifications leaves the current state alone.
     */
    private void updateStatusNotifications(Page page) {
        // Scroll state 0 is idle
        if (mStatusBarView != null && mFeedStyle.getSrcollState() == 0) {
            final boolean hasNotification = page.getParams().hasNotifications();
            Timber.d("updateStatusNotifications p[%s] hasNotifications[%b]", page, hasNotification);
            if (hasNotification) {
                StatusBarManager.getInstance().show();
                mStatusBarView.getShadePanel().setShared(hasNotification);
            }
        }
    }

    protected void updateBackgroundVisibility(Page page) {
        // The backdrop and tint are hidden only when the feed is idle and the page's own view is
        // opaque; during any scroll both stay visible, so the next page has something behind it.
        final boolean setInvisible = mFeedStyle.getSrcollState() == 0;
        final boolean disableBottomSheet = setInvisible && page.getView().isOpaque();
        if (disableBottomSheet) {
            mSolidTintView.setVisibility(GONE);
            mBackgroundView.setVisibility(GONE);
        } else {
            mSolidTintView.setVisibility(VISIBLE);
            mBackgroundView.setVisibility(VISIBLE);
        }
    }

    public void performUnlockPreAnimation(float progress) {
        // On a secure keyguard the unlock tint jumps straight to full strength instead of
        // following progress.
        if (mTinter != null)
            mTinter.requestUnlockTinting(
                Presenter.getInstance().isSecure() ?
                    1 :
                    progress
            );
    }

    protected void performUnlockPostAnimation(float progress) {
        if (mSecurityView != null)
            mSecurityView.performUnlockPostAnimation(progress);
        // Fades the whole view as unlocking proceeds; for example, progress 0.25 gives alpha 0.75,
        // and 1 leaves it fully transparent.
        setAlpha(1 - progress);
    }

    @Override
    public void onShare(@NonNull IContent link) {
        // Content without a URL cannot be shared, so the user gets a toast on the toast host
        // instead; the value 2000 is passed to ToastHelper.
        if (link != null && link.hasUrl()) {
            share(link, null);
            AnalyticsManager.getInstance().trackEvent("UI", "click_open_share_sheet");
        } else {
            Timber.e("onShare has No url content[%s]", link);

            ToastHelper.show(mToasterHost, Toast.makeText(
                getContext(), "Can not share. Content has no url.", Toast.LENGTH_SHORT
            ), 2000);
        }
    }

    private void share(final IContent content, Uri image) {
        if (mBottomSheetView != null) {
            // Builds a share intent from the content, with no image, and shows it as an intent
            // picker in the bottom sheet; nothing happens when the sheet has already been released
            // by recycle.
            final Intent shareIntent = CorgiSharer.shareIntent(content, image);
            final IntentPickerSheetView sview = new IntentPickerSheetView(
                mBottomSheetView.getContext(),
                shareIntent,
                getResources().getString(R.string.share_via),
                new IntentPickerSheetView.OnIntentPickedListener() {
                    @Override
                    public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                        final Intent intent = activityInfo.getConcreteIntent(shareIntent);
                        // The NEW_TASK flag is required when an activity is started from a Context
                        // that is not an Activity, which may be the case for the sheet's context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final ComponentName cn = intent.getComponent();
                        boolean needUnlock = true;
                        if (cn != null) {
                            String FlattenCn = cn.flattenToString();
                            Timber.d("Flatten component name=%s", FlattenCn);
                            // The two components listed here start right away, without unlocking;
                            // any other target, and any intent with no component, goes through the
                            // secure action path.
                            switch (FlattenCn) {
                                case "com.google.android.apps.docs/com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity":
                                case "com.ideashower.readitlater.pro/com.ideashower.readitlater.activity.AddActivity":
                                    needUnlock = false;
                                    break;
                                default:
                                    needUnlock = true;
                                    break;
                            }
                        }
                        CorgiSharer.shareLantaroUrl(intent, content);
                        Timber.d("Share via Corgi intent[%s] extras[%s]", intent, intent.getExtras());
                        if (needUnlock) {
                            // The Presenter runs the Runnable that dismisses the sheet and starts
                            // the target as a secure action; the two true arguments are passed
                            // through as they are.
                            Presenter.getInstance().postSecureAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mBottomSheetView.dismissSheet();
                                        mBottomSheetView.getContext().startActivity(intent);
                                    }
                                },
                                true, true
                            );
                        } else {
                            mBottomSheetView.dismissSheet();
                            mBottomSheetView.getContext().startActivity(intent);
                        }
                        AnalyticsManager.getInstance().trackEvent("UI", "click_share");
                    }
                }
            );
            mBottomSheetView.showWithSheetView(sview);
        }
    }

    @Override
    public void onUnlock(@NonNull final ICorgi.UnlockCallback callback) {
        // Setting the flag first makes the touch overrides swallow input from this point until the
        // animation ends or is cancelled.
        mUnlocking = true;
        mSecurityView.setIndependent(false);

        if (isSystemOverlay())
            StatusBarManager.getInstance().hide();

        // When the view cannot animate, the final unlock frame is applied at once and the callback
        // fires synchronously, so the feed's onUnlock is not called on this path.
        if (!ViewUtils.isAnimatable(this)) {
            mUnlocking = false;
            performUnlockPostAnimation(1);
            callback.onUnlockFinished();
        } else {
            setOpaque(false);
            // The no-security layout unlocks in 200 ms, while pattern and PIN layouts take 400 ms.
            final int duration = mSecurityView instanceof NoneSecurityView ?
                200 :
                400;
            // An unlock that is still running is cancelled before its animator field is replaced.
            if (mAnimator != null)
                mAnimator.cancel();
            mAnimator = ObjectAnimator.ofFloat(
                this,
                new FloatProperty<MainView>("no-one-cares") {

                    protected float mValue;

                    @Override
                    public void setValue(MainView cv, float value) {
                        // The value is kept so that get returns the last frame's value; each frame
                        // forwards it to performUnlockPostAnimation, which fades this view.
                        mValue = value;
                        performUnlockPostAnimation(value);
                    }

                    @Override
                    public Float get(MainView cv) {
                        return mValue;
                    }
                },
                0,
                1
            );
            mAnimator.setDuration(duration);
            // At the end, the flag is cleared, the final frame is forced and the caller is
            // notified; a cancel only clears the flag.
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    mUnlocking = false;
                    performUnlockPostAnimation(1);
                    callback.onUnlockFinished();
                }

                @Override
                public void onAnimationCancel(Animator a) {
                    mUnlocking = false;
                }
            });
            // The feed is notified right after the animation starts, not after it finishes.
            mAnimator.start();

            // Notify keyguard
            mFeedStyle.onUnlock();
        }
    }

    @Override
    public void onIdentifyRequested(@NonNull ICorgi.IdentifyCallback callback) {
        // The feed gets the first chance to handle identification; only when it declines does the
        // security view take over in independent mode.
        if (!mFeedStyle.onIdentifyRequested(callback)) {
            mSecurityView.setIndependent(true);
            mSecurityView.onIdentifyRequested(callback);
        }
    }

    @Override
    public void onPreShow() {
        // Every part is reset without animation before the screen shows, which undoes a previous
        // cloak or unlock.
        mFeedStyle.reset(false);
        mSecurityView.reset(false);
        if (mStatusBarView != null) {
            mStatusBarView.reset(false);
            mStatusBarView.setAlpha(1f);
            mStatusBarView.setTranslationY(0f);
        }
        // Status bar setup
        CharSequence statusBarMessage = Cfg
            .getInstance()
            .getString("ui_status_bar_message");
        StatusBarManager
            .getInstance()
            .show();

        // Debug builds replace the configured status-bar message with a fixed debug label.
        if (Binfo.isDebug())
            statusBarMessage = String.format("D:%s", "2.0.1");

        StatusBarManager
            .getInstance()
            .setMessageText(statusBarMessage);

        // Scales the backdrop up so that onShow can animate it back to normal size.
        prepareScreenOnAnimation();
    }

    @Override
    public void onShow(boolean fromScreenOn) {
        if (fromScreenOn) {
            // The window's system UI flags are refreshed only when the screen has just turned on.
            setWindowSystemUiVisibilityFlagsRefresh();
        }

        refresh();
        partyShow();
        startScreenOnAnimation();
        requestLayout();
        // Fingerprint listening starts on each show and is stopped in onCloak and
        // onDetachedFromWindow.
        FingerprintPresenter.getInstance().startListen(getContext());
    }

    private void partyShow() {
        if (mSnowView != null) {
            mSnowView.setVisibility(VISIBLE);
            mSnowView.start();
        }
    }

    protected void prepareScreenOnAnimation() {
        // Scaled to 1.08 here; startScreenOnAnimation brings it back to 1 using the 1200 ms
        // decelerate setup from initViews.
        mBackgroundView.setScaleX(1.08f);
        mBackgroundView.setScaleY(1.08f);
    }

    protected void startScreenOnAnimation() {
        // The animation is skipped when the scale is already 1, for example when onShow runs
        // without a matching onPreShow.
        if (mBackgroundView.getScaleX() != 1 || mBackgroundView.getScaleY() != 1) {
            mBackgroundView
                .animate()
                .scaleY(1)
                .scaleX(1);
        }
    }

    @Override
    public void onHide(boolean unlock) {
        // After recycle, the feed is no longer told about hiding.
        if (!mRecycled)
            mFeedStyle.onHide(unlock);
    }

    @Override
    public void onCloak() {
        if (!mRecycled) {
            // Cloaking stops fingerprint listening, cancels any running unlock animation and
            // resets each part with animation; the party view is only hidden, so partyShow can
            // show and start it again.
            FingerprintPresenter.getInstance().stopListen();
            if (mAnimator != null)
                mAnimator.cancel();
            if (mFeedStyle != null)
                mFeedStyle.reset(true);
            if (mSecurityView != null)
                mSecurityView.reset(true);
            if (mStatusBarView != null)
                mStatusBarView.reset(true);
            if (mSnowView != null)
                mSnowView.setVisibility(GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        Timber.d("onBackPressed()");
        // Back presses are handled in order: an expanded shade collapses, then an open web panel
        // closes, and only then the feed tries to go home; the first two cases always report the
        // press as handled.
        if (mStatusBarView != null && mStatusBarView.isExpanded())
            mStatusBarView.collapse(true);
        else if (WebPanel.getInstance().isOpen())
            WebPanel.getInstance().hide();
        else
            return mFeedStyle != null && mFeedStyle.goHome();
        return true;
    }

    @Override
    public boolean onHomePressed() {
        Timber.d("onHomePressed()");
        // Unlike onBackPressed, home collapses the shade and still asks the feed to go home, and
        // the result reflects only that last step.
        if (mStatusBarView.isExpanded())
            mStatusBarView.collapse(true);

        return mFeedStyle.goHome();
    }

    @Override
    public void onPerformPreUnlockAnimation(float progress) {

    }

    @Override
    public void onRefreshData() {
        // The keyguard view refreshes before the feed, so both get new data on each request.
        if (mKeyguardView != null)
            mKeyguardView.refresh();
        mFeedStyle.onRefreshData();
    }

    @SuppressWarnings("unused")
    @Nullable
    @Override
    public ILToastHost getLToastHost() {
        return mToasterHost;
    }

    @SuppressWarnings("unused")
    @Nullable
    @Override
    public ILDialogHost getLDialogHost() {
        return mDialogerHost;
    }

    public void refresh() {
        if (mKeyguardView != null)
            mKeyguardView.refresh();
        // Unlike onRefreshData, this also triggers an automatic stream update, and it runs on
        // every onShow.
        StreamManager.getInstance().autoUpdate();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        Timber.d("onKey: %d - %s", keyCode, event);
        // Only the back key is handled here; it is consumed only when onBackPressed reports it as
        // handled.
        return keyCode == KeyEvent.KEYCODE_BACK && onBackPressed();
    }

    @Override
    public void onConfigChanged(
        @NonNull CfgBase.Transaction transaction,
        @NonNull CfgBase.Option option
    ) {
        // The key is matched case-insensitively; only the fingerprint option affects this view,
        // and it makes the unlock icon redraw.
        if (option.key.equalsIgnoreCase("keyguard_fingerprint")) {
            UnlockView unlock = (UnlockView) findViewById(R.id.unlock_icon);
            unlock.refreshIcon();
        }

    }

    public void openHotFeed(IContent content) {
        mFeedStyle.onOpenHotView(content);
    }

    @Override
    public void recycle() {
        super.recycle();
        // The flag stops later onHide and onCloak calls from touching the released parts; the
        // references are set to null after the wallpaper has been unbound and the sheet dismissed.
        mRecycled = true;
        if (mBackgroundView != null) {
            WallpapareManager.getInstance().removeWallpaper(mBackgroundView);
            mBackgroundView.setImageDrawable(null);
            mBackgroundView = null;
        }

        if (mBottomSheetView != null) {
            mBottomSheetView.dismissSheet();
            mBottomSheetView = null;
        }
        if (mSecurityView != null)
            mSecurityView = null;

        if (mStatusBarView != null)
            mStatusBarView = null;
        if (mBlockerView != null)
            mBlockerView = null;
    }

    /**
     * Read from Cfg on each call rather than cached, so it reflects the current configuration.
     */
    private boolean isSystemOverlay() {
        return Cfg.getInstance().isSystemOverlay();
    }
}
