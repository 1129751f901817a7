/*
 * Application subclass that holds state shared by the whole process: the application context,
 * three Roboto typefaces loaded once from assets, a single keyguard lock, and an analytics tracker
 * built on first use. onCreate must run before the static keyguard helpers, because it fills
 * keyguardManager and keyguardLock, which disableKeyguard, reanableKeyguard and
 * checkSecureKeyguardJB read. When the lock setting is on, onCreate disables the system keyguard
 * and starts SwipeService. Two booleans record whether this process holds the keyguard disabled
 * and whether it re-enabled it afterwards. onTerminate resets them along with the manager and
 * lock.
 */
package com.elvodex.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvodex.android.service.SwipeService;
import com.elvodex.android.utils.SettingsUtils;

import java.util.List;

public class SwipeAppz extends Application {
	
	private static final String tag = SwipeAppz.class.getSimpleName();
	
	/**
	 * These static faces stay null until onCreate loads them, and views such as the pager header
	 * read them directly.
	 */
	public static Typeface robotoBlack;
			public static Typeface robotoLight;
			public static Typeface robotoRegular;

	/**
	 * Stored in onCreate and returned by getAppContext, so it is null before onCreate runs.
	 */
	private static Context context;
	public static final String KEYGUARD_TAG = "SwipeKL";
	private static KeyguardManager keyguardManager = null;
	private static KeyguardManager.KeyguardLock keyguardLock = null;
	/**
	 * True while keyguardLock holds the keyguard disabled, which stops a second disable or
	 * re-enable from being issued.
	 */
	private static boolean isDisabledKeyguard = false;
	/**
	 * Set when a disable is undone and cleared by the next disable; restartApp reads it only for
	 * its log line.
	 */
	private static boolean isKeyguardReenabled = false;
	

	public static Context getAppContext() {
		return context;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		
		// The null checks keep one manager and one lock per process even if onCreate runs again
		// over the same static state.
		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		}
		if (keyguardLock == null) {
			// A freshly created lock has not disabled anything yet, so the flag must start out
			// false.
			keyguardLock = keyguardManager.newKeyguardLock(KEYGUARD_TAG);
			isDisabledKeyguard = false;
		}
		
		// createFromAsset reads the font file on every call, so each face is loaded only when it
		// is still null.
		if (robotoBlack == null) robotoBlack = Typeface.createFromAsset(context.getAssets(), "Roboto-Black.ttf");
		if (robotoLight == null) robotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		if (robotoRegular == null) robotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
		
		// With the lock setting on, the keyguard is disabled, or left enabled if it is secure (see
		// disableKeyguard), and SwipeService is started.
		if (SettingsUtils.isLockEnabled()) {
			disableKeyguard();
			startService(new Intent(this, SwipeService.class));
		}
	}
	
	
	/**
	 * Static, so every instance shares one tracker, which is assigned under the monitor of
	 * getTracker.
	 */
	static Tracker mTracker = null;
	/**
	 * Synchronized so concurrent first callers build only one tracker. setTrackerUID calls back
	 * into getTracker. That call returns at once because mTracker is already assigned and the
	 * monitor is reentrant.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");
			// Tracks by the user's Google account e-mail
			setTrackerUID();
		}
		return mTracker;
	}

	/**
	 * A null or empty e-mail leaves the tracker's user id unset.
	 */
	public void setTrackerUID() {
		String userId = SettingsUtils.getGoogleEmail();
		if (userId != null && userId.length() > 0) {
			getTracker().set("&uid", userId);
		}
	}
	
	/**
	 * Sends one exception hit whose description joins the method name and the message with a
	 * colon, for example "load:timeout".
	 */
	public void trackError(final String methodName, final String errorString, boolean isFatal) {
		Tracker t = getTracker();
		HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder()
		.setDescription(methodName + ":" + errorString)
		.setFatal(isFatal);
		
		t.send(exceptionBuilder.build());
	}
	
	/**
	 * Below Jelly Bean isKeyguardSecure is unavailable, so the keyguard is treated as secure and
	 * disableKeyguard leaves it enabled.
	 */
	public static boolean checkSecureKeyguard() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return checkSecureKeyguardJB();
		}
		Log.i(tag, "checkSecureKeyguard: not defined. return true");
		return true;
	}

	/**
	 * isKeyguardSecure, available from API 16, reports whether a PIN, pattern or password protects
	 * the device. This method needs the keyguardManager set in onCreate.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean checkSecureKeyguardJB() {
		/**
		 * API 16 only
		 */
		
		boolean isSecure = keyguardManager.isKeyguardSecure();
		Log.i(tag, "checkSecureKeyguard: not defined. return " + isSecure);
		return isSecure;
	}

	/**
	 * A secure keyguard is never disabled. If this process had disabled it earlier, it is
	 * re-enabled and the flags flip; otherwise nothing changes. A non-secure keyguard is disabled
	 * through the shared lock and isKeyguardReenabled is cleared.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void disableKeyguard() {
		KeyguardManager.KeyguardLock localLock = keyguardLock;

			if (checkSecureKeyguard()) {
				if (localLock != null && isDisabledKeyguard) {
					Log.i(tag, "disableKeyguard: checkSecureKeyguard true. Reenable.");
					localLock.reenableKeyguard();
					isDisabledKeyguard = false;
					isKeyguardReenabled = true;
				}
				return;
			} else {
				// The shared lock is used and the flag is cleared first, so the disable below always
				// runs when the keyguard is not secure.
				isDisabledKeyguard = false;
				if (localLock != null && !isDisabledKeyguard) {
					Log.i(tag, "disableKeyguard: checkSecureKeyguard false. Disable.");
					localLock.disableKeyguard();
					isDisabledKeyguard = true;
					if (isKeyguardReenabled) {
						isKeyguardReenabled = false;
					}
				}
			}
	}

	/**
	 * Undoes disableKeyguard only while this process holds the keyguard disabled, so a repeated
	 * call does nothing.
	 */
	public static synchronized void reanableKeyguard() {
		if (keyguardLock != null && isDisabledKeyguard) {
			keyguardLock.reenableKeyguard();
			isDisabledKeyguard = false;
			isKeyguardReenabled = true;
		}
	}
	
	/**
	 * Clearing the keyguard state lets a later onCreate build a fresh manager and lock that start
	 * out not disabled.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		keyguardLock = null;
		keyguardManager = null;
		isDisabledKeyguard = false;
		isKeyguardReenabled = false;
	}

	/**
	 * A null view is ignored. Otherwise the input method closes the keyboard attached to that
	 * view's window.
	 */
	public static void hideSoftKeyboard(View view) {
		if(view != null) {
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Returns true on the first running process whose name equals the fixed process name, and
	 * false if none matches.
	 */
	public static boolean isAppRunning(final Context context) {
		boolean running = false;
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++) {
            if(procInfos.get(i).processName.equals("com.elvodex.android")) 
            {
            	running = true;
            	break;
            }
        }
        return running;
	}
	
	/**
	 * Starts SwipeService, then kills the current process and exits. With a null context it only
	 * logs an error.
	 */
	private static void restartApp() {
		if (context != null) {
			Log.i(tag, "restartApp reanabled=" + isKeyguardReenabled);
			context.startService(new Intent(context, SwipeService.class));
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			
		} else {
			Log.e(tag, "restartApp failed. Context is null.");
		}
	}
}
