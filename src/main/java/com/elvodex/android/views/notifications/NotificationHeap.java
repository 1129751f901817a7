package com.elvodex.android.views.notifications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvodex.android.R;
import com.elvodex.android.corgi.StatusBarManager;
import com.elvodex.android.notifications.NotificationList;
import com.elvodex.android.notifications.NotificationSpreader;
import com.elvodex.android.notifications.OpenNotification;

/**
 * Row of small icons of the notifications that have no card of their own in the collapsed stack,
 * with the count of those that do not fit. A tap pulls the shade down to show them all.
 */
public class NotificationHeap extends LinearLayout implements View.OnClickListener {

    @NonNull
    private final NotificationList mNotifications = new NotificationList();
    private LinearLayout mIconsView;
    private TextView mCountView;
    private int mMaxIcons;

    public NotificationHeap(Context context) {
        super(context);
        init();
    }

    public NotificationHeap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_heap_height));
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.bg_notification_heap);
        }
        LayoutInflater.from(getContext()).inflate(R.layout.notification_heap_content, this, true);
        mIconsView = (LinearLayout) findViewById(R.id.heap_icons);
        mCountView = (TextView) findViewById(R.id.heap_count);
        mMaxIcons = getResources().getInteger(R.integer.corgi_status_bar_heap_icon_count);
        setOnClickListener(this);
        refresh();
    }

    public int getNotificationCount() {
        return mNotifications.size();
    }

    public void pushNotification(@NonNull OpenNotification n) {
        mNotifications.pushNotification(n);
        refresh();
    }

    public void removeNotification(@NonNull OpenNotification n) {
        mNotifications.removeNotification(n);
        refresh();
    }

    public void removeAllNotifications() {
        mNotifications.clear();
        refresh();
    }

    /**
     * The notifications of the heap that would get a card of their own if the stack had room
     * (a copy, in the order they came).
     */
    @NonNull
    public NotificationList getUnstableNotifies() {
        final NotificationList list = new NotificationList();
        for (OpenNotification n : mNotifications) {
            if (NotificationSpreader.determineDestiny(n) == NotificationSpreader.Destiny.CARD) {
                list.add(n);
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        StatusBarManager.getInstance().expand(true);
    }

    private void refresh() {
        final Context context = getContext();
        final int size = mNotifications.size();
        final int shown = Math.min(size, mMaxIcons);
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_heap_icon_size);
        final int margin = getResources().getDimensionPixelSize(R.dimen.corgi_status_bar_heap_icon_margin);

        mIconsView.removeAllViews();
        for (int i = 0; i < shown; i++) {
            final OpenNotification n = mNotifications.get(i);
            final ImageView icon = new ImageView(context);
            Drawable drawable = n.getSmallIcon(context);
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_notification_placeholder);
            }
            icon.setImageDrawable(drawable);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final LayoutParams lp = new LayoutParams(iconSize, iconSize);
            lp.leftMargin = lp.rightMargin = margin;
            mIconsView.addView(icon, lp);
        }

        final int rest = size - shown;
        mCountView.setText(rest > 0 ? "+" + rest : null);
        mCountView.setVisibility(rest > 0 ? VISIBLE : GONE);
    }
}
