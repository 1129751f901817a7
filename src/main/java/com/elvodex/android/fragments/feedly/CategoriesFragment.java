/*
 * Shows a three-column grid of categories, a search box and, when flagged empty, an empty-state
 * view. The flag comes from the creation arguments or from setIsEmpty. onViewCreated builds the
 * grid, adapter and search button, then setupEmptyView applies the flag to both the empty view and
 * the adapter's header. Tapping the search button opens FeedlySearchActivity rather than searching
 * inside this fragment.
 */
package com.elvodex.android.fragments.feedly;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.activities.FeedlySearchActivity;
import com.elvodex.android.adapters.CategoriesRecyclerAdapter;
import com.elvodex.old.widget.SearchEditTextLayout;

import timber.log.Timber;

/**
 * Fragment that displays a list of feedly categories.
 */
public class CategoriesFragment extends Fragment {

    /**
     * Span count of the grid; a header item takes all of it, so each row otherwise holds three
     * categories.
     */
    private static final int COLUMNS = 3;

    @Bind(R.id.recycler)
    RecyclerView mRecyclerView;

    @Bind(R.id.empty_container)
    View mEmptyView;

    @Bind(R.id.search_edittext)
    SearchEditTextLayout mSearchBox;

    @Bind(R.id.search_button)
    View mSearchButton;

    private CategoriesRecyclerAdapter mAdapter;
    /**
     * Drives both the empty view's visibility and the adapter header; it stays false when no
     * arguments are set.
     */
    boolean mIsEmpty = false;

    public static CategoriesFragment newInstance(Boolean isEmpty) {
        Bundle args = new Bundle();
        args.putBoolean("is_empty", isEmpty);
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsEmpty = getArguments().getBoolean("is_empty", false);
        }
    }

    private void setupEmptyView() {
        Timber.d("setupEmptyView %b", mIsEmpty);

        // mEmptyView is null until onViewCreated, so a setIsEmpty call made earlier only stores
        // the flag, and onViewCreated applies it later.
        if (mEmptyView != null) {
            ViewUtils.setVisible(mEmptyView, mIsEmpty);

            // The search box is shown expanded but disabled and unfocusable, so it takes no text
            // here; searching starts from mSearchButton.
            mSearchBox.expand(false, false);
            mSearchBox.setEnabled(false);
            mSearchBox.setFocusable(false);
            mSearchBox.setHitText(R.string.subscriptions_search_hint, 16);
        }

        // Adding or removing the header shifts every position, so the whole data set is refreshed
        // rather than one item.
        if (mAdapter != null) {
            mAdapter.setHasHeader(mIsEmpty);
            mAdapter.notifyDataSetChanged();
            mRecyclerView.invalidate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_feedly_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = ((RecyclerView) view.findViewById(R.id.recycler));

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity().getBaseContext(), COLUMNS);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // mAdapter is read at layout time, so it must be assigned before the RecyclerView
                // lays out; a header returns 3 and fills a row alone, other items return 1.
                return mAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The adapter gets the flag at construction; setupEmptyView later re-applies it through
        // setHasHeader.
        mAdapter = new CategoriesRecyclerAdapter(mIsEmpty);

        mRecyclerView.setAdapter(mAdapter);

        mAdapter.addAllCategoriesIterated();

        mEmptyView = view.findViewById(R.id.empty_container);
        mSearchBox = (SearchEditTextLayout) view.findViewById(R.id.search_edittext);
        mSearchButton = view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(FeedlySearchActivity.newIntent(getContext()));
            }
        });

        // Runs last because it needs mEmptyView, mSearchBox and mAdapter all assigned.
        setupEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Safe to call before or after the view exists; see setupEmptyView for both cases.
     */
    public void setIsEmpty(boolean isEmpty) {
        mIsEmpty = isEmpty;
        setupEmptyView();
    }
}
