/*
 * Loads the user's subscriptions, marks each as subscribed or not, and returns them with
 * subscribed ones first. When stored preferences are empty it derives the subscribed set from
 * lantaRoCategory membership, saves it to preferences and removes that category from the tagged
 * subscriptions. Otherwise it reads each state from the preferences and adds stored sources from
 * the local DAO. A load starts on each resume, and each completed request caches the
 * subscriptions.
 */
package com.elvodex.android.fragments.feedly;

import android.os.Bundle;

import com.lantaro.core.api.feedly.FeedlyManager;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IUserDAO;
import com.elvodex.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MySubscriptionsFragment extends SubscriptionsFragment {
    public MySubscriptionsFragment() {
    }

    public static MySubscriptionsFragment newInstance() {
        Bundle args = new Bundle();
        MySubscriptionsFragment fragment = new MySubscriptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_feedly_subscriptions;
    }

    @Override
    protected Observable<List<SubscriptionFeedly>> makeMySubsRequest() {
        // The request runs on an io thread and delivers its list on the main thread.
        return mFeedlyClient.subscriptionsObs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Place to get subscriptions from feedly.
     * Subscription can be in another category, which is not corgi category.
     * In such case we make them not subscribed.
     */
    @Override
    protected List<SubscriptionFeedly> sortSubscriptions(List<SubscriptionFeedly> subscriptionFeedlyList) {
        List<SubscriptionFeedly> sorted = new ArrayList<>();
        List<SubscriptionFeedly> notCorgi = new ArrayList<>();

        FeedlyPreferences prefs = FeedlyManager.getInstance().getFeedlyPreferences();

        // Empty preferences mark the first pass; savePrefs then chooses both the marking rule
        // below and whether preferences are written or only read.
        boolean savePrefs = prefs.isEmpty();
        List<SubscriptionFeedly> subsToRemoveCorgiCategory = null;
        boolean hasCorgiCategory = false;

        // Only checks whether any subscription carries the category; it stops at the first match
        // and sizes the removal list to the whole input.
        if (savePrefs) {
            // we should remove corgi category from subs which have it.
            search:
            for (SubscriptionFeedly s : subscriptionFeedlyList) {
                if (s.categories != null) {
                    if (s.categories.contains(mFeedlyClient.lantaRoCategory())) {
                        subsToRemoveCorgiCategory = new ArrayList<>(subscriptionFeedlyList.size());
                        hasCorgiCategory = true;
                        break search;
                    }
                }
            }
        }

        // First pass with the category present: only tagged subscriptions are subscribed and
        // queued for removal. First pass without it: all are subscribed. Later passes: prefs.feed
        // decides. Both groups use add(0), so each comes out reversed, e.g. subscribed input A, B,
        // C yields C, B, A.
        for (SubscriptionFeedly s : subscriptionFeedlyList) {
            if (savePrefs) {
                if (hasCorgiCategory) {
                    if (s.categories != null && s.categories.contains(mFeedlyClient.lantaRoCategory())) {
                        s.isSubsribed = true;
                        subsToRemoveCorgiCategory.add(s);
                    } else {
                        s.isSubsribed = false;
                    }
                } else {
                    s.isSubsribed = true;
                }
                prefs.put(s);
            } else {
                s.isSubsribed = prefs.feed(s.getServerId());
            }

            if (s.isSubsribed) {
                sorted.add(0, s);
            } else {
                notCorgi.add(0, s);
            }
        }

        if (savePrefs) {
            // An "all" entry is stored next to the per-subscription entries before saving.
            prefs.put("all", "1");
            // The save is not awaited: it runs on an io thread, errors are only logged, and the
            // sorted list is returned either way.
            FeedlyManager.getInstance().savePreferences(prefs)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Actions.empty(), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            Timber.e(e, "savePreferences error");
                        }
                    });

            if (hasCorgiCategory) {
                // Receives only the subscriptions found tagged with the category.
                FeedlyManager.getInstance().removeCorgiCategory(subsToRemoveCorgiCategory);
            }
        } else {
            // Each stored source id found in the DAO is marked subscribed and shown on lock, then
            // moved to the front unless sorted already contains an equal entry; ids the DAO lacks
            // are skipped.
            List<String> sourcesIds = prefs.getSources();
            IUserDAO sourcesDAO = ContentManager.getInstance().feedlySources();
            for (String id : sourcesIds) {
                SubscriptionFeedly sf = (SubscriptionFeedly) sourcesDAO.get(id);
                if (sf != null) {
                    sf.isSubsribed = true;
                    sf.showOnLock = true;
                    if (!sorted.contains(sf)) {
                        sorted.add(0, sf);
                    }
                }
            }
        }

        // Unsubscribed subscriptions follow all subscribed ones.
        sorted.addAll(notCorgi);

        return sorted;
    }


    @Override
    protected boolean isUpdateFeeds() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume()");

        // Reloads on every resume so changes made elsewhere appear.
        loadSubscriptions();
    }

    @Override
    protected void onRequestCompletion(boolean isError) {
        super.onRequestCompletion(isError);

        // Runs after the parent's completion handling, whether or not the request failed.
        cacheFeedlySubsciptions();
    }
}
