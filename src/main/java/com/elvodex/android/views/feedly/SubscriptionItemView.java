package com.elvodex.android.views.feedly;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.interfaces.IChangeValueListener;
import com.elvodex.android.R;
import com.elvodex.android.images.glide.Images;

import timber.log.Timber;

/**
 * Row of a Feedly source: its icon, title and description and a check box that subscribes to it
 * or unsubscribes from it. Inflated from R.layout.feedly_subscription_item.
 */
public class SubscriptionItemView extends LinearLayout implements View.OnClickListener {

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mSummaryView;
    private CheckBox mSubscribeView;

    @Nullable
    private SubscriptionFeedly mSubscription;
    @Nullable
    private IChangeValueListener mListener;

    public SubscriptionItemView(Context context) {
        super(context);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.title);
        mSummaryView = (TextView) findViewById(R.id.summary);
        mSubscribeView = (CheckBox) findViewById(R.id.subscribe);
        // A click listener rather than a checked-change one, so setChecked in bind() reports
        // nothing.
        mSubscribeView.setOnClickListener(this);
    }

    /**
     * Shows the source; the listener hears of each subscribe toggle with the source as the value.
     */
    public void bind(@NonNull SubscriptionFeedly subscription, @Nullable IChangeValueListener listener) {
        mSubscription = subscription;
        mListener = listener;
        setTag(subscription);

        mTitleView.setText(subscription.title);
        // The description is not stored with cached sources; the website stands in for it.
        String summary = !TextUtils.isEmpty(subscription.description) ? subscription.description : subscription.url;
        mSummaryView.setText(summary);
        mSummaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
        mSubscribeView.setChecked(subscription.isSubsribed);

        Images.clear(mIconView);
        mIconView.setImageResource(R.drawable.ic_source_placeholder);
        String image = subscription.getImage();
        if (!TextUtils.isEmpty(image)) {
            Images.loadSource(getContext(), image, mIconView);
        }
    }

    @Override
    public void onClick(View v) {
        if (mSubscription == null) {
            return;
        }
        boolean subscribe = mSubscribeView.isChecked();
        Timber.d("onClick subscribe=%b %s", subscribe, mSubscription);
        if (subscribe == mSubscription.isSubsribed) {
            return;
        }
        mSubscription.isSubsribed = subscribe;
        if (mListener != null) {
            mListener.onChange(mSubscription);
        }
    }
}
