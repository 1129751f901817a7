/*
 * Runs a step-by-step onboarding sequence inside an overlay, with one scene per Guide constant.
 * The index of the current step is persisted under the "internal_guide" config key so the sequence
 * can resume. onFinishInflate loads the wallpaper background and enters the saved step's scene.
 * From there, "next" buttons, a tap on the hello scene, successful lock creation and completion
 * checks in onResume all advance through switchToNextGuideOrFinish, which skips unsupported,
 * already-completed and wallpaper steps and animates to the next scene. Past the last step, or
 * when the stored index is -1, it stores -1, stops a hosting Service, starts the lock screen and
 * finishes a hosting Activity.
 */
package com.elvodex.android.views.guide;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.RippleUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.App;
import com.elvodex.android.R;
import com.elvodex.android.activities.GuideActivity;
import com.elvodex.android.activities.GuideOverlayActivity;
import com.elvodex.android.activities.LockPinActivity;
import com.elvodex.android.fragments.settings.SettingsFragment;
import com.elvodex.android.images.wallpaper.WallpapareManager;
import com.elvodex.android.permissions.PermissionNotificationListener;
import com.elvodex.android.streams.FeedlyStream;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.views.notifications.NotificationMediaView;
import com.elvodex.android.views.overlay.OverlayView;
import com.elvodex.android.views.post.PostView;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Scene;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.Visibility;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.util.AlpSettings;

import timber.log.Timber;

@Deprecated
public class GuideView extends OverlayView implements View.OnClickListener {

    /**
     * Request codes for the lock creation screens; onActivityResult uses them to tell which lock
     * type was created.
     */
    private static final int REQUEST_CREATE_PATTERN = 1;
    private static final int REQUEST_CREATE_PIN = 2;

    /**
     * Bound to the looper of the constructing thread; only the delayed Activity finish is ever
     * posted to it.
     */
    @NonNull
    private final Handler mHandler = new Handler();

    /**
     * Must be set through setActivity before the security scene's pattern or PIN buttons are
     * tapped, because both start their activities for result through it.
     */
    private GuideActivity mActivity;

    private ImageView mBackround;
    private FrameLayout mContainer;

    private boolean mInitialized;

    /**
     * Index into Guide.values() of the step on screen, or -1 once the sequence is done; it mirrors
     * the "internal_guide" config value.
     */
    private int mPosition;
    /**
     * Shared 600 ms cross-fade, used when leaving any step other than the two swipe steps.
     */
    private Transition mTransition;

    public GuideView(Context context) {
        super(context);
        init();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this; the flag makes the setup run only once. The stored position is
     * read again in onFinishInflate.
     */
    private void init() {
        if (!mInitialized) {
            mInitialized = true;

            mPosition = Cfg.getInstance().getInt("internal_guide");
            mTransition = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(new Fade())
                    .setDuration(600);
        }
    }

    @NonNull
    private Guide getCurrentGuide() {
        // -1 means the sequence is over, so this ends it (stores -1, starts the lock screen,
        // finishes the host) and returns null; callers must check for null.
        if (mPosition == -1) {
            switchToNextGuideOrFinish();
            return null;
        } else {
            return Guide.values()[mPosition];
        }
    }

    /**
     * True at the final constant; with seven constants that is index 6.
     */
    private boolean isLastGuide() {
        return mPosition == Guide.values().length - 1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBackround = (ImageView) findViewById(R.id.background);
        // Paired with removeWallpaper in onDetachedFromWindow.
        WallpapareManager.getInstance().loadWallpaper(mBackround, null);

        mContainer = (FrameLayout) findViewById(R.id.content);

        // Re-read here so the view starts at the most recently stored step, even if the config
        // changed after construction.
        mPosition = Cfg.getInstance().getInt("internal_guide");

        //Start first or current guide
        if (mPosition != -1) {
            Scene scene = loadScene(getCurrentGuide());
            // The first scene is entered directly, with no transition.
            scene.enter();
        } else {
            switchToNextGuideOrFinish();
        }
    }

    /**
     * Called by the host when it resumes. A completable step whose check now passes is skipped
     * automatically, for example notification access granted in system settings while the user was
     * away.
     */
    public void onResume() {
        Guide guide = getCurrentGuide();
        Context context = getContext();
        if (guide != null) {
            if (guide.isCompletable() && guide.isCompleted(context)) {
                switchToNextGuideOrFinish();
            }
        }
    }

    private void switchToNextGuideOrFinish() {
        switchToNextGuideOrFinish(null);
    }

    /**
     * The transition is chosen from the step being left, before the index moves, and is passed
     * down when the method recurses past skipped steps. Example: leaving G1_HELLO (0) with the
     * fade, index 1 G2_WALLPAPER is always skipped, so the method recurses with the same fade and
     * shows G3_SECURITY at index 2, storing 2.
     */
    private void switchToNextGuideOrFinish(@Nullable Transition transition) {
        //Reset queue
        mHandler.removeCallbacksAndMessages(null);

        // Finishing branch. The -1 test also covers a step that is skipped while already at the
        // last index, since isLastGuide is checked before incrementing.
        if (isLastGuide() || mPosition == -1) {
            Context context = getContext();
            if (context instanceof Service) {
                ((Service) context).stopSelf();
            }

            // Storing -1 makes a later launch of the guide end at once through the -1 paths in
            // onFinishInflate and getCurrentGuide.
            Cfg.getInstance().put(getContext(), "internal_guide", -1, null);
            App.startShowLockIntent(context);

            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                // The finish is posted 1000 ms after the lock intent is started. The no-op
                // animation pair replaces the default exit animation.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.overridePendingTransition(R.anim.nothing_anim, R.anim.nothing_anim);
                        activity.finish();
                    }
                }, 1000);
            }
        } else {

            if (transition == null) {
                // mPosition is not -1 here, so getCurrentGuide returns a step rather than
                // finishing.
                transition = loadTransition(getCurrentGuide());
            }
            // The pre-increment stays within range because the branch above has already handled
            // the last index.
            Guide guideNext = Guide.values()[++mPosition];
            //Skip unsupported, already completed and wallpaper guides
            if (!guideNext.isSupported(getContext())
                    || (guideNext.isCompletable() && guideNext.isCompleted(getContext()))
                    || guideNext == Guide.G2_WALLPAPER) {
                switchToNextGuideOrFinish(transition);
            } else {
                Scene sceneNext = loadScene(guideNext);

                TransitionManager.go(sceneNext, transition);
                // The index is stored only when a scene is actually shown, so a skipped step is
                // never saved as current.
                Cfg.getInstance().put(getContext(), "internal_guide", mPosition, null);
            }

        }
    }

    /**
     * Inflates the step's layout unattached (attachToRoot false), so the returned Scene adds it to
     * mContainer when entered. Views tagged "next" or "ok" are routed to onClick, and per-step
     * behaviour is added before the screen is reported to analytics each time a scene is built.
     */
    @NonNull
    private Scene loadScene(@NonNull final Guide guide) {
        String screenName;
        int layoutId;
        switch (guide) {
            case G1_HELLO:
                screenName = "Guide_Hello";
                layoutId = R.layout.guide_scene_1;
                break;
            case G2_WALLPAPER:
                screenName = "Guide_Wallpaper";
                layoutId = R.layout.guide_scene_2;
                break;
            case G3_SECURITY:
                screenName = "Guide_Security";
                layoutId = R.layout.guide_scene_3;
                break;
            case G4_SWIPE_UP:
                screenName = "Guide_SwipeUp";
                layoutId = R.layout.guide_scene_4;
                break;
            case G5_NOTIFICATIONS:
                screenName = "Guide_Notifications";
                layoutId = R.layout.guide_scene_5;
                break;
            case G6_SWIPE_RIGHT:
                screenName = "Guide_SwipeRight";
                layoutId = R.layout.guide_scene_6;
                break;
            case G7_SERVICES:
                screenName = "Guide_Services";
                layoutId = R.layout.guide_scene_7;
                break;
            default:
                throw new RuntimeException();
        }

        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View scene = inflater.inflate(layoutId, mContainer, false);

        View btnNext = scene.findViewWithTag("next");
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        View btnOk = scene.findViewWithTag("ok");
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        switch (guide) {
            case G1_HELLO:
                // On the hello step a tap anywhere on the scene advances.
                scene.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchToNextGuideOrFinish();
                    }
                });
                break;
            case G3_SECURITY:
                View v = scene.findViewById(R.id.pattern);
                RippleUtils.addRipple(v, getResources(), R.drawable.ripple_selector_dark);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Timber.d("Set Pattern:");
                        // Asks the lock pattern library to save the pattern it creates, before its
                        // creation screen is opened.
                        AlpSettings.Security.setAutoSavePattern(context, true);
                        // The result reaches onActivityResult only if the host activity forwards
                        // it.
                        mActivity.startActivityForResult(LockPatternActivity.newIntentToCreatePattern(context), REQUEST_CREATE_PATTERN);
                    }
                });
                v = scene.findViewById(R.id.pin);
                RippleUtils.addRipple(v, getResources(), R.drawable.ripple_selector_dark);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Timber.d("Set PIN:");
                        mActivity.startActivityForResult(LockPinActivity.newIntentToCreatePin(mActivity), REQUEST_CREATE_PIN);
                    }
                });
                break;
            case G4_SWIPE_UP:
                //Animate bouncing arrow
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.arrow_bouncing_up);
                scene.findViewById(R.id.arrow).startAnimation(animation);
                break;
            case G5_NOTIFICATIONS:
                //Create fake music widget
                NotificationMediaView mediaView = (NotificationMediaView) scene.findViewById(R.id.notification_media);
                // Fills the media notification preview with a fixed sample track and shows it as
                // playing.
                mediaView.populateFake("Come Together", "The Beatles", "Abbey Road", R.drawable.ic_guide_cover_album_40dp);
                mediaView.onPlaybackStateChanged(PlaybackState.STATE_PLAYING);
                break;
            case G6_SWIPE_RIGHT:
                //Animate bouncing arrow
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.arrow_bouncing_left);
                scene.findViewById(R.id.arrow).startAnimation(animation);
                break;
            case G7_SERVICES:
                // The next button is made visible so this step can be left without connecting a
                // service.
                ViewUtils.setVisible(btnNext, true);

                //Feedly
                FeedlyStream feedlyStream = (FeedlyStream) Stream.forViewId(R.id.feedly);
                View feedlyView = scene.findViewWithTag(feedlyStream);
                Timber.d("Guide G7_SERVICES feedlyView[%s]", feedlyView);
                OnClickListener onFeedlyClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the host activity when one is set, otherwise the application
                        // context.
                        Context context = mActivity != null ? mActivity : App.getAppContext();
                        Timber.d("Guide G7_SERVICES onClick stream[%s], context[%s]: feedlyView[%s]", feedlyStream, context, v);
                        feedlyStream.startLoginActivity(context);
                    }
                };
                feedlyView.findViewById(R.id.container).setOnClickListener(onFeedlyClick);

                break;
        }

        AnalyticsManager.getInstance().trackScreen(screenName, true);

        // Entering this Scene replaces mContainer's content with the inflated view.
        return new Scene(mContainer, scene);
    }

    /**
     * Fills each PostView child of feed_guide from the parallel arrays at the same index. The
     * arrays hold two entries, so the container must have at most two children.
     */
    private void createFakeNews(View view) {
        int[] favicons = new int[]{R.drawable.corgi_bubble, R.drawable.corgi_bubble};
        int[] images = new int[]{R.drawable.ic_corgi_front_56dp, R.drawable.ic_corgi_front_56dp};
        CharSequence[] authors = new CharSequence[]{"Mashable", "The Verge"};
        CharSequence[] titles = new CharSequence[]{
                "Phones, shoes - nothing is safe from pet raccoon's washing crusade",
                "Gemini: the spacecraft that paved the way to the Moon"};
        CharSequence[] bodies = new CharSequence[]{
                "If the cleanest resident in your apartment is a raccoon, you probably have a problem.\n" +
                        "This little Russian pet raccoon just can't stand to have a messy place, so he has taken it upon himself to give everyone's stuff a bath. Phones, shoes — nothing is safe from his washing crusade.\n" +
                        "Do whatever you have to do, raccoon, just have your share of the rent on the first of the month.",
                "On June 5th, 1966, 200 kilometers above Australia, Gene Cernan was attempting to activate one of the most ill-conceived, badly designed, and dangerous pireces of equipment ever flown in space."
        };

        ViewGroup vg = (ViewGroup) view.findViewById(R.id.feed_guide);
        int length = vg.getChildCount();

        for (int i = 0; i < length; ++i) {
            PostView item = (PostView) vg.getChildAt(i);

            item.getHelper().getHeaderBar().setAvatarDrawable(ResUtils.getDrawable(getContext(), favicons[i]), true);
            item.getHelper().getHeaderBar().setAuthorText(authors[i]);
            item.getHelper().getHeaderBar().setStreamIconResource(0, 0);
            // Subtracts a random offset of up to 3,600,000 ms (one hour) from the clock value.
            item.getHelper().getHeaderBar().setTime(SystemClock.currentThreadTimeMillis() - Math.round(Math.random() * 1000 * 60 * 60));
            item.getHelper().getImageView().setImageDrawable(ResUtils.getDrawable(getContext(), images[i]));
            item.getHelper().getTitleTextView().setText(titles[i]);
            item.getHelper().getBodyTextView().setText(bodies[i]);

            item.getHelper().getActionBar().setActionCommentEnabled(false);
        }
    }

    @NonNull
    private Transition loadTransition(@NonNull Guide guide) {
        Transition result;
        switch (guide) {
            case G4_SWIPE_UP:
            case G6_SWIPE_RIGHT:
                Slide slideOut = new Slide();
                slideOut.setSlideEdge(guide == Guide.G6_SWIPE_RIGHT ? Gravity.START : Gravity.TOP);
                slideOut.setMode(com.transitionseverywhere.Visibility.MODE_OUT);

                Slide slideIn = new Slide();
                slideIn.setSlideEdge(guide == Guide.G6_SWIPE_RIGHT ? Gravity.END : Gravity.BOTTOM);
                slideIn.setMode(com.transitionseverywhere.Visibility.MODE_IN);
                slideIn.setStartDelay(100);

                result = new TransitionSet()
                        .setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .addTransition(slideOut)
                        .addTransition(slideIn);
                break;
            default:
                result = mTransition;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // "ok" runs the current step's launch action, for example opening notification access for
        // G5_NOTIFICATIONS; for steps without an override, launch does nothing.
        if ("next".equals(v.getTag())) {
            switchToNextGuideOrFinish();
        } else if ("ok".equals(v.getTag())) {
            getCurrentGuide().launch(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        WallpapareManager.getInstance().removeWallpaper(mBackround);
    }

    public void setActivity(GuideActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult request=%d, result=%d", requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_CREATE_PATTERN:
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("onActivityResult REQUEST_CREATE_PATTERN RESULT_OK");
                    Cfg.getInstance().put(mActivity, "keyguard_mode", Cfg.KEYGUARD_MODE_PATTERN, null);
                    switchToNextGuideOrFinish();
                } else {
                    Timber.w("onActivityResult REQUEST_CREATE_PATTERN RESULT_CANCEL");
                }
                break;
            case REQUEST_CREATE_PIN:
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("onActivityResult REQUEST_CREATE_PIN RESULT_OK");
                    Cfg.getInstance().put(mActivity, "keyguard_mode", Cfg.KEYGUARD_MODE_PIN, null);
                    switchToNextGuideOrFinish();
                } else {
                    Timber.w("onActivityResult REQUEST_CREATE_PIN RESULT_CANCEL");
                }
                break;
        }
    }

    /**
     * Declaration order is the step order, and the stored index points into values(), so
     * reordering or inserting constants changes what a saved index means. Constants with bodies
     * override the defaults at the end: launch does nothing, the step is not completable, not
     * completed and supported.
     */
    enum Guide {

        G1_HELLO,

        G2_WALLPAPER,

        G3_SECURITY,

        G4_SWIPE_UP {

            // Held on the enum constant, so it lasts for the process and is not persisted; the
            // step counts as completed once launch has run.
            private boolean mLaunched = false;

            @Override
            public void launch(@NonNull Context context) {
                SettingsFragment.openSystemChooseLock(context);
                mLaunched = true;
            }

            @Override
            public boolean isCompletable() {
                return true;
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                return mLaunched;
            }
        },

        G5_NOTIFICATIONS {

            // Created lazily and reused across launch and isCompleted.
            @Nullable
            private PermissionNotificationListener mPermission;

            @Override
            public void launch(@NonNull Context context) {
                if (mPermission == null) {
                    mPermission = new PermissionNotificationListener(context);
                }
                try {
                    // Opens the system settings screen, then the overlay activity on top of it. If
                    // the first start throws, the second is not attempted and only the toast
                    // appears.
                    context.startActivity(mPermission.getIntentSettings());
                    context.startActivity(GuideOverlayActivity.newIntentAccessNotificatons(context));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Can not open Notifications access setting", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean isCompletable() {
                return true;
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                // Recreated when it is missing or no longer alive before its state is queried.
                if (mPermission == null || !mPermission.isAlive()) {
                    mPermission = new PermissionNotificationListener(context);
                }
                return mPermission.isActive();
            }

            @Override
            public boolean isSupported(@NonNull Context context) {
                // When this reports false, switchToNextGuideOrFinish skips the step.
                return Device.hasJellyBeanMR2Api();
            }
        },

        G6_SWIPE_RIGHT,

        G7_SERVICES {

            @Override
            public boolean isCompletable() {
                return true;
            }

            @Override
            public boolean isCompleted(@NonNull Context context) {
                // Completed as soon as the config reports any connected stream.
                return Cfg.getInstance().isStreamConnected();
            }
        };

        /**
         * Default: no action for the "ok" button.
         */
        public void launch(@NonNull Context context) {

        }

        /**
         * Default: onResume and switchToNextGuideOrFinish never skip a step for completion unless
         * it overrides this.
         */
        public boolean isCompletable() {
            return false;
        }

        public boolean isCompleted(@NonNull Context context) {
            return false;
        }

        public boolean isSupported(@NonNull Context context) {
            return true;
        }
    }
}
