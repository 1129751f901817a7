/*
 * Runs a foreground lock-screen overlay that appears when the screen turns on and shows a
 * horizontally paged list of content cards, with a linked image pager and a color-blended
 * background. Screen on/off, alarm and call-state events feed showLock and pauseLock, which decide
 * whether to build the overlay through showLockScreen or only hide or show it. A full swipe, the
 * unlock button or a matching lock pattern ends the session through unlock and stop, which release
 * the views via destroyView. Content is read from the content provider on a one-thread background
 * executor and posted back to the overlay's UI thread, where updateContentList either refills the
 * existing adapters or replaces them. Static flags isPaused, isScreenOn and isUpdateView are
 * shared by every instance in the process, and isUnlocking and isUpdatingContents block color
 * animations while the lists change.
 */
package com.elvodex.android.service;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.util.Settings;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.elvodex.android.Constants;
import com.elvodex.android.R;
import com.elvodex.android.SwipeAppz;
import com.elvodex.android.activity.LoginFeedlyActivity;
import com.elvodex.android.activity.MainActivity;
import com.elvodex.android.activity.SOActivity;
import com.elvodex.android.activity.SOPinActivity;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.adapters.HorizontalPagerAdapter;
import com.elvodex.android.adapters.ImagePagerAdapter;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.content_providers.FeedsCP;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.ScreenLockType;
import com.elvodex.android.notifications.SwipeNotificationsSender;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.MaterialDesignUtils;
import com.elvodex.android.utils.SettingsUtils;
import com.elvodex.android.utils.VLog;
import com.elvodex.android.view.DimPageTransformer;
import com.elvodex.android.view.SOView;
import com.elvodex.android.view.SuprematismView;
import com.elvodex.android.view.SwipeViewPager;
import com.elvodex.android.view.TextClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import me.imid.swipebacklayout.lib.SwipeBackPinLayout;

public class SwipeService2 extends Service implements SwipeBase {
	/**
	 * Set true by stop and by content loads that arrive while the screen is on; while true,
	 * showSwipeLock queues a fresh content load for an existing overlay.
	 */
	private static boolean isUpdateView = true;
	private static boolean isScreenOn = true;
	/**
	 * Set only by pauseLock, which alarm and call events drive; while true, showLockScreen,
	 * showLock and showSwipeLock neither build nor show the overlay.
	 */
	private static boolean isPaused = false;
	/**
	 * Broadcast actions from the deskclock app: the alert action pauses the lock and the dismiss,
	 * snooze and done actions resume it.
	 */
	public static final String ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
	public static final String ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
	public static final String ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";
	public static final String ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";
	private static String tag = SwipeService2.class.getSimpleName();
	/**
	 * Package that IncomingHandler treats as the home screen; showLockScreen replaces it with the
	 * package resolved for the HOME intent, so this literal remains only if every lookup has
	 * failed.
	 */
	private static String homeLauncher = "com.google.android.googlequicksearchbox";

	private BroadcastReceiver screenReceiver = null;
	private BroadcastReceiver updateContentRceiver = null;
	private CallStateListener callStateListener = null;

	/**
	 * Cleared by the overlay's touch listener on ACTION_UP or ACTION_CANCEL; nothing in this class
	 * sets it to true.
	 */
	public boolean mBackTouchStarted = false;
	public Rect backBoundsRect = new Rect();
	public int width;
	public int height;
	/**
	 * Reset by each showLockScreen and set once the horizontal pager moves forward to a page at
	 * position 1 or later.
	 */
	private boolean wasSwipeRight = false;
	/**
	 * True from the start of the slide-out animation until stop; updateContentList and
	 * changeSuprColors do nothing while it is set.
	 */
	private boolean isUnlocking = false;

	/**
	 * True while updateContentList swaps adapters, so that page callbacks fired during the rebuild
	 * do not start color animations.
	 */
	private boolean isUpdatingContents = true;
	private boolean backPressed = false;

	private ScreenLockType screenLockType = ScreenLockType.SWIPE;
	private boolean isPatternUnlocked = false;
	/**
	 * Set by low memory and by the unlock button; restartIfNeeded then requests garbage collection
	 * instead of sending stats.
	 */
	private boolean isRestartNeeded = false;

	private int pagerPrevItem;
	/**
	 * Index into the horizontal adapter's contents; onPageSelected uses it to mark the card that
	 * was just left as seen.
	 */
	private int pagerCurrentItem;
	/**
	 * Milliseconds a wrongly drawn pattern stays in Wrong mode before mLockPatternViewReloader
	 * clears it.
	 */
	private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L;
	/**
	 * Message code that IncomingHandler posts to itself to repeat its one-second poll.
	 */
	private static final int MSG_GETRUNNINGTASK = 57;

	/* *********************** THIRD PARTY ****************************** */
	private IEncrypter mEncrypter;

	/* ********************** BACK THREAD ****************************** */

	private static LinkedBlockingQueue<Runnable> mBackQ = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum size are both 1 and the queue is unbounded, so content loads and seen or
	 * read writes run one at a time in submission order and the pool never adds a second thread.
	 */
	private static ThreadPoolExecutor mBackTP = new ThreadPoolExecutor(1, 1, 3L,
			Constants.KEEP_ALIVE_TIME_UNIT, mBackQ);

	/* ***********************HORIZONTAL PAGER ************* */

	private HorizontalPagerAdapter mPagerAdapterHorizontal;

	/* ***********************IMAGE FILPPER ************* */
	private ImagePagerAdapter mImageFlipperAdapter;

	/* *********************** LAYOUT ******************* */
	private View mParenLayout;
	private View mSuprContainer;
	private RelativeLayout mClockLayout;
	/**
	 * Root of the lock UI; null means no overlay has been built yet or destroyView has released
	 * it, and several paths call showLockScreen only in that case.
	 */
	private SOView overlayView;
	private View mTransparentDim;
	private SuprematismView mSuprematismView;
	private SwipeViewPager mImageFlipper;
	SwipeViewPager viewPagerHorizontal;

	/* ********************** SWIPE LOCK PIN ***************************** */
	private SwipeBackPinLayout mTouchView;
	private LockPatternView mLockPatternView;
	private View mLockPatternLayout;
	/**
	 * Sized to the system status bar height in updateContentList; the fallback image flipper
	 * layout in showLockScreen subtracts its height.
	 */
	private View statusBarRect;

	/* *********************** ACTIVITY MANAGER ***************--*/
	private ActivityManager actvityManager;
	/**
	 * Top activity recorded by isAlarmRunning or by the first IncomingHandler poll; later polls
	 * compare new top packages against it.
	 */
	private ComponentName componentInfo;

	/* ****************************IMAGE LOADER**********************************/
	private ImageLoaderSV mImageLoader;

	/**
	 * Stops at once when the lock is disabled; otherwise enters the foreground with a
	 * notification, registers the screen, content, alarm and call listeners, and caches the screen
	 * size. The overlay is not built here: onStartCommand or a screen event builds it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		VLog.d(tag, "SOService!!! onCreate() " + new Date());
		if (!SettingsUtils.isLockEnabled()) {
			destroySelf();
		} else {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			startForeground(232, new SwipeNotificationsSender(this)
					.buildNotification(232, ""));
			registerOnScreenReceiver(true);
			registerUpdateContentReceiver(true);
			registerAlarmAlertReceiver();
			registerCallListener();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displaymetrics);
			// Falls back to 800 by 600 when the display reports zero or less, so the edge size,
			// slide distance and layout math never start from 0.
			height = displaymetrics.heightPixels > 0 ? displaymetrics.heightPixels : 800;
			width = displaymetrics.widthPixels > 0 ? displaymetrics.widthPixels : 600;

			SettingsUtils.setDisplayMetrics(height, width);
		}
	}

	/**
	 * Builds the overlay on first use, or makes the existing one visible again, then wires the
	 * swipe gesture, pattern panel, unlock button, content and clock. isInit records whether the
	 * views were just inflated; the measure and page-change listeners are attached only in that
	 * case. It ends by queueing a content load and opening the login activity when the user is not
	 * logged in.
	 */
	private void showLockScreen() {
		isUnlocking = false;
		isPatternUnlocked = false;
		VLog.d(tag, "SOService!!! showLockScreen()");
		if (isPaused) {
			VLog.d(tag, "SOService!!! isPause = return");
			return;
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A ringing or off-hook call takes priority: the session is torn down instead of
			// drawing the lock over the call.
			if (callStateProcess(telephonyManager.getCallState())) {
				stop();
			} else {

				try {
					// Resolves the current HOME activity so IncomingHandler can tell a move to the
					// home screen apart from a move to another app; if resolving fails, the
					// previous homeLauncher value is kept.
					Intent homeIntent = new Intent();
					homeIntent.setAction(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					ResolveInfo ri = getPackageManager().resolveActivity(homeIntent, 0);
					homeLauncher = ri.activityInfo.packageName;
					VLog.d(tag, "homeLauncher package =" + homeLauncher);
				} catch (Exception e) {
					Log.w(tag, "homeLauncher error = " + e.getMessage());
					e.printStackTrace();
				}

				boolean isInit = true;
				if (overlayView == null) {
					overlayView = new SOView(getApplicationContext(), R.layout.swipe_lockscreen_with_pattern);
				} else {
					// A non-null overlayView means these child references are still set, because
					// destroyView clears them together with the overlay.
					overlayView.setVisibility(View.VISIBLE);
					mParenLayout.setVisibility(View.VISIBLE);
					mTouchView.setVisibility(View.VISIBLE);
					isInit = false;
				}

				screenLockType = SettingsUtils.getScreenLockType();
				wasSwipeRight = false;
				mParenLayout = overlayView.findViewById(R.id.parent_layout);

				// In test-lock mode the content starts invisible and slideInLock later brings it
				// in from the right edge.
				if (isShowTestLock) {
					mParenLayout.setVisibility(View.INVISIBLE);
				} else {
					mParenLayout.setVisibility(View.VISIBLE);
				}

				mSuprContainer = overlayView.findViewById(R.id.supr_container);

				mClockLayout = (RelativeLayout) overlayView.findViewById(R.id.clock_layout);
				((TextView) overlayView.findViewById(R.id.textClockTime)).setTypeface(SwipeAppz.robotoThin);
				((TextView) overlayView.findViewById(R.id.textClockDate)).setTypeface(SwipeAppz.robotoBold);

				VLog.d(tag, "SwipeBackLayout setContentView");
				mTouchView = (SwipeBackPinLayout) overlayView.findViewById(R.id.swipe_back_layout);
				mTouchView.setContentView(mParenLayout);

				mTouchView.setEnableGesture(true);
				// An edge size equal to the screen width lets a drag begin anywhere across the
				// screen rather than only near an edge.
				mTouchView.setEdgeSize(width);
				mTouchView.setEdgeTrackingEnabled(11);
				mTouchView.addSwipeListener(new SwipeBackPinLayout.SwipeListener() {

					@Override
					public void onScrollStateChange(int state, float scrollPercent) {
						VLog.d(tag, "SwipeListener: onScrollStateChange" + state + "-" + scrollPercent + "-"
								+ pagerCurrentItem);
						if (screenLockType == ScreenLockType.PATTERN && mLockPatternView != null) {
							if (mLockPatternLayout.getAlpha() < 1) {
								CommonUtils.setAlpha(mLockPatternLayout, scrollPercent);
								if (scrollPercent >= 0.5) {
									showPatternView();
								}
							}
						} else {
							if (scrollPercent >= 1) {
								onUnlockDone();
								stop();
							}
						}
					}

					@Override
					public void onEdgeTouch(int edgeFlag) {

					}

					@Override
					public void onScrollOverThreshold() {

					}

					@Override
					public void onScrollStarted(int toX, int duration) {

					}
				});

				// In pattern mode the panel is laid out but transparent and its input disabled
				// until a swipe or the unlock button reveals it.
				if (ScreenLockType.PATTERN == screenLockType) {
					mLockPatternView = (LockPatternView) overlayView.findViewById(R.id.pattern);
					mLockPatternView.setEnabled(false);
					mLockPatternLayout = overlayView.findViewById(R.id.pattern_layout);
					CommonUtils.setAlpha(mLockPatternLayout, 0f);
					mLockPatternLayout.setVisibility(View.VISIBLE);

					mTouchView.setScrollAnimation(false);
				}

				overlayView.findViewById(R.id.unlock_button).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						isRestartNeeded = true;
						overlayView.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (overlayView != null
										&& (ScreenLockType.PATTERN != screenLockType || isPatternUnlocked)) {
									stop();
								}
							}
						}, 600);
						unlock();
					}
				});
				// On reuse, restores the container offset and clock visibility left over from the
				// previous session.
				if (!isInit) {
					mSuprContainer.setTranslationX(0);
					mClockLayout.setVisibility(View.VISIBLE);
				}

				isHeader = true;
				SwipeAppz.hideSoftKeyboard(overlayView);
				// The list is freshly created, so it always starts with just the greeting content;
				// real cards arrive later through LoadContensRunnable.
				List<Content> list = new ArrayList<Content>();
				if (list.size() == 0) {
					list.add(FeedsCP.getHellowContent(this));
				}
				updateContentList(list, 0);
				if (isInit) {
					VLog.d(tag, "SOService: mSuprematismView.setOnMesureListener()");
					initClock();
					// With a suprematism view, the image flipper is sized to its visible rect now
					// and again whenever it finishes measuring. Without one, the flipper takes
					// fixed shares of the height below the status bar: height 800 and a 50-pixel
					// bar give h 750, top margin 112 and height 375.
					if (mSuprematismView != null) {
						mSuprematismView.setOnMesureListener(new SuprematismView.OnMesureListener() {

							@Override
							public void onMeasureDone() {
								VLog.d(tag, "onMeasureDone:");
								Rect rect = mSuprematismView.getVisibleRect();
								if (rect != null)
									updateLayoutParams(rect);
							}
						});

						Rect rect = mSuprematismView.getVisibleRect();
						updateLayoutParams(rect);
					} else {
						RelativeLayout.LayoutParams flipperParams = (RelativeLayout.LayoutParams) mImageFlipper.getLayoutParams();
						int h = height - statusBarRect.getHeight();
						flipperParams.topMargin = h * 15 / 100;
						flipperParams.height = h * 50 / 100;
						mImageFlipper.setLayoutParams(flipperParams);
					}
					viewPagerHorizontal.setOnPageChangeListener(mOnPageChangeListener);
				}

				if (isShowTestLock) {
					mParenLayout.setVisibility(View.INVISIBLE);
					slideInLock();
				}

				// Queues a database load whose result is merged on the overlay's UI thread and
				// replaces the greeting with real cards.
				mBackTP.execute(new LoadContensRunnable());

				if (!SettingsUtils.isLogedIn()) {
					startActivity(new Intent(this, LoginFeedlyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}
	}

	/**
	 * Treats a top activity from the deskclock package as a ringing alarm: pauses the lock and
	 * returns true. Otherwise it calls pauseLock(false), which can build the overlay when a lock
	 * is pending, and returns false.
	 */
	private boolean isAlarmRunning() {
		actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = actvityManager.getRunningTasks(1);

		if ((taskInfo != null) && (taskInfo.size() > 0)) {
			componentInfo = taskInfo.get(0).topActivity;
			if ((componentInfo != null) && (componentInfo.getPackageName() != null)) {
				if (componentInfo.getPackageName().startsWith("com.android.deskclock")) {
					VLog.d(tag, "showLockScreen current task =" + componentInfo);
					pauseLock(true);
					return true;
				}
			}
		}
		pauseLock(false);
		return false;
	}

	/**
	 * Records the current card as seen (1) when its web view was open, or as unlocked (2)
	 * otherwise, then sends the swipe_unlock event; an error reading the card is logged and does
	 * not stop the tracking call.
	 */
	private void onUnlockDone() {
		if (mPagerAdapterHorizontal != null) {
			try {
				Content content = mPagerAdapterHorizontal.getContent(pagerCurrentItem);
				VLog.d(tag, "isWebOpen:" + isWebOpen);
				if (isWebOpen) {
					setSeen(content, 1);
				} else {
					setSeen(content, 2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		((SwipeAppz) getApplication()).trackEvent("UI", "swipe_unlock", getTrackLabel());
	}

	/**
	 * Makes the pattern panel opaque, enables input and attaches the listener that compares a
	 * finished pattern.
	 */
	private void showPatternView() {
		CommonUtils.setAlpha(mLockPatternLayout, 1f);
		mLockPatternView.setEnabled(true);
		mLockPatternView.setOnPatternListener(mLockPatternViewListener);
	}

	/**
	 * Does nothing for a null pattern. Otherwise it reads the stored pattern on a background
	 * thread and compares it either with the decrypter's output or with the SHA-1 of the drawn
	 * cells; no stored pattern yields false. On the UI thread a match shows Correct and unlocks,
	 * and a mismatch shows Wrong and clears the pattern after the reload delay.
	 */
	private void doComparePattern(final List<LockPatternView.Cell> pattern) {
		VLog.d(tag, "doComparePattern:" + pattern);
		if (pattern != null) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;

					final char[] str = Settings.Security.getPattern(SwipeService2.this);
					if (str != null) {
						/**
						 * If encrypting/decrypting callback was set, use it.
						 * Otherwise, SHA-1 is used.
						 */
						if (mEncrypter != null)
							result = pattern.equals(mEncrypter.decrypt(SwipeService2.this, str));
						else
							result = (Arrays.equals(str, LockPatternUtils.patternToSha1(pattern).toCharArray()));
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Set before unlock is called, because unlock slides the lock out only when
					// isPatternUnlocked is true; otherwise it would just show the pattern again.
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

			}.execute();
		}
	}

	/**
	 * Ignored while unlocking. Refills the existing adapters only when the old list holds real
	 * content, else creates new adapters; e.g. an old list holding only the greeting (size 1) gets
	 * new adapters. Both pagers then jump to currentNum without animation, colors reset to grey,
	 * and a 500 ms color animation runs toward the shown card.
	 */
	private void updateContentList(List<Content> contentList, int currentNum) {
		if (!isUnlocking) {
			isUpdatingContents = true;
			Log.i(tag, "!!! updateContentList size=" + contentList.size());
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			statusBarRect = overlayView.findViewById(R.id.status_bar_rect);
			if (statusBarRect != null) {
				ViewGroup.LayoutParams params = statusBarRect.getLayoutParams();
				params.height = getStatusBarHeight(this);
				statusBarRect.setLayoutParams(params);
				// From KitKat on, the status bar area stays as a transparent spacer; on older
				// versions it is removed from the layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					statusBarRect.setBackgroundColor(0);
				} else {
					statusBarRect.setVisibility(View.GONE);
				}
			}

			viewPagerHorizontal = (SwipeViewPager) overlayView.findViewById(R.id.view_pager_horizontal);
			viewPagerHorizontal.setLogTag("Horizontal");
			boolean isRefill = true;
			List<Content> mContentList = null;
			if (mPagerAdapterHorizontal != null) {
				mContentList = mPagerAdapterHorizontal.getContents();
			}
			// Negative ids mark placeholder cards that are not stored in the database;
			// getTrackLabel reads -2 as the greeting.
			if (mContentList == null || mContentList.size() <= 1
					|| mContentList.get(pagerCurrentItem).id < 0) {
				VLog.d(tag, "!!! updateContentList set isRefill = false. " + mContentList);
				isRefill = false;
			}
			mContentList = contentList;
			VLog.d(tag, "!!! updateContentList size=" + mContentList.size());
			mPagerAdapterHorizontal = (HorizontalPagerAdapter) viewPagerHorizontal.getAdapter();
			if (mPagerAdapterHorizontal != null && isRefill) {
				VLog.d(tag, "!!! updateContentList refill adapter");
				mPagerAdapterHorizontal.refill(mContentList);

				viewPagerHorizontal.invalidate();
			} else {
				VLog.d(tag, "!!! updateContentList not refill create new adapter");
				mPagerAdapterHorizontal = new HorizontalPagerAdapter(this, mContentList, layoutInflater, overlayView,
						viewPagerHorizontal);
				viewPagerHorizontal.setAdapter(mPagerAdapterHorizontal);
			}

			pagerPrevItem = currentNum;
			pagerCurrentItem = currentNum;
			viewPagerHorizontal.setCurrentItem(currentNum, false);
			viewPagerHorizontal.setIsScrollToRight(true);

			mSuprematismView = (SuprematismView) overlayView.findViewById(R.id.suprematism_frame);

			// Resets both colors to grey so the next color animation starts from a known value.
			MaterialDesignUtils.MDColor grey = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
			mSuprematismView.setColors(grey);
			updateSuprColor(grey.color, grey.color);

			// Returns false so touches still reach child views; the listener only clears
			// mBackTouchStarted.
			overlayView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
						VLog.d(tag, "ACTION_UP: mBackTouchStarted:" + mBackTouchStarted);
						mBackTouchStarted = false;
					}
					return false;
				}
			});
			mImageFlipper = (SwipeViewPager) overlayView.findViewById(R.id.image_flipper);
			mImageFlipper.setLogTag("ImageFlipper");

			mImageFlipper.setHorizontalFadingEdgeEnabled(false);
			mImageFlipper.setOverScrollMode(View.OVER_SCROLL_NEVER);

			mImageFlipperAdapter = (ImagePagerAdapter) mImageFlipper.getAdapter();
			if (mImageFlipperAdapter != null && isRefill) {
				mImageFlipperAdapter.refill(mContentList);
				mImageFlipper.invalidate();
			} else {
				mImageFlipperAdapter = new ImagePagerAdapter(this, mContentList, layoutInflater, mImageFlipper,
						mSuprematismView);
				mImageFlipper.setAdapter(mImageFlipperAdapter);
			}

			mImageFlipper.setCurrentItem(currentNum, false);
			mImageFlipper.setIsScrollToRight(true);
			mImageFlipper.setPageTransformer(false, new DimPageTransformer());
			// Links the image flipper to the horizontal pager so moves of the horizontal pager
			// also drive the flipper.
			viewPagerHorizontal.setConnectedViewPager(mImageFlipper);
			// A new listener each time, so positionSelected and state start again at -1 for the
			// new list.
			mOnPageChangeListener = new PageChangeListener();
			viewPagerHorizontal.setOnPageChangeListener(mOnPageChangeListener);
			// Cleared before the call below, because changeSuprColors rejects every call while
			// isUpdatingContents is true.
			isUpdatingContents = false;
			if (contentList.size() > 0) {
				VLog.d(tag, "After updateContentList changeSuprColors:");
				changeSuprColors(500, contentList.get(viewPagerHorizontal.getCurrentItem()));
			}

		}
	}

	/**
	 * Seen codes are 1 for seen and 2 for unlocked. Writes only for database cards (id 0 or more)
	 * and only when the code changes or is 2, but never turns a seen card into unlocked: seen 1
	 * over 0 writes, 1 over 1 skips, 2 over 1 skips, 2 over 2 writes again.
	 */
	private void setSeen(Content c, int seen) {
		VLog.d(tag, "setSeen:" + c + "-" + (seen == 1 ? "SEEN" : seen == 2 ? "UNLOCKED"
				: "NOT_SEEN"));
		if ((c != null) && (c.id >= 0)
				&& ((seen != c.seen) || (seen == 2)) && ((seen != 2) || (c.seen != 1))) {
			mBackTP.execute(new SetSeenContentRunnable(c, seen));
		}
	}

	/**
	 * Pauses the lock while a call is ringing or off-hook and resumes it at idle.
	 */
	public class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			pauseLock(callStateProcess(state));
		}
	}

	/**
	 * c1 must be non-null, since the log line reads its fields before any check. Skips while
	 * unlocking or rebuilding, or when c1 is no longer the card under the horizontal pager, which
	 * drops stale callbacks. Otherwise it cancels any running color animation and animates a 0 to
	 * 1 fraction over duration ms, blending c1's colors with the current ones and pushing each
	 * frame to the container, the suprematism view and the adapter.
	 */
	public void changeSuprColors(int duration, final Content c1) {
		VLog.d(tag, "changeSuprColors: content:" + c1 + ",colorTest:" + c1.colorTest + ",colorTest:" + c1.colorBright
				+ ",colorTest:" + c1.colorDark + ";" + "isUnlocking=" + isUnlocking);
		if (isUnlocking || isUpdatingContents
				|| ((mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem()) != null) && (c1.id != (mPagerAdapterHorizontal
						.getContent(viewPagerHorizontal.getCurrentItem()).id)))) {
			VLog.d(tag, "changeSuprColors: false");
		} else {
			VLog.d(tag, "changeSuprColors: true");
			if (colorChangeAnim != null) {
				colorChangeAnim.cancel();
			}
			colorChangeAnim = ValueAnimator.ofFloat(0, 1);
			colorChangeAnim.setDuration(duration);

			colorChangeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			colorChangeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int color1;
					int color2;
					float positionOffset = (float) (animator.getAnimatedValue());
					color1 = MaterialDesignUtils.colorTransmition(c1.colorBright, currentSuprColorBright, positionOffset);
					color2 = MaterialDesignUtils.colorTransmition(c1.colorDark, currentSuprColorDark, positionOffset);

					updateSuprColor(color1, color2);
					if (mSuprematismView != null) {
						mSuprematismView.setColors(color1, color2);
					}

					if (mPagerAdapterHorizontal != null) {
						mPagerAdapterHorizontal.updateCurrentColor(color1);
					}
				}
			});
			colorChangeAnim.start();
		}
	}

	/**
	 * Last colors passed to updateSuprColor; each color animation blends from them.
	 */
	int currentSuprColorBright = 0;
	int currentSuprColorDark = 0;
	ValueAnimator colorChangeAnim = null;

	/**
	 * In pattern mode without a match, only reveals and resets the pattern and returns. Otherwise
	 * it hides the pattern, sets isUnlocking, slides the content one screen width to the right
	 * over 500 ms, and calls stop when the slide ends.
	 */
	@Override
	public void unlock() {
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
				mLockPatternView.setVisibility(View.INVISIBLE);
			}
		}
		isUnlocking = true;
		Animation anim = new TranslateAnimation(0, width, 0, 0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stop();
			}
		});
		mParenLayout.startAnimation(anim);
	}

	/**
	 * Mirror of the unlock slide, moving the content in from one screen width to the right; it is
	 * made visible when the animation starts because showLockScreen left it invisible in test
	 * mode.
	 */
	public void slideInLock() {
		Animation anim = new TranslateAnimation(width, 0, 0, 0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mParenLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mParenLayout.startAnimation(anim);
	}

	/**
	 * The parameter shadows the static field, so the field is written through the class name. With
	 * an overlay, only its visibility changes; with none, resuming builds the overlay only when a
	 * lock is still pending.
	 */
	private void pauseLock(boolean isPaused) {
		VLog.i(tag, "pauseLock:" + isPaused);
		SwipeService2.isPaused = isPaused;
		if (overlayView != null) {
			overlayView.setVisibility(isPaused ? View.GONE : View.VISIBLE);
		} else {
			if (!isPaused && SettingsUtils.isShowLockScreen()) {
				showLockScreen();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		VLog.i(tag, "onLowMemory() " + new Date());
		if (!SettingsUtils.isShowLockScreen()) {
			VLog.i(tag, "onLowMemory() restart" + new Date());
			destroySelf();
		} else {
			VLog.i(tag, "onLowMemory() restart later" + new Date());
			isRestartNeeded = true;
			if (mImageLoader != null) {
				mImageLoader.clearCache();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VLog.i(tag, "onDestroy() " + new Date());
		if (!SettingsUtils.isShowLockScreen()) {
			destroy_2();
		}
		if (mImageLoader != null) {
			mImageLoader.destroy();
			mImageLoader = null;
		}
		if (SettingsUtils.isLockEnabled()) {
			Intent myIntent = new Intent(getApplicationContext(), RestartAppReceiver.class);
			sendBroadcast(myIntent);
		}
		registerOnScreenReceiver(false);
		registerUpdateContentReceiver(false);
		unregisterAlarmAlertReceiver();
		unregisterCallListener();

		alarmAlertReceiver = null;
		screenReceiver = null;
		updateContentRceiver = null;
		callStateListener = null;
	}

	/**
	 * Releases the views and finishes the helper activity started by SOActivity.startFakeActivity.
	 */
	private void destroy_2() {
		destroyView();
		SOActivity.finishFakeActivity(getApplicationContext());
	}

	/**
	 * Detaches adapters, listeners and pager links before nulling the fields, so no callbacks
	 * reach released views. Each step checks for null, so a second call after teardown does
	 * nothing more.
	 */
	private void destroyView() {

		if (mPagerAdapterHorizontal != null) {
			mPagerAdapterHorizontal.onDestroy();
		}
		mPagerAdapterHorizontal = null;

		if (mImageFlipperAdapter != null) {
			mImageFlipperAdapter.onDestroy();
		}
		mImageFlipperAdapter = null;

		if (viewPagerHorizontal != null) {
			viewPagerHorizontal.setOnPageChangeListener(null);
			viewPagerHorizontal.setConnectedViewPager(null);
		}
		viewPagerHorizontal = null;

		if (mImageFlipper != null) {
			mImageFlipper.setOnPageChangeListener(null);
			mImageFlipper.setConnectedViewPager(null);
		}
		mImageFlipper = null;

		if (mTouchView != null) {
			mTouchView.setContentView(null);
		}
		mTouchView = null;

		mSuprematismView = null;

		mSuprContainer = null;
		mParenLayout = null;
		mLockPatternView = null;
		mLockPatternLayout = null;
		mClockLayout = null;

		if (overlayView != null) {
			overlayView.unload();
			overlayView = null;
		}

		if (mImageLoader != null) {
			mImageLoader.destroy();
			mImageLoader = null;
		}
		statusBarRect = null;

	}

	@Override
	public ImageLoaderSV getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoaderSV(width, width, height);
		}
		return mImageLoader;
	}

	public void setImageLoader(ImageLoaderSV loader) {
		mImageLoader = loader;
	}

	public class OnScreenTurnOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			VLog.i(tag, "OnScreenTurnOnReiver onReceive");
			showLock(context, intent.getAction());
		}
	}

	/**
	 * Screen-off stores the time and marks a lock as pending, then falls through to the show step,
	 * so the overlay is prepared while the screen is dark. Screen-on is ignored when no lock is
	 * pending or less than 5000 ms have passed since screen-off, e.g. off at t and on at t+3000.
	 * If not paused and no call is active, a secure keyguard gets the PIN activity instead of the
	 * overlay. When the lock is disabled, the system keyguard is re-enabled.
	 */
	public void showLock(Context context, String action) {
		boolean isLockyEnabled = SettingsUtils.isLockEnabled();
		VLog.i(tag, "OnScreenTurnOnReiver onReceive enabled=" + isLockyEnabled + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (isLockyEnabled == true) {
			if (action == Intent.ACTION_SCREEN_OFF) {
				VLog.i(tag, "OnScreenTurnOnReiver onReceive ACTION_SCREEN_OFF");
				isScreenOn = false;
				time_SCREEN_OFF = System.currentTimeMillis();
				SettingsUtils.setShowLockScreen(true);
			}

			if (action == Intent.ACTION_SCREEN_ON) {
				if (!SettingsUtils.isShowLockScreen() || System.currentTimeMillis() - time_SCREEN_OFF < 5000) {
					VLog.i(tag,
							"OnScreenTurnOnReiver onReceive ACTION_SCREEN_ON SettingsUtils.isShowLockScreen()=FALSE OR it's to Fast less then 5 sec");
					return;
				}
				VLog.i(tag, "OnScreenTurnOnReiver onReceive ACTION_SCREEN_ON SettingsUtils.isShowLockScreen()=TRUE");
				isScreenOn = true;
			}

			if (!isPaused) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (callStateProcess(telephonyManager.getCallState())) {
					VLog.i(tag, "OnScreenTurnOnReiver callStateProcess=true");
				} else {
					SwipeAppz.disableKeyguard();
					/* Check if Secure Keyguard is Displayed */
					if (SwipeAppz.checkSecureKeyguard()) {
						VLog.i(tag,
								"OnScreenTurnOnReiver start SwipeOverlayPINActivity, checkSecure is true!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						destroyView();
						SOActivity.finishFakeActivity(getApplicationContext());
						SOPinActivity.start(context);

					} else {
						VLog.i(tag,
								"OnScreenTurnOnReiver start SwipeOverlayService, checkSecure is false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						((SwipeAppz) getApplication()).trackScreen("LockScreen", true);
						showSwipeLock();
					}
				}
			}

		} else {
			SwipeAppz.reanableKeyguard();
		}
	}

	/**
	 * Ringing and off-hook count as an active call; idle and any unknown state do not.
	 */
	public static boolean callStateProcess(int state) {
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			return true;
		case TelephonyManager.CALL_STATE_IDLE:
		default:
			return false;
		}
	}

	/**
	 * Screen on and off broadcasts reach only receivers registered at runtime, so this
	 * registration is what delivers them. Errors, such as unregistering a receiver that was never
	 * registered, are logged and swallowed.
	 */
	private void registerOnScreenReceiver(boolean isRegister) {
		try {
			if (isRegister) {
				IntentFilter iflt = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				iflt.addAction(Intent.ACTION_SCREEN_ON);
				iflt.setPriority(1000);
				if (screenReceiver == null) {
					screenReceiver = new OnScreenTurnOnReceiver();
				}
				registerReceiver(screenReceiver, iflt);
			} else {
				unregisterReceiver(screenReceiver);
			}
		} catch (Exception ex) {
			Log.e(tag, "registerOnScreenReceiver error:" + ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive; the
	 * field is nulled on unregister so the next registration creates a new receiver.
	 */
	private void registerUpdateContentReceiver(boolean isRegister) {
		try {
			if (isRegister) {
				IntentFilter intentFilter = new IntentFilter("com.elvodex.android.DATA_BROADCAST");
				if (updateContentRceiver == null) {
					updateContentRceiver = new UpdateContentReceiver();
				}
				LocalBroadcastManager.getInstance(this).registerReceiver(updateContentRceiver, intentFilter);
			} else {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(updateContentRceiver);
				updateContentRceiver = null;
			}

		} catch (Exception ex) {
			Log.e(tag, "registerUpdateContentReceiver error:" + ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * Each data broadcast queues another load on the back thread.
	 */
	public class UpdateContentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mBackTP.execute(new LoadContensRunnable());
		}
	}

	/**
	 * With no overlay, builds one; otherwise queues a reload when flagged, when there is no
	 * adapter, or when fewer than two cards are shown (only the greeting). Every call that is not
	 * paused then starts the helper activity.
	 */
	private void showSwipeLock() {
		if (!isPaused) {
			if (overlayView == null) {
				showLockScreen();
			} else {
				if (isUpdateView || (mPagerAdapterHorizontal == null)
						|| mPagerAdapterHorizontal.getContents().size() < 2) {
					mBackTP.execute(new LoadContensRunnable());
				}
			}
			SOActivity.startFakeActivity(this);
		}
	}

	/**
	 * Registration errors are swallowed, so a failure leaves alarm events unhandled without
	 * affecting onCreate.
	 */
	protected void registerAlarmAlertReceiver() {
		IntentFilter filter = new IntentFilter(ALARM_ALERT_ACTION);
		filter.addAction(ALARM_DISMISS_ACTION);
		filter.addAction(ALARM_SNOOZE_ACTION);
		filter.addAction(ALARM_DONE_ACTION);
		if (alarmAlertReceiver == null) {
			alarmAlertReceiver = new AlarmAlertReceiver();
		}
		try {
			registerReceiver(alarmAlertReceiver, filter);
		} catch (Exception e) {
		}
	}

	protected void unregisterAlarmAlertReceiver() {
		try {
			if (alarmAlertReceiver != null) {
				unregisterReceiver(alarmAlertReceiver);
			}
		} catch (Exception e) {
		}
		alarmAlertReceiver = null;
	}

	/**
	 * Call-state callbacks drive pauseLock through CallStateListener; errors are printed and
	 * ignored.
	 */
	protected void registerCallListener() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (callStateListener == null) {
				callStateListener = new CallStateListener();
			}
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void unregisterCallListener() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			if (callStateListener != null)
				telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		callStateListener = null;
	}

	private WindowManager wm;

	/**
	 * Extends the flipper 2 pixels past the rect at top and bottom: top 100 and bottom 500 give
	 * top margin 98 and height 404.
	 */
	private void updateLayoutParams(Rect rect) {
		VLog.d(tag, "updateLayoutParams" + rect);
		if (rect != null && mImageFlipper != null) {
			RelativeLayout.LayoutParams flipperParams = (RelativeLayout.LayoutParams) mImageFlipper.getLayoutParams();
			flipperParams.topMargin = rect.top - 2;
			flipperParams.height = rect.bottom - rect.top + 4;
			mImageFlipper.setLayoutParams(flipperParams);
			mImageFlipper.invalidate();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns START_STICKY while the lock is enabled, so the system recreates the service after it
	 * is killed, and START_NOT_STICKY once it is disabled. The overlay is built only when a lock
	 * is pending and none exists, so repeated start commands do not rebuild it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = START_STICKY;
		Log.i(tag, "!!! onStartCommand =" + intent + "," + flags + "," + startId + " at " + new Date()
				+ " isLockEnabled()=" + SettingsUtils.isLockEnabled());

		if (!SettingsUtils.isLockEnabled()) {
			stopForeground(true);
			destroySelf();
			result = START_NOT_STICKY;
		} else {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("testlock")) {
					isShowTestLock = true;
				} else if (intent.getAction().equals("lowmemory")) {
					onLowMemory();
				}
			}

			if (SettingsUtils.isShowLockScreen() && overlayView == null) {
				showLockScreen();
			}

		}

		return result;
	}

	/**
	 * Releases the views before stopSelf so no overlay remains after the service ends.
	 */
	private void destroySelf() {
		VLog.i(tag, "destroySelf() at " + new Date());
		destroy_2();
		stopSelf();
	}

	/**
	 * Ends a lock session: clears the pending flag, flags a reload, stops the helper activity,
	 * cancels the color animation, and hides and releases the views. After a test lock it marks
	 * the wizard steps done and opens the main activity with the testlockdone action.
	 */
	private void stop() {
		VLog.i(tag, "Swipe Unlocked!!!!!!!!!! at " + new Date());
		SettingsUtils.setShowLockScreen(false);
		isUpdateView = true;
		SOActivity.stopFakeActivity(getBaseContext());
		if (colorChangeAnim != null) {
			colorChangeAnim.cancel();
		}

		if (overlayView != null) {
			overlayView.setVisibility(View.GONE);
		}
		destroyView();

		if (mImageLoader != null) {
			mImageLoader.clearCache();
		}
		isUnlocking = false;
		if (isShowTestLock) {
			SettingsUtils.setWizard3Done(true);
			SettingsUtils.setWizardSwipeRightDone(true);
			isShowTestLock = false;
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("testlockdone");
			startActivity(intent);
		}
		restartIfNeeded();
	}

	/**
	 * Chooses between requesting garbage collection and sending stats, based on isRestartNeeded.
	 */
	private void restartIfNeeded() {
		if (isRestartNeeded) {
			VLog.i(tag, "restartIfNeeded do restart!!!");
			System.gc();
		} else {
			VLog.i(tag, "restartIfNeeded markRead!!!");
			SSApiService.sendStats(this);
		}
	}

	/**
	 * Polls the top task once a second; removeMessages keeps a single loop. The first top package
	 * is recorded; the session is stopped, which also ends polling, once a different package other
	 * than this app, the system UI or the home screen comes to the front. With no ActivityManager
	 * it only reschedules.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			removeMessages(MSG_GETRUNNINGTASK);

			if (actvityManager != null) {
				List<ActivityManager.RunningTaskInfo> taskInfo = actvityManager.getRunningTasks(1);
				if (taskInfo != null && taskInfo.size() > 0 && taskInfo.get(0) != null) {
					ComponentName ci = taskInfo.get(0).topActivity;
					if (ci != null && ci.getPackageName() != null) {
						if (componentInfo == null) {
							componentInfo = ci;
						} else {
							String packageName = ci.getPackageName();
							if (!packageName.equals(componentInfo.getPackageName())
									&& !packageName.equals("com.elvodex.android")
									&& !packageName.equals("com.android.systemui")
									&& !packageName.equals(homeLauncher)) {
								VLog.d(tag, "IncomingHandler: stop service!");
								stop();
								return;
							}
						}
					}
				}
			}

			Message m = new Message();
			m.what = MSG_GETRUNNINGTASK;
			sendMessageDelayed(m, 1000);
		}
	}

	/**
	 * Launches SOActivity in a new task without animation, history or recents entry, passing a
	 * kill extra of 1.
	 */
	private static void stopFakeActivityByIntent(Context context) {
		Intent intent = new Intent(context, SOActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		Bundle myKillerBundle = new Bundle();
		myKillerBundle.putInt("kill", 1);
		intent.putExtras(myKillerBundle);
		context.startActivity(intent);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT, so repeated calls return the same pending intent
	 * with its extras updated.
	 */
	private PendingIntent notificationIntent() {
		Intent intent = new Intent(this, SwipeService2.class);
		intent.setAction("kill23");
		PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pending;
	}

	@Override
	public void refreshViews() {
		if (overlayView != null)
			overlayView.refresh();
	}

	/**
	 * Looks up the platform status bar dimension by name; returns 0 when the resource is not
	 * found.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public View getOverlayView() {
		return overlayView;
	}

	/**
	 * Shows the clock and applies its fonts; the swipe hint text is optional in the layout.
	 */
	private void initClock() {
		overlayView.findViewById(R.id.clock_layout).setVisibility(View.VISIBLE);

		final TextClock timeTextClock = (TextClock) overlayView.findViewById(R.id.textClockTime);
		timeTextClock.setTypeface(SwipeAppz.robotoThin);
		final TextClock dateTextClock = (TextClock) overlayView.findViewById(R.id.textClockDate);
		dateTextClock.setTypeface(SwipeAppz.robotoBold);

		TextView swipeText = (TextView) overlayView.findViewById(R.id.swipe_text);
		if (swipeText != null) {
			swipeText.setTypeface(SwipeAppz.robotoLight);
		}

	}

	@Override
	public boolean isPin() {
		return false;
	}

	/**
	 * The one-color variant required by SwipeBase does nothing here; the two-color overload below
	 * does the work.
	 */
	@Override
	public void updateSuprColor(int colorBright) {
	}

	@Override
	public Content getContentById(int contentId) {
		return FeedsCP.getContentById(this, contentId);
	}

	/**
	 * Stores both colors as the start point for the next blend; the backgrounds take the
	 * suprematism view's own bright color rather than the argument. mSuprContainer and
	 * mSuprematismView must be set.
	 */
	public void updateSuprColor(int colorBright, int colorDark) {
		VLog.d(tag, "updateSuprColor:" + colorBright + "-" + colorDark);
		currentSuprColorBright = colorBright;
		currentSuprColorDark = colorDark;
		mSuprContainer.setBackgroundColor(mSuprematismView.getColorBright());
		// the dim view is optional and may not be attached
		if (mTransparentDim != null) {
			mTransparentDim.setBackgroundColor(mSuprematismView.getColorBright());
		}
	}

	private boolean isHeader = true;

	/**
	 * false means the user swiped up past the header: the event is tracked, the current card is
	 * marked read and the swipe-up wizard step is recorded.
	 */
	@Override
	public void setContentHeader(boolean isHeader) {
		VLog.d(tag, "setContentHeader=" + isHeader);
		this.isHeader = isHeader;
		if (!isHeader) {
			((SwipeAppz) getApplication()).trackEvent("UI", "swipe_up", getTrackLabel());
			Content c = mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem());
			markRead(c);
			if (!SettingsUtils.getWizard3SwipeUpDone()) {
				SettingsUtils.setWizardSwipeUpDone(true);
			}
		}
	}

	/**
	 * Runs on the back thread at background priority so the provider write stays off the UI
	 * thread.
	 */
	private class SetSeenContentRunnable implements Runnable {
		Content content;
		int seen;

		SetSeenContentRunnable(Content c, int seen) {
			content = c;
			this.seen = seen;
			Log.i(tag, "SetSeenContentRunnable: posted");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			FeedsCP.setSeenContentById(SwipeService2.this, content, seen);
		}
	}

	/**
	 * Runs on the back thread at background priority and marks the card read in the provider.
	 */
	private class MarkReadContentRunnable implements Runnable {
		Content content;

		MarkReadContentRunnable(Content c) {
			content = c;
			Log.i(tag, "SetSeenContentRunnable: posted");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			FeedsCP.markReadContentById(SwipeService2.this, content);
		}
	}

	/**
	 * Only unread cards (read 0) are queued, so repeated swipes do not repeat the write.
	 */
	private void markRead(Content c) {
		if ((c != null) && (c.read == 0)) {

			mBackTP.execute(new MarkReadContentRunnable(c));

		}
	}

	/**
	 * Reads the database on the back thread, then merges on the overlay's UI thread; with no
	 * overlay the result is only logged. Example: old list [greeting -2], database [A, B], both
	 * unseen: nothing trailing is dropped from a one-item list, A and B are appended, then the
	 * greeting is removed because A is unseen, giving [A, B] at index 0.
	 */
	private class LoadContensRunnable implements Runnable {
		FeedsCP.ContentRes res;

		LoadContensRunnable() {
			Log.i(tag, "LoadContensRunnable: posted");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Log.i(tag, "LoadContensRunnable: getContentListFromDb()");
			res = FeedsCP.getContentListFromDb(SwipeService2.this);

			if (overlayView != null) {
				overlayView.post(new Runnable() {

					@Override
					public void run() {
						Log.i(tag, "LoadContensRunnable: post:" + res.contents.size());

						if (mPagerAdapterHorizontal != null && mPagerAdapterHorizontal.getContents() != null) {
							boolean isShouldUpdate = false;
							List<Content> contents = mPagerAdapterHorizontal.getContents();
							List<Content> newContents = new ArrayList<Content>();
							int oldNum = contents.size();
							int updateNum = res.contents.size();
							int curNum = res.currentNum;
							long crId = -1;
							try {
								crId = contents.get(viewPagerHorizontal.getCurrentItem()).id;
							} catch (Exception e) {
							}

							// An empty adapter takes the loaded list as is, along with the
							// database's current index.
							if ((contents == null || oldNum == 0) && (res.contents != null && updateNum > 0)) {
								newContents.addAll(res.contents);
								isShouldUpdate = true;
							} else if ((contents != null && oldNum > 0) && (res.contents != null && updateNum > 0)) {
								newContents.addAll(contents);
								// A trailing placeholder is dropped before appending so real cards
								// do not follow it.
								if ((newContents.size() > 1)
										&& (newContents.get(newContents.size() - 1).id < 0)) {
									newContents.remove(newContents.size() - 1);
								}
								for (Content c : res.contents) {
									// contains relies on Content.equals to skip cards already
									// shown; placeholders from the database are never added.
									if (!newContents.contains(c) && (c.id >= 0)) {
										VLog.d(tag, "LoadContensRunnable: add new cotent:" + c);
										newContents.add(c);
										isShouldUpdate = true;
									}
								}
								if (isShouldUpdate) {
									curNum = viewPagerHorizontal.getCurrentItem();
									if ((oldNum == 1) && (newContents.get(0).id < 0)
											&& (newContents.size() > 1) && (newContents.get(1).seen == 0)) {
										newContents.remove(0);
										if (curNum > 0) {
											curNum--;
										}
									}
								}
							}
							if (isShouldUpdate == true) {
								// isUpdateView is raised only while the screen is on.
								if (isScreenOn) {
									isUpdateView = true;
								}
								Log.i(tag, "LoadContensRunnable: updateContentList:" + contents + ";curentNum="
										+ curNum);
								updateContentList(newContents, curNum);
							}
						}
					}
				});
			} else {
				Log.i(tag, "LoadContensRunnable: overlayView is " + res.contents.size());

			}
		}
	}

	/**
	 * Tracks direction, marks the page left as seen, blends colors between neighbors while
	 * dragging, and on idle or settling syncs the image flipper and animates to the current card's
	 * colors.
	 */
	class PageChangeListener implements SwipeViewPager.OnPageChangeListener {

		public int positionSelected = -1;
		public int state = -1;

		@Override
		public void onPageSelected(int position) {
			// positionSelected starts at -1, so the first selection always counts as a forward
			// swipe.
			if (positionSelected < position) {
				((SwipeAppz) getApplication()).trackEvent("UI", "swipe_next", getTrackLabel());
				if (!SettingsUtils.getWizard3SwipeLeftDone()) {
					SettingsUtils.setWizard3SwipeLeftDone(true);
				}
			} else {
				((SwipeAppz) getApplication()).trackEvent("UI", "swipe_back", getTrackLabel());
			}
			positionSelected = position;
			VLog.d(tag, "horizontal onPageSelected---" + positionSelected + "--" + state + "--------");
			if (mImageLoader != null) {
				mImageLoader.setCurrentPos(position);
			}

			// Leaving a page marks it seen and resets isWebOpen so the next card starts with its
			// web view closed.
			if ((position != pagerCurrentItem) && (pagerCurrentItem < mPagerAdapterHorizontal.getContents().size())) {
				setSeen(mPagerAdapterHorizontal.getContent(pagerCurrentItem), 1);
				VLog.d(tag, "swipe to next news set isWebOpen:" + isWebOpen);
				isWebOpen = false;
			}
			if ((pagerCurrentItem < position) && (position >= 1)) {
				wasSwipeRight = true;
			}
			backPressed = false;
			pagerPrevItem = pagerCurrentItem;
			pagerCurrentItem = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// 1: dragging
			if (state == 1
					&& (position == viewPagerHorizontal.getCurrentItem())) {
				try {
					Content c1 = mPagerAdapterHorizontal.getContent(position);
					Content c2;
					if (positionOffset > 0) {
						c2 = mPagerAdapterHorizontal.getContent(position + 1);
					} else {
						c2 = mPagerAdapterHorizontal.getContent(position - 1);
						positionOffset = -positionOffset;
					}
					int color1 = MaterialDesignUtils.colorTransmition(c2.colorBright, c1.colorBright, positionOffset);
					int color2 = MaterialDesignUtils.colorTransmition(c2.colorDark, c1.colorDark, positionOffset);

					updateSuprColor(color1, color2);
					if (mSuprematismView != null) {
						mSuprematismView.setColors(color1, color2);
					}
					mPagerAdapterHorizontal.updateCurrentColor(color1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			this.state = state;
			VLog.d(tag, "horizontal onPageScrollStateChanged---" + "selected=" + positionSelected + "state=" + state
					+ "--------");

			// 0: idle
			if (state == 0) {
				try {
					Content content = mPagerAdapterHorizontal.getContent(viewPagerHorizontal.getCurrentItem());
					if (mSuprContainer != null) {
						mSuprContainer.setTranslationX(0);
						viewPagerHorizontal.setConnectedViewPager(mImageFlipper);
					}
					if (mClockLayout != null) {
						mClockLayout.setVisibility(View.VISIBLE);
					}
					mImageFlipper.setCurrentItem(viewPagerHorizontal.getCurrentItem(), false);
					VLog.d(tag, "After onPageScrollStateChanged changeSuprColors:");
					changeSuprColors(500, content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPageScrollSettlingStarted(int startx, int starty, int intentx, int intenty, int scrollDuration) {
			final int position = viewPagerHorizontal.getCurrentItem();
			Content c1 = mPagerAdapterHorizontal.getContent(position);
			try {
				VLog.d(tag, "onPageScrollSettlingStarted:" + intentx + "-" + intenty + "-" + scrollDuration);

				if ((position < mPagerAdapterHorizontal.getContents().size()) && (position >= 0) && (c1 != null)
						&& (c1.id >= 0) && (c1.colorBright != 0)) {

					VLog.d(tag, "After onPageScrollSettlingStarted changeSuprColors:");
					changeSuprColors(scrollDuration / 2, c1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	PageChangeListener mOnPageChangeListener = new PageChangeListener();

	/**
	 * Start and clear cancel any pending reload and reset to Correct, so a new attempt is not
	 * wiped by an earlier Wrong result.
	 */
	private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			VLog.d(tag, "onPatternStart:");
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
		}

		@Override
		public void onPatternCleared() {
			VLog.d(tag, "onPatternCellAdded:");
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			VLog.d(tag, "onPatternDetected:" + pattern);
			doComparePattern(pattern);
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			VLog.d(tag, "onPatternCellAdded:" + pattern);

		}
	};

	/**
	 * Clears the drawn cells, then calls onPatternCleared to reset the display mode.
	 */
	private final Runnable mLockPatternViewReloader = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternViewListener.onPatternCleared();
		}
	};
	private BroadcastReceiver alarmAlertReceiver = null;
	/**
	 * Set by the testlock start action and cleared by stop after the wizard steps are recorded.
	 */
	private boolean isShowTestLock = false;

	/**
	 * Wall-clock milliseconds of the last screen-off, compared against screen-on events in
	 * showLock.
	 */
	private long time_SCREEN_OFF = 0;

	/**
	 * Maps alarm alert to pausing the lock and dismiss, snooze or done to resuming it.
	 */
	class AlarmAlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			VLog.i(tag, "AlarmAlertReceiver:" + action);
			if (action.equals(ALARM_ALERT_ACTION)) {
				VLog.i(tag, "AlarmAlertReceiver: pause:" + ALARM_ALERT_ACTION);
				pauseLock(true);
			} else if (action.equals(ALARM_DISMISS_ACTION) || action.equals(ALARM_SNOOZE_ACTION)
					|| action.equals(ALARM_DONE_ACTION)) {
				VLog.i(tag, "AlarmAlertReceiver: resume:" + action);
				pauseLock(false);
			}
		}
	}

	@Override
	public void openWebView(Content feed, String articleLink, int[] startingLocation) {
	}

	@Override
	public void shareFeed(Content paragraph) {
	}

	/**
	 * Read by onUnlockDone to choose seen over unlocked; onPageSelected clears it.
	 */
	@Override
	public void setIsWebOpen(boolean isWebOpen) {
		VLog.d(tag, "setIsWebOpen:" + isWebOpen);
		this.isWebOpen = isWebOpen;

	}

	boolean isWebOpen = false;

	/**
	 * Based on the first card: id -2 gives hello, a positive id gives notEmpty, and id 0, other
	 * negative ids, a missing adapter or any error give empty.
	 */
	@Override
	public String getTrackLabel() {
		String label = "empty";
		try {
			Content content = mPagerAdapterHorizontal.getContent(0);
			if (content.id == -2) {
				label = "hello";
			} else if (content.id > 0) {
				label = "notEmpty";
			}
		} catch (Exception e) {
		}
		return label;
	}

}
