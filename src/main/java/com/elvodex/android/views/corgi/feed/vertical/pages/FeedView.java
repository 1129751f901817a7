/*
 * A FrameLayout page that shows a vertical list of content items in a RecyclerView under a
 * pull-to-refresh layout, fills it from StreamManager's cached and freshly updated content, places
 * cached ads at spaced slots and marks items seen as the user scrolls. After inflation it finds
 * its views and posts a refresh one second later. Refresh reads cached content on an io thread and
 * delivers it on the main thread, where the batch replaces or extends the adapter and the last
 * visible item is restored. A floating toolbar, inflated from a stub only when more than one
 * stream is connected, switches streams, which clears the adapter and reloads. A scroll listener
 * drives the immersive status bar, toolbar and toast and the seen marking, and recycle removes
 * pending callbacks on detach.
 */
package com.elvodex.android.views.corgi.feed.vertical.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantaro.core.Appz;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.SeenType;
import com.lantaro.core.utils.animation.AnimateLayerUtils;
import com.lantaro.core.utils.network.NetworkDetector;
import com.lantaro.core.utils.views.ViewUtils;
import com.lantaro.core.widget.SnapLinearLayoutManager;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.adapters.FeedRecyclerAdapter;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.corgi.WebPanel;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.utils.toasts.ToastHelper;
import com.elvodex.android.views.fat.FloatingActionToolbar;
import com.elvodex.android.views.fat.FloatingActionToolbarItem;
import com.elvodex.android.views.webview.WebPanelView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FeedView extends FrameLayout implements IRecyclable, View.OnClickListener {
    /**
     * Both flags are computed once from the build edition and hold the same value, so they are
     * either both true or both false.
     */
    private static final boolean AUTO_EXPANDING_TOOLBAR = Binfo.EDITION != Appz.Edition.ACHEP;
    private static final boolean EXPANDED_TOOLBAR = Binfo.EDITION != Appz.Edition.ACHEP;

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecycleViewScrollListener mScrollListener;

    /**
     * Records whether the toast was last moved toward its shown position; toastTranslate compares
     * against it so a translation animation starts only when the direction changes.
     */
    private boolean isTranslatingShow;
    /**
     * Starts true so the first focus gain refreshes the stream count and toolbar;
     * onPageChanged(false) sets it and onPageFocusChanged(true) clears it.
     */
    private  boolean mCurrentPageHasChanged = true;
    /**
     * Read by newFeed: the new-items toast fades in only while the page has focus.
     */
    private boolean mHasFocus = false;

    private FloatingActionToolbar mFabToolbar;
    private FloatingActionButton mFabToolbarButton;
    private ViewGroup mFabToolbarContainer;
    /**
     * Set to null once inflated, so a non-null stub means the toolbar has not been created yet.
     */
    private ViewStub mFabToolbarStub;

    private boolean isLoading = false;
    /**
     * Used negated as the offset when scrolling to a hot feed, so the item lands mPaddingTop
     * pixels above the top edge.
     */
    private int mPaddingTop = 0;
    private ViewStub mEmptyViewStub;
    private ViewStub mConnectStreamsViewStub;
    private TextView mNewFeedsToast;

    private SnapLinearLayoutManager mLinearLayoutManager;
    private View mConnectStreamsView;

    private FeedPage mPage;

    FeedRecyclerAdapter mAdapter;
    /**
     * Handed to the adapter at construction; setFeeds and insertFeeds later reassign it to the
     * latest cached batch.
     */
    List<IContent> list = new ArrayList<>();
    /**
     * Collects every batch delivered by refreshFeed; it is only appended to and logged.
     */
    List<IContent> newFeeds = new ArrayList<>();

    /**
     * Pixel distance the toast is pushed down when scrolling hides it or when it shows the top
     * label.
     */
    private int mToastTranslateOffset;
    /**
     * Set only when opening a hot feed requires a stream switch; cachedFeed passes it back to
     * openHotFeed once the new stream's content arrives.
     */
    private IContent mHotFeed;
    private boolean scrollToFirstPosition = false;
    private View mEmptyView;
    /**
     * Main-looper handler on which both runnables are posted; recycle removes them.
     */
    Handler mH;
    private Stream mStream;
    private WebPanelView mWebPanel;
    /**
     * True after openHotFeed shows an item, which makes a later focus gain hide the toolbar;
     * cleared on page hide and when cached content arrives with no pending hot feed.
     */
    private boolean mOpenedHotFeed = false;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Ads from adsSubs are prepended here; getAds requests only while the list is empty, and
     * addAds and adsSubs touch it under its own monitor.
     */
    private ArrayList<AdContent> mAdsCached = new ArrayList<>();

    /**
     * Holds one batch for a posted merge. addFeeds reuses a single instance, so the posted run
     * sees whatever batch the latest setFeeds call stored.
     */
    abstract class AddFeedsRunnable implements Runnable {
        List<IContent> feeds;
        boolean isNew;

        public void setFeeds(List<IContent> list, boolean isNew) {
            feeds = list;
            this.isNew = isNew;
        }
    }

    private final AddFeedsRunnable mAddFeedsRunnable = new AddFeedsRunnable() {
        @Override
        public void run() {
            // Runs on the main thread and merges the stored batch into the adapter's own list as
            // returned by getFeeds.
            final int batchSize = feeds.size();
            List<IContent> list = mAdapter.getFeeds();
            int adapterSize = list.size();
            boolean added = false;
            Timber.d("addFeeds() sizeNew=%d sizeAdapter=%d", batchSize, adapterSize);

            // An empty adapter takes the whole batch at once: prepended and scrolled to the top
            // when new, appended otherwise.
            if (adapterSize == 0) {
                if (isNew) {
                    list.addAll(0, feeds);
                    mAdapter.addFirst(feeds);
                    scrollToPosition(0);
                } else {
                    list.addAll(feeds);
                    mAdapter.addLast(feeds);
                }
                added = true;
                Timber.d("addFeeds() size=%d %s", feeds.size(), isNew?"new":"old");
            } else {
                // Otherwise each item not already present goes before the first adapter item with
                // a positive date that is older; with adapter dates [50, 30, 10], an item dated 40
                // lands at index 1 and one dated 5 finds no slot and is appended.
                for (int i = 0; i < batchSize; i++) {
                    IContent c = feeds.get(i);
                    // Re-read on each item because earlier insertions grow the list.
                    list = mAdapter.getFeeds();
                    adapterSize = list.size();
                    // Duplicates are detected with IContent equals and skipped.
                    if (!list.contains(c)) {
                        boolean isBreak = false;
                        int j;
                        for (j = 0; j < adapterSize && !isBreak; j++) {
                            IContent c2 = list.get(j);
                            // Items whose date is zero or negative are never used as insertion
                            // points.
                            if (c2.getDate() > 0 && c.getDate() > c2.getDate()) {
                                Timber.d("addFeeds add to [%d], [%d]:[%s] before [%s]", j, i, c, c2);
                                mAdapter.add(j, c);
                                added = true;
                                isBreak = true;
                            }
                        }
                        if (!isBreak) {
                            Timber.d("addFeeds add to end[%d] [%d]:[%s]", j, i, c);
                            list.add(c);
                            added = true;
                            mAdapter.addLast(c);
                        }
                    }
                }
            }
            Timber.d("addFeeds() after sizeNew=%d sizeAdapter=%d", batchSize, mAdapter.getFeeds().size());
            // Notifies only when something was added, but the refresh spinner is stopped and the
            // empty screen re-evaluated in every case.
            if (added) {
                mAdapter.notifyDataSetChanged();
            }
            mRefreshLayout.setRefreshing(false);
            refreshEmptyScreen();
        }
    };

    /**
     * Stays -1 until persistScrollPosition runs; openHotFeed restores it only when positive.
     */
    private int mSavedScrollPosition = -1;

    public FeedView(Context context) {
        super(context);
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The page supplies focus state and scroll progress; while it is null, focus is taken as false
     * and progress as 0.
     */
    public void setPage(@NonNull FeedPage page) {
        mPage = page;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The current stream comes from the configured stream id.
        mStream = Stream.forId(Cfg.getInstance().getStreamId());
        mH = new Handler(Looper.getMainLooper());
        mEmptyViewStub = (ViewStub) findViewById(R.id.stub_empty);
        mFabToolbarStub = (ViewStub) findViewById(R.id.stub_fab_toolbar);
        mConnectStreamsViewStub = (ViewStub) findViewById(R.id.stub_connect_streams);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        // Ends the refresh spinner below the status bar height plus the vertical margin so it is
        // not drawn under the status bar.
        mRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_height) + getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

        // The adapter is created before the RecyclerView is configured so it can be attached right
        // after the layout manager.
        mAdapter = new FeedRecyclerAdapter(list);
        mLinearLayoutManager = new SnapLinearLayoutManager(getContext());
        mRecyclerView = (RecyclerView) mRefreshLayout.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mScrollListener = new RecycleViewScrollListener();
        mRecyclerView.addOnScrollListener(mScrollListener);
        mPaddingTop = getResources().getDimensionPixelSize(R.dimen.corgi_feed_padding_top);

        mToastTranslateOffset = getResources().getDimensionPixelSize(R.dimen.toast_translate);
        mNewFeedsToast = (TextView) findViewById(R.id.new_feeds_toast);
        ViewUtils.setVisible(mNewFeedsToast, false);
        isTranslatingShow = false;

        // When a fade ends, the toast's visibility follows its alpha; after a full fade-out
        // newFeed is re-evaluated, which can bring it back with the top label.
        AnimateLayerUtils.animate(mNewFeedsToast, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewUtils.setVisible(mNewFeedsToast, mNewFeedsToast.getAlpha() > 0);
                if (mNewFeedsToast.getAlpha() == 0) {
                    newFeed();
                }
            }
        }).setInterpolator(new DecelerateInterpolator())
            .setDuration(getResources().getInteger(R.integer.anim_status_bar_show_duration));

        mNewFeedsToast.setOnClickListener(this);

        initWebPanel();

        // These run after the stubs and the toast are found, since updateStreamsCount reads both.
        refreshConnectStreamsScreen();
        updateStreamsCount();
        if (EXPANDED_TOOLBAR && mFabToolbar != null) {
            mFabToolbar.showExpand(false);
        }

        // The first load is posted with a one-second delay rather than run during inflation;
        // recycle cancels it if the view is detached first.
        mH.postDelayed(mRefreshRunnable, 1000);
    }

    /**
     * Registers the panel with the WebPanel singleton; recycle clears that registration.
     */
    private void initWebPanel() {
        mWebPanel = (WebPanelView) findViewById(R.id.web_panel);
        mWebPanel.hide(false);
        WebPanel.getInstance().setWebPanel(mWebPanel);
    }

    /**
     * Asks StreamManager for an update; each batch is merged as new through addFeeds and added to
     * newFeeds, and completion or error stops the spinner.
     */
    public void refreshFeed() {
        StreamManager.getInstance().update(new Subscriber<List<IContent>>() {
            @Override
            public void onCompleted() {
                Timber.d("refreshFeed: Complete - %d", newFeeds.size());
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "refreshFeed: Some error on update: %s", e.getLocalizedMessage());
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(List<IContent> contents) {
                FeedView.this.addFeeds(contents, true);
                newFeeds.addAll(contents);
                Timber.d("refreshFeed: onNext: %d", newFeeds.size());
                // Analytics is told only for non-empty batches.
                if (contents.size() > 0) {
                    AnalyticsManager.getInstance().trackFirstNewsOnLockIfNeeded(getContext());
                }
            }
        });
    }

    public void autoUpdate(boolean force) {
        StreamManager.getInstance().autoUpdate(force);
    }

    /**
     * With insert true and a non-empty adapter, missing items are appended; otherwise the batch
     * replaces the adapter. The view is then positioned: a pending hot feed is opened, a stream
     * button's scroll-to-top request marks the first item seen and scrolls up, or the last visible
     * item saved by persistScrollPosition is found and scrolled to. Ads are placed on completion,
     * after the content is in.
     */
    public void cachedFeed(final boolean insert) {
        cacheFeed(new Subscriber<List<IContent>>() {
            @Override
            public void onCompleted() {
                Timber.d("cachedFeed Complete getCached() - %d", list.size());
                addAds();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "cachedFeed Some error on update: %s", e.getLocalizedMessage());
            }

            @Override
            public void onNext(List<IContent> contents) {
                if (insert && FeedView.this.mAdapter.getItemCount() > 0) {
                    insertFeeds(contents);
                } else {
                    FeedView.this.setFeeds(contents);
                }
                if (Presenter.getInstance().isOpenHotFeed()) {
                    Timber.d("cachedFeed onNext count[%d] openHotFeed()", contents.size());
                    openHotFeed(mHotFeed);
                } else {
                    mOpenedHotFeed = false;
                    if (scrollToFirstPosition) {
                        Timber.d("cachedFeed onNext count[%d], scrollToFirstPosition=%s", contents.size(), scrollToFirstPosition);
                        if (contents.size() > 0) {
                            IContent firstContent = contents.get(0);
                            if (firstContent != null) {
                                StreamManager.getInstance().setSeen(firstContent);
                            }
                        }
                        scrollToPosition(0);
                        scrollToFirstPosition = false;
                    } else {
                        // streamChanged clears this id, so after a switch nothing matches and the
                        // list stays at its current position.
                        String lastFeedId = Cfg.getInstance().getLastVisibleFeedId();
                        Timber.d("cachedFeed onNext count[%d], lastVisibleFeedId[%s]", contents.size(), lastFeedId);

                        if (!TextUtils.isEmpty(lastFeedId)) {
                            // Scrolls only on a match; items with a null id are logged and
                            // skipped.
                            int position = 0;
                            for (int i = 0; i < contents.size(); i++) {
                                IContent content = contents.get(i);
                                if (content != null && content.getServerId() != null) {
                                    if (content.getServerId().equals(lastFeedId)) {
                                        Timber.d("cachedFeed scroll to %d", position);
                                        position = i;
                                        scrollToPosition(position);
                                        break;
                                    }
                                } else {
                                    Timber.w("cachedFeed content or serverId is null %s", content);
                                }
                            }
                        }
                    }
                }

                if (contents.size() > 0) {
                    AnalyticsManager.getInstance().trackFirstNewsOnLockIfNeeded(getContext());
                }
            }
        });
    }

    /**
     * Places cached ads at slots 5, 25, 45 and so on, cycling through mAdsCached. With 47 items,
     * (47 - 5) / 20 + 1 gives 3 slots at 5, 25 and 45. With 0 items integer division gives 1 slot
     * at 5, which is past the end, so the loop stops at once.
     */
    private void addAds() {
        if (mAdsCached.size() > 0) {
            synchronized (mAdsCached) {
                int adCount;
                int adPos;
                IContent content;

                int start = 5;
                int every = 20;
                int adId = 0;
                adCount = (mAdapter.getFeeds().size() - start)/every + 1;
                Timber.d("Avo addAds feedCount[%d] adCount[%d] ", mAdapter.getFeeds().size(), adCount);

                // the ad count grows with the feed list, so it is recomputed after every insert
                for (int i = 0; i < adCount; i++, adCount = (mAdapter.getFeeds().size() - start)/every + 1) {
                    adPos = start + i * every;
                    List<IContent> list = new ArrayList<>(mAdapter.getFeeds());
                    // A list exactly as long as the slot gives a null content below, and the ad is
                    // appended at the end.
                    if (list.size() < adPos) {
                        break;
                    }
                    content = list.size() <= adPos ? null : list.get(adPos);

                    // A slot already holding an ad is left alone, but the ad index still advances.
                    if (content == null || !(content instanceof AdContent)) {
                        Timber.d("Avo Add the Ad[%d] to pos=%d", adId, adPos);

                        mAdapter.add(adPos, mAdsCached.get(adId));
                    } else {
                        Timber.d("Avo Already added the Ad pos=%d", adPos);
                    }
                    // Wraps to the first ad, so ads repeat when slots outnumber cached ads.
                    adId++;
                    if (adId >= mAdsCached.size()) {
                        adId = 0;
                    }
                }
            }
        }
    }

    /**
     * Reads on an io thread and delivers on the main thread so subscribers can touch views.
     */
    private void cacheFeed(Subscriber<List<IContent>> subscriber) {
        StreamManager.getInstance().getCached().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Requests ads when forced or on Wi-Fi; focus gain forces, refresh does not.
     */
    private void getAds(boolean force) {
        if (force || NetworkDetector.getInstance(getContext().getApplicationContext()).isWiFi()) {
            getAds(adsSubs());
        }
    }

    /**
     * Requests only while no ads are cached.
     */
    private void getAds(Subscriber<List<AdContent>> subscriber) {
        if (mAdsCached.size() == 0) {
            Timber.d("Avo getAds()");
            StreamManager.getInstance().getAds(getContext().getApplicationContext()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        }
    }

    public void oldFeed() {
    }

    /**
     * A null batch is ignored; the merge is posted to the main handler and runs after the current
     * callback.
     */
    public void addFeeds(List<IContent> feeds, boolean isNew) {
        if (feeds != null) {
            mAddFeedsRunnable.setFeeds(feeds, isNew);
            mH.post(mAddFeedsRunnable);
        }
    }

    /**
     * Acts only while the adapter holds 100 or fewer items, and appends new items in batch order
     * without date ordering.
     */
    public void insertFeeds(List<IContent> feeds) {
        List<IContent> added = mAdapter.getFeeds();
        if (added.size() <= 100) {
            list = feeds;
            int sizeNew = feeds.size();
            int j = 0;
            for (int i = 0; i < sizeNew; i++) {
                IContent feed = feeds.get(i);
                if (!added.contains(feed)) {
                    mAdapter.addLast(feed);
                    j++;
                }
            }
            Timber.d("insertFeeds() newAdded=%d from=%d", j, feeds.size());
        }
    }

    /**
     * Replaces the adapter content with the batch.
     */
    public void setFeeds(List<IContent> feeds) {
        list = feeds;
        mAdapter.update(list);
        Timber.d("setFeeds() size=%d", list.size());
    }

    public void reset(boolean cloak) {
    }

    public void onPageChanged(boolean shown) {
        // Non-short-circuit OR: a hide sets the flag, and it stays set until the next focus gain
        // clears it.
        mCurrentPageHasChanged = !shown | mCurrentPageHasChanged;

        if (!shown) {
            mOpenedHotFeed = false;
            // Saves the first visible item's id so cachedFeed can restore it when content is
            // reloaded.
            persistScrollPosition();

            if (EXPANDED_TOOLBAR && mFabToolbar != null) {
                updateStreamsCount();
                mFabToolbar.showExpand(false);
            }
        }
    }

    public void onPageScrolled(float progress) {
        updateFloatingActionToolbarX();

        // Alpha is 255 times progress to the fourth power, so the background stays nearly clear
        // until late: progress 0.5 gives round(15.94) = 16 and progress 1 gives 255.
        int alpha = Math.round(255 * (progress * progress * progress * progress));
        setBackgroundColor(Color.argb(alpha, 238, 238, 238));
    }

    /**
     * On focus gain the stream count and toolbar are refreshed only on the first gain after a page
     * change, while auto update and a forced ad request run on every gain. On focus loss the toast
     * is hidden at once. newFeed runs in both cases.
     */
    public void onPageFocusChanged(boolean hasFocus) {
        Timber.d("onPageFocusChanged[%b]", hasFocus);
        mHasFocus = hasFocus;

        if (hasFocus) {
            if (mCurrentPageHasChanged) {
                mCurrentPageHasChanged = false;
                updateStreamsCount();
                if (mFabToolbar != null) {
                    // An opened hot feed takes precedence and keeps the toolbar hidden over the
                    // item.
                    if (mOpenedHotFeed) {
                        mFabToolbar.hide();
                    } else if (EXPANDED_TOOLBAR) {
                        mFabToolbar.showExpand(false);
                    } else if (AUTO_EXPANDING_TOOLBAR) {
                        mFabToolbar.showExpand(true);
                    } else {
                        mFabToolbar.show();
                    }
                }
            }
            autoUpdate(true);
            getAds(true);
        } else {
            // In expanded mode the toolbar stays visible after focus loss.
            if (!EXPANDED_TOOLBAR && mFabToolbar != null) {
                mFabToolbar.hide();
            }
            ViewUtils.setVisible(mNewFeedsToast, false);
            isTranslatingShow = false;
        }
        newFeed();
    }

    /**
     * Reloads cached content in replace mode, updates the toast, runs a non-forced auto update and
     * requests ads only on Wi-Fi.
     */
    public void refresh() {
        cachedFeed(false);
        newFeed();
        autoUpdate(false);
        getAds(false);
    }

    private Subscriber<List<AdContent>> adsSubs() {
        return new Subscriber<List<AdContent>>() {
            @Override
            public void onCompleted() {
                Timber.d("Ads completed");
            }

            @Override
            public void onError(Throwable e) {
                Timber.w(e, "Ads load error");
            }

            @Override
            public void onNext(List<AdContent> adContents) {
                if (adContents != null && adContents.size() > 0) {
                    Timber.w("Avo add ads %s", adContents);
                    synchronized (mAdsCached) {

                        // New ads are prepended before any already cached, then placed in the
                        // list.
                        mAdsCached.addAll(0, adContents);
                    }
                    addAds();
                } else {
                    Timber.w("Ads list is empty");
                }
            }
        };
    }

    /**
     * With one or no connected stream the toolbar is forced hidden and the toast enabled. With
     * more, the toast is disabled and hidden, the toolbar is inflated on first need and its
     * buttons refreshed. The toast's enabled state is the switch that newFeed and showToast read.
     */
    public void updateStreamsCount() {
        Presenter presenter = Presenter.getInstance();
        Stream[] streams = presenter.getConnectedStreams();
        Timber.d("updateStreamsCount() %d connected", streams.length);

        if (streams.length <= 1) {
            if (mFabToolbar != null) {
                mFabToolbar.setForceHidden(true);
            }
            mNewFeedsToast.setEnabled(true);
        } else {
            mNewFeedsToast.setEnabled(false);
            ViewUtils.setVisible(mNewFeedsToast, false);

            if (mFabToolbarStub != null) {
                loadFloatingActionToolbarView();
            }
            updateFloatingActionToolbarStreams();
            if (mFabToolbar.isForceHidden()) {
                mFabToolbar.setForceHidden(false);
            }

            // Only when neither expanded nor auto-expanding mode is on is the toolbar shown here.
            if (!EXPANDED_TOOLBAR &&!AUTO_EXPANDING_TOOLBAR) {
                mFabToolbar.show();
            }
        }
    }

    /**
     * With new items the toast reads the label plus the count, for example label: 3, and fades in
     * only while focused. With none it shows the top label, shifted down by mToastTranslateOffset,
     * and setAlphaVisible is called with 1.
     */
    public void newFeed() {
        Timber.d("newFeed() enabled[%b]", mNewFeedsToast.isEnabled());

        if (mNewFeedsToast.isEnabled()) {
            long newCount = StreamManager.getInstance().getNewFeedCount();
            if (newCount > 0) {
                mNewFeedsToast.setText(getResources().getString(R.string.toast_new_posts) + ": " + newCount);
                if (mHasFocus) {
                    showToast();
                }
            } else {
                mNewFeedsToast.setText(R.string.toast_top);
                mNewFeedsToast.setTranslationY(mToastTranslateOffset);
                ViewUtils.setAlphaVisible(mNewFeedsToast, 1f);
            }
        }
    }

    /**
     * Fades in only a toast that is not yet visible; a disabled toast is faded out instead.
     */
    private void showToast() {
        if (mNewFeedsToast.isEnabled()) {
            Timber.d("show Toast !!!!!!!!");
            if (mNewFeedsToast.getVisibility() != View.VISIBLE) {
                toastFade(true);
            }
        } else {
            hideToast();
        }
    }

    private void hideToast() {
        if (mNewFeedsToast.getVisibility() == View.VISIBLE) {
            toastFade(false);
        }
    }

    /**
     * Showing resets the translation to 0 and alpha to 0 before fading to 1; hiding fades to 0,
     * after which the listener from onFinishInflate sets it gone and calls newFeed.
     */
    private void toastFade(boolean show) {
        if (show) {
            mNewFeedsToast.setTranslationY(0);
            ViewUtils.setAlpha(mNewFeedsToast, 0F);
            ViewUtils.setVisible(mNewFeedsToast, true);
        }

        // Kept in sync so toastTranslate knows where the toast currently sits.
        isTranslatingShow = show;
        mNewFeedsToast.animate().alpha(show ? 1F : 0);
    }

    /**
     * Only a visible toast is moved: to 0 when shown, down by the offset when hidden.
     */
    private void toastTranslate(boolean show) {
        if (mNewFeedsToast.getVisibility() == View.VISIBLE) {
            int i = show ? 0 : mToastTranslateOffset;
            if (isTranslatingShow != show) {
                mNewFeedsToast.animate().translationY(i);
                isTranslatingShow = show;
            }
        }
    }

    /**
     * Picks the first visible item, but takes the first completely visible one when nothing is
     * visible or the first is only partly shown and the next is whole; first 3 and first complete
     * 4 gives 4. That item's server id is saved in Cfg for cachedFeed.
     */
    public void persistScrollPosition() {
        mSavedScrollPosition  = mRecyclerView.getScrollY();
        int firstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();
        int firstCompletlyVisible = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletlyVisible == firstVisible + 1 || firstVisible < 0) {
            firstVisible = firstCompletlyVisible;
        }
        Timber.d("persistScrollPosition = %d, firstVisible = %d, firstCompletly = %d", mSavedScrollPosition, firstVisible, firstCompletlyVisible);

        // Bounds check against the adapter so a stale position does not index past the list.
        if (firstVisible >= 0 && firstVisible < mAdapter.getItemCount()) {
            IContent feed = mAdapter.getFeeds().get(firstVisible);
            if (feed != null && feed.getServerId() != null) {
                Cfg.getInstance().setLastVisibleFeedId(Appz.getAppContext(), feed.getServerId());
            } else {
                Timber.w("persistScrollPosition feed or serverId is null - %s", feed);
            }
        }
    }

    /**
     * Runs only while the Presenter reports a pending hot feed; otherwise the saved scroll offset
     * is restored when positive. A null item is ignored with a warning.
     */
    public void openHotFeed(IContent hotFeed) {
        final boolean isOpenHotFeed = Presenter.getInstance().isOpenHotFeed();

        Timber.d("openHotFeed: isOpenHotFeed=%b", isOpenHotFeed);
        if (isOpenHotFeed) {
            if (hotFeed == null) {
                Timber.w("openHotFeed hotFeed is null");
                return;
            }
            if (mFabToolbar != null) {
                mFabToolbar.hide();
            }
            hideToast();
            mOpenedHotFeed = true;

            int hotFeedPosition  = -1;
            Stream hotStream = Stream.forContentStream(hotFeed.getStream());
            // An item from another stream switches stream first; the Presenter flag stays set, so
            // cachedFeed's onNext calls back here with mHotFeed once the new content arrives.
            if (hotStream != null && hotStream.getCfgId() != Cfg.getInstance().getStreamId()) {
                mHotFeed = hotFeed;
                Timber.d("openHotFeed change stream: hotFeed[%d] currentStream[%d]", hotFeed.getStream(), Cfg.getInstance().getStreamId());
                Cfg.getInstance().put(getContext(), "stream_current", hotStream.getCfgId());
                streamChanged(hotStream);
            } else {
                List<IContent> list = mAdapter.getFeeds();
                IContent c = null;
                // On a match, every other open item is closed and saved before the match is
                // opened, so one item at a time is open.
                for (int i = 0; i < list.size(); i++) {
                    c = list.get(i);
                    if (c.equals(hotFeed)) {
                        for (IContent f : list) {
                            // unselect prev showing feed
                            if (f.isOpen()) {
                                f.setOpen(false);
                                StreamManager.getInstance().save(f);
                            }
                        }
                        // select new one
                        hotFeedPosition  = i;
                        c.setOpen(true);
                        StreamManager.getInstance().save(c);
                        break;
                    }
                }
                // The given instance is marked open too, even if the adapter holds a different but
                // equal instance.
                hotFeed.setOpen(true);
                if (hotFeedPosition < 0) {
                    Timber.w("openHotFeed: HotFeed not found");
                    hotFeedPosition = addFeed(hotFeed);
                } else {
                    mAdapter.notifyItemChanged(hotFeedPosition);
                }
                // A negative offset places the item's top mPaddingTop pixels above the list's top
                // edge.
                scrollToPositionWithOffset(hotFeedPosition, -mPaddingTop);
                Timber.d("openHotFeed: HotFeed opened %d hot=[%s], c=[%s]", hotFeedPosition, hotFeed, c);
                // Clears the pending flag so later content loads do not reopen the item.
                Presenter.getInstance().setOpenHotFeed(false);
            }
        } else if (mSavedScrollPosition > 0){
            Timber.d("openHotFeed: scrollTo %d", mSavedScrollPosition);
            mRecyclerView.scrollTo(0, mSavedScrollPosition);
        }
    }

    /**
     * Inserts before the first item with an older date; with dates [50, 30], date 40 goes to index
     * 1. If none is older or the list is empty, the position stays 0.
     */
    private int addFeed(IContent hotFeed) {
        List<IContent> feeds = mAdapter.getFeeds();
        int size = feeds.size();
        int position = 0;

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (hotFeed.getDate() > feeds.get(i).getDate()) {
                    position = i;
                    break;
                }
            }
        }
        Timber.d("addFeed to %d - [%s]", position, hotFeed);
        mAdapter.add(position, hotFeed);
        return position;
    }

    /**
     * Matches each toolbar child to a connected stream whose resource id equals the view id. A
     * matched button is shown, selected for the current stream, given the stream's icon and new
     * count, and tagged with the stream; unmatched buttons are gone.
     */
    private void updateFloatingActionToolbarStreams() {
        Stream[] streams = Presenter.getInstance().getConnectedStreams();

        int length = mFabToolbarContainer.getChildCount();
        FloatingActionToolbarItem view;
        int currentStreamId = Cfg.getInstance().getStreamId();
        long newCount;

        Timber.d("FAT updateFloatingActionToolbarStreams streams[%s], currentStream[%d]", streams, currentStreamId);
        for (int i = 0; i < length; i++) {
            view = (FloatingActionToolbarItem) mFabToolbarContainer.getChildAt(i);

            boolean isConnected = false;

            for (int j = 0, streamCount = streams.length; j < streamCount; j++) {
                final Stream stream = streams[j];
                if (stream.getResourceId() == view.getId() && stream.isConnected()) {
                    isConnected = true;
                    Timber.d("FAT updateStream stream[%s] view[%d]", getContext().getString(stream.getResourceTitle()), i);
                    view.setVisibility(View.VISIBLE);
                    view.setSelected(stream.getCfgId() == currentStreamId);
                    view.setImageResource(stream.getResourceIconDark());

                    newCount = stream.getStreamManager().getNewFeedCount();
                    Timber.d("FAT updateStream stream[%s] view[%d] getNewFeedsCount[%d]", getContext().getString(stream.getResourceTitle()), i, newCount);
                    view.setNewCount(newCount);

                    view.setTag(stream);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Binfo.isDebug()) {
                                ToastHelper.show(
                                    Presenter.getInstance().getProvider().getLToastHost(),
                                    Toast.makeText(getContext(), "Stream selected " + getResources().getString(stream.getResourceTitle()), Toast.LENGTH_SHORT), 2000);
                            }
                            // The clicked stream is written to config and scrollToFirstPosition is
                            // set, so the reload after streamChanged scrolls to the top and marks
                            // the first item seen.
                            Stream selectedStream = (Stream) v.getTag();
                            Cfg.getInstance().put(getContext(), "stream_current", selectedStream.getCfgId());
                            scrollToFirstPosition = true;
                            streamChanged(selectedStream);
                        }
                    });
                    break;
                }
            }

            if (!isConnected) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the toolbar, clears the adapter, tells StreamManager the new stream id, clears the
     * saved last visible id and reloads cached content in replace mode.
     */
    private void streamChanged(Stream stream) {
        Timber.d("Stream changed to [%s]", stream);
        if (mFabToolbar != null) {
            mFabToolbar.hide();
        }
        mStream = stream;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        StreamManager.getInstance().onStreamChanged(mStream.getCfgId());
        Cfg.getInstance().setLastVisibleFeedId(Appz.getAppContext(), "");
        cachedFeed(false);
    }

    private void scrollToPositionWithOffset(int position, int offset) {
        mLinearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    private void scrollToPosition(int position) {
        Timber.d("scrollToPosition[%d]", position);
        mRecyclerView.scrollToPosition(position);
    }

    @Override
    public void onClick(View v) {
        // A toast click hides it, scrolls to the top and, when new items exist, marks the top item
        // seen.
        switch (v.getId()) {
            case R.id.new_feeds_toast:
                Timber.d("newFeed() click on Toast !!!!!!!!");
                hideToast();
                scrollToPosition(0);
                if (StreamManager.getInstance().getNewFeedCount() > 0) {
                    List<IContent> feeds = mAdapter.getFeeds();
                    if (feeds != null && feeds.size() > 0) {
                        IContent content = feeds.get(0);
                        // A feedback item at the top is skipped and the item after it, if any, is
                        // marked seen instead.
                        if (content.getStream() == ContentStream.FEEDBACK.ordinal() && feeds.size() > 1) {
                            content = feeds.get(1);
                        }
                        StreamManager.getInstance().setSeen(content);
                    }
                }
                break;

            default:
                // no-op
        }
    }

    /**
     * Has an effect only once the connect-streams view has been inflated; then it hides that view
     * and shows the list.
     */
    private void refreshConnectStreamsScreen() {
        mRecyclerView.getAdapter().getItemCount();

        if (mConnectStreamsView != null) {
            mConnectStreamsView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty view is shown only when the adapter is empty and at least one stream is connected,
     * and it is inflated on first use.
     */
    private void refreshEmptyScreen() {
        int feedSize = mRecyclerView.getAdapter().getItemCount();
        boolean connected = Presenter.getInstance().isConnectedToAtLeastOneStream();

        if (feedSize == 0 && connected) {
            if (mEmptyView == null) {
                loadEmptyView();
            }
            mEmptyView.setVisibility(View.VISIBLE);
        } else if(mEmptyView != null){
            mEmptyView.setVisibility(GONE);
        }
    }

    private void loadFloatingActionToolbarView() {
        mFabToolbar = (FloatingActionToolbar) mFabToolbarStub.inflate();
        // Nulled before onPageFocusChanged runs, because that call can reach updateStreamsCount,
        // which would otherwise inflate the stub a second time; the container is also found first
        // so the nested toolbar refresh can use it.
        mFabToolbarStub = null;
        mFabToolbarButton = (FloatingActionButton) mFabToolbar.findViewById(R.id.fab);
        mFabToolbarContainer = (ViewGroup) mFabToolbar.findViewById(R.id.fab_container);

        onPageFocusChanged(mPage == null ? false : mPage.isFocused());
        updateFloatingActionToolbarStreams();
        updateFloatingActionToolbarX();
    }

    /**
     * The button's offset is width times one minus page progress; width 1080 at progress 0.25
     * gives 810 pixels, reaching 0 when the page is fully in. The sign flips for right-to-left
     * layouts.
     */
    private void updateFloatingActionToolbarX() {
        if (mFabToolbar != null) {
            boolean reverse = (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL);
            float offset = getWidth() * (1f - (mPage == null ? 0f : mPage.getScrollProgress()));
            mFabToolbarButton.setTranslationX(reverse ? offset : -offset);
        }
    }

    private void loadEmptyView() {
        // The stub is nulled after inflating; callers inflate only while mEmptyView is null.
        mEmptyView = mEmptyViewStub.inflate();
        mEmptyViewStub = null;
    }

    private void loadConnectStreamsView() {
        mConnectStreamsView = mConnectStreamsViewStub.inflate();
        mConnectStreamsViewStub = null;
    }

    public void onRefreshData() {
        boolean hasNewFeed = StreamManager.getInstance().hasNewFeed();
        Timber.d("onRefreshData() hasNewFeed=%b", hasNewFeed);

        // Reloads only when StreamManager reports new content and the adapter holds fewer than 100
        // items; a visible view replaces its content, a hidden one appends.
        if (hasNewFeed && mAdapter.getItemCount() < 100) {
            cachedFeed(getVisibility() != View.VISIBLE);
            newFeed();
        }
    }

    /**
     * Clamps both ends to at least 0 and the upper end to the last index, orders them, then marks
     * NOT_SEEN or UNLOCKED items in the range as SEEN and saves them; other states are left alone.
     * (4, 1) over 10 items marks 1 through 4. Any index that throws is logged and the loop
     * continues.
     */
    private void setContentSeen(int fromPosition, int toPosition) {
        Timber.v("setContentSeen from %d to %d", fromPosition, toPosition);

        if (fromPosition < 0) {
            fromPosition = 0;
        }
        if (toPosition < 0) {
            toPosition = 0;
        }

        if (toPosition > mAdapter.getFeeds().size() - 1) {
            toPosition = mAdapter.getFeeds().size() - 1;
        }

        if (fromPosition > toPosition) {
            int x = toPosition;
            toPosition = fromPosition;
            fromPosition = x;
        }

        for (int i = fromPosition; i <= toPosition; i++) {
            try {
                IContent feed = mAdapter.getFeeds().get(i);
                int seen = feed.getSeen();
                Timber.d("setContentSeen position %d %s [%s]", i, SeenType.getType(seen), feed);
                if (seen == SeenType.NOT_SEEN.ordinal() || seen == SeenType.UNLOCKED.ordinal()) {
                    feed.setSeen(SeenType.SEEN.ordinal());
                    StreamManager.getInstance().save(feed);
                }
            } catch (Exception e) {
                Timber.w("setContentSeen can not find feed position %d", i);
            }
        }
    }

    private void onLoadMore(int currentPage) {
        if (!isLoading) {
            oldFeed();
        }
    }

    /**
     * Tracks scroll state for three jobs: immersive switching after enough travel in one
     * direction, marking items seen between scroll start and stop, and a load-more trigger near
     * the end.
     */
    private class RecycleViewScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Pixels of scroll in one direction from the anchor before the immersive state is
         * switched.
         */
        private int mSlop;

        private int mState = RecyclerView.SCROLL_STATE_IDLE;
        /**
         * mY accumulates dy; mAnchorY is moved to it whenever the threshold is crossed or
         * scrolling stops.
         */
        private int mY;
        private int mAnchorY;
        private long mFatCollapseTimestamp;
        /**
         * After a load-more trigger, loading stays true until the item count grows past
         * previousTotal.
         */
        private int previousTotal = 0;
        private boolean loading = true;
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 10;
        int firstVisibleItem, visibleItemCount, totalItemCount;

        int current_page = 1;
        /**
         * These ranges stay -1 until the first scroll starts.
         */
        private int mFirstVisibleItemBeforeScroll = -1;
        private int mLastVisibleItemBeforeScroll = -1;
        private int mFirstVisibleItemAfterScroll = -1;
        private int mLastVisibleItemAfterScroll = -1;

        public RecycleViewScrollListener() {
            mSlop = getResources().getDimensionPixelSize(R.dimen.corgi_feed_immersive_scroll_delta);
        }

        /**
         * Resets the captured ranges and page counter, leaving the load-more guard as it is.
         */
        public void reset() {
            mFirstVisibleItemBeforeScroll = -1;
            mLastVisibleItemBeforeScroll = -1;
            mFirstVisibleItemAfterScroll = -1;
            mLastVisibleItemAfterScroll = -1;
            current_page = 1;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Re-anchoring on idle makes the next immersive decision measure from where scrolling
            // stopped; a scroll start is reported only on leaving idle.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mAnchorY = mY;
                onScrollFinished();
            } else if (mState == RecyclerView.SCROLL_STATE_IDLE) {
                if (newState != mState) {
                    onScrollStarted();
                }
            }

            mState = newState;
        }

        /**
         * Marks the items passed between the range captured before the scroll and the one after
         * it. Scrolling down from 3–5 to 9–11 marks 5 through 9; items 10 and 11 are marked at the
         * next scroll start. Scrolling up marks from the new first through the old last.
         */
        private void onScrollFinished() {
            Timber.d("onScrollFinished()");

            int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();

            // With no captured range yet, both ends are -1 and setContentSeen clamps them to
            // position 0.
            if (mFirstVisibleItemBeforeScroll == -1) {
                setContentSeen(mFirstVisibleItemBeforeScroll, mLastVisibleItemBeforeScroll);
            } else {
                mFirstVisibleItemAfterScroll = firstVisibleItemPosition;
                mLastVisibleItemAfterScroll = lastVisibleItemPosition;

                Timber.d("onScrollFinished() first[%d-%d] last[%d-%d]  seen", mFirstVisibleItemBeforeScroll, mLastVisibleItemBeforeScroll, mFirstVisibleItemAfterScroll, mLastVisibleItemAfterScroll);
                if (mFirstVisibleItemAfterScroll < mFirstVisibleItemBeforeScroll ) {
                    setContentSeen(mFirstVisibleItemAfterScroll, mLastVisibleItemBeforeScroll);
                } else {
                    setContentSeen(mLastVisibleItemBeforeScroll, mFirstVisibleItemAfterScroll);
                }
            }

            // The current range becomes the reference for the next finished scroll.
            mFirstVisibleItemBeforeScroll = firstVisibleItemPosition;
            mLastVisibleItemBeforeScroll = lastVisibleItemPosition;
        }

        /**
         * Everything visible when a scroll starts is marked seen.
         */
        private void onScrollStarted() {
            Timber.d("onScrollStarted()");
            mFirstVisibleItemBeforeScroll = mLinearLayoutManager.findFirstVisibleItemPosition();
            mLastVisibleItemBeforeScroll = mLinearLayoutManager.findLastVisibleItemPosition();
            setContentSeen(mFirstVisibleItemBeforeScroll, mLastVisibleItemBeforeScroll);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mY += dy;
            int delta = mY - mAnchorY;
            Timber.v("onScrolled dx[%d]dy[%d] delta[%d]", dx, dy, delta);

            if (Math.abs(delta) > mSlop) {
                mAnchorY = mY;
                // A positive delta means content moved up, which turns immersive mode on: status
                // bar immersive, toolbar hidden, toast moved down.
                boolean immersive = delta > 0;
                updateStatusBar(immersive);
                updateFab(immersive);
                updateToast(immersive);
            }

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Triggers when the items left below the visible window fit in the threshold; total
            // 30, visible 5 and first 16 give 25 <= 26.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                current_page++;
                onLoadMore(current_page);
                loading = true;
            }
        }

        private void updateToast(boolean immersive) {
            toastTranslate(!immersive);
        }

        private void updateStatusBar(boolean immersive) {
            final StatusBarManager sbm = StatusBarManager.getInstance();
            sbm.setImmersive(immersive);
        }

        /**
         * An expanded toolbar is collapsed and the time noted; otherwise it is hidden or shown by
         * direction.
         */
        private void updateFab(boolean immersive) {
            Timber.d("updateFab immersive[%b]", immersive);
            if (mFabToolbar != null) {
                final long now = SystemClock.uptimeMillis();

                // Collapse FAT when scrolling
                if (mFabToolbar.isExpanded()) {
                    mFatCollapseTimestamp = now;
                    mFabToolbar.collapse();
                } else if ((now - mFatCollapseTimestamp) > 1000L) { // we hide and show quickly when collapsing, let's not show it
                    if (immersive) {
                        mFabToolbar.hide();
                    } else {
                        mFabToolbar.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching recycles so no posted refresh or merge runs against a detached view.
        recycle();
    }

    @Override
    public void recycle() {
        if (mH != null) {
            mH.removeCallbacks(mRefreshRunnable);
            mH.removeCallbacks(mAddFeedsRunnable);
        }
        if (mAdapter != null) {
            mAdapter.recycle();
        }

        if (mWebPanel != null) {
            mWebPanel.recycle();
            Appz.getRefWatcher(Appz.getAppContext()).watch(mWebPanel);
            mWebPanel = null;
        }
        WebPanel.getInstance().setWebPanel(null);
    }
}
