/*
 * ListView adapter that renders subscriptions, each row showing a title, a decoded site address,
 * an optional description, a subscribe button, a show-on-lock toggle and an icon. Rows are
 * recycled through a ViewHolder kept in the row's tag. A subscribe click flips the item's
 * isSubsribed flag and asks OnEditValueListener to apply it; the button changes only if the
 * listener returns true, and otherwise the flag is restored. The lock toggle changes the item and
 * its own selected state without consulting the listener. The list given to the constructor is
 * held by reference, and updateSubsList refills that same list.
 */
package com.elvodex.android.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvodex.android.R;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.api.feedly.models.SubscriptionFeedly;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.imageloader.ImageViewTagImpl;

import java.util.List;

public class SubscriptionsBaseAdapter extends BaseAdapter {

    /**
     * Caches the child views of one row so a recycled row avoids repeated findViewById calls.
     */
    static class ViewHolder {
        SubscriptionFeedly object;
        TextView name;
        TextView webSite;
        TextView description;
        TextView categories;
        ImageView icon;
        ImageView watch;
        Button checkbox;
    }
    protected static final String tag = null;
    private List<SubscriptionFeedly> subscriptions ;
    private LayoutInflater mInflater;
    private OnEditValueListener mOnEditValueListener;
    private int mColor = Color.BLACK;

    /**
     * Returns true when the subscription change was applied; the adapter treats false or a thrown
     * exception as a refusal.
     */
    public interface OnEditValueListener {
        public boolean onEditValue(SubscriptionFeedly obj);
    }

    /**
     * The list is kept, not copied, so later changes made through updateSubsList also change the
     * caller's list.
     */
    public SubscriptionsBaseAdapter(List<SubscriptionFeedly> list, OnEditValueListener onEditValueListener, int color, LayoutInflater inflater) {

        subscriptions = list;
        mInflater = inflater;
        mOnEditValueListener = onEditValueListener;
        mColor = color;
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    @Override
    public Object getItem(int position) {
        return subscriptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list is reordered or refilled.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            // Inflated with a null parent, so layout parameters declared on the row's root element
            // are ignored.
            v = mInflater.inflate(R.layout.subscribe_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)v.findViewById(R.id.name);
            holder.checkbox = (Button) v.findViewById(R.id.subs_button);
            holder.webSite = (TextView)v.findViewById(R.id.website);
            holder.description = (TextView)v.findViewById(R.id.description);
            holder.categories = (TextView)v.findViewById(R.id.categories);
            holder.icon = (ImageView)v.findViewById(R.id.fav_icon);
            holder.watch = (ImageView)v.findViewById(R.id.watch_button);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }
        final SubscriptionFeedly subs = subscriptions.get(position);
        holder.name.setText(subs.title);
        // The decoded address is shown as text and also used below to build the favicon address.
        String webSite = SSApiService.decodeSourceUrl(subs.url);
        holder.webSite.setText(webSite);

        // A null or empty description hides the view, and its text is cleared so a recycled row
        // does not keep an earlier item's text.
        if(subs.description != null && subs.description.length() != 0 ) {
            holder.description.setText(subs.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        }
            // The item is stored in the view's tag, so the click handler reads whichever item the
            // row is currently bound to.
            holder.checkbox.setTag(subs);
            if (subs.isSubsribed) {
                holder.checkbox.setText(R.string.unsubscribe);
            } else {
                holder.checkbox.setText(R.string.subscribe);
            }
            holder.checkbox.setSelected(subs.isSubsribed);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionFeedly subscribe = (SubscriptionFeedly) v.getTag();
                    if (subscribe != null) {
                        boolean isChecked = false;
                        // The button's selected state stands for the current state, and the click
                        // asks for the opposite. Example: a selected (subscribed) button gives
                        // isChecked false; if the listener returns true the button is deselected
                        // and labelled subscribe, and otherwise isSubsribed goes back to true.
                        if(!v.isSelected()) {
                            isChecked = true;
                        }
                        VLog.d(tag, "onSubscribeButton:" + isChecked + " subscribe=" + subscribe);
                        subscribe.isSubsribed = isChecked;
                        boolean res = false;
                        try {
                            res = mOnEditValueListener.onEditValue(subscribe);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(res) {
                            // Selected state and label change only after the listener accepts, so
                            // the button never shows a state the listener refused.
                            v.setSelected(isChecked);
                            if (isChecked) {
                                ((Button) v).setText(R.string.unsubscribe);
                            } else {
                                ((Button) v).setText(R.string.subscribe);
                            }
                        } else {
                            // listener refused the change, restore the previous state
                            subscribe.isSubsribed = isChecked ? false: true;
                        }
                    }
                }
            });

            holder.watch.setTag(subs);
            holder.watch.setSelected(subs.isShowOnTheLock);
            holder.watch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionFeedly subscribe = (SubscriptionFeedly) v.getTag();
                    if (subscribe != null) {
                        boolean isChecked = false;
                        // Same toggle logic as the subscribe button, but it changes only the item
                        // and this view; nothing is told of the change.
                        if(!v.isSelected()) {
                            isChecked = true;
                        }
                        VLog.d(tag, "onShowOnTheLockButton:" + isChecked + " subscribe=" + subscribe);
                        subscribe.isShowOnTheLock = isChecked;
                        v.setSelected(isChecked);
                    }
                }
            });

        // Load the feed's visual, otherwise the site's favicon
        if(subs.visualUrl != null) {
            new ImageViewTagImpl(subs.visualUrl);
            // Glide is given the application context, so the load is tied to the application
            // rather than to an activity.
            Glide.with(holder.icon.getContext().getApplicationContext())
                    .load(subs.visualUrl)
                    .into(holder.icon);
        } else if(webSite != null && webSite.length() > 0) {
            // The site's favicon is requested from Google's favicon service, using the decoded
            // site text as the domain.
            final String favIconUrl = "http://www.google.com/s2/favicons?domain=" + webSite;
            new ImageViewTagImpl(favIconUrl);
            Glide.with(holder.icon.getContext().getApplicationContext())
                    .load(favIconUrl)
                    .into(holder.icon);
        } else {
            // With neither address, a plain white colour resource is shown so the row does not
            // keep a previous item's icon.
            holder.icon.setImageResource(R.color.white);
        }

        return v;
    }

    public void updateSubsList(List<SubscriptionFeedly> list) {
        VLog.d(tag, "!!!!!!!!!!!!!!!!!!!!updateSubsList:" + list + "-" + (list == null ? "0" : "" + list.size()));
        // The held list is cleared and refilled in place, and notifyDataSetInvalidated makes the
        // attached view rebuild its rows from the new contents.
        subscriptions.clear();
        subscriptions.addAll(list);
        notifyDataSetInvalidated();
    }
}
