/*
 * Abstract base fragment that lists feed subscriptions in a pull-to-refresh recycler and sends
 * subscribe or unsubscribe requests. A load starts on resume or on pull. It checks the network,
 * loads preferences if they are not loaded yet, then runs the subclass's request on the io
 * scheduler. SubscriptionsSubscriber gets the result on the main thread and refills mSubscriptions
 * in place. onRequestCompletion then stops the spinner, refreshes the adapter and may start the
 * feed-loading service. A toggle comes back through onChange: subscribe caches the item and sends
 * the request, and SubscribeSubscriber then removes or reloads that source's feeds. Subclasses
 * supply the layout, the request, the sorting and the feed-update switch.
 */
package com.elvodex.android.fragments.feedly;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.lantaro.core.Appz;
import com.lantaro.core.api.NetworkApiService;
import com.lantaro.core.api.feedly.FeedlyClient;
import com.lantaro.core.api.feedly.FeedlyManager;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.IChangeValueListener;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.utils.network.NetworkUtil;
import com.elvodex.android.R;
import com.elvodex.android.activities.FeedlyActivity;
import com.elvodex.android.adapters.ScaleInAnimationAdapter;
import com.elvodex.android.adapters.SubscriptionsRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Subclasses must supply the four abstract members below; the rest of the load and subscribe flow
 * is shared.
 */
public abstract class SubscriptionsFragment extends Fragment implements IChangeValueListener {

    public SubscriptionsFragment() {
    }

    @Bind(R.id.recycler)
    RecyclerView mRecyclerView;
    @Bind(R.id.refresher)
    SwipeRefreshLayout mRefreshLayout;



    protected SubscriptionsRecyclerAdapter mAdapter;

    /**
     * The same list object is given to the adapter in onViewCreated and is later cleared and
     * refilled in place, so that reference stays valid unless the list was null.
     */
    protected ArrayList<SubscriptionFeedly> mSubscriptions = new ArrayList<>();
    protected ArrayList<SubscriptionFeedly> mNotCorgiSubs = new ArrayList<>();
    /**
     * Starts true, so the first non-empty response calls onNoSubscriptions(true) on a
     * FeedlyActivity; an empty response sets it back to true.
     */
    protected boolean mIsNoSubscriptions = true;

    /**
     * Handle of the most recent load started by subscribeMy.
     */
    protected Subscription mSubscriptionMy;

    protected Observable<Response> mRequestSubscribeObs;
    protected FeedlyClient mFeedlyClient;

    /**
     * Built lazily in loadSubs and set back to null in onRequestCompletion, so each finished load
     * makes the next one build a fresh request.
     */
    protected Observable<List<SubscriptionFeedly>> requestMyObs;

    protected abstract int getLayoutId();

    /**
     * Supplies the request whose emitted lists feed SubscriptionsSubscriber.onNext.
     */
    protected abstract Observable<List<SubscriptionFeedly>> makeMySubsRequest();

    /**
     * The result replaces mSubscriptions; if it is empty for a non-empty input, every input item
     * is marked subscribed and used instead.
     */
    protected abstract List<SubscriptionFeedly> sortSubscriptions(List<SubscriptionFeedly> feeds);

    /**
     * Checked on completion: when true and the list is non-empty, the feed-loading service is
     * started.
     */
    protected abstract boolean isUpdateFeeds();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here; subscribe also creates one if this field is null.
        mFeedlyClient = new FeedlyClient();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are assigned directly by id here, before any listener or adapter uses them.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresher);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull runs the full load path, including the network and preferences checks.
                loadSubscriptions();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setHasFixedSize(true);

        mAdapter = new SubscriptionsRecyclerAdapter(mSubscriptions, this);
        // The recycler holds the animation wrapper, not mAdapter itself; updateSubscriptions
        // notifies both.
        mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the list from the server.
        loadSubscriptions();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void loadSubscriptions() {
        // With no network, a toast is shown and the load stops before any request or progress
        // change.
        if (!NetworkUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
            Toast.makeText(getContext(), "No Internet Connections", Toast.LENGTH_LONG).show();
            return;
        }

        // Preferences must be loaded before subscriptions: loadSubs runs only from onCompleted,
        // and an error ends the load through error() instead.
        if (!FeedlyManager.getInstance().getFeedlyPreferences().isLoaded()) {
            FeedlyManager.getInstance().loadPreferences()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<FeedlyPreferences>() {
                        @Override
                        public void onCompleted() {
                            Timber.d("loadPreferences: Complete");
                            loadSubs();
                        }

                        @Override
                        public void onError(Throwable e) {
                            String msg = String.format("loadPreferences: Some error on update: %s", e.getLocalizedMessage());
                            Timber.e(e, msg);
                            error(msg);
                        }

                        @Override
                        public void onNext(FeedlyPreferences feedlyPreferences) {
                            // Each loaded preferences object has the "test" entry removed before
                            // the load continues.
                            feedlyPreferences.remove("test");
                        }
                    });
        } else {
            loadSubs();
        }
    }

    /**
     * Ends the load as failed, through the same completion path a request error takes.
     */
    private void error(String msg) {
        onRequestCompletion(true);
    }

    /**
     * Builds the request only when none is cached; otherwise it subscribes again to the existing
     * requestMyObs.
     */
    protected void loadSubs() {
        if (requestMyObs == null) {
            requestMyObs = makeMySubsRequest();
            requestMyObs.onErrorReturn(new Func1<Throwable, List<SubscriptionFeedly>>() {
                @Override
                public List<SubscriptionFeedly> call(Throwable throwable) {
                    onRequestCompletion(true);
                    return null;
                }
            })
                    .repeat(1);

        }

        subscribeMy();
    }

    protected void subscribeMy() {
        // The spinner is turned on before the request starts. Work runs on io and callbacks run on
        // the main thread, so the subscriber can touch views.
        onSubscribing();
        mSubscriptionMy = requestMyObs
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriptionsSubscriber());
    }

    /**
     * Clears the cached request before the detached check, so the next load always builds a new
     * one. The branch depends only on list contents: a non-empty list refreshes the adapter and
     * tracks "ok", and an empty one calls the showNoSubscriptions hook.
     */
    protected void onRequestCompletion(boolean isError) {
        requestMyObs = null;
        if (getActivity() == null)
            return;
        showProgress(false);
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            updateSubscriptions();
            if (isUpdateFeeds()) {
                startLoadFeedsRequest();
            }
            AnalyticsManager.getInstance().trackEvent("App", "load_subscriptions", "ok");
        } else {
            showNoSubscriptions();
        }
    }

    protected void startLoadFeedsRequest() {
        Timber.d("startLoadFeedsRequest:");
        // This variant passes null as the source id; the overload below passes a specific source's
        // id.
        Appz.getAppContext().startService(NetworkApiService.newLoadFeedsIntent(Appz.getAppContext(), "0", null));
    }

    protected void startLoadFeedsRequest(String id) {
        Timber.d("startLoadFeedsRequest: id=%s", id);
        Appz.getAppContext().startService(NetworkApiService.newLoadFeedsIntent(Appz.getAppContext(), "0", id));
    }

    protected void startSubscribeRequest(SubscriptionFeedly sf) {

        Timber.d("startSubscribeRequest: %s", sf);
        // The service gets the item's server id and its current isSubsribed flag.
        Appz.getAppContext().startService(NetworkApiService.newSubscribeIntent(Appz.getAppContext(), sf.getServerId(), sf.isSubsribed));

    }

    protected void cacheFeedlySubsciptions() {
        // Caches a new ArrayList holding the current items, so later changes to mSubscriptions do
        // not alter the list handed over.
        FeedlyManager.getInstance().cacheSources(new ArrayList<>(mSubscriptions), true);
    }

    @Override
    public boolean onChange(Object value) {
        // The value must be a SubscriptionFeedly or the cast throws; the method always returns
        // true.
        SubscriptionFeedly sf = (SubscriptionFeedly) value;
        Timber.d("onChange value[%s]", sf);
        subscribe(sf);
        return true;
    }

    protected void subscribe(SubscriptionFeedly v) {
        Timber.d("onEditValue <subscribe:%b>. Subscribe button clicked", v.isSubsribed);
        // contains relies on SubscriptionFeedly equality. The item is added only when the list is
        // empty, at index 0. Example: with 3 items present, a newly subscribed item is not added,
        // but the adapter is still refreshed.
        if (v.isSubsribed && !mSubscriptions.contains(v)) {
            if (mSubscriptions.size() == 0) {
                //first subscription
                AnalyticsManager.getInstance().trackEvent("App", "first_feedly_subscribe");
                mSubscriptions.add(0, v);
            }
            updateSubscriptions();
        }

        // showOnLock mirrors the subscribed state before the single item is cached.
        v.showOnLock = v.isSubsribed;
        List<SubscriptionFeedly> list = new ArrayList<>(1);
        list.add(v);
        FeedlyManager.getInstance().cacheSources(list, false);
        if (mFeedlyClient == null) {
            mFeedlyClient = new FeedlyClient();
        }
        // The id and direction are captured now, so later changes to v do not affect the
        // callbacks.
        mRequestSubscribeObs = mFeedlyClient.subscribe(v, v.isSubsribed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        mRequestSubscribeObs.subscribe(new SubscribeSubscriber(v.getServerId(), v.isSubsribed));

        // The label is "+" for subscribe and "x" for unsubscribe.
        AnalyticsManager.getInstance().trackEvent("UI", "click_subscribe_button",
                v.isSubsribed ? "+" : "x");
    }

    @OnClick(R.id.fab)
    public void search() {
    }

    /**
     * Returns with a warning when the fragment is detached or the view is gone, so late callbacks
     * cannot touch a destroyed layout.
     */
    public void showProgress(boolean isShow) {
        if (getActivity() == null) {
            Timber.w("showProgress getActivity() is null");
            return;
        }
        if (mRefreshLayout == null) {
            Timber.w("showProgress mRefreshLayout is null");
            return;
        }
        Timber.d("showProgress %b", isShow);
        mRefreshLayout.setRefreshing(isShow);
    }

    /**
     * Hook run as each load starts; the default only shows the spinner.
     */
    protected void onSubscribing() {
        showProgress(true);
    }

    /**
     * Hook for an empty result after a load; it does nothing here.
     */
    protected void showNoSubscriptions() {
    }

    protected void updateSubscriptions() {
        Timber.d("updateSubscriptions %d", mSubscriptions.size());
        mAdapter.update(mSubscriptions);
        mAdapter.notifyDataSetChanged();
        // getAdapter() returns the ScaleInAnimationAdapter wrapper, so the wrapper is notified as
        // well as mAdapter.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Its callbacks run on the main thread; onNext fills the list and onCompleted or onError
     * finish the load through onRequestCompletion.
     */
    protected class SubscriptionsSubscriber extends Subscriber<List<SubscriptionFeedly>> {

        String tag = "SubscriptionsSubscriber";

        public SubscriptionsSubscriber() {
            super();
        }

        @Override
        public void onCompleted() {
            Timber.d("Completed");

            onRequestCompletion(false);
        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "Failed to load subscriptions. %s", e.getMessage());
            // getContext() is null once detached; the toast is skipped, but completion still runs
            // and clears the cached request.
            if (getContext() != null) {
                Toast toast = Toast.makeText(getContext(), "Failed to load subscriptions. Some error: " + e.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
            }
            onRequestCompletion(true);
        }

        @Override
        public void onNext(List<SubscriptionFeedly> subscriptionFeedlyList) {
            Timber.d("Responded: " + subscriptionFeedlyList);
            if (subscriptionFeedlyList != null && subscriptionFeedlyList.size() > 0) {

                // The activity is notified only on the switch from no subscriptions to some, not
                // on every non-empty response.
                if (mIsNoSubscriptions && getActivity() instanceof FeedlyActivity) {
                    ((FeedlyActivity) getActivity()).onNoSubscriptions(true);
                }
                mIsNoSubscriptions = false;

                // Cleared in place rather than replaced, so the adapter keeps the same list.
                if (mSubscriptions == null)
                    mSubscriptions = new ArrayList<>();
                else
                    mSubscriptions.clear();
                mSubscriptions.addAll(sortSubscriptions(subscriptionFeedlyList));
                // nothing left after sorting: take all received subscriptions as subscribed
                if (mSubscriptions.size() == 0 && subscriptionFeedlyList.size() > 0) {
                    Timber.d("startAllSubscriptionsToCorgi:");
                    // Example: 5 items received and 0 left after sorting gives all 5 flagged as
                    // subscribed and added.
                    for (SubscriptionFeedly s : subscriptionFeedlyList)
                        s.isSubsribed = true;
                    mSubscriptions.addAll(subscriptionFeedlyList);
                }
                // The adapter is refreshed later, in onRequestCompletion, not here.
                return;
            }
            // A null or empty response clears and redraws the list at once and calls
            // onNoSubscriptions(false) on each such response.
            if (mSubscriptions != null) {
                mSubscriptions.clear();
                updateSubscriptions();
            }
            mIsNoSubscriptions = true;
            if (getActivity() instanceof FeedlyActivity) {
                ((FeedlyActivity) getActivity()).onNoSubscriptions(false);
            }
        }
    }

    /**
     * Keeps the source id and direction of one subscribe call for its callbacks.
     */
    protected class SubscribeSubscriber extends Subscriber<Response> {
        private String id;
        private boolean isSubscribe;

        SubscribeSubscriber(String id, boolean isSubscribe) {
            this.id = id;
            this.isSubscribe = isSubscribe;
        }

        @Override
        public void onCompleted() {
            Timber.d("Subscribe onCompleted %b, id=%s", isSubscribe, id);
            // The last update time is reset to 0 after either direction completes, before the
            // follow-up step.
            Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0L);
            // Unsubscribe removes the source's stored feeds; subscribe starts a feed load for that
            // id only.
            if (!isSubscribe) {
                //remove source
                ContentManager.getInstance().removeSourceFeeds(id);
            } else {
                startLoadFeedsRequest(id);
            }
        }

        @Override
        public void onError(Throwable e) {
            // onCompleted does not run after an error, so no feed removal or reload follows; the
            // failure is only logged and tracked.
            Timber.e(e, "Subscribe onError %b, id=%s", isSubscribe, id);
            AnalyticsManager.getInstance().trackEvent("App",
                    isSubscribe ? "subscribe" : "unsubscribe", "error");
        }

        @Override
        public void onNext(Response response) {
            // Each response counts as one success event for its direction.
            Timber.d("Subscribe onNext %b, id=%s", isSubscribe, id);
            AnalyticsManager.getInstance().trackEvent("App",
                    isSubscribe ? "subscribe" : "unsubscribe", "ok");
        }
    }
}
