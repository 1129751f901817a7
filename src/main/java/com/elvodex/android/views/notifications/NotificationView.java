package com.elvodex.android.views.notifications;

import android.animation.Animator;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantaro.core.utils.PendingIntentUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.anims.AnimatorListenerAdapterCancelable;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.notifications.OpenNotification;
import com.elvodex.android.utils.views.ViewExpander;

import java.util.Date;

import timber.log.Timber;

/**
 * Card of one notification: icon, title, text and time; expanded it shows the long text and the
 * actions. While chained (the shade is collapsed) a tap expands the card for a while and a double
 * tap opens the notification; unchained (the shade is expanded) a tap opens it at once. Opening
 * and actions go through the lock's secure action, so they ask for the unlock first.
 */
public class NotificationView extends LinearLayout implements View.OnClickListener {

    /**
     * A card expanded by a tap collapses by itself after this time.
     */
    private static final long SELF_COLLAPSE_DELAY = 6000;

    @Nullable
    private OpenNotification mNotification;

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mMessageView;
    private TextView mTimeView;
    private TextView mInfoView;
    private ViewGroup mActionsView;

    private boolean mUnchained;
    private boolean mTapping;

    @NonNull
    private final ViewExpander mExpander = new ViewExpander(this) {
        @Override
        protected void onExpand(boolean animate) {
            bindContent(true);
        }

        @Override
        protected void onCollapse(boolean animate) {
            bindContent(false);
        }
    };

    /**
     * Runs when no second tap came: toggles the card.
     */
    @NonNull
    private final Runnable mToggleRunnable = new Runnable() {
        @Override
        public void run() {
            setTapping(false);
            if (isExpanded()) {
                collapse(true);
            } else {
                expand(true);
                notifySelfExpanded();
                postDelayed(mCollapseRunnable, SELF_COLLAPSE_DELAY);
            }
        }
    };

    @NonNull
    private final Runnable mCollapseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mUnchained) {
                collapse(true);
            }
        }
    };

    public NotificationView(Context context) {
        super(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.title);
        mMessageView = (TextView) findViewById(R.id.message);
        mTimeView = (TextView) findViewById(R.id.time);
        mInfoView = (TextView) findViewById(R.id.info);
        mActionsView = (ViewGroup) findViewById(R.id.actions);
        setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeToggleAndCollapseCallbacks();
        mTapping = false;
        super.onDetachedFromWindow();
    }

    @Nullable
    public OpenNotification getNotification() {
        return mNotification;
    }

    public void setNotification(@NonNull OpenNotification notification) {
        mNotification = notification;
        // The icon is the same in both looks, so it is loaded once per notification.
        if (mIconView != null) {
            Drawable icon = notification.getLargeIcon(getContext());
            if (icon == null) {
                icon = notification.getSmallIcon(getContext());
            }
            mIconView.setImageDrawable(icon);
        }
        bindContent(isExpanded());
    }

    public boolean isExpanded() {
        return mExpander.isExpanded();
    }

    public void expand(boolean animate) {
        mExpander.expand(animate);
    }

    public void collapse(boolean animate) {
        removeCallbacks(mCollapseRunnable);
        mExpander.collapse(animate);
    }

    /**
     * Unchained cards (in the expanded shade) open the notification on a single tap and stay as
     * the shade sets them.
     */
    public void setUnchained(boolean unchained) {
        mUnchained = unchained;
        if (unchained) {
            removeCallbacks(mCollapseRunnable);
        }
    }

    public boolean isUnchained() {
        return mUnchained;
    }

    /**
     * Tapping is the time between a first tap and the toggle, in which a second tap opens the
     * notification. Setting it false forgets a first tap.
     */
    public void setTapping(boolean tapping) {
        if (mTapping != tapping) {
            mTapping = tapping;
            if (!tapping) {
                removeCallbacks(mToggleRunnable);
            }
            setActivated(tapping);
        }
    }

    public void removeToggleAndCollapseCallbacks() {
        removeCallbacks(mToggleRunnable);
        removeCallbacks(mCollapseRunnable);
    }

    /**
     * Animator of the card's height; the card wraps its content again when it ends.
     */
    @NonNull
    public Animator prepareResizeAnimator(int from, int to, int duration) {
        final Animator animator = ViewExpander.newResizeAnimator(this, from, to, duration);
        animator.addListener(new AnimatorListenerAdapterCancelable() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isCanceled()) {
                    ViewExpander.RESIZE_PROPERTY.set(NotificationView.this,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
        return animator;
    }

    @Override
    public void onClick(View v) {
        if (mNotification == null) {
            return;
        }
        if (mUnchained) {
            performOpen();
        } else if (mTapping) {
            // The second tap.
            setTapping(false);
            removeToggleAndCollapseCallbacks();
            performOpen();
        } else {
            removeToggleAndCollapseCallbacks();
            setTapping(true);
            postDelayed(mToggleRunnable, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    private void notifySelfExpanded() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof NotificationStackView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((NotificationStackView) parent).onNotificationViewSelfExpanded(this);
        }
    }

    /**
     * Sends the content intent of the notification after the unlock; an auto-cancel notification
     * is dismissed then.
     */
    private void performOpen() {
        final OpenNotification n = mNotification;
        if (n == null) {
            return;
        }
        final PendingIntent pi = n.getNotification().contentIntent;
        if (pi == null) {
            Timber.d("Notification %s has nothing to open", n);
            return;
        }
        Presenter.getInstance().postSecureAction(new Runnable() {
            @Override
            public void run() {
                if (PendingIntentUtils.sendPendingIntent(pi)
                        && (n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    n.dismiss();
                }
            }
        }, true);
    }

    private void performAction(@NonNull final PendingIntent pi) {
        Presenter.getInstance().postSecureAction(new Runnable() {
            @Override
            public void run() {
                PendingIntentUtils.sendPendingIntent(pi);
            }
        }, true);
    }

    /**
     * Shows the notification in its collapsed or expanded look.
     */
    protected void bindContent(boolean expanded) {
        final OpenNotification n = mNotification;
        if (n == null || mTitleView == null) {
            return;
        }
        final Context context = getContext();

        CharSequence title = expanded && !TextUtils.isEmpty(n.titleBigText) ? n.titleBigText : n.titleText;
        mTitleView.setText(title);
        ViewUtils.setVisible(mTitleView, !TextUtils.isEmpty(title));

        final CharSequence message = expanded ? getBigMessage(n) : getMessage(n);
        mMessageView.setText(message);
        mMessageView.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
        ViewUtils.setVisible(mMessageView, !TextUtils.isEmpty(message));

        final long time = n.getTime();
        mTimeView.setText(time > 0 ? DateFormat.getTimeFormat(context).format(new Date(time)) : null);

        final CharSequence info = !TextUtils.isEmpty(n.infoText) ? n.infoText
                : n.getNumber() > 0 ? String.valueOf(n.getNumber()) : n.subText;
        mInfoView.setText(info);
        ViewUtils.setVisible(mInfoView, !TextUtils.isEmpty(info));

        bindActions(n, expanded);
    }

    private void bindActions(@NonNull OpenNotification n, boolean expanded) {
        mActionsView.removeAllViews();
        final int count = NotificationCompat.getActionCount(n.getNotification());
        if (!expanded || count == 0) {
            mActionsView.setVisibility(GONE);
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            final NotificationCompat.Action action = NotificationCompat.getAction(n.getNotification(), i);
            if (action == null || action.actionIntent == null) {
                continue;
            }
            final TextView button = (TextView) inflater.inflate(
                    R.layout.view_notification_action, mActionsView, false);
            button.setText(action.title);
            final PendingIntent pi = action.actionIntent;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(pi);
                }
            });
            mActionsView.addView(button);
        }
        mActionsView.setVisibility(mActionsView.getChildCount() > 0 ? VISIBLE : GONE);
    }

    @Nullable
    private static CharSequence getMessage(@NonNull OpenNotification n) {
        if (!TextUtils.isEmpty(n.messageText)) {
            return n.messageText;
        }
        if (n.messageTextLines != null) {
            return n.messageTextLines[0];
        }
        return n.messageBigText;
    }

    @Nullable
    private static CharSequence getBigMessage(@NonNull OpenNotification n) {
        if (!TextUtils.isEmpty(n.messageBigText)) {
            return n.messageBigText;
        }
        if (n.messageTextLines != null) {
            return TextUtils.join("\n", n.messageTextLines);
        }
        return n.messageText;
    }
}
