package com.elvodex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.activities.auth.LoginFeedlyActivity;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.feedly.CategoriesFragment;
import com.elvodex.android.fragments.feedly.MySubscriptionsFragment;

import timber.log.Timber;

/**
 * Feedly main screen: the user's subscriptions in one tab and the categories to find new feeds in
 * the other. Without a signed-in Feedly user it opens the sign-in instead.
 */
public class FeedlyActivity extends BaseActivity {

    private static final int PAGE_SUBSCRIPTIONS = 0;
    private static final int PAGE_CATEGORIES = 1;
    private static final String STATE_IS_EMPTY = "feedly:is_empty";

    private ViewPager mPager;

    @Nullable
    private CategoriesFragment mCategoriesFragment;

    /**
     * Whether the user has no subscriptions, as last told by MySubscriptionsFragment.
     */
    private boolean mIsEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Cfg.getInstance().isFeedlyUserSignedIn()) {
            Timber.d("onCreate: no Feedly user, open the sign-in");
            startActivity(new Intent(this, LoginFeedlyActivity.class));
            finish();
            return;
        }

        if (savedInstanceState != null) {
            mIsEmpty = savedInstanceState.getBoolean(STATE_IS_EMPTY, false);
        }

        setContentView(R.layout.activity_feedly);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.feed_card_services_feedly_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_EMPTY, mIsEmpty);
    }

    /**
     * Called by the subscriptions list after a load: with false when the user has no
     * subscriptions, which shows the categories to pick from, and with true when subscriptions
     * come after there were none.
     */
    public void onNoSubscriptions(boolean hasSubscriptions) {
        Timber.d("onNoSubscriptions hasSubscriptions=%b", hasSubscriptions);
        mIsEmpty = !hasSubscriptions;
        if (mCategoriesFragment != null) {
            mCategoriesFragment.setIsEmpty(mIsEmpty);
        }
        if (mIsEmpty && mPager != null) {
            mPager.setCurrentItem(PAGE_CATEGORIES);
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == PAGE_SUBSCRIPTIONS
                    ? MySubscriptionsFragment.newInstance()
                    : CategoriesFragment.newInstance(mIsEmpty);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored by the manager do not pass through getItem, so the categories
            // fragment is kept from here.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof CategoriesFragment) {
                mCategoriesFragment = (CategoriesFragment) fragment;
                mCategoriesFragment.setIsEmpty(mIsEmpty);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_SUBSCRIPTIONS
                    ? R.string.feedly_tab_subscriptions
                    : R.string.feedly_tab_categories);
        }
    }
}
