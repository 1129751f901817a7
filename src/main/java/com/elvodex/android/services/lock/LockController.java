package com.elvodex.android.services.lock;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;

import com.lantaro.core.api.NetworkApiService;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.IntentHelper;
import com.lantaro.core.utils.KeyguardUtils;
import com.lantaro.core.utils.network.NetworkUtil;
import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.power.PowerUtils;
import com.elvodex.android.R;
import com.elvodex.android.activities.UnlockActivity;
import com.elvodex.android.corgi.BubblePresenter;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.interfaces.corgi.ICorgiInternal;
import com.elvodex.android.interfaces.corgi.ILDialogHost;
import com.elvodex.android.interfaces.corgi.ILToastHost;
import com.elvodex.android.utils.camera.FlashlightController;
import com.elvodex.android.utils.toasts.ToastHelper;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.corgi.feed.MainViewBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscriber;

import timber.log.Timber;

/**
 * Runs the lock screen for its host (LockService): builds the overlay (MainView) when it is
 * shown, puts it on the window manager and takes it off again on hide or unlock;
 * while the lock is enabled, the screen going off brings it back.
 * It is the ICorgi registered with the Presenter, so the overlay's views reach it for unlocking,
 * opening apps and sharing; the secure actions ask the overlay's security view first.
 * Commands come as the host's intents and as local broadcasts of the same actions.
 */
public class LockController implements ICorgiInternal {

    private static final String ACTION_SHOW = "corgi_service:show";
    private static final String ACTION_HIDE = "corgi_service:hide";
    private static final String ACTION_HIDE_TO_BUBBLE = "corgi_service:hide_to_bubble";
    private static final String ACTION_PREPARE = "corgi_service:prepare";
    private static final String ACTION_PREPARE_FINISHED = "corgi_service:prepare_finished";
    private static final String ACTION_PREPARE_ERROR = "corgi_service:prepare_error";
    private static final String ACTION_BACK = "corgi_service:back";
    private static final String ACTION_HOME = "corgi_service:home";

    /** A proven identity keeps the lock insecure this long (ms), unless the lock shows again. */
    private static final long SECURE_PROVEN_TIMEOUT = 10 * 1000;
    private static final long PREPARE_FINISHED_DELAY = 500;

    @NonNull
    private final Contexter mHost;
    /** The host's context with the overlay's theme. */
    @NonNull
    private final Context mContext;
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Set<Object> mStateSet = new HashSet<>();
    @NonNull
    private final FlashlightController mFlashlightController = new FlashlightController();
    @NonNull
    private final PowerSaveDetector mPowerSaveDetector;

    @Nullable
    private MainView mView;
    private int mState = STATE_DESTROYED;
    private boolean mDestroyed;

    /** Whether the system keyguard was locked at the last screen on. */
    private boolean mDeviceWasLocked;
    private boolean mPostingSecureAction;
    private boolean mSecureButProven;
    private long mSecureButProvenSince;
    /** An app to open once the system keyguard is gone. */
    @Nullable
    private Intent mPostSecureIntent;
    @Nullable
    private Subscriber<List<IContent>> mPrepareSubscriber;

    /** Hosts for a moment without an overlay. */
    @NonNull
    private final Provider mEmptyProvider = new Provider() {
        @Nullable
        @Override
        public ILToastHost getLToastHost() {
            return null;
        }

        @Nullable
        @Override
        public ILDialogHost getLDialogHost() {
            return null;
        }
    };

    @NonNull
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("LockController local: %s", intent.getAction());
            handleAction(intent.getAction());
        }
    };

    @NonNull
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                onScreenOff();
            }
        }
    };

    /** Hands config changes to the overlay on the main thread. */
    @NonNull
    private final CfgBase.UiThreadedConfigChangedListener mConfigListener =
            new CfgBase.UiThreadedConfigChangedListener(Looper.getMainLooper()) {
                @Override
                public boolean onKeyCheck(@NonNull String key) {
                    return true;
                }

                @Override
                public void onUiThreadedConfigChanged(@NonNull CfgBase.Transaction t,
                                                      @NonNull CfgBase.Option option) {
                    if (mView != null) {
                        mView.onConfigChanged(t, option);
                    }
                }
            };

    /** Dropping the bubble on its close target leaves the lock off until the next show. */
    @NonNull
    private final BubblePresenter.IBubble mBubbleCallback = new BubblePresenter.IBubble() {
        @Override
        public void onShow() {
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            if (mState == STATE_BUBBLE) {
                setState(STATE_UNLOCKED);
            }
        }
    };

    @NonNull
    private final ICorgi.UnlockCallback mUnlockCallback = new ICorgi.UnlockCallback() {
        @Override
        public void onUnlockFinished() {
            if (mView != null) {
                mView.onHide(true);
            }
            unloadViews();
            setState(STATE_UNLOCKED);
            mStateSet.clear();
            // The system keyguard goes too; when there is none the trampoline only finishes.
            startActivity(KeyguardUtils.isDeviceLocked(mContext) ?
                    UnlockActivity.newIntent(mContext) :
                    UnlockActivity.newIntentStop(mContext));
        }
    };

    public LockController(@NonNull Contexter host) {
        mHost = host;
        mContext = new ContextThemeWrapper(host.getContext(), R.style.Theme_Corgi_NoActionBar_Dark);
        mPowerSaveDetector = PowerSaveDetector.newInstance(host.getContext());
        mPowerSaveDetector.start();

        Presenter.getInstance().setCorgi(this);
        Cfg.getInstance().registerListener(mConfigListener);

        final IntentFilter local = new IntentFilter();
        local.addAction(ACTION_SHOW);
        local.addAction(ACTION_HIDE);
        local.addAction(ACTION_HIDE_TO_BUBBLE);
        local.addAction(ACTION_PREPARE);
        local.addAction(ACTION_BACK);
        local.addAction(ACTION_HOME);
        local.addAction(NetworkApiService.ACTION_REFRESH_DATA);
        LocalBroadcastManager.getInstance(host.getContext()).registerReceiver(mLocalReceiver, local);

        final IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        host.getContext().registerReceiver(mScreenReceiver, screen);
    }

    /**
     * An intent the host was started with; null after a sticky restart.
     */
    public void onNewIntent(@Nullable Intent intent, int flags) {
        Timber.i("LockController onNewIntent %s flags[%d]", intent, flags);
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        }
    }

    public void destroy() {
        Timber.i("LockController destroy");
        mDestroyed = true;
        LocalBroadcastManager.getInstance(mHost.getContext()).unregisterReceiver(mLocalReceiver);
        try {
            mHost.getContext().unregisterReceiver(mScreenReceiver);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Screen receiver was not registered");
        }
        cancelPrepare();
        mHandler.removeCallbacksAndMessages(null);
        unloadViews();
        setState(STATE_DESTROYED);
        mStateSet.clear();
        mFlashlightController.stop();
        mPowerSaveDetector.stop();
        Cfg.getInstance().unregisterListener(mConfigListener);
        if (Presenter.getInstance().lantaRo() == this) {
            Presenter.getInstance().setCorgi(null);
        }
    }

    private void handleAction(@Nullable String action) {
        if (action == null || mDestroyed) {
            return;
        }
        switch (action) {
            case ACTION_SHOW:
                addStateObj(TOKEN_MAIN_CORGI);
                show(TOKEN_MAIN_CORGI);
                break;
            case ACTION_PREPARE:
                prepare();
                break;
            case ACTION_HIDE:
                hide(null);
                break;
            case ACTION_HIDE_TO_BUBBLE:
                hideToBubble();
                break;
            case Intent.ACTION_USER_PRESENT:
                onUserPresent();
                break;
            case ACTION_BACK:
                if (mView != null) {
                    mView.onBackPressed();
                }
                break;
            case ACTION_HOME:
                if (mView != null) {
                    mView.onHomePressed();
                }
                break;
            case NetworkApiService.ACTION_REFRESH_DATA:
                if (mView != null) {
                    mView.onRefreshData();
                }
                break;
            default:
                Timber.w("LockController: unknown action %s", action);
        }
    }

    // Views ---------------------------------------------------------------------------------------

    /**
     * Builds the overlay if there is none; it is not on the window manager yet.
     */
    private boolean loadViews() {
        if (mView == null) {
            final MainView view = MainViewBuilder.create(mContext);
            if (view == null) {
                Timber.e("LockController: no overlay for feed style %d", Cfg.getInstance().getFeedStyle());
                return false;
            }
            mView = view;
        }
        return true;
    }

    private void unloadViews() {
        final MainView view = mView;
        if (view != null) {
            mView = null;
            view.removeOverlayView();
            view.onCloak();
            view.recycle();
        }
        mPostingSecureAction = false;
    }

    /**
     * Builds the overlay at once, and shows it as soon as there is news for it: right away when
     * a stream is connected or news are stored, otherwise after a quick load. Local broadcasts
     * report the outcome.
     */
    private void prepare() {
        if (!loadViews()) {
            sendPrepareError("Can not build the lock screen.");
            return;
        }
        if (Cfg.getInstance().isStreamConnected() || hasStoredNews()) {
            showAfterPrepare();
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            sendPrepareError("Can not load news. Check Internet connection and try later.");
            return;
        }
        cancelPrepare();
        mPrepareSubscriber = new Subscriber<List<IContent>>() {
            private boolean mFailed;

            @Override
            public void onCompleted() {
                if (hasStoredNews()) {
                    showAfterPrepare();
                } else if (!mFailed) {
                    sendPrepareError("Can not load news. Check Internet connection and try later.");
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "prepare: loading failed");
                mFailed = true;
                sendPrepareError(e.getLocalizedMessage());
            }

            @Override
            public void onNext(List<IContent> contents) {
                if (contents != null && !contents.isEmpty()) {
                    showAfterPrepare();
                }
            }
        };
        StreamManager.getInstance().quickLoad(mPrepareSubscriber);
    }

    private boolean hasStoredNews() {
        return ContentManager.getInstance().mixFeedlyFeed().getFeeds(0, 1).size() > 0;
    }

    private void cancelPrepare() {
        if (mPrepareSubscriber != null) {
            mPrepareSubscriber.unsubscribe();
            mPrepareSubscriber = null;
        }
    }

    private void showAfterPrepare() {
        if (mDestroyed || mState == STATE_SHOWN) {
            return;
        }
        addStateObj(TOKEN_MAIN_CORGI);
        show(TOKEN_MAIN_CORGI);
        // The lock is set up, so the guide is over.
        Cfg.getInstance().put(mContext, "internal_guide", -1);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLocal(new Intent(ACTION_PREPARE_FINISHED));
            }
        }, PREPARE_FINISHED_DELAY);
    }

    private void sendPrepareError(@Nullable String message) {
        final Intent intent = new Intent(ACTION_PREPARE_ERROR);
        intent.putExtra("msg", message);
        sendLocal(intent);
    }

    private void sendLocal(@NonNull Intent intent) {
        LocalBroadcastManager.getInstance(mHost.getContext()).sendBroadcast(intent);
    }

    private void onScreenOn() {
        mDeviceWasLocked = KeyguardUtils.isDeviceLocked(mContext);
        if (mState == STATE_SHOWN && mView != null) {
            onShown(true);
        }
    }

    private void onScreenOff() {
        mSecureButProven = false;
        mSecureButProvenSince = 0;
        if (mView != null) {
            // Back to the first page and a locked look for the next screen on.
            mView.onCloak();
            mPostingSecureAction = false;
            if (mState == STATE_SHOWN) {
                mView.onPreShow();
            }
        }
        // While this process runs, CorgiService leaves the locking to it: a hidden or unlocked
        // lock comes back for the next screen on.
        if (mState != STATE_SHOWN && Cfg.getInstance().isKeyguardEnabled()) {
            show(null);
        }
    }

    private void onShown(boolean fromScreenOn) {
        if (mView == null) {
            return;
        }
        mView.onShow(fromScreenOn);
        if (!Cfg.getInstance().isSystemOverlay()) {
            // This window type stays below the system keyguard, which therefore has to go.
            startActivity(UnlockActivity.newIntent(mContext));
        }
    }

    /**
     * The user is present: without a secure system keyguard at screen on that is every screen on,
     * and the lock stays. When the user got past a secure one (e.g. with a fingerprint) while
     * this lock was shown over it (system overlay), this lock unlocks too, after its own check
     * if it is secure. An app waiting for the keyguard to go is opened.
     */
    private void onUserPresent() {
        Timber.i("LockController onUserPresent state[%d] wasLocked[%b]", mState, mDeviceWasLocked);
        final boolean passedSystemKeyguard = Cfg.getInstance().isSystemOverlay()
                && mDeviceWasLocked && mState == STATE_SHOWN && mView != null;
        // The unlock icon shows a fingerprint while the system keyguard is passed that way.
        Cfg.getInstance().put(mHost.getContext(), "keyguard_fingerprint", passedSystemKeyguard);
        if (passedSystemKeyguard) {
            postSecureUnlock();
        }
        if (mPostSecureIntent != null) {
            startActivity(mPostSecureIntent);
            mPostSecureIntent = null;
        }
    }

    private void startActivity(@NonNull Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mHost.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "No activity for %s", intent);
        }
    }

    // ICorgiInternal ------------------------------------------------------------------------------

    @Override
    public void show(@Nullable Object token) {
        if (mDestroyed) {
            return;
        }
        if (token == null) {
            mStateSet.clear();
        } else if (!mStateSet.remove(token) || !mStateSet.isEmpty()) {
            // Still hidden by something else (an alarm, a call...).
            Timber.i("LockController: show denied, state_set=%s", mStateSet);
            return;
        }
        if (mState == STATE_SHOWN && mView != null && !mView.isNotAttached()) {
            return;
        }
        // A new lock asks for the identity again.
        mSecureButProven = false;
        mSecureButProvenSince = 0;
        if (!loadViews()) {
            return;
        }
        final MainView view = mView;
        view.onPreShow();
        // Only the lock asked for by the app may open the permission screen.
        if (!view.addOverlayViewWithPermissionCheck(token == TOKEN_MAIN_CORGI)) {
            Timber.w("LockController: the overlay could not be added");
            unloadViews();
            setState(STATE_DESTROYED);
            return;
        }
        setState(STATE_SHOWN);
        if (PowerUtils.isScreenOn(mContext)) {
            onShown(false);
        }
    }

    @Override
    public void hide(@Nullable Object token) {
        hide(token, false);
    }

    @Override
    public void hide(@Nullable Object token, boolean animate) {
        hide(token, animate, null);
    }

    /**
     * Takes the overlay off the window manager and frees it; a token keeps the lock from showing
     * until it is shown with the same token. The message, if any, is shown as a toast.
     */
    @Override
    public void hide(@Nullable Object token, boolean animate, @Nullable String message) {
        Timber.i("LockController hide: state[%d] token[%s]", mState, token);
        if (mView != null) {
            mView.onHide(false);
        }
        unloadViews();
        if (mState == STATE_SHOWN || mState == STATE_UNLOCKING) {
            setState(STATE_HIDDEN);
        }
        addStateObj(token);
        if (message != null) {
            ToastHelper.show(mContext, message);
        }
    }

    /**
     * Hides the lock and floats the bubble over the other apps; a tap on the bubble shows the
     * lock again. Without a shown lock there is nothing to bring back.
     */
    private void hideToBubble() {
        final boolean shown = mState == STATE_SHOWN;
        hide(null);
        if (!shown) {
            return;
        }
        setState(STATE_BUBBLE);
        BubblePresenter.getInstance().setCallbacks(mBubbleCallback);
        BubblePresenter.getInstance().show();
    }

    @Override
    public void unlock(boolean animate) {
        Timber.i("LockController unlock: state[%d] animate[%b]", mState, animate);
        if (mView == null || mState == STATE_UNLOCKED || mState == STATE_UNLOCKING) {
            return;
        }
        setState(STATE_UNLOCKING);
        if (animate) {
            mView.onUnlock(mUnlockCallback);
        } else {
            mUnlockCallback.onUnlockFinished();
        }
    }

    @Override
    public void openApp(@NonNull Intent intent, boolean isCaptive) {
        if (!IntentHelper.foundActivity(intent, mContext)) {
            Timber.i("There is no activity for that intent=%s", intent);
            return;
        }
        if (isCaptive) {
            // The lock only steps aside; the bubble brings it back.
            hideToBubble();
        } else {
            unlock(isNotPowerSaveMode());
        }
        if (KeyguardUtils.isDeviceLocked(mContext)) {
            mPostSecureIntent = intent;
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void openApp(@NonNull App app) {
        final Intent intent;
        switch (app) {
            case CAMERA:
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                break;
            case DIALER:
                intent = new Intent(Intent.ACTION_DIAL);
                break;
            case SETTINGS:
                intent = new Intent(Settings.ACTION_SETTINGS);
                break;
            case BATTERY:
                intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                break;
            default:
                throw new IllegalArgumentException("Unknown app " + app);
        }
        openApp(intent, false);
    }

    @Override
    public void setState(int state) {
        if (mState != state) {
            Timber.d("LockController state %d -> %d", mState, state);
            mState = state;
        }
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void addStateObj(@Nullable Object stateObj) {
        if (stateObj != null) {
            mStateSet.add(stateObj);
        }
    }

    @Override
    public void setStateObj(@Nullable Object stateObj) {
        mStateSet.clear();
        addStateObj(stateObj);
    }

    @Override
    public void removeStateObj(@Nullable Object stateObj) {
        if (stateObj != null) {
            mStateSet.remove(stateObj);
        }
    }

    @Nullable
    @Override
    public Set<Object> getStateSet() {
        return mStateSet;
    }

    @NonNull
    @Override
    public Cfg getCfg() {
        return Cfg.getInstance();
    }

    // ICorgi --------------------------------------------------------------------------------------

    @NonNull
    @Override
    public Provider getProvider() {
        return mView != null ? mView : mEmptyProvider;
    }

    @Override
    public void postSecureUnlock() {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                unlock(isNotPowerSaveMode());
            }
        }, true);
    }

    @Override
    public void openHotFeed(IContent content) {
        if (mView != null) {
            mView.openHotFeed(content);
        }
    }

    @Override
    public void postSecureOpenApp(@NonNull final App app) {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                openApp(app);
            }
        }, true);
    }

    @Override
    public void postSecureOpenApp(@NonNull final Intent intent, final boolean isCaptive) {
        postSecureAction(new Runnable() {
            @Override
            public void run() {
                openApp(intent, isCaptive);
            }
        }, true);
    }

    @Override
    public void postSecureOpenAppBrowser(@NonNull App.Browser browser, @Nullable IContent content) {
        if (content == null || !content.hasUrl()) {
            Timber.w("postSecureOpenAppBrowser: no url in %s", content);
            return;
        }
        final Intent intent = IntentHelper.openUrlIntent(content.getUrl());
        if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
            intent.setPackage("com.instagram.android");
        } else if (browser == App.Browser.CHROME) {
            intent.setPackage("com.android.chrome");
        }
        if (!IntentHelper.foundActivity(intent, mContext)) {
            // Without that app any browser will do.
            intent.setPackage(null);
        }
        postSecureOpenApp(intent, true);
    }

    @Override
    public void postSecureAction(@NonNull Runnable action, boolean isIdentifyRequired) {
        postSecureAction(action, isIdentifyRequired, false);
    }

    /**
     * Runs the action at once when the lock is not secure (or not shown); otherwise after the
     * user has proved the identity in the overlay.
     *
     * @param dismissCorgi unlock after the action.
     */
    @Override
    public void postSecureAction(@NonNull final Runnable action, final boolean isIdentifyRequired,
                                 final boolean dismissCorgi) {
        Timber.i("LockController postSecureAction: state[%d] secure[%b] unlock[%b] dismiss[%b]",
                mState, isSecure(), isIdentifyRequired, dismissCorgi);
        final MainView view = mView;
        if (!isSecure() || view == null) {
            action.run();
            if (dismissCorgi) {
                unlock(isNotPowerSaveMode());
            }
        } else if (mPostingSecureAction) {
            Timber.d("Skipped secure action, another one is pending.");
        } else {
            mPostingSecureAction = true;
            view.onIdentifyRequested(new ICorgi.IdentifyCallback() {
                @Override
                public void onIdentityConfirmed() {
                    mPostingSecureAction = false;
                    setSecureButProven(true);
                    action.run();
                    if (dismissCorgi) {
                        unlock(isNotPowerSaveMode());
                    }
                    setSecureButProven(false);
                }

                @Override
                public void onIdentityDisconfirmed() {
                    Timber.d("Failed to confirm the user.");
                    mPostingSecureAction = false;
                }

                @Override
                public boolean isUnlock() {
                    return isIdentifyRequired;
                }
            });
        }
    }

    private void setSecureButProven(boolean proven) {
        if (proven) {
            mSecureButProvenSince = SystemClock.elapsedRealtime();
        }
        mSecureButProven = proven;
    }

    @Override
    public void share(@NonNull IContent content) {
        if (mView != null) {
            mView.onShare(content);
        }
    }

    @NonNull
    @Override
    public FlashlightController getFlashlightController() {
        return mFlashlightController;
    }

    @Override
    public boolean isLocked() {
        return mState == STATE_SHOWN || KeyguardUtils.isDeviceLocked(mContext);
    }

    /**
     * Secure while a pattern or PIN is set, except shortly after the user proved the identity.
     */
    @Override
    public boolean isSecure() {
        if (mSecureButProven || (mSecureButProvenSince > 0
                && SystemClock.elapsedRealtime() - mSecureButProvenSince < SECURE_PROVEN_TIMEOUT)) {
            return false;
        }
        final int mode = Cfg.getInstance().getKeyguardModeRaw();
        return mode == Cfg.KEYGUARD_MODE_PATTERN || mode == Cfg.KEYGUARD_MODE_PIN;
    }

    @Override
    public boolean isUnlocking() {
        return mState == STATE_UNLOCKING;
    }

    @Override
    public boolean isConfirmingUser() {
        return mPostingSecureAction;
    }

    @Override
    public boolean isPowerSaveMode() {
        return mPowerSaveDetector.isPowerSaveMode();
    }

    @Override
    public boolean isNotPowerSaveMode() {
        return mPowerSaveDetector.isNotPowerSaveMode();
    }
}
