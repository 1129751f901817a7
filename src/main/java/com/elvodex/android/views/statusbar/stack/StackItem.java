/*
 * Ties one child view to a StackAlgorithm and links it to its neighbours, above and below, in a
 * chain. set stores a requested position as the ghost and a copy clamped between limitTop and
 * limitBottom as the real position. The Position's floating value, which UpdateThread eases toward
 * the real one, becomes the view's translationY. setPosition moves one item, then the reposition
 * methods walk the chain both ways, pushing overlapping neighbours by a share of the drag set by
 * PHYSICAL_COEFF, pulling apart neighbours back together and passing over hidden items. While
 * heightLive is true, layout changes report the view's height to the algorithm.
 */
package com.elvodex.android.views.statusbar.stack;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.MathUtils;
import com.lantaro.core.utils.tests.Check;
import com.lantaro.core.utils.views.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StackItem implements ISubscriptable<StackItem.Callback>,
        Position.Callback,
        View.OnAttachStateChangeListener {

    /**
     * Share of an item's accumulated ghost movement passed on to an overlapping neighbour, e.g. a
     * 50 px drag moves it (int)(50 * 0.4) = 20 px.
     */
    private static final float PHYSICAL_COEFF = .4f;

    /**
     * Modes for performAnimation: NONE does nothing, BOTTOM animates toward limitBottom and TOP
     * toward limitTop.
     */
    static final int POS_ANIM_LIMIT_BOTTOM = 1;
    static final int POS_ANIM_LIMIT_TOP = 2;
    static final int POS_ANIM_NONE = 0;

    /**
     * Neighbour toward the top of the stack, or null at that end of the chain.
     */
    @Nullable
    StackItem above;
    @Nullable
    Animator animator;
    @Nullable
    StackItem below;
    boolean attachedToAlgorithm;
    int height;
    /**
     * set clamps the real position to limitTop at least and limitBottom at most; when limitTop is
     * larger, limitBottom wins.
     */
    int limitBottom;
    int limitTop;
    int posAnim;
    /**
     * Start value that performAnimation interpolates from.
     */
    int posAnimFrom;
    private boolean mDismissible;
    private StackItemHelper mHelper;
    final Position pos;

    /**
     * Spreads this item's move to the whole chain, the upward pass first.
     */
    static void reposition(@NonNull StackItem item) {
        repositionAbove(item);
        repositionBelow(item);
    }

    static void repositionAbove(@NonNull StackItem item) {
        repositionAbove(item, item.above);
    }

    /**
     * Places the visible neighbour i above item. y is where item's top may start, i's ghost plus
     * its height and the divider offset, e.g. 100 + 72 + 8 = 180; an item ghost of 150 gives delta
     * -30, an overlap, so i is pushed up by 40% of item's ghost drag but never so far that i's
     * bottom passes item's bottom minus the overlap offset. Hidden items are skipped, and i then
     * repositions its own upper neighbour.
     */
    static void repositionAbove(@NonNull StackItem item, @Nullable StackItem i) {
        boolean cleanUpDeltas = false;
        if (i == null) {
            cleanUpDeltas = true;
        } else {
            // Both the neighbour and the item must be visible for the spacing rules to apply; the
            // other branches collapse hidden items onto the item's ghost.
            if (i.isVisible()) {
                if (item.isVisible()) {
                    int h = Math.max(i.height + i.offsetDividers(), 0);
                    int y = i.pos.getPositionGhost() + h;
                    int delta = item.pos.getPositionGhost() - y;
                    if (delta < 0) {
                        int dy = item.pos.ghostDeltaAbove;
                        int dyf = (int) (dy * PHYSICAL_COEFF);

                        cleanUpDeltas |= dyf != 0;

                        boolean changed = i.set(Math.min(i.pos.getPositionGhost() + dyf,
                                item.pos.getPositionGhost() + item.height - i.height - i.offsetOverlapping()));

                        int iPos = i.pos.getPosition();
                        // If i is pinned at a limit, the partial push is undone and the full drag
                        // dy is applied to its ghost instead, so the pinned item passes the whole
                        // movement up the chain.
                        if (iPos == i.limitTop || iPos == i.limitBottom) {
                            // reverse scroll
                            i.set(i.pos.getPositionGhost() - dyf);
                            i.set(i.pos.getPositionGhost() + dy);
                            cleanUpDeltas = true;
                            repositionAbove(i);
                        } else {
                            if (changed) {
                                repositionAbove(i);
                            }
                        }

                    } else {
                        // clamp
                        cleanUpDeltas = true;
                        // A delta of 0 or more is a gap, so i is pulled to sit exactly h above
                        // item, e.g. an item ghost of 200 and h of 80 put i at 120.
                        i.set(item.pos.getPositionGhost() - h);
                        repositionAbove(i);
                    }
                } else {
                    i.set(item.pos.getPositionGhost());
                    // hide fast
                    repositionAbove(i);
                }
            } else {
                // A hidden neighbour is moved onto the item's ghost and passed over, and the pass
                // goes on with the next one up.
                i.set(item.pos.getPositionGhost());
                repositionAbove(item, i.above);
            }
        }
        // Once the drag has been passed on or the chain has ended, the accumulated delta is
        // cleared so it isn't applied twice.
        if (cleanUpDeltas) {
            item.pos.ghostDeltaAbove = 0;
        }
    }

    static void repositionBelow(@NonNull StackItem item) {
        repositionBelow(item, item.below);
    }

    /**
     * Mirror of repositionAbove for the neighbour below. Here h uses the item's own height, and a
     * push keeps i's ghost at item's ghost + item.height - i.height + the overlap offset or more,
     * while a gap puts i exactly at y, directly under item.
     */
    static void repositionBelow(@NonNull StackItem item, @Nullable StackItem i) {
        boolean cleanUpDeltas = false;
        if (i == null) {
            cleanUpDeltas = true;
        } else {
            if (i.isVisible()) {
                if (item.isVisible()) {
                    int h = Math.max(item.height + item.offsetDividers(), 0);
                    int y = item.pos.getPositionGhost() + h;
                    int delta = i.pos.getPositionGhost() - y;
                    if (delta < 0) {
                        int dy = item.pos.ghostDeltaBelow;
                        int dyf = (int) (dy * PHYSICAL_COEFF);

                        cleanUpDeltas |= dyf != 0;

                        boolean changed = i.set(Math.max(i.pos.getPositionGhost() + dyf,
                                item.pos.getPositionGhost() + item.height - i.height + i.offsetOverlapping()));

                        int iPos = i.pos.getPosition();
                        if (iPos == i.limitTop || iPos == i.limitBottom) {
                            // reverse scroll
                            i.set(i.pos.getPositionGhost() - dyf);
                            i.set(i.pos.getPositionGhost() + dy);
                            cleanUpDeltas = true;
                            repositionBelow(i);
                        } else {
                            if (changed) {
                                repositionBelow(i);
                            }
                        }

                    } else {
                        // clamp
                        cleanUpDeltas = true;
                        i.set(y);
                        repositionBelow(i);
                    }
                } else {
                    i.set(item.pos.getPositionGhost());
                    // hide fast
                    repositionBelow(i);
                }
            } else {
                i.set(item.pos.getPositionGhost());
                repositionBelow(item, i.below);
            }
        }
        if (cleanUpDeltas) {
            item.pos.ghostDeltaBelow = 0;
        }
    }

    /**
     * Callbacks told when the item is dismissed.
     */
    @NonNull
    private final List<Callback> mCallbacks;

    @NonNull
    private final View.OnLayoutChangeListener mLayoutChangeListener =
        new View.OnLayoutChangeListener() {

            // Last height sent to the algorithm; starting at 0, a view of height 0 is never
            // reported.
            private int heightTemp;

            @Override
            public void onLayoutChange(@NonNull View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int h = v.getHeight();
                if (heightTemp != h) {
                    // While heightLive is false, height changes are ignored and heightTemp isn't
                    // updated, so the next live layout reports them.
                    if (heightLive) {
                        heightTemp = h;
                        mStackAlgorithm.setItemHeight(StackItem.this, heightTemp);
                    }
                }
            }
        };
    @NonNull
    private final StackAlgorithm mStackAlgorithm;
    private boolean mVisible;
    @NonNull
    private final View mView;
    boolean heightLive;

    public StackItem(@NonNull StackAlgorithm stackAlgorithm, @NonNull View view) {
        super();
        mVisible = true;

        posAnim = POS_ANIM_NONE;
        heightLive = true;

        mStackAlgorithm = stackAlgorithm;
        mCallbacks = new ArrayList<Callback>(2);

        mView = view;

        pos = new Position();
        // The item listens to its own Position so floating changes move the view.
        pos.registerListener(this);
    }

    /**
     * Attach events fire only for later attaches, so an already attached view is handled here
     * straight away.
     */
    public void start() {
        mView.addOnAttachStateChangeListener(this);
        if (ViewCompat.isAttachedToWindow(mView)) {
            onViewAttachedToWindow(mView);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        Timber.d("Attaching the stack item [" + this + "] with view=" + mView);
        Check.getInstance().isTrue(v == mView);

        v.addOnLayoutChangeListener(mLayoutChangeListener);
        // Called at once with zero old bounds so the current height is reported without waiting
        // for the next layout pass.
        mLayoutChangeListener.onLayoutChange(v,
                v.getLeft(), v.getTop(), v.getRight(), v.getBottom(),
                0, 0, 0, 0);
    }

    @Override
    public void onFloatingPositionChanged() {
        int position = pos.getFloatingPosition();
        // The translation is relative to the view's laid-out top, so layout and stack position add
        // up.
        mView.setTranslationY(position);
    }

    public void onOverlap(boolean overlapping) {
        // do nothing
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Timber.d("Detaching the stack item [" + this + "] with view=" + v);
        Check.getInstance().isTrue(v == mView);

        // The attach listener stays until stop, so a later reattach adds the layout listener
        // again.
        v.removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    public void stop() {
        mView.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    /**
     * The flag is what the reposition methods and heightOptical read; the view's own visibility
     * isn't consulted.
     */
    void setVisible(boolean visible) {
        ViewUtils.setVisible(mView, visible);
        mVisible = visible;
    }

    boolean isVisible() {
        return mVisible;
    }

    public void setDismissible(boolean dismissible) {
        mDismissible = dismissible;
    }

    public boolean isDismissible() {
        return mDismissible;
    }

    /**
     * Reapplies the ghost so the real position is clamped again, e.g. after the limits change.
     */
    public void refresh() {
        set(pos.getPositionGhost());
    }

    public void reset() {
        // Sets the real and drawn positions to the larger limit; the ghost and its deltas are left
        // as they are.
        pos.setPosition(Math.max(limitBottom, limitTop));
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns true when the clamped position moved, after repositioning both ways. An item pinned
     * at a limit still pushes neighbours: limitBottom 500, at 500, setPosition(520) leaves it at
     * 500 but adds 20 to both ghost deltas, so both passes run.
     */
    public boolean setPosition(int position) {
        if (set(position)) {
            reposition(this);
            return true;
        }
        if (pos.ghostDeltaAbove != 0) {
            repositionAbove(this);
        }
        if (pos.ghostDeltaBelow != 0) {
            repositionBelow(this);
        }
        return false;
    }

    public int getHeight() {
        return height;
    }

    @NonNull
    public View getView() {
        return mView;
    }

    @NonNull
    public StackItemHelper getHelper() {
        // Created on first use and bound to this item's algorithm before it is returned.
        if (mHelper == null) {
            mHelper = new StackItemHelper(this);
            mHelper.setAlgorithm(mStackAlgorithm);
        }
        return mHelper;
    }

    /**
     * Ghost gets the raw value and the real position the clamped one, e.g. limits 0 and 500 with
     * -30 give ghost -30 and position 0. Neighbours aren't moved here; the result says whether the
     * real position changed.
     */
    boolean set(int position) {
        pos.setPositionGhost(position);
        pos.setPosition(Math.min(Math.max(position, limitTop), limitBottom));
        return pos.getPositionDelta() != 0;
    }

    /**
     * Uses the value MathUtils.transition gives for posAnimFrom, the target limit and progress,
     * rounded, and applies it through set only, so neighbours aren't repositioned.
     */
    void performAnimation(float progress) {
        int position;
        switch (posAnim) {
            case POS_ANIM_LIMIT_TOP:
                position = limitTop;
                break;
            case POS_ANIM_LIMIT_BOTTOM:
                position = limitBottom;
                break;
            default:
                return;
        }
        set(Math.round(MathUtils.transition(posAnimFrom, position, progress)));
    }

    /**
     * A hidden item takes no space.
     */
    int heightOptical() {
        return mVisible ? height : 0;
    }

    private int offsetDividers() {
        return mStackAlgorithm.getItemsOffsetDividers();
    }

    private int offsetOverlapping() {
        return mStackAlgorithm.getItemsOffsetOverlapping();
    }

    /**
     * Tells each registered callback that this item was dismissed.
     */
    void notifyItemDismissed() {
        for (Callback callback : mCallbacks) {
            callback.onDismissed(this);

        }
    }

    public interface Callback {
        void onDismissed(@NonNull StackItem item);
    }
}
