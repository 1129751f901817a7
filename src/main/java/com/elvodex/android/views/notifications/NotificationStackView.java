/*
 * Shows the current notification list as a vertical stack of cards, backed by a StackAlgorithm
 * whose items wrap the child views. Three fixed children (media controls, a heap for notifications
 * that have no card, and a dismiss-all button) stay in the stack, and notification cards are
 * inserted among them. Presenter events and full rebuilds keep cards matched to notifications by
 * id, and rebuildNotificationsHeap then puts every notification without a live card into the heap.
 * Collapsed, the stack is capped at a configured card count and skips heap-bound notifications;
 * expanded, it has no cap. Listener registration and rebuilding are started on window attach and
 * stopped on detach through the eventor.
 */
package com.elvodex.android.views.notifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lantaro.core.utils.power.PowerUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.media.MediaController2;
import com.elvodex.android.media.MediaControlsHelper;
import com.elvodex.android.notifications.NotificationList;
import com.elvodex.android.notifications.NotificationPresenter;
import com.elvodex.android.notifications.NotificationSpreader;
import com.elvodex.android.notifications.NotificationSpreader.Destiny;
import com.elvodex.android.notifications.NotificationUtils;
import com.elvodex.android.notifications.OpenNotification;
import com.elvodex.android.utils.views.ViewEventor;
import com.elvodex.android.utils.views.ViewEventorSimple;
import com.elvodex.android.utils.views.ViewExpander;
import com.elvodex.android.views.statusbar.ShadePanel;
import com.elvodex.android.views.statusbar.stack.StackAlgorithm;
import com.elvodex.android.views.statusbar.stack.StackItem;
import com.elvodex.android.views.statusbar.stack.StackLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Acts as the presenter listener for list changes, the shade panel callback for expand state, and
 * the StackItem callback for swipe dismissals of the cards it adds.
 */
public class NotificationStackView
        extends StackLayout
        implements NotificationPresenter.OnNotificationListChangedListener,
        ShadePanel.Callback, StackItem.Callback {

    /**
     * Guards init, which both constructors call.
     */
    private boolean mInitialized;

    /**
     * Whether the shade is expanded; it selects between the capped collapsed stack and the full
     * expanded one, and sets the swipe-to-dismiss direction.
     */
    private boolean mExpanded;

    private ViewEventor mEventor;

    /**
     * Card cap in collapsed mode, read from resources; media controls count as one card while
     * shown.
     */
    private int mNotificationMaxCount;

    private MediaControlsHelper mMediaControlsHelper;

    /**
     * The card that last expanded itself; it is collapsed when another card does the same, and
     * cleared on a shade state change or when the view leaves the children.
     */
    @Nullable
    private NotificationView mPreviousSelfExpandedView;

    /**
     * Views still animating out: they remain children but are excluded from lookups, counts and
     * rebuilds until performRemoveNotificationView drops them or their animation is canceled.
     */
    @NonNull
    private final Set<View> mDyingViews = new HashSet<>();

    private View mDismissAllView;

     /**
      * Holds the notifications that have no card; it is cleared and refilled by
      * rebuildNotificationsHeap.
      */
     private NotificationHeap mHeapView;

    /**
     * Last visibility applied to the heap item, so show or hide is called only when it flips; it
     * starts true because the heap item is added without being hidden.
     */
    private boolean mHeapViewVisible;

    private NotificationMediaView mMediaView;

    /**
     * The stack items for the three fixed children are created in onFinishInflate, so the
     * refreshing callback and the dismiss-all refresh depend on inflation having happened.
     */
    private StackItem mMediaItem;

     private StackItem mHeapItem;

    private StackItem mDismissAllItem;

    public NotificationStackView(Context context) {
        super(context);
        init();
    }

    public NotificationStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (!mInitialized) {
            mInitialized = true;
            // The media controller is created here so that onFinishInflate can hand it to the
            // media view.
            MediaController2 mc = MediaController2.newInstance(getContext());
            mMediaControlsHelper = new MediaControlsHelper(mc);
            mNotificationMaxCount = getResources().getInteger(R.integer.corgi_status_bar_notification_count);
            // onStartRefreshing starts the three fixed items, subscribes to presenter and media
            // changes, pushes the current media state at once, then rebuilds cards before the
            // heap, because the heap takes whatever has no card. onStopRefreshing undoes these
            // steps in reverse order.
            mEventor = new ViewEventorSimple(this, new ViewEventor.Callback() {
                @Override
                public void onStartRefreshing() {
                    mMediaItem.start();
                    mHeapItem.start();
                    mDismissAllItem.start();
                    Timber.d("Start refreshing a notification stack view.");
                    NotificationPresenter.getInstance().registerListener(NotificationStackView.this);
                    mMediaControlsHelper.registerListener(mMediaControlsCallback);
                    mMediaControlsHelper.start();
                    mMediaControlsCallback.onStateChanged(mMediaControlsHelper.isShown());
                    rebuildNotifications(isAnimatable());
                    rebuildNotificationsHeap();
                }

                @Override
                public void onStopRefreshing() {
                    Timber.d("Stop refreshing a notification stack view.");
                    mMediaControlsHelper.stop();
                    mMediaControlsHelper.unregisterListener(mMediaControlsCallback);
                    NotificationPresenter.getInstance().unregisterListener(NotificationStackView.this);
                    mMediaItem.stop();
                    mHeapItem.stop();
                    mDismissAllItem.stop();
                }
            });
            // start from the opposite value so that setExpanded(false) applies the collapsed state
            mExpanded = true;
            // mDismissAllView is still null here, so the dismiss-all refresh is skipped;
            // onFinishInflate applies it later.
            setExpanded(false);
            // Drops the self-expanded reference when that card is removed, so
            // collapseNotifications never collapses a view that has left the stack.
            setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) { }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    if (parent == NotificationStackView.this) {
                        if (child == mPreviousSelfExpandedView) {
                            mPreviousSelfExpandedView = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes cloak to reset on every NotificationViewPlus child, including cards still animating
     * out.
     */
    public void reset(boolean cloak) {
        final int length = getChildCount();
        for (int i = 0; i < length; ++i) {
            final View v = getChildAt(i);
            if (v instanceof NotificationViewPlus) {
                final NotificationViewPlus nv = (NotificationViewPlus) v;
                nv.reset(cloak);
            }
        }
    }

    /**
     * Keeps a single self-expanded card: the previous one is collapsed with animation before nsv
     * replaces it, and passing null only collapses the previous one.
     */
    public void onNotificationViewSelfExpanded(@Nullable NotificationView nsv) {
        if (mPreviousSelfExpandedView != null) {
            mPreviousSelfExpandedView.collapse(true);
        }
        mPreviousSelfExpandedView = nsv;
    }

    /**
     * Acts only when the state changes: the swipe direction becomes ANY when expanded and STE when
     * collapsed, everything is rebuilt if refreshing, and each live card is reset, unchained to
     * match and expanded or collapsed with animation.
     */
    public void setExpanded(boolean expanded) {
        Timber.d("Setting expanded=" + expanded);
        if (mExpanded != expanded) {
            mExpanded = expanded;
            mPreviousSelfExpandedView = null;
            getAlgorithm().setSwipeToDismissDirection(expanded ?
                    StackAlgorithm.Direction.ANY : StackAlgorithm.Direction.STE);
            // Rebuilding first lets the collapsed cap and heap filter take effect, or be lifted,
            // before the remaining cards are expanded or collapsed.
            if (mEventor.isRefreshable()) {
                rebuildAll(true);
            }
            final int length = getChildCount();
            for (int i = 0; i < length; ++i) {
                final View v = getChildAt(i);
                // Cards that are already animating out are skipped.
                if (v instanceof NotificationViewPlus && !mDyingViews.contains(v)) {
                    final NotificationViewPlus nv = (NotificationViewPlus) v;
                    nv.removeToggleAndCollapseCallbacks();
                    nv.setTapping(false);
                    nv.setUnchained(expanded);
                    if (expanded) {
                        nv.expand(true);
                    } else {
                        nv.collapse(true);
                    }
                }
            }
            if (mMediaView != null) {
                mMediaView.setTapping(false);
                mMediaView.setUnchained(expanded);
            }
            // Null until onFinishInflate, which also creates the dismiss-all item that the refresh
            // uses.
            if (mDismissAllView != null) {
                refreshDismissAllVisibility();
            }
        }
    }

    /**
     * The button is shown only when expanded with at least one live card; for example, collapsed
     * with 5 cards or expanded with 0 cards hides it.
     */
    private void refreshDismissAllVisibility() {
        if (mExpanded && getNotifyCount() > 0) {
            mDismissAllItem.getHelper().show(true);
        } else {
            mDismissAllItem.getHelper().hide(true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Finds the three fixed children; notification cards are later inserted at child index 2.
        mMediaView = (NotificationMediaView) findViewById(R.id.notification_media);
        mMediaView.setMediaController(mMediaControlsHelper.getMediaController());
        mHeapView = (NotificationHeap) findViewById(R.id.notification_heap);

        mDismissAllView = findViewById(R.id.dismiss_all);
        mDismissAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses every notification, then collapses the status bar with animation.
                NotificationUtils.dismissAllNotifications();
                StatusBarManager.getInstance().collapse(true);
            }
        });

        initBasicItems();

        // Applies the initial collapsed state to the dismiss-all item, which setExpanded skipped
        // during init.
        refreshDismissAllVisibility();
    }

    /**
     * Adds the media, heap and dismiss-all items in that order at the end of the algorithm; cards
     * are later inserted before the last two. Media starts hidden until the media callback shows
     * it, and the heap starts shown to match mHeapViewVisible.
     */
    private void initBasicItems() {
        mMediaItem = new StackItem(getAlgorithm(), mMediaView);
        mMediaItem.setHeight(ViewUtils.measureHeight(mMediaView));
        mMediaItem.getHelper().hide(false);
        getAlgorithm().addItem(mMediaItem, getAlgorithm().getSize());

        mHeapViewVisible = true;
        mHeapItem = new StackItem(getAlgorithm(), mHeapView);
        mHeapItem.setHeight(ViewUtils.measureHeight(mHeapView));
        getAlgorithm().addItem(mHeapItem, getAlgorithm().getSize());

        mDismissAllItem = new StackItem(getAlgorithm(), mDismissAllView) {
            // Last overlap state applied; it starts false, so a first call reporting no overlap
            // changes nothing.
            private boolean mOverlapping;

            // Hides the dismiss-all view while other items overlap it and shows it again when they
            // stop. With animation it fades, and it becomes GONE only when the fade-out ends.
            @Override
            public void onOverlap(boolean overlapping) {
                super.onOverlap(overlapping);
                if (mOverlapping != overlapping) {
                    mOverlapping = overlapping;
                    Timber.d("Dismiss-all button is overlapped=" + overlapping);
                    // simple trick to select the opposed value
                    boolean shown = !overlapping;
                    // Stops any fade in progress before starting the opposite one.
                    mDismissAllView.animate().cancel();
                    if (ViewUtils.isAnimatable(mDismissAllView)) {
                        if (shown) {
                            mDismissAllView.setVisibility(View.VISIBLE);
                            // Clearing the listener keeps a fade-out listener left on this
                            // animator from setting GONE when the fade-in ends.
                            mDismissAllView.animate()
                                    .alpha(1.f)
                                    .setListener(null);
                        } else {
                            mDismissAllView.animate()
                                    .alpha(0.f)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            mDismissAllView.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else {
                        // Without animation, alpha and visibility are set straight to the end
                        // state.
                        float alpha; int visibility;
                        if (shown) {
                            alpha = 1.f;
                            visibility = VISIBLE;
                        } else {
                            alpha = 0.f;
                            visibility = GONE;
                        }
                        mDismissAllView.setAlpha(alpha);
                        mDismissAllView.setVisibility(visibility);
                    }
                }
            }
        };
        mDismissAllItem.setHeight(ViewUtils.measureHeight(mDismissAllView));
        getAlgorithm().addItem(mDismissAllItem, getAlgorithm().getSize());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mEventor.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mEventor.stop();
        super.onDetachedFromWindow();
    }

    /**
     * Returns the live card whose notification has the same ids as n, or null when n is null or
     * nothing matches. Cards still animating out are never returned, so an event for their
     * notification does not reuse them.
     */
    @Nullable
    private NotificationView find(@Nullable OpenNotification n) {
        if (n == null) {
            return null;
        }
        final int length = getChildCount();
        for (int i = 0; i < length; ++i) {
            final View v = getChildAt(i);
            if (v instanceof NotificationView) {
                final NotificationView nsv = (NotificationView) v;
                if (!mDyingViews.contains(nsv)) {
                    if (NotificationUtils.hasIdenticalIds(nsv.getNotification(), n)) {
                        return nsv;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles one presenter event. Only REMOVED and CHANGED look up the existing card, and the
     * destiny decides whether a posted notification may get a card while collapsed; a null
     * notification counts as NONE.
     */
    @Override
    public void onNotificationListChanged(@NonNull NotificationPresenter np,
            OpenNotification n, int event, boolean isLastEventInSequence) {
        NotificationView viewPrev = null;
        if (event == NotificationPresenter.EVENT_REMOVED
                || event == NotificationPresenter.EVENT_CHANGED) {
            viewPrev = find(n);
        }

        final Destiny destiny = n != null ? NotificationSpreader.determineDestiny(n)
                : Destiny.NONE;
        switch (event) {
            case NotificationPresenter.EVENT_BATH:
                Timber.d("[Event] Rebuilding notifications...");
                rebuildNotifications(isAnimatable());
                break;
            case NotificationPresenter.EVENT_CHANGED:
                if (viewPrev != null) {
                    Timber.d("[Event] Updating notification view...");
                    // Ensure no sliding up or down
                    final StackItem item = getAlgorithm().findItemByView(viewPrev);
                    if (item != null) {
                        getAlgorithm().ensureItemStays(item);
                    }
                    updateNotificationView(viewPrev, n);
                    break;
                }
                // no view to update: falls through to create one
            case NotificationPresenter.EVENT_POSTED: {
                // This reads as expanded, or a destiny other than HEAP and NONE.
                // createNotificationView still enforces the collapsed cap, and a notification left
                // without a card goes into the heap at the rebuild after the sequence ends.
                if (mExpanded || destiny != Destiny.HEAP && destiny != Destiny.NONE) {
                    Timber.d("[Event] Adding new notification view...");
                    assert n != null;
                    createNotificationView(n);
                }
                break;
            }
            case NotificationPresenter.EVENT_REMOVED: {
                if (viewPrev != null) {
                    Timber.d("[Event] Removing notification view...");
                    removeNotificationView(viewPrev, true);
                }
                // A removed card frees a slot, so one heap notification is promoted into the
                // stack; n is passed so the removed notification is not brought straight back.
                addUnstableNotification(n);
                break;
            }
        }

        // Heap and dismiss-all are reconciled once per event sequence, after all card changes.
        if (isLastEventInSequence) {
            rebuildNotificationsHeap();
            refreshDismissAllVisibility();
        }
    }

    /**
     * Promotes at most one heap notification to a card: the first unstable one whose ids differ
     * from ignored is taken out of the heap and handed to createNotificationView, which still
     * applies the collapsed cap.
     */
    private void addUnstableNotification(@Nullable final OpenNotification ignored) {
        final NotificationList notifies = mHeapView.getUnstableNotifies();
        final int length = notifies.size();
        for (int i = 0; i < length; ++i) {
            final OpenNotification n = notifies.get(i);
            if (!NotificationUtils.hasIdenticalIds(n, ignored)) {
                mHeapView.removeNotification(n);
                createNotificationView(n);
                break;
            }
        }
    }

    /**
     * Cards first, then the heap, since the heap holds whatever has no card.
     */
    private synchronized void rebuildAll(boolean animate) {
        rebuildNotifications(animate);
        rebuildNotificationsHeap();
    }

    /**
     * The idea of this rebuild is to keep the items that are currently staying in the view
     * and replace their notifications in place
     */
    private synchronized void rebuildNotifications(boolean animate) {
        Timber.d("Rebuilding");
        final long now = SystemClock.elapsedRealtime();
        final ArrayList<OpenNotification> list = NotificationPresenter.getInstance().getList();
        final int notifyCount = list.size();
        // notifyUsed marks list entries that are already shown or excluded; entries still false at
        // the end get new cards.
        final boolean[] notifyUsed = new boolean[notifyCount];
        // if the notification panel is not expanded,
        // let's filter the notifications that will get shown
        if (!mExpanded) {
            // HEAP and NONE notifications are marked used, so they never get a card while
            // collapsed.
            for (int i = 0; i < notifyCount; ++i) {
                final OpenNotification n = list.get(i);
                final Destiny destiny = NotificationSpreader.determineDestiny(n);
                switch (destiny) {
                    case HEAP:
                    case NONE:
                        notifyUsed[i] = true;
                        break;
                    default:
                        break;
                }
            }
            // Trims surplus cards down to the cap: a cap of 3 with 4 cards plus visible media
            // gives meh = 2, so the first two live cards in child order are removed.
            int childCount = getChildCount();
            int meh = getCardsCount() - mNotificationMaxCount;
            for (int i = 0, offset = 0; i < childCount && meh > 0; ++i) {
                final View child = getChildAt(i + offset);
                if (!mDyingViews.contains(child) && child instanceof NotificationView) {
                    Timber.d("Meh removed=" + ((NotificationView) child).getNotification());
                    // An immediate removal shifts later children down by one, so offset keeps i +
                    // offset on the next unchecked child; an animated removal leaves the view in
                    // place as dying.
                    if (removeNotificationView((NotificationView) child, animate)) {
                        --offset;
                    }
                    --meh;
                }
            }
        }

        // Read again because trimming may already have removed children.
        final int childCount = getChildCount();
        final boolean[] childUsed = new boolean[childCount];
        // first: make all the "dying" view used
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (mDyingViews.contains(child)) {
                childUsed[i] = true;
            }
        }
        // second: update the notifications of a current view
        for (int i = 0; i < childCount; ++i) {
            if (!childUsed[i]) {
                final View child = getChildAt(i);
                if (child instanceof NotificationView) {
                    final NotificationView widget = (NotificationView) child;
                    final OpenNotification target = widget.getNotification();
                    for (int j = 0; j < notifyCount; ++j) {
                        if (!notifyUsed[j]) {
                            final OpenNotification n = list.get(j);
                            if (NotificationUtils.hasIdenticalIds(target, n)) {
                                notifyUsed[j] = true;
                                childUsed[i] = true;
                                // Only a different object triggers an update; the item is pinned
                                // first so the new content does not slide the stack.
                                if (target != n) {
                                    // Ensure no sliding up or down
                                    final StackItem item = getAlgorithm().findItemByView(widget);
                                    if (item != null) {
                                        getAlgorithm().ensureItemStays(item);
                                    }
                                    updateNotificationView(widget, n);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Hey! Remain active please
                    childUsed[i] = true;
                }
            }
        }
        // third: multiplex the current notifications for replacing the rest of used views
        // but also remove the current notifications if they cannot be replaced
        boolean removeAllAfter = false;
        // Unmatched cards are reused for unused notifications in list order, with j kept across
        // children. For cards A(id1) and B(id2) and list [id2, id3], step two matched B to id2, so
        // A now shows id3. Once the list runs out, every remaining unmatched card is removed.
        for (int i = 0, j = 0, offset = 0; i < childCount; ++i) {
            if (!childUsed[i]) {
                final View child = getChildAt(i + offset);
                if (!removeAllAfter) {
                    l3_not_used_replace_loop:
                    for (; j < notifyCount; ++j) {
                        if (!notifyUsed[j]) {
                            assert child != null;
                            notifyUsed[j] = true;
                            final StackItem item = getAlgorithm().findItemByView(child);
                            if (item != null) {
                                getAlgorithm().ensureItemStays(item);
                            }
                            final NotificationView nw = (NotificationView) child;
                            updateNotificationView(nw, list.get(j));
                            break l3_not_used_replace_loop;
                        }
                    }
                    // break leaves j on the entry just taken, so this fires only when the search
                    // runs off the end; otherwise the next child starts at that used entry and
                    // moves past it.
                    if (j >= notifyCount) {
                        // After that we can just remove them all!
                        removeAllAfter = true;
                    }
                }
                if (removeAllAfter) {
                    // Removal here always animates, so the card stays as a dying child and the
                    // call returns false.
                    boolean removedImmediately = removeNotificationView((NotificationView) child, true);
                    if (removedImmediately) {
                        --offset;
                    }
                }
            }
        }
        // at last: build all the notifications... phew!
        for (int i = 0; i < notifyCount; ++i) {
            if (!notifyUsed[i]) {
                createNotificationView(list.get(i));
            }
        }
        final long delta = SystemClock.elapsedRealtime() - now;
        Timber.d("Notifications view was rebuilt in %dms.", delta);
    }

    /**
     * Refills the heap with every notification that has no view in the stack.
     */
    private synchronized void rebuildNotificationsHeap() {
        boolean visible = false;
        final NotificationPresenter np = NotificationPresenter.getInstance();
        final List<OpenNotification> list = np.getList();
        final int length = getChildCount();
        Timber.d("Clear the heap view");
        // The heap is rebuilt from scratch each time rather than diffed.
        mHeapView.removeAllNotifications();
        l1:
        for (OpenNotification n : list) {
            // Notifications that NotificationSpreader reports as none never enter the heap.
            if (!NotificationSpreader.isNone(n)) {
                for (int i = 0; i < length; ++i) {
                    final View child = getChildAt(i);
                    // A dying card no longer counts as shown, so its notification can go into the
                    // heap.
                    if (!mDyingViews.contains(child) && child instanceof NotificationView) {
                        NotificationView nv = (NotificationView) child;
                        OpenNotification n2 = nv.getNotification();
                        if (NotificationUtils.hasIdenticalIds(n2, n)) {
                            continue l1;
                        }
                    }
                }
                Timber.d("Pushing " + n);
                mHeapView.pushNotification(n);
            }
        }

        if (mHeapView.getNotificationCount() > 0) {
            visible = true;
        }
        // Show or hide only on a change, and animate only once the heap view has been laid out.
        if (mHeapViewVisible != visible) {
            mHeapViewVisible = visible;
            final boolean animate = ViewUtils.isLaidOut(mHeapView);
            if (visible) {
                mHeapItem.getHelper().show(animate);
            } else {
                mHeapItem.getHelper().hide(animate);
            }
        }
    }

    @Override
    public void onDismissed(@NonNull StackItem item) {
        final NotificationView view = (NotificationView) item.getView();
        removeView(view);
        addUnstableNotification(view.getNotification());
        Timber.d("onDismissed notification[%s]", view.getNotification());
        view.getNotification().dismiss();
    }

    /**
     * Inflates a card only while collapsed cards are below the cap, so a cap of 3 with 2 cards and
     * media shown gives 3 and adds nothing; expanded mode has no cap. Expanded cards start
     * unchained and expanded without animation.
     */
    private void createNotificationView(@NonNull OpenNotification notification) {
        if (getCardsCount() < mNotificationMaxCount || mExpanded) {
            final NotificationViewPlus view = (NotificationViewPlus)
                    ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.view_notification, this, false);
            view.setNotification(notification);
            if (mExpanded) {
                view.setUnchained(true);
                view.expand(false);
            }
            addNotificationView(view);
        }
    }

     /**
      * Inserts the card as child 2 and its item at size - 2, just ahead of the heap and
      * dismiss-all items and after earlier cards. The item reports swipe dismissals to
      * onDismissed, and with the screen on the card grows from zero to its measured height with
      * duration 350.
      */
     private void addNotificationView(@NonNull NotificationViewPlus view) {
        addView(view, 2);
        final StackAlgorithm algorithm = getAlgorithm();
        final StackItem item = new StackItem(algorithm, view);
        item.setDismissible(view.getNotification().isDismissible());
        item.registerListener(this);
        item.start();
        int pos = algorithm.getSize() - 2; // before heap + dismiss-all items
        algorithm.addItem(item, pos);
        if (isAnimatable()) {
            int heightTo = ViewUtils.measureHeight(view);
            view.prepareResizeAnimator(0, heightTo, 350).start();
        }
    }

    /**
     * Swaps the notification shown by an existing card and copies its dismissible flag to the
     * card's item; the card must already have an item in the algorithm.
     */
    private void updateNotificationView(@NonNull NotificationView view, @NonNull OpenNotification notification) {
        view.setNotification(notification);
        StackItem item = getAlgorithm().findItemByView(view);
        item.setDismissible(notification.isDismissible());
    }

    /**
     * Removes a card either at once or by animation. Animated, it joins mDyingViews, shrinks to
     * zero height and fades over 5/3 of the shrink duration (300 becomes 500). Returns true only
     * if the view is no longer dying, which means it was removed immediately.
     */
    private boolean removeNotificationView(@NonNull final NotificationView view, boolean animate) {
        if (animate) {
            mDyingViews.add(view);
            final NotificationViewPlus nvp = (NotificationViewPlus) view;
            nvp.setDisappearing(true);
            final Animator animator = ObjectAnimator.ofInt(nvp, ViewExpander.RESIZE_PROPERTY, view.getHeight(), 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapterCancelable() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // A view removed some other way is already out of mDyingViews, so nothing more
                    // is done; otherwise a canceled animation restores the card and a finished one
                    // removes it.
                    if (/* still used? */ mDyingViews.contains(view)) {
                        if (isCanceled()) {
                            nvp.setDisappearing(false);
                            mDyingViews.remove(view);
                        } else {
                            performRemoveNotificationView(view);
                        }
                    }
                }
            });
            animator.start();
            nvp.animate()
                    .alpha(0.f)
                    .setDuration(animator.getDuration() * 5 / 3);
            Timber.d("Started=" + view);
        } else {
            performRemoveNotificationView(view);
        }
        return !mDyingViews.contains(view);
    }

    /**
     * Final removal: the view leaves the dying set and the children, then its stack item is
     * stopped and dropped.
     */
    private void performRemoveNotificationView(@NonNull NotificationView view) {
        mDyingViews.remove(view);
        removeView(view);
        final StackAlgorithm algorithm = getAlgorithm();
        final StackItem item = algorithm.findItemByView(view);
        if (item != null) {
            item.stop();
            algorithm.removeItem(item);
        } else {
            Timber.i("Failed to remove the item from stack algorithm.");
        }
    }

    /**
     * Live cards are all children minus dying ones minus the three fixed children; 7 children with
     * 1 dying give 3.
     */
    public int getNotifyCount() {
        return getChildCount() - mDyingViews.size() - 3/* heap + media + dismiss all */;
    }

    /**
     * Cards that count toward the collapsed cap: live cards plus one while media controls are
     * shown.
     */
    private int getCardsCount() {
        return getNotifyCount() + (mMediaControlsHelper.isShown() ? 1 : 0);
    }

    /**
     * Animations run only while the screen is on.
     */
    private boolean isAnimatable() {
        return PowerUtils.isScreenOn(getContext());
    }

    /**
     * Mirrors setExpanded, but reads the new state from the panel, stores it before comparing
     * against the local copy of the old value, and passes the caller's animate flag to the rebuild
     * and to each card.
     */
    @Override
    public void onShadePanelStateChanged(@NonNull ShadePanel sp, @NonNull ShadePanel.State state, boolean animate) {
        final boolean expanded = sp.isExpanded();
        final boolean mExpanded = this.mExpanded;
        this.mExpanded = expanded;
        if (mExpanded != expanded) {
            mPreviousSelfExpandedView = null;
            getAlgorithm().setSwipeToDismissDirection(expanded ?
                    StackAlgorithm.Direction.ANY : StackAlgorithm.Direction.STE);
            if (mEventor.isRefreshable()) {
                rebuildAll(animate);
            }
            final int length = getChildCount();
            for (int i = 0; i < length; ++i) {
                final View v = getChildAt(i);
                if (v instanceof NotificationViewPlus && !mDyingViews.contains(v)) {
                    final NotificationViewPlus nv = (NotificationViewPlus) v;
                    nv.removeToggleAndCollapseCallbacks();
                    nv.setTapping(false);
                    nv.setUnchained(expanded);
                    if (expanded) {
                        nv.expand(animate);
                    } else {
                        nv.collapse(animate);
                    }
                }
            }
            if (mMediaView != null) {
                mMediaView.setTapping(false);
                mMediaView.setUnchained(expanded);
            }
            if (mDismissAllView != null) {
                refreshDismissAllVisibility();
            }
        }
    }

    /**
     * Collapses the card that last expanded itself, if any, without clearing the reference.
     */
    public void collapseNotifications() {
        Timber.d("collapseNotifications %s", mPreviousSelfExpandedView);
        if (mPreviousSelfExpandedView != null) {
            mPreviousSelfExpandedView.collapse(true);
        }
    }

    @Override
    public void onShadePanelSharedChanged(@NonNull ShadePanel sp, boolean shared) {
    }

    private ObjectAnimator maimator;

    @NonNull
    private final MediaControlsHelper.Callback mMediaControlsCallback = new MediaControlsHelper.Callback() {
        @Override
        public void onStateChanged(final boolean showing) {
            final boolean animate = isAnimatable();
            if (showing) {
                mMediaItem.getHelper().show(animate);
                if (mMediaView != null) {
                    mMediaView.setDisappearing(false);
                }
            } else {
                mMediaItem.getHelper().hide(animate);
                if (mMediaView != null) {
                    mMediaView.setDisappearing(true);
                }
                addUnstableNotification(null);
            }
        }
    };

}
