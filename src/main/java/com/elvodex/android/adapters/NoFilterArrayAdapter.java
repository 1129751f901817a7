package com.elvodex.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter for an AutoCompleteTextView that offers all its items whatever the typed text, as
 * the items are already the suggestions for that text.
 */
public class NoFilterArrayAdapter<T> extends ArrayAdapter<T> {

    @NonNull
    private final List<T> mItems;

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A copy, as the filter runs on a worker thread.
            List<T> items = new ArrayList<>(mItems);
            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public NoFilterArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mItems = objects;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
