/*
 * Runs a pull-down status-bar shade made of a quick-settings panel above a notification panel,
 * driven by touch drags and by expand, collapse and toggle calls. A drag is decided in
 * onInterceptTouchEvent and onTouchEvent, which share the pointer, anchor and drag flags; each
 * move resizes quick settings and places the notifications through onBeingDragged. On release,
 * finishMotion picks the state to settle in. Settling, like every expand and collapse, runs one
 * fraction animator from createResizeAnimator that recomputes its targets each frame. State
 * changes reach the Callback listeners, which are gathered from the view tree once inflation
 * finishes.
 */
package com.elvodex.android.views.statusbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.MathUtils;
import com.lantaro.core.utils.animation.AnimUtils;
import com.lantaro.core.utils.animation.AnimatorUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.IExpandable;
import com.elvodex.android.views.notifications.NotificationStackView;
import com.elvodex.android.views.statusbar.shade.NotificationPanel;
import com.elvodex.android.views.statusbar.shade.QuickSettingsPanel;
import com.elvodex.android.views.statusbar.stack.StackAlgorithm;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Child views such as the notification and quick-settings panels are looked up in onFinishInflate,
 * so most methods need inflation to have happened and setStatusBar to have been called before the
 * first touch or expand.
 */
public class ShadePanel extends FrameLayout implements ISubscriptable<ShadePanel.Callback>, IExpandable {
    private static final boolean DEBUG = true;

    private static final int INVALID_POINTER = -1;

    public static final int SHADE_ANIM_DURATION = 350;

    private final View.OnClickListener mOnTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onTapFinished();
        }
    };


    /**
     * Guards init so the configuration values are read only once.
     */
    private boolean mInitialized;

    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Distance in pixels a finger must move before a gesture becomes a drag or a horizontal swipe.
     */
    private float mTouchSlop;
    /**
     * @see R.dimen#corgi_status_bar_shade_collapse_touch_slop
     */
    private int mCollapseTouchSlop;
    /**
     * @see R.dimen#corgi_status_bar_shade_expand_touch_slop
     */
    private int mExpandTouchSlop;
    /**
     * @see R.dimen#activity_vertical_margin
     */
    private int mDividerOffset;

    /**
     * Drag distance not yet absorbed by the quick-settings height because that height hit 0 or its
     * maximum; it has to be undone before the height moves again.
     */
    private int mQsOffsetY;
    /**
     * Total vertical drag since mPointY, as of the last processed move.
     */
    private float mQsDeltaY;

    private int BACKDOOR_VALUE = -1;

    private View mContainer;
    private StatusBar mStatusBar;
    private QuickSettingsPanel mQsPanel;
    private NotificationPanel mNotificationPanel;
    private boolean mShared;

    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>();
    @NonNull
    private State mState = State.COLLAPSED;
    @NonNull
    private State mQsState = State.COLLAPSED;

    @Nullable
    private VelocityTracker mVelocityTracker;
    @Nullable
    private Animator mAnimator;
    private boolean mIsBeingDragged;
    private boolean mIsBeingDraggedToUnlock;
    /**
     * True if the current gesture started inside the decor panel.
     */
    private boolean mIsBeingDraggedFromDecorPanel;
    /**
     * True if the current gesture must not drag the shade.
     */
    private boolean mIsUnableToDrag;
    private float mTouchLastY;
    private float mTouchLastX;
    /**
     * Anchor Y for the current drag: set at down and moved on pointer changes so the drag distance
     * stays continuous.
     */
    private float mPointY;
    private int mActivePointerId = INVALID_POINTER;

    /**
     * Notification position and height to blend between while dragging, from the state when the
     * drag began to quick settings fully open; filled by refreshTransitionParams.
     */
    private TransitionParams mNotifyTransitionFrom = new TransitionParams();
    private TransitionParams mNotifyTransitionTo = new TransitionParams();
    /**
     * Whether quick settings were expanded when the current drag began; finishMotion reads it to
     * pick the settle state.
     */
    private boolean mQsWasExpanded;
    /**
     * Horizontal offset asked for by requestScrollNotifications; mX holds the one last applied,
     * starting at 0.
     */
    private int mRequestedX;
    private int mX;
    /**
     * When false, every new gesture is marked unable to drag at down.
     */
    private boolean mTouchable = true;
    @NonNull
    private final StackAlgorithm.Callback mStackCallback = new StackAlgorithm.Callback() {
        @Override
        public void onTotalHeightChanged(@NonNull StackAlgorithm algorithm, int heightTotal) {

        }

        @Override
        public void onOverscroll(@NonNull StackAlgorithm algorithm, int dy) {

        }

        @Override
        public void onOverscrollEnd(@NonNull StackAlgorithm algorithm) {

        }
    };

    public ShadePanel(Context context) {
        super(context);
        init();
    }

    public ShadePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public static long getExpandDuration() {
        return AnimUtils.debbugable(SHADE_ANIM_DURATION);
    }

    public static long getCollapseDuration() {
        return AnimUtils.debbugable(SHADE_ANIM_DURATION);
    }

    /**
     * Adds without checking for duplicates, so a listener added twice is notified twice.
     */
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    private void init() {
        if (!mInitialized) {
            mInitialized = true;
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
            mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
            mTouchSlop = vc.getScaledTouchSlop();
            mCollapseTouchSlop = getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_shade_collapse_touch_slop);
            mExpandTouchSlop = getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_shade_expand_touch_slop);
            mDividerOffset = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        }
    }

    /**
     * A drag still in progress is turned into an undraggable gesture, so its remaining moves do
     * nothing. With cloak true only the notification panel is reset and the shade state is left as
     * it is; otherwise the shade collapses without animation first.
     */
    public void reset(boolean cloak) {

        if (mIsBeingDragged) {
            mIsBeingDragged = false;
            mIsUnableToDrag = true;
        }

        AnimatorUtils.cancel(mAnimator);

        if (cloak) {
            mNotificationPanel.reset(true);
        } else {
            collapse(false);
            mNotificationPanel.reset(false);
        }
    }

    public void setStatusBar(@NonNull StatusBar statusBar) {
        mStatusBar = statusBar;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        Timber.d("onInterceptTouchEvent [%s] mIsBeingDragged[%b] mIsUnableToDrag[%b]", ev, mIsBeingDragged, mIsUnableToDrag);
        final int action = ev.getActionMasked();

        // Always take care of the touch gesture being complete.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag.
            final boolean intercept = mIsBeingDragged && !mIsUnableToDrag;
            // Flags and tracker are cleared here because each gesture must start fresh at the next
            // down.
            mIsUnableToDrag = false;
            mIsBeingDragged = false;
            mActivePointerId = INVALID_POINTER;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            // Claims the release only when a real drag was under way, so a plain tap still reaches
            // the child views.
            return intercept;
        }

        // Nothing more to do here if we have decided to intercept motion.
        if (mIsBeingDragged && action != MotionEvent.ACTION_DOWN) {
            return true;
        } else if (mIsUnableToDrag && action != MotionEvent.ACTION_DOWN) {
            // Dragging is not allowed for this gesture; intercept only while expanded.
            return isExpanded();
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {

                // dX and dY below are measured from mTouchLastX and mTouchLastY, which are set
                // only at down or when the active pointer changes, so they are distances from the
                // gesture's anchor and not from the previous move.
                final int activePointerId = mActivePointerId;
                if (activePointerId == INVALID_POINTER) {
                    // If we don't have a valid id, the touch down wasn't on a valid view.
                    break;
                }

                int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = ViewUtils.getPointerX(ev, pointerIndex);
                final float y = ViewUtils.getPointerY(ev, pointerIndex);
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                final float dX = x - mTouchLastX;
                final float dY = y - mTouchLastY;
                final float absDy = Math.abs(dY);

                if (!mIsBeingDragged) {
                    // A vertical drag starts once the finger has moved more than the slop
                    // vertically and less than half that much horizontally, or vertically alone
                    // when the gesture began in the decor panel. For example, with a slop of 8, dY
                    // 10 and dX 4 starts a drag (4 < 5), while dX 6 still waits.
                    if (absDy > mTouchSlop && (Math.abs(dX) < Math.abs(dY) / 2 || mIsBeingDraggedFromDecorPanel)) {

                        // Start scrolling!
                        mIsBeingDragged = true;
                        mQsWasExpanded = mQsState.isExpanded();
                        refreshTransitionParams();
                        AnimatorUtils.cancel(mAnimator);
                    } else if (Math.abs(dX) > mTouchSlop && !mIsBeingDraggedFromDecorPanel) {
                        mIsUnableToDrag = true;
                        return false;
                    }
                }
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
            case MotionEvent.ACTION_DOWN: {

                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mPointY = mTouchLastY = ev.getY();
                mTouchLastX = ev.getX();
                mQsOffsetY = 0;
                mQsDeltaY = 0;
                // At down a gesture may not drag when touch is disabled, the shade is collapsed,
                // or a user confirmation is showing.
                mIsUnableToDrag = !mTouchable || !isExpanded() || Presenter.getInstance().isConfirmingUser();
                // A touch that lands within the decor panel's height always stays draggable,
                // whatever the line above decided.
                mIsUnableToDrag &= mPointY > mStatusBar.getDecorPanel().getPanelHeight();
                // Marks a gesture that starts within 144 pixels of this view's bottom edge;
                // finishMotion reads it when an upward drag ends.
                mIsBeingDraggedToUnlock = mPointY >= getHeight() - 144
                        && mPointY <= getHeight();
                mIsBeingDragged = false;
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);
                break;
            }
        }

        // Intercepts only once a drag has begun and is allowed, taking the rest of the gesture
        // from the children.
        return mIsBeingDragged && !mIsUnableToDrag;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        Timber.d("onTouchEvent [%s] mIsBeingDragged[%b] mIsUnableToDrag[%b]", ev, mIsBeingDragged, mIsUnableToDrag);
        final int action = ev.getActionMasked();

        // Always take care of the touch gesture being complete.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Finish motion if user has started it.
            if (mIsBeingDragged) {
                // A drag settles through finishMotion; anything else that ends here, including a
                // cancel, collapses the shade with animation.
                finishMotion(ev);
            } else {
                onTapFinished();
                // Finish the tap otherwise.
            }
            // Release the drag.
            boolean consume = !mIsUnableToDrag;
            // The consume value is read before the flags are cleared, so it reflects the gesture
            // that just ended.
            mIsUnableToDrag = false;
            mIsBeingDragged = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            return consume;
        }


        // Dragging is not allowed for this gesture and the shade is collapsed.
        if (mIsUnableToDrag && !isExpanded() && action != MotionEvent.ACTION_DOWN) {
            // A collapsed shade ignores an undraggable gesture; an expanded one keeps consuming it
            // so the touch does not reach views behind.
            return false;
        }

        switch (action) {

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                float x = ViewUtils.getPointerX(ev, pointerIndex);
                float y = ViewUtils.getPointerY(ev, pointerIndex);
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                final float dX = x - mTouchLastX;
                final float dY = y - mTouchLastY;
                final float absDy = Math.abs(dY);

                if (!mIsBeingDragged) {
                    if (absDy > mTouchSlop && (Math.abs(dX) < Math.abs(dY) / 2 || mIsBeingDraggedFromDecorPanel)) {

                        // Start scrolling!
                        mIsBeingDragged = true;
                        mQsWasExpanded = mQsState.isExpanded();
                        refreshTransitionParams();
                        AnimatorUtils.cancel(mAnimator);
                    } else if (Math.abs(dX) > mTouchSlop && !mIsBeingDraggedFromDecorPanel) {
                        mIsUnableToDrag = true;
                        return false;
                    }
                }
                if (mIsBeingDragged) {
                    onBeingDragged(ev);
                    // Offset from the anchor; a negative value means the finger moved up.
                    final float dyFromStart = y - mPointY;

                    // Gives the notification panel a hint while the finger is still down: more
                    // than mCollapseTouchSlop upward means collapse, anything else means expand.
                    final boolean willCollapse = dyFromStart < -mCollapseTouchSlop;
                    mNotificationPanel.setPreState(willCollapse ? PreState.WILL_COLLAPSE : PreState.WILL_EXPAND);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {

                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mPointY = mTouchLastY = ev.getY();
                mTouchLastX = ev.getX();
                mQsOffsetY = 0;
                mQsDeltaY = 0;
                // Unlike in onInterceptTouchEvent, a touch outside the decor panel of a collapsed
                // shade is undraggable here, and a touch inside the decor panel can still drag a
                // collapsed shade.
                mIsBeingDraggedFromDecorPanel = mPointY <= mStatusBar.getDecorPanel().getPanelHeight();
                mIsBeingDraggedToUnlock = mPointY >= getHeight() - 144
                        && mPointY <= getHeight();
                mIsUnableToDrag = !mTouchable || !mIsBeingDraggedFromDecorPanel && !isExpanded()
                        || Presenter.getInstance().isConfirmingUser();
                mIsBeingDragged = false;
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                // A new finger becomes the active pointer and the anchor is moved so the drag does
                // not jump.
                final int pointerIndex = ev.getActionIndex();
                mActivePointerId = ev.getPointerId(pointerIndex);
                onTouchChangeLastY(ViewUtils.getPointerX(ev, pointerIndex), ViewUtils.getPointerY(ev, pointerIndex));
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
            default:
                break;
        }

        return !mIsUnableToDrag;
    }

    private void onTapFinished() {
        Timber.d("ShadePanel onTapFinished collapse(true)");
        collapse(true);
    }

    private void finishMotion(@NonNull MotionEvent ev) {
        // Skips settling when the active pointer is not in this event.
        int pointerIndex = ev.findPointerIndex(mActivePointerId);
        if (pointerIndex != -1) {
            onBeingDragged(ev);

            // Quick settings count as open when more than half their full height is shown, for
            // example 250 of 400 gives 0.625. A panel height of 0 gives NaN for a zero current
            // height, which counts as closed.
            final boolean qsExpanded = mQsPanel.getCurHeight() / (float) mQsPanel.getPanelHeight() > 0.5;
            // Quick settings were open when the drag began: stay expanded if they are still more
            // than half open or if any notification is shown, and otherwise collapse.
            if (mQsWasExpanded) {
                if (qsExpanded) {
                    expand(true, qsExpanded, true);
                } else if (mNotificationPanel.getNotificationStackView().getNotifyCount() > 0) {
                    expand(true, qsExpanded, true);
                } else {
                    collapse(true, false, true);
                }
            } else {
                // Quick settings were closed at the start: open them fully if dragged past half.
                if (qsExpanded) {
                    expand(true, qsExpanded, true);
                } else {
                    // Re-settles the shade in its current expanded or collapsed state; the check
                    // below can then replace that with a collapse.
                    if (isExpanded()) {
                        expand(true, false, true);
                    } else {
                        collapse(true, false, true);
                    }
                    // Reads the release position to test for an upward swipe past
                    // mCollapseTouchSlop.
                    float y = ViewUtils.getPointerY(ev, pointerIndex);
                    final float dyFromStart = y - mPointY;
                    final boolean willCollapse = dyFromStart < -mCollapseTouchSlop;

                    // An upward swipe that began near the bottom posts a secure unlock instead of
                    // collapsing. Otherwise the non-forced collapse cancels the settle animation
                    // just started, unless the shade has already reached COLLAPSING.
                    if (willCollapse) {
                        if (mIsBeingDraggedToUnlock) {
                            Presenter.getInstance().postSecureUnlock();
                        } else {
                            collapse(true);
                        }
                    }
                }
            }
        }
    }

    private void onBeingDragged(@NonNull MotionEvent ev) {

        // Applies only the change since the last move, so quick settings follow the finger without
        // building up error.
        float deltaPrev = mQsDeltaY;
        float y = ViewUtils.getPointerY(ev, ev.findPointerIndex(mActivePointerId));
        mQsDeltaY = y - mPointY;
        // The new movement is added to the leftover amount that the panel could not take earlier.
        mQsOffsetY += mQsDeltaY - deltaPrev;
        int hPrev = mQsPanel.getCurHeight();
        // Clamps the new height to the range 0 to the full panel height. Example with a full
        // height of 400 and a current height of 380: a 50 pixel pull gives 430, clamped to 400, so
        // d is 20 and 30 stays in mQsOffsetY. Dragging back then uses up those 30 before the
        // height starts to shrink.
        int h = Math.max(Math.min(mQsOffsetY + hPrev, mQsPanel.getPanelHeight()), 0);
        int d = h - hPrev;
        mQsOffsetY -= d;

        requireLocateQs(h);
        final TransitionParams from = mNotifyTransitionFrom;
        final TransitionParams to = mNotifyTransitionTo;
        // Notifications are placed by blending the drag's from and to positions by the
        // quick-settings progress, so they move with the panel above them.
        mNotificationPanel.requireLocateNotifications((int) MathUtils.transition(from.y, to.y, mQsPanel.getProgress()),
                (int) MathUtils.transition(from.height, to.height, mQsPanel.getProgress()));
    }

    /**
     * Only the loss of the active pointer matters; other fingers lifting are ignored.
     */
    private void onSecondaryPointerUp(@NonNull MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            onTouchChangeLastY(ViewUtils.getPointerX(ev, newPointerIndex), ViewUtils.getPointerY(ev, newPointerIndex));
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                // Clears the tracker so velocity from the finger that lifted does not affect the
                // new one.
                mVelocityTracker.clear();
            }
        }
    }

    private void onTouchChangeLastY(float x, float y) {
        // Re-anchors the start so the new finger keeps the distance dragged so far (mQsDeltaY),
        // so the drag stays continuous.
        mPointY = y - mQsDeltaY;
        mTouchLastX = x;
        mTouchLastY = y;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mQsPanel = (QuickSettingsPanel) findViewById(R.id.qs_panel);
        mNotificationPanel = (NotificationPanel) findViewById(R.id.notification_panel);
        mNotificationPanel.setShadePanel(this);
        mNotificationPanel.getNotificationStackView().getAlgorithm().registerListener(mStackCallback);
        // Registers, as listeners, this view and any descendant that implements Callback.
        autofollowSubscribers(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AnimatorUtils.cancel(mAnimator);
        mAnimator = null;
    }

    /**
     * Walks the tree depth-first, so listeners are notified in layout order.
     */
    private void autofollowSubscribers(@NonNull View view) {
        if (view instanceof Callback) {
            Callback callback = (Callback) view;
            registerListener(callback);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, length = vg.getChildCount(); i < length; i++) {
                autofollowSubscribers(vg.getChildAt(i));
            }
        }
    }

    @NonNull
    public final NotificationPanel getNotificationPanel() {
        return mNotificationPanel;
    }

    @NonNull
    public final QuickSettingsPanel getQuickSettingsPanel() {
        return mQsPanel;
    }

    public void setShared(boolean shared) {
        mShared = shared;
        notifySharedChanged();
    }

    public boolean isShared() {
        return mShared;
    }

    /**
     * Expands from any state that is not EXPANDING or EXPANDED, UNKNOWN included.
     */
    public void toggle(boolean animate) {
        if (isExpanded()) {
            collapse(animate);
        } else {
            expand(animate);
        }
    }

    @Override
    public void expand(boolean animate) {
        // Keeps quick settings in whatever state they are in now.
        expand(animate, mQsState.isExpanded(), false);
    }

    private void expand(boolean animate, final boolean expandQs, boolean force) {
        // Animation happens only when this view can be animated; otherwise the move is applied at
        // once.
        animate = animate & ViewUtils.isAnimatable(this);

        // Without force, a call while already expanded does nothing. A call while expanding does
        // nothing either, except that a non-animated call ends the running animation at once.
        // finishMotion passes force so that it can re-settle from any state.
        if (!force) {
            if (mState == State.EXPANDED) {
                return;
            } else if (mState == State.EXPANDING) {
                if (!animate) {
                    assert mAnimator != null;
                    mAnimator.end();
                }
                return;
            }
        }
        // Only one resize animator may run; cancelling the old one fires its cancel listener,
        // which sets UNKNOWN before the new state is set.
        AnimatorUtils.cancel(mAnimator);
        // The notification panel gets its hint before the state listeners are told.
        mNotificationPanel.setPreState(PreState.WILL_EXPAND);
        setState(State.EXPANDING, animate);
        setQuickSettingsState(expandQs ? State.EXPANDING : State.COLLAPSING, animate);

        // The target functions are read again on every frame, so notifications sit just below the
        // growing quick-settings panel. For example, with a decor panel 100 high, quick settings
        // at 300 and a divider of 16, notifications start at 316 and fill the rest of the view's
        // height.
        mAnimator = createResizeAnimator(mNotificationPanel.getCurY(), mNotificationPanel.getCurHeight(),
                new FloatValue() {
                    @Override
                    public float getValue() {
                        return Math.max(mStatusBar.getDecorPanel().getPanelHeight(),
                                mQsPanel.getCurHeight() + mDividerOffset);
                    }
                }, new FloatValue() {
                    @Override
                    public float getValue() {
                        return getHeight() - Math.max(mStatusBar.getDecorPanel().getPanelHeight(),
                                mQsPanel.getCurHeight() + mDividerOffset);
                    }
                }, mQsPanel.getCurHeight(),
                new FloatConstValue(expandQs ? mQsPanel.getPanelHeight() : 0),
                true);
        mAnimator.setDuration(getExpandDuration());
        // Starts the notification stack scrolling to its bottom limit over the same duration as
        // the resize.
        mAnimator.addListener(new AnimatorListenerAdapterCancelable() {
            @Override
            public void onAnimationStart(Animator animation) {
                NotificationStackView nsv = getNotificationPanel().getNotificationStackView();
                nsv.getAlgorithm().smoothlyScrollToBottomLimit(animation.getDuration());
            }

            // A cancel leaves the shade part way, so both states become UNKNOWN, which isExpanded
            // treats as not expanded.
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setState(State.UNKNOWN, false);
                setQuickSettingsState(State.UNKNOWN, false);
                mAnimator = null;
            }

            // onAnimationEnd also runs after a cancel, so the final states are set only for an
            // animation that finished.
            public void onAnimationEnd(Animator animation) {

                if (!isCanceled()) {
                    setState(State.EXPANDED, false);
                    setQuickSettingsState(expandQs ? State.EXPANDED : State.COLLAPSED, false);
                    mAnimator = null;
                }
            }
        });
        // ObjectAnimator.end moves the value to 1 at once and runs the end listener before
        // returning.
        if (animate) {
            mAnimator.start();
        } else {
            mAnimator.start();
            // Jump straight to the final state.
            mAnimator.end();
        }
    }

    @Override
    public void collapse(boolean animate) {
        collapse(animate, false, false);
    }

    private void collapse(boolean animate, final boolean expandQs, boolean force) {
        animate = animate & ViewUtils.isAnimatable(this);
        // Same guards as in expand: already collapsed means nothing to do, and a running collapse
        // is only ended early when animation is not wanted.
        if (!force) {
            if (mState == State.COLLAPSED) {
                return;
            } else if (mState == State.COLLAPSING) {
                if (!animate) {
                    assert mAnimator != null;
                    mAnimator.end();
                }
                return;
            }
        }
        AnimatorUtils.cancel(mAnimator);
        mNotificationPanel.setPreState(PreState.WILL_COLLAPSE);
        setState(State.COLLAPSING, animate);
        setQuickSettingsState(State.COLLAPSING, animate);

        // Notifications move back to the panel's shared position and height while quick settings
        // close.
        mAnimator = createResizeAnimator(mNotificationPanel.getCurY(), mNotificationPanel.getCurHeight(),
                new FloatValue() {
                    @Override
                    public float getValue() {
                        return mNotificationPanel.getSharedY();
                    }
                }, new FloatValue() {
                    @Override
                    public float getValue() {
                        return mNotificationPanel.getSharedHeight();
                    }
                }, mQsPanel.getCurHeight(),
                new FloatConstValue(expandQs ? mQsPanel.getPanelHeight() : 0),
                false);
        mAnimator.setDuration(getCollapseDuration());

        mAnimator.addListener(new AnimatorListenerAdapterCancelable() {
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setState(State.UNKNOWN, false);
                setQuickSettingsState(State.UNKNOWN, false);
                mAnimator = null;
            }

            public void onAnimationEnd(Animator animation) {
                if (!isCanceled()) {
                    setState(State.COLLAPSED, false);
                    setQuickSettingsState(State.COLLAPSED, false);
                    // After a finished collapse, the notification position is reset with
                    // BACKDOOR_VALUE for both arguments.
                    requireLocateNotifications(BACKDOOR_VALUE, BACKDOOR_VALUE);
                    mAnimator = null;
                }
            }
        });
        if (animate) {
            mAnimator.start();
        } else {
            mAnimator.start();
            // Jump straight to the final state.
            mAnimator.end();
        }
    }

    @Override
    public boolean isExpanded() {
        return mState.isExpanded();
    }

    @NonNull
    private Animator createResizeAnimator(final float npFromY, final float npFromHeight, final FloatValue npToY, final FloatValue npToHeight,
                                          final float qsFromHeight,
                                          final FloatValue qsToHeight, boolean expand) {
        // Animates a fraction from 0 to 1; each step blends every start value with a target read
        // again on that frame, so a target that changes during the animation is still met at the
        // end.
        Animator animator = ObjectAnimator.ofFloat(this, new FloatProperty<ShadePanel>("") {
            @Override
            public void setValue(ShadePanel sp, float value) {
                // Quick settings are placed before notifications because the expand targets read
                // the current quick-settings height.
                final int h = Math.round(MathUtils.transition(qsFromHeight, qsToHeight.getValue(), value));
                requireLocateQs(h);
                final int y = Math.round(MathUtils.transition(npFromY, npToY.getValue(), value));
                final int nH = Math.round(MathUtils.transition(npFromHeight, npToHeight.getValue(), value));
                requireLocateNotifications(y, nH);
            }

            @Override
            public Float get(ShadePanel object) {
                return 0f;
            }
        }, new float[]{0, 1f});

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    /**
     * Listeners hear only real changes; setting the same state twice sends one notification.
     */
    public void setState(@NonNull State state, boolean animate) {
        if (mState != state) {

            Timber.d("State has changed: state=" + state + " animate=" + animate);
            mState = state;
            notifyStateChanged(state, animate);
        }

    }

    /**
     * Unlike setState, this notifies no listeners.
     */
    public void setQuickSettingsState(@NonNull ShadePanel.State state, boolean animate) {
        if (mQsState != state) {

            Timber.d("QsState has changed: state=" + state + " animate=" + animate);
            mQsState = state;
        }
    }

    @NonNull
    public final State getState() {
        return mState;
    }

    public class Scroll {
        private int mY;

        public void scrollTo(int y) {
            mY = y;
        }

        public void finish(boolean animate) {

        }
    }

    public void requestLocateSharedNotifications(int y, int heightMax) {
        mNotificationPanel.requestLocateSharedNotifications(y, heightMax);
    }

    public void requireLocateNotifications(int y, int heightMin) {
        mNotificationPanel.requireLocateNotifications(y, heightMin);
    }

    public void collapseNotifications() {
        mNotificationPanel.collapseNotifications();
    }

    public void requireLocateQs(int heightMin) {
        mQsPanel.requireLocateQs(heightMin);
    }

    /**
     * Turns a fraction of the width into a horizontal offset, for example 0.5 of 1080 gives 540.
     * Because mX starts at 0, a first call with progress 0 changes nothing.
     */
    public void requestScrollNotifications(float progress) {
        float w = getWidth();
        mRequestedX = Math.round(w * progress);
        refreshProps();
    }

    private void refreshProps() {
        final int x = mRequestedX;

        if (mX != x) {
            mX = x;
            // An offset equal to the full width, such as 1080 on a 1080-wide view, puts the panel
            // fully off screen, so it is hidden instead of moved.
            final boolean visible = Math.abs(x) != getWidth();
            ViewUtils.setVisible(this, visible);
            if (visible) {
                setTranslationX(x);
            }
        }
    }

    /**
     * The start point depends on the shade: when expanded, notifications fill the space below the
     * decor panel; otherwise they use the panel's shared position. The end point is where they sit
     * with quick settings fully open.
     */
    private void refreshTransitionParams() {
        mNotifyTransitionFrom.height = isExpanded() ? getHeight() - mStatusBar.getDecorPanel().getPanelHeight()
                : mNotificationPanel.getSharedHeight();
        mNotifyTransitionFrom.y = isExpanded() ? mStatusBar.getDecorPanel().getPanelHeight()
                : mNotificationPanel.getSharedY();
        mNotifyTransitionTo.height = getHeight() - Math.max(mStatusBar.getDecorPanel().getPanelHeight(),
                mQsPanel.getPanelHeight() + mDividerOffset);
        mNotifyTransitionTo.y = Math.max(mStatusBar.getDecorPanel().getPanelHeight(),
                mQsPanel.getPanelHeight() + mDividerOffset);
    }

    private void notifyStateChanged(@NonNull State state, boolean animate) {
        for (Callback callback : mCallbacks) {
            callback.onShadePanelStateChanged(this, state, animate);
        }
    }

    private void notifySharedChanged() {
        for (Callback callback : mCallbacks) {
            callback.onShadePanelSharedChanged(this, mShared);
        }
    }

    public enum State {
        EXPANDING,
        EXPANDED,
        COLLAPSING,
        COLLAPSED,
        UNKNOWN;

        /**
         * UNKNOWN counts as not expanded, so a cancelled expand leaves the shade reporting itself
         * collapsed.
         */
        boolean isExpanded() {
            return this == EXPANDING || this == EXPANDED;
        }
    }

    public interface Callback {
        void onShadePanelStateChanged(@NonNull ShadePanel panel, @NonNull ShadePanel.State state, boolean animate);

        void onShadePanelSharedChanged(@NonNull ShadePanel panel, boolean shared);
    }

    public interface FloatValue {
        float getValue();
    }

    /**
     * Fixed target for the resize animator, used for the quick-settings height, which does not
     * need to be read again each frame.
     */
    private static class FloatConstValue implements FloatValue {
        private final float mValue;

        public FloatConstValue(float value) {
            mValue = value;
        }

        @Override
        public float getValue() {
            return mValue;
        }
    }

    public enum PreState {
        WILL_COLLAPSE,
        WILL_EXPAND
    }

    private static class TransitionParams {
        int height;
        int y;
    }

}
