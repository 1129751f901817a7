/*
 * Feeds a RecyclerView with categories, with an optional single header row at adapter position 0.
 * The header flag shifts every mapping between adapter positions and list indexes by one, so
 * getItemCount, isHeader, onBindViewHolder and the insert notifications all read it.
 * getItemViewType marks the header as type 1. onCreateViewHolder inflates a header TextView for
 * that type and a CategoryView for any other. A tap on a category card opens FeedlySearchActivity
 * for that category's hashtag.
 */
package com.elvodex.android.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantaro.core.models.Category;
import com.elvodex.android.R;
import com.elvodex.android.activities.FeedlySearchActivity;
import com.elvodex.android.utils.categories.CategoriesManager;
import com.elvodex.old.widget.CategoryView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Adaptor to provide the recycler view with data from category items
 * Display the contents on the view
 */

public class CategoriesRecyclerAdapter extends RecyclerView.Adapter<CategoriesRecyclerAdapter.ViewHolder> {

    //Cards Collection
    @NonNull
    private final List<Category> mCategories = new ArrayList<>(1);

    //Whether the first row is a header
    private boolean mIsShowHeader = false;

    /**
     * The header flag is set before update so that the first notifyDataSetChanged already sees the
     * right item count.
     */
    public CategoriesRecyclerAdapter(@NonNull List<Category> items, boolean hasHeader) {
        mIsShowHeader = hasHeader;
        setHasStableIds(false);
        update(items);
    }

    public CategoriesRecyclerAdapter(boolean hasHeader) {
        mIsShowHeader = hasHeader;
        setHasStableIds(false);
    }

    //Adds all the categories to the list from CategoriesManager
    public void addAllCategoriesIterated() {
        // Each category goes through addLast, so one insert is notified per item rather than a
        // single range.
        for (Category category : CategoriesManager.getCategories()) {
            addLast(category);
        }
    }

    public void addFirst(@NonNull List<Category> cats) {
        // Does nothing while the adapter holds no categories; otherwise the inserted range starts
        // after the header, at 1 when a header is shown.
        if (mCategories.size() > 0) {
            mCategories.addAll(0, cats);
            notifyItemRangeInserted(mIsShowHeader ? 1 : 0, cats.size());
        }
    }

    public void addFirst(@NonNull Category cat) {
        mCategories.add(0, cat);
        notifyItemInserted(mIsShowHeader ? 1 : 0);
    }

    /**
     * The notified position is the last adapter position, which accounts for the header when
     * shown.
     */
    public void addLast(@NonNull Category cat) {
        mCategories.add(cat);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Ignored when the list is empty; the range start is the first new adapter position.
     */
    public void addLast(@NonNull List<Category> cats) {
        if (mCategories.size() > 0) {
            mCategories.addAll(cats);
            notifyItemRangeInserted(getItemCount() - cats.size(), cats.size());
        }
    }


    public void update(@NonNull List<Category> cats) {
        // The identity check matters when the caller passes the list from getCategories, because
        // clearing it first would empty the source and leave nothing to copy back.
        if (mCategories != cats) {
            mCategories.clear();
            mCategories.addAll(cats);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mCategories.clear();
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public int getItemViewType(int position) {
        // Type 1 is the header and 0 is a category; onCreateViewHolder switches on these same
        // values.
        return isHeader(position) ? 1 : 0;
    }

    public CategoriesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CategoriesRecyclerAdapter.ViewHolder holder;
        switch (viewType) {
            case 1:
                TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.category_header, parent, false);
                holder = new CategoriesRecyclerAdapter.ViewHolder(this, tv);
                break;
            default:
                CategoryView v = (CategoryView) LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
                holder = new CategoriesRecyclerAdapter.ViewHolder(this, v);
                break;
        }
        return holder;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        if (!isHeader(position)) {
            // With a header and three categories there are four rows, so adapter position 2 maps
            // to list index 1.
            int i = mIsShowHeader ? position - 1 : position;
            Category category = mCategories.get(i);
            holder.item.bind(category);
        }
    }

    public int getItemCount() {
        // The header counts as one extra row only while the flag is set.
        return mIsShowHeader ? mCategories.size() + 1 : mCategories.size();
    }

    public void setHasHeader(boolean isShowHeader) {
        this.mIsShowHeader = isShowHeader;
    }

    public boolean isHeader(int position) {
        return mIsShowHeader && position == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @NonNull
        final CategoriesRecyclerAdapter adapter;

        @NonNull
        final CategoryView item;

        public ViewHolder(@NonNull CategoriesRecyclerAdapter adapter, @NonNull View view) {
            super(view);
            this.adapter = adapter;
            // Only a CategoryView gets the click handler and a non-null item; the header's
            // TextView leaves item null, and onBindViewHolder skips the header row, so item is
            // read only for category rows.
            if (view != null && view instanceof CategoryView) {
                item = (CategoryView) view;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked view is the CategoryView itself, so its bound category
                        // supplies the hashtag for the search screen's intent.
                        v.getContext().startActivity(FeedlySearchActivity.newIntent(v.getContext(), ((CategoryView) v).getCategory().getHashtag()));
                    }
                });
            } else {
                item = null;
            }
        }

        public void onClick(View v) {
            int pos = getAdapterPosition();
            Timber.d("onClick %d", pos);
        }
    }
}
