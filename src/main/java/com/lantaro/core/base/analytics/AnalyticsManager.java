/*
 * Sends Google Analytics hits through a lazily created singleton. getTracker builds or reuses a
 * Tracker held only by a soft reference and tags it with device and lock-state fields. Each track
 * method fetches it and sends nothing when it is null. The goal-tracking methods read and write
 * Cfg keys so that their events are not repeated, and the _start flag reads the first launch time
 * that trackActiveDays stores.
 */
package com.lantaro.core.base.analytics;

import android.content.Context;

import com.lantaro.core.Appz;
import com.lantaro.core.Binfo;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.KeyguardUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import timber.log.Timber;

public class AnalyticsManager {
	private static AnalyticsManager sInstance;
	int dispatchPeriodInSec = 0;
	Reference<Tracker> mTrackerRef = null;

	private AnalyticsManager() {
		super();
	}

	public static AnalyticsManager getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsManager();
		}
		return sInstance;
	}

    /**
     * Clearing the soft reference makes the next getTracker call build and configure a new
     * Tracker.
     */
    public void releaseTracker(){
        if(mTrackerRef!=null){
            mTrackerRef.clear();
        }
    }

	private Context getCnxt(){
		return Appz.getAppContext();
	}

	/**
	 * Synchronized so that two callers cannot both build a tracker. The soft reference lets the GC
	 * reclaim the tracker under memory pressure, and the next call then rebuilds it. When
	 * analytics are disabled or creation throws, t stays null and a reference to null is stored,
	 * so the next call tries again.
	 */
	public synchronized Tracker getTracker() {
		Tracker t = null;
		if(mTrackerRef!=null) {
			t = mTrackerRef.get();
		}
		Timber.d("getTracker() is enabled %b, isDebug %b", Binfo.IS_ENABLE_GOOGLE_ANALYTICS, Binfo.isDebug());
		if (t == null && Binfo.IS_ENABLE_GOOGLE_ANALYTICS) {
				// Debug builds report to a different property ID than release builds.
				String id = Binfo.isDebug() ? "UA-XXXXXXXX-5" : "UA-XXXXXXXX-4";
				try {
					// Get tracker.
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(getCnxt());
					analytics.setDryRun(false);
					if(Binfo.isDebug()) {  analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);}
					t = analytics.newTracker(id);
					//set default SessionTimeout in 1 hour
					long sessionTimeoutSeconds = 60 * 60L;
					t.setSessionTimeout(sessionTimeoutSeconds);
					t.enableExceptionReporting(true);
					// Activities are not recorded as screens automatically; screen names come only
					// from trackScreen and trackEvent.
					t.enableAutoActivityTracking(false);


					setTrackerUID(t);

					Timber.d("getTracker() create %s %s", id, t);
				} catch(Exception e){Timber.e(e, "getTracker() can not create tracker");}
		} else
            Timber.d("getTracker() return %s", t);
		mTrackerRef = new SoftReference<>(t);

		return t;
	}

	public void setTrackerUID() {
		setTrackerUID(getTracker());
	}

	public void setTrackerUID(Tracker t) {
		if(t!=null) {
			//set UID to device UDID
			String uid = Device.getUDID(getCnxt());
			if(uid!=null && uid.length()>0) {
				t.set("_ga_uid", uid);
			}

			//set CID to server CID or UDID
			String cid = t.get("cid");
			// Prefers the tracker's own client id. An empty one falls back to the device UDID, and
			// if both are empty, _ga_cid is left unset.
			if(cid==null || cid.length()==0) cid = uid;
			if(cid!=null && cid.length()>0) {
				t.set("_ga_cid",cid);
			}

			// Sends "true" within the first hour after the stored first launch and "false" after
			// it. For example, 30 minutes in gives 1800000 < 3600000, so "true".
			t.set("_start", "" + (System.currentTimeMillis()- Cfg.getInstance().getLong("internal_first_launch_date")<1000*60*60L));
			t.set("_lock", Cfg.getInstance().getKeyguardMode().name());
			t.set("_and_lock", KeyguardUtils.isDeviceLocked(getCnxt()) ? "pin" : "swipe");
		}
	}

	public void dispatchLocalHits(){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getCnxt());
            analytics.dispatchLocalHits();
	}

	public void trackCustomDimention(int dType,String dName){
		Tracker tracker = getTracker();
		if(tracker!=null){
			Timber.d("trackCustomDimention():"+dType+"-"+dName);
			tracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(dType, dName).build());
		}
	}

	public void trackError(String className,String method,boolean fatal){
	    Tracker tracker = getTracker();
		if(tracker!=null){
			Timber.d("trackError():"+className+"-"+method+"-"+fatal);

			tracker.send(new HitBuilders.ExceptionBuilder().setDescription(className+":"+method).setFatal(fatal).build());
		}
	}
	public void trackException(Exception e) {

		Tracker tracker = getTracker();
		if(tracker==null) {
			return;
		}

		tracker.send(new HitBuilders.ExceptionBuilder()
			.setDescription(new StandardExceptionParser(getCnxt(), null)
			.getDescription(Thread.currentThread().getName(), e))
			.setFatal(false)
			.build());
	}

	public void trackEvent(String category, String action) {
		trackEvent(category, action, "ok", null, 0);
	}

	public void trackEvent(String category, String action, String label) {
		trackEvent(category, action, label, null, 0);
	}

	public void trackEvent(String category, String action, String label, String screen, int targetVersion){
		Tracker tracker = getTracker();
		if(tracker!=null) {
			// Only an empty string keeps the current screen name; null clears it and any other
			// value replaces it. The two short overloads pass null, so they clear the screen for
			// later hits too.
			if (screen == null || !screen.equals(""))
				tracker.setScreenName(screen);
			Timber.d("sendEvent():" + category + "-" + action + "-" + label);
			// targetVersion is sent as the event value; the short overloads pass 0, and the
			// two-argument form uses the label "ok".
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(targetVersion).build());
		}
	}

	public void trackScreen(){
		trackScreen(null, false);
	}

	public void trackScreen(String screen, boolean startSessions ){
		Tracker tracker = getTracker();
		if(tracker!=null) {
			Timber.d("trackScreen():" + screen);
			tracker.setScreenName(screen);

			// A null screen only clears the name and sends no hit.
			if(screen!=null) {
				if (startSessions) {
					tracker.send(new HitBuilders.ScreenViewBuilder().build());
				} else {
					tracker.send(new HitBuilders.ScreenViewBuilder().build());
				}
			}
		}
	}

	public void trackGuideWidgetScreen(String screenName){
		AnalyticsManager.getInstance().trackScreen(String.format("%s_%s",AnalitycsHelper.SCREEN_GUIDE_WIDGET, screenName), false);
	}

	public void trackFirstNewsOnLockIfNeeded(Context cnxt) {
		// Sends only while the flag is true and then sets it to false, so the event goes out once
		// each time the flag is raised.
		if(Cfg.getInstance().getBoolean("internal_sent_first_news_on_lock")) {
			Timber.d("trackFirstNewsOnLockIfNeeded send!!!!!");
			AnalyticsManager.getInstance().trackEvent(AnalitycsHelper.CATEGORY_TARGET, AnalitycsHelper.TARGET_FIRST_NEWS_ON_LOCK);
			Cfg.getInstance().put(cnxt, "internal_sent_first_news_on_lock", false);
		}
	}

	public void trackActiveDays(Context cnxt){
		Timber.v("trackActiveDays");
		long start_millis = Cfg.getInstance().getLong("internal_first_launch_date");
		// A call with no stored date only records the current time and tracks nothing.
		if(start_millis<=0) {
			//set internal_first_launch_date
			Cfg.getInstance().put(cnxt, "internal_first_launch_date", System.currentTimeMillis());
		} else {
			int previous_tracked_days= Cfg.getInstance().getInt("internal_active_days_tracked");
			// Once 30 is stored, every later call stops here.
			if(previous_tracked_days<30) {
				long millis = System.currentTimeMillis();
				// Whole days since first launch, at 86400000 ms per day.
				int days = (int) ((millis - start_millis)/86400000 );
				if (previous_tracked_days < days) {
					int days_to_track = -1;
					// Only the highest milestone reached is sent. For example, if the first check
					// comes on day 8 with 0 tracked, 8 falls in the 7 to 29 range, so
					// active_days_7 is sent and 7 is stored, and the day-3 event is never sent. On
					// days 0 to 2 the value stays -1 and nothing is sent.
					if (days >= 3 && days < 7) {
						if (previous_tracked_days < 3) {
							days_to_track = 3;
						}
					}
					else if (days >= 7 && days < 30) {
						if (previous_tracked_days < 7) {
							days_to_track = 7;
						}
					}
					else if (days >= 30) {
						if (previous_tracked_days < 30) {
							days_to_track = 30;
						}
					}

					if (days_to_track > 0) {
						Timber.d("trackActiveDays %d send!!!!!", days_to_track);
						AnalyticsManager.getInstance().trackEvent(AnalitycsHelper.CATEGORY_TARGET,
							days_to_track == 3 ? AnalitycsHelper.TARGET_ACTIVE_3 : (days_to_track == 7 ? AnalitycsHelper.TARGET_ACTIVE_7 : AnalitycsHelper.TARGET_ACTIVE_30));
						Cfg.getInstance().put(cnxt, "internal_active_days_tracked", days_to_track);

					}
				}
			}
		}
	}
}
