/*
 * Runs a foreground service that draws the lock-screen overlay (an SOView) over the device and
 * decides when to show, pause or tear it down, driven by screen on/off broadcasts, call-state
 * changes and alarm alerts. Content items are read from ContentManager on one shared single-thread
 * executor. They come back to the main thread either through the overlay's post queue or the H
 * handler, and then feed a horizontal ViewPager adapter. Unlocking starts from a full swipe on
 * SwipeBackPinLayout, the unlock button, a floating action, or a pattern checked on an AsyncTask,
 * and ends in stop(), which hides the overlay, queues a fresh load and destroys the service. An
 * in-overlay WebView opens with a reveal animation and closes through back handling. Shared flags
 * such as isStopped, isUnlocking, isPaused and isUpdatingContents decide which of these steps may
 * run at a given moment.
 */
package com.elvodex.android.service;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.getbase.fab.FloatingActionButton;
import com.getbase.fab.FloatingActionsMenu;
import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.util.Settings;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.squareup.leakcanary.RefWatcher;
import com.elvodex.android.Appz;
import com.elvodex.android.Config;
import com.elvodex.android.Presenter;
import com.elvodex.android.R;
import com.elvodex.android.activity.LoginFeedlyActivity;
import com.elvodex.android.activity.MainActivity;
import com.elvodex.android.activity.SOActivity;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.adapters.FeedsPagerAdapter;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.base.TypefacesManager;
import com.elvodex.android.base.WeakHandler;
import com.elvodex.android.base.WeakRunnable;
import com.elvodex.android.base.utils.MaterialDesignUtils;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.ViewUtils;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.ContentRes;
import com.elvodex.android.models.IContent;
import com.elvodex.android.models.ScreenLockType;
import com.elvodex.android.notifications.SwipeNotificationsSender;
import com.elvodex.android.provider.ContentManager;
import com.elvodex.android.receivers.AlarmAlertReceiver;
import com.elvodex.android.widget.FeedView;
import com.elvodex.android.widget.NotificationsView;
import com.elvodex.android.widget.RevealBackgroundView;
import com.elvodex.android.widget.SOView;
import com.elvodex.android.widget.TextClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import me.imid.swipebacklayout.lib.SwipeBackPinLayout;

import timber.log.Timber;

/**
 * Implements SwipeBase so that Presenter (registered in showLockScreen) and the FeedsPagerAdapter
 * (handed this in its constructor) can call back for sharing, unlocking, colour changes and web
 * opening; it also receives key, click and touch events from the overlay's views and reveal-state
 * changes from RevealBackgroundView.
 */
public class SwipeService extends Service
  implements SwipeBase, View.OnKeyListener,
  RevealBackgroundView.OnStateChangeListener,
  View.OnClickListener, View.OnTouchListener {

  /**
   * View ids passed to shouldInterseptTouch; only FEED_VIEW_ID gets extra checks there, and every
   * other id is answered with true.
   */
  public static final int FEED_VIEW_ID = 3;
  /**
   * An expanded floating menu collapses by itself after this many milliseconds, through
   * collapsePlusButton posted in onMenuExpanded and removed again in onMenuCollapsed.
   */
  private static final long FAB_COLLAPSE_TIME = 10000l;
  /**
   * Milliseconds a wrongly drawn pattern stays on screen in Wrong mode before
   * mLockPatternViewReloader clears it.
   */
  private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000l;
  public static final int SWIPE_VIEW_ID = 1;
  public static final int PAGER_VIEW_ID = 2;
  private static String TAG = SwipeService.class.getSimpleName();
  public static final int WEB_VIEW_ID = 4;
  /**
   * Queue of the shared background executor; it is unbounded, so submissions are never rejected
   * for lack of room.
   */
  private static LinkedBlockingQueue<Runnable> mBackQ = new LinkedBlockingQueue<>();
  /**
   * Core and maximum pool size are both 1, so content loads, seen updates and read updates run one
   * at a time in submission order and never overlap; being static, the executor is shared by every
   * instance of the service.
   */
  private static ThreadPoolExecutor mBackTP = new ThreadPoolExecutor(1, 1, 3l, Config.KEEP_ALIVE_TIME_UNIT,
    mBackQ);
  private RelativeLayout webLayout;
  ViewPager viewPagerHorizontal;
  private Animation clockAnimationIn;
  private Animation clockAnimationOut;
  private Animation webAnimationIn;
  private Animation webAnimationOut;
  private SOView overlayView;
  private IEncrypter mEncrypter;
  private ProgressBar progressBar;

  /**
   * Number of pages the ViewPager keeps alive on each side of the current page, applied in
   * updateContentList.
   */
  private static final int OFFSCREEN_PAGE_LIMIT = 2;
  private WindowManager wm;

  /**
   * While true, showSwipeLock queues a content reload even when the overlay is already visible; it
   * is set after stop() and when new content is merged while the screen is on.
   */
  private boolean isUpdateView = true;
  private AlphaAnimation patternAnimationIn;
  private AlphaAnimation patternAnimationOut;

  private View mParenLayout;
  private View mLockLayout;
  private View mLockPatternLayout;
  private SwipeBackPinLayout mTouchView;
  private LockPatternView mLockPatternView;
  /**
   * Display height and width in pixels, with fallbacks of 800 and 600 when the metrics report
   * zero; they size the swipe edge, the unlock slide distance, the image preload and the point of
   * the emulated click on screen-on.
   */
  public int height;
  public int width;

  private RevealBackgroundView revealBackground;
  private WebView webView;
  private TypefacesManager mTypefacesManager;

  private ActivityManager actvityManager;
  private ComponentName componentInfo;

  private RelativeLayout mClockLayout;
  private TextClock mTimeClock;
  private TextClock mDateClock;

  private NotificationsView mNotificationsView;
  private View mNotificationsListView;

  private FeedsPagerAdapter mPagerAdapterHorizontal;
  /**
   * Page the service last saw selected; PageChangeListener keeps it current and updateContentList
   * resets it, and onUnlockDone uses it to pick the item to mark.
   */
  private int pagerCurrentItem;
  private int pagerPrevItem;

  //***** Variables
/***********************************************************************************************************************/
  private FloatingActionsMenu plusFAB;
  private FloatingActionButton fbFAB;
  private FloatingActionButton pocketFAB;
  private FloatingActionButton webFAB;
  private FloatingActionButton shareFAB;
  private FloatingActionButton callFAB;
  private FloatingActionButton cameraFAB;
  private FloatingActionButton backFAB;
  private FloatingActionButton settingsFAB;

  /**
   * False between a screen-off and the next accepted screen-on; merged content only sets
   * isUpdateView while this is true.
   */
  private boolean isScreenOn = true;
  private TranslateAnimation unlockAnimation;
  /**
   * Set by pauseLock while an alarm or a call should suppress the lock; isPaused() can clear it
   * again after a timeout.
   */
  private boolean isPaused = false;
  /**
   * Package name of the alarm app that caused a pause, or null when the pause came from a call or
   * was lifted.
   */
  private String alarmClockPackage = null;
  /**
   * Time the pause began, or 0 when no alarm package was given; isPaused() only applies its time
   * limits when this is positive.
   */
  private long pausedTime = 0l;

  private IBinder mBinder = new LocalBinder();
  private View statusBarRect;
  /**
   * Class names of the foreground activity captured at screen-on and at screen-off, compared in
   * startFakeActivity.
   */
  private String mCurrentTask = null;
  private String mPrevTask = null;

  /**
   * Guards stop() so it runs once per shown lock even when both the unlock animation and a delayed
   * runnable call it; showLockScreen clears it.
   */
  private boolean isStopped = false;
  /**
   * Receives drag progress from SwipeBackPinLayout; without a pattern a full swipe unlocks, and
   * with a pattern the swipe reveals the pattern view instead.
   */
  private SwipeBackPinLayout.SwipeListener mSwipeListener =
    new SwipeBackPinLayout.SwipeListener() {
      /**
       * Invoke when state change
       *
       * @param state flag to describe scroll state
       * @param scrollPercent scroll percent of this view
       * @see me.imid.swipebacklayout.lib.SwipeBackPinLayout#STATE_IDLE
       * @see me.imid.swipebacklayout.lib.SwipeBackPinLayout#STATE_DRAGGING
       * @see me.imid.swipebacklayout.lib.SwipeBackPinLayout#STATE_SETTLING
       */

      @Override
      public void onScrollStateChange(int state, float scrollPercent) {
        Timber.d("SwipeListener: onScrollStateChange" + state + "-" + scrollPercent + "-" + pagerCurrentItem + "-" + String.valueOf(screenLockType) + "-" + String.valueOf(mLockPatternView));

        // In pattern mode the swipe never unlocks by itself; the pattern layer's alpha follows the
        // drag, so at scrollPercent 0.3 the layer is 30% opaque and input stays off, while at 0.6
        // the threshold of 0.5 is passed and showPatternView makes it opaque and enables input.
        if (screenLockType == ScreenLockType.PATTERN
          && mLockPatternView != null) {
          Timber.d("SwipeListener: ScreenLockType.PATTERN");
          // Only adjusts alpha while the pattern is not yet fully shown, so a drag after the
          // pattern is up does not fade it again.
          if (mLockPatternLayout.getAlpha() < 1 || mLockPatternView.getVisibility() != View.VISIBLE
            || mLockPatternLayout.getVisibility() != View.VISIBLE
            ) {
            Timber.d("SwipeListener: set alpha");
            ViewUtils.setAlpha(mLockPatternLayout, scrollPercent);
            if (scrollPercent >= 0.5) {
              Timber.d("SwipeListener: onScrollStateChange showPatternView");
              //The barrier was reached - make sure pattern is shown
              showPatternView();
            }
          }
        } else if (scrollPercent >= 1) {
          if (!isStopped) {
            onUnlockDone();
            stop();
          }
        }
      }

      /**
       * Invoke when edge touched
       *
       * @param edgeFlag edge flag describing the edge being touched
       * @see me.imid.swipebacklayout.lib.SwipeBackLayout#EDGE_LEFT
       * @see me.imid.swipebacklayout.lib.SwipeBackLayout#EDGE_RIGHT
       * @see me.imid.swipebacklayout.lib.SwipeBackLayout#EDGE_ALl
       */
      @Override
      public void onEdgeTouch(int edgeFlag) {

      }

      /**
       * Invoke when scroll percent over the threshold for the first time
       */
      @Override
      public void onScrollOverThreshold() {

      }

      // When the swipe layout starts settling, the pattern layer is faded from its current alpha
      // toward 1 if it settles to a positive x, or toward 0 otherwise, over the same duration as
      // the settle; this replaces the pattern animations built in initAnimations.
      @Override
      public void onScrollStarted(int toX, int duration) {
        if (toX > 0) {
          patternAnimationIn = new AlphaAnimation(mLockPatternLayout.getAlpha(), 1.0f);
          patternAnimationIn.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
                mLockPatternLayout.setVisibility(View.VISIBLE);
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                // Once the fade-in ends the pattern accepts input and its listener is attached.
                showPatternView();
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });
          patternAnimationIn.setDuration(duration);
          mLockPatternLayout.startAnimation(patternAnimationIn);
        } else {
          patternAnimationOut = new AlphaAnimation(mLockPatternLayout.getAlpha(), 0.0f);
          patternAnimationOut.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
                // The layer is kept visible for the fade-out; nothing here hides it afterwards, so
                // it stays visible at alpha 0.
                mLockPatternLayout.setVisibility(View.VISIBLE);
              }

              @Override
              public void onAnimationEnd(Animation animation) {

              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });
          patternAnimationOut.setDuration(duration);
          mLockPatternLayout.startAnimation(patternAnimationOut);
        }
      }
    };

  /**
   * Registered in onCreate and released in onDestroy; getCallState falls back to idle while it is
   * null.
   */
  private CallStateListener callStateListener = null;

  private boolean wasSwipeRight = false;
  /**
   * True from the start of the unlock slide until it ends; updateContentList and changeSuprColors
   * do nothing while it is set, so the pager is not rebuilt or recoloured mid-unlock.
   */
  private boolean isUnlocking = false;
  private BroadcastReceiver screenTurnOnReceiver;
  /**
   * True while updateContentList rebuilds the pager; it starts true, so colour changes are ignored
   * until the first list has been set.
   */
  private boolean isUpdatingContents = true;
  private boolean backPressed = false;
  /**
   * Latest list delivered through MSG_SET_CONTENTS while no overlay exists; showLockScreen seeds
   * the pager from a copy of it, and stop() empties it.
   */
  private List<IContent> mContents = new ArrayList<>();
  private BroadcastReceiver updateContentRceiver;
  /**
   * Monitor held while the overlay is created, hidden in stop() or torn down in destroyView.
   */
  private Object overayViewSynch = new Object();
  /**
   * Time of the last screen-off; showLock ignores a screen-on that comes less than 5000 ms after
   * it.
   */
  private long time_SCREEN_OFF = 0l;
  /**
   * Refreshed from settings on every showLockScreen; PATTERN routes unlocking through the pattern
   * check.
   */
  private ScreenLockType screenLockType = ScreenLockType.SWIPE;
  /**
   * Set by the "testlock" start action; the overlay then starts invisible and slides in, and
   * stop() returns to MainActivity with "testlockdone".
   */
  private boolean isShowTestLock = false;
  /**
   * Makes sure a single test request queues only one MSG_SHOW_LOCK; cleared together with
   * isShowTestLock in stop().
   */
  private boolean isShowedTestLock = false;
  /**
   * Set from the result of the pattern comparison; unlock() and the unlock button only proceed in
   * pattern mode when it is true.
   */
  private boolean isPatternUnlocked = false;
  /**
   * Set when memory trimming wanted to drop the views while the lock was showing; stop() then
   * tears them down through restartIfNeeded.
   */
  private boolean isRestartNeeded = false;

  /**
   * Default durations in milliseconds; initAnimations overwrites the first three from resources.
   */
  int webAnimDuration = 300;
  int clockAnimDuration = 300;
  int unlockAnimDuration = 500;
  /**
   * Delay before an activity is launched after unlock() so the slide-out (500 ms by default) can
   * play first; initAnimations sets it back to 550.
   */
  int postUnlockAnimDuration = 550;
  int fabTitileDuration = 200;
  /**
   * Multiplied by the index of each visible button in onMenuExpanded; at 0 every title appears at
   * the same moment.
   */
  int fabTitileDelay = 0;
  final Interpolator interpolatorOvershoot = new OvershootInterpolator();
  /**
   * Accelerating interpolator shared by the web slide and the unlock slide.
   */
  final Interpolator interpolatorAcDes = new AccelerateInterpolator();

  //***** Handle message
/***********************************************************************************************************************/
  private final static int MSG_GETRUNNINGTASK = 57;
  private final static int MSG_SET_CONTENTS = 1;
  private final static int MSG_UPDATE_CONTENTS = 2;
  private final static int MSG_SHOW_LOCK = 3;
  private final H mHandler = new H(this);

  /**
   * Handle action event
   */
  private static class H extends WeakHandler<SwipeService> {
    public H(@NonNull SwipeService object) {
      super(object);

    }

    @Override
    protected void onHandleMassage(@NonNull SwipeService service, Message msg) {
      if (service != null) {
        switch (msg.what) {
          case MSG_SHOW_LOCK:
            service.showLockScreen();
            break;
          case MSG_SET_CONTENTS: {
            // Sent by LoadContensRunnable when no overlay exists, so the list is only stored for
            // the next showLockScreen.
            service.setContents((List<IContent>) msg.obj);
            break;
          }
          case MSG_UPDATE_CONTENTS: {
            // arg1 carries the page to select after the list is applied.
            service.updateContentList((List<IContent>) msg.obj, msg.arg1);
            break;
          }
        }
      }
    }
  }

  ;

  /**
   * Class used for the client Binder.  Because we know this service always
   * runs in the same process as its clients, we don't need to deal with IPC.
   */
  public class LocalBinder extends Binder {
    public SwipeService getService() {
      // Return this instance of LocalService so clients can call public methods
      return SwipeService.this;
    }
  }

  //***** Pager Listener
    /***********************************************************************************************************************/
  PageChangeListener mOnPageChangeListener = new PageChangeListener();

  /**
   * Hiding always goes through, but showing happens only while the pager is on its first page,
   * e.g. a scroll back to the top of an article on page 2 leaves the clock hidden; the
   * notifications view is synced afterwards in both cases.
   */
  void showClock(boolean isShow) {

    if (!isShow) {
      if (mClockLayout.getVisibility() == View.VISIBLE) {
        mClockLayout.setVisibility(View.GONE);
      }
    } else {
      int currentPosition = viewPagerHorizontal.getCurrentItem();
      if (mClockLayout.getVisibility() == View.GONE) {
        if (currentPosition == 0) {
          mClockLayout.setVisibility(View.VISIBLE);
        }

      }
    }

    showNotificationsView();
  }

  /**
   * The notification list mirrors the clock: visible only while the clock is visible and the pager
   * is on page 0, and hidden in every other case.
   */
  private void showNotificationsView() {
    if (mNotificationsView != null && viewPagerHorizontal != null) {
      int currentPosition = viewPagerHorizontal.getCurrentItem();
      if (mClockLayout.getVisibility() == View.VISIBLE && currentPosition == 0) {
        if (mNotificationsView != null && mNotificationsView.getVisibility() == View.GONE) {
          mNotificationsView.setVisibility(View.VISIBLE);
          mNotificationsListView.setVisibility(View.VISIBLE);
        }
      } else if (mNotificationsView.getVisibility() == View.VISIBLE) {
        mNotificationsView.setVisibility(View.GONE);
        mNotificationsListView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Starts the unlock slide, then after postUnlockAnimDuration opens a chooser that sends the
   * content URL as plain text; FLAG_ACTIVITY_NEW_TASK is required because the activity is started
   * from a Service context.
   */
  @Override
  public void shareFeed(final IContent content) {
    unlock();
    plusFAB.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          ((Appz) getApplicationContext()).trackEvent("UI", "click_share"
            , getTrackLabel());

          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(Intent.EXTRA_TEXT, content.getUrl());
          startActivity(Intent.createChooser(sharingIntent,
            "Share article...")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
          Timber.e("Share failed", e);
        }
      }
    }, postUnlockAnimDuration);
  }

  /**
   * Returns false, keeping the touch inside the feed view, when the pager is mid-scroll (state
   * above 0), the swipe layout is not idle, or the web layer is showing; the listener's initial
   * state of -1 counts as idle.
   */
  @Override
  public boolean shouldInterseptTouch(int viewId, MotionEvent event) {
    Timber.d("swipeService shouldInterseptTouch() %d", viewId);
    if (viewId == FEED_VIEW_ID) {
      if (mOnPageChangeListener != null && mOnPageChangeListener.state > 0) {
        Timber.d("swipeService ViewPager in DRAG state %d", mOnPageChangeListener.state);
        return false;
      }
      if (mTouchView != null && mTouchView.getSwipeState() != 0) {
        Timber.d("swipeService SwipeView in DRAG state %d", mTouchView.getSwipeState());
        return false;
      }
      if (webLayout != null && webLayout.getVisibility() == View.VISIBLE) {
        Timber.d("swipeService webLayout is visible");
        return false;
      }
    }
    return true;
  }


  //***** Get typefaces manager
  /**********************************************************************************************************************/
  @Override
  public TypefacesManager getTypefacesManager() {
    if (mTypefacesManager == null) {
      mTypefacesManager = new TypefacesManager(this);
    }
    return mTypefacesManager;
  }

  //***** Create service
  /**********************************************************************************************************************/
  @Override
  public void onCreate() {
    super.onCreate();

    Timber.d("SOService!!! onCreate() " + new Date());
    if (!SettingsUtils.isLockEnabled()) {
      destroySelf();
    } else {

      // Set up the thread

      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
      screenTurnOnReceiver = new OnScreenTurnOnReceiver(this);
      updateContentRceiver = new UpdateContentReceiver(this);
      registerOnScreenReceiver(true);

      registerCallListener();

      DisplayMetrics displaymetrics = new DisplayMetrics();
      wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(displaymetrics);
      height = (displaymetrics.heightPixels > 0) ? displaymetrics.heightPixels : 800;
      width = (displaymetrics.widthPixels > 0) ? displaymetrics.widthPixels : 600;
      SettingsUtils.setDisplayMetrics(height, width);
      mBackTP.execute(new LoadContensRunnable(this));
    }

  }

  /**
   * Cancels each animation, detaches its listener and drops the reference; destroyView calls this
   * after the views have been nulled, and initAnimations builds new ones for the next overlay.
   */
  private void destroyAnimations() {
    if (clockAnimationIn != null) clockAnimationIn.cancel();
    if (clockAnimationIn != null) clockAnimationIn.setAnimationListener(null);
    clockAnimationIn = null;
    if (clockAnimationOut != null) clockAnimationOut.cancel();
    if (clockAnimationOut != null) clockAnimationOut.setAnimationListener(null);
    clockAnimationOut = null;
    if (webAnimationIn != null) webAnimationIn.cancel();
    if (webAnimationIn != null) webAnimationIn.setAnimationListener(null);
    webAnimationIn = null;
    if (webAnimationOut != null) webAnimationOut.cancel();
    if (webAnimationOut != null) webAnimationOut.setAnimationListener(null);
    webAnimationOut = null;
    if (patternAnimationIn != null) patternAnimationIn.cancel();
    if (patternAnimationIn != null) patternAnimationIn.setAnimationListener(null);
    patternAnimationIn = null;
    if (patternAnimationOut != null) patternAnimationOut.cancel();
    if (patternAnimationOut != null) patternAnimationOut.setAnimationListener(null);
    patternAnimationOut = null;
    if (colorChangeAnim != null) colorChangeAnim.cancel();
    colorChangeAnim = null;
    if (unlockAnimation != null) unlockAnimation.cancel();
    unlockAnimation = null;
  }

  /**
   * Builds the reusable animations each time a new overlay is wired, taking durations from
   * resources; their listeners drive visibility, so the end of web-in calls onStateChange(2), the
   * end of web-out calls onCloseWeb, and the end of the unlock slide clears isUnlocking and calls
   * stop().
   */
  private void initAnimations() {
    webAnimDuration = getResources().getInteger(R.integer.web_animation_duration);
    clockAnimDuration = getResources().getInteger(R.integer.clock_animation_duration);
    unlockAnimDuration = getResources().getInteger(R.integer.unlock_animation_duration);
    postUnlockAnimDuration = 550;
    clockAnimationIn = new AlphaAnimation(0.0f, 1.0f);
    clockAnimationIn.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        mClockLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    clockAnimationOut = new AlphaAnimation(1.0f, 0.0f);
    clockAnimationOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        mClockLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mClockLayout.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    clockAnimationIn.setDuration(clockAnimDuration);
    clockAnimationIn.setInterpolator(interpolatorOvershoot);
    clockAnimationOut.setDuration(clockAnimDuration);
    clockAnimationOut.setInterpolator(interpolatorOvershoot);

    // Slides the web layer up from one of its own heights below its place to its final position.
    webAnimationIn = new TranslateAnimation(
      Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
      Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
    webAnimationIn.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        webLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        onStateChange(2);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    webAnimationOut = new TranslateAnimation(
      Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
      Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
    webAnimationOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        onCloseWeb();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    webAnimationIn.setDuration(webAnimDuration);
    webAnimationIn.setInterpolator(interpolatorAcDes);
    webAnimationOut.setDuration(webAnimDuration);
    webAnimationOut.setInterpolator(interpolatorAcDes);

    // Moves the lock layer right by the full display width in pixels, e.g. 0 to 1080 on a
    // 1080-pixel-wide screen.
    unlockAnimation = new TranslateAnimation(0, width, 0, 0);
    unlockAnimation.setInterpolator(interpolatorAcDes);
    unlockAnimation.setDuration(unlockAnimDuration);

    unlockAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      // stop() waits for the slide to finish; isStopped makes a second call from the unlock
      // button's delayed runnable a no-op.
      @Override
      public void onAnimationEnd(Animation animation) {
        isUnlocking = false;
        stop();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    // Fixed 0-to-1 fade; onScrollStarted replaces it with one that starts from the layer's current
    // alpha.
    patternAnimationIn = new AlphaAnimation(0f, 1f);

    patternAnimationIn.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        showPatternView();
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    patternAnimationOut = new AlphaAnimation(1f, 0f);

    patternAnimationOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        mLockPatternLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    patternAnimationIn.setDuration(clockAnimDuration);
    patternAnimationIn.setInterpolator(interpolatorOvershoot);
    patternAnimationOut.setDuration(clockAnimDuration);
    patternAnimationOut.setInterpolator(interpolatorOvershoot);
  }

  //***** Show lock screen
    /***********************************************************************************************************************/
  private void showLockScreen() {
    Timber.d("SOService!!! showLockScreen()");
    isStopped = false;
    isUnlocking = false;
    isPatternUnlocked = false;
    wasSwipeRight = false;
    screenLockType = SettingsUtils.getScreenLockType();
    // The same fixed id serves as the notification id and the foreground id; stopForeground(true)
    // in stop() and onStartCommand removes this notification.
    startForeground(232, new SwipeNotificationsSender(this).buildNotification(232, ""));

    Presenter.getInstance().setSwipeBase(this);
    boolean isJustCreated = false;
    if (!isPaused()) {
      // A ringing or off-hook call ends the lock through stop() rather than covering the call
      // screen.
      if (callStateProcess(getCallState())) {
        stop();
      } else {
        isStopped = false;
        isUnlocking = false;
        isPatternUnlocked = false;
        wasSwipeRight = false;
        screenLockType = SettingsUtils.getScreenLockType();
        Presenter.getInstance().setSwipeBase(this);

        // Checked again inside the lock so that only one SOView is ever inflated; isJustCreated
        // tells the later code whether a reused overlay needs resetting.
        if (overlayView == null) {
          synchronized (overayViewSynch) {
            if (overlayView == null) {
              overlayView = new SOView(this,
                R.layout.swipe_lockscreen_with_pattern);
              isJustCreated = true;
            }
          }

          initAnimations();

          mParenLayout = overlayView.findViewById(R.id.parent_layout);
          mLockLayout = overlayView.findViewById(R.id.lock_view);

          webLayout = (RelativeLayout) overlayView.findViewById(R.id.web_view_layout);
          progressBar = (ProgressBar) overlayView.findViewById(R.id.progress_bar);
          overlayView.findViewById(R.id.web_view_back_button).setOnClickListener(this);

          revealBackground = (RevealBackgroundView) overlayView.findViewById(R.id.reveal_background);

          mClockLayout = (RelativeLayout) overlayView.findViewById(R.id.clock_layout);
          mNotificationsView = (NotificationsView) overlayView.findViewById(R.id.notifications_view);
          mNotificationsListView = mNotificationsView.findViewById(R.id.notifications);
          mTimeClock = (TextClock) mClockLayout.findViewById(R.id.textClockTime);
          mDateClock = (TextClock) mClockLayout.findViewById(R.id.textClockDate);

          mTouchView = (SwipeBackPinLayout) overlayView.findViewById(R.id.swipe_back_layout);

          // The swipe layout wraps the parent layout, so dragging moves the whole lock content.
          mTouchView.setContentView(mParenLayout);

          mTouchView.setEnableGesture(true);
          // An edge size equal to the display width lets a swipe begin anywhere across the screen.
          mTouchView.setEdgeSize(width);

          mTouchView.setEdgeTrackingEnabled(11);

          // The notification list is excluded from swipe interception so it can scroll on its own.
          mTouchView.setNotInterceptView(mNotificationsListView);
          mTouchView.addSwipeListener(mSwipeListener);

          overlayView.findViewById(R.id.unlock_button).setOnClickListener(this);
          viewPagerHorizontal = (ViewPager) overlayView.findViewById(R.id.view_pager_horizontal);

          viewPagerHorizontal.setOnPageChangeListener(mOnPageChangeListener);

          statusBarRect = overlayView.findViewById(R.id.status_bar_rect);
          if (statusBarRect != null) {
            ViewGroup.LayoutParams params = statusBarRect.getLayoutParams();
            // Sizes the spacer to the platform status-bar height; it is transparent on KitKat and
            // later and removed from layout below that.
            params.height = getStatusBarHeight(this);
            statusBarRect.setLayoutParams(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              statusBarRect.setBackgroundColor(Color.TRANSPARENT);
            } else {
              statusBarRect.setVisibility(View.GONE);
            }
          }
          // The listener set a few lines up is swapped for a fresh one, so page tracking starts
          // from positionSelected -1 and state -1.
          mOnPageChangeListener = new PageChangeListener();
          viewPagerHorizontal.setOnPageChangeListener(mOnPageChangeListener);
        }

        // A reused overlay may still be translated by the last unlock slide or swipe, so every
        // layer is moved back to 0 and made visible again.
        if (!isJustCreated) {
          overlayView.setTranslationX(0);
          mLockLayout.setTranslationX(0);
          mParenLayout.setTranslationX(0);
          mParenLayout.setVisibility(View.VISIBLE);
          mTouchView.resetScroll();
          mTouchView.setVisibility(View.VISIBLE);
          overlayView.setVisibility(View.VISIBLE);
        }

        // The web layer always starts hidden; LAYER_TYPE_NONE drops any hardware layer it held.
        webLayout.setVisibility(View.GONE);
        webLayout.setLayerType(View.LAYER_TYPE_NONE, null);

        // A test lock starts with its content invisible, and slideInLock later brings it in from
        // the right.
        if (isShowTestLock) {
          mParenLayout.setVisibility(View.INVISIBLE);
        } else {
          mParenLayout.setVisibility(View.VISIBLE);
        }

        //Reset everything
        if (ScreenLockType.PATTERN == screenLockType) {
          mLockPatternView = (LockPatternView) overlayView.findViewById(R.id.pattern);
          mLockPatternView.setEnabled(false);


          mLockPatternLayout = overlayView.findViewById(R.id.pattern_layout);
          mLockPatternLayout.setOnTouchListener(this);
          ViewUtils.setAlpha(mLockPatternLayout, 0);
          mLockPatternLayout.setVisibility(View.VISIBLE);
          mLockPatternView.setVisibility(View.VISIBLE);
          mTouchView.setScrollAnimation(false);
        }

        initFAB();

        initClock();
        isHeader = true;

        // Works on a copy so the pager never shares mContents; when nothing is loaded yet a
        // placeholder with id -4 gives the pager one page, and updateFromLoadContetnsRunnable
        // replaces the whole list once it sees that id first.
        ArrayList<IContent> contentList = new ArrayList<>(mContents);
        if (contentList.size() == 0) {
          IContent grey = new Content();
          grey.setId(-4l);
          contentList.add(grey);
        }
        updateContentList(contentList, 0);

        if (isShowTestLock) {
          mParenLayout.setVisibility(View.INVISIBLE);
          slideInLock();
        }

        autoUpdateIfNeeded();

        // Sends the user to LoginFeedlyActivity on top of the lock when settings say they are not
        // logged in.
        if (!SettingsUtils.isLogedIn()) {
          startActivity(new Intent(this, LoginFeedlyActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        startFakeActivity();
        // Glide gets a normal memory budget while the lock is visible; stop() clears its memory
        // and lowers it to LOW.
        Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.NORMAL);
        // Nothing was cached yet, so a load is queued; since the overlay now exists, its result is
        // merged through UpdateContentRunnable.
        if (mContents.size() == 0) {
          mBackTP.execute(new LoadContensRunnable(this));
        }
      }
    }
  }

  @Override
  public View getOverlayView() {
    return overlayView;
  }

  /**
   * Without a registered listener the phone is treated as idle.
   */
  private int getCallState() {
    return (callStateListener != null) ? callStateListener.getCallState() : TelephonyManager.CALL_STATE_IDLE;
  }

  /**
   * Logs the previous and current foreground class names and launches SOActivity through its
   * static helper on every call.
   */
  private void startFakeActivity() {
    Timber.i("startFakeActivity  prev=%s,current=%s",mPrevTask,mCurrentTask);

    if(mPrevTask == null || mCurrentTask == null || (mPrevTask.equalsIgnoreCase(mCurrentTask))
      || ("com.elvodex.android".startsWith(mCurrentTask))
        || ("com.google.android.launcher".startsWith(mCurrentTask))
      ) {
      SOActivity.startFakeActivity(this);
    }
    SOActivity.startFakeActivity(this);
  }

  /**
   * A pause expires 60000 ms after pausedTime; before that, an alarm pause is also lifted once
   * more than 10000 ms have passed and the foreground class no longer contains the alarm package.
   * For example, paused at t=0 with the alarm app replaced by another app at t=15000, this returns
   * false and clears the pause; at t=5000 it stays paused. A call pause has pausedTime 0 and lasts
   * until pauseLock(false).
   */
  private boolean isPaused() {
    if (isPaused) {
      if (pausedTime > 0 && (System.currentTimeMillis() - pausedTime) > 60000l) {
        Timber.d("SOService!!! cancel isPaused(): alarm was alert > 1 min");
        isPaused = false;
        pausedTime = 0l;
        alarmClockPackage = null;
      } else {
        if (alarmClockPackage != null) {
          String foregroundApp = getAppForeground(this);
          if (foregroundApp != null && !foregroundApp.contains(alarmClockPackage)
            && (System.currentTimeMillis() - pausedTime) > 10000) {
            Timber.d("SOService!!! cancel isPaused(): alarmClockApp is in background. foregroundApp=" + foregroundApp);
            isPaused = false;
            pausedTime = 0l;
            alarmClockPackage = null;

            return false;
          }
        }
        if (isPaused) {
          Timber.d("SOService!!! isPause() = return");
          return true;
        }
      }
    }
    return false;
  }

  private boolean isAlarmRunning() {
    actvityManager = (ActivityManager) this
      .getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = actvityManager
      .getRunningTasks(1);
    if (taskInfo != null && taskInfo.size() > 0) {
      componentInfo = taskInfo.get(0).topActivity;
      if (componentInfo != null && componentInfo.getPackageName() != null
        && componentInfo.getPackageName().startsWith("com.android.deskclock")) {
        Timber.d("showLockScreen current task =" + componentInfo);
        pauseLock(true);
        return true;
      }
    }
    pauseLock(false);
    return false;
  }

  /**
   * Marks the current item 1 (seen) if its web view was opened and 2 (unlocked) otherwise, then
   * tracks the unlock; any failure to look up the item, e.g. an index past the list, is caught so
   * tracking still runs.
   */
  private void onUnlockDone() {
    if (mPagerAdapterHorizontal != null) {
      try {
        IContent content = mPagerAdapterHorizontal.getContent(
          pagerCurrentItem);
        Timber.d("isWebOpen:" + isWebOpen);
        if (isWebOpen) {
          setSeen(content, 1);
        } else {
          setSeen(content, 2);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ((Appz) getApplication()).trackEvent("UI", "swipe_unlock",
      getTrackLabel());
  }

  /**
   * Detaching the listener as well as disabling the view means a pattern drawn while hidden is
   * never compared.
   */
  private void hidePatternView() {
    ViewUtils.setAlpha(mLockPatternLayout, 0);
    mLockPatternView.setEnabled(false);
    mLockPatternView.setOnPatternListener(null);
  }

  /**
   * Stealth mode and vibration are read from settings on each reveal, so a settings change applies
   * the next time the pattern is shown.
   */
  private void showPatternView() {
    ViewUtils.setAlpha(mLockPatternLayout, 1);
    mLockPatternView.setEnabled(true);
    mLockPatternView.setInStealthMode(SettingsUtils.isPatternInStealthMode());
    mLockPatternView.setTactileFeedbackEnabled(SettingsUtils.isPatternVibratorEnabled());
    mLockPatternView.setOnPatternListener(mLockPatternViewListener);
  }

  /**
   * Compares off the main thread. With an encrypter, the stored characters are decrypted into
   * cells and compared with the drawn list; without one, the stored characters are compared with
   * the SHA-1 string of the drawn pattern. No stored pattern means no match; a null pattern starts
   * no task.
   */
  private void doComparePattern(final List<LockPatternView.Cell> pattern) {
    Timber.d("doComparePattern:", pattern);
    if (pattern != null) {
      AsyncTask<Void, Void, Boolean> comparePattern = new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... params) {
          char[] mCurrentPattern = Settings.Security.getPattern(SwipeService.this);


          return (mCurrentPattern != null) ? (
            (mEncrypter != null)
              ? pattern.equals(mEncrypter.decrypt(SwipeService.this, mCurrentPattern))
              : Arrays.equals(mCurrentPattern, LockPatternUtils.patternToSha1(pattern).toCharArray())
          ) : false;
        }

        // A match shows Correct, records the unlock and calls unlock(), which now sees
        // isPatternUnlocked and plays the slide; a mismatch shows Wrong and schedules the clear
        // after DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW.
        @Override
        protected void onPostExecute(final Boolean result) {
          super.onPostExecute(result);
          isPatternUnlocked = result;
          if (result) {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            onUnlockDone();
            unlock();
          } else {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
          }

        }
      };
      comparePattern.execute();
    }

  }

  /**
   * Ignored during an unlock. The existing adapter is refilled only when it holds more than one
   * item and the current one has a non-negative id; otherwise a new adapter is built, e.g. when it
   * shows only the -4 placeholder. Afterwards currentNum is selected without animation and the
   * floating buttons follow the new page.
   */
  private void updateContentList(List<IContent> contentList, int currentNum) {
    if (!isUnlocking) {
      isUpdatingContents = true;
      Timber.i("!!! updateContentList size=" + contentList.size());
      boolean isRefill = true;
      LayoutInflater layoutInflater = (LayoutInflater)
        getSystemService(LAYOUT_INFLATER_SERVICE);
      List<IContent> newFeeds = contentList;
      List<IContent> mContentList = null;
      if (mPagerAdapterHorizontal != null) {
        mContentList = mPagerAdapterHorizontal.getContents();
      }
      if (mContentList == null || mContentList.size() <= 1
        || mContentList.get(pagerCurrentItem).getId() < 0) {
        isRefill = false;
        Timber.d("!!! updateContentList set isRefill = false. " + mContentList);
      }

      mContentList = newFeeds;
      Timber.d("!!! updateContentList size=" + mContentList.size());
      // Re-reads the adapter actually attached to the pager, so the refill acts on the one on
      // screen.
      mPagerAdapterHorizontal = (FeedsPagerAdapter) viewPagerHorizontal.getAdapter();
      if (mPagerAdapterHorizontal != null && isRefill) {
        Timber.d("!!! updateContentList refill adapter");
        mPagerAdapterHorizontal.refill(mContentList);
        viewPagerHorizontal.invalidate();
      } else {
        Timber.d("!!! updateContentList not refill create new adapter");
        mPagerAdapterHorizontal = new FeedsPagerAdapter(this, mContentList, layoutInflater, viewPagerHorizontal, feedPageListener);
        viewPagerHorizontal.setAdapter(mPagerAdapterHorizontal);
      }

      viewPagerHorizontal.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
      // Setting both previous and current to the target keeps PageChangeListener from treating the
      // jump as a user swipe away from the old page.
      pagerPrevItem = pagerCurrentItem = currentNum;
      viewPagerHorizontal.setCurrentItem(currentNum, false);
      isUpdatingContents = false;
      updateFAB();
    }

  }

  //***** Clicks interface
  /***********************************************************************************/
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.web_view_back_button) {
      onBackPressed();
    } else if (v.getId() == R.id.unlock_button) {
      overlayView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (overlayView != null
            && (ScreenLockType.PATTERN != screenLockType || isPatternUnlocked)) {
            stop();
          }
        }
      }, 600l);

      unlock();
    }
  }

  /**
   * Shows the status bar again and slides the web layer out; onCloseWeb runs when that animation
   * ends, and nothing happens if the layer is not visible.
   */
  private void closeWevView() {
    Timber.i("closeWevView()");
    SOActivity.updateStatusBar(this, true);

    if (webLayout.getVisibility() == View.VISIBLE) {
      webLayout.startAnimation(webAnimationOut);
    }
  }

  /**
   * Acts only while the layer is visible, so a second call does nothing; loading about:blank stops
   * the current page before the WebView is detached and dropped.
   */
  private void onCloseWeb() {
    if (webLayout != null) {
      if (webLayout.getVisibility() == View.VISIBLE) {
        webLayout.setVisibility(View.GONE);
        setIsWebOpen(false);
        if (webView != null) {
          webView.stopLoading();
          webView.loadUrl("about:blank");
        }

        unloadWebView();
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Detaches clients and listeners and removes the view from its layout; the next open builds a
   * new WebView through loadWebView.
   */
  private void unloadWebView() {
    if (webView != null) {
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.setOnClickListener(null);
      if (webLayout != null) {
        webLayout.removeView(webView);
      }
      webView = null;

    }

  }

  /**
   * Adds the WebView at index 0, so it is drawn below any children webLayout already has; it fills
   * the layout and is aligned to its bottom.
   */
  public void loadWebView() {
    if (webView == null) {
      webView = new WebView(this);
      webView.setId(R.id.web_view);
      webView.setScrollContainer(false);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      webView.setLayoutParams(params);
      webView.setOnKeyListener(this);
      webLayout.addView(webView, 0);
    }
  }

  /**
   * A touch on the collapse area folds an expanded menu without consuming the event; a touch that
   * reaches the pattern layout's listener while it is fully opaque hides the pattern and consumes
   * it; everything else returns false for normal handling.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (v.getId() == R.id.fab_collapse_layout) {
      if (plusFAB != null && plusFAB.isExpanded()) {
        Timber.d("collapse ActionView" + plusFAB);
        plusFAB.collapse();
      }
    } else if (v.getId() == R.id.pattern_layout) {
      if (mLockPatternLayout != null && mLockPatternLayout.getVisibility() == View.VISIBLE
        && mLockPatternLayout.getAlpha() == 1.0f) {
        hidePatternView();
        return true;
      }
    }
    return false;
  }

  /**
   * Posted in onMenuExpanded with FAB_COLLAPSE_TIME and removed in onMenuCollapsed.
   */
  private Runnable collapsePlusButton = new Runnable() {
    @Override
    public void run() {
      if (plusFAB != null) {
        plusFAB.collapse();
      }
    }
  };


  /**
   * Reads the pager's current page and its content, with page 0 and a null item when either is
   * missing.
   */
  private void updateFAB() {
    int position = 0;
    IContent feed = null;
    if (viewPagerHorizontal != null) {
      position = viewPagerHorizontal.getCurrentItem();
    }

    if (mPagerAdapterHorizontal != null) {
      feed = mPagerAdapterHorizontal.getContent(position);
    }

    updateFAB(position, feed);

  }

  /**
   * The back button shows only away from page 0; share and browser buttons show only when the item
   * has a non-empty URL.
   */
  private void updateFAB(int position, IContent feed) {
    boolean isShowShareButton = (feed != null && !TextUtils.isEmpty(feed.getUrl()));
    ViewUtils.setVisible(backFAB, position != 0);
    ViewUtils.setVisible(shareFAB, isShowShareButton);
    ViewUtils.setVisible(webFAB, isShowShareButton);
  }

  /**
   * Seen codes follow the log: 1 seen, 2 unlocked. Null and negative-id placeholders are skipped;
   * a write is queued when the value changes or whenever it is 2, but never to move 1 to 2. Stored
   * 0 with 1 is queued, 1 with 1 is skipped, 1 with 2 is skipped, and 2 with 2 is queued and then
   * stored as 1 by SetSeenContentRunnable.
   */
  private void setSeen(IContent c, int seen) {
    Timber.d("setSeen:%s-%s", c, (seen == 1 ? "SEEN" :
        (seen == 2) ? "UNLOCKED" : "NOT_SEEN")
    );
    if (c != null && c.getId() >= 0
        && (
      (seen != c.getSeen()) || (seen == 2)
    )
        && (!(seen == 2 && c.getSeen() == 1))
    ) {
      mBackTP.execute(new SetSeenContentRunnable(this, c, seen));
    }

  }

  /**
   * On expand it schedules the auto-collapse and shows the titles of the visible buttons, with i
   * counting only those, so the delays are 0, fabTitileDelay, 2*fabTitileDelay and so on; on
   * collapse it cancels the auto-collapse and hides every title.
   */
  private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener fabLixtener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
    @Override
    public void onMenuExpanded() {
      if (plusFAB != null) {
        plusFAB.postDelayed(collapsePlusButton, FAB_COLLAPSE_TIME);
        int i = 0;
        if (shareFAB.isVisible()) {
          shareFAB.showTitle(true, fabTitileDuration, fabTitileDelay * i++);
        }
        if (webFAB.isVisible()) {
          webFAB.showTitle(true, fabTitileDuration, fabTitileDelay * i++);
        }
        if (callFAB.isVisible()) {
          callFAB.showTitle(true, fabTitileDuration, fabTitileDelay * i++);
        }
        if (cameraFAB.isVisible()) {
          cameraFAB.showTitle(true, fabTitileDuration, fabTitileDelay * i++);
        }
        if (backFAB.isVisible()) {
          backFAB.showTitle(true, fabTitileDuration, fabTitileDelay * i++);
        }
      }
    }

    @Override
    public void onMenuCollapsed() {
      if (plusFAB != null) {
        plusFAB.removeCallbacks(collapsePlusButton);
        shareFAB.showTitle(false, fabTitileDuration, 0);
        webFAB.showTitle(false, fabTitileDuration, 0);
        callFAB.showTitle(false, fabTitileDuration, 0);
        cameraFAB.showTitle(false, fabTitileDuration, 0);
        backFAB.showTitle(false, fabTitileDuration, 0);
      }
    }
  };
  /**
   * The running background-colour animator; changeSuprColors cancels it before starting another,
   * and destroyAnimations cancels and drops it.
   */
  ValueAnimator colorChangeAnim = null;

  /**
   * Collapses the menu and acts on the current page's item. Actions that open another app call
   * unlock() and delay the launch by postUnlockAnimDuration so the slide plays first; the back
   * action only pages left; action_pocket sends to one named package without unlocking.
   */
  private View.OnClickListener fabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (plusFAB != null) {
        plusFAB.collapse();

        final IContent content = mPagerAdapterHorizontal.getContent(
          viewPagerHorizontal.getCurrentItem());
        switch (v.getId()) {
          case R.id.action_pocket:
            if (content != null && content.getUrl() != null) {
              try {

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                PackageManager packageManager = getPackageManager();
                // Throws NameNotFoundException when that package is not installed, which is caught
                // below.
                PackageInfo packageInfo = packageManager.
                  getPackageInfo("com.ideashower.readitlater.pro", PackageManager.GET_ACTIVITIES);
                //Make sure the intent is set to launch the specific activity
                if (packageInfo.activities.length > 0) {
                  intent.setClassName(packageInfo.packageName, packageInfo.activities[0].name);
                }

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content.getUrl());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
              } catch (PackageManager.NameNotFoundException e) {
                Timber.e("Pocket not installed", e);
              } catch (ActivityNotFoundException e) {
                Timber.e("Pocket failed", e);
              }
            }
            break;
          case R.id.action_web:
            if (content != null && content.getUrl() != null) {
              unlock();
              plusFAB.postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    Timber.d("Open in browser :" + content.getUrl());

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(content.getUrl()));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                  } catch (ActivityNotFoundException e) {
                    Timber.e("Open in browser failed", e);
                  }

                }
              }, postUnlockAnimDuration);

            }
            break;

          case R.id.action_share:
          case R.id.share_button:
            if (content != null && content.getUrl() != null) {
              shareFeed(content);
            }
            break;
          case R.id.action_call:
            unlock();
            plusFAB.postDelayed(new Runnable() {
              @Override
              public void run() {

                try {

                  final Intent intent = new Intent(Intent.ACTION_DIAL);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                  Timber.e(e, "Call failed");
                }

              }
            }, postUnlockAnimDuration);

            break;
          case R.id.action_camera:
            unlock();
            plusFAB.postDelayed(new Runnable() {
              @Override
              public void run() {
                Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                  startActivity(intent);
                } catch (Exception e) {
                  Timber.e(e, "Failed to open camera app.");
                  // Debug builds rethrow so a failed camera launch is not hidden.
                  if (Config.DEBUG) throw e;
                }

              }
            }, postUnlockAnimDuration);
            break;
          case R.id.action_back:
            if (viewPagerHorizontal.getCurrentItem() > 0) {
              viewPagerHorizontal.setCurrentItem(viewPagerHorizontal.getCurrentItem() - 1);
            }
            break;
        }
      }
    }
  };
  /**
   * Start and clear both cancel a pending reload and reset the display mode to Correct; a
   * completed pattern starts the background comparison, and cell additions are only logged.
   */
  private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

    @Override
    public void onPatternStart() {
      Timber.d("onPatternStart:");
      mLockPatternView.removeCallbacks(mLockPatternViewReloader);
      mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
      Timber.d("onPatternCellAdded:");
      mLockPatternView.removeCallbacks(mLockPatternViewReloader);
      mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternDetected(final List<LockPatternView.Cell> pattern) {
      Timber.d("onPatternDetected:", pattern);
      doComparePattern(pattern);
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
      Timber.d("onPatternCellAdded:", pattern);
    }
  };

  /**
   * Clears the drawn pattern and resets the display mode through onPatternCleared.
   */
  private final Runnable mLockPatternViewReloader = new Runnable() {
    @Override
    public void run() {
      if (mLockPatternView != null) {
        mLockPatternView.clearPattern();
      }
      if (mLockPatternViewListener != null) {
        mLockPatternViewListener.onPatternCleared();
      }
    }
  };

  /**
   * Runs only when not unlocking or rebuilding and c1 is the current page's item, or the current
   * item is null. Each frame blends c1's colour with currentSuprColorBright by the animated
   * fraction 0 to 1 through MaterialDesignUtils.colorTransmition and applies it through
   * updateSuprColor, which also overwrites currentSuprColorBright, so the second colour changes as
   * the animation runs.
   */
  public void changeSuprColors(int duration,
                               final IContent c1) {

    Timber.v("changeSuprColors: content:%s ,color:%d; isUnlocking=%s", c1, c1.getColor(), isUnlocking);
    if (!isUnlocking && !isUpdatingContents
      && (mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem()) == null
      || c1.getId() == mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem()).getId())) {
      Timber.v("changeSuprColors: true");
      if (colorChangeAnim != null) {
        colorChangeAnim.cancel();
      }
      colorChangeAnim = ValueAnimator.ofFloat(0, 1);
      colorChangeAnim.setDuration(duration);
      colorChangeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
      colorChangeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float positionOffset = (float) animation.getAnimatedValue();
          int color = MaterialDesignUtils.colorTransmition(c1.getColor(), currentSuprColorBright,
            positionOffset);
          updateSuprColor(color);
        }
      });
      colorChangeAnim.start();
    } else {
      Timber.v("changeSuprColors: false");
    }
  }

  /**
   * Treated the same as a running-low trim.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Timber.i("onLowMemory() " + new Date());

    trimMemory(TRIM_MEMORY_RUNNING_LOW);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    Timber.i("SwipeService onTrimMemory() %d %s", level, new Date());

    trimMemory(level);

  }

  /**
   * With TRIM_MEMORY_RUNNING_LOW at 10 and RUNNING_CRITICAL at 15, a level of 5 or 10 releases a
   * hidden WebView, while 15 and above (including UI_HIDDEN at 20 and the background levels)
   * destroys the overlay, or only sets isRestartNeeded when the lock should be showing so stop()
   * can tear it down later.
   */
  private void trimMemory(int level) {
    Timber.i("trimMemory(%d) restart %s", level, new Date());

    if (level <= TRIM_MEMORY_RUNNING_LOW
      && webLayout != null && webLayout.getVisibility() != View.VISIBLE) {
      if (webView != null) {
        unloadWebView();
      }
    }
    if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
      if(!SettingsUtils.isShowLockScreen()) {
        destroyView();
      } else {
        Timber.i("trimMemory() restart later %s", new Date());
        isRestartNeeded = true;
      }
    }
  }

  /**
   * Tears down views and receivers, stops call listening, drops references, and while the lock is
   * still enabled sends an explicit broadcast to RestartAppReceiver; the service is then handed to
   * LeakCanary's RefWatcher.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Timber.i("onDestroy() " + new Date());
    destroy_2();
    unregisterCallListener();
    alarmAlertReceiver = null;
    screenTurnOnReceiver = null;
    updateContentRceiver = null;
    callStateListener = null;
    mBinder = null;
    if(SettingsUtils.isLockEnabled()){
      Intent myIntent = new Intent(getApplicationContext(), RestartAppReceiver.class);
      sendBroadcast(myIntent);
    }
    RefWatcher refWatcher = Appz.getRefWatcher(getApplicationContext());
    refWatcher.watch(this);
  }

  /**
   * Exceptions from unregistering receivers, such as a second unregister, are caught and logged
   * inside registerOnScreenReceiver.
   */
  private void destroy_2() {
    destroyView();
    SOActivity.finishFakeActivity(getApplicationContext());

    registerOnScreenReceiver(false);
  }

  /**
   * Everything runs under overayViewSynch and only when an overlay exists. Adapter, listeners,
   * clocks, notifications, web view, overlay, buttons, animations, app callbacks and typefaces are
   * released and every view reference is nulled, so the next showLockScreen rebuilds the whole
   * overlay.
   */
  private void destroyView() {
    Timber.i("destroyView!!!!! overlayVIew=%s", overlayView);
    if (overlayView != null) {

      RefWatcher refWatcher = Appz.getRefWatcher(getApplicationContext());
      refWatcher.watch(overlayView);
      synchronized (overayViewSynch) {
        if (mPagerAdapterHorizontal != null) {
          mPagerAdapterHorizontal.onDestroy();
        }
        mPagerAdapterHorizontal = null;
        if (viewPagerHorizontal != null) {
          viewPagerHorizontal.setOnPageChangeListener(null);
        }
        viewPagerHorizontal = null;

        if (mTouchView != null) {
          mTouchView.setContentView(null);
          mTouchView.removeAlListeners();
        }
        mTouchView = null;
        mParenLayout = null;
        mLockLayout = null;
        mLockPatternView = null;
        mLockPatternLayout = null;

        mClockLayout = null;
        if (mDateClock != null) {
          mDateClock.unregister();
          overlayView.removeView(mDateClock);
          mDateClock = null;
        }
        if (mTimeClock != null) {
          mTimeClock.unregister();
          overlayView.removeView(mTimeClock);
          mTimeClock = null;
        }
        if (mNotificationsView != null) {
          mNotificationsView.recycle();
        }
        mNotificationsView = null;
        mNotificationsListView = null;
        statusBarRect = null;

        revealBackground = null;
        if (webView != null) {
          // The web layer is closed (loading about:blank), its history cleared, then the view is
          // detached, in that order while the WebView still exists.
          onCloseWeb();
          clearCacheWebView();
          unloadWebView();
        }
        webView = null;
        progressBar = null;
        webLayout = null;
        if (overlayView != null) {
          overlayView.unload();
          overlayView = null;
        }
        destroyFAB();
        destroyAnimations();
        ((Appz) getApplication()).clearCallbacks();
        ((Appz) getApplication()).clearActivityLifecycle();
        if(mTypefacesManager!=null) {
          mTypefacesManager.release();
        }
        mTypefacesManager = null;
      }
    }
  }

//***** Implement overrides
  /*******************************************************************************/


  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * A disabled lock leaves the foreground, destroys itself and returns START_NOT_STICKY. The
   * "testlock" action flags a test, "backpressed" is forwarded to web back handling, and "unlock"
   * stops and destroys. Every other path returns START_STICKY, which asks the system to recreate
   * the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.i("!!! onStartCommand =" + intent + "," + flags + ","
      + startId + " at " + new Date() + " isLockEnabled()="
      + SettingsUtils.isLockEnabled());
    if (!SettingsUtils.isLockEnabled()) {
      stopForeground(true);
      destroySelf();
      return START_NOT_STICKY;
    } else {
      if (intent != null) {
        if (intent.getAction() != null) {
          if (intent.getAction().equals("testlock")) {
            isShowTestLock = true;
          } else if (intent.getAction().equals("backpressed")) {
            onBackPressed();
            return START_STICKY;
          } else if (intent.getAction().equals("unlock")) {
            stop();
            stopForeground(true);
            destroySelf();
            return START_NOT_STICKY;
          }
        }
      }
    }
    //Check TestLock
    if ((isShowTestLock && !isShowedTestLock) || (SettingsUtils.isShowLockScreen() && overlayView == null)) {
      isShowedTestLock = true;
      mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_LOCK), 200);
    }
    return START_STICKY;
  }

  /**
   * Tears down views, SOActivity and receivers before asking the system to stop the service.
   */
  private void destroySelf() {
    Timber.i("destroySelf() at " + new Date());
    destroy_2();

    stopSelf();
  }

  /**
   * Runs once per shown lock. It hides the overlay and empties the pager under the lock, clears
   * the show flag, resets UI state, returns to MainActivity after a test, tears down the web layer
   * or whole view, lowers Glide memory, marks the wizard steps done, sends stats, leaves the
   * foreground, queues a reload and destroys the service.
   */
  private void stop() {
    if (!isStopped) {
      Timber.i("Swipe Unlocked!!!!!!!!!! at %s", new Date());
      isStopped = true;
      if (overlayView != null) {

        synchronized (overayViewSynch) {
          overlayView.setVisibility(View.GONE);
          mPagerAdapterHorizontal.clear();
          // Setting the cleared adapter again makes the pager drop its current pages.
          viewPagerHorizontal.setAdapter(mPagerAdapterHorizontal);
          viewPagerHorizontal.invalidate();
        }
      }
      SettingsUtils.setShowLockScreen(false);
      isUpdateView = true;
      if (plusFAB != null) {

        plusFAB.collapse();
      }
      isHeader = true;
      isUnlocking = false;
      if (isShowTestLock) {

        isShowTestLock = false;
        isShowedTestLock = false;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("testlockdone");
        startActivity(intent);
      }
      restartIfNeeded();
      SOActivity.stopFakeActivity(getApplicationContext());
      Glide.get(Appz.getAppContext()).clearMemory();
      Glide.get(Appz.getAppContext()).setMemoryCategory(MemoryCategory.LOW);

      SettingsUtils.setWizard3Done(true);
      SettingsUtils.setWizardSwipeRightDone(true);
      ((Appz) getApplication()).releaseTracker();
      SSApiService.sendStats(this);

      stopForeground(true);
      mContents.clear();
      // If the load runs after destroySelf has nulled overlayView, its result comes back through
      // MSG_SET_CONTENTS into mContents.
      mBackTP.execute(new LoadContensRunnable(this));
      destroySelf();
    }
  }

  /**
   * Clears back/forward history only, not the cache.
   */
  private void clearCacheWebView() {
    if (webView != null) {
      webView.clearHistory();
    }

  }

  /**
   * Drops the whole view tree when a critical trim was deferred; otherwise only the web layer is
   * closed and its history cleared.
   */
  private void restartIfNeeded() {
    if (isRestartNeeded) {
      Timber.i("restartIfNeeded do destroyView!!!");
      destroyView();
    } else {
      onCloseWeb();
      clearCacheWebView();
      Timber.i("restartIfNeeded do only close WebView!!!");
    }
  }

  private static void stopFakeActivityByIntent(Context context) {
    Intent i = new Intent(context, SOActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
      | Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
      | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
      | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    Bundle myKillerBundle = new Bundle();
    myKillerBundle.putInt("kill", 1);
    i.putExtras(myKillerBundle);
    context.startActivity(i);
  }

  private PendingIntent notificationIntent() {
    Intent intent = new Intent(this, SwipeService.class);
    intent.setAction("kill23");
    PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pending;
  }

  /**
   * Forwards to the overlay's refresh when one exists.
   */
  @Override
  public void refreshViews() {
    if (overlayView != null) {
      overlayView.refresh();
    }

  }

  /**
   * Looks up the platform's status_bar_height dimension by name and returns it in pixels, or 0
   * when the resource is not found.
   */
  public static int getStatusBarHeight(Context context) {
    int result = 0;
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Makes the clock visible and applies thin, bold and light typefaces; any failure, e.g. a
   * typeface that cannot be loaded, is logged and leaves the default fonts.
   */
  private void initClock() {
    View clockLayout = overlayView.findViewById(R.id.clock_layout);
    clockLayout.setVisibility(View.VISIBLE);
    TextClock clock = (TextClock) overlayView.findViewById(R.id.textClockTime);
    TextClock clock1 = (TextClock) overlayView.findViewById(R.id.textClockDate);
    TextView swipeText = (TextView) overlayView.findViewById(R.id.swipe_text);

    try {
      mTimeClock.setTypeface(getTypefacesManager().robotoThin);
      mDateClock.setTypeface(getTypefacesManager().robotoBold);
      if (swipeText != null) {
        swipeText.setTypeface(getTypefacesManager().robotoLight);
      }

    } catch (Exception e) {
      Timber.e(e, "Clock view can not set typefaces");
    }

  }

  @Override
  public boolean isPin() {
    // Reports that this lock is not a PIN lock.
    return false;
  }

  @Override
  public IContent getContentById(int contentId) {
    // ContentManager looks items up by string key, so the numeric id is turned into text first.
    return ContentManager.get(this).getContent("" + contentId);
  }

  @Override
  public ImageLoaderSV getImageLoader() {
    return null;
  }

  /**
   * Last colour applied to the pager background; changeSuprColors blends toward or from it.
   */
  int currentSuprColorBright = 0;

  /**
   * Does nothing once the pager has been torn down, in which case the colour is not recorded
   * either.
   */
  @Override
  public void updateSuprColor(int colorBright) {
    Timber.d("updateSuprColor:" + colorBright);
    if (viewPagerHorizontal != null) {
      currentSuprColorBright = colorBright;
      viewPagerHorizontal.setBackgroundColor(colorBright);
    }
  }

  /**
   * Acts only on a change; leaving the header tracks a swipe-up and marks the current item read in
   * the background.
   */
  @Override
  public void setContentHeader(boolean isHeader) {
    Timber.d("setContentHeader=" + isHeader);
    if (this.isHeader != isHeader) {
      this.isHeader = isHeader;
      if (!isHeader) {
        ((Appz) getApplication()).trackEvent("UI", "swipe_up",
          getTrackLabel());
        IContent c = mPagerAdapterHorizontal.getContent(
          viewPagerHorizontal.getCurrentItem());
        markRead(c);
      }
    }
  }

  /**
   * Only unread items (read 0) are queued; the write happens on the shared executor.
   */
  private void markRead(IContent c) {
    if (c != null && c.getRead() == 0) {
      mBackTP.execute(new MarkReadContentRunnable(this, c));
    }
  }

  @Override
  public boolean isContentHeader() {
    return isHeader;
  }

  /**
   * True while the feed view is on its first inner page; reset to true on each show and on stop.
   */
  private boolean isHeader = true;

  //***** Show lock
  /***********************************************************************************************************************/
  private void showSwipeLock() {
    if (!isPaused()) {
      if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
        showLockScreen();
      } else {
        if (isUpdateView ||
          (mPagerAdapterHorizontal == null || mPagerAdapterHorizontal.getContents().size() < 2)) {
          mBackTP.execute(new LoadContensRunnable(this));
        }
        startFakeActivity();
      }
    }
  }

  /**
   * Screen-off records the foreground class, the time and the show flag, and does not return, so
   * the lock is prepared while the screen is dark. Screen-on records the foreground class,
   * schedules a click at the centre of an existing overlay after 200 ms, and gives up when the
   * flag is off or less than 5000 ms passed since screen-off. For example, off at t and on at
   * t+3000 shows nothing new, while on at t+8000 continues.
   */
  public void showLock(Context context, String action) {
    boolean isLockyEnabled = SettingsUtils.isLockEnabled();
    Timber.i("OnScreenTurnOnReiver onReceive enabled=" + isLockyEnabled +"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    if (isLockyEnabled) {
      if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        Timber.i("OnScreenTurnOnReiver onReceive ACTION_SCREEN_OFF");
        mPrevTask = getAppForeground(context);
        isScreenOn = false;

        time_SCREEN_OFF = System.currentTimeMillis();
        SettingsUtils.setShowLockScreen(true);
      } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
        mCurrentTask = getAppForeground(context);
        if (overlayView != null) {
          overlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
              ViewUtils.emulateClick(overlayView, width / 2, height / 2, 100);
            }
          }, 200);
        }
        if (!SettingsUtils.isShowLockScreen() || System.currentTimeMillis() - time_SCREEN_OFF < 5000) {
          Timber.i("OnScreenTurnOnReiver onReceive ACTION_SCREEN_ON SettingsUtils.isShowLockScreen()=FALSE OR it's to Fast less then 5 sec");

          return;
        } else {
          Timber.i("OnScreenTurnOnReiver onReceive ACTION_SCREEN_ON SettingsUtils.isShowLockScreen()=TRUE");
          isScreenOn = true;
        }
      }

      if (!isPaused()) {
        if (callStateProcess(getCallState())) {
          Timber.i("OnScreenTurnOnReiver callStateProcess=true");
        } else {

          // The system keyguard is turned off before the overlay is shown; a disabled lock turns
          // it back on in the else branch.
          Appz.disableKeyguard();
          Timber.i("OnScreenTurnOnReiver start SwipeOverlayService, checkSecure is false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          showSwipeLock();
          ((Appz) getApplication()).trackScreen("LockScreen", true);
        }
      }
    } else {
      Appz.reanableKeyguard();
    }

  }

  /**
   * Ringing and off-hook count as an active call; idle and any unknown state do not.
   */
  public static boolean callStateProcess(int state) {
    boolean result = false;
    switch (state) {
      case TelephonyManager.CALL_STATE_OFFHOOK:
      case TelephonyManager.CALL_STATE_RINGING:
        result = true;
        break;
      case TelephonyManager.CALL_STATE_IDLE:
      default:

    }
    return result;
  }

  /**
   * Registers or unregisters, as a group, the system screen-on/off receiver, the local
   * DATA_BROADCAST receiver and the alarm receiver; any exception, such as unregistering twice, is
   * caught and printed.
   */
  private void registerOnScreenReceiver(boolean isLockyEnabled) {
    try {
      if (isLockyEnabled) {

        IntentFilter iflt = new IntentFilter("android.intent.action.SCREEN_OFF");
        iflt.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenTurnOnReceiver, iflt);
        IntentFilter intentFilter = new IntentFilter(
          "com.elvodex.android.DATA_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateContentRceiver,
          intentFilter);

        registerAlarmAlertReceiver();
      } else {
        unregisterReceiver(screenTurnOnReceiver);
        LocalBroadcastManager
          .getInstance(this)
          .unregisterReceiver(updateContentRceiver);
        unregisterAlarmAlertReceiver();
      }
    } catch (Exception ex) {
      if (Config.DEBUG) {
        Timber.e("registerOnScreenReceiver error:" + ex.getMessage());
      }
      ex.printStackTrace();
    }

  }

  private void registerUpdateContentReceiver(boolean isRegister) {
    try {
      if (isRegister) {
        IntentFilter intentFilter = new IntentFilter(
          "com.elvodex.android.DATA_BROADCAST");
        if (updateContentRceiver == null) {
          updateContentRceiver = new UpdateContentReceiver(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(updateContentRceiver,
          intentFilter);
      } else {
        LocalBroadcastManager
          .getInstance(this)
          .unregisterReceiver(updateContentRceiver);
        updateContentRceiver = null;
      }
    } catch (Exception ex) {
      Timber.e("registerUpdateContentReceiver error:" + ex.getMessage());
      ex.printStackTrace();
    }
  }


  /**
   * Finds the adapter's own copy of the item by id and, when it is the current page's item, copies
   * the new colour into it before animating with unlockAnimDuration; otherwise only logs.
   */
  @Override
  public void changeSuprColors(final IContent content) {
    Timber.v("changeSuprColors: %s ", content);
    if (mPagerAdapterHorizontal != null) {
      IContent c = null;
      c = mPagerAdapterHorizontal.getContentById(content.getId());
      if (mPagerAdapterHorizontal != null
        && (mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem()) == null
        || (c != null && mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem()).getId() == c.getId()))) {
        if (c != null) {
          c.setColor(content.getColor());
        }
        changeSuprColors(unlockAnimDuration, content);
      } else {
        Timber.v("changeSuprColors: %s", content);
      }
    }
  }

  /**
   * Does nothing unless the overlay is visible. In pattern mode before a match it reveals and
   * clears the pattern and returns without unlocking; after a match it disables and hides the
   * pattern layer. isUnlocking is set before the slide starts and cleared by the slide's end
   * listener.
   */
  @Override
  public void unlock() {
    if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
      if (ScreenLockType.PATTERN == screenLockType) {
        if (!isPatternUnlocked) {
          if (mLockPatternView != null) {
            showPatternView();
            mLockPatternLayout.setVisibility(View.VISIBLE);
            mLockPatternView.clearPattern();
          }
          return;
        } else {
          mLockPatternView.setEnabled(false);
          mLockPatternView.clearPattern();
          mLockPatternLayout.setVisibility(View.INVISIBLE);
        }
      }

      isUnlocking = true;
      mLockLayout.startAnimation(unlockAnimation);
    }
  }

  //***** Slide in to unlock
  /***********************************************************************************/
  public void slideInLock() {
    Animation anim = new TranslateAnimation(width, 0, 0, 0);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    anim.setDuration(unlockAnimDuration);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        mParenLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    mParenLayout.startAnimation(anim);
  }

  /**
   * Stores a copy of the list; while the pager has no adapter or fewer than two pages, the first
   * item's image is requested from Glide as a bitmap sized to the screen, filling its cache ahead
   * of the first page.
   */
  private void setContents(List<IContent> contents) {
    mContents.clear();
    mContents.addAll(contents);
    Timber.i("setContents %d", contents.size());
    if ((viewPagerHorizontal == null || mPagerAdapterHorizontal == null
      || mPagerAdapterHorizontal.getCount() < 2)
      && mContents.size() > 0 && mContents.get(0) != null) {

      String image = mContents.get(0).getImage();
      if (!TextUtils.isEmpty(image)) {
        Glide.with(getApplicationContext())
          .load(image)
          .asBitmap()
          .into(width, height);
      }
    }
  }

  /**
   * isHeader is true only on the feed view's first inner page; the clock shows while the feed is
   * scrolled less than 10% of its range and hides from 10% on.
   */
  private FeedView.OnPageChangeListener feedPageListener = new FeedView.OnPageChangeListener() {
    @Override
    public void onPageSelect(final int pageNum) {
      isHeader = pageNum == 0;
    }

    @Override
    public void onScroll(final float scrollOffsetInPixels, final float scrollOffsetNormalized) {
      if (mClockLayout != null) {
        if (scrollOffsetNormalized < 0.1f) {
          showClock(true);
        } else if (scrollOffsetNormalized >= 0.1f) {
          showClock(false);
        }
      }
    }
  };

  /**
   * With no adapter, or an empty or placeholder (-4) list and new items, the list is replaced at
   * page 0. Otherwise new items not already contained (by IContent.equals) with non-negative ids
   * are appended after dropping a trailing negative-id item, and the current page is kept. For
   * example, [A, B] on page 1 merged with [B, C] becomes [A, B, C] still on page 1.
   */
  protected void updateFromLoadContetnsRunnable(ContentRes res) {
    Timber.d("LoadContensRunnable: post: %s", +res.contents.size());
    if (mPagerAdapterHorizontal != null && mPagerAdapterHorizontal.getContents()!=null) {
      boolean isShouldUpdate = false;
      List<IContent> contents = mPagerAdapterHorizontal.getContents();
      List<IContent> newContents = new ArrayList<>();
      int oldNum = 0;
      if (contents != null) {
        oldNum = contents.size();
      }
      int updateNum = res.contents.size();
      int curNum = res.currentNum;
      // add content
      if (updateNum > 0 && (oldNum == 0 ||
          contents.get(0).getId() == -4l
      )
        ) {
        updateContentList(res.contents, 0);
      } else {
        long currentID = -1l;
        try {
          currentID = contents.get(viewPagerHorizontal.getCurrentItem()).getId();
        } catch (Exception e) {
        }

        if ((contents == null || oldNum == 0)
          && res.contents != null && updateNum > 0) {
          newContents.addAll(res.contents);
          isShouldUpdate = true;
        } else if (contents != null && oldNum > 0
          && res.contents != null && updateNum > 0) {
          newContents.addAll(contents);
          // Remove gray
          if(newContents.size()>1 ) {
            if(newContents.get(newContents.size() - 1).getId() < 0) {
              newContents.remove(newContents.size() - 1);
            }
          }
          for (IContent c : res.contents) {
            if (!newContents.contains(c)) {
              if (c.getId() >= 0) {
                Timber.d("LoadContensRunnable: add new cotent:" + c);
                newContents.add(c);
                isShouldUpdate = true;
              }
            }
          }
          if (isShouldUpdate) {
            curNum = viewPagerHorizontal.getCurrentItem();
            // A single old negative-id item, such as one with id -2, is dropped when the first new
            // item behind it is unseen, and the current page moves back one when it is above 0.
            if (oldNum == 1 && newContents.get(0).getId() < 0 && newContents.size() > 1) {
              if (newContents.get(1).getSeen() == 0) {
                newContents.remove(0);
                if (curNum > 0) {
                  curNum--;
                }
              }
            }
          }
        }
        if (isShouldUpdate) {
          // The reload flag is set only while the screen is on.
          if (isScreenOn) {
            isUpdateView = true;
          }
          Timber.d("LoadContensRunnable: updateContentList:" + contents + ";curentNum=" + curNum);
          updateContentList(newContents, curNum);
        }
      }
    } else {
      updateContentList(res.contents, 0);
    }
  }

  /**
   * Records the alarm package and start time (0 without a package). Pausing hides a visible
   * overlay; unpausing clears the package and shows the lock again if the show flag is set.
   * CallStateListener calls this on every call-state change, so returning to idle can bring the
   * lock back.
   */
  public void pauseLock(boolean isPaused, String alarmClock) {
    Timber.i("pauseLock:" + isPaused + "-" + alarmClock);
    this.alarmClockPackage = alarmClock;
    if (alarmClockPackage != null) {
      pausedTime = System.currentTimeMillis();
    } else {
      pausedTime = 0l;
    }
    this.isPaused = isPaused;
    if (overlayView != null && isPaused && overlayView.getVisibility() == View.VISIBLE) {
      overlayView.setVisibility(View.GONE);
    } else if (!isPaused) {
      alarmClockPackage = null;
      if (SettingsUtils.isShowLockScreen()) {
        showLockScreen();
      }
    }
  }

  public void pauseLock(boolean isPaused) {
    pauseLock(isPaused, null);
  }

  /**
   * Reuses an existing receiver; registration errors are ignored.
   */
  protected void registerAlarmAlertReceiver() {
    if (alarmAlertReceiver == null) {
      alarmAlertReceiver = new AlarmAlertReceiver(this);
    }
    try {
      registerReceiver(alarmAlertReceiver,
        alarmAlertReceiver.getFilter());
    } catch (Exception e) {
    }
  }

  /**
   * Errors from destroying or unregistering are ignored, and the field is always nulled so the
   * next registration creates a new receiver.
   */
  protected void unregisterAlarmAlertReceiver() {
    try {
      if (alarmAlertReceiver != null) {
        alarmAlertReceiver.destroy();
        unregisterReceiver(alarmAlertReceiver);
      }
    } catch (Exception e) {
    }
    alarmAlertReceiver = null;
  }

  /**
   * Seeds the listener with the current call state before listening, so getCallState is right even
   * before the first callback.
   */
  protected void registerCallListener() {

    try {
      if (callStateListener == null) {
        callStateListener = new CallStateListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener.state = telephonyManager.getCallState();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void unregisterCallListener() {
    try {
      if (callStateListener != null) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener.destroy();
        callStateListener = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private AlarmAlertReceiver alarmAlertReceiver = null;
  /**
   * Set when the web layer opens and cleared on close and when paging to another item;
   * onUnlockDone uses it to choose between seen and unlocked.
   */
  boolean isWebOpen = false;

  @Override
  public void setIsWebOpen(boolean isWebOpen) {
    Timber.d("setIsWebOpen:" + isWebOpen);
    this.isWebOpen = isWebOpen;
  }

  /**
   * Derived from the first pager item: id -2 gives "hello", a positive id gives "notEmpty", and id
   * 0, other negative ids or any exception, e.g. no adapter or an empty list, leave "empty".
   */
  @Override
  public String getTrackLabel() {
    String label = "empty";
    try {
      IContent content = mPagerAdapterHorizontal.getContent(0);
      if (content.getId() == -2) {
        label = "hello";
      } else if (content.getId() > 0) {
        label = "notEmpty";
      }
    } catch (Exception e) {
    }
    return label;
  }

  private String url;

  /**
   * Hides the status bar through SOActivity, starts the reveal from the tapped location, makes
   * sure a configured WebView exists, and loads the URL only when it is non-empty; the web layer
   * becomes visible when the reveal reports state 2.
   */
  @Override
  public void openWebView(IContent feed, String url, int[] startingLocation) {
    SOActivity.updateStatusBar(this, false);
    startWebRevealAnimation(startingLocation);
    this.url = url;
    ViewCompat.postInvalidateOnAnimation(overlayView);
    initWebView();
    if (url != null && !url.equals("")) {
      webView.loadUrl(url);
    }
  }

  private void startWebRevealAnimation(int[] startingLocation) {
    setupRevealBackground(startingLocation);
  }

  /*
   * Starts the reveal background animation from the given location once it is about to be drawn.
   */
  private void setupRevealBackground(final int[] startingLocation) {
    revealBackground.setOnStateChangeListener(this);

    revealBackground.getViewTreeObserver().addOnPreDrawListener(
      new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          if (revealBackground != null) {
            revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
            revealBackground.setVisibility(View.VISIBLE);
            revealBackground.startFromLocation(startingLocation);
          }
          return false;
        }
      });

  }

  /**
   * State 2 shows the web layer and hides the reveal background; any other state keeps the web
   * layer invisible.
   */
  @Override
  public void onStateChange(int state) {
    if (2 == state) {
      webLayout.setVisibility(View.VISIBLE);
      revealBackground.setVisibility(View.GONE);
    } else {
      webLayout.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * A new client and settings are applied on each open, and history is cleared so back navigation
   * cannot reach an earlier article.
   */
  private void initWebView() {
    if (webView == null) {
      loadWebView();
    }
    if (webView != null) {
      webView.setHorizontalScrollBarEnabled(false);
      webView.setWebViewClient(new MyWebViewClient());
      WebSettings webSettings = webView.getSettings();
      setWebSettings(webSettings);
      webView.setOnKeyListener(this);
      setIsWebOpen(true);
      webView.clearHistory();
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
          if (progressBar != null) {
            progressBar.setProgress(progress);
          }
        }
      });
    }

  }

  /**
   * The back key is handled by onBackPressed, and its result tells the view whether the key was
   * consumed; other keys pass through.
   */
  @Override
  public boolean onKey(View v,
                       int keyCode, KeyEvent event) {
    Timber.d("onKey: " + keyCode + "-" + event);
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return onBackPressed();
    }
    return false;
  }

  /**
   * http and https links are loaded in the same view, and returning true means no other scheme is
   * ever loaded; SSL errors cancel the load.
   */
  private class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Timber.i("SwipeWebView shouldOverrideUrlLoading url=" + url + ". view=" + view);
      if (url != null) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
          view.loadUrl(url);
        }
      }
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      Timber.i("SwipeWebView onPageStarted url=" + url + ". view=" + view);
      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Timber.i("SwipeWebView onPageStarted url=" + url + ". view=" + view);
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      handler.cancel();
    }
  }

  /**
   * Outside the web layer it shows a hint and returns false. Inside, a missing, empty or blank
   * previous entry starts the close; then it goes back when possible and closes if it lands on an
   * empty or blank page, or closes when it cannot go back. Any exception also closes, and true is
   * returned.
   */
  public boolean onBackPressed() {
    Timber.i("onBackPressed()");
    if (!(webLayout != null && webLayout.getVisibility() == View.VISIBLE && webView != null)) {
      Toast.makeText(this, R.string.to_unlock, Toast.LENGTH_LONG).show();
      return false;
    } else {
      try {
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        String prevUrl;
        String url;
        if (mWebBackForwardList.getCurrentIndex() > 0
          && mWebBackForwardList.getSize() > mWebBackForwardList.getCurrentIndex()
          && mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1) != null) {
          prevUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
        } else {
          prevUrl = null;
        }
        Timber.i("onBackPressed() prevUrl=" + prevUrl);

        if (prevUrl == null
          || prevUrl.equals("")
          || prevUrl.equals("about:blank")
          ) {
          closeWevView();
        }

        if (webView.canGoBack()) {
          webView.goBack();
          url = webView.getUrl();
          Timber.d("canGoBack() currentUrl=" + url);
          if (url == null
            || url.equals("")
            || url.equals("about:blank")
            ) {
            closeWevView();
          }
        } else {
          url = webView.getUrl();
          Timber.d("NOT canGoBack() currentUrl=" + url);
          closeWevView();
        }

      } catch (Exception e) {
        Timber.d("onBackPressed error = " + e.getMessage());
        e.printStackTrace();
        closeWevView();
      }
      return true;
    }
  }

  /**
   * Enables JavaScript and DOM storage, fits pages to the screen with a wide viewport, and allows
   * pinch zoom without on-screen zoom buttons.
   */
  private void setWebSettings(WebSettings webSettings) {
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
  }

  /**
   * Needs the overlay to exist; each action button gets the shared click listener and every title
   * starts hidden.
   */
  private void initFAB() {
    if (overlayView != null) {
      plusFAB = (FloatingActionsMenu) overlayView.findViewById(R.id.plus_fab);
      plusFAB.setOnFloatingActionsMenuUpdateListener(fabLixtener);
      overlayView.findViewById(R.id.fab_collapse_layout).setOnTouchListener(this);

      fbFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_facebook);
      fbFAB.setOnClickListener(fabClickListener);

      pocketFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_pocket);
      pocketFAB.setOnClickListener(fabClickListener);

      shareFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_share);
      shareFAB.setOnClickListener(fabClickListener);

      webFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_web);
      webFAB.setOnClickListener(fabClickListener);

      callFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_call);
      callFAB.setOnClickListener(fabClickListener);

      cameraFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_camera);
      cameraFAB.setOnClickListener(fabClickListener);

      backFAB = (FloatingActionButton) overlayView.findViewById(R.id.action_back);
      backFAB.setOnClickListener(fabClickListener);

      backFAB.showTitle(false);
      pocketFAB.showTitle(false);
      shareFAB.showTitle(false);
      webFAB.showTitle(false);
      callFAB.showTitle(false);
      cameraFAB.showTitle(false);
      backFAB.showTitle(false);
    }

  }

  /**
   * Drops references only; the buttons themselves are released with the overlay.
   */
  private void destroyFAB() {
    plusFAB = null;
    fbFAB = null;
    pocketFAB = null;
    shareFAB = null;
    webFAB = null;
    callFAB = null;
    cameraFAB = null;
    backFAB = null;
  }

  /**
   * Returns the top activity's class name, not its package, or null; getRunningTasks is deprecated
   * and on newer platform versions only reports the caller's own tasks.
   */
  public static String getAppForeground(Context context) {
    String isAppForeground = null;
    ActivityManager actvityManager = (ActivityManager) context
      .getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = actvityManager
      .getRunningTasks(1);
    if (taskInfo != null && taskInfo.size() > 0) {
      ComponentName componentInfo = taskInfo.get(
        taskInfo.size() - 1).topActivity;
      if (componentInfo != null && componentInfo.getPackageName() != null) {
        isAppForeground = componentInfo.getClassName();
      }
    }
    Timber.d("getAppForeground=%s", isAppForeground);
    return isAppForeground;
  }

  /**
   * Starts an auto-update in SSApiService when logged in and either no update has happened yet or
   * more than 90% of AUTO_UPDATE_FEEDS_TIME has passed; with a 60-minute period, an update starts
   * after 54 minutes.
   */
  protected void autoUpdateIfNeeded() {
    long time = System.currentTimeMillis();
    long lastUpdateTime = SettingsUtils.getLastUpdateTime();
    boolean isLogedIn = SettingsUtils.isLogedIn();
    long mins = Config.AUTO_UPDATE_FEEDS_TIME / 60000;
    if ((lastUpdateTime == 0 || (time - lastUpdateTime) > Config.AUTO_UPDATE_FEEDS_TIME * 0.9f)
      && isLogedIn) {
      Timber.i("AutoUpdate lastTime > %d min = %s. updateFeeds!!!", mins, new Date(lastUpdateTime));
      Intent startServiceIntent = new Intent(this, SSApiService.class);
      startServiceIntent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_AUTOUPDATE);

      startService(startServiceIntent);
    }
  }

  private static class ClearWebViewRunnable extends WeakRunnable {
    WebView webView;

    @Override
    public void clear() {
      super.clear();
      webView = null;
    }

    ClearWebViewRunnable(Context c, WebView wv) {
      setContextWR(c);
      webView = wv;
      Timber.d("ClearWebViewRunnable: posted");
    }

    @Override
    protected void doRun() {
      webView.clearCache(true);
      webView = null;
    }
  }

  /**
   * Runs on the shared executor and reaches ContentManager through the weakly held context.
   */
  private static class SetSeenContentRunnable extends WeakRunnable {
    IContent content;
    int seen;

    @Override
    public void clear() {
      super.clear();
      content = null;
    }

    SetSeenContentRunnable(Context c, IContent content, int seen) {
      setContextWR(c);
      this.content = content;
      this.seen = seen;
      Timber.d("SetSeenContentRunnable: posted");
    }

    /**
     * A stored value of 2 combined with a request for 2 is written as 1 instead.
     */
    @Override
    protected void doRun() {
      // An already unlocked content that is unlocked again counts as seen
      if (content.getSeen() == 2 && seen == 2) {
        seen = 1;
      }
      content.setSeen(seen);
      ContentManager.get(contextWR.get()).updateContent(content);
    }
  }

  /**
   * Calls getContents(0, 60) and hands the result back by overlay state: with an overlay it posts
   * UpdateContentRunnable on the overlay's main-thread queue to merge, and without one it sends
   * MSG_SET_CONTENTS to store it. The context must be the SwipeService.
   */
  private static class LoadContensRunnable extends WeakRunnable {
    ContentRes res = new ContentRes();

    LoadContensRunnable(Context c) {
      Timber.v("LoadContensRunnable: posted");
      setContextWR(c);
    }

    @Override
    protected void doRun() {
      Timber.v("LoadContensRunnable: getContentListFromDb()");
      res.contents = (ContentManager.get(contextWR.get())
        .getContents(0, 60));
      if (res != null && res.contents != null) {
        if (((SwipeService) contextWR.get()).overlayView != null) {
          ((SwipeService) contextWR.get()).overlayView.post(new UpdateContentRunnable(contextWR.get(), res));
        } else {
          Timber.i("LoadContensRunnable: overlayView is NULL %s ", +res.contents.size());
          ((SwipeService) contextWR.get()).mHandler.obtainMessage(MSG_SET_CONTENTS,
            res.contents).sendToTarget();
        }
      } else {
        Timber.w("LoadContensRunnable: post: res is null");
      }

    }
  }

  private static class UpdateContentRunnable extends WeakRunnable {
    ContentRes res;

    @Override
    public void clear() {
      super.clear();
      res = null;
    }

    /**
     * Sets WeakRunnable's threadPriority to the foreground level for this main-thread merge.
     */
    UpdateContentRunnable(Context c, ContentRes res) {
      setContextWR(c);
      this.res = res;
      threadPriority = android.os.Process.THREAD_PRIORITY_FOREGROUND;
    }

    @Override
    protected void doRun() {
      ((SwipeService) contextWR.get()).updateFromLoadContetnsRunnable(res);
    }
  }

  private static class MarkReadContentRunnable extends WeakRunnable {
    IContent content;

    MarkReadContentRunnable(Context c, IContent content) {
      setContextWR(c);
      this.content = content;
    }

    @Override
    public void clear() {
      super.clear();
      content = null;
    }

    /**
     * Stores read as 1 through ContentManager on the shared executor.
     */
    @Override
    protected void doRun() {
      Timber.d("MarkReadContentRunnable: posted");
      content.setRead(1);
      ContentManager.get(contextWR.get()).updateContent(content);
    }
  }
  

  //***** Service Receiver
  /***********************************************************************************/
  public static class OnScreenTurnOnReceiver extends BroadcastReceiver {
    protected WeakReference<Context> contextWR;

    public void setContextWR(Context c) {
      this.contextWR = new WeakReference<>(c);
    }

    public void clear() {
      if (contextWR != null) {
        this.contextWR.clear();
        contextWR = null;
      }
    }

    public OnScreenTurnOnReceiver(Context c) {
      setContextWR(c);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Timber.i("OnScreenTurnOnReiver onReceive");
      if (contextWR != null && contextWR.get() != null) {
        ((SwipeService) contextWR.get()).showLock(contextWR.get(), intent.getAction());
      }
    }

  }

  /**
   * Each local DATA_BROADCAST queues a content reload on the shared executor while the service is
   * still reachable.
   */
  public static class UpdateContentReceiver extends BroadcastReceiver {
    protected WeakReference<Context> contextWR;

    public void setContextWR(Context c) {
      this.contextWR = new WeakReference<>(c);
    }

    public void clear() {
      if (contextWR != null) {
        this.contextWR.clear();
        contextWR = null;
      }
    }

    public UpdateContentReceiver(Context c) {
      setContextWR(c);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (contextWR != null && contextWR.get() != null) {
        mBackTP.execute(new LoadContensRunnable(contextWR.get()));
      }
    }

  }

  /**
   * Holds the service strongly until destroy(); each call-state change stores the state and pauses
   * the lock while ringing or off-hook, resuming it when idle.
   */
  public static class CallStateListener extends PhoneStateListener {
    int state = TelephonyManager.CALL_STATE_IDLE;
    SwipeService _service;

    CallStateListener(SwipeService swipeService) {
      _service = swipeService;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);
      this.state = state;
      _service.pauseLock(callStateProcess(state));
    }

    public int getCallState() {
      return state;
    }

    public void destroy() {
      _service = null;
      state = TelephonyManager.CALL_STATE_IDLE;
    }
  }

  ;

  /**
   * positionSelected starts at -1, so the first selection counts as a forward swipe. A forward
   * swipe tracks the event, marks the wizard step done and marks the previously selected item
   * read; any change away from pagerCurrentItem marks that item seen and clears isWebOpen. state
   * mirrors the pager's scroll state, with 0 meaning idle.
   */
  class PageChangeListener implements ViewPager.OnPageChangeListener {
    public int positionSelected = -1;
    public int state = -1;
    public boolean wasSwipe = false;

    @Override
    public void onPageSelected(int position) {

      showClock(position == 0);

      IContent feed;
      if (positionSelected < position) {
        ((Appz) getApplication()).trackEvent("UI", "swipe_next",
          getTrackLabel());
        if (!SettingsUtils.getWizard3SwipeLeftDone()) {
          SettingsUtils.setWizard3SwipeLeftDone(true);
        }

        try {
          feed = mPagerAdapterHorizontal.getContent(positionSelected);
          markRead(feed);
        } catch (Exception ex) {

        }
      } else {
        ((Appz) getApplication()).trackEvent("UI", "swipe_back",
          getTrackLabel());

      }
      positionSelected = position;
      Timber.d("horizontal onPageSelected---" + positionSelected + "--" + state + "--------");

      feed = null;
      if (mPagerAdapterHorizontal != null) {
        feed = mPagerAdapterHorizontal.getContent(pagerCurrentItem);
      }

      // Moving from page 0 to page 1 marks item 0 as seen (1), provided pagerCurrentItem is still
      // inside the adapter's list.
      if (position != pagerCurrentItem
        && pagerCurrentItem < mPagerAdapterHorizontal.getContents().size()) {
        setSeen(feed, 1);
        Timber.d("swipe to next news set isWebOpen:" + isWebOpen);
        isWebOpen = false;
      }
      updateFAB(position, feed);

      if (pagerCurrentItem < position) {
        if (position >= 1) {
          wasSwipeRight = true;
        }
      }
      backPressed = false;
      pagerPrevItem = pagerCurrentItem;
      pagerCurrentItem = position;
      wasSwipe = true;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      this.state = state;
      Timber.d("horizontal onPageScrollStateChanged---selected=" + positionSelected + "state=" + state + "--------");
    }

    public void onPageScrollSettlingStarted(int sx,
                                            int sy, int dx, int dy, int duration) {
    }
  }
}
