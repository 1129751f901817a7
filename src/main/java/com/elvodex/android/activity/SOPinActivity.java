/*
 * A full-screen lock screen that shows feed items in two linked pagers: a horizontal text pager,
 * and an image flipper laid out inside a SuprematismView whose colors follow the current item.
 * start() launches it unless it is already the top activity. onResume posts showLock, which runs
 * initUI to inflate or reuse the layout, load up to 60 contents from ContentManager (or a single
 * hello item), and wire the swipe gestures that unlock. A local data broadcast runs loadContent,
 * which merges new items on the UI thread and hands the result to updateContentList. A full swipe,
 * a right-edge swipe, or a call state that OnScreenTurnOnReceiver.callStateProcess accepts leads
 * to stop(), which tears down the view, finishes, and opens UnlockActivity.
 */
package com.elvodex.android.activity;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.adapters.HorizontalPagerAdapter;
import com.elvodex.android.adapters.ImagePagerAdapter;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.base.TypefacesManager;
import com.elvodex.android.base.utils.MaterialDesignUtils;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.SystemBarTintManager;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.base.utils.ViewUtils;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.ContentRes;
import com.elvodex.android.models.IContent;
import com.elvodex.android.provider.ContentManager;
import com.elvodex.android.provider.content_providers.FeedsCP;
import com.elvodex.android.service.OnScreenTurnOnReceiver;
import com.elvodex.android.service.SwipeService;
import com.elvodex.android.widget.DimPageTransformer;
import com.elvodex.android.widget.SuprematismView;
import com.elvodex.android.widget.SwipeViewPager;
import com.elvodex.android.widget.TextClock;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackPinLayout;

import timber.log.Timber;

/**
 * Holds one lock-screen session. initUI fills most view fields only while isInit is false;
 * destroyView nulls overlayView and clears isInit, so the next initUI inflates and wires
 * everything again.
 */
public class SOPinActivity extends Activity implements SwipeBase {

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the most recently created live
     * instance.
     */
    private static SOPinActivity instance;
    /**
     * Created in onCreate before setWindowFlags runs, because setWindowFlags sets its tint color
     * on API 19 and above.
     */
    public static SystemBarTintManager systemBarTintManager = null;
    private static String tag = SOPinActivity.class.getSimpleName();
    /**
     * The overlay touch listeners clear this on ACTION_UP and ACTION_CANCEL.
     */
    public boolean mBackTouchStarted = false;
    public Rect backBoundsRect = new Rect();
    /**
     * Becomes true in onPageSelected after a forward move to index 1 or later; updateBackButton
     * keeps the back button hidden until then.
     */
    private boolean wasSwipeRight = false;
    private SwipeBackPinLayout mTouchView;
    private View mParenLayout;
    private View mSuprContainer;
    private WindowManager wm;
    private ImageLoaderSV mImageLoader;
    private CallStateListener phoneStateListener;
    private LayoutInflater layoutInflater;
    private ViewGroup overlayView;
    private HorizontalPagerAdapter mPagerAdapterHorizontal;
    private SwipeViewPager viewPagerHorizontal;
    private SwipeViewPager mImageFlipper;
    private ImagePagerAdapter mImageFlipperAdapter;
    private SuprematismView mSuprematismView;
    private RelativeLayout mClockLayout;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;
    private int width;
    private int height;

    /**
     * Index of the last page the horizontal pager reported as selected. It decides which item
     * setUnlockedFeed marks on unlock, and which item onPageSelected marks as seen when the user
     * leaves it.
     */
    private int pagerCurrentItem;
    private int pagerPrevItem;
    private View mBackButton;

    /**
     * Normal launch: not a restart and no "init" action, so the already-running check below
     * applies.
     */
    public static void start(Context context) {
        start(context, false, false);
    }

    public static void start(Context context, boolean init) {
        start(context, false, init);
    }

    /**
     * When isRestart is false, this reads only the top task (getRunningTasks(1)) and returns early
     * if its top activity is this class. Every null check lets the launch go ahead when the
     * service, the list or the component is missing.
     */
    public static void start(Context context, boolean isRestart, boolean init) {
        Timber.d(tag, "start SOPinActivity: isRestart=" + isRestart );
        if (!isRestart) {
            // Restart only if not already running
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (null != mActivityManager) {
                List<ActivityManager.RunningTaskInfo> aRunningTaskInfo = mActivityManager
                        .getRunningTasks(1);
                if (null != aRunningTaskInfo
                        && aRunningTaskInfo.size() > 0
                        && null != aRunningTaskInfo.get(0)
                        && null != aRunningTaskInfo.get(0).topActivity) {
                    ComponentName mComponentName = aRunningTaskInfo.get(0).topActivity;
                    if (null != mComponentName
                            && null != mComponentName.getClassName()
                            && mComponentName.getClassName().equals(
                            SOPinActivity.class.getName())) {
                        Timber.d(tag, "start SOPinActivity: canceled. Cause it's already running " + mComponentName.getClassName());
                        return;
                    }
                }
            }
        }

        // NEW_TASK lets a non-activity context such as a service or receiver start this.
        // NO_HISTORY drops it from the stack once the user leaves, and REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a copy.
        Intent i = new Intent(context, SOPinActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // An "init" launch makes onCreate build the UI and close again at once.
        if(init) i.setAction("init");
        context.startActivity(i);
    }

    /**
     * Sends the same intent as start() but skips the already-running check and never sets the init
     * action. Only the given context is used to launch.
     */
    public void resume(Context context) {
        Intent i = new Intent(context, SOPinActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(i);
    }

    /**
     * True forces showLock to rerun initUI. onCreate and stop() set it, and the end of initUI
     * clears it.
     */
    private boolean isUpdateView = true;
    /**
     * Closes the lock screen whenever the receiver's shared call-state check returns true. It runs
     * once with the current state during setup and again on every change.
     */
    private void callStateProcess(int state) {
        if(OnScreenTurnOnReceiver.callStateProcess(state))
            stop();
    }

    /**
     * Passes each call-state change from the telephony service to callStateProcess.
     */
    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            callStateProcess(state);
        }
    }

    /**
     * Makes the clock area visible inside the freshly inflated overlay.
     */
    private void initClock(){
        View statusLayout = overlayView
                .findViewById(R.id.clock_layout);
        statusLayout.setVisibility(View.VISIBLE);

        TextClock textClockTime = (TextClock) overlayView
                .findViewById(R.id.textClockTime);
        TextClock textClockDate = (TextClock)  overlayView
                .findViewById(R.id.textClockDate);
        TextView txtSwipeNotif = (TextView) overlayView
                .findViewById(R.id.swipe_text);
    }

    /**
     * Checks the current call state before registering, so a lock screen opened during a call can
     * close right away. Any exception, such as a null manager, is printed and the screen runs
     * without call handling. destoyOverlay unregisters the listener.
     */
    private void initPhoneStateListenter(){
        try {
            // Get an instance of the TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Now we are ready to listening on Call State change
            callStateProcess(telephonyManager.getCallState()); // check if it was an incoming call
            phoneStateListener = new CallStateListener();
            telephonyManager
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUI(){
       // onCreate normally inflates already, so this branch runs only after destroyView has nulled
       // the view. Clearing isInit makes the one-time wiring below run for the new view.
       if (overlayView == null) {
            // Top View
            overlayView = (ViewGroup) layoutInflater.inflate(
                    R.layout.swipe_lockscreen, null);

            setContentView(overlayView);

            isInit=false;
        }
        updatePager = false;

        // Each call reloads the first 60 items. An empty result gets one hello item, so
        // contentList.get(currentItem) near the end of this method has an element to return.
        contentList = ContentManager.get(this).getContents(0, 60);
        if (contentList.size() == 0) {
            contentList.add(FeedsCP.getHellowContent(this));
        }

        // One-time setup for a newly inflated view: prefs, display metrics, status-bar spacer,
        // pager lookup and clock.
        if(!isInit) {
            mPrefs = PreferenceManager
                    .getDefaultSharedPreferences(SOPinActivity.this);
            mPrefsEditor = mPrefs.edit();

            // Initialize the WindowManager
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displaymetrics);

            width= displaymetrics.heightPixels;
            height = displaymetrics.widthPixels;

            mPrefsEditor.putInt("PREFS_SCREEN_HEIGHT", width);
            mPrefsEditor.putInt("PREFS_SCREEN_WIDTH", height);
            mPrefsEditor.apply();

            View statusRect = overlayView.findViewById(R.id.status_bar_rect);
            // On API 16 and above the spacer takes the status bar's height; below that it is made
            // invisible, which still keeps its layout space.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ViewGroup.LayoutParams params = statusRect.getLayoutParams();
                params.height = SwipeService.getStatusBarHeight(this);
                statusRect.setLayoutParams(params);
            } else statusRect.setVisibility(View.INVISIBLE);

            // From KitKat on the spacer is transparent, matching the translucent status bar that
            // setWindowFlags sets.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                statusRect.setBackgroundColor(0);
            }

            viewPagerHorizontal = (SwipeViewPager) overlayView
                    .findViewById(R.id.view_pager_horizontal);
            viewPagerHorizontal.setIsScrollToRight(true);

            initClock();
        }

        // Every call, first or repeat, gets a fresh horizontal adapter reset to page 0 and header
        // state, so position tracking restarts at 0 too.
        mPagerAdapterHorizontal = new HorizontalPagerAdapter(SOPinActivity.this,
                contentList, layoutInflater, overlayView, viewPagerHorizontal);
        viewPagerHorizontal.setAdapter(mPagerAdapterHorizontal);
        pagerPrevItem = 0;
        pagerCurrentItem = 0;
        viewPagerHorizontal.setCurrentItem(0, false);
        viewPagerHorizontal.setIsScrollToRight(true);
        isHeader = true;

        // The first branch wires gestures, the flipper and listeners once per inflated view. The
        // else branch only realigns the existing views with the fresh horizontal adapter.
        if(!isInit){
        mSuprContainer = overlayView
                .findViewById(R.id.supr_container);
        wasSwipeRight = false;
        mParenLayout = overlayView.findViewById(R.id.parent_layout);
        mSuprematismView = (SuprematismView) overlayView
                .findViewById(R.id.suprematism_frame);
        mClockLayout = (RelativeLayout) overlayView.findViewById(R.id.clock_layout);
        mClockLayout.setVisibility(View.VISIBLE);

        mBackButton = overlayView.findViewById(R.id.back_button);

        VLog.d(tag, "SwipeBackLayout setContentView");
         updateBackButton();

        mTouchView = (SwipeBackPinLayout) overlayView
                .findViewById(R.id.swipe_back_layout);
        mTouchView.setContentView(mParenLayout);
        mTouchView.setEnableGesture(true);
        // An edge size equal to the screen dimension lets a drag from anywhere on the screen count
        // as an edge swipe.
        mTouchView.setEdgeSize(width);
        // left, right and bottom edges
        mTouchView.setEdgeTrackingEnabled(11);
        mTouchView.setScrollAnimation(false);
        // Excluded from gesture interception so taps on the back button still reach it.
        mTouchView.setNotInterceptView(mBackButton);

            mTouchView.addSwipeListener(new SwipeBackPinLayout.SwipeListener() {
                // Fades the overlay in step with the drag; for example, 40% scrolled gives alpha
                // 0.6. At 100% the current item is marked unlocked and the session stops without
                // the fade animation.
                public void onScrollStateChange(int state, float scrollPercent) {
                    VLog.d(tag, "SwipeListener: onScrollStateChange" +  state + "-" + scrollPercent);
                    ViewUtils.setAlpha(overlayView, 1 - scrollPercent);
                    if(scrollPercent >= 1){
                        setUnlockedFeed();
                        stop();
                    }
                }
                public void onEdgeTouch(int edgeFlag) {}
                public void onScrollOverThreshold() {}
                public void onScrollStarted(int locationX, int duration){
                    // A drag that starts in the rightmost 5% unlocks through a fade; on a 1080 px
                    // wide overlay that means locationX of 1026 or more. The fade lasts the
                    // duration the layout reports.
                    if(locationX >= overlayView.getWidth()*0.95f) {
                        setUnlockedFeed();
                        unlock(duration);
                        ((Appz) getApplication()).trackEvent("UI", "swipe_unlock", getTrackLabel());
                    }else{
                        Animation animation = new AlphaAnimation(overlayView.getAlpha(), 1.0f);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setDuration(duration);
                    }
                }
            });

            // Returns false so the event keeps flowing to child views; the listener only clears
            // the back-touch flag.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL ){
                    VLog.d(tag, "ACTION_UP: mBackTouchStarted:" + mBackTouchStarted);
                    mBackTouchStarted = false;
                }
                return false;
            }
        });
        mImageFlipper = (SwipeViewPager) overlayView
                .findViewById(R.id.image_flipper);
        // Both adapters take the same contentList, so page indexes in the two pagers refer to the
        // same item.
        mImageFlipperAdapter = new ImagePagerAdapter(SOPinActivity.this,
                contentList, layoutInflater, mImageFlipper, mSuprematismView);
        mImageFlipper.setAdapter(mImageFlipperAdapter);
        mImageFlipper.setCurrentItem(0, false);
            mImageFlipper.setIsScrollToRight(true);

            mImageFlipper.setPageTransformer(false, new DimPageTransformer());

            mImageFlipper
                    .setOnPageChangeListener(new SwipeViewPager.OnPageChangeListener() {
                        public void onPageSelected(int i) {
                        }

                        public void onPageScrolled(int position,
                                                   float positionOffset, int positionOffsetPixels) {
                        }

                        public void onPageScrollStateChanged(int state) {
                        }

                        public void onPageScrollSettlingStarted(int sx, int sy,
                                                                int dx, int dy, int duration) {

                        }
                    });
            // The visible rect can be null before SuprematismView is measured. This listener
            // applies the layout once a rect exists and then removes itself. The direct call just
            // below covers a view that is already measured, since updateLayoutParams ignores null.
            mSuprematismView.setOnMesureListener(new SuprematismView.OnMesureListener() {
            @Override
            public void onMeasureDone() {
                VLog.d(tag, "onMeasureDone:");
                Rect rect = mSuprematismView.getVisibleRect();
                if(rect!=null) {
                    updateLayoutParams(rect);
                    mSuprematismView.setOnMesureListener(null);
                }
            }
        });

            Rect rect = mSuprematismView.getVisibleRect();
            updateLayoutParams(rect);

        // Links the flipper to the horizontal pager; the page listener's idle handler also snaps
        // the flipper to the same index.
        viewPagerHorizontal.setConnectedViewPager(mImageFlipper);

        viewPagerHorizontal
                .setOnPageChangeListener(mOnPageChangeListener);
        }else{
            // Reuse path: ends any fake drag on the existing pager and puts the flipper back on
            // page 0 to match the new horizontal adapter.
            viewPagerHorizontal.stopFakeDraggin();
            mImageFlipper.setCurrentItem(0, false);
            mImageFlipper.setIsScrollToRight(true);
        }

        // Animates colors toward the current item over 300 ms.
        changeSuprColors(contentList.get(viewPagerHorizontal
                .getCurrentItem()));

        // From here on, initUI takes the reuse path until destroyView clears isInit.
        isInit=true;
        isUpdateView = false;
    }
    /**
     * State 1 (seen) if a web view was opened for the current item, otherwise 2 (unlocked). Any
     * cast or index exception is printed so unlocking still goes ahead.
     */
    private void setUnlockedFeed() {
        if(mPagerAdapterHorizontal!=null){
            try{
                Content feed =  (Content) mPagerAdapterHorizontal.getContent(pagerCurrentItem);
                VLog.d(tag, "isWebOpen:"+isWebOpen);
                if(isWebOpen) setSeen(feed, 1);
                else setSeen(feed, 2);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the database on the calling thread, then merges on the UI thread through
     * overlayView.post. Nothing happens when no view exists.
     */
    private void loadContent() {
        final ContentRes res = new ContentRes();
        res.contents = ContentManager.get(this).getContents(0, 60);
        if (overlayView != null) {
            overlayView.post(new Runnable() {
                @Override
                public void run() {
                    boolean isShouldUpdate=false;
                    // The adapter is created by initUI; before that there is no list to merge
                    // into.
                    if (mPagerAdapterHorizontal == null) return;
                    List<IContent> contents = mPagerAdapterHorizontal.getContents();

                    final List<IContent> newContents = new ArrayList<IContent>();

                    // A missing list counts as empty, matching the null checks below.
                    int oldNum = contents != null ? contents.size() : 0;
                    int updateNum=res.contents.size();
                    int curNum = res.currentNum;

                    // When the current list is empty, the new list is taken whole.
                    if((contents == null || oldNum == 0) && res.contents!=null && updateNum>0){
                        newContents.addAll(res.contents);
                        isShouldUpdate=true;
                    }

                    // Otherwise existing items keep their order and only unseen items with
                    // non-negative ids are appended, so the current index stays valid. Duplicates
                    // are decided by IContent equality; for example, old [A,B] with new [B,C]
                    // gives [A,B,C].
                    if(contents!=null && oldNum>0 && res.contents!=null && updateNum>0){
                        newContents.addAll(contents);

                        for (IContent c: res.contents){
                            if(!newContents.contains(c) && c.getId()>=0) {
                                Timber.d(tag, "LoadContensRunnable: add new cotent:" + c);
                                newContents.add(c);
                                isShouldUpdate = true;
                            }
                        }

                        if(isShouldUpdate) {
                            curNum = viewPagerHorizontal.getCurrentItem();

                            // drop the placeholder when the next item has not been seen yet
                            if(oldNum == 1 && newContents.get(0).getId()<0 && newContents.size() > 1 && newContents.get(1).getSeen() == 0) {
                                newContents.remove(0);
                                if (curNum > 0) curNum--;
                            }
                        }
                    }

                    // When no new item was found, the adapters are left untouched.
                    if(isShouldUpdate){
                        Timber.d(tag, "LoadContensRunnable: updateContentList:"+contents+";curentNum="+curNum);
                        updateContentList(newContents, curNum);
                    }
                }
            });
        }
    }

    /**
     * Also read by the page listener for colors; updateContentList replaces it with each new list.
     */
    List<IContent> contentList = new ArrayList<IContent>();
    private boolean updatePager = false;
    private boolean isInit = false;
    /**
     * Swaps in a new list at the given page. It refills the existing adapters when the old list
     * held real content, and otherwise builds new ones. It then resets colors and rebinds
     * listeners.
     */
    private void updateContentList(List<IContent> contentList, int currentNum) {
        if(!isUnlocking) {
            isUpdatingContents = true;

            Timber.d(tag, "!!! updateContentList size=" + contentList.size());

            LayoutInflater layoutInflater = (LayoutInflater) SOPinActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewPagerHorizontal = (SwipeViewPager) overlayView
                    .findViewById(R.id.view_pager_horizontal);
            viewPagerHorizontal.setLogTag("Horizontal");

            boolean isRefill = true;
            List<IContent> mContentList = null;
            if (mPagerAdapterHorizontal != null) {
                mContentList = mPagerAdapterHorizontal.getContents();
            }

            // Refill needs more than one old item and a real current item (id >= 0). A single-item
            // or placeholder list, such as [hello], gets fresh adapters instead.
            if (mContentList == null || mContentList.size() <= 1 || mContentList.get(pagerCurrentItem).getId() < 0 ) {
                Timber.d(tag, "!!! updateContentList set isRefill = false. " + mContentList);
                isRefill = false;
            }

            mContentList = contentList;
            this.contentList = contentList;
            Timber.d(tag, "!!! updateContentList size=" + mContentList.size());
            // Read back from the pager so the refill goes to the adapter that is actually
            // attached.
            mPagerAdapterHorizontal = (HorizontalPagerAdapter) viewPagerHorizontal
                    .getAdapter();
            if (mPagerAdapterHorizontal != null && isRefill) {
                Timber.d(tag, "!!! updateContentList refill adapter");
                mPagerAdapterHorizontal.refill(mContentList);
                viewPagerHorizontal.invalidate();
            } else {
                Timber.d(tag, "!!! updateContentList not refill create new adapter");
                mPagerAdapterHorizontal = new HorizontalPagerAdapter(
                        SOPinActivity.this, mContentList, layoutInflater, overlayView,
                        viewPagerHorizontal);
                viewPagerHorizontal.setAdapter(mPagerAdapterHorizontal);
            }
            // Both indexes are set to the restored page, so the next onPageSelected compares
            // against it.
            pagerPrevItem = currentNum;
            pagerCurrentItem = currentNum;
            viewPagerHorizontal.setCurrentItem(currentNum, false);
            viewPagerHorizontal.setIsScrollToRight(true);

            mSuprematismView = (SuprematismView) overlayView
                    .findViewById(R.id.suprematism_frame);

            // Colors start at grey here, and the 500 ms animation at the end of this method moves
            // them to the current item's color.
            MaterialDesignUtils.MDColor mcolor = MaterialDesignUtils.getMDColor(MaterialDesignUtils.MDC_GREY);
            mSuprematismView.setColors(mcolor);

            updateSuprColor(mcolor.color);
            updateBackButton();

            // Same behaviour as the listener set in initUI: clears the back-touch flag on up or
            // cancel and passes the event on.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL ){
                        Timber.d(tag, "ACTION_UP: mBackTouchStarted:" + mBackTouchStarted);
                        mBackTouchStarted = false;
                    }
                    return false;
                }
            });

            mImageFlipper = (SwipeViewPager) overlayView
                    .findViewById(R.id.image_flipper);
            mImageFlipper.setLogTag("ImageFlipper");
            mImageFlipper.setHorizontalFadingEdgeEnabled(false);
            mImageFlipper.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mImageFlipperAdapter = (ImagePagerAdapter) mImageFlipper.getAdapter();
            // Refills or recreates under the same rule as the horizontal adapter, so both pagers
            // keep holding the same list.
            if (mImageFlipperAdapter != null && isRefill) {
                mImageFlipperAdapter.refill(mContentList);
                mImageFlipper.invalidate();
            } else {
                mImageFlipperAdapter = new ImagePagerAdapter(SOPinActivity.this,
                        mContentList, layoutInflater, mImageFlipper, mSuprematismView);
                mImageFlipper.setAdapter(mImageFlipperAdapter);
            }
            mImageFlipper.setCurrentItem(currentNum, false);
            mImageFlipper.setIsScrollToRight(true);

            mImageFlipper.setPageTransformer(false, new DimPageTransformer());

            viewPagerHorizontal.setConnectedViewPager(mImageFlipper);

            // A new listener starts in state -1, so drag color blending waits until a real
            // scroll-state change arrives.
            mOnPageChangeListener = new PageChangeListener();
            viewPagerHorizontal
                    .setOnPageChangeListener(mOnPageChangeListener);

            isUpdatingContents = false;
            if (contentList.size() > 0) {
                Timber.d(tag, "After updateContentList changeSuprColors:");
                changeSuprColors(500, contentList.get(viewPagerHorizontal
                        .getCurrentItem()));
            }
        }
    }

    /**
     * Animates a fraction from 0 to 1 over duration ms. Each frame blends c1's color with the
     * view's current bright and dark colors at that fraction, then applies the bright result to
     * the container background, the view and the adapter.
     */
    public void changeSuprColors(int duration, final IContent c1) {
        ValueAnimator animBr = ValueAnimator.ofFloat(0, 1);
        animBr.setDuration(duration);
        animBr.setInterpolator(new AccelerateDecelerateInterpolator());

        animBr.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float positionOffset = (Float) animation.getAnimatedValue();
                int colorBr = MaterialDesignUtils.colorTransmition(
                        c1.getColor(), mSuprematismView.getColorBright(),
                        positionOffset);
                int colorDa = MaterialDesignUtils.colorTransmition(
                        c1.getColor(),
                        mSuprematismView.getColorDark(), positionOffset);
                updateSuprColor(colorBr);
                mSuprematismView.setColors(colorBr, colorDa);
                mPagerAdapterHorizontal.updateCurrentColor(colorBr);
            }
        });
        animBr.start();
    }

    private void sendEvent(){
    }

    /**
     * Reapplied on every onResume as well as in onCreate. API 19 and above get sticky immersive
     * mode with a transparent translucent status bar, and 16 to 18 get fullscreen layout. API 13
     * and above show over the keyguard and dismiss it; below that, Appz.disableKeyguard is used.
     */
    private void setWindowFlags(){
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarTintManager.setStatusBarTintColor(0);
        } else if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= 13) {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }else {
            Appz.disableKeyguard();
        }
    }

    private void setWindowFlagsObf(){
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if(Appz.checkSecureKeyguard()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }else{
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        } else if (Build.VERSION.SDK_INT < 16) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 13) {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        Appz.disableKeyguard();
    }

    /**
     * Order matters: the flag makes any later showLock rebuild, the view is dropped before finish,
     * and UnlockActivity is started with the no-op transition applied to that switch.
     */
    private void stop() {
        isUpdateView = true;
        SettingsUtils.setShowLockScreen(false);
        destroyView();
        finish();

        SSApiService.sendStats(this);

        Intent i = new Intent(this, UnlockActivity.class);
        startActivity(i);

        overridePendingTransition(R.anim.nothing_anim, R.anim.nothing_anim);
    }

    /**
     * Tears down the view and unregisters the call listener with LISTEN_NONE. Exceptions are
     * printed and ignored so onDestroy continues.
     */
    public void destoyOverlay() {
        try {
            destroyView();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties and drops the overlay so the next initUI inflates it again; clearing isInit forces
     * full rewiring.
     */
    private void destroyView() {
        if (overlayView != null) {
            overlayView.removeAllViews();
            overlayView = null;
            isInit=false;
        }
    }


    /**
     * Created lazily on first request and destroyed in onDestroy.
     */
    @Override
    public ImageLoaderSV getImageLoader() {
        if(mImageLoader ==null){
            mImageLoader = new ImageLoaderSV(height, width, height);
        }
        return mImageLoader;
    }

    public void setImageLoader(ImageLoaderSV imageLoader) {

    }

    @Override
    public View getOverlayView() {
        return overlayView;
    }

    @Override
    public boolean isPin() {
        return true;
    }


    /**
     * Calls the base back handling directly, which finishes the activity, bypassing the toast-only
     * override below.
     */
    public void onBack() {
        super.onBackPressed();
    }

    /**
     * Back never leaves the lock screen; it only shows a hint.
     */
    @Override
    public void onBackPressed() {
        Timber.d(tag, "onBackPressed:");
        Toast.makeText(this, R.string.to_unlock, Toast.LENGTH_LONG).show();
    }


    /**
     * The tint manager must exist before setWindowFlags runs. The phone listener is set up before
     * the view exists, so a call already in progress can stop the session at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "Swipe Pin: created... " );
        instance = this;

        systemBarTintManager = new SystemBarTintManager(this);

        initPhoneStateListenter();

        setWindowFlags();

        // Set up the window layout
        layoutInflater = (LayoutInflater) SOPinActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        destroyView();
        // Top View
        overlayView = (ViewGroup) layoutInflater.inflate(
                R.layout.swipe_lockscreen, null);

        setContentView(overlayView);
        // Makes the delayed showLock from onResume run the full initUI.
        isUpdateView = true;

        Intent intent = getIntent();
        // With the "init" action the UI is built, then the base back handling finishes the
        // activity.
        if ( intent!=null && intent.getAction()!=null && intent.getAction().equals("init")  ){
            initUI();
            super.onBackPressed();
        }


        // Data broadcasts reach loadContent through this receiver until onStop unregisters it.
        IntentFilter intentFilter = new IntentFilter("com.elvodex.android.DATA_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateContentRceiver, intentFilter);
    }

    /**
     * Dropping the view here means the next resume finds overlayView null and showLock rebuilds
     * it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateContentRceiver);

        destroyView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(tag, "Swipe Pin: destroyed");
        destoyOverlay();
        // The loader is released and cleared so a later getImageLoader would create a new one.
        if(mImageLoader != null){
            mImageLoader.destroy();
            mImageLoader = null;
        }
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the exit transition animation.
        overridePendingTransition(R.anim.nothing_anim, R.anim.nothing_anim);
    }


    @Override
    protected void onResume() {
        // Window flags are reapplied before super.onResume on every resume.
        setWindowFlags();

        super.onResume();
        ((Appz) getApplication()).trackScreen("LockPinScreen", true);

        Handler handler = new Handler();
        // Runs on the main looper 100 ms after resume.
        handler.postDelayed(new Runnable() {
            public void run() {
                showLock();
            }
        }, 100L);

    }

    /**
     * Runs a full initUI when a rebuild is flagged or the view is gone. Otherwise it only ends any
     * fake drag on the existing pager.
     */
    private void showLock(){
        if (isUpdateView || overlayView == null) {
            initUI();
        }else if( viewPagerHorizontal !=null ){
            viewPagerHorizontal.stopFakeDraggin();
        }
    }

    /**
     * A gradient with two equal stops is a solid fill. setBackground exists from API 16; older
     * versions use setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void updateSuprColor(int color) {
        GradientDrawable suprGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { color, color });
        suprGradient.setCornerRadius(0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mSuprContainer.setBackground(suprGradient);
        } else {
            mSuprContainer.setBackgroundDrawable(suprGradient);
        }
    }

    @Override
    public IContent getContentById(int id) {
        // ContentManager looks items up by a string key, so the int id is converted.
        return ContentManager.get(this).getContent(id+"");
    }

    @Override
    public void refreshViews() {

    }


    @Override
    public void openWebView(IContent tile, String url, int[] startingLocation) {

    }

    @Override
    public void shareFeed(IContent tile) {

    }


    /**
     * Reloads the contents when a data broadcast is received.
     */
    public class UpdateContentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    }

    private boolean isHeader = true;
    /**
     * Tracks a swipe_up event each time the header state is turned off.
     */
    public void setContentHeader(boolean isHeader){
        this.isHeader = isHeader;
        if(!isHeader) ((Appz) getApplication()).trackEvent("UI", "swipe_up", getTrackLabel());
    }

    public boolean isContentHeader() {
        return isHeader;
    }


    public void changeSuprColors(final IContent c1) {
        changeSuprColors(300, c1);
    }

    public void unlock(){
       unlock(300);
    }
    /**
     * Fades from the current alpha, which a swipe may already have lowered, down to 0 and calls
     * stop() when the fade ends.
     */
    public void unlock(long duration){
        Animation animation = new AlphaAnimation(overlayView.getAlpha(), 0.0f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {    }
            @Override
            public void onAnimationEnd(Animation animation) {
                stop();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {    }
        });
        overlayView.startAnimation(animation);
    }

    /**
     * The flipper overlaps the visible rect by 3 px on each side; for example, top 400 and bottom
     * 1200 give topMargin 397 and height 806. The clock's height grows to rect.top only when that
     * exceeds its measured height. A null rect changes nothing.
     */
    private void updateLayoutParams(Rect rect) {
        Timber.d(tag, "updateLayoutParams"+rect);
        if(rect!=null){
            if (mImageFlipper != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageFlipper
                        .getLayoutParams();
                layoutParams.topMargin = rect.top - 3;// to avoid visual splits;
                layoutParams.height = rect.bottom - rect.top + 6;// to avoid visual splits;
                mImageFlipper.setLayoutParams(layoutParams);
                mImageFlipper.invalidate();
            }

            if (mClockLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mClockLayout
                        .getLayoutParams();
                int topMargin = rect.top;
                if (topMargin > mClockLayout.getMeasuredHeight()) layoutParams.height = topMargin;
                mClockLayout.setLayoutParams(layoutParams);
                mClockLayout.invalidate();
        }

        }
    }


    /**
     * The back button shows only after a forward swipe and when the pager is past page 0.
     */
    private void updateBackButton(){
        if(mBackButton!=null){
            if( viewPagerHorizontal == null || viewPagerHorizontal.getCurrentItem() == 0 || !wasSwipeRight){
            mBackButton.setVisibility(View.GONE);
        }else {
            mBackButton.setVisibility(View.VISIBLE);
            }
        }
    }
    // seen: 1 = seen, 2 = unlocked, anything else = not seen
    private void setSeen(IContent c, int seen){
        Timber.d(tag, "setSeen:"+c+"-" + (seen == 1?"SEEN" : (seen == 2 ?"UNLOCKED":"NOT_SEEN")));
        // Only real items (id >= 0) are written. A write happens when the state changes, and
        // unlocked (2) is rewritten every time, but a seen (1) item is never changed to unlocked.
        // For example, current 1 with request 2 is skipped, while current 0 with request 2 is
        // written.
        if(c.getId() >=0 && (seen!=c.getSeen() || seen == 2 )&&
                (seen != 2 || c.getSeen() != 1)){
            c.setSeen(seen);
            ContentManager.get(this).updateContent(c);
        }
    }


    /**
     * "hello" when the first item's id is -2 and "notEmpty" when it is positive. Every other case
     * stays "empty": id 0, other negative ids, or any exception such as a null adapter.
     */
    public String getTrackLabel() {
        String label = "empty";
        try{
            IContent c = mPagerAdapterHorizontal.getContent(0);
            if(c.getId()==-2){
            label = "hello";
            }else if(c.getId() > 0){
            label = "notEmpty";
            }
        }catch(Exception e){    }

        return label;
    }

    /**
     * Never asks for touch interception.
     */
    public boolean shouldInterseptTouch(int id, MotionEvent event){
        return false;
    }

    @Override
    public TypefacesManager getTypefacesManager() {
        return null;
    }

    private boolean isUnlocking = false;
    private boolean isUpdatingContents = true;
    private boolean backPressed = false;
    /**
     * Replaced with a fresh listener in updateContentList.
     */
    PageChangeListener mOnPageChangeListener = new PageChangeListener();
    class PageChangeListener implements SwipeViewPager.OnPageChangeListener {
        /**
         * The last reported scroll state: -1 before any change, 0 when idle, 1 while dragging.
         */
        public int state = -1;
        public void onPageScrollStateChanged(int state) {
            this.state = state;
            // idle
            if (state == 0) {
                // Once a scroll settles, the flipper jumps to the same index and colors animate to
                // the settled item. Full alpha and the full animation frame are restored, and the
                // link between the pagers is set again.
                mImageFlipper.setCurrentItem(viewPagerHorizontal
                        .getCurrentItem(), false);
                changeSuprColors(500,
                        contentList.get(viewPagerHorizontal.getCurrentItem()));
                ViewUtils.setAlpha(overlayView, 1f);
                viewPagerHorizontal
                        .setConnectedViewPager(mImageFlipper);
                mSuprematismView.setAnimationFrame(1.0f);

                if(updatePager){
                    updatePager = false;
                }
            }
        }
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            Timber.d(tag, "horizontal onPageScrolled---"+position+"--"+positionOffset+"--"+positionOffsetPixels);
            // dragging
            if (state == 1
                    && position == viewPagerHorizontal.getCurrentItem()) {
                try {
                    IContent c1;
                    IContent c2;
                    c1 = contentList.get(position);
                    if (positionOffset > 0) {
                        c2 = contentList.get(position + 1);
                    } else {
                        c2 = contentList.get(position - 1);
                        positionOffset = -positionOffset;
                    }

                    // Bright and dark use the same blend, so both show the same color while
                    // dragging.
                    int colorBr = MaterialDesignUtils.colorTransmition( c2.getColor(), c1.getColor(), positionOffset);
                    int colorDa = MaterialDesignUtils.colorTransmition( c2.getColor(), c1.getColor(), positionOffset);
                    updateSuprColor(colorBr);
                    mSuprematismView.setColors(colorBr, colorDa);
                    mPagerAdapterHorizontal.updateCurrentColor(colorBr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The item being left is marked seen and the web flag is reset for the new item. The bound
         * check skips marking when the old index no longer fits the adapter's list.
         */
        public void onPageSelected(int position) {
            if(position!=pagerCurrentItem && pagerCurrentItem < mPagerAdapterHorizontal.getContents().size()){
                setSeen(mPagerAdapterHorizontal.getContent(pagerCurrentItem), 1);
                Timber.d(tag, "swipe to next news set isWebOpen:" + isWebOpen);
                isWebOpen = false;
            }

            if(pagerCurrentItem<position && position>=1) wasSwipeRight = true;

            ((Appz) getApplication()).trackEvent("UI", wasSwipeRight?"swipe_next":"swipe_back", getTrackLabel());



                updateBackButton();

            backPressed=false;
            // Updated last, so the checks above compare against the previous page.
            pagerPrevItem = pagerCurrentItem;
            pagerCurrentItem = position;
        }

        /**
         * When a fling or release starts settling, colors animate to the current item over the
         * settle duration, but only for real items with a non-zero color. Index errors are printed
         * and ignored.
         */
        public void onPageScrollSettlingStarted(int sx, int sy, int dx, int dy, int duration) {
            int position = viewPagerHorizontal.getCurrentItem();

            try {
                IContent content =  contentList.get(viewPagerHorizontal.getCurrentItem());

                if (position < contentList.size() && position >=0) {
                    IContent c1 = contentList.get(position);

                    if (c1!= null && c1.getId() >= 0) {
                        if (c1.getColor()!= 0){
                            changeSuprColors(duration, c1);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether unlocking marks the current item seen (1) or unlocked (2); onPageSelected
     * resets it to false.
     */
    public void setIsWebOpen(boolean isWebOpen) {
        this.isWebOpen = isWebOpen;
    }

    boolean isWebOpen = false;

    /**
     * The single receiver instance that onCreate registers and onStop unregisters.
     */
    private BroadcastReceiver updateContentRceiver = new UpdateContentReceiver();
}
