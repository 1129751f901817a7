/*
 * Moves a sliding panel over a post's image between three anchors: closed at 0, open top at
 * getAnchorYImageOpen, and open bottom one image height lower. These anchors come from the
 * parent's height and the image sizes. Touches arrive through the interception layout's listener:
 * down records the start offset, move calls slideTo, and up either clicks a header button or snaps
 * to an anchor through stickToAnchors and a ValueAnimator. slideTo clamps the offset into
 * mCurrentY, derives mProgress (0 to 1) and the state, then reports to the parent and the
 * registered listeners. A scroll callback shifts the image with parallax, and the current state is
 * re-applied after layout and on setImageSize because the anchors depend on measured sizes.
 */
package com.elvodex.android.views.corgi.feed.magazine.sliding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.elvodex.android.R;
import com.elvodex.android.views.corgi.feed.magazine.pages.PostViewMagazine;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SlidingScrollHelper {

    /**
     * getSlidingStateY maps CLOSE to offset 0, OPEN_TOP to the open anchor and OPEN_BOTTOM to the
     * open anchor plus mImageOpenSize.
     */
    private static final int SLIDING_STATE_CLOSE = 0;
    private static final int SLIDING_STATE_OPEN_TOP = 1;
    private static final int SLIDING_STATE_OPEN_BOTTOM = 2;

    /**
     * An ease-out curve: input 0.5 gives 1 - 0.5^5 = 0.96875, so most of the distance is covered
     * in the first half of the animation.
     */
    private static final Interpolator mSlidingInterpolateor = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            // Description of this equation:
            // 1 - (1 - x)^5
            return 1 - (float) Math.pow(1 - input, 5);
        }
    };

    private CustomTouchInterceptionFrameLayout mInterceptionLayout;
    private PostViewMagazine mParentView;
    private SlidingScroll mScrollContent;
    private View mImageView;
    private List<View> mButtonList;

    /**
     * Pixel threshold used in several places: offsets below it snap to 0, offsets are capped at
     * open anchor plus this value, and vertical moves shorter than it count as horizontal or as
     * taps on a header button.
     */
    private int mIntersectionHeight;
    /**
     * Drag distance that stickToAnchors must exceed before it snaps onward in the drag direction.
     */
    private int mSlidingSlop;
    /**
     * The value 200 is replaced by a resource in the constructor; it is the duration for a slide
     * as long as the open anchor, and slideWithAnimation scales it by distance.
     */
    private int mSlidingAnimationDuration = 200;
    /**
     * Panel offset after clamping; only slideTo writes it.
     */
    private int mCurrentY = 0;
    private float mProgress = 0.0f;

    private int mImageCloseSize;
    private int mImageOpenSize;

    /**
     * Set by move events and cleared on up, so the up handler can tell a drag from a tap.
     */
    private boolean mMoved;
    /**
     * Offset captured at touch down; moves are applied relative to it.
     */
    private float mInitialY = 0.0f;
    /**
     * Offset change since touch down, roughly -diffY; positive means the offset grew.
     */
    private float mMovedDistanceY = 0.0f;

    private float mScrollYOnDownMotion = 0.0f;

    private ValueAnimator mAnimator = null;
    /**
     * One Rect reused for every button's bounds check, so touch handling allocates nothing per
     * event.
     */
    private Rect mRect = new Rect();
    /**
     * The animation's target, kept so onAnimationEnd can land exactly on it.
     */
    private float mTo = 0.0f;
    private float mFrom = 0.0f;
    /**
     * When false, state changes, animations, inner scroll resets and notifications are skipped,
     * but slideTo still updates mCurrentY and mProgress.
     */
    private boolean mEnabled = true;
    private int mSlidingState;
    /**
     * While false, the interception listener declines every touch.
     */
    private boolean mIntercept = false;

    private final ObservableScrollViewCallbacks mScrollCallbacks =
            new ObservableScrollViewCallbacks() {
                @Override
                public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                    // Translate the image along with the scrolled content
                    if (scrollY <= mImageOpenSize) {
                        float value = -scrollY;
                        // Example for the branches below, with height 1000 and open size 1500:
                        // scrollY 400 gives -400, and scrollY 600 gives -500 - (600 - 500) * 0.8 =
                        // -580; both formulas give -500 at scrollY 500, so the motion stays
                        // continuous. With an image shorter than the screen, scrollY 100 gives
                        // -80.
                        if (mImageOpenSize < getScreenHeight()) {
                            // Paralax
                            value = -(scrollY * mParalaxFactor);
                        } else if (mImageOpenSize - getScreenHeight() < scrollY) {
                            value =
                                    -mImageOpenSize + getScreenHeight() - (scrollY - mImageOpenSize + getScreenHeight()) * mParalaxFactor;
                        }
                        if (mImageView != null) {
                            mImageView.setTranslationY(value);
                        }
                    }
                }

                @Override
                public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                }

                @Override
                public void onDownMotionEvent() {
                }
            };

    public SlidingScrollHelper(PostViewMagazine parent, CustomTouchInterceptionFrameLayout interceptionLayout,
                               final SlidingScroll scrollContent, View image,
                               List<View> buttonList) {
        mParentView = parent;
        mScrollContent = scrollContent;
        mScrollContent.setScrollViewCallbacks(mScrollCallbacks);

        mInterceptionLayout = interceptionLayout;
        if (mInterceptionLayout != null) {
            mInterceptionLayout.setScrollInterceptionListener(mInterceptionListener);

            // The anchors use the parent's height, which is 0 before layout, so the current state
            // is applied again without animation once layout has run.
            ScrollUtils.addOnGlobalLayoutListener(mInterceptionLayout, new Runnable() {
                @Override
                public void run() {
                    changeSlidingState(mSlidingState, false);
                }
            });
        }

        mButtonList = buttonList;
        mImageView = image;
        Resources res = parent.getResources();
        mIntersectionHeight = res.getDimensionPixelSize(R.dimen.interseption_hieght);
        mSlidingSlop = res.getDimensionPixelSize(R.dimen.sliding_slop);
        mSlidingAnimationDuration = res.getInteger(R.integer.sliding_animation_duration);
        // A header post starts closed and any other post starts open at the top anchor.
        mSlidingState = mParentView.isHeader() ? SLIDING_STATE_CLOSE : SLIDING_STATE_OPEN_TOP;
    }

    public void updateHeaderState() {
        updateHeaderState(false);
    }

    public void updateHeaderState(boolean animated) {
        mSlidingState = mParentView.isHeader() ? SLIDING_STATE_CLOSE : SLIDING_STATE_OPEN_TOP;
        changeSlidingState(mSlidingState, animated);

        if (!animated) {
            // Forces progress to the exact end value whatever slideTo computed. For example,
            // before layout an open anchor of 0 makes OPEN_TOP resolve to offset 0 and progress 0,
            // which this overrides to 1.
            mProgress = (mParentView.isHeader()) ? 0.0f : 1.0f;
        }
    }

    private float getSlidingStateY(int state) {
        float yTo = 0.0F;
        switch (state) {
            case SLIDING_STATE_OPEN_TOP:
                yTo = getAnchorYImageOpen();
                break;
            case SLIDING_STATE_OPEN_BOTTOM:
                yTo = getAnchorYImageOpenBottom();
                break;
            default:
                break;
        }
        return yTo;
    }

    /**
     * Clamps an offset and sets mProgress as a side effect. With intersection 50 and anchor 600:
     * 30 returns 0 with progress 0, 300 returns 300 with progress 0.5, and 700 returns the cap 650
     * with progress 1.
     */
    private int calculateCurrentYNormalaized(float currentY) {
        if (currentY < mIntersectionHeight) {
            currentY = 0;
            mProgress = 0.0f;
        } else if (currentY <= getAnchorYImageOpen()) {
            mProgress = currentY / getAnchorYImageOpen();
        } else if (currentY > getAnchorYImageOpen()) {
            mProgress = 1.0F;
            if (currentY > getAnchorYImageOpen() + mIntersectionHeight) {
                currentY = getAnchorYImageOpen() + mIntersectionHeight;
            }
        }
        return (int) currentY;
    }

    private void setSlidingState(int state) {
        // A disabled helper keeps its state, yet changeSlidingState still slides to the requested
        // state's offset.
        if (mEnabled && mSlidingState != state) {
            mSlidingState = state;
        }
    }

    private void changeSlidingState(int state, boolean animated) {
        setSlidingState(state);

        float yTo = getSlidingStateY(state);
        Timber.d("changeSlidingState %d, %b", state, animated);
        if (animated) {
            slideWithAnimation(yTo);
        } else {
            slideTo(yTo, false);
        }
    }

    public interface OnSlideChangeListener {
        void onSlide(View view, float progress);
    }

    /**
     * Notified from slideTo with the parent view and the current progress.
     */
    List<OnSlideChangeListener>
            mListeners = new ArrayList<OnSlideChangeListener>();

    private TouchInterceptionFrameLayout.TouchInterceptionListener mInterceptionListener =
            new TouchInterceptionFrameLayout.TouchInterceptionListener() {

                @Override
                public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving,
                                                         float diffX, float diffY) {
                    if (mParentView != null) {
                        // The parent sees every event first, whether or not it is intercepted.
                        mParentView.onTouchEvent2(ev);
                    }

                    if (mIntercept) {
                        // Let horizontal swipes pass through
                        if (Math.abs(diffY) < mIntersectionHeight && Math.abs(diffX) > Math.abs(diffY)) {
                            Timber.d("shouldInterceptTouchEvent: not horizontal");
                            mMoved = false;
                            return false;
                        }

                        // A touch on a visible header button is left to the button unless it is a
                        // move whose vertical distance reaches mIntersectionHeight.
                        for (View button : mButtonList) {
                            if (button.getVisibility() == View.VISIBLE) {
                                button.getGlobalVisibleRect(mRect);
                                Timber.d("shouldInterceptTouchEvent: header button rect=%s, motion:[%fx%f] ev=[%s]",
                                        mRect, ev.getX(), ev.getY(), ev);

                                if (mRect.contains(Math.round(ev.getX()), Math.round(ev.getY()))) {
                                    Timber.d("shouldInterceptTouchEvent: in header button rect");
                                    if (!moving || Math.abs(diffY) < mIntersectionHeight) {
                                        return false;
                                    }
                                }
                            }
                        }

                        int minInterceptionLayoutY = mIntersectionHeight;
                        Timber.d("shouldInterceptTouchEvent: minIntY=%d, moving=%b, diffY=%f, currentScroll=%d, mCurr=%d",
                                minInterceptionLayoutY, moving, diffY, mScrollContent.getScrollY(), mCurrentY, getAnchorYImageOpen());

                        // mCurrentY is capped at anchor plus intersection, so the first clause
                        // fails only at that cap. It then intercepts only a move that would pull
                        // the inner scroll above its top: scrollY 0 with diffY 20 gives -20, which
                        // is below 0.
                        return (minInterceptionLayoutY + getAnchorYImageOpen() > mCurrentY || (moving
                                && mScrollContent.getScrollY() - diffY
                                < 0));
                    }

                    return false;
                }

                @Override
                public void onDownMotionEvent(MotionEvent ev) {
                    mScrollYOnDownMotion = mScrollContent.getCurrentScrollY();
                    // Moves are applied to the offset as it stood when the finger went down, not
                    // to the live value.
                    mInitialY = mCurrentY;
                    Timber.d("onDownMotionEvent %f, %f, %s", mScrollYOnDownMotion,
                            mInitialY, ev);
                }

                @Override
                public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
                    mMoved = true;
                    // Initial 600 with diffY -100 gives 700; slideTo then clamps it, for example
                    // to 650 with anchor 600 and intersection 50.
                    int currentY = (int) (mInitialY - diffY);
                    Timber.d("onMoveMotionEvent currentY=%d, diffY=%f, %s", mCurrentY, diffY, ev);
                    slideTo(currentY, true);
                    mMovedDistanceY = currentY - mInitialY;
                }

                @Override
                public void onUpOrCancelMotionEvent(MotionEvent ev) {
                    // Handle button clicks
                    for (View button : mButtonList) {
                        if (button.getVisibility() == View.VISIBLE) {
                            button.getGlobalVisibleRect(mRect);
                            Timber.d("onUpOrCancelMotionEvent: header button rect=%s, motion:[%fx%f] ev=[%s]",
                                    mRect, ev.getX(), ev.getY(), ev);
                            if (mRect.contains(Math.round(ev.getX()), Math.round(ev.getY()))) {
                                Timber.d("onUpOrCancelMotionEvent: in header button rect");
                                // A button under the lift point is clicked when no drag happened
                                // or the drag changed the offset by less than 16.
                                if (!mMoved || Math.abs(mMovedDistanceY) < 16) {
                                    button.performClick();
                                }
                            }
                        }
                    }

                    // Snap to the nearest anchor after a drag, otherwise restore the current state
                    if (mMoved) {
                        stickToAnchors(true);
                    } else {
                        // Applies the current state again without animation, putting the offset
                        // back on its anchor after a tap.
                        changeSlidingState(mSlidingState, false);
                    }

                    mMovedDistanceY = 0f;
                    mMoved = false;
                }
            };

    private void slideOnClick() {
        float translationY = ViewCompat.getTranslationY(mScrollContent);

        // Exact float comparison, so this acts only when the scroll content sits exactly on one of
        // these two translations.
        if (translationY == getAnchorYImageOpenBottom()) {
            changeSlidingState(SLIDING_STATE_CLOSE, true);
        } else if (translationY == getAnchorYImageOpen()) {
            changeSlidingState(SLIDING_STATE_OPEN_TOP, true);
        }
    }

    /**
     * Example with slop 30 and anchor 600: a drag from 600 to 650 moves +50 past the anchor and
     * goes to OPEN_BOTTOM; a drag from 600 to 580 moves -20 within slop and below the anchor, so
     * it goes to OPEN_TOP. A zero distance changes nothing.
     */
    private void stickToAnchors(boolean anim) {
        if (0f < mMovedDistanceY) {
            if (mSlidingSlop < mMovedDistanceY) {
                if (getAnchorYImageOpen() < mCurrentY) {
                    changeSlidingState(SLIDING_STATE_OPEN_BOTTOM, anim);
                } else {
                    changeSlidingState(SLIDING_STATE_OPEN_TOP, anim);
                }
            } else {
                if (getAnchorYImageOpen() < mCurrentY) {
                    changeSlidingState(SLIDING_STATE_OPEN_TOP, anim);
                } else {
                    changeSlidingState(SLIDING_STATE_OPEN_BOTTOM, anim);
                }
            }
        } else if (mMovedDistanceY < 0f) {
            if (mMovedDistanceY < -mSlidingSlop) {
                if (getAnchorYImageOpen() < mCurrentY) {
                    changeSlidingState(SLIDING_STATE_OPEN_TOP, anim);
                } else {
                    changeSlidingState(SLIDING_STATE_CLOSE, anim);
                }
            } else {
                if (getAnchorYImageOpen() < mCurrentY) {
                    changeSlidingState(SLIDING_STATE_OPEN_BOTTOM, anim);
                } else {
                    changeSlidingState(SLIDING_STATE_OPEN_TOP, anim);
                }
            }
        }
    }

    private void slideTo(float yTranslation, boolean animate) {
        Timber.d("slideTo[%b]: translation[%f] scroll:progress[%d:%f]", mEnabled, yTranslation, mCurrentY, mProgress);

        // Runs even when disabled, so offset and progress always follow the requested translation.
        mCurrentY = calculateCurrentYNormalaized(yTranslation);

        if (mEnabled) {
            // Near the closed position the inner content is scrolled back to its top.
            if (mCurrentY < mIntersectionHeight && mScrollContent != null) {
                mScrollContent.scrollTo(0, 0);
            }

            // slideTo itself only picks OPEN_TOP or CLOSE; OPEN_BOTTOM is set only through
            // changeSlidingState.
            int state = (getAnchorYImageOpen() <= mCurrentY) ? SLIDING_STATE_OPEN_TOP
                    : SLIDING_STATE_CLOSE;
            if (mSlidingState != state) {
                setSlidingState(state);
            }

            if (mParentView != null) {
                mParentView.onSlide(mProgress);
            }

            if (mListeners != null) {
                for (OnSlideChangeListener listener : mListeners) {
                    listener.onSlide(mParentView, mProgress);
                }
            }
        }
    }

    private float mParalaxFactor = 0.8f;

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each animation frame goes through slideTo, so progress and listeners update along
            // the way.
            slideTo((Float) animation.getAnimatedValue(), true);
        }
    };

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Timber.d("onAnimationEnd %f", mTo);
            // Lands exactly on the target, because the last animated frame may not equal mTo after
            // rounding.
            slideTo(mTo, false);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }


    };

    private void slideWithAnimation(float yTo) {

        if (mEnabled) {
            if (mCurrentY != yTo) {
                stopAnimation();

                mFrom = mCurrentY;
                mTo = yTo;
                // Duration scales with distance over the open anchor: with 200 and anchor 600, 0
                // to 600 takes 200 ms and 600 to 1100 takes 166 ms.
                int duration = (int) (mSlidingAnimationDuration * Math.abs((mTo - mFrom)
                        / getAnchorYImageOpen()));
                Timber.d("slideWithAnimation from=%f, to=%f, duration[%d]", mFrom, mTo, duration);
                mAnimator = ValueAnimator.ofFloat(mCurrentY, mTo).setDuration(duration);
                mAnimator.setInterpolator(mSlidingInterpolateor);
                mAnimator.addUpdateListener(mAnimatorUpdateListener);
                mAnimator.addListener(mAnimatorListener);
                mAnimator.start();
            }
        }
    }

    private void stopAnimation() {
        Timber.d("stopAnimation");
        if (mAnimator != null) {
            // Listeners are removed before cancel, because Android's cancel also calls
            // onAnimationEnd, which would otherwise jump to the old target.
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
    }

    private float getAnchorYImageOpenBottom() {
        return getAnchorYImageOpen() + mImageOpenSize;
    }

    private float getAnchorYImageOpen() {
        // Integer third of the parent height or the image size difference, whichever is larger:
        // height 1500 with sizes 800 and 200 gives max(500, 600) = 600.
        return Math.max(getScreenHeight() / 3, Math.abs(mImageCloseSize - mImageOpenSize));
    }

    private int getScreenHeight() {
        // Returns 0 before layout and after stop, which makes the open anchor depend only on the
        // image sizes.
        return mParentView != null ? mParentView.getHeight() : 0;
    }

    private int getScreenWidth() {
        return mParentView != null ? mParentView.getWidth() : 0;
    }

    /**
     * Cancels any animation without its end callback, detaches from the interception layout and
     * drops the view references and listener lists.
     */
    public void stop() {
        stopAnimation();
        if (mInterceptionLayout != null) {
            mInterceptionLayout.setScrollInterceptionListener(null);
            mInterceptionLayout = null;
        }

        mAnimator = null;
        mParentView = null;
        mScrollContent = null;
        mImageView = null;
        mButtonList = null;

        mAnimatorUpdateListener = null;
        mInterceptionListener = null;

        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void addButton(View button) {
        mButtonList.add(button);
    }

    public void setProgress(float value) {
        // Maps 0 to 1 onto the open anchor with no animation: 0.5 with anchor 600 gives offset
        // 300.
        slideTo(getAnchorYImageOpen() * value, false);
    }

    public void updateColor(int previousColor) {
        // Passes the current slide progress so the parent can blend its content color.
        mParentView.setContentColor(previousColor, mProgress);
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * With false, shouldInterceptTouchEvent declines every event and SlidingScroll refuses new
     * gestures.
     */
    public void setIntercept(boolean enable) {
        // Toggles both the inner scroll view and touch interception.
        mIntercept = enable;
        mScrollContent.setScrollingEnabled(enable);
    }

    public void addListener(OnSlideChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnSlideChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setImageSize(int open, int close) {
        mImageOpenSize = open;
        mImageCloseSize = close;
        // The anchors depend on these sizes, so the current state is applied again at once to move
        // the offset to its new position.
        changeSlidingState(mSlidingState, false);
    }
}
