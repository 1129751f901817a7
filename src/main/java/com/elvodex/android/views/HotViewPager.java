package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.models.IContent;
import com.elvodex.android.corgi.Presenter;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The "hot" posts on the keyguard: one title per page; a tap opens the post in the feed.
 * refresh() reloads the posts from the database.
 */
public class HotViewPager extends ViewPager {

    @NonNull
    private final HotAdapter mAdapter = new HotAdapter();
    private Subscription mSubscription;

    public HotViewPager(Context context) {
        super(context);
        setAdapter(mAdapter);
    }

    public HotViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
    }

    /**
     * Loads the hot posts off the main thread and shows them.
     */
    public void refresh() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = StreamManager.getInstance().updateHot()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<IContent>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "HotViewPager refresh failed");
                    }

                    @Override
                    public void onNext(List<IContent> contents) {
                        mAdapter.setItems(contents);
                        setCurrentItem(0, false);
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    private static class HotAdapter extends PagerAdapter {

        @NonNull
        private final List<IContent> mItems = new ArrayList<>();

        void setItems(List<IContent> items) {
            mItems.clear();
            if (items != null) {
                for (IContent c : items) {
                    if (c != null && !TextUtils.isEmpty(c.getTitle())) {
                        mItems.add(c);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after every reload.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final IContent content = mItems.get(position);
            final TextView view = new TextView(container.getContext());
            view.setText(content.getTitle());
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setMaxLines(3);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setGravity(Gravity.CENTER);
            final int padding = Math.round(16 * container.getResources().getDisplayMetrics().density);
            view.setPadding(padding, 0, padding, 0);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Presenter.getInstance().openHotFeed(content);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
