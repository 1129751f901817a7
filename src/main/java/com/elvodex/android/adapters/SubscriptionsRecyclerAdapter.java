/*
 * Feeds a RecyclerView with Feedly subscription rows, all of one view type. Each row is bound
 * together with the listener given to the constructor, so value changes inside a row reach that
 * listener. Row taps are only logged with the adapter position. addFirst and addLast insert ranges
 * only once the list already has items, while update replaces the content and clear empties it,
 * each with a full data-set notification.
 */
package com.elvodex.android.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.interfaces.IChangeValueListener;
import com.elvodex.android.R;
import com.elvodex.android.views.feedly.SubscriptionItemView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Adaptor to provide the recycler view with data from subscription items
 */
public class SubscriptionsRecyclerAdapter extends RecyclerView.Adapter<SubscriptionsRecyclerAdapter.ViewHolder> {

    //Subscriptions from feedly to be added to the recyclerview
    @NonNull
    private final List<SubscriptionFeedly> mSubscriptions = new ArrayList<>(1);

    /**
     * Passed unchanged to every row's bind, so one listener hears changes from every subscription.
     */
    private final IChangeValueListener mListener;

    public SubscriptionsRecyclerAdapter(@NonNull List<SubscriptionFeedly> items, IChangeValueListener listener) {
        mListener = listener;
        setHasStableIds(false);
        update(items);
    }

    public void addFirst(@NonNull List<SubscriptionFeedly> feeds) {
        // With no rows yet this does nothing; otherwise the new items go in at index 0 and the
        // range from 0 to their count is notified.
        if (mSubscriptions.size() > 0) {
            mSubscriptions.addAll(0, feeds);
            notifyItemRangeInserted(0, feeds.size());
        }
    }


    public void addLast(@NonNull List<SubscriptionFeedly> feeds) {
        if (mSubscriptions.size() > 0) {
            mSubscriptions.addAll(feeds);
            // The range start is the first new index after adding.
            notifyItemRangeInserted(mSubscriptions.size() - feeds.size(), feeds.size());
        }
    }

    public void update(@NonNull List<SubscriptionFeedly> feeds) {
        // Guards against clearing the list when the caller hands back the list from getFeeds,
        // which would leave nothing to copy.
        if (mSubscriptions != feeds) {
            mSubscriptions.clear();
            mSubscriptions.addAll(feeds);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes all rows and notifies the view.
     */
    public void clear() {
        mSubscriptions.clear();
        notifyDataSetChanged();
    }

    public List<SubscriptionFeedly> getFeeds() {
        return mSubscriptions;
    }

    public int getItemViewType(int position) {
        // There is a single view type, so onCreateViewHolder ignores viewType.
        return 0;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a SubscriptionItemView, as the cast requires.
        SubscriptionItemView v = (SubscriptionItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.feedly_subscription_item, parent, false);

        return new ViewHolder(this, v);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        SubscriptionFeedly content = mSubscriptions.get(position);

        holder.item.bind(content, mListener);
    }

    public int getItemCount() {
        return mSubscriptions.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @NonNull
        final SubscriptionsRecyclerAdapter adapter;

        @NonNull
        final SubscriptionItemView item;

        public ViewHolder(@NonNull SubscriptionsRecyclerAdapter adapter,  @NonNull SubscriptionItemView view) {
            super(view);
            this.adapter = adapter;
            item = view;
            // The holder listens on the whole row, and its onClick only logs the tapped position.
            view.setOnClickListener(this);
        }

        public void onClick(View v) {
            int pos = getAdapterPosition();
            Timber.d("onClick %d", pos);
        }
    }
}
