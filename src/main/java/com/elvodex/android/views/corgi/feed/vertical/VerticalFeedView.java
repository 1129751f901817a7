/*
 * Shows a vertical two-page pager, keyguard page first and feed page second, and reacts to page
 * events by showing or hiding the status bar and opening hot content in the feed. onFinishInflate
 * finds the pager, and setMainView must run next to build the pages and the PagerHelper, because
 * most other methods use them. The helper reports page events back to this view, which handles
 * them first and then passes each one on to the IPager listeners added through addPager.
 */
package com.elvodex.android.views.corgi.feed.vertical;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.views.corgi.MainView;
import com.elvodex.android.views.corgi.feed.FeedStyleView;
import com.elvodex.android.views.corgi.feed.vertical.pages.FeedPage;
import com.elvodex.android.views.corgi.feed.vertical.pages.FeedView;
import com.elvodex.android.views.corgi.kg.KeyguardPage;
import com.elvodex.android.views.paging.Adapter;
import com.elvodex.android.views.paging.IPager;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.paging.PagerHelper;
import com.elvodex.android.views.paging.ViewPager2;
import com.elvodex.android.views.security.SecurityView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class VerticalFeedView extends FeedStyleView implements IPager {
    /**
     * Found in onFinishInflate; index 0 holds the keyguard page and index 1 the feed page,
     * following the order of mPages.
     */
    private ViewPager2 mViewPager;
    private Adapter mAdapter;
    /**
     * Created in setMainView; getCurrentPage and getSrcollState dereference it, so they need
     * setMainView to have run first.
     */
    private PagerHelper mPagerHelper;

    /**
     * Listeners get every selection, state and scroll event after this view's own handling, in the
     * order they were added.
     */
    private List<IPager> mPagerCallbacks = new ArrayList<>(0);


    // subViews
    private Page[] mPages;
    private KeyguardPage mKeyguardPage;
    private FeedPage mFeedPage;
    private SecurityView mSecurityView;

    private boolean mOpenFeedUpdated = false;

    @Override
    public void reset(boolean cloak) {
        if (cloak) {
            mViewPager.setCurrentItem(0, false);
            mPagerHelper.onPageSelected(mKeyguardPage);
            mPagerHelper.onPageStateChanged(mKeyguardPage);
        }
    }

    public VerticalFeedView(Context context) {
        super(context);
    }

    public VerticalFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerticalFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = findViewById(R.id.pager);
        mViewPager.setOverScrollMode(ViewPager2.OVER_SCROLL_NEVER);
    }

    @Override
    public void setMainView(final MainView mMainView) {
        mSecurityView = mMainView.findViewById(R.id.security);

        // A limit of 2 covers both pages, so neither is detached while the user pages between
        // them.
        mViewPager.setOffscreenPageLimit(2);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mKeyguardPage = new KeyguardPage(
                inflater.inflate(R.layout.kg_keyguard, mViewPager, false),
                mSecurityView, new Page.Callback() {
            @Override
            public void onPerformPreUnlockAnimation(float progress) {
                mMainView.performUnlockPreAnimation(progress);
            }
        });
        mFeedPage = new FeedPage(
                inflater.inflate(R.layout.kg_feed, mViewPager, false),
                mSecurityView, null);

        // This array order sets the pager indices that goHome (0) and onOpenHotView (0 and 1)
        // depend on.
        mPages = new Page[]{mKeyguardPage, mFeedPage};

        mAdapter = new Adapter(mPages);
        mPagerHelper = PagerHelper.newPager(mViewPager, mAdapter);
        mPagerHelper.addPager(this);
        // Starts on the keyguard page and runs it through the helper's selection and state
        // handlers as the initial page.
        mViewPager.setCurrentItem(0, false);
        mPagerHelper.onPageSelected(mKeyguardPage);
        mPagerHelper.onPageStateChanged(mKeyguardPage);
    }

    @Override
    public View getTintView() {
        return mViewPager;
    }

    @Override
    public boolean onIdentifyRequested(ICorgi.IdentifyCallback callback) {
        boolean consumed = false;
        Page current = getCurrentPage();
        if (current != null) {
            if (current.getParams().overridesUnlockConfirmation() && callback.isUnlock()) {
                current.onIdentifyRequested(callback);
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void onUnlock() {
        StreamManager.getInstance().unlockHot();
    }

    @Override
    public boolean goHome() {
        if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
            return true;
        }
        return false;
    }

    /**
     * Unregisters from the helper so page events stop arriving, then drops the pager and feed page
     * references.
     */
    public void recycle() {
        if (mPagerHelper != null) mPagerHelper.removePager(this);
        if (mViewPager != null) mViewPager = null;
        if (mFeedPage != null) mFeedPage = null;
    }

    @Override
    public Page getCurrentPage() {
        return mPagerHelper.getCurrentPage();
    }

    @Override
    public int getSrcollState() {
        return mPagerHelper.getSrcollState();
    }

    @Override
    public void onPageSelected(Page page) {
        boolean isOpenHotFeed = Presenter.getInstance().isOpenHotFeed();
        Timber.d("onPageSelected page[%s]", page, isOpenHotFeed);
        if (page == mFeedPage) {
            if (isOpenHotFeed) {
                StatusBarManager.getInstance().hide();
                FeedView feedView = (FeedView) mFeedPage.getView();

                feedView.openHotFeed(StreamManager.getInstance().getHot());
            } else {
                StatusBarManager.getInstance().show();
            }
        }
        for (IPager callback : mPagerCallbacks) {
            callback.onPageSelected(page);
        }
    }

    @Override
    public void onPageStateChanged(Page page) {
        // any state other than idle means the pager is moving
        if (mPagerHelper.getSrcollState() != 0) {
            StatusBarManager.getInstance().show();
        }
        for (IPager callback : mPagerCallbacks) {
            callback.onPageStateChanged(page);
        }
    }

    @Override
    public void onPageScrolled(@NonNull Page pageA, @Nullable Page pageB, float progress) {
        for (IPager callback : mPagerCallbacks) {
            callback.onPageScrolled(pageA, pageB, progress);
        }
    }

    @Override
    public void onRefreshData() {
        if (mFeedPage != null) {
            FeedView feedView = (FeedView) mFeedPage.getView();
            feedView.onRefreshData();
        }
    }

    final boolean scrollImmediateToHotFeed = false;

    @Override
    public void onOpenHotView(IContent hot) {
        FeedView feedView = (FeedView) mFeedPage.getView();
        feedView.openHotFeed(hot);
        if (mViewPager.getCurrentItem() == 0) {
            boolean needHint = Cfg.getInstance().getBoolean("internal_hint_hot_opene");
            if (needHint) {
                mViewPager.slowScroll(true);
                //关闭自报提示的標志
                Cfg.getInstance().put(getContext(), "internal_hint_hot_opene", false);
            } else {
                mViewPager.setCurrentItem(1, true);
            }
        }
    }


    @Override
    public boolean hasHotView() {
        return true;
    }


    @Override
    public void addPager(IPager pager) {
        if (mPagerCallbacks == null) mPagerCallbacks = new ArrayList<>(2);
        mPagerCallbacks.add(pager);
    }

    @Override
    public void removePager(IPager pager) {
        mPagerCallbacks.remove(pager);
    }

    boolean isSetOpenHotFeed = false;
    boolean lastOpenHotFeed = false;


    @Override
    public void onHide(boolean unlock) {

    }


}
