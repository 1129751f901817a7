package com.elvodex.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lantaro.core.api.insta.models.InstaUser;
import com.elvodex.old.widget.InstaUserItemView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * List of users with a checkbox each; toggles are reported to the listener rather than applied
 * here.
 */
public class InstaUserRecyclerAdapter extends RecyclerView.Adapter<InstaUserRecyclerAdapter.ViewHolder> {
    List<InstaUser> mUsers = new ArrayList<>(); // User list

    OnItemClickListener mItemClickListener;

    // Provide a suitable constructor
    public InstaUserRecyclerAdapter(List<InstaUser> users, OnItemClickListener onItemClickListener) {
        Timber.d("FeedRecyclerAdapter users=%s", users);
        mItemClickListener = onItemClickListener;
        update(users);
    }

    /**
     * Sets showOnLock on every user in place and redraws all rows.
     */
    public void updateAll(boolean select) {
        for (InstaUser user : mUsers) {
            user.showOnLock = select;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Always copies, so passing the adapter's own list would empty it.
     */
    public void update(List<InstaUser> users) {
        Timber.d("update users=%s", users);
        mUsers.clear();
        mUsers.addAll(users);
        this.notifyDataSetChanged();
    }

    public void clear() {
        Timber.d("clear users");
        mUsers.clear();
        this.notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        InstaUserItemView v = new InstaUserItemView(parent.getContext());

        // Return a new holder instance
        return new InstaUserRecyclerAdapter.ViewHolder(v, mItemClickListener);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.mUserView.bind(mUsers.get(position));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public static interface OnItemClickListener {
        public void onItemClick(int ptr);


        public void onCheckedChanged(boolean isChecked, InstaUser user);
    }

    // Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
    public static class ViewHolder
            extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        public OnItemClickListener mItemClickListener;
        public InstaUserItemView mUserView;


        public ViewHolder(InstaUserItemView v, OnItemClickListener clickListener) {
            super(v);
            mItemClickListener = clickListener;
            mUserView = v;
            // Only the checkbox gets a click listener; the row and onItemClick are never wired
            // here.
            mUserView.getCheckBox().setOnClickListener(this);
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Check changes are handled in onClick
        }

        @Override
        public void onClick(View v) {
            Timber.d("FeedViewHolder onClick()");
            // The user is read from the view tag, so it must be set when the view binds a user.
            if (mItemClickListener != null && v instanceof CompoundButton) {
                boolean isChecked = ((CompoundButton) v).isChecked();
                Timber.d("FeedViewHolder onCheckedChanged(%d, %b)", getAdapterPosition(), isChecked);
                InstaUser user = (InstaUser) mUserView.getTag();
                if (user != null) {
                    // Only reports when the checkbox differs from the stored flag; the flag itself
                    // is left to the listener.
                    if (isChecked != user.showOnLock) {
                        mItemClickListener.onCheckedChanged(isChecked, user);
                    }

                }
            }
        }
    }
}
