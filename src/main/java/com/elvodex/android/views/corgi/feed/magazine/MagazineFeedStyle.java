/*
 * Runs the magazine feed: a ViewPager2 of magazine posts under a keyguard view, a web panel that
 * starts hidden, and an unlock button. setMainView needs the child views found in onFinishInflate.
 * It builds the adapter over a one-item placeholder list, then loads cached content off the main
 * thread and refills the adapter with it. Slide offsets from the current post page go through
 * onSlide, which toggles the keyguard, status bar and button and re-announces the active page to
 * every registered IPager. The adapter's isHeader flag is shared state that this class reads to
 * gate scroll forwarding and identify requests.
 */
package com.elvodex.android.views.corgi.feed.magazine;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.listeners.OnDoubleClickListener;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.corgi.WebPanel;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.utils.toasts.ToastHelper;
import com.elvodex.android.views.FAB;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.corgi.feed.FeedStyleView;
import com.elvodex.android.views.corgi.feed.magazine.pages.PostViewMagazine;
import com.elvodex.android.views.corgi.feed.magazine.sliding.SlidingScrollHelper;
import com.elvodex.android.views.corgi.kg.KeyguardPage;
import com.elvodex.android.views.corgi.kg.KeyguardView;
import com.elvodex.android.views.paging.IPager;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.paging.PagerHelper;
import com.elvodex.android.views.paging.ViewPager2;
import com.elvodex.android.views.security.SecurityView;
import com.elvodex.android.views.webview.WebPanelView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MagazineFeedStyle extends FeedStyleView implements View.OnClickListener {

    private List<IPager> mPagerCallbacks = new ArrayList<>(0);
    private MainView mMainView;
    private PagerHelper mPagerHelper;
    private ViewPager2 mViewPager;
    private WebPanelView mWebPanel;
    private KeyguardView mKeyguardView;
    private KeyguardPage mKeyguardPage;
    private FAB mFabUnlock;

    private SecurityView mSecurityView;

    private FeedsPagerAdapter mAdapter;
    /**
     * Hides the unlock button (progress 0) while the share sheet is peeked or expanded, and shows
     * it fully for every other sheet state.
     */
    private final BottomSheetLayout.OnSheetStateChangeListener mShareSheetListener = new BottomSheetLayout.OnSheetStateChangeListener() {
        @Override
        public void onSheetStateChanged(BottomSheetLayout.State state) {
            Timber.d("onSheetStateChanged state[%s]", state.name());
            float progress = 1.f;
            if (state == BottomSheetLayout.State.PEEKED || state == BottomSheetLayout.State.EXPANDED) {
                progress = 0.f;
            }

            updateFAB(progress);
        }
    };

    public MagazineFeedStyle(Context context) {
        super(context);
    }

    public MagazineFeedStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mKeyguardView = (KeyguardView) findViewById(R.id.kg_view);
        mWebPanel = (WebPanelView) findViewById(R.id.web_panel);
        // The web panel is raised, hidden and registered with the WebPanel singleton here, so
        // WebPanel refers to this panel from inflation onward.
        ViewCompat.setElevation(mWebPanel, getResources().getDimension(R.dimen.webpanel_elevation));

        mFabUnlock = (FAB) findViewById(R.id.fab_unlock);

        ViewUtils.setVisible(mWebPanel, false);

        WebPanel.getInstance().setWebPanel(mWebPanel);

        // The unlock button starts fully transparent; onSlide and the share sheet listener fade it
        // in later.
        ViewUtils.setAlphaVisible(mFabUnlock, 0.f);
        mFabUnlock.setOnClickListener(this);

        mViewPager = (ViewPager2) findViewById(R.id.pager);
        // Passes the pager to the keyguard view as a touch view.
        mKeyguardView.addTouchView(mViewPager);

        Timber.d("onFinishInflate keyGuardView[%s]", mKeyguardView);
    }

    /**
     * Must run after onFinishInflate, because it uses the keyguard view and pager found there.
     */
    @Override
    public void setMainView(MainView mainVew) {
        mMainView = mainVew;
        mSecurityView = (SecurityView) mainVew.findViewById(R.id.security);

        // The keyguard page forwards pre-unlock animation progress to the main view.
        mKeyguardPage = new KeyguardPage(mKeyguardView, mSecurityView, new Page.Callback() {
            @Override
            public void onPerformPreUnlockAnimation(float percent) {
                mMainView.performUnlockPreAnimation(percent);
            }
        });

        mKeyguardView.setDoubleClickListener(mDoubleClickListener);

        // Seeds one placeholder Content so the pager has an item 0 before the cached feed arrives;
        // setFeeds later replaces it.
        if (list.size() == 0) {
            IContent keyguardContent = new Content();
            keyguardContent.setId(-4);
            list.add(keyguardContent);
        }

        mViewPager.setOffscreenPageLimit(2);
        // The adapter keeps this same list object as its own contents.
        mAdapter = new FeedsPagerAdapter(getContext(), mKeyguardPage, list, mSecurityView, mSlideListener);
        mPagerHelper = PagerHelper.newPager(mViewPager, mAdapter);
        mPagerHelper.addPager(this);
        // Starts on item 0 and applies the keyguard-showing state (slide offset 0) before the
        // asynchronous cache load begins.
        mViewPager.setCurrentItem(0, false);

        updateMainView(mKeyguardPage);
        onSlide(0.f);

        cachedFeed();
    }

    @Override
    public View getTintView() {
        return mKeyguardView;
    }

    /**
     * Percent is the slide offset of the current post page: 0 shows the keyguard and status bar,
     * any positive value hides both, and exactly 1 announces the current post page instead of the
     * keyguard page.
     */
    private void onSlide(float percent) {
        if (null != mKeyguardView) {
            boolean showKeyguard = percent == 0;
            ViewUtils.setVisible(mKeyguardView, showKeyguard);
            // Notifications are flagged only while the keyguard is showing and the pager is on its
            // first item; the same flag is copied onto the current page so that onPageSelected and
            // onPageScrolled read it consistently.
            mKeyguardPage.getParams().hasNotifications = showKeyguard && mViewPager.getCurrentItem() == 0;

            Page p = mPagerHelper.getCurrentPage();
            if(p != null) {
                p.getParams().hasNotifications = showKeyguard && mViewPager.getCurrentItem() == 0;
            }
            // The keyguard receives the inverted offset, so a slide of 0.25 reaches it as 0.75.
            mKeyguardView.onPageScrolled(1 - percent);
            updateFAB(percent);
        }

        if (percent == 0.f) {
            updateMainView(mKeyguardPage);
            StatusBarManager.getInstance().show();
        } else if (percent > 0) {
            if (percent == 1.f) {
                updateMainView(mPagerHelper.getCurrentPage());
            }
            StatusBarManager.getInstance().hide();
        }
    }

    /**
     * Replays a full select, state-change and zero-offset scroll for one page to each listener,
     * with no second page.
     */
    private void updateMainView(Page page) {
        for (IPager callback:
             mPagerCallbacks) {
            callback.onPageSelected(page);
            callback.onPageStateChanged(page);
            callback.onPageScrolled(page, null, 0);
        }
    }

    @Override
    public void onRefreshData() {

    }

    @Override
    public void onOpenHotView(IContent hot) {

    }

    @Override
    public boolean hasHotView() {
        return false;
    }

    @Override
    public void addPager(IPager pager) {
        // Recreates the listener list if it is null.
        if (null == mPagerCallbacks) {
            mPagerCallbacks = new ArrayList<>(2);
        }
        mPagerCallbacks.add(pager);
    }

    @Override
    public void removePager(IPager pager) {
        mPagerCallbacks.remove(pager);
    }

    @Override
    public void onHide(boolean justHide) {

    }

    @Override
    public void reset(boolean needScrollTop) {
        // A scroll-to-top reset also re-announces the keyguard page and hides the web panel;
        // header mode and the keyguard page are reset in every case.
        if (needScrollTop) {
            updateMainView(mKeyguardPage);
            if (null != mWebPanel) {
                mWebPanel.hide(false);
            }
        }
        mAdapter.isHeader = true;
        // -1 matches no position, so every cached page receives isHeader = true.
        mAdapter.updateIsHeader(-1);
        mKeyguardPage.reset(needScrollTop);

    }

    List<IContent> list = new ArrayList<>(1);
    List<IContent> newFeeds = new ArrayList<>();

    /**
     * Reads the cached stream on an IO thread and delivers it on the main thread; each emission
     * replaces the feed through setFeeds.
     */
    public void cachedFeed() {
        StreamManager.getInstance().getCached()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<IContent>>() {

                    @Override
                    public void onCompleted() {
                        Timber.d("cachedFeed Complete getCached() - %d", list.size());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "cachedFeed Some error on update: %s", e.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(List<IContent> contents) {
                        // Only the items kept by filterMagazine reach the adapter.
                        setFeeds(StreamManager.getInstance().filterMagazine(contents));
                        String scrollPosition = Cfg.getInstance().getLastVisibleFeedId();
                        Timber.d("cachedFeed onNext %d, scrollPosition=%s", contents.size(), scrollPosition);

                        onRefreshData();
                    }
                });
    }

    /**
     * The field takes the new list, while the adapter copies it into its own list through refill.
     */
    private void setFeeds(List<IContent> contents) {
        list = contents;
        Timber.d("setFeeds [%s]", contents);
        if (mAdapter != null) {
            getFeedsAdapter().refill(list);

            // With a non-empty feed, the pager is animated back to item 0 and shown, and
            // PagerHelper is told page 0 is selected if that page has already been instantiated.
            if (list.size() > 0) {
                if(mViewPager != null) {
                    mViewPager.setCurrentItem(0, true);
                    mViewPager.postInvalidate();
                    ViewUtils.setVisible(mViewPager, true);
                    if(mAdapter.getItem(0) != null) {
                        mPagerHelper.onPageSelected(mAdapter.getItem(0));
                    }
                }

                AnalyticsManager.getInstance().trackFirstNewsOnLockIfNeeded(getContext());
            }
        }
    }

    FeedsPagerAdapter getFeedsAdapter() {
        return mAdapter;
    }


    @Override
    public void onClick(View v) {
        if (v == mFabUnlock) {
            Presenter.getInstance().postSecureUnlock();
        }
    }

    @Override
    public void onUnlock() {
        // Marks the item under the pager as unlocked in the stream; an empty adapter gives null,
        // and nothing is marked.
        int currentPos = mViewPager.getCurrentItem();
        IContent content = mAdapter.getContent(currentPos);
        if(content != null) {
            StreamManager.getInstance().setUnlocked(content);
        }
        Timber.d("onUnlock currentPos=%d, %s", currentPos, content);
    }

    @Override
    public boolean goHome() {
        boolean ret = false;
        // Returns true only when the pager actually had to move back to item 0.
        if(mViewPager != null && mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
            ret = true;
        }
        return ret;
    }

    public void recycle() {
        if (null != mViewPager) {
            mViewPager = null;
        }
        if (mWebPanel != null) {
            mWebPanel.recycle();
        }
        mWebPanel = null;
        mKeyguardView = null;

        mFabUnlock = null;
    }

    /**
     * Update the status of FAB Unlock
     * @param percent from 0 to 1.f
     */
    void updateFAB(float percent) {
        Timber.d("updateFAB offset=%f", percent);
        if (percent >= 1.f) {
            ViewUtils.setAlphaVisible(mFabUnlock, 1.0f);
            return;
        }
        ViewUtils.setAlphaVisible(mFabUnlock, Math.abs(percent));
    }

    /**
     * Only slides from the current page's view, or any slide when no page is current, reach
     * onSlide, so offscreen pages kept alive by the offscreen limit of 2 cannot drive the
     * keyguard.
     */
    final SlidingScrollHelper.OnSlideChangeListener mSlideListener = new SlidingScrollHelper.OnSlideChangeListener() {
            @Override
            public void onSlide(View view, float slideOffset) {
                Page page = mPagerHelper.getCurrentPage();
                Timber.d("FeedStyle onSlide[%f] view[%s], page[%s]", slideOffset, view, page);
                if(page == null || page.getView() == view) {
                    MagazineFeedStyle.this.onSlide(slideOffset);
                } else {
                    Timber.d("FeedStyle onSlide[%f] not current page");
                }
            }
    };

    final OnDoubleClickListener mDoubleClickListener = new OnDoubleClickListener() {
        @Override
        public boolean onSingleClick() {
            boolean handled = false;
            boolean magazineOpened = Cfg.getInstance().getBoolean("internal_magazine_opened");
            Timber.d("onSingleClick: open[%b]");
            if(!magazineOpened) {
                ToastHelper.show(mMainView.getLToastHost(), Toast.makeText(getContext(), R.string.open_magazine_hint, Toast.LENGTH_SHORT),
                        1000);
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onDoubleClick() {
            boolean handled = true;
            // If PagerHelper has no current page, the adapter's page at the pager's current item
            // is used and reported as selected, so later lookups find it.
            Page page = mPagerHelper.getCurrentPage();
            if(page == null) {
                page = mAdapter.getItem(mViewPager.getCurrentItem());
                mPagerHelper.onPageSelected(page);
            }
            Timber.d("onDoubleClick page[%s]", page);
            if(page != null) {
                // Records that the magazine has been opened, which stops the single-click hint
                // from showing again.
                Cfg.getInstance().put(getContext(), "internal_magazine_opened", true);
                PostViewMagazine pv = (PostViewMagazine)page.getView();
                pv.onDoubleClick();
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public boolean onLongClick() {
            return false;
        }
    };

    @Override
    public Page getCurrentPage() {
        return mPagerHelper.getCurrentPage();
    }

    @Override
    public int getSrcollState() {
        return mPagerHelper.getSrcollState();
    }

    /**
     * Called by PagerHelper, since setMainView registered this view as one of its pagers; it
     * mirrors the page's notification flag onto the keyguard view.
     */
    @Override
    public void onPageSelected(Page page) {
        Timber.d("onPageSelected[%s]", page);
        if(page != null) {
            mKeyguardView.setShowNotifications(page.getParams().hasNotifications());
        }
    }

    @Override
    public void onPageStateChanged(Page state) {

    }

    @Override
    public void onPageScrolled(Page pageA, Page pageB, float percentOffset) {
        // Scrolls are forwarded to listeners only in header mode and only for pages flagged to
        // show notifications.
        if(mAdapter.isHeader && pageA.getParams().hasNotifications()) {
            for (IPager callback :
                    mPagerCallbacks) {
                callback.onPageScrolled(pageA, pageB, percentOffset);
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onIdentifyRequested(ICorgi.IdentifyCallback callback) {
        boolean handled = false;
        // Identify requests go to the keyguard page only in header mode; otherwise the call
        // returns false.
        if(mAdapter.isHeader) {
            mKeyguardPage.onIdentifyRequested(callback);
            handled = true;
        }
        return handled;
    }
}
