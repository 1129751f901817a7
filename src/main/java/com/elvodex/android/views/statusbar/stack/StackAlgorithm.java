/*
 * Lays out a vertical stack of StackItem cards and turns touch input into vertical scrolling of
 * the stack and horizontal swipe-to-dismiss of single cards. StackAlgorithm keeps the ordered item
 * list, links each item to its neighbours, and derives per-item limitTop/limitBottom anchors plus
 * the total stack height. It reports height changes, overscroll deltas and overscroll end to
 * registered Callbacks. setHeight only sets a flag and posts an invalidate, so the host must
 * forward onDraw, where the rebuild runs and TouchScroll steps an active fling. The host must also
 * forward onInterceptTouchEvent and onTouchEvent; TouchRacer hands every event to TouchScroll,
 * then to TouchStd, which splits it across one TouchPointerStd per finger, and tells ancestor
 * views whether to stop intercepting.
 */
package com.elvodex.android.views.statusbar.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.IntProperty;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.animation.AnimatorUtils;
import com.lantaro.core.utils.tests.Check;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;
import com.elvodex.android.views.notifications.NotificationMediaView;
import com.elvodex.android.views.notifications.NotificationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Core algorithm responsible for vertical one dimensional stack items placement
 * with touch handling support (both swipe-to-dismiss and cards overscrolling),
 * etc.
 */
public class StackAlgorithm implements ISubscriptable<StackAlgorithm.Callback> {
    /**
     * Matches the -1 that MotionEvent.findPointerIndex returns when the event carries no pointer
     * with the given id. It also marks TouchScroll as having no active or item-selecting pointer,
     * and TouchPointerStd refuses it as an id.
     */
    private static final int INVALID_POINTER = -1;

    /**
     * Quintic ease-out used by both Scrollers: t^5 + 1 with t = input - 1, so 0 maps to 0, 1 maps
     * to 1 and 0.5 already maps to 0.96875, giving a fast start that settles slowly.
     */
    private static final Interpolator sQuinticInterpolator =
            new Interpolator() {
                @Override
                public float getInterpolation(final float _input) {
                    float t = _input - 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            };
    @NonNull
    final Object monitor = new Object();

    /**
     * Allowed swipe-to-dismiss direction for TouchStd. ANY accepts both ways. For the other two,
     * isDraggingInRightDirection compares the sign of the horizontal delta with the layout
     * direction, so in left-to-right layouts STE accepts dx >= 0 and ETS accepts dx < 0, and
     * right-to-left layouts swap them.
     */
    public enum Direction {
        ANY,
        ETS,
        STE
    }

    /**
     * Animated fraction for smoothlyScrollToBottomLimit: each frame pushes the same value, from 0
     * to 1, into every item's performAnimation, which works from the posAnimFrom captured at
     * animation start. The getter returns null; the only animator shown on this property is built
     * with both endpoints.
     */
    private static final FloatProperty<StackAlgorithm> POS_ANIM_PROPERTY = new FloatProperty<StackAlgorithm>("") {
        @Override
        public void setValue(final StackAlgorithm _object,
                             final float _value) {
            for (final StackItem item : _object.items) {
                item.performAnimation(_value);
            }
        }

        @Override
        public Float get(final StackAlgorithm _object) {
            return null;
        }
    };
    /**
     * Listeners are kept in registration order. An ArrayList keeps duplicates, so a listener added
     * twice is notified twice, and unregister removes one occurrence.
     */
    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>();
    @NonNull
    private final View mView;
    /**
     * Stack order with index 0 at the top: rebuildAnchorsTop pins index 0 to limitTop 0 and
     * anchors each later item relative to the ones before it. The touch handlers read it directly,
     * and after rebuildDependencies each item's above/below links mirror it.
     */
    @NonNull
    final List<StackItem> items = new ArrayList<>();
    /**
     * Viewport height given by setHeight. It anchors the bottom items, bounds TouchStd fling
     * projections and decides isScrollable.
     */
    private int mHeight;
    /**
     * Sum of visible item heights plus one divider between each pair of visible items, recomputed
     * by rebuildAnchors.
     */
    private int mStackHeight;
    /**
     * Bottom edge of the last visible item at its limitTop, or 0 when nothing is visible.
     */
    private int mStackMinHeight;
    /**
     * Animator for smoothlyScrollToBottomLimit; it is cancelled when a new one starts or when a
     * scroll drag begins.
     */
    private ObjectAnimator mPosAnimator;
    /**
     * Pixel overlap used when collapsing items in rebuildAnchorsTop and when stacking them at the
     * viewport bottom in rebuildAnchorsBottom.
     */
    private int mOffsetOverlapping;
    /**
     * Pixel gap counted between visible items, both in the stack height and in laid-out positions.
     * Dismiss animations shrink an item's height to minus this value, so the item then takes no
     * space.
     */
    private int mOffsetDivider;
    private TouchScroll mTouchScroll;
    private TouchRacer mTouchRacer;
    private TouchStd mTouchStd;
    /**
     * Set by requestLayout and consumed in onDraw, so several height changes before the next frame
     * cost a single rebuild.
     */
    private boolean mRequestLayout;

    /**
     * The view must be a ViewGroup, since both TouchScroll and TouchStd cast it. Both offsets are
     * read from resources once, here.
     */
    public StackAlgorithm(@NonNull final View view) {
        super();

        //noinspection ThisEscapedInObjectConstruction
        mView = view;

        // Array order is dispatch order: TouchRacer gives each event to TouchScroll before
        // TouchStd.
        final TouchHandler[] h = new TouchHandler[2];
        mTouchScroll = new TouchScroll(mView, this);
        h[0] = mTouchScroll;
        mTouchStd = new TouchStd(mView, this);
        h[1] = mTouchStd;
        mTouchRacer = new TouchRacer(this, h);

        final Resources res = view.getResources();
        mOffsetDivider = res.getDimensionPixelSize(R.dimen.corgi_status_bar_stack_offset_divider);
        mOffsetOverlapping = res.getDimensionPixelSize(R.dimen.corgi_status_bar_stack_offset_overlapping);
    }

    @Override
    public void registerListener(@NonNull final Callback _listener) {
        mCallbacks.add(_listener);
    }

    @Override
    public void unregisterListener(@NonNull final Callback _listener) {
        mCallbacks.remove(_listener);
    }

    /**
     * Called by rebuildAnchors only when the total height actually changed.
     */
    void notifyStackHeightChanged() {
        for (final Callback callback : mCallbacks) {
            callback.onTotalHeightChanged(this, mStackHeight);
        }
    }

    /**
     * Fired by TouchScroll with the position delta of a drag step whose setPosition returned
     * false.
     */
    void notifyStackOverscroll(final int _offset) {
        for (final Callback callback : mCallbacks) {
            callback.onOverscroll(this, _offset);
        }
    }

    /**
     * Fired by TouchScroll when a drag ends with UP or CANCEL, before any fling starts.
     */
    void notifyStackOverscrollEnd() {
        for (final Callback callback : mCallbacks) {
            callback.onOverscrollEnd(this);
        }
    }

    /**
     * TouchStd also pushes the flag to pointers already down. TouchScroll reads it only when the
     * next gesture starts and in isAborted.
     */
    public void setTouchable(final boolean _touchable) {
        mTouchScroll.setTouchable(_touchable);
        mTouchStd.setTouchable(_touchable);
    }

    /**
     * Only swipe-to-dismiss honours the direction; vertical scrolling is unaffected.
     */
    public void setSwipeToDismissDirection(@NonNull final Direction _dir) {
        mTouchStd.setDirection(_dir);
    }

    /**
     * The new height is not applied until the next onDraw runs the deferred rebuild.
     */
    public void setHeight(final int _height) {
        mHeight = _height;
        requestLayout();
    }

    /**
     * postInvalidateOnAnimation schedules a draw on the next frame, where onDraw sees the flag;
     * without it the rebuild would wait for some other redraw.
     */
    private void requestLayout() {
        mRequestLayout = true;
        ViewCompat.postInvalidateOnAnimation(mView);
    }

    /**
     * Relinks every item to its neighbours in list order, leaving null above the first item and
     * below the last. rebuildAnchorsTop walks these links upward to find the last visible item, so
     * this must run after any list change that does not patch the links itself.
     */
    private void rebuildDependencies() {
        StackItem prev = null;
        final int length = items.size();
        for (int i = 0; i < length; i++) {
            final StackItem item = items.get(i);
            item.above = prev;
            item.below = i + 1 == length ? null : items.get(i + 1);
            prev = item;
        }
    }

    /**
     * Bottom anchors are built before top anchors, then the height is summed over visible items
     * only. Example: visible heights 100, 50 and 80 with a divider of 8 give 230 + 2 * 8 = 246; a
     * hidden item adds neither height nor divider. An empty list zeroes both heights without
     * touching any anchors.
     */
    public void rebuildAnchors() {
        final int size = items.size();
        final int stackHeightOld = mStackHeight;

        if (size == 0) {
            mStackMinHeight = mStackHeight = 0;
        } else {
            rebuildAnchorsBottom();
            rebuildAnchorsTop();
            mStackHeight = 0;
            int height = 0;
            for (final StackItem item : items) {
                if (item.isVisible()) {
                    ++height;
                    mStackHeight += item.height;
                }
            }
            // Math.max keeps a stack with no visible items from getting a negative divider total:
            // zero visible items give max(-1, 0) = 0.
            mStackHeight += mOffsetDivider * Math.max(height - 1, 0);
        }
        // Listeners hear only real changes, so repeated rebuilds with the same result stay silent.
        if (mStackHeight != stackHeightOld) {
            notifyStackHeightChanged();
        }
    }

    /**
     * Computes each item's limitTop; TouchScroll refuses to start an upward drag when the item
     * near the finger sits exactly there. Items collapse so that each visible item's bottom sits
     * mOffsetOverlapping below the previous visible item's optical bottom. Example: previous
     * optical bottom 100, item height 80, overlap 16 gives 100 - (80 - 16) = 36, whose bottom 116
     * is 16 below 100; the value is clamped at 0. A bottom-up pass then raises limits so trailing
     * items can still fit inside the viewport.
     */
    private void rebuildAnchorsTop() {
        int maxTop = 0;
        // Index 0 is pinned at 0 and seeds the chain with its optical height, whether or not it is
        // visible.
        items.get(0).limitTop = 0;
        int limitBottom = items.get(0).heightOptical();
        final int length = items.size();

        for (int o = 1; o < length; o++) {
            final StackItem item = items.get(o);
            if (item.isVisible()) {
                // Math.max on the height keeps a height driven below zero by a dismiss animation
                // from pushing this item further down.
                maxTop = limitBottom - (Math.max(item.height, 0) - mOffsetOverlapping);
                maxTop = Math.max(0, maxTop); // should not become negative
                item.limitTop = maxTop;
                // Later items chain from this item's optical bottom, not from its full height.
                limitBottom = maxTop + item.heightOptical();
            } else {
                // A hidden item shares the last computed visible limit; if no visible item after
                // index 0 has been reached yet, that value is still 0.
                item.limitTop = maxTop; // set the same as a previous visible
            }

        }
        // Walks up the above links from the end to the last visible item, which relies on
        // rebuildDependencies having run.
        StackItem lastVisibleItem = items.get(length - 1);
        while (lastVisibleItem != null && !lastVisibleItem.isVisible()) {
            lastVisibleItem = lastVisibleItem.above;
        }

        if (lastVisibleItem != null) {
            mStackMinHeight = lastVisibleItem.limitTop + lastVisibleItem.height;
        } else {
            mStackMinHeight = 0;
            // With nothing visible, the viewport-based raising below is skipped and the collapsed
            // limits stay as they are.
            return;
        }

            /* Handles case with large amount of items */
        final int height = getHeight();
        // Bottom-up pass: subtracting each visible item's height plus divider from the viewport
        // height gives the lowest top at which that item and everything after it still fit.
        // Example: viewport 500 and a last item 100 high with divider 8 give 392, so that item's
        // limitTop becomes at least 392. Hidden items take the running value unchanged.
        int rollbackBottomLimit = height;
        for (int i = length - 1; i >= 0; i--) {
            final StackItem item = items.get(i);
            if (item.isVisible()) {
                rollbackBottomLimit -= Math.max(item.height + mOffsetDivider, 0);
            }
            item.limitTop = Math.max(item.limitTop, rollbackBottomLimit);
        }
    }

    /**
     * Computes limitBottom; TouchScroll refuses to start a downward drag when the item near the
     * finger sits exactly there. The first pass gives each item its fully laid-out top, the
     * running sum of every earlier visible item's height plus divider: heights 100 and 50 with
     * divider 8 put the third item at 166. Math.max drops an item animated down to minus the
     * divider, so it takes no space.
     */
    private void rebuildAnchorsBottom() {
        int minTop = 0;
        final int length = items.size();

        for (int i = 0; i < length; i++) {
            final StackItem item = items.get(i);

            item.limitBottom = minTop;
            minTop += item.isVisible() ? Math.max(item.height + mOffsetDivider, 0) : 0;
        }
            /* In previous loop we had gone from top to bottom, here go
             * from bottom to top (in assumption that anchors
             * for stack bottom cards are according layout).
             */
        int bottomLimit = getHeight();
        // Second pass from the bottom: the k-th visible item counted from the end is capped so its
        // top plus height plus divider stays within the viewport height minus k overlaps. Example:
        // viewport 500, overlap 16, divider 8: a last item of height 100 is capped at 392, and the
        // one before it, height 80, at 500 - 16 - 88 = 396. Hidden items are capped at the running
        // limit itself.
        for (int i = 0; i < length; i++) {
            final StackItem item = items.get(length - 1 - i);

            if (item.isVisible()) {
                item.limitBottom = Math.min(item.limitBottom, bottomLimit - Math.max(item.height + mOffsetDivider, 0));
                bottomLimit -= mOffsetOverlapping;
            } else {
                item.limitBottom = Math.min(item.limitBottom, bottomLimit);
            }
        }
    }

    /**
     * Every caller in this class runs this after an anchor rebuild, so items see freshly computed
     * limits.
     */
    public void refreshItems() {
        for (final StackItem item : items) {
            item.refresh();
        }
    }

    /**
     * Copies each item's current position into its ghost position and clears the ghost delta.
     * onDraw calls it before the deferred rebuild and setItemHeight after rebuilding anchors.
     * TouchScroll calls it whenever a different item becomes the one being dragged.
     */
    void normalizeGhosts() {
        for (final StackItem item : items) {
            final int position = item.pos.getPosition();
            item.pos.setPositionGhost(position);
            item.pos.resetPositionGhostDelta();
        }
    }

    /**
     * Any scroll drag in progress is turned off first and a previous run is cancelled, so a finger
     * and two animations do not fight over positions. Each frame feeds the fraction to every
     * item's performAnimation, which decides where items end up from the posAnimFrom captured at
     * start.
     */
    public void smoothlyScrollToBottomLimit(final long _duration) {
        if (mTouchScroll.isDragging()) {
            mTouchScroll.requestCancelDrag();
        }

        AnimatorUtils.cancel(mPosAnimator);
        mPosAnimator = ObjectAnimator.ofFloat(this, POS_ANIM_PROPERTY, 0, 1);
        mPosAnimator.setDuration(_duration);
        mPosAnimator.addListener(new AnimatorListenerAdapterCancelable() {
            @Override
            public void onAnimationStart(final Animator _animation) {
                super.onAnimationStart(_animation);

                // Start positions are captured when the animation actually starts, not when it is
                // built, so movement in between is included.
                for (final StackItem item : items) {
                    item.posAnimFrom = item.pos.getPosition();
                    item.posAnim = 1; // mark pos as animatable
                }
            }


            @Override
            public void onAnimationCancel(final Animator _animation) {
                // Android calls onAnimationCancel before onAnimationEnd on a cancel, so the flags
                // are reset here and the isCanceled check below skips the final frame.
                super.onAnimationCancel(_animation);

                resetAnimType();
            }

            @Override
            public void onAnimationEnd(final Animator _animation) {
                super.onAnimationEnd(_animation);

                // Only a run that finished on its own re-applies fraction 1, so every item gets
                // the exact end fraction before its flag is cleared.
                if (!isCanceled()) {
                    for (final StackItem item : items) {
                        item.performAnimation(1);
                    }
                    resetAnimType();
                }
            }

            private void resetAnimType() {
                for (final StackItem item : items) {
                    item.posAnim = 0; // back to normal
                }
            }
        });
        mPosAnimator.start();
    }

    /**
     * Called when TouchScroll claims a vertical drag, so a running scroll animation stops and the
     * finger takes over.
     */
    private void dontMessWithScroll() {
        AnimatorUtils.cancel(mPosAnimator);
        mPosAnimator = null;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Counts items whose view is a NotificationView or NotificationMediaView with view visibility
     * VISIBLE; the item's own visible flag is not consulted.
     */
    public int getNotificationsSize() {
        int size = 0;
        for (final StackItem item : items) {
            if ((item.getView() instanceof NotificationView || item.getView() instanceof NotificationMediaView) && item
                    .getView().getVisibility() == View.VISIBLE) {
                ++size;
            }
        }

        return size;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getStackHeight() {
        return mStackHeight;
    }

    public int getStackMinHeight() {
        return mStackMinHeight;
    }

    public int getItemsOffsetDividers() {
        return mOffsetDivider;
    }

    public int getItemsOffsetOverlapping() {
        return mOffsetOverlapping;
    }

    /**
     * The deferred rebuild runs before TouchScroll steps its fling, so the fling moves items
     * against current limits. Here ghosts are normalized before rebuilding, whereas setItemHeight
     * normalizes after.
     */
    public void onDraw(@NonNull final Canvas _canvas) {
        if (mRequestLayout) {
            normalizeGhosts();
            rebuildAnchors();
            refreshItems();
            mRequestLayout = false;
        }
        mTouchScroll.onDraw(_canvas);
    }

    /**
     * Both touch entry points go through TouchRacer, which feeds every handler.
     */
    public boolean onInterceptTouchEvent(final MotionEvent _ev) {
        return mTouchRacer.onInterceptTouchEvent(_ev);
    }

    public boolean onTouchEvent(@NonNull final MotionEvent _ev) {
        return mTouchRacer.onTouchEvent(_ev);
    }

    /**
     * True only when every handler has given up on the current gesture.
     */
    public boolean isMotionAborted() {
        return mTouchRacer.isAborted();
    }

    /**
     * A stack exactly as tall as the viewport is not scrollable, and TouchScroll refuses to start
     * a drag unless this is true.
     */
    public boolean isScrollable() {
        return mStackHeight > mHeight;
    }

    /**
     * Unlike setHeight, this rebuilds immediately rather than on the next draw; TouchStd's dismiss
     * animation calls it on every frame. Equal heights are a no-op. After the rebuild, the item
     * itself is repositioned through StackItem.reposition.
     */
    public void setItemHeight(@NonNull final StackItem _item,
                              final int _height) {
        if (_item.height != _height) {
            _item.setHeight(_height);
            rebuildAnchors();
            normalizeGhosts();
            refreshItems();
            StackItem.reposition(_item);
        }
    }

    /**
     * Rebuilds at once when the flag changes. Unlike setItemHeight, it neither normalizes ghosts
     * nor repositions the item.
     */
    public void setItemVisible(@NonNull final StackItem _item,
                               final boolean _visible) {
        if (_item.isVisible() != _visible) {
            _item.setVisible(_visible);
            rebuildAnchors();
            refreshItems();
        }
    }

    /**
     * Replaces the whole list in the given order, then relinks neighbours and rebuilds anchors
     * before refreshing items.
     */
    public void refresh(@NonNull final List<StackItem> _list) {
        items.clear();
        items.addAll(_list);

        for (final StackItem item : _list) {
            item.attachedToAlgorithm = true;
        }
        rebuildDependencies();
        rebuildAnchors();
        refreshItems();
    }

    public void addItem(@NonNull final StackItem _item,
                        final int _position) {
        _item.attachedToAlgorithm = true;
        // The index is clamped to 0..size, so -3 inserts at the top and 99 on a list of four
        // appends at the end.
        items.add(Math.max(Math.min(_position, items.size()), 0), _item);
        rebuildDependencies();
        rebuildAnchors();
        refreshItems();
    }

    public void removeItem(@NonNull final StackItem _item) {
        // Clearing attachedToAlgorithm first makes TouchScroll drop this item as its drag target
        // on its next move.
        _item.attachedToAlgorithm = false;
        items.remove(_item);
        AnimatorUtils.cancel(_item.animator);

        // The neighbours are linked to each other directly rather than through
        // rebuildDependencies.
        if (_item.above != null) {
            _item.above.below = _item.below;
        }
        if (_item.below != null) {
            _item.below.above = _item.above;
        }
        rebuildAnchors();
        refreshItems();
    }

    /**
     * Cancels an item's animator once it has started. For the dismiss animator built in
     * TouchStd.onItemDismissed, the cancel path restores heightLive and skips removal, so the item
     * remains in the stack.
     */
    public void ensureItemStays(@NonNull final StackItem _item) {
        final Animator animSet = _item.animator;
        if (animSet != null && animSet.isStarted()) {
            if (animSet.isRunning()) {
                animSet.setupStartValues();
            }
            animSet.cancel();
        }
    }

    /*
     * Utils
     */

    @Nullable
    public StackItem findItemByView(@NonNull final View _view) {
        // Matches by view identity and returns the first hit, or null.
        for (final StackItem item : items) {
            if (item.getView() == _view) {
                return item;
            }
        }
        return null;
    }

    /**
     * Return the first item on the algorithm's stack that is visible and contains the specified point.
     *
     * @param _y Point coordinate
     *
     * @return Index
     */
    private int findItemByPoint(final float _y) {
        final int length = items.size();
        for (int i = 0; i < length; i++) {
            final StackItem item = items.get(i);
            // The interval is half-open, [position, position + height), and with overlapping items
            // the earlier one in the list wins. Example: item 0 at 0 with height 100 and item 1 at
            // 80: y = 90 returns 0, and a y in a divider gap returns -1.
            final int position = item.pos.getFloatingPosition();
            if (!item.isVisible()) {
                continue;
            }
            if (position <= _y && position + item.height > _y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the first visible item that contains the specified point or lies below it.
     * Falls back to the last visible item, or -1 if there is none.
     *
     * @param _y Point coordinate
     *
     * @return Index
     */
    private int findNearestItemByPoint(final float _y) {
        int result = -1;
        final int length = items.size();
        for (int i = 0; i < length; i++) {
            final StackItem item = items.get(i);
            // Unlike findItemByPoint, the interval is closed and an item starting below y also
            // matches. Example: item 0 at 0 with height 100, item 1 at 108: y = 104 in the gap
            // returns 1. A y past every item keeps the last visible index, because result is
            // updated on each visible item.
            final int position = item.pos.getFloatingPosition();
            if (!item.isVisible()) {
                continue;
            }
            result = i;

            if ((position <= _y && position + item.height >= _y) || position > _y) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Implemented by TouchRacer, which combines the others, by TouchScroll and TouchStd, and by
     * TouchStd's per-pointer TouchPointerStd.
     */
    public interface TouchHandler {
        boolean onInterceptTouchEvent(@NonNull MotionEvent _ev);

        boolean onTouchEvent(@NonNull MotionEvent _ev);

        /**
         * Check if it is aborted be any kind of motion before it is began.
         *
         * @return Is aborted?
         */
        boolean isAborted();
    }

    /**
     * Broadcasts each event to all handlers. |= does not short-circuit, so a later handler still
     * sees an event an earlier one already claimed.
     */
    public static class TouchRacer implements TouchHandler {
        @NonNull
        private final StackAlgorithm mAlgorithm;
        @NonNull
        private final TouchHandler[] mHandlers;
        /**
         * Last value sent up the parent chain, used to skip repeated requests.
         */
        private boolean mIsInterceptDisallowed;

        public TouchRacer(@NonNull final StackAlgorithm _algorithm,
                          @NonNull final TouchHandler[] _handlers) {
            super();

            mAlgorithm = _algorithm;
            mHandlers = _handlers;
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull final MotionEvent _ev) {
            boolean result = false;
            for (final TouchHandler handler : mHandlers) {
                result |= handler.onInterceptTouchEvent(_ev);
            }
            // During interception, parents are told to keep out whenever some handler is still
            // alive, even before any handler claims the gesture.
            requestAllParentsDisallowInterceptTouchEvent(_ev, true);
            return result;
        }

        @Override
        public boolean onTouchEvent(@NonNull final MotionEvent _ev) {
            boolean result = false;
            for (final TouchHandler handler : mHandlers) {
                result |= handler.onTouchEvent(_ev);
            }
            // During touch handling, only a claimed event keeps parents out.
            requestAllParentsDisallowInterceptTouchEvent(_ev, result);
            return result;
        }

        private void requestAllParentsDisallowInterceptTouchEvent(@NonNull final MotionEvent _me,
                                                                  final boolean _result) {
            // Parents may intercept again once the gesture ends, is cancelled, or every handler
            // has given up. isMotionAborted is read after the handlers saw the event, so their
            // updated state decides.
            final boolean disallowIntercept = _result
                    && !mAlgorithm.isMotionAborted()
                    && _me.getActionMasked() != MotionEvent.ACTION_CANCEL
                    && _me.getActionMasked() != MotionEvent.ACTION_UP;

            // ACTION_DOWN re-sends the value even when it has not changed, so each gesture starts
            // from a known parent state.
            if (disallowIntercept != mIsInterceptDisallowed || _me.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mIsInterceptDisallowed = disallowIntercept;

                // Every ancestor, starting with the direct parent, receives the same request.
                ViewParent vp = mAlgorithm.mView.getParent();
                do {
                    vp.requestDisallowInterceptTouchEvent(mIsInterceptDisallowed);
                    vp = vp.getParent();
                } while (vp != null);
            }
        }

        @Override
        public boolean isAborted() {
            // Starts at true, so a racer with no handlers counts as aborted.
            boolean result = true;
            for (final TouchHandler handler : mHandlers) {
                result &= handler.isAborted();
            }
            return result;
        }
    }

    /**
     * Swipe-to-dismiss: each finger gets its own TouchPointerStd, so several items can be swiped
     * at once, and mTouchedStackItemSet lets only one pointer own an item.
     */
    public static class TouchStd implements TouchHandler {
        private static final boolean DEBUG_TOUCH = false;
        @NonNull
        private final ViewGroup mView;
        private final float mTouchSlop;
        @NonNull
        private final Scroller mScroller;
        private final int mMinFlingVelocity;
        private final int mMaxFlingVelocity;
        @NonNull
        private final SparseArray<TouchPointerStd> mTouchPointers = new SparseArray<>(10);
        @NonNull
        private final HashMap<StackItem, Integer> mTouchedStackItemSet = new HashMap<>();
        @NonNull
        private final StackAlgorithm mStackAlgorithm;

        @NonNull
        private Direction mDirection = Direction.ANY;
        private boolean mTouchable = true;

        public TouchStd(@NonNull final View _view, @NonNull final StackAlgorithm _algorithm) {
            super();

            mStackAlgorithm = _algorithm;
            mView = (ViewGroup) _view;
            final ViewConfiguration vc = ViewConfiguration.get(_view.getContext());
            mTouchSlop = vc.getScaledTouchSlop();
            // This Scroller only projects where a fast horizontal release would stop; the doubled
            // friction shortens that projection.
            mScroller = new Scroller(_view.getContext(), sQuinticInterpolator);
            mScroller.setFriction(ViewConfiguration.getScrollFriction() * 2.0f);
            mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
            mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull final MotionEvent _ev) {
            return onAnyTouchEvent(_ev, false);
        }

        @Override
        public boolean onTouchEvent(@NonNull final MotionEvent _ev) {
            return onAnyTouchEvent(_ev, true);
        }

        /**
         * Works in two passes. MOVE, CANCEL, UP and POINTER_UP go to every tracked pointer, and
         * each checks whether the event concerns it. Then DOWN and POINTER_DOWN create or reuse
         * the pointer for the acting id and go only to it, and lifted pointers are dropped.
         * Forwarding before dropping lets a lifted finger finish its swipe in finishMotion first.
         */
        public boolean onAnyTouchEvent(@NonNull final MotionEvent _ev,
                                       final boolean _ontouch) {
            boolean result = false;

            switch (_ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: // same number of pointers for all move events
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    final int length = mTouchPointers.size();
                    if (_ontouch) {
                        for (int i = 0; i < length; i++) {
                            final TouchPointerStd tp = mTouchPointers.valueAt(i);
                            result |= tp.onTouchEvent(_ev);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            final TouchPointerStd tp = mTouchPointers.valueAt(i);
                            result |= tp.onInterceptTouchEvent(_ev);
                        }
                    }
                    break;
                }
            }

            final int actionIndex = _ev.getActionIndex();
            final int pointerId = _ev.getPointerId(actionIndex);

            switch (_ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    TouchPointerStd tp = mTouchPointers.get(pointerId);
                    if (tp == null) {
                        tp = new TouchPointerStd(pointerId);
                        mTouchPointers.put(pointerId, tp);
                    }
                    // A reused pointer picks up the current touchable flag before it sees the
                    // event.
                    tp.setTouchable(mTouchable);
                    if (_ontouch) {
                        result |= tp.onTouchEvent(_ev);
                    } else {
                        result |= tp.onInterceptTouchEvent(_ev);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    mTouchPointers.remove(pointerId);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Ends the gesture: all ownerships and pointer states are discarded, so the
                    // next DOWN starts fresh.
                    mTouchedStackItemSet.clear();
                    mTouchPointers.clear();
                    break;
                }
            }

            return result;
        }

        @Override
        public boolean isAborted() {
            // With no pointers down, this returns true.
            for (int i = 0, size = mTouchPointers.size(); i < size; i++) {
                final TouchPointerStd tp = mTouchPointers.valueAt(i);
                if (!tp.isAborted()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns false only when a direction is set and dx points the other way. In a
         * left-to-right layout with STE, dx = -12 gives ets true and rtl false, so (ets == rtl) is
         * false while mDirection == STE is true, and the drag is refused; dx = 12 is accepted. dx
         * = 0 counts as non-negative.
         */
        private boolean isDraggingInRightDirection(final float _dx) {
            if (mDirection != Direction.ANY) {
                final boolean ets = _dx < 0.f; // absolute
                final boolean rtl = ViewCompat.getLayoutDirection(mView) == ViewCompat.LAYOUT_DIRECTION_RTL;
                if ((ets == rtl) != (mDirection == Direction.STE)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Chooses between dismissing and snapping back. _down is the x where the pointer went
         * down, so deltaX is the whole horizontal travel. A dismissible item with a valid pointer
         * and tracker is dismissed when that travel, or the fling-projected travel, exceeds half
         * the item's width. Example: width 400, down at 100 and a slow release at 320 give 220 /
         * 400 = 0.55, a dismiss; a release at 250 gives 0.375 and snaps back.
         */
        private void finishMotion(@NonNull final StackItem _item, @Nullable final VelocityTracker _vt,
                                  @NonNull final MotionEvent _ev, final int _id, final int _down) {
            final View view = _item.getView();
            final int pointerIndex = _ev.findPointerIndex(_id);
            if (_item.isDismissible() && pointerIndex != INVALID_POINTER && _vt != null) {
                // Velocity in pixels per second, capped at the maximum fling velocity.
                _vt.computeCurrentVelocity(1000, mMaxFlingVelocity);
                final float xvel = _vt.getXVelocity(_id);
                final float yvel = _vt.getYVelocity(_id);
                final float point1x = ViewUtils.getPointerX(_ev, pointerIndex);
                final float point1y = ViewUtils.getPointerY(_ev, pointerIndex);

                float flingedX;
                // A slow horizontal release uses the finger's x as-is. Past the fling threshold the
                // Scroller works out where a fling would stop inside the view bounds.
                if (Math.abs(xvel) < mMinFlingVelocity) {
                    flingedX = point1x;
                } else {
                    // forceFinished drops any earlier projection. getFinalX is read straight away,
                    // so this Scroller is never stepped, and the result lies between 0 and the
                    // stack view's width.
                    mScroller.forceFinished(true);
                    mScroller.fling(Math.round(point1x), Math.round(point1y), Math.round(xvel), Math
                            .round(yvel), 0, mView.getWidth(), 0, mStackAlgorithm.getHeight());
                    flingedX = mScroller.getFinalX();
                }

                final float deltaX = flingedX - _down;
                final float flingedXAbs = Math.abs(deltaX);
                final float ratio = Math.min(flingedXAbs / view.getWidth(), 1.f);

                // Strictly more than half: exactly 0.5 snaps back.
                if (ratio > 0.5f) {
                    final boolean canAnimateView = ViewUtils.isAnimatable(view);

                    // A view that cannot animate, or is already invisible, is dismissed at once.
                    // Otherwise it slides a full view width towards the side the finger travelled
                    // and fades out over 100 ms, then onItemDismissed collapses its slot.
                    if (canAnimateView && !(view.getAlpha() <= 0.001f)) {
                        view.animate().cancel();
                        view.animate()
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator _animation) {
                                    super.onAnimationEnd(_animation);

                                    onItemDismissed(_item);
                                }
                            }).setDuration(100).setInterpolator(new AccelerateInterpolator
                                ()).alpha(0).translationX(deltaX > 0 ? view.getWidth() : -1 * view.getWidth());
                    } else {
                        view.setAlpha(0);
                        onItemDismissed(_item);
                    }

                    return;
                }
            }

            // Snap back. setListener(null) matters because a ViewPropertyAnimator keeps its
            // listener between animations, so an earlier dismiss listener would otherwise fire
            // onItemDismissed when this return ends.
            view.animate().cancel();
            if (ViewUtils.isAnimatable(view)) {
                view
                    .animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .setListener(null)
                    .translationX(0).alpha(1);
            } else {
                view.setTranslationX(0);
                view.setAlpha(1);
            }
        }

        /**
         * Removes a dismissed item. Without animation it is removed and reported at once.
         * Otherwise its height is animated through setItemHeight down to minus the divider, so
         * max(height + divider, 0) reaches 0 and neighbours close the gap frame by frame: 120 with
         * divider 8 runs from 120 to -8. Removal and notifyItemDismissed happen only if that
         * animation is not cancelled.
         */
        private void onItemDismissed(@NonNull final StackItem _item) {
            final boolean canAnimateItem = ViewUtils.isAnimatable(_item.getView());

            if (!canAnimateItem) {
                mStackAlgorithm.removeItem(_item);
                _item.notifyItemDismissed();
            } else {
                AnimatorUtils.cancel(_item.animator);
                final ObjectAnimator animator = ObjectAnimator.ofInt(_item,
                        new IntProperty<StackItem>("") {
                            @Override
                            public void setValue(final StackItem _object,
                                                 final int _value) {
                                mStackAlgorithm.setItemHeight(_object, _value);
                            }

                            @Override
                            public Integer get(final StackItem _object) {
                                return null;
                            }
                        },
                        _item.height, -mStackAlgorithm.getItemsOffsetDividers());
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(mView.getResources().getInteger(android.R.integer.config_shortAnimTime));
                animator.addListener(new AnimatorListenerAdapterCancelable() {
                    @Override
                    public void onAnimationCancel(final Animator _animation) {
                        super.onAnimationCancel(_animation);

                        // A cancelled collapse leaves the item in the stack; only heightLive is
                        // restored.
                        _item.heightLive = true;
                    }

                    @Override
                    public void onAnimationEnd(final Animator _animation) {
                        super.onAnimationEnd(_animation);

                        if (!isCanceled()) {
                            mStackAlgorithm.removeItem(_item);
                            _item.heightLive = true;

                            _item.notifyItemDismissed();
                        }
                    }
                });
                animator.start();
                // heightLive stays false while the collapse runs. The animator is stored on the
                // item so removeItem and ensureItemStays can cancel it.
                _item.heightLive = false;
                _item.animator = animator;
            }
        }

        /**
         * Pointers already down are updated too, so turning touch off makes them report aborted at
         * once.
         */
        public void setTouchable(final boolean _touchable) {
            mTouchable = _touchable;

            for (int i = 0, size = mTouchPointers.size(); i < size; i++) {
                final TouchPointerStd tp = mTouchPointers.valueAt(i);
                tp.setTouchable(_touchable);
            }
        }

        public void setDirection(@NonNull final Direction _dir) {
            mDirection = _dir;
        }

        /**
         * Per-finger swipe state machine. A pointer starts unable to drag and becomes able only
         * after it lands on a visible, unowned item. It starts dragging once horizontal travel
         * passes the slop with less than half as much vertical travel. mTouchLastX and mTouchLastY
         * keep the down point, so every delta is measured from there.
         */
        private class TouchPointerStd implements TouchHandler {
            private final int mActivePointerId;
            private boolean mTouchable = true;
            @Nullable
            private VelocityTracker mVelocityTracker;
            @Nullable
            private StackItem mStackItem;
            private float mTouchLastX;
            private float mTouchLastY;
            private float mStackItemOffset;
            /**
             * True until the first drag step captures the view's current translation as the base
             * offset.
             */
            private boolean mStackItemNeedsInit;
            private boolean mIsBeingDragged;
            private boolean mIsUnableToDrag;

            public TouchPointerStd(final int _pointerId) {
                if (_pointerId == INVALID_POINTER) {
                    throw new RuntimeException();
                }

                mActivePointerId = _pointerId;
            }

            public void setTouchable(final boolean _touchable) {
                mTouchable = _touchable;
            }

            /**
             * Intercept-phase twin of onTouchEvent with the same start and ownership rules. It
             * never moves the view and reports true only while a drag is in progress.
             */
            @Override
            public boolean onInterceptTouchEvent(@NonNull final MotionEvent _ev) {
                boolean needsIntercept = false;
                boolean taken = true;
                // A missing pointer means this finger is not in the event, so the pointer gives
                // up.
                final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == INVALID_POINTER) {
                    mIsUnableToDrag = true;
                }

                final int action = _ev.getActionMasked();

                // Down and end events are always processed. Other events return early once the
                // outcome is settled: a drag keeps claiming, and a refusal keeps declining.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent
                        .ACTION_DOWN) {
                } else {
                    if (mIsBeingDragged) {
                        return true; // always intercept & don't allow passing to children
                    }

                    if (mIsUnableToDrag) {
                        return needsIntercept;
                    }
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        final int pi = _ev.getActionIndex();
                        final int pointerId = _ev.getPointerId(pi);
                        if (pointerId != mActivePointerId) {
                            return true; // consume event
                        }

                        final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                        mTouchLastY = y;
                        mTouchLastX = ViewUtils.getPointerX(_ev, pointerIndex);
                        // Each new touch re-arms the base-offset capture and starts unable until
                        // an item is found.
                        mStackItemNeedsInit = true;
                        mIsUnableToDrag = true;
                        mIsBeingDragged = false;
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        }
                        mVelocityTracker.addMovement(_ev);

                        if (!mTouchable) {
                            return false;
                        }

                        // No visible item under the finger, as in a divider gap, leaves the
                        // pointer unable.
                        final int index = mStackAlgorithm.findItemByPoint(y);
                        if (index == -1) {
                            return false;
                        }

                        mStackItem = mStackAlgorithm.items.get(index);
                        Check.getInstance().isTrue(mStackItem.isVisible());
                        // If another pointer already owns this item, the pointer stays unable; the
                        // same pointer touching again keeps its ownership.
                        final Integer value = mTouchedStackItemSet.get(mStackItem);
                        if (value != null) {
                            if (value != mActivePointerId) {
                                return needsIntercept;
                            }
                        } else {
                            mTouchedStackItemSet.put(mStackItem, mActivePointerId);
                        }
                        mIsUnableToDrag = false;

                        break;
                    }

                    // Lifting this pointer falls through to the up handling below; another
                    // pointer's lift is ignored here.
                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pi = _ev.getActionIndex();
                        final int pointerId = _ev.getPointerId(pi);
                        if (pointerId != mActivePointerId) {
                            return true; // consume event
                        }
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Ownership is released only after a drag. An item that was merely touched
                        // stays owned until TouchStd clears the map when the whole gesture ends.
                        if (mIsBeingDragged) {
                            mTouchedStackItemSet.remove(mStackItem);
                        }

                        needsIntercept = mIsBeingDragged && !mIsUnableToDrag;
                        mIsUnableToDrag = true;
                        mIsBeingDragged = false;
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        return needsIntercept;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(_ev);
                        }

                        final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                        final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                        final float dx = x - mTouchLastX;
                        final float dy = y - mTouchLastY;
                        final float adx = Math.abs(dx);

                        if (!mIsBeingDragged) {
                            // A horizontal start needs travel beyond the slop with vertical travel
                            // under half of it. Example with slop 16: dx 30, dy 10 starts; dx 30,
                            // dy 20 fails the ratio and, since 20 > 16, gives up; dx 10, dy 10
                            // waits for more movement.
                            if (adx > mTouchSlop && Math.abs(dy) < Math.abs(dx) / 2.f) {
                                if (!isDraggingInRightDirection(dx)) {
                                    mIsUnableToDrag = true;
                                    return needsIntercept;
                                }

                                mIsBeingDragged = true;
                                // Only the direct parent is asked here; TouchRacer informs the
                                // full chain.
                                mView.getParent().requestDisallowInterceptTouchEvent(true);
                            } else if (Math.abs(dy) > mTouchSlop) {
                                mIsUnableToDrag = true; // mark unable, so we get out on the next events
                                return needsIntercept;
                            }
                        }

                        break;
                    }
                }

                // taken is always true, so this is true only while dragging and still able.
                needsIntercept = !mIsBeingDragged || mIsUnableToDrag ? false : taken;
                return needsIntercept;
            }

            @Override
            public boolean onTouchEvent(@NonNull final MotionEvent _ev) {
                final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == INVALID_POINTER) {
                    mIsUnableToDrag = true;
                }

                final int action = _ev.getActionMasked();

                // Unlike the intercept version, a pointer still able to drag processes every
                // event, so a touch resting on an item keeps being handled before the slop is
                // crossed.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent
                        .ACTION_DOWN || !mIsUnableToDrag) {
                } else {
                    return false; // give up, don't consume events
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        final int pi = _ev.getActionIndex();
                        final int pointerId = _ev.getPointerId(pi);
                        if (pointerId != mActivePointerId) {
                            return true; // consume event
                        }

                        final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                        mTouchLastY = y;
                        mTouchLastX = ViewUtils.getPointerX(_ev, pointerIndex);
                        mStackItemNeedsInit = true;
                        mIsUnableToDrag = true;
                        mIsBeingDragged = false;
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        }
                        mVelocityTracker.addMovement(_ev);

                        if (!mTouchable) {
                            return false;
                        }

                        final int index = mStackAlgorithm.findItemByPoint(y);
                        if (index == -1) {
                            return false;
                        }

                        mStackItem = mStackAlgorithm.items.get(index);
                        Check.getInstance().isTrue(mStackItem.isVisible());
                        final Integer value = mTouchedStackItemSet.get(mStackItem);
                        if (value != null) {
                            // Declines when another pointer owns the item.
                            if (value != mActivePointerId) {
                                return false;
                            }
                        } else {
                            mTouchedStackItemSet.put(mStackItem, mActivePointerId);
                        }
                        mIsUnableToDrag = false;

                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pi = _ev.getActionIndex();
                        final int pointerId = _ev.getPointerId(pi);
                        if (pointerId != mActivePointerId) {
                            return true; // consume event
                        }
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (mIsBeingDragged) {
                            assert mStackItem != null;
                            // finishMotion receives the down x, so dismissal is judged on total
                            // travel. It runs before ownership is released.
                            finishMotion(mStackItem, mVelocityTracker, _ev, mActivePointerId, (int) mTouchLastX);
                            mTouchedStackItemSet.remove(mStackItem);
                        }

                        // True only for a drag that was still able, that is, a swipe this pointer
                        // completed.
                        final boolean needsIntercept = mIsBeingDragged && !mIsUnableToDrag;
                        mIsUnableToDrag = true;
                        mIsBeingDragged = false;
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        return needsIntercept;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(_ev);
                        }

                        final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                        final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                        final float dx = x - mTouchLastX;
                        final float dy = y - mTouchLastY;
                        final float adx = Math.abs(dx);

                        if (!mIsBeingDragged) {
                            if (adx > mTouchSlop && Math.abs(dy) < Math.abs(dx) / 2.f) {
                                if (!isDraggingInRightDirection(dx)) {
                                    mIsUnableToDrag = true;
                                    return false;
                                }

                                mIsBeingDragged = true;
                                mView.getParent().requestDisallowInterceptTouchEvent(true);
                            } else if (Math.abs(dy) > mTouchSlop) {
                                mIsUnableToDrag = true; // mark unable, so we get out on the next events
                                return false;
                            }
                        }
                        // Each move, including the one that started the drag, updates the view's
                        // translation and alpha.
                        if (mIsBeingDragged) {
                            onBeingDragged(_ev);
                        }

                        break;
                    }
                }

                // A pointer resting on its item before the slop still reports handled.
                return !mIsUnableToDrag;
            }

            /**
             * Applies the drag to the item's view. dx is measured from the down point and added to
             * the translation captured on the first step, so a drag caught mid-animation continues
             * from where the view was. A dismissible item dragged the allowed way follows the
             * finger and fades; otherwise it moves a quarter as far at full alpha. Example: width
             * 400, base 0, dx 100 gives translation 100 and alpha 1 - 2 * 0.25 = 0.5; from dx 200
             * on, alpha is 0.
             */
            private void onBeingDragged(@NonNull final MotionEvent _ev) {
                final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
                final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                final float dx = x - mTouchLastX;
                final float adx = Math.abs(dx);

                assert mStackItem != null;
                final View view = mStackItem.getView();
                final int width = view.getWidth();

                final boolean dragHorizontal = mStackItem.isDismissible() && isDraggingInRightDirection(dx);

                if (mStackItemNeedsInit) {
                    // The running view animation, such as a snap-back, is cancelled first so it
                    // cannot overwrite the finger's translation.
                    view.animate().cancel();
                    mStackItemOffset = view.getTranslationX();
                    mStackItemNeedsInit = false;
                }

                // non-dismissible drags move with resistance
                final float unit = 4.f;
                final float newX = (dragHorizontal ? dx : dx / unit) + mStackItemOffset;
                final float ratio = Math.min((adx + mStackItemOffset) / width, 1.f);
                final float alpha = dragHorizontal ? 1 - Math.min(2.f * ratio, 1.f) : 1;

                view.setTranslationX(newX);
                view.setAlpha(alpha);
            }

            @Override
            public boolean isAborted() {
                // Also aborted while touch is disabled.
                return mIsUnableToDrag || !mTouchable;
            }
        }
    }

    /**
     * Vertical scrolling: one active pointer drags one current item at a time through
     * StackItem.setPosition, and the drag moves on to a neighbouring item when setPosition returns
     * false. After release, a fast enough motion continues as a Scroller fling that onDraw applies
     * frame by frame.
     */
    public static class TouchScroll implements TouchHandler {
        private static final boolean DEBUG_TOUCH = false;

        @NonNull
        private final ViewGroup mView;
        private final float mTouchSlop;
        @NonNull
        private final Scroller mScroller;
        private final int mMinFlingVelocity;
        private final int mMaxFlingVelocity;
        @NonNull
        private final StackAlgorithm mStackAlgorithm;
        @Nullable
        private VelocityTracker mVelocityTracker;
        @Nullable
        private StackItem mStackItem;
        /**
         * Gesture anchor y: the finger's displacement is y minus this value. onTouchChangeLastY
         * shifts it when the active pointer changes.
         */
        private float mPointY;
        /**
         * Down point of the active pointer. Moves do not update it, so the slop test measures
         * total travel from there.
         */
        private float mTouchLastX;
        private float mTouchLastY;
        private int mActivePointerId = INVALID_POINTER;
        /**
         * Index, position and offset of the current item; the offset plus the finger's
         * displacement gives the item's new position.
         */
        private int mStackItemIndex;
        private int mStackItemPosition;
        private int mStackItemOffset;
        /**
         * Pointer that selected the current item. A value of -1, or one that differs from the
         * active pointer, makes the next drag step pick an item again.
         */
        private int mStackItemPointerId;
        private boolean mTouchable = true;
        private boolean mIsBeingDragged;
        private boolean mIsUnableToDrag;

        public TouchScroll(@NonNull final View _view, @NonNull final StackAlgorithm _algorithm) {
            super();

            mStackAlgorithm = _algorithm;
            mView = (ViewGroup) _view;
            final ViewConfiguration vc = ViewConfiguration.get(_view.getContext());
            mTouchSlop = vc.getScaledTouchSlop();
            // Here the Scroller drives real flings that onDraw steps, and the doubled friction
            // shortens them.
            mScroller = new Scroller(_view.getContext(), sQuinticInterpolator);
            mScroller.setFriction(ViewConfiguration.getScrollFriction() * 2.0f);
            mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
            mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        /**
         * Steps an active fling. The Scroller starts at the finger's release point, so its current
         * y minus mPointY extends the finger's displacement, and that is added to the current
         * item's offset. Re-posting an invalidate keeps frames coming until the Scroller finishes;
         * nothing moves if no item is current.
         */
        public void onDraw(@NonNull final Canvas _canvas) {
            if (mScroller.computeScrollOffset() && mStackItem != null) {
                final float deltaY = mScroller.getCurrY() - mPointY;
                mStackItem.setPosition(Math.round(mStackItemOffset + deltaY));
                ViewCompat.postInvalidateOnAnimation(mView);
            }
        }

        /**
         * Decides whether to take a vertical drag away from the children. It only sets up and
         * judges the drag; items move in onTouchEvent after interception.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull final MotionEvent _ev) {
            final int action = _ev.getActionMasked();
            // Always take care of the touch gesture being complete.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent
                    .ACTION_DOWN) {
            } else {
                if (mIsBeingDragged) {
                    return true; // always intercept & don't allow passing to children
                }

                if (mIsUnableToDrag) {
                    return false;
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStackItemPointerId = INVALID_POINTER;
                    // Only the first pointer is tracked at DOWN; further fingers join through
                    // POINTER_DOWN in onTouchEvent.
                    mActivePointerId = _ev.getPointerId(0);
                    mTouchLastY = mPointY = _ev.getY();
                    mTouchLastX = _ev.getX();
                    // A gesture that starts while touch is disabled is refused from the outset.
                    mIsUnableToDrag = !mTouchable;
                    mIsBeingDragged = false;
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(_ev);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Reports whether a drag was underway, then resets for the next gesture.
                    final boolean intercept = mIsBeingDragged && !mIsUnableToDrag;
                    mIsUnableToDrag = false;
                    mIsBeingDragged = false;
                    mActivePointerId = INVALID_POINTER;
                    mStackItemPointerId = INVALID_POINTER;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    return intercept;
                }

                case MotionEvent.ACTION_MOVE: {
                    final int activePointerId = mActivePointerId;
                    if (activePointerId == INVALID_POINTER) {
                        break; // no longer active for some reason
                    }

                    final int pointerIndex = _ev.findPointerIndex(activePointerId);
                    final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                    final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(_ev);
                    }

                    final float dx = x - mTouchLastX;
                    final float dy = y - mTouchLastY;
                    final float ady = Math.abs(dy);

                    if (!mIsBeingDragged) {
                    /*
                     * Are we dragging enough (is it in our slop bounds) yet?
                     */
                        if (ady > mTouchSlop && Math.abs(dx) < Math.abs(dy) / 2.f) {

                            // An empty or non-scrollable stack refuses the drag for the rest of
                            // the gesture.
                            if (mStackAlgorithm.items.isEmpty() || !mStackAlgorithm.isScrollable()) {
                                mIsUnableToDrag = true; // mark unable, so we get out on the next events
                                return false;
                            }
                            final boolean directionEtS = dy < 0;

                            // If the item nearest the finger already sits at its limit in the
                            // direction of travel, limitTop going up or limitBottom going down,
                            // the handler gives up for this gesture.
                            final int range = mStackAlgorithm.findNearestItemByPoint(y);
                            final StackItem itemInRange = mStackAlgorithm.items.get(range);
                            final boolean overscrolling = directionEtS ? itemInRange.pos.getPosition() == itemInRange
                                    .limitTop : itemInRange.pos.getPosition() == itemInRange.limitBottom;
                            if (overscrolling) {
                                mIsUnableToDrag = true;
                                return false;
                            }

                            mIsBeingDragged = true;

                            // A running smoothlyScrollToBottomLimit animation is cancelled so it
                            // does not compete with the finger.
                            mStackAlgorithm.dontMessWithScroll();

                            mView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (Math.abs(dx) > mTouchSlop) {
                            mIsUnableToDrag = true; // mark unable, so we get out on the next events
                            return false;
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    onSecondaryPointerUp(_ev);
                    break;
                }
            }

            return mIsBeingDragged && !mIsUnableToDrag;
        }

        /**
         * Touch-phase handler. Unlike onInterceptTouchEvent, it stops a running fling and clears
         * the current item on DOWN, moves items while dragging, follows new pointers and flings on
         * release.
         */
        @Override
        public boolean onTouchEvent(@NonNull final MotionEvent _ev) {
            final int action = _ev.getActionMasked();
            // Always take care of the touch gesture being complete.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent
                    .ACTION_DOWN) {
            } else {
                if (mIsUnableToDrag) {
                    return false;
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStackItemPointerId = INVALID_POINTER;
                    mActivePointerId = _ev.getPointerId(0);
                    mTouchLastY = _ev.getY();
                    mTouchLastX = _ev.getX();
                    mIsUnableToDrag = !mTouchable;
                    mIsBeingDragged = false;
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(_ev);

                    // A new touch stops the fling in place and forgets the current item, so the
                    // next drag step picks an item afresh.
                    mScroller.forceFinished(true);
                    mStackItem = null;

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Overscroll end is reported before the fling starts. A drag cancelled through
                    // requestCancelDrag arrives here as not dragging and gets neither.
                    if (mIsBeingDragged) {
                        mStackAlgorithm.notifyStackOverscrollEnd();
                        performFling(_ev);
                    }
                    // A gesture this handler never gave up on counts as handled, even without a
                    // drag.
                    final boolean handled = !mIsUnableToDrag;
                    mIsUnableToDrag = false;
                    mIsBeingDragged = false;
                    mActivePointerId = INVALID_POINTER;
                    mStackItemPointerId = INVALID_POINTER;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    return handled;
                }

                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
                    final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                    final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(_ev);
                    }

                    final float dx = x - mTouchLastX;
                    final float dy = y - mTouchLastY;
                    final float ady = Math.abs(dy);

                    if (!mIsBeingDragged) {
                    /*
                     * Are we dragging enough (is it in slop bounds) yet?
                     */
                        if (ady > mTouchSlop && Math.abs(dx) < Math.abs(dy) / 2.f) {
                            if (mStackAlgorithm.items.isEmpty() || !mStackAlgorithm.isScrollable()) {
                                mIsUnableToDrag = true; // mark unable, so we get out on the next events
                                return false;
                            }
                            final boolean movingUp = dy < 0;

                            final int indexUp = mStackAlgorithm.findNearestItemByPoint(y);
                            final StackItem itemUp = mStackAlgorithm.items.get(indexUp);

                            // Same refusal rule as in onInterceptTouchEvent, applied when the
                            // event reaches onTouchEvent without an intercepted drag.
                            if (movingUp ? itemUp.pos.getPosition() == itemUp.limitTop : itemUp.pos
                                    .getPosition() == itemUp
                                    .limitBottom) {
                                mIsUnableToDrag = true;
                                return false;
                            }

                            mIsBeingDragged = true;

                            mView.getParent().requestDisallowInterceptTouchEvent(true);

                        } else if (Math.abs(dx) > mTouchSlop) {
                            mIsUnableToDrag = true; // mark unable, so we get out on the next events
                            return false;
                        }
                    }
                    if (mIsBeingDragged) {
                        onBeingDragged(_ev);
                    }
                    break;
                }

                // A new finger becomes the active pointer. Because the pointer id changed, the
                // next drag step re-anchors the current item under it.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    final int index = _ev.getActionIndex();
                    final int id = _ev.getPointerId(index);
                    mActivePointerId = id;
                    final float x = ViewUtils.getPointerX(_ev, index);
                    final float y = ViewUtils.getPointerY(_ev, index);
                    onTouchChangeLastY(x, y, mTouchLastY);
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    onSecondaryPointerUp(_ev);
                    break;
                }
            }

            return !mIsUnableToDrag;
        }

        /**
         * Moves the current item to its offset plus the finger's displacement. If the current item
         * is detached, hidden or was picked by another pointer, the item nearest the finger
         * becomes current first and only moves from the next step. When setPosition returns false,
         * the delta is reported as overscroll and the drag passes to the next visible item between
         * the current item and the nearest one: with current 2, nearest 5, item 3 hidden and item
         * 4 visible, item 4 becomes current.
         */
        private void onBeingDragged(@NonNull final MotionEvent _ev) {
            final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
            final float y = ViewUtils.getPointerY(_ev, pointerIndex);

            final int range = mStackAlgorithm.findNearestItemByPoint(y);
            if (range != -1) {
                Check.getInstance().isTrue(mStackAlgorithm.items.get(range).isVisible());
            } else {
                return;
            }

            if (mStackItem != null && mStackItem.attachedToAlgorithm && mStackItem.isVisible() &&
                    mStackItemPointerId == mActivePointerId) {
                final int oldY = mStackItemPosition;
                final int newY = Math.round(y - mPointY + mStackItemOffset);

                // Equal positions skip setPosition, so a still finger reports no overscroll.
                if (mStackItemPosition != newY) {
                    final boolean limited = mStackItem.setPosition(mStackItemPosition = newY);

                    if (!limited) {
                        mStackAlgorithm.notifyStackOverscroll(newY - oldY);
                        // hand the drag over to the next visible item towards the touched one
                        int si = mStackItemIndex;
                        // The scan runs upward through larger indexes when the nearest index is
                        // larger, downward when it is smaller. An equal index keeps si, so the
                        // same item is re-anchored at the current finger y.
                        if (range > mStackItemIndex) {
                            for (++si; si <= range; si++) {
                                if (mStackAlgorithm.items.get(si).isVisible()) break;
                            }
                        } else if (range < mStackItemIndex) {
                            for (si = Math.min(mStackAlgorithm.items.size() - 1, si - 1); si >= range; si--) {
                                if (mStackAlgorithm.items.get(si).isVisible()) break;
                            }
                        }
                        setCurrentStackItem(y, si);
                    }
                }
            } else {
                setCurrentStackItem(y, range);
            }
        }

        /**
         * When the active pointer lifts, pointer index 1 becomes active if index 0 lifted,
         * otherwise index 0. The anchor is shifted using the lifting pointer's coordinates, and
         * the item pointer id is cleared to force re-anchoring. The velocity tracker restarts, so
         * a later fling measures only the new pointer.
         */
        private void onSecondaryPointerUp(@NonNull final MotionEvent _ev) {
            final int pointerIndex = _ev.getActionIndex();
            final int pointerId = _ev.getPointerId(pointerIndex);
            if (pointerId == mActivePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                onTouchChangeLastY(x, y, mTouchLastY);
                mActivePointerId = _ev.getPointerId(newPointerIndex);
                mStackItemPointerId = INVALID_POINTER;
                if (mVelocityTracker != null) {
                    mVelocityTracker.clear();
                }
            }
        }

        /**
         * Shifts the anchor by the same amount as the tracked y moves. Example: mPointY 200, old y
         * 200 and new y 260 leave mPointY at 260, so a finger still at 260 has displacement 0.
         */
        private void onTouchChangeLastY(final float _x, final float _y, final float _oldY) {
            mPointY += _y - _oldY;
            mTouchLastX = _x;
            mTouchLastY = _y;
        }

        @Override
        public boolean isAborted() {
            return mIsUnableToDrag || !mTouchable;
        }

        /**
         * Read by smoothlyScrollToBottomLimit to cancel a drag before animating.
         */
        public boolean isDragging() {
            return mIsBeingDragged;
        }

        /**
         * Marks the drag unable, so later moves are ignored until the next gesture. The release
         * then sees no drag, so no overscroll end is sent and no fling starts.
         */
        private void requestCancelDrag() {
            if (mIsBeingDragged) {
                mIsBeingDragged = false;
                mIsUnableToDrag = true;
            }
        }

        /**
         * Flings only when the vertical speed reaches the minimum fling velocity; a slower release
         * leaves the item where the drag put it. The fling starts at the release point with no
         * vertical bounds, and onDraw applies it. A non-animatable view ends the fling at once.
         */
        private void performFling(@NonNull final MotionEvent _ev) {
            if (mVelocityTracker == null) {
                return;
            }
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            // Velocities are read for the active pointer, in pixels per second.
            final float vx = mVelocityTracker.getXVelocity(mActivePointerId);
            final float vy = mVelocityTracker.getYVelocity(mActivePointerId);

            if (!(Math.abs(vy) < mMinFlingVelocity)) {
                final int pointerIndex = _ev.findPointerIndex(mActivePointerId);
                final float x = ViewUtils.getPointerX(_ev, pointerIndex);
                final float y = ViewUtils.getPointerY(_ev, pointerIndex);
                mScroller.forceFinished(true);
                mScroller.fling(Math.round(x), Math.round(y), Math.round(vx),
                        Math.round(vy), 0, mView.getWidth(), Integer.MIN_VALUE, Integer.MAX_VALUE);
                if (ViewUtils.isNotAnimatable(mView)) {
                    mScroller.forceFinished(true);
                } else {
                    ViewCompat.postInvalidateOnAnimation(mView);
                }
            }
        }

        /**
         * Makes an item current and sets the offset so that offset plus the finger's displacement
         * equals the item's present position. Example: item at 300, mPointY 500, finger at 460: dy
         * is -40 and the offset 340, so moving to 450 then asks for 340 - 50 = 290.
         */
        private void setCurrentStackItem(final float _newY, final int _index) {
            final int dy = Math.round(_newY - mPointY);
            mStackItem = mStackAlgorithm.items.get(_index);
            mStackItemIndex = _index;
            mStackItemPosition = mStackItem.pos.getFloatingPosition();
            mStackItemOffset = mStackItemPosition - dy;
            mStackItemPointerId = mActivePointerId;
            mStackAlgorithm.normalizeGhosts();
        }

        /**
         * Takes effect at the next DOWN, while isAborted reflects it at once.
         */
        public void setTouchable(final boolean _touchable) {
            mTouchable = _touchable;
        }
    }

    /**
     * Listener for stack height and overscroll changes.
     */
    public interface Callback {
        /**
         * Notify view on algorithm height change
         *
         * @param _algorithm Algorithm
         * @param _height    Height
         */
        void onTotalHeightChanged(@NonNull StackAlgorithm _algorithm, int _height);

        /**
         * Notify view on every overscroll change
         *
         * @param _algorithm Algorithm
         * @param _offset    Offset
         */
        void onOverscroll(@NonNull StackAlgorithm _algorithm, int _offset);

        /**
         * Notify view on overscroll end
         *
         * @param _algorithm Algorithm
         */
        void onOverscrollEnd(@NonNull StackAlgorithm _algorithm);
    }

}
