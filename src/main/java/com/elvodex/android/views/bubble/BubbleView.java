/*
 * Shows a draggable floating bubble in its own overlay window and keeps its position in two
 * Rebound springs, xSpring and ySpring, holding the bubble's top-left screen coordinates. On every
 * spring update, springListener recomputes alpha, scale and window position through setPosition.
 * After each integration step, springSystemListener runs checkConstraints when no finger is down,
 * which bounces the bubble back inside the screen edges and saves the result through Cfg. Touches
 * go through mDragTouchListener: moves place the springs under the finger, nearing the close
 * target lets checkCrossPosition pull the bubble onto it, and release hands off to stickSpring to
 * close, snap to a side or coast. The constructor must create the springs before initPos seeds
 * them, and destroy tears them down.
 */
package com.elvodex.android.views.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import butterknife.ButterKnife;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringSystemListener;
import com.lantaro.core.base.utils.CommonUtils;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.corgi.BubblePresenter;
import com.elvodex.android.views.overlay.OverlayView;

import timber.log.Timber;

public class BubbleView extends OverlayView {
    /**
     * Drives the blend between the shown scale (value 0) and the drag scale (value 1); ACTION_DOWN
     * sets it to 1 and onCancel sets it back to 0. It has no listener of its own, so its value is
     * only read when the x, y or show springs update.
     */
    Spring dragSpring;
    /**
     * Goes to 1 while the bubble is held on the close target and back to 0 on leaving it; its
     * value sets alpha and is passed to the presenter's zoomCrossInCircle, and setSpringCurrent
     * treats any nonzero value as attached.
     */
    Spring inCloseSpring;
    Bitmap mCircleBitmap;
    /**
     * 气泡上的数字
     */
    private int mCount;
    /**
     * Set to mFrictonDefault on a fling and copied into COASTING.friction just before the y spring
     * coasts.
     */
    private double mFriction;
    private GestureDetector mGestureDetector;
    /**
     * Last orientation seen, compared in onConfigurationChanged so that only real orientation
     * changes reposition the bubble.
     */
    private int mOrientation = 0;
    /**
     * True from ACTION_DOWN until release; it selects the drag scale over the show scale and makes
     * checkConstraints skip, so the bubble is not bounced back while the finger holds it.
     */
    private boolean dragging = false;

    Paint mPaint = new Paint();
    /**
     * Filled by initPos from Device.getScreenSize and refreshed on each orientation change;
     * initPos rejects values of zero or below.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Top-left position used to seed the springs and the layout params; stickAnimation also uses
     * it as the animation target.
     */
    public int mX;
    public int mY;

    /**
     * Scale at the start of a show (0.1), scale when fully shown (1) and scale while dragged
     * (0.9).
     */
    private final float mStartShowScale = 0.1f;
    private final float mShowScale = 1f;
    private final float mDragScale = 0.9f;

    /**
     * Fraction of the bubble allowed to hang past a side edge: mTranslation = 0.3 * size, so a 150
     * px bubble overhangs 45 px and rests at x = width - 150 + 45 on the right.
     */
    private final float mTranslationFraction = .3f;
    private long mShowAnimationDuration = 300;
    private long mStickAnimationDuration = 500;
    private ViewPropertyAnimatorCompat mShowAnimator;
    /**
     * Overshoot with tension 2, used by showAnimation and stickAnimation.
     */
    private Interpolator mShowInterpolator = new OvershootInterpolator(2f);
    /**
     * Quintic ease-out 1 + (t - 1)^5: t = 0 gives 0, t = 0.5 gives 0.96875 and t = 1 gives 1.
     */
    private TimeInterpolator mStickInterpolator = new Interpolator() {

        @Override
        public float getInterpolation(float input) {
            input = input - 1.0f;
            return input * input * input * input * input + 1.0f;
        }
    };

    /**
     * Radius around the close target within which the bubble centre is pulled onto it; the
     * constructor replaces it with the float_circle_close_size dimension.
     */
    private float mAttractionThreshhold = 64;

    /**
     * Friction given to the y spring when a fling coasts.
     */
    private final double mFrictonDefault = 0.5;


    /**
     * checkConstraints compares configs by identity, so a spring on CONVERGING blocks further edge
     * checks while a bounce or show slide runs. CLOSING has the same values but is a separate
     * object, so it does not block them.
     */
    private SpringConfig CONVERGING = SpringConfig.fromOrigamiTensionAndFriction(1, 3);
    private SpringConfig CLOSING = SpringConfig.fromOrigamiTensionAndFriction(1, 3);
    private SpringConfig BOUNCING = SpringConfig.fromBouncinessAndSpeed(40, 8);
    /**
     * Zero tension and zero friction, so a spring keeps its velocity until checkConstraints
     * catches it at an edge.
     */
    private SpringConfig COASTING_NO_FRICTION = SpringConfig.fromOrigamiTensionAndFriction(0, 0);
    private float mTranslation;
    /**
     * Zero tension with friction, so the y spring slows down on its own; stickSpring rewrites its
     * friction before use.
     */
    private SpringConfig COASTING = SpringConfig.fromOrigamiTensionAndFriction(0, mFrictonDefault);


    /**
     * Attached to xSpring, ySpring and showSpring, so any of them moving refreshes alpha, scale
     * and window position in one pass.
     */
    final SpringListener springListener = new SpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            // destroySpring nulls these fields, so the guard stops a late callback from
            // dereferencing them.
            if (xSpring != null && ySpring != null) {
                Timber.d("onSpringUpdate [%f,%f]", xSpring.getCurrentValue(), ySpring.getCurrentValue());
                updateInCloseAlpha();
                if (dragging) {
                    updateDragScale();
                } else {
                    updateShowScale();
                }
                updatePosition();
            } else {
                Timber.w("onSpringUpdate xSpring or ySpring is null");
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
        }

        @Override
        public void onSpringActivate(Spring spring) {

        }

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }
    };
    /**
     * Last integer translations applied; translateX and translateY compare against them to request
     * layout only on a real change.
     */
    private int mTranslationX = 0;
    private int mTranslationY = 0;

    /**
     * Runs once per integration step of the whole spring system, after all springs have advanced.
     */
    final SpringSystemListener springSystemListener = new SpringSystemListener() {
        @Override
        public void onBeforeIntegrate(BaseSpringSystem baseSpringSystem) {

        }

        @Override
        public void onAfterIntegrate(BaseSpringSystem baseSpringSystem) {
            Timber.d("onAfterIntegrate [%f,%f] drag=%b",
                    xSpring.getCurrentValue(), ySpring.getCurrentValue(), dragging);
            if (!dragging) {
                checkConstraints();
            }
        }
    };
    /**
     * Owns all five springs; destroySpring removes this system's listeners before destroying them.
     */
    SpringSystem springSystem;
    Spring xSpring;

    Spring ySpring;
    Spring showSpring;// show -> 1 hide -> 0
    /**
     * Created by stickAnimation to move the window x to the nearer side.
     */
    private ValueAnimator mStickAnimator;
    /**
     * Obtained on ACTION_DOWN, fed each event, computed on release and read by stickSpring for the
     * fling velocity, then recycled in onCancel.
     */
    private VelocityTracker velocityTracker;
    private float xVelocity;
    private float yVelocity;
    /**
     * If the finger travelled under 50 px on both axes, release is treated as a drop that snaps to
     * a side, not as a fling.
     */
    private float swipeThresholdDistance = 50;
    /**
     * True while the bubble is attached to the close target; set and cleared by
     * checkCrossPosition, and on release stickSpring then closes through the presenter.
     */
    private boolean inCloseRect = false;

    /**
     * At the end of the stick animation, pins the window to mX, mY and moves the springs there, so
     * later spring updates start from where the animation left the bubble.
     */
    private final Animator.AnimatorListener mStickAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            setPosition(mX, mY);
            setSpringCurrent(mX, mY);
        }
    };

    /**
     * Animates only x; y stays at the mY chosen by stickAnimation.
     */
    private ValueAnimator.AnimatorUpdateListener mStickUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setPosition((Integer) animation.getAnimatedValue(), mY);
        }
    };

    /**
     * requestLayout is forwarded only while mInLayout is false; translateX and translateY set
     * mChanged when the integer translation changes.
     */
    boolean mInLayout = false;
    boolean mChanged = false;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BubbleView.this.onClick();
        }
    };
    /**
     * Main touch handler, installed by the constructor; it returns true for every event so the
     * whole gesture stays with the bubble.
     */
    private final View.OnTouchListener mDragTouchListener = new View.OnTouchListener() {
        private float lastX;
        private float lastY;
        long downTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the view moves under the finger while
            // dragging, so view-local coordinates would not give a stable reference.
            float cx = event.getRawX();
            float cy = event.getRawY();
            Timber.d("BubbleView onTouch %s", event);

            // Created on the first touch; long press is turned off so a held finger is not
            // reported as a long press.
            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(getContext(), mGestureListener);
                mGestureDetector.setIsLongpressEnabled(false);
            }

            // The detector sees every event first. On release, handled is true only when
            // onSingleTapUp accepted the touch as a tap and already ran onClick, so the stick
            // logic is skipped below.
            boolean handled = mGestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records where both the bubble and the finger started, and sends dragSpring
                    // toward 1 to shrink the bubble to the drag scale.
                    downTime = System.currentTimeMillis();
                    dragging = true;
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    mDownBubbleX = xSpring.getCurrentValue();
                    mDownBubbleY = ySpring.getCurrentValue();
                    mInitialX = cx;
                    mInitialY = cy;
                    lastX = mInitialX;
                    lastY = mInitialY;
                    dragSpring.setEndValue(1);
                    cancelSpring();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // diff is start minus current, so the bubble target is down position minus
                    // diff: with the bubble down at x = 100 and the finger moving from 500 to 460,
                    // diffX = 40 and the new x is 60.
                    diffX = mInitialX - cx;
                    diffY = mInitialY - cy;
                    diff = (diffX != 0 || diffY != 0) ? (float) Math.sqrt(diffX * diffX + diffY * diffY) : 0;
                    Timber.d("BubbleView onTouch diff=[%f,%f],[%f], init=[%f,%f]", diffX, diffY, diff,
                            mInitialX, mInitialY);
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }

                    // When the bubble enters or leaves the close target's zone, checkCrossPosition
                    // has already given the springs end values, so direct placement is skipped.
                    if (checkCrossPosition(mDownBubbleX - diffX, mDownBubbleY - diffY)) {
                        // Inner / Exit crossview.
                    } else {
                        setSpringCurrent(mDownBubbleX - diffX, mDownBubbleY - diffY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Units of 1000 give pixels per second, capped at 25000 in each direction.
                        velocityTracker.computeCurrentVelocity(1000, maxVelocityValue);
                    }
                    // Cleared before stickToEdge so the springs it starts use the show scale and
                    // are again checked against the edges.
                    dragging = false;

                    if (handled) {
                        onCancel();
                        return true;
                    }

                    stickToEdge();
                    onCancel();
                    break;
            }

            // onCancel resets downTime, so this fires for down and move events of a touch that has
            // lasted over 200 ms, once per event, and not after release.
            if (downTime > 0) {
                long delta = System.currentTimeMillis() - downTime;
                if (delta > 200) {// 长按200毫秒

                    BubblePresenter.getInstance().onDrag();
                }
            }
            lastX = cx;
            lastY = cy;
            return true;
        }

        // Ends a touch: restores the scale through dragSpring, clears the drag offsets, recycles
        // the tracker and tells the presenter the drag is over.
        void onCancel() {
            Timber.d("BubbleView cancel");
            downTime = 0l;
            if (dragSpring != null) {
                dragSpring.setEndValue(0);
            }
            ViewCompat.postInvalidateOnAnimation(BubbleView.this);

            mDownBubbleX = mDownBubbleY = 0;
            mInitialY = 0;
            diffX = diffY = diff = 0;
            if (velocityTracker != null) {
                try {
                    velocityTracker.recycle();
                } catch (Exception e) {
                }
            }

            BubblePresenter.getInstance().onDragDone();
        }
    };
    /**
     * stickVelocity (5000 px/s) is the base speed for snapping and show slides; maxVelocityValue
     * caps measured fling speed.
     */
    private final float stickTime = 200;
    private final float minToStickVelocity = 200;
    private final float stickVelocity = 5000f;
    private final float maxVelocityValue = 25000f;
    private final float GRAVITY_ACCELERATION = 9.81F;
    private int mBubbleSize;
    /**
     * Shared across handlers: onSingleTapUp reads the down position, and stickSpring reads diffX
     * and diffY for the swipe threshold.
     */
    float mInitialX = 0, mInitialY = 0;
    double mDownBubbleX = 0, mDownBubbleY = 0;
    float diffX = 0, diffY = 0, diff = 0;
    /**
     * Swipe handler that stretches the bubble with the drag distance and treats a release past
     * half the bubble size as a click.
     */
    private final View.OnTouchListener mSwipeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Timber.d("BubbleView onTouch %s", event);
            mGestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mInitialX = event.getX();
                    mInitialY = event.getY();
                    setScale(mDragScale);
                    break;
                case MotionEvent.ACTION_MOVE:
                    diffX = mInitialX - event.getX();
                    diffY = mInitialY - event.getY();
                    diff = (diffX != 0 || diffY != 0) ? (float) Math.sqrt(diffX * diffX + diffY * diffY) : 0;
                    // alph runs from 0 at no movement to 1 once diff reaches mWidth. For a 150 px
                    // bubble, alph 0 gives a translation of 75 and scale 0.9, and alph 1 gives
                    // translation 0 and scale 1.0.
                    int newSize = (int) (mBubbleSize + diff);
                    float scale = (float) newSize / mBubbleSize;
                    Timber.d("BubbleView onTouch diff=[%f,%f],[%f] size=%d, scale=%f",
                            diffX, diffY, diff, newSize, scale);
                    float alph = Math.min(1f, diff / mWidth);
                    float size = (1 - alph) * mBubbleSize / 2;
                    translateX(size);
                    setScale(0.1f * alph + mDragScale);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release beyond half the bubble size counts as a click; otherwise size and
                    // scale are restored.
                    if (diff > mBubbleSize / 2) {
                        onClick();
                    } else {
                        Timber.d("BubbleView cancel");
                        setSize(mBubbleSize, mBubbleSize);
                        setScale(0.8f);
                        ViewCompat.postInvalidateOnAnimation(BubbleView.this);
                    }

                    diff = diffX = diffY = 0;
                    break;
            }

            return true;
        }
    };

    /**
     * Only onSingleTapUp acts; every other callback declines the event.
     */
    final private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap counts only if the bubble moved less than half its size on both axes since
            // ACTION_DOWN: with a 150 px bubble, 70 px of travel is a click and 80 px is not.
            if (Math.abs(xSpring.getCurrentValue() - mDownBubbleX) < mBubbleSize / 2 &&
                    Math.abs(ySpring.getCurrentValue() - mDownBubbleY) < mBubbleSize / 2) {
                onClick();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    private boolean isInflated = false;

    /**
     * Order matters: the sizes are read before initPos computes the overhang, and
     * initSpringAnimation must run before initPos because initPos writes into the springs. initPos
     * throws a RuntimeException if the screen size is not positive.
     */
    public BubbleView(Context context) {
        super(context);
        isInflated = inflateView(R.layout.bubble_corgi);
        mBubbleSize = getResources().getDimensionPixelSize(R.dimen.float_circle_size);
        mAttractionThreshhold = getResources().getDimensionPixelSize(R.dimen.float_circle_close_size);
        ButterKnife.bind(this);
        initSpringAnimation();
        setOnTouchListener(mDragTouchListener);
        setOnClickListener(mClickListener);
        int orientation = context.getResources().getConfiguration().orientation;
        mOrientation = orientation;
        initPos();
        createLayoutParams();
        setSize(mBubbleSize, mBubbleSize);
    }

    /**
     * Linear blend from dragSpring's value v: v = 1 gives 0.9, v = 0 gives 1, and v = 0.5 gives
     * 0.95.
     */
    private void updateDragScale() {
        float v = (float) dragSpring.getCurrentValue();
        float scale = mDragScale * v + (1 - v) * mShowScale;
        Timber.d("updateDragScale v=%f, scale=%f", v, scale);
        setScale(scale);
    }

    /**
     * Blend from showSpring's value v: v = 0 gives 0.1, v = 0.5 gives 0.55, and v = 1 gives 1.
     */
    private void updateShowScale() {
        float v = (float) showSpring.getCurrentValue();
        float scale = mShowScale * v + (1 - v) * mStartShowScale;
        Timber.d("updateShowScale v=%f, scale=%f", v, scale);
        setScale(scale);
    }

    void setScale(final float scale) {
        ViewCompat.setScaleX(this, scale);
        ViewCompat.setScaleY(this, scale);
    }

    private void updateInCloseAlpha() {
        // alpha = 0.5 * (2 - v), so the bubble is opaque when v = 0 and half transparent when
        // fully on the close target.
        ViewUtils.setAlpha(this, .5f * (2 - (float) inCloseSpring.getCurrentValue()));
        BubblePresenter.getInstance().zoomCrossInCircle(inCloseSpring.getCurrentValue());
    }

    private void updatePosition() {
        // Spring values are truncated to whole pixels before positioning.
        setPosition((int) xSpring.getCurrentValue(), (int) ySpring.getCurrentValue());
    }

    /**
     * 吸附
     */
    private void checkConstraints() {
        // Edges: left -mTranslation, right width - size + mTranslation, top size / 2, bottom
        // height - size. Any spring already on CONVERGING means a bounce is in progress, so
        // nothing is recomputed until another config replaces it.
        int x = (int) xSpring.getCurrentValue();
        int y = (int) ySpring.getCurrentValue();
        if (dragging || ((xSpring.getSpringConfig() == CONVERGING) || (ySpring.getSpringConfig() == CONVERGING))) {
            Timber.d("checkConstraints is CONVERGING or Dragging return [%d,%d]", x, y);
            return;
        }
        boolean bouncedX = false;
        boolean bouncedY = false;
        int newX = x;
        int newY = y;

        if (x <= getLeftEdge()) {
            newX = (int) getLeftEdge();
            bouncedX = true;
        } else if (getRightEdge() <= x) {
            newX = (int) getRightEdge();
            bouncedX = true;
        }
        if (y <= getTopEdge()) {
            newY = (int) getTopEdge();
            bouncedY = true;
        } else if (y >= getBottomEdge()) {
            newY = (int) getBottomEdge();
            bouncedY = true;
        }

        // Example with width 1080 and size 150: touching the top at x = 700 gives a centre of 775,
        // past 540, so newX = 1080 - 150 + 45 = 975.
        if (bouncedY && !bouncedX) {
            // 只碰到上下边沿时, 横向吸附到最近的左右边沿
            if ((mBubbleSize / 2 + x) > mScreenWidth / 2) {
                newX = (int) (mScreenWidth - mBubbleSize + mTranslation);
            } else {
                newX = (int) -mTranslation;
            }
        }

        if (bouncedX || bouncedY) {
            // 回弹边沿
            Timber.d("checkConstraints cur[%d,%d] bounced x=%b,y=%b to[%d,%d]",
                    x, y, bouncedX, bouncedY, newX, newY);
            // Velocity is cut to a fifth so the incoming motion is damped as the spring converges
            // on the edge.
            xSpring.setSpringConfig(CONVERGING);
            xSpring.setVelocity(xSpring.getVelocity() / 5);
            xSpring.setEndValue(newX);
            ySpring.setSpringConfig(CONVERGING);
            if (Device.hasJellyBeanMR2Api()) {
                ySpring.setVelocity(ySpring.getVelocity() / 5);
            } else {
                // On Android 4.3 and lower the Y velocity is reset here and the spring jumps to the target.
                ySpring.setVelocity(0);
                ySpring.setCurrentValue(newY);
            }
            ySpring.setEndValue(newY);

            // Saves the target, not the current value; initPos reads it back when the view is
            // built or rotated.
            Cfg.getInstance().setBubblePosition(getContext(), newX, newY);
        }
    }

    private void initPos() {
        // With no saved position (-1), the bubble starts on the right edge at y = height / 2 -
        // size: 1920 / 2 - 150 = 810. A saved x of 0 or below is kept as a left-side value, and
        // any positive x is moved to the right resting x. The springs are seeded at rest, so
        // nothing animates.
        mTranslation = mTranslationFraction * mBubbleSize;
        Point p = Device.getScreenSize(getContext());
        mScreenWidth = p.x;
        mScreenHeight = p.y;
        if (mScreenWidth <= 0 || mScreenHeight <= 0) {
            throw new RuntimeException("BubbleView screen size is 0");
        }
        int[] pos = Cfg.getInstance().getBubblePosition();
        if (pos[0] == -1 || pos[1] == -1) {
            mX = (int) (mScreenWidth - mBubbleSize + mTranslation);
            mY = (int) (mScreenHeight / 2f - mBubbleSize);
        } else {
            mX = pos[0];
            mY = pos[1];
            if (mX > 0) {// 有可能分辨率变化
                mX = (int) (mScreenWidth - mBubbleSize + mTranslation);
            }
            if (mY > mScreenHeight) {// 有可能分辨率变化
                mY = mScreenHeight - mBubbleSize;
            }
        }
        Timber.d("BubbleView initPos[%d,%d] screen[%d,%d] orientation[%d]", mX, mY, mScreenWidth, mScreenHeight, mOrientation);
        xSpring.setCurrentValue(mX).setAtRest();
        ySpring.setCurrentValue(mY).setAtRest();
    }

    private void initSpringAnimation() {
        // x coasts with no friction, y with friction. Only x, y and show carry the listener;
        // inCloseSpring and dragSpring are read during their updates.
        COASTING.tension = 0;
        //initialize a SpringSystem, which provides apis to create Springs.
        springSystem = SpringSystem.create();
        springSystem.addListener(springSystemListener);
        xSpring = springSystem.createSpring();
        xSpring.setSpringConfig(COASTING_NO_FRICTION);
        //now initialize another spring for the y property
        ySpring = springSystem.createSpring();
        ySpring.setSpringConfig(COASTING);
        //make sure to attach the listener to the newly created spring
        xSpring.addListener(springListener);
        ySpring.addListener(springListener);

        inCloseSpring = springSystem.createSpring();
        dragSpring = springSystem.createSpring();
        showSpring = springSystem.createSpring();
        showSpring.addListener(springListener);
    }

    void setSpringCurrent(double x, double y) {
        // While detached (inCloseSpring exactly 0), the springs jump at rest so the bubble tracks
        // the finger with no lag. Otherwise they get end values and animate, including while
        // inCloseSpring returns toward 0.
        if (inCloseSpring.getCurrentValue() == 0) {// 没有吸附在近窗口上。正常绑定
            xSpring.setCurrentValue(x).setAtRest();
            ySpring.setCurrentValue(y).setAtRest();
        } else {// 吸附到关闭窗口上，运行到指定位置上，准备关闭
            xSpring.setEndValue(x);
            ySpring.setEndValue(y);
        }
    }

    /**
     * Keeps the window x within [0, width - size] and shows the rest as view translation. With
     * width 1080 and size 150, x = 975 gives transX = 45 and window x = 930. The base class then
     * gets the bubble centre's offset from the screen centre: 930 - 540 + 75 = 465.
     */
    @Override
    public void setPosition(int x, int y) {
        float transX = 0;
        float transY = 0;
        if (x <= 0) {
            transX = x;
            x = 0;
        } else if (mScreenWidth - mBubbleSize < x) {
            transX = x - mScreenWidth + mBubbleSize;
            x = mScreenWidth - mBubbleSize;
        }
        translateX(transX);

        if (y <= 0) {
            transY = y;
        } else if (mScreenHeight - mBubbleSize < y) {
            transY = y - mScreenHeight + mBubbleSize;
        }
        translateY(transY);

        int updateX = x - mScreenWidth / 2 + mBubbleSize / 2;
        int updateY = y - mScreenHeight / 2 + mBubbleSize / 2;
        Timber.d("setPosition trans[%f,%f], pos[%dx%d], new[%dx%d], screen[%d,%d]", transX, transY,
                x, y, updateX, updateY, mScreenWidth, mScreenHeight);

        super.setPosition(updateX, updateY);
    }

    /**
     * Translation is applied on every call, but layout is requested only when its integer part
     * changes.
     */
    public void translateX(float x) {
        Timber.d("TranslateX %f", x);
        setTranslationX(x);
        if (mTranslationX != (int)x) {
            mTranslationX = (int)x;
            mChanged = true;
            requestLayout();
        }
    }

    public void translateY(float y) {
        Timber.d("TranslateY %f", y);
        setTranslationY(y);

        if (mTranslationY != (int)y) {
            mTranslationY = (int)y;

            mChanged = true;
            requestLayout();
        }
    }

    public void setMargins() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void requestLayout() {
        if (!mInLayout) {
            super.requestLayout();
        }
    }

    /**
     * Takes the window down, detaches the click listener, cancels the show animator and destroys
     * the springs before unbinding views.
     */
    public void destroy() {
        removeOverlayView();
        setOnClickListener(null);
        cancelAnimation();
        destroySpring();
        ButterKnife.unbind(this);
    }

    private void destroySpring() {
        // Listeners go first so onAfterIntegrate cannot read spring fields after they are nulled
        // below.
        springSystem.removeAllListeners();
        if (xSpring != null) {
            xSpring.destroy();
            xSpring = null;
        }
        if (ySpring != null) {
            ySpring.destroy();
            ySpring = null;
        }
        if (inCloseSpring != null) {
            inCloseSpring.destroy();
            inCloseSpring = null;
        }
        if (showSpring != null) {
            showSpring.destroy();
            showSpring = null;
        }
        if (dragSpring != null) {
            dragSpring.destroy();
            dragSpring = null;
        }
    }

    /**
     * Both overrides are no-ops, so no system UI visibility flags are set here for the bubble
     * window.
     */
    @Override
    protected void setWindowSystemUiVisibilityFlags() {
    }

    @Override
    protected void setWindowSystemUiVisibilityFlagsRefresh() {
    }

    @Override
    @NonNull
    protected WindowManager.LayoutParams createLayoutParams() {
        // Built once and cached; later calls return the same object, whose x and y come from mX
        // and mY at creation.
        if (this.mLayoutParams != null) {
            return this.mLayoutParams;
        }
        this.mLayoutParams = new WindowManager.LayoutParams(mWidth, mHeigth,
                WindowManager.LayoutParams.TYPE_PHONE,
                302253096,
                PixelFormat.TRANSPARENT);
        this.mLayoutParams.gravity = mGravity;
        this.mLayoutParams.x = mX;
        this.mLayoutParams.y = mY;
        return this.mLayoutParams;
    }

    public void setCount(int count) {
        mCount = count;

    }

    /**
     * 显示浮动球
     */
    public void show(boolean animated) {
        // If the view is already attached, it is removed and added again so the window is
        // recreated.
        if (!isAttachedToWindow()) {
            addOverlayViewWithPermissionCheck();
        } else {
            setVisibility(View.VISIBLE);
            // 先移除再重新添加
            removeOverlayView();
            addOverlayViewWithPermissionCheck();
        }
        setVisibility(View.VISIBLE);
        if (animated) {
            // 更新到跟屏幕的位置
            int currentX = (int) xSpring.getCurrentValue();
            int dist = currentX < mBubbleSize ? -1 : 1;
            int distX = dist > 0 ? mScreenWidth - mBubbleSize : 0;
            xSpring.setCurrentValue(distX +  dist * mBubbleSize).setAtRest();
            xSpring.setSpringConfig(CONVERGING);
            xSpring.setVelocity(dist * stickVelocity);
            xSpring.setEndValue(distX + dist * mTranslation);


            showSpring.setCurrentValue(0).setAtRest();
            showSpring.setEndValue(1);
        }
    }

    public void hide(boolean animated) {
        // Animated hide only shrinks the bubble to the start scale through showSpring; visibility
        // is left as it is.
        if (animated) {
            showSpring.setEndValue(0);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * View-property variant of the show: starts one bubble width past the side at scale 0.1, then
     * overshoots to the resting overhang at scale 1 over 300 ms. The side comes from the sign of
     * the x spring.
     */
    void showAnimation() {
        cancelAnimation();
        final int direction = xSpring.getCurrentValue() <= 0 ? -1 : 1;
        final int traslationDirection = direction;
        mShowAnimator = ViewCompat.animate(this);
        mShowAnimator.setDuration(mShowAnimationDuration).scaleX(1f).scaleY(1f)
                .translationX(direction * mTranslation)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        translateX(traslationDirection * mBubbleSize);
                        translateY(0);
                        setScale(mStartShowScale);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        translateX(traslationDirection * mTranslation);
                        translateY(0);
                        setScale(1);
                    }

                }).setInterpolator(mShowInterpolator).start();
    }


    /**
     * Reached from a tap, a long swipe or the click listener; the presenter is told first, then
     * the bubble is hidden.
     */
    private void onClick() {
        Timber.d("BubbleView onClick()");
        BubblePresenter.getInstance().onClick();
        setVisibility(GONE);
    }

    /**
     * 拖动到某一点与交叉点的偏差到达某一值，就表示进入交叉窗口
     */
    private boolean checkCrossPosition(double x, double y) {
        // Compares the bubble centre (x + size / 2) with the close target. Inside the radius,
        // CLOSING springs pull it to x = tx - size / 2, y = ty - 16, and inCloseSpring goes to 1.
        // On leaving, the springs return to the finger position and inCloseSpring to 0. Both cases
        // return true so the caller skips direct placement; a null location can only release.
        boolean isInTarget = false;
        int[] location = BubblePresenter.getInstance().getCloseViewLocation();
        int tx = 0;
        int ty = 0;
        if (location != null) {
            tx = location[0];
            ty = location[1];
        }
        Timber.d("checkCrossPosition: newPos[%f,%f], location[%d, %d]", x, y, tx, ty);
        if (location != null && dist(x + (mBubbleSize / 2), y + (mBubbleSize / 2),
                tx, ty) <= mAttractionThreshhold) {
            inCloseRect = true;
            xSpring.setSpringConfig(CLOSING);
            xSpring.setEndValue(tx - mBubbleSize / 2);
            ySpring.setSpringConfig(CLOSING);
            ySpring.setEndValue(ty - 16);
            inCloseSpring.setEndValue(1);
            isInTarget = true;
        } else if (inCloseRect) {
            inCloseRect = false;
            xSpring.setSpringConfig(CLOSING);
            xSpring.setEndValue(x);
            ySpring.setSpringConfig(CLOSING);
            ySpring.setEndValue(y);
            inCloseSpring.setEndValue(0);
            isInTarget = true;
        }
        Timber.d("checkCrossPosition: inCloseRect=%b", inCloseRect);
        return isInTarget;
    }

    private void cancelSpring() {
    }

    private void stickToEdge() {
        stickSpring();
    }

    /**
     * Clamped x and y feed only the calculations below; the springs are not moved to them.
     */
    private void stickSpring() {
        if (inCloseRect) {
            BubblePresenter.getInstance().close();
        } else if (xSpring != null && ySpring != null) {
            try {
                int y = (int) ySpring.getCurrentValue();
                int x = (int) xSpring.getCurrentValue();
                if (y > mScreenHeight - mBubbleSize) {
                    y = mScreenHeight - mBubbleSize;
                } else if (y < 0) {
                    y = 0;
                }
                if (x > (mScreenWidth - mBubbleSize + mTranslation)) {
                    x = (int) (mScreenWidth - mBubbleSize + mTranslation);
                } else if (x < -mTranslation) {
                    x = (int) -mTranslation;
                }
                float xV = velocityTracker.getXVelocity();
                float yV = velocityTracker.getYVelocity();
                float xDirect = Math.signum(xV);
                float yDirect = Math.signum(yV);
                Timber.d("stickSpring current[%d,%d], velocity[%f,%f]", x, y, xV, yV);
                // Slow release (under 200 px/s on both axes) or short drag snaps to the nearer
                // side, with speed proportional to the distance left. With width 1080 and size
                // 150, x = 600 gives (1080 - 675) * 5000 / 1080 = 1875 px/s right. x = 100 gives
                // about -810 px/s. checkConstraints later catches the coast at the edge.
                if ((Math.abs(xV) < minToStickVelocity && Math.abs(yV) < minToStickVelocity)
                        || ((Math.abs(diffX) < swipeThresholdDistance) && (Math.abs(diffY) < swipeThresholdDistance))) {
                    float newXVel;
                    if (((mBubbleSize / 2) + x) > mScreenWidth / 2) {
                        newXVel = (mScreenWidth - (x + mBubbleSize / 2)) * stickVelocity / mScreenWidth;// right
                    } else {
                        newXVel = -((mBubbleSize / 2) + x) * stickVelocity / mScreenWidth;
                    }
                    yV = 0;
                    ySpring.setSpringConfig(COASTING_NO_FRICTION);
                    xSpring.setSpringConfig(COASTING_NO_FRICTION);
                    xSpring.setVelocity(newXVel);
                    ySpring.setVelocity(yV);
                } else {
                    float xVel;
                    float yVel;
                    mFriction = mFrictonDefault;
                    float back = calcBrackingDistance(yV, mFriction);
                    // Already at the left edge moving left, or past the right edge moving right,
                    // keeps only vertical motion.
                    if (xV < 0 && x <= 0) {///left
                        xVel = 0;
                        yVel = yV;
                    } else if (xV > 0 && x > (mScreenWidth - mBubbleSize / 2)) {
                        xVel = 0;
                        yVel = yV;
                    } else {
                        // The dominant axis is rescaled and the other keeps the same ratio: xV =
                        // 10000, yV = 2000 gives xVel = 5000 * (0.5 + 1.5 * 0.4) = 5500 and yVel =
                        // 1100.
                        if (Math.abs(xV) > Math.abs(yV)) {
                            xVel = calcVelocity(xV);
                            yVel = xVel * yV / xV;
                        } else {
                            yVel = calcVelocity(yV);
                            xVel = yVel * xV / yV;
                        }
                    }

                    // For a downward throw, extends the travel line across the screen width. If
                    // its meeting point with the bottom edge, raised by the attraction radius,
                    // lands near the close target, the bubble is attached there and keeps its
                    // velocity.
                    if (yV > 0) {// throw down
                        Point start = new Point(x, y);
                        Point end = new Point(mScreenWidth + x, (int) (y + mScreenWidth * yV / xV));
                        Point A = new Point(0, mScreenHeight);
                        Point B = new Point(mScreenWidth, mScreenHeight);
                        //P为两线段的交点
                        Point P = CommonUtils.intersection(start, end, A, B);
                        Timber.d("stickSpring right inter[%d,%d], velocity[%f,%f]", P.x, P.y, xV, yV);
                        if (checkCrossPosition(P.x, P.y - mAttractionThreshhold)) {
                            BubblePresenter.getInstance().onDrag();
                            xSpring.setVelocity(xVel);
                            ySpring.setVelocity(yVel);
                            return;
                        }
                    }
                    Timber.d("stickSpring endValue[%d,%d], velocity[%f,%f]", mX, mY, xVel, yVel);
                    // x coasts freely to an edge while y decelerates with the fling friction.
                    xSpring.setSpringConfig(COASTING_NO_FRICTION);
                    xSpring.setVelocity(xVel);
                    COASTING.friction = mFriction;
                    ySpring.setSpringConfig(COASTING);
                    ySpring.setVelocity(yVel);
                }
            } catch (Exception e) {
                Timber.e(e, "stickSpring some exception");
            }
        } else {
            Timber.w("stickSpring spring is null");
        }
    }

    /**
     * Scales a fling velocity into the range used for the spring.
     *
     * @param velocity
     */
    private float calcVelocity(float velocity) {
        // Maps magnitude to 0.5 to 2 times stickVelocity, keeping the sign: 0 gives 2500, 12500
        // gives 6250, and 25000 or more gives 10000.
        return Math.signum(velocity) * stickVelocity * (0.5f + 1.5f * Math.min(Math.abs(velocity), maxVelocityValue) / maxVelocityValue);
    }

    /**
     * v * v / 2 * g * friction
     *
     * @param v      初始速度
     * @param friton 摩擦力
     */
    private float calcBrackingDistance(float v, double friton) {
        // Evaluated left to right: v = 1000 and friction 0.5 give 1000000 / 2 * 9.81 * 0.5 =
        // 2452500.
        return (float) (v * v / 2 * GRAVITY_ACCELERATION * friton);
    }

    private double calcFriction(float l, float v) {
        return (v * v / 2) * GRAVITY_ACCELERATION * l;
    }

    private void stickAnimation() {
        // Chooses the nearer side from the clamped centre and animates only the window x there
        // over 500 ms with overshoot. With width 1080 and size 150, x = 600 animates to 975. The
        // target is saved immediately, not at the end.
        cancelAnimation();
        int y = (int) ySpring.getCurrentValue();
        int x = (int) xSpring.getCurrentValue();
        if (y > mScreenHeight - mBubbleSize) {
            y = mScreenHeight - mBubbleSize;
        } else if (y < 0) {
            y = 0;
        }

        if (x > (mScreenWidth - mBubbleSize + mTranslation)) {
            x = (int) (mScreenWidth - mBubbleSize + mTranslation);
        } else if (x < -mTranslation) {
            x = (int) -mTranslation;
        }

        if (((mBubbleSize / 2) + x) > mScreenWidth / 2) {
            mX = (int) (mScreenWidth - mBubbleSize + mTranslation);
        } else {
            mX = (int) -mTranslation;
        }
        mY = y;

        mStickAnimator = ValueAnimator.ofInt(x, mX).setDuration(mStickAnimationDuration);
        mStickAnimator.setInterpolator(mShowInterpolator);
        mStickAnimator.addUpdateListener(mStickUpdateListener);
        mStickAnimator.addListener(mStickAnimatorListener);
        mStickAnimator.start();

        Cfg.getInstance().setBubblePosition(getContext(), mX, mY);
    }

    private void cancelAnimation() {
        cancelShowAnimation();
    }

    private void cancelShowAnimation() {
        // Drops the reference so the next showAnimation starts a fresh animator.
        if (mShowAnimator != null) {
            mShowAnimator.cancel();
            mShowAnimator = null;
        }

    }

    private float dist(double x1, double y1, double x2, double y2) {
        return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    public int getCurrentX() {
        // Converts top-left spring values to the bubble centre.
        return (int) (xSpring.getCurrentValue() + mBubbleSize / 2);
    }

    public int getCurrentY() {
        return (int) (ySpring.getCurrentValue() + mBubbleSize / 2);
    }

    public float getTopEdge() {
        // The top bound is half the bubble size, so 75 px for a 150 px bubble, not 0.
        return mBubbleSize / 2;
    }

    public float getBottomEdge() {
        return mScreenHeight - mBubbleSize;
    }

    public float getLeftEdge() {
        return -mTranslation;
    }

    public float getRightEdge() {
        return mScreenWidth - mBubbleSize + mTranslation;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        if (mOrientation != newOrientation) {
            onOrientationChanged(newOrientation);
        }
    }

    /**
     * initPos must run first so the new screen size and clamped saved position are in the springs
     * before the window is moved, removed and added again.
     */
    private void onOrientationChanged(int newOrientation) {
        Timber.d("onOrientationChanged newOrientation[%d]", newOrientation);

        mOrientation = newOrientation;
        initPos();
        updatePosition();
        removeOverlayView();
        addOverlayViewWithPermissionCheck();
    }

}
