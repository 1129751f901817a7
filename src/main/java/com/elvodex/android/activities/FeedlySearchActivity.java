package com.elvodex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.feedly.SearchFragment;

import timber.log.Timber;

/**
 * Search of Feedly sources. Opened empty from the search box of the categories, or with a
 * category's hashtag as the query.
 */
public class FeedlySearchActivity extends BaseActivity {

    private static final String EXTRA_HASHTAG = "feedly_search:hashtag";
    private static final String TAG_SEARCH = "search";

    @NonNull
    public static Intent newIntent(@NonNull Context context) {
        return new Intent(context, FeedlySearchActivity.class);
    }

    /**
     * @param hashtag the query to search at once, e.g. "#tech"; null or empty opens an empty
     *                search.
     */
    @NonNull
    public static Intent newIntent(@NonNull Context context, @Nullable String hashtag) {
        Intent intent = newIntent(context);
        intent.putExtra(EXTRA_HASHTAG, hashtag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedly_search);

        // After a recreation the fragment comes back with the query it saved.
        if (savedInstanceState == null) {
            String hashtag = getIntent().getStringExtra(EXTRA_HASHTAG);
            Timber.d("onCreate hashtag=%s", hashtag);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SearchFragment.newInstance(hashtag), TAG_SEARCH)
                    .commit();
        }
    }
}
