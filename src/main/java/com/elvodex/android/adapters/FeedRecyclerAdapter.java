/*
 * Feeds a RecyclerView with content cards, where the kind of card decides its layout and whether a
 * tap expands it. update first prepends synthetic cards: a feedback card when FeedbackHelper says
 * it is time, and a streams card when Cfg reports no stream connected. It then copies the list in.
 * getItemViewType maps each item's stream and image to a layout, and onCreateViewHolder requires
 * every layout root to implement IRecyclable and IFeedCardItem, keeping weak references for
 * recycle. A tap on an expandable card calls toggle, which closes any other open item in the list
 * and saves each open-state change through StreamManager.
 */
package com.elvodex.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.IContentMedia;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.IFeedCardItem;
import com.elvodex.android.utils.FeedbackHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class FeedRecyclerAdapter extends RecyclerView.Adapter<FeedRecyclerAdapter.ViewHolder> implements IRecyclable {

    private static final int TYPE_SMALL = 1;
    private static final int TYPE_NORMAL = 2;
    private static final int TYPE_IMMERSIVE = 3;
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_ADS = 5;
    private static final int TYPE_FEEDBACK = 6;
    private static final int TYPE_STREAMS = 7;

    @NonNull
    private final List<IContent> mFeeds = new ArrayList<>(1);

    //Post and whether its open or not.
    private final HashMap<IContent, Boolean> mHashMap = new HashMap<>();

    @NonNull
    IContent mOpenItem = null;

    /**
     * Weak references let views the RecyclerView discards be garbage-collected, while recycle can
     * still reach the ones that are alive.
     */
    private List<WeakReference<IRecyclable>> mRecyclableViews = new ArrayList<>();

    public FeedRecyclerAdapter(@NonNull List<IContent> feeds) {
        setHasStableIds(false);
        update(feeds);
    }

    //Expanding and collapsing current item
    private void toggle(@NonNull IFeedCardItem item, int position) {
        // Out-of-range positions, such as the -1 that getAdapterPosition returns for a holder no
        // longer in the adapter, come back null here and end the toggle.
        IContent content = getContent(position);
        if (content == null) {
            Timber.e("toggle can't find item in %d position", position);
            return;
        }

        // Opening closes every other open item, saving each change and rebinding its card, so only
        // one stays expanded.
        if (!content.isOpen()) {
            if (mOpenItem != null && mOpenItem.isOpen()) {
                mOpenItem.setOpen(false);
                StreamManager.getInstance().save(mOpenItem);
            }
            for (IContent f : mFeeds) {
                if (f.isOpen()) {
                    f.setOpen(false);
                    StreamManager.getInstance().save(f);
                    notifyItemChanged(mFeeds.indexOf(f));
                }
            }
            content.setOpen(true);
            item.expand(true);
        } else {
            // Closing changes only this item and its card.
            mOpenItem = null;
            content.setOpen(false);
            item.collapse(true);
        }
        // Both branches save the tapped item's new open state.
        StreamManager.getInstance().save(content);
    }

    private IContent getContent(int position) {
        IContent content = null;
        try {
            content = mFeeds.get(position);
        } catch (IndexOutOfBoundsException e) {
            // Out of range: return null
        }
        return content;
    }

    public void addFirst(@NonNull List<IContent> feeds) {
        if (mFeeds.size() > 0) {

            IContent first = mFeeds.get(0);
            // A streams card at index 0 stays on top, so new items go in just below it.
            if (first.getStream() == ContentStream.STREAMS.ordinal()) {
                mFeeds.addAll(1, feeds);
                notifyItemRangeInserted(1, feeds.size());
            } else {

                mFeeds.addAll(0, feeds);
                notifyItemRangeInserted(0, feeds.size());
            }
        } else {
            mFeeds.addAll(feeds);
            notifyItemRangeInserted(0, feeds.size());
        }
    }

    public void addFirst(@NonNull IContent feed) {

        if (mFeeds.size() > 0) {
            IContent first = mFeeds.get(0);
            if (first.getStream() == ContentStream.STREAMS.ordinal()) {
                add(1, feed);
                return;
            }
        }

        add(0, feed);
    }

    public void addLast(@NonNull IContent feed) {
        // getItemCount equals the list size here, so this always appends.
        add(getItemCount(), feed);
    }


    public void add(int position, @NonNull IContent feed) {
        // Positions past the end become an append: with 3 items, position 7 inserts and notifies
        // at 3.
        if (mFeeds.size() >= position) {
            mFeeds.add(position, feed);
            notifyItemInserted(position);
        } else {

            int size = mFeeds.size();
            mFeeds.add(size, feed);
            notifyItemInserted(size);
        }
    }

    public void addLast(@NonNull List<IContent> feeds) {
        if (mFeeds.size() > 0) {
            mFeeds.addAll(feeds);
            // Ignored when empty; the range start is the first new index after adding.
            notifyItemRangeInserted(mFeeds.size() - feeds.size(), feeds.size());
        }
    }

    public void update(@NonNull List<IContent> feeds) {

        // Synthetic cards are inserted into the caller's list before it is copied, so the caller
        // sees them in its own list too.
        addAdditionalCards(feeds);

        // The copy is skipped when the argument is mFeeds itself, which avoids clearing the very
        // list being copied.
        if (mFeeds != feeds) {
            mFeeds.clear();
            mFeeds.addAll(feeds);
        }
        notifyDataSetChanged();
    }

    private void addAdditionalCards(List<IContent> feeds) {

        // Feedback goes in at index 0 first and streams then goes in at 0 above it, so [A, B] can
        // become [streams, feedback, A, B]; addFirst relies on the streams card being first.
        addFeedbackCards(feeds);

        addStreamsCards(feeds);
    }

    private void addFeedbackCards(List<IContent> feeds) {
        // The feedback card is added only to a non-empty list.
        if (feeds.size() > 0 && FeedbackHelper.isFeedbackChatBadgeTime()) {
            IContent feedback = new Content();
            feedback.setStream(ContentStream.FEEDBACK.ordinal());
            feeds.add(0, feedback);
        }
    }

    private void addStreamsCards(List<IContent> feeds) {
        boolean streamConnected = Cfg.getInstance().isStreamConnected();

        if (!streamConnected) {
            Timber.d("addStreamsCards");
            IContent streams = new Content();
            streams.setStream(ContentStream.STREAMS.ordinal());
            feeds.add(0, streams);
        }
    }

    public void clear() {
        mFeeds.clear();
    }

    public List<IContent> getFeeds() {
        return mFeeds;
    }

    public int getItemViewType(int position) {
        IContent content = mFeeds.get(position);

        if (content != null) {

            if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
                // Instagram posts always get a large layout; the ui_post_image_immersive setting
                // picks immersive over normal.
                return Cfg.getInstance().getBoolean("ui_post_image_immersive") ? TYPE_IMMERSIVE : TYPE_NORMAL;

            } else if (content.getStream() == ContentStream.FEEDBACK.ordinal()) {

                return TYPE_FEEDBACK;

            } else if (content.getStream() == ContentStream.ADS.ordinal()) {

                return TYPE_ADS;

            } else if (content.getStream() == ContentStream.STREAMS.ordinal()) {

                return TYPE_STREAMS;

            } else {

                // Other streams choose by their image: no image or an image without a URL gives
                // the text layout, a thumbnail gives the small layout, and anything else gives
                // normal.
                IContentMedia image = content.getContentImage();
                if (image == null || !image.hasUrl()) {
                    return TYPE_TEXT;
                } else {
                    return image.isThumbnail() ? TYPE_SMALL : TYPE_NORMAL;
                }
            }
        }

        return TYPE_TEXT;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutRes;
        switch (viewType) {
            case TYPE_NORMAL:
            // default shares the normal layout, so an unknown type still inflates a post card.
            default:
                layoutRes = R.layout.view_post_normal;
                break;
            case TYPE_SMALL:
                layoutRes = R.layout.view_post_small;
                break;
            case TYPE_IMMERSIVE:
                layoutRes = R.layout.view_post_immersive;
                break;
            case TYPE_TEXT:
                layoutRes = R.layout.view_post_text;
                break;
            case TYPE_ADS:
                layoutRes = R.layout.view_post_ads;
                break;
            case TYPE_FEEDBACK:
                layoutRes = R.layout.view_post_feedback;
                break;
            case TYPE_STREAMS:
                Timber.d("onCreateViewHolder TYPE_STREAMS");
                layoutRes = R.layout.view_post_streams;
                // This is tracked once per holder created, not once per bind, so scrolling that
                // reuses the streams holder logs nothing new.
                AnalyticsManager.getInstance().trackGuideWidgetScreen("Streams_Card");
                break;
        }
        View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);

        // recycle depends on every created view being IRecyclable, so a layout without it fails as
        // soon as it is created.
        if (!(v instanceof IRecyclable)) {
            throw new RuntimeException("View not Implement IRecyclable");
        }

        mRecyclableViews.add(new WeakReference<>((IRecyclable) v));

        //Ads, feedback and streams cards are not expandable
        return new ViewHolder(this, v, viewType != TYPE_ADS && viewType != TYPE_FEEDBACK && viewType != TYPE_STREAMS);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions map directly to list indexes, since the synthetic cards live inside mFeeds
        // rather than as an offset.
        IContent content = mFeeds.get(position);

        holder.item.bind(content);
    }

    public int getItemCount() {
        return mFeeds.size();
    }

    @Override
    public void recycle() {
        // The data list is cleared without a notification; each view that can still be reached is
        // recycled and its reference dropped.
        clear();
        for (Reference<IRecyclable> rv : mRecyclableViews) {
            if (rv.get() != null) {
                rv.get().recycle();
                rv.clear();
            }
        }
        mRecyclableViews.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @NonNull
        final FeedRecyclerAdapter adapter;

        @NonNull
        final IFeedCardItem item;

        public ViewHolder(@NonNull FeedRecyclerAdapter adapter, @NonNull View view, boolean allowExpand) {
            super(view);
            this.adapter = adapter;
            // The layout root must also implement IFeedCardItem, since binding and expanding go
            // through it.
            item = (IFeedCardItem) view;
            if (allowExpand) {
                // Without the internal click listener, toggle is never reached, so ads, feedback
                // and streams cards stay as they are.
                item.setInternalOnClickListener(this);
            }
        }

        public void onClick(View v) {

            int pos = getAdapterPosition();
            adapter.toggle(item, pos);
        }
    }
}
