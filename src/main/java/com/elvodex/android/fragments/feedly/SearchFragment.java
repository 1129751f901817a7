/*
 * Searches subscriptions as the user types. Text changes update mSearchQuery and call
 * loadSubscriptions, which runs makeMySubsRequest on an io thread. Results are marked subscribed
 * when the cached source says so and are kept in server order. When the request completes, the
 * search's hint becomes the only autocomplete suggestion. Empty text clears the list instead of
 * searching. The query arrives in the arguments, and when the view is created the search box is
 * expanded and filled with it.
 */
package com.elvodex.android.fragments.feedly;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.Bind;

import com.lantaro.core.api.feedly.models.SearchFeedly;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.base.utils.InputUtils;
import com.lantaro.core.provider.ContentManager;
import com.elvodex.android.R;
import com.elvodex.android.adapters.NoFilterArrayAdapter;
import com.elvodex.old.widget.SearchEditTextLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SearchFragment extends SubscriptionsFragment {

    /**
     * Key for the query in both the creation arguments and the saved state.
     */
    public static String BUNDLE_KEY_SEARCH_QUERY = "search_query";

    @Bind(R.id.search_edittext)
    SearchEditTextLayout mSearchBox;

    @Bind(R.id.search_view)
    AutoCompleteTextView mSearchView;

    List<String> mHints;

    /**
     * onCreate may set this to null when the arguments lack the key; hasQuery and
     * makeMySubsRequest treat null like empty through TextUtils.isEmpty.
     */
    String mSearchQuery = "";

    /**
     * Written on the io thread by the request and read on the main thread in onRequestCompletion.
     */
    String mHint = "";

    private final SearchEditTextLayout.OnBackButtonClickedListener mSearchEditOnBackButtonListener = new SearchEditTextLayout.OnBackButtonClickedListener() {

        @Override
        public void onBackButtonClicked() {
            getActivity().onBackPressed();
        }
    };

    private final View.OnClickListener mSearchViewOnClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            Timber.d("SearchView on click");
            // Shows the keyboard, makes the field touch-focusable and clicks it; callOnClick is
            // used only from API 14 on.
            InputUtils.showInputMethod(getActivity());

            mSearchView.setFocusableInTouchMode(true);
            mSearchView.performClick();
            if (Device.hasTargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                mSearchView.callOnClick();
            }

            AnalyticsManager.getInstance().trackEvent("UI", "click_search", "search_box");
        }
    };

    private final TextView.OnEditorActionListener mSearchViewOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Searches only on a key-down event for Done or Enter; a null event searches nothing,
            // and true is returned in every case, so each action is consumed.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    doMySearch(mSearchView.getText().toString());
                }
            }
            return true;
        }
    };

    private final TextWatcher mSearchQueryTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String newText = s.toString();

            // updateSearchBox sets the text to mSearchQuery after this watcher is attached, so
            // equal text is skipped and restoring a query does not search twice; a null query
            // compared with "" differs, becomes "" and clears results.
            if (!newText.equals(mSearchQuery)) {
                Timber.d("onTextChange for mSearchView called with new query: %s", newText);
                Timber.d("Previous Query: %s", mSearchQuery);

                mSearchQuery = newText;

                // Typing "ab" searches for "ab"; deleting back to "" clears the list without a
                // request.
                if (hasQuery()) {
                    doMySearch(mSearchQuery);
                } else {
                    clearSearchResults();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public SearchFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchBox = (SearchEditTextLayout) view.findViewById(R.id.search_edittext);
        mSearchView = (AutoCompleteTextView) view.findViewById(R.id.search_view);
        mSearchView.setHint(R.string.search_hint);
        setupSearchView();

        // Checked after updateSearchBox, so an empty query opens with focus and a click on the
        // field.
        if (noQuery()) {
            // Focus on search view when there is no query - i.e. haven't searched for anything
            mSearchView.requestFocus();
            mSearchView.performClick();
        } else {
            mSearchView.setCursorVisible(false);
        }

    }

    public static SearchFragment newInstance(String search) {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        // A null or empty search leaves the key out, so onCreate's getString returns null.
        if (!TextUtils.isEmpty(search)) {
            args.putString(BUNDLE_KEY_SEARCH_QUERY, search);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearchQuery = getArguments().getString(BUNDLE_KEY_SEARCH_QUERY);
        }

        Timber.d("onCreate searchQuery=%s", mSearchQuery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_KEY_SEARCH_QUERY, mSearchQuery);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_feedly_search;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ------------------------------- Methods -------------------------------- //

    private boolean hasQuery() {
        return !TextUtils.isEmpty(mSearchQuery);
    }

    private boolean noQuery() {
        return !hasQuery();
    }

    @Override
    protected Observable<List<SubscriptionFeedly>> makeMySubsRequest() {
        // An empty query yields an Observable that completes with no items, so no search request
        // is made.
        return TextUtils.isEmpty(mSearchQuery) ?
                Observable.<List<SubscriptionFeedly>>empty() :
        Observable.create(new Observable.OnSubscribe<List<SubscriptionFeedly>>() {
            @Override
            public void call(Subscriber<? super List<SubscriptionFeedly>> subscriber) {
                // A blocking call on the io thread; it reads mSearchQuery when it runs, not when
                // the Observable was built.
                SearchFeedly searchRes = mFeedlyClient.search(mSearchQuery);
                mHint = searchRes.hint;
                mHints = searchRes.related;
                List<SubscriptionFeedly> list = searchRes.subscriptions;
                // Can only turn a result into subscribed, never the reverse, based on the locally
                // cached source.
                for (SubscriptionFeedly sf : list) {
                    SubscriptionFeedly cached = (SubscriptionFeedly) ContentManager.getInstance().feedlySources().get(sf.getServerId());
                    if (cached != null && cached.isSubsribed) {
                        sf.isSubsribed = true;
                    }
                }
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread())
               .subscribeOn(Schedulers.io());
    }

    @Override
    protected List<SubscriptionFeedly> sortSubscriptions(List<SubscriptionFeedly> subscriptionFeedlyList) {
        // Search results stay in the order the server returned.
        return subscriptionFeedlyList;
    }

    @Override
    protected void onRequestCompletion(boolean isError) {
        super.onRequestCompletion(isError);

        // When mSearchView is unset at completion, the suggestion step is skipped.
        if (mSearchView == null) {
            Timber.w("onRequestCompletion mSearchView is null");
        } else {
            // The suggestion list holds at most one entry, the search hint; an empty hint leaves
            // the list empty.
            List<String> autoCompletes = new ArrayList<>();

            if (!TextUtils.isEmpty(mHint)) {
                autoCompletes.add(mHint);
            }

            final NoFilterArrayAdapter<String> adapter = new NoFilterArrayAdapter<String>(mSearchView.getContext(),
                    android.R.layout.simple_list_item_1, autoCompletes);
            mSearchView.setAdapter(adapter);
        }
    }

    @Override
    protected boolean isUpdateFeeds() {
        return false;
    }

    void setupSearchView() {
        mSearchBox.setOnBackButtonClickedListener(mSearchEditOnBackButtonListener);
        mSearchBox.setOnColapsedClickListener(mSearchViewOnClickListener);

        // Re-reads the field from inside the search box layout so the listeners attach to that
        // view.
        mSearchView = (AutoCompleteTextView) mSearchBox.findViewById(R.id.search_view);
        // Both listeners are attached before updateSearchBox sets the text, so that setText
        // reaches the watcher and its equality guard.
        mSearchView.addTextChangedListener(mSearchQueryTextListener);
        mSearchView.setOnEditorActionListener(mSearchViewOnEditorActionListener);

        updateSearchBox();
    }

    // Update search box with ui state
    private void updateSearchBox() {
        Timber.d("updateSearchBox() search=%s", mSearchQuery);
        mSearchBox.expand(true, true);
        mSearchView.setText(mSearchQuery);
    }

    /**
     * Stores the query first because the request reads mSearchQuery when it runs.
     */
    private void doMySearch(String s) {
        mSearchQuery = s;
        loadSubscriptions();
    }

    private void clearSearchResults() {
        // Empties the list held by the parent and then refreshes the displayed subscriptions.
        mSubscriptions.clear();
        updateSubscriptions();
    }

}
