/*
 * Shows the user's feed subscriptions and a search UI for finding sources to add, inside a host
 * that must be a MainActivity. Unless created in categories mode, it loads subscriptions through
 * FeedlyClient as an RxJava Observable subscribed on the io scheduler and observed on the main
 * thread; SubscriptionsSubscriber fills mAllSubscriptions and mCorgiSubscriptions, and
 * onRequestCompletionMy then picks the visible list, the categories view and the wizard step.
 * Typing in the search box runs doMySearch, whose SearchSubscriber fills mSearchSubscriptions and
 * marks entries already held in mCorgiSubscriptions. Subscribe toggles from either list come back
 * through onEditValue, which updates the local lists and sends the change through FeedlyClient or
 * SSApiService. The isInSearchUi and isNoSubscriptions flags decide which of the FAB, search box
 * and action bar are shown; onDetach unsubscribes pending requests and nulls the lists, and
 * onDestroy drops view references.
 */
package com.elvodex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.easing.BaseEasingMethod;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.getbase.fab.FloatingActionButton;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.leakcanary.RefWatcher;
import com.elvodex.android.Appz;
import com.elvodex.android.Config;
import com.elvodex.android.R;
import com.elvodex.android.adapters.NoFilterArrayAdapter;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.api.feedly.FeedlyClient;
import com.elvodex.android.api.feedly.models.SearchFeedly;
import com.elvodex.android.api.feedly.models.SubscriptionFeedly;
import com.elvodex.android.base.utils.Device;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.ViewUtils;
import com.elvodex.android.models.Category;
import com.elvodex.android.notifications.NotificationUtils;
import com.elvodex.android.provider.ContentManager;
import com.elvodex.android.widget.CategoryView;
import com.elvodex.android.widget.SearchEditTextLayout;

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
 * Adapters call onEditValue when a row's subscribe state is toggled, and onClick serves both the
 * search FAB and any CategoryView that has this fragment as its click listener.
 */
public class SubscriptionsFragment extends Fragment implements SubscriptionsBaseAdapter.OnEditValueListener, View.OnClickListener {
    protected String tag = SubscriptionsFragment.class.getSimpleName();
    private View mSearchHint;
    private SearchEditTextLayout mSearchBox;
    private AutoCompleteTextView mSearchView;
    private ListView mMySubscriptionsListView;
    private ListView mSearchListView;
    private View mSearchLayout;
    private FloatingActionButton mFAB;
    private View mSearchBoxTopHeight;
    private ProgressBar mProgressBar;
    private SubscriptionsBaseAdapter mAdapter;
    private SubscriptionsBaseAdapter mSearchAdapter;
    private View mCategories;
    /**
     * Argument key read in onCreate; the fragment must be created with an arguments bundle, since
     * getArguments() is dereferenced without a null check.
     */
    public static final String ARG_CATEGORIES = "is_categories";
    private boolean mIsCategories;
    private View mParetnView;
    /**
     * "CORGI", compared case-insensitively, makes updateMySubscriptions show mCorgiSubscriptions;
     * any other value shows mAllSubscriptions, and onEditValue refreshes only when the changed
     * list is the one shown.
     */
    private String filterType = "CORGI";

    /**
     * Every subscription from the last load; onEditValue prepends entries that are not already
     * present, and onDetach sets this to null.
     */
    private List<SubscriptionFeedly> mAllSubscriptions = new ArrayList<SubscriptionFeedly>();
    /**
     * Subset marked isSubsribed, either those tagged with feedlyClient.lantaRoCategory() or, when
     * none are tagged, the whole list; onEditValue refuses to leave it without a subscribed entry.
     */
    private List<SubscriptionFeedly> mCorgiSubscriptions = new ArrayList<SubscriptionFeedly>();
    /**
     * Search results, shared by reference with mSearchAdapter, so clearing or refilling this list
     * in place changes what the adapter shows.
     */
    private List<SubscriptionFeedly> mSearchSubscriptions = new ArrayList<SubscriptionFeedly>();

    /**
     * Guards enterSearchUi against running twice and tells maybeExitSearchUi whether a back press
     * should close the search UI.
     */
    private boolean isInSearchUi = false;
    /**
     * Set from the last load; when true, updateSearchBox keeps the search box open with the action
     * bar and FAB hidden, and hideFab and showFab only hide the FAB.
     */
    private boolean isNoSubscriptions = false;
    private boolean isNoConnection = false;
    /**
     * Holds the running LoadFeedsTasks so startLoadFeedsRequest starts at most one at a time;
     * cleared when the task finishes or is cancelled.
     */
    private LoadFeedsTasks loadFeedTask;
    private FeedlyClient feedlyClient;
    private int mSearchTranslationDimmen = 300;
    private int mSearchTranslationDuration = 300;

    /**
     * Set to null by onRequestCompletionMy, so onViewCreated builds a fresh request once the
     * previous load has ended.
     */
    private Observable<List<SubscriptionFeedly>> requestMy;
    private Observable<Response> subscribeRequest;
    private Observable<SearchFeedly> requestSearch;
    /**
     * Kept so onDetach can unsubscribe, and for searches also doMySearch and clearSearchResults.
     */
    private Subscription subscriptionMy;
    private Subscription subscriptionSearch;
    /**
     * Last text handled by the TextWatcher; comparing against it skips callbacks whose text has
     * not changed.
     */
    private String mSearchQuery;


    /**
     * Reads the categories-mode flag and creates the FeedlyClient that the rest of the fragment
     * checks for null before using.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mIsCategories = args.getBoolean(ARG_CATEGORIES);
        feedlyClient = new FeedlyClient();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Caches every view the fragment touches, registers itself as the FAB click listener and ends
     * with setupSearchView, which wires the search listeners and applies updateSearchBox to the
     * new views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for this fragment
        View view = inflater.inflate(R.layout.frag_subscribes, container, false);
        // The pixel size of R.dimen.search_translation replaces the field's default of 300.
        mSearchTranslationDimmen = getResources()
                .getDimensionPixelSize(R.dimen.search_translation);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mSearchBoxTopHeight = view.findViewById(R.id.search_box_height_view);
        mCategories = view.findViewById(R.id.categories);
        mFAB = (FloatingActionButton) view.findViewById(R.id.fab_search);
        mFAB.setOnClickListener(this);
        mMySubscriptionsListView = (ListView) view.findViewById(R.id.subscribes);
        mSearchListView = (ListView) view.findViewById(R.id.search_subscribes);
        mSearchLayout = view.findViewById(R.id.search_view);
        mSearchHint = view.findViewById(R.id.search_hint);
        mSearchBox = (SearchEditTextLayout) view.findViewById(R.id.wizard_search);
        mParetnView = view;
        setupSearchView();
        return view;
    }

    /**
     * Returns the flag as it was before closing, so true means the back press was used to leave
     * the search UI; onBackPressed passes this result on.
     */
    private boolean maybeExitSearchUi() {
        boolean exitSearchUi = isInSearchUi;
        if (isInSearchUi) {
            onCloseSearchButton();
        }
        return exitSearchUi;
    }

    /**
     * Does nothing when already in the search UI. It hides the FAB, my list and categories, shows
     * the search layout with its result list still hidden, and hides the host's action bar.
     */
    private void enterSearchUi(String searhText) {
        Timber.i("enterSearchUi searchText=%s, isInSearchUI=%b", searhText, isInSearchUi);
        if (!isInSearchUi) {
            hideFab();
            ViewUtils.setVisible(mSearchHint, true);
            if (!TextUtils.isEmpty(searhText)) {
                // With a preset text the box expands with false as the second argument, and
                // setText then fires mSearchQueryTextListener, which starts doMySearch when the
                // text differs from mSearchQuery.
                mSearchBox.expand(true, false);
                mSearchView.setText(searhText);
            } else {
                mSearchBox.expand(true, true);
            }
            mSearchBox.animate().translationY(0).setDuration(100).start();
            mSearchBox.setVisible(true);
            ViewUtils.setVisible(mSearchBoxTopHeight, true);
            ((MainActivity) getActivity()).hideActionBar();
            mCategories.setVisibility(View.GONE);
            mMySubscriptionsListView.setVisibility(View.GONE);
            mSearchLayout.setVisibility(View.VISIBLE);
            // The result list stays hidden until subscribeSearch makes it visible when a query is
            // actually sent.
            mSearchListView.setVisibility(View.GONE);

            // Set only at the end, so the guard above holds across the whole setup.
            isInSearchUi = true;
        }
    }


    /**
     * Milliseconds, passed both to Glider as the easing duration and to the AnimatorSet, so both
     * time the same 300 ms scale animation.
     */
    private final long fabAnimationDuration = 300;

    /**
     * In categories mode or with no subscriptions the FAB is made invisible at once through
     * ViewUtils; otherwise only its scale is animated from 1 to 0 with ExpoEaseIn, and its
     * visibility is left unchanged.
     */
    private void hideFab() {
        if (mIsCategories || isNoSubscriptions) {
            ViewUtils.setVisible(mFAB, false);
        } else {
            // Runs when the FAB is visible or fully scaled, so a visible FAB is animated even if
            // an earlier call already shrank it.
            if ((mFAB.getVisibility() == View.VISIBLE) || (mFAB.getScaleX() == 1)) {
                AnimatorSet animatorSetScale = new AnimatorSet();
                animatorSetScale.playTogether(Glider.glide(Skill.ExpoEaseIn, (float) fabAnimationDuration, ValueAnimator.ofFloat(1.0f, 0.0f), new BaseEasingMethod.EasingListener() {
                    @Override
                    public void on(float time, float value, float start, float end, float duration) {
                        mFAB.setScaleX(value);
                        mFAB.setScaleY(value);
                    }
                }));
                animatorSetScale.setDuration(fabAnimationDuration);
                animatorSetScale.start();
            }
        }
    }

    /**
     * Mirror of hideFab: categories mode or no subscriptions hides the FAB, otherwise its scale
     * grows from 0 to 1 with BounceEaseOut when it is not visible or is still below full size.
     */
    private void showFab() {
        if (mIsCategories || isNoSubscriptions) {
            ViewUtils.setVisible(mFAB, false);
        } else {
            if ((mFAB.getVisibility() != View.VISIBLE) || (mFAB.getScaleX() < 1)) {
                AnimatorSet animatorSetScale = new AnimatorSet();
                animatorSetScale.playTogether(Glider.glide(Skill.BounceEaseOut, (float) fabAnimationDuration, ValueAnimator.ofFloat(0, 1), new BaseEasingMethod.EasingListener() {
                    @Override
                    public void on(float time, float value, float start, float end, float duration) {
                        mFAB.setScaleX(value);
                        mFAB.setScaleY(value);
                    }
                }));
                animatorSetScale.setDuration(fabAnimationDuration);
                animatorSetScale.start();
            }
        }
    }

    /**
     * In subscriptions mode this hides the categories view and starts loading subscriptions; in
     * categories mode it only hides the progress bar and the FAB, leaving the categories view
     * visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!mIsCategories) {
            mCategories.setVisibility(View.GONE);
            if (feedlyClient != null) {
                // Reuses a request that is still pending, such as one built before the view was
                // recreated, and otherwise builds a new one.
                if (requestMy == null) {
                    requestMy = makeMySubsRequest();
                    requestMy.onErrorReturn(new Func1<Throwable, List<SubscriptionFeedly>>() {
                        @Override
                        public List<SubscriptionFeedly> call(Throwable throwable) {
                            onRequestCompletionMy(true);
                            return null;
                        }
                    }).repeat(1);
                }
                // subscribeMy shows the progress bar and subscribes SubscriptionsSubscriber, whose
                // onCompleted or onError ends in onRequestCompletionMy.
                subscribeMy();
            }
        } else {
            showProgress(false);
            hideFab();
        }
    }

    /**
     * A CategoryView must carry its Category as the view tag; clicking it starts a search for the
     * category's hashtag, while the FAB opens an empty search box.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof CategoryView) {
            Timber.d("onClick CategoryView");
            Category category = (Category) view.getTag();
            mCategories.setVisibility(View.GONE);
            // Runs setupSearchView again so mSearchView is looked up before it is checked for null
            // below.
            setupSearchView();
            if (mSearchView != null) {
                // A non-empty hashtag is put into the search field, which fires the TextWatcher
                // and starts the search.
                enterSearchUi(category.getHashtag());
            }
            mMySubscriptionsListView.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.VISIBLE);
            mSearchLayout.setVisibility(View.VISIBLE);
            ((Appz) getActivity().getApplication()).trackEvent("UI", "click_category", category.getHashtag());
        } else if (view.getId() == R.id.fab_search) {
            enterSearchUi("");
            // Stores the FAB's centre in screen pixels; e.g. a 112 px wide, 112 px high FAB at
            // (900, 1600) gives (956, 1656).
            view.getLocationOnScreen(startingLocation);
            startingLocation[0] = startingLocation[0] + view.getWidth() / 2;
            startingLocation[1] = startingLocation[1] + view.getHeight() / 2;
            ((Appz) getActivity().getApplication()).trackEvent("UI", "click_search", "fab");
        }
    }

    /**
     * Stores the filter and rebuilds the list adapter with invalidate set, which also makes the
     * list visible; it always reports the selection as handled.
     */
    public boolean onFilterSelected(String filterTag) {
        Timber.d("onFilterSelected:" + filterTag + "-" + mAdapter);
        filterType = filterTag;
        updateMySubscriptions(true);
        return true;
    }

    /**
     * Replaces any previous search so that only the newest query feeds SearchSubscriber: a new
     * observable is built, the old Subscription is unsubscribed, then subscribeSearch runs.
     * Nothing happens when there is no FeedlyClient.
     */
    public void doMySearch(String query) {
        Timber.d("doMySearch(" + query + ")");
        if (feedlyClient != null) {
            if (requestSearch != null) {
                requestSearch.unsubscribeOn(Schedulers.io());
            }
            requestSearch = makeSearchSubsRequest(query);
            if (subscriptionSearch != null) {
                subscriptionSearch.unsubscribe();
            }
            subscribeSearch();
        }
    }

    /**
     * v arrives with isSubsribed already set to the wanted state, so false means an unsubscribe.
     * Unsubscribing is refused when no other entry in mCorgiSubscriptions, matched by id ignoring
     * case, is subscribed: with only A subscribed, unsubscribing A counts 0 and shows the dialog;
     * with A and B subscribed it counts 1 and goes ahead. Returning false tells the adapter the
     * change was rejected.
     */
    @Override
    public boolean onEditValue(SubscriptionFeedly v) {
        int countSubsribe = 0;
        if (!v.isSubsribed) {
            for (SubscriptionFeedly s : mCorgiSubscriptions) {
                if (s.isSubsribed && !s.getId().equalsIgnoreCase(v.getId())) {
                    countSubsribe++;
                }
            }
            if (countSubsribe < 1) {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.cannot_unsubscribe)
                            .setMessage(getString(R.string.atleat_one_subscription_should))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
                return false;
            }
        }

        // contains relies on SubscriptionFeedly equality; new entries go to index 0 so they appear
        // first, and the list is refreshed in place only when the affected filter is the one
        // shown.
        if (!mAllSubscriptions.contains(v)) {
            mAllSubscriptions.add(0, v);
            if (filterType.equalsIgnoreCase("FEEDLY")) {
                updateMySubscriptions(false);
            }
        }
        // Only subscribed entries are added to mCorgiSubscriptions here; an unsubscribe does not
        // remove the entry from either list.
        if (v.isSubsribed && !mCorgiSubscriptions.contains(v)) {
            mCorgiSubscriptions.add(0, v);
            if (filterType.equalsIgnoreCase("CORGI")) {
                updateMySubscriptions(false);
            }
        }
        ((Appz) getActivity().getApplication()).trackEvent("UI", "click_subscribe_button", v.isSubsribed ? "+" : "x");
        if (feedlyClient != null) {
            // When the wizard is at step 2, a subscribe moves the wizard on at once, before the
            // server answers.
            if (v.isSubsribed && ((MainActivity) getActivity()).getWizardStep() == 2) {
                ((MainActivity) getActivity()).showWizard(2, 2, false);
            }

            // Subscribes on the io scheduler and delivers on the main thread; SubscribeSubscriber
            // gets the id and direction because the Response carries neither.
            subscribeRequest = feedlyClient.subscribe(v, v.isSubsribed).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribeOn(Schedulers.io());
            subscribeRequest.
                    subscribeOn(Schedulers.io()).
                    subscribe(new SubscribeSubscriber(v.getId(), v.isSubsribed));
        } else {
            // Without a FeedlyClient, SSApiService performs the edit, receiving the source id and
            // the new enabled state in the intent.
            Intent intent = new Intent(getActivity(), SSApiService.class);
            intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_SOURCE_EDIT);
            intent.putExtra("source_id", v.getId());
            intent.putExtra("source_enable", v.isSubsribed);
            getActivity().startService(intent);
        }

        return true;
    }

    /**
     * Handles one subscribe or unsubscribe call; onCompleted acts on local data and onNext and
     * onError only record the outcome.
     */
    private class SubscribeSubscriber extends Subscriber<Response> {
        private String id;
        private boolean isSubscribe;

        SubscribeSubscriber(String id, boolean isSubscribe) {
            this.id = id;
            this.isSubscribe = isSubscribe;
        }

        @Override
        public void onCompleted() {
            // Resets the stored last update time to 0 before either branch runs.
            SettingsUtils.setLastUpdateTime(0);
            // An unsubscribe removes that source's stored feeds through ContentManager; a
            // subscribe either loads the source's first feeds during wizard step 2 or asks
            // MainActivity to update feeds for that id.
            if (!isSubscribe) {
                ContentManager.get(Appz.getAppContext()).removeSourceFeeds(id);
            } else {
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).getWizardStep() == 2) {
                        ((MainActivity) getActivity()).showWizard(2, 2, false);
                        startLoadFeedsRequest(id);
                    } else {
                        ((MainActivity) getActivity()).updateFeeds(id);
                    }
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            if (getActivity() != null) {
                ((Appz) getActivity().getApplication()).trackEvent("App", isSubscribe ? "subscribe" : "unsubscribe", "error");
            }
        }

        @Override
        public void onNext(Response response) {
            if (getActivity() != null) {
                ((Appz) getActivity().getApplication()).trackEvent("App", isSubscribe ? "subscribe" : "unsubscribe", "ok");
            }
        }
    }

    /**
     * Centre of the FAB in screen pixels, written by onClick when the FAB is pressed.
     */
    int[] startingLocation = new int[2];

    /**
     * No-op when detached or before onCreateView has found the progress bar.
     */
    public void showProgress(boolean isShow) {
        if (getActivity() != null && mProgressBar != null) {
            if (isShow) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The back arrow of the expanded search box closes the search UI the same way a back press
     * does.
     */
    private final SearchEditTextLayout.OnBackButtonClickedListener mSearchEditOnBackButtonListener =
            new SearchEditTextLayout.OnBackButtonClickedListener() {
                @Override
                public void onBackButtonClicked() {
                    maybeExitSearchUi();
                }
            };

    /**
     * A click on the collapsed search box forwards the click to the text field, also through
     * callOnClick on Ice Cream Sandwich and later, then opens the search UI with no preset text.
     */
    private final View.OnClickListener mSearchViewOnClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View view) {
            Timber.d("SearchView on click");
            mSearchView.performClick();
            if (Device.hasTargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                mSearchView.callOnClick();
            }
            enterSearchUi(null);
            ((Appz) getActivity().getApplication()).trackEvent("UI", "click_search", "search_box");
        }
    };

    /**
     * Only onTextChanged acts: unchanged text is ignored, non-empty text starts doMySearch and
     * empty text clears results. E.g. typing "ab" after "a" searches for "ab", and deleting all
     * text calls clearSearchResults.
     */
    private final TextWatcher mSearchQueryTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String newText = charSequence.toString();
            if (!newText.equals(mSearchQuery)) {
                Timber.d("onTextChange for mSearchView called with new query: %s", newText);
                Timber.d("Previous Query: %s", mSearchQuery);
                mSearchQuery = newText;
                if (!TextUtils.isEmpty(mSearchQuery)) {
                    doMySearch(mSearchQuery);
                } else {
                    clearSearchResults();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Searches on the key-down event of a Done action or of the Enter key; a null KeyEvent is
     * ignored. It always returns true, so every editor action is consumed.
     */
    private final TextView.OnEditorActionListener mSearchViewOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && (actionId == EditorInfo.IME_ACTION_DONE ||
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doMySearch(mSearchView.getText().toString());
            }
            return true;
        }
    };

    /**
     * Drops the pending search and its Subscription, then empties mSearchSubscriptions in place so
     * the adapter that shares it shows an empty list.
     */
    private void clearSearchResults() {
        if (requestSearch != null) {
            requestSearch.unsubscribeOn(Schedulers.io());
        }
        requestSearch = null;
        if (subscriptionSearch != null) {
            subscriptionSearch.unsubscribe();
        }
        subscriptionSearch = null;
        if (mSearchSubscriptions != null) {
            mSearchSubscriptions.clear();
            if (mSearchAdapter != null) {
                mSearchAdapter.updateSubsList(mSearchSubscriptions);
            }
        }
    }

    /**
     * Does nothing when detached. Clearing the text fires the TextWatcher, which clears the
     * results when a query was shown. The rest restores the FAB and action bar, then shows my list
     * or the categories depending on mode and on whether any subscriptions exist.
     */
    private void onCloseSearchButton() {
        if (getActivity() != null) {
            isInSearchUi = false;
            if (mSearchView != null) {
                mSearchView.setText(null);
                mSearchView.setAdapter(null);
            }
            mSearchBox.collapse(true);
            ViewUtils.setVisible(mSearchHint, false);
            showFab();
            ((MainActivity) getActivity()).showActionBar();
            if (!mIsCategories) {
                ((MainActivity) getActivity()).searchSubscribes(false);
                mSearchListView.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.GONE);
                mMySubscriptionsListView.setVisibility(View.VISIBLE);
                // This branch also refreshes isNoSubscriptions, which updateSearchBox at the end
                // reads to keep the search box open when the list is empty.
                if (mAllSubscriptions == null || mAllSubscriptions.size() == 0) {
                    isNoSubscriptions = true;
                    mCategories.setVisibility(View.VISIBLE);
                } else {
                    isNoSubscriptions = false;
                    mCategories.setVisibility(View.GONE);
                }
                if (mSearchSubscriptions == null) {
                    mSearchSubscriptions = new ArrayList<SubscriptionFeedly>();
                }
                if (mSearchSubscriptions != null) {
                    mSearchSubscriptions.clear();
                    // A new adapter over the just-cleared list leaves the search result list empty
                    // for the next search.
                    mSearchAdapter = new SubscriptionsBaseAdapter(mSearchSubscriptions, this, -1, LayoutInflater.from(getActivity()));
                    mSearchListView.setAdapter(mSearchAdapter);
                }
            } else {
                mMySubscriptionsListView.setVisibility(View.GONE);
                mSearchListView.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.GONE);
                mCategories.setVisibility(View.VISIBLE);
            }

            updateSearchBox();
        }
    }

    /**
     * For the host activity: true means the press closed the search UI and needs no further
     * handling.
     */
    public boolean onBackPressed() {
        return maybeExitSearchUi();
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread, so subscriber callbacks can
     * update views directly.
     */
    private Observable<List<SubscriptionFeedly>> makeMySubsRequest() {
        return feedlyClient.subscriptionsObserv()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    private Observable<SearchFeedly> makeSearchSubsRequest(String query) {
        return feedlyClient.search(query)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }


    /**
     * requestMy must be non-null here; the Subscription is kept so onDetach can unsubscribe it.
     */
    private void subscribeMy() {
        onSubscribing();
        subscriptionMy = requestMy.subscribeOn(Schedulers.io()).subscribe(new SubscriptionsSubscriber());
    }

    /**
     * Empties previous results and invalidates their adapter before the new query, then shows the
     * result list and progress bar; requestSearch must already be set.
     */
    private void subscribeSearch() {
        mMySubscriptionsListView.setVisibility(View.GONE);
        if (mSearchSubscriptions != null) mSearchSubscriptions.clear();
        if (mSearchAdapter != null) mSearchAdapter.notifyDataSetInvalidated();
        mCategories.setVisibility(View.GONE);
        mSearchListView.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.VISIBLE);
        onSubscribing();
        // The search Subscription is stored in subscriptionSearch, so doMySearch,
        // clearSearchResults and onDetach can unsubscribe it.
        subscriptionSearch = requestSearch.subscribeOn(Schedulers.io()).subscribe(new SearchSubscriber());
    }

    /**
     * Each response replaces the result list and the autocomplete suggestions; completion and
     * errors both end in onRequestCompletionSearch, which hides the progress bar.
     */
    private class SearchSubscriber extends Subscriber<SearchFeedly> {

        @Override
        public void onCompleted() {
            Timber.d("Completed");
            onRequestCompletionSearch();
        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "Failed to load photos. %s", e.getMessage());
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        "Some error: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            ((Appz) getActivity().getApplication()).trackEvent("App", "search_subscriptions", "error");
            onRequestCompletionSearch();
        }

        @Override
        public void onNext(SearchFeedly searchFeedly) {
            Timber.d("Responded: %s", searchFeedly);

            // A response that arrives after the fragment is detached is dropped.
            if (searchFeedly == null || getActivity() == null) return;
            List<String> autoCompletes = new ArrayList<String>();
            // The response's hint becomes the only autocomplete suggestion; NoFilterArrayAdapter
            // is used for the suggestion list.
            if (searchFeedly.hint != null) autoCompletes.add(searchFeedly.hint);

            NoFilterArrayAdapter<String> adapter = new NoFilterArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_list_item_1, autoCompletes);
            mSearchView.setAdapter(adapter);

            List<SubscriptionFeedly> subscriptionFeedlyList = searchFeedly.subscriptions;

            if (subscriptionFeedlyList != null && subscriptionFeedlyList.size() > 0) {
                for (SubscriptionFeedly s : subscriptionFeedlyList) {
                    // isSubsribed comes from membership in mCorgiSubscriptions by equality, and
                    // categories are copied from the first entry in mAllSubscriptions whose id
                    // matches, ignoring case.
                    s.isSubsribed = mCorgiSubscriptions.contains(s);
                    for (SubscriptionFeedly s2 : mAllSubscriptions) {
                        if (s.getId().equalsIgnoreCase(s2.getId())) {
                            s.categories = s2.categories;
                            break;
                        }
                    }
                }
                // The list is refilled in place and given a new adapter; an empty response keeps
                // the list that subscribeSearch already cleared.
                mSearchSubscriptions.clear();
                mSearchSubscriptions.addAll(subscriptionFeedlyList);
                if (mSearchSubscriptions == null) {
                    mSearchSubscriptions = new ArrayList<SubscriptionFeedly>();
                }
                mSearchAdapter = new SubscriptionsBaseAdapter(mSearchSubscriptions, SubscriptionsFragment.this, -1, LayoutInflater.from(getActivity()));
                mSearchListView.setAdapter(mSearchAdapter);
                ((Appz) getActivity().getApplication()).trackEvent("App", "search_subscriptions", "ok");
            } else {
                ((Appz) getActivity().getApplication()).trackEvent("App", "search_subscriptions", "empty");
            }
        }

    }

    /**
     * Receives the whole subscription list in onNext; the views are updated afterwards in
     * onRequestCompletionMy, from onCompleted or onError.
     */
    private class SubscriptionsSubscriber extends Subscriber<List<SubscriptionFeedly>> {
        String tag = "SubscriptionsSubscriber";

        @Override
        public void onCompleted() {
            Timber.d("Completed");
            onRequestCompletionMy(false);
        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "Failed to load photos. %s", e.getMessage());
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        "Some error: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            onRequestCompletionMy(true);
        }

        @Override
        public void onNext(List<SubscriptionFeedly> subscriptionFeedlyList) {
            Timber.d("Responded: " + subscriptionFeedlyList);
            // An empty or null result sets the flag and empties the lists from the previous load.
            if (subscriptionFeedlyList == null || subscriptionFeedlyList.size() <= 0) {
                isNoSubscriptions = true;
                if (mAllSubscriptions != null) mAllSubscriptions.clear();
                if (mCorgiSubscriptions != null) mCorgiSubscriptions.clear();
            } else {
                isNoSubscriptions = false;
                // mAllSubscriptions is recreated when onDetach has nulled it, and otherwise
                // cleared in place.
                if (mAllSubscriptions == null) {
                    mAllSubscriptions = new ArrayList<SubscriptionFeedly>();
                } else {
                    mAllSubscriptions.clear();
                }
                if (mCorgiSubscriptions == null) {
                    mCorgiSubscriptions = new ArrayList<SubscriptionFeedly>();
                } else {
                    mCorgiSubscriptions.clear();
                }
                mAllSubscriptions.addAll(subscriptionFeedlyList);
                for (SubscriptionFeedly s : subscriptionFeedlyList) {
                    // An entry belongs to mCorgiSubscriptions when its categories contain
                    // feedlyClient.lantaRoCategory(), compared with contains.
                    if (s.categories != null && s.categories.contains(feedlyClient.lantaRoCategory())) {
                        s.isSubsribed = true;
                        Timber.d("add to Corgi subscription:" + s.title);
                        mCorgiSubscriptions.add(s);
                    }
                }

                // init subscription for all feeds
                if (mCorgiSubscriptions.size() == 0 && subscriptionFeedlyList.size() > 0) {
                    Timber.d("startAllSubscriptionsToCorgi:");
                    for (SubscriptionFeedly s : subscriptionFeedlyList) {
                        s.isSubsribed = true;
                    }
                    mCorgiSubscriptions.addAll(subscriptionFeedlyList);
                    startAllSubscriptionsToCorgi(mCorgiSubscriptions);
                }
            }
            // Applies the new isNoSubscriptions value to the search box, FAB and action bar.
            updateSearchBox();
        }
    }

    private void onSubscribing() {
        showProgress(true);
    }

    /**
     * Clearing requestMy first lets a later onViewCreated issue a new load even when the fragment
     * is detached. With subscriptions present it shows my list, asks MainActivity to update feeds,
     * then chooses the wizard in order 3, 4, 5 by the stored done flags (5 only on Jelly Bean MR2
     * and later when notification access is missing), otherwise hiding it. With none, it shows the
     * categories unless search results are on screen and opens wizard step 2.
     */
    private void onRequestCompletionMy(boolean isError) {
        requestMy = null;
        if (getActivity() == null) return;

        showProgress(false);
        if (mAllSubscriptions == null) {
            mAllSubscriptions = new ArrayList<SubscriptionFeedly>();
        }
        if (mAllSubscriptions != null && mAllSubscriptions.size() > 0) {
            updateMySubscriptions(true);
            mMySubscriptionsListView.setVisibility(View.VISIBLE);
            mCategories.setVisibility(View.GONE);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).updateFeeds(null);
            }
            if (!SettingsUtils.getWizard3Done()) {
                if (((MainActivity) getActivity()).getCurrentWizardStep() != 2)
                    ((MainActivity) getActivity()).showWizard(3, 1, true);
                else if (((MainActivity) getActivity()).getCurrentWizardStep() > 2) {
                    ((MainActivity) getActivity()).hideWizard(true);
                }
            } else if (!SettingsUtils.getWizard4Done()) {
                ((MainActivity) getActivity()).showWizard(4, 1, true);
            } else if (Device.hasJellyBeanMR2Api() && !NotificationUtils.isHasAccess(getActivity()) && !SettingsUtils.getWizard5Done()) {
                ((MainActivity) getActivity()).showWizard(5, 1, true);
            } else {
                ((MainActivity) getActivity()).hideWizard(true);
            }
            ((Appz) getActivity().getApplication()).trackEvent("App", "load_subscriptions", "ok");
        } else {
            if (mSearchListView.getVisibility() != View.VISIBLE) {
                mCategories.setVisibility(View.VISIBLE);
            }
            ((MainActivity) getActivity()).showWizard(2, 1, true);
            ((Appz) getActivity().getApplication()).trackEvent("App", "load_subscriptions", isError ? "error" : "empty");
        }
    }

    /**
     * Chooses the list from filterType. The adapter is rebuilt when missing or when asked to
     * invalidate; otherwise updateSubsList hands it the chosen list. Either way the adapter holds
     * that same list, so later in-place edits show through.
     */
    private void updateMySubscriptions(boolean isInvalidate) {
        if (getActivity() == null) return;
        List<SubscriptionFeedly> contents;
        if (filterType.equalsIgnoreCase("CORGI")) {
            contents = mCorgiSubscriptions;
        } else {
            contents = mAllSubscriptions;
        }

        Timber.d("updateMySubscriptions:" + contents + "-" + (contents == null ? "0" : contents.size() + ""));
        if (mAdapter == null || isInvalidate) {
            mAdapter = new SubscriptionsBaseAdapter(contents, this, Color.BLACK, LayoutInflater.from(getActivity()));
            mMySubscriptionsListView.setAdapter(mAdapter);
            if (isInvalidate) {
                mMySubscriptionsListView.setVisibility(View.VISIBLE);
            }
            mMySubscriptionsListView.invalidate();
        } else {
            mAdapter.updateSubsList(contents);
        }
    }

    /**
     * Clearing requestSearch marks that no search is pending.
     */
    private void onRequestCompletionSearch() {
        requestSearch = null;
        showProgress(false);
    }

    /**
     * mSearchBox must already be set; the AutoCompleteTextView is looked up inside the search box,
     * and each call adds the TextWatcher to it.
     */
    void setupSearchView() {
        mSearchBox.setOnBackButtonClickedListener(mSearchEditOnBackButtonListener);
        mSearchBox.setOnColapsedClickListener(mSearchViewOnClickListener);
        mSearchView = (AutoCompleteTextView) mSearchBox.findViewById(R.id.search_view);
        mSearchView.addTextChangedListener(mSearchQueryTextListener);
        mSearchView.setOnEditorActionListener(mSearchViewOnEditorActionListener);
        updateSearchBox();
    }

    /**
     * Needs the host to be a MainActivity when there are no subscriptions, because the action bar
     * is hidden through it. The spacer view is shown only while the search box stays open.
     */
    private void updateSearchBox() {
        mSearchBox.setVisible(isNoSubscriptions);
        if (isNoSubscriptions) {
            ((MainActivity) getActivity()).hideActionBar();
            hideFab();
            ViewUtils.setVisible(mSearchBoxTopHeight, true);
        } else {
            showFab();
            ViewUtils.setVisible(mSearchBoxTopHeight, false);
        }

        if (isNoSubscriptions && !mSearchBox.isExpanded()) {

        }

    }

    /**
     * Loads the first feeds of a newly subscribed source in the background, then picks the wizard
     * step from the result and the stored item count.
     */
    public class LoadFeedsTasks extends AsyncTask<String, Void, Integer> {
        String sourceId;

        LoadFeedsTasks(String id) {
            sourceId = id;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            Timber.d("LoadFeedsTasks:feedlyList");
            // Runs on a background thread; the int result is compared with 0 in onPostExecute.
            return SSApiService.feedlyList(getActivity(),
                    0, 10, 1, feedlyClient,
                    getActivity().getContentResolver(), sourceId);
        }

        /**
         * Clearing the field lets startLoadFeedsRequest start a new task later.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadFeedTask = null;
        }

        @Override
        protected void onPostExecute(final Integer res) {
            Timber.d("LoadFeedsTasks:feedlyList res = " + res);
            // Returns early only when the task was cancelled and the fragment is detached at the
            // same time.
            if (isCancelled() && getActivity() == null) return;
            // No new items and an empty store keep the user at wizard step 2; otherwise step 3 is
            // shown unless already done, in which case the wizard is hidden.
            if (res <= 0 && ContentManager.get(Appz.getAppContext()).getAllCount() <= 0) {
                Timber.d("LoadFeedsTasks:feedlyList no news wizardStep2");
                ((MainActivity) getActivity()).showWizard(2, 3, false);
            } else {
                Timber.d("LoadFeedsTasks:feedlyList show wizardStep3");
                if (!SettingsUtils.getWizard3Done())
                    ((MainActivity) getActivity()).showWizard(3, 1, false);
                else ((MainActivity) getActivity()).hideWizard(true);
            }
            loadFeedTask = null;
        }
    }

    /**
     * Ignores the call while a task is running, so a second subscribe during loading starts no new
     * load.
     */
    private void startLoadFeedsRequest(String id) {
        if (loadFeedTask != null) return;
        loadFeedTask = new LoadFeedsTasks(id);
        loadFeedTask.execute();
    }

    /**
     * Returns when detached; otherwise it starts SSApiService with the SUBSCRIBE_TOALL action and
     * no other extras.
     */
    private void startAllSubscriptionsToCorgi(List<SubscriptionFeedly> allSubscriptions) {
        if (getActivity() == null) return;
        Timber.d("startAllSubscriptionsToCorgi:");
        Intent intent = new Intent(getActivity(), SSApiService.class);
        intent.putExtra("EXTRA_KEY_SERVERAPI_ACTION", Config.ACTION_SERVERAPI_SUBSCRIBE_TOALL);
        getActivity().startService(intent);
    }

    /**
     * Subscribes each entry through FeedlyClient.subscribeOnBack on a background thread and
     * reports progress as a whole-number percentage to the progress bar.
     */
    public class AddFeedsToCorgiTasks extends AsyncTask<Void, Integer, Integer> {
        List<SubscriptionFeedly> allSubscriptions;

        public AddFeedsToCorgiTasks(List<SubscriptionFeedly> allSubscriptions) {
            this.allSubscriptions = allSubscriptions;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Timber.d("AddFeedsToCorgiTasks: start add");
            int i = 1;
            for (SubscriptionFeedly s : allSubscriptions) {
                feedlyClient.subscribeOnBack(s);
                // Integer division: with 3 entries the values are 33, 66 and 100; with 4 they are
                // 25, 50, 75 and 100. An empty list publishes nothing and returns 0.
                publishProgress(i * 100 / allSubscriptions.size());
                i++;
            }
            return allSubscriptions.size();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleared here and after a normal finish, so the field is null whenever no task is
            // running.
            addAllSubscriptionsTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mProgressBar != null) {
                mProgressBar.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(final Integer res) {
            Timber.d("AddFeedsToCorgiTasks:feedlyList res = " + res);
            // Returns early only when the task was cancelled and the fragment is detached at the
            // same time.
            if (isCancelled() && getActivity() == null) return;
            showProgress(false);
            addAllSubscriptionsTask = null;
        }
    }

    private AddFeedsToCorgiTasks addAllSubscriptionsTask;

    /**
     * Unsubscribing stops the load and search callbacks once the fragment has no activity. The
     * lists are set to null; SubscriptionsSubscriber and onRequestCompletionMy recreate them when
     * a new load arrives.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (subscriptionMy != null) {
            subscriptionMy.unsubscribe();
            subscriptionMy = null;
        }
        if (subscriptionSearch != null) {
            subscriptionSearch.unsubscribe();
            subscriptionSearch = null;
        }
        mAllSubscriptions.clear();
        mAllSubscriptions = null;
        mCorgiSubscriptions.clear();
        mCorgiSubscriptions = null;
        mSearchSubscriptions.clear();
        mSearchSubscriptions = null;
    }

    /**
     * Drops view references and cancels any LoadFeedsTasks without interrupting it, so onCancelled
     * runs instead of onPostExecute. The fragment is then handed to the LeakCanary RefWatcher,
     * which reports it if it stays reachable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSearchBox = null;
        mSearchHint = null;
        mSearchView = null;
        mMySubscriptionsListView = null;
        mSearchListView = null;
        mProgressBar = null;
        mCategories = null;
        if (loadFeedTask != null) {
            loadFeedTask.cancel(false);
            loadFeedTask = null;
        }
        mParetnView = null;
        RefWatcher refWatcher = Appz.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }
}
