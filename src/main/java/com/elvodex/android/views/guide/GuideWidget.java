/*
 * Shows a single guide card for the step GuidePresenter currently reports, or hides itself when
 * there is none. On inflate it puts that step's layout into the content container and sets the
 * caption below it. The view tagged "ok" passes control to GuidePresenter.enter. The view tagged
 * "later" removes the widget from its parent first and then calls GuidePresenter.later.
 */
package com.elvodex.android.views.guide;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.ResUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.notifications.NotificationMediaView;

import timber.log.Timber;

public class GuideWidget extends RelativeLayout implements View.OnClickListener {

    private static final int REQUEST_CREATE_PATTERN = 1;
    private static final int REQUEST_CREATE_PIN = 2;

    @NonNull
    private final Handler mHandler = new Handler();

    private FrameLayout mContainer;

    private boolean mInitialized;

    private TextView mText;

    public GuideWidget(Context context) {
        super(context);
        init();
    }

    public GuideWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Only flips the guard flag; both constructors call it.
     */
    private void init() {
        if (!mInitialized) {
            mInitialized = true;
        }
    }

    @NonNull
    private GuidePresenter.Guide getCurrentGuide() {
        return GuidePresenter.getInstance().getGuide();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContainer = (FrameLayout) findViewById(R.id.content);
        mText = (TextView) findViewById(R.id.text);

        // The presenter's step is read once here; the widget does not refresh if the presenter
        // later changes.
        GuidePresenter.Guide guide = getCurrentGuide();
        if (guide != null) {
            loadView(guide);
        } else {
            setVisibility(GONE);
        }
    }

    @NonNull
    private void loadView(@NonNull final GuidePresenter.Guide guide) {
        String screenName;
        int layoutId;
        switch (guide) {
            case SECURITY:
                screenName = "Guide_Security";
                layoutId = R.layout.gw_security;
                mText.setText(R.string.guide_security_text);
                break;
            case SECURITY_FINGERPRINT:
                screenName = "Guide_Security";
                // The fingerprint step clears the caption instead of leaving text from another
                // step.
                mText.setText("");
                layoutId = R.layout.gw_fingerprint;
                break;
            case NOTIFICATIONS:
                screenName = "Guide_Notifications";
                if (Device.hasLollipopApi()) {
                    layoutId = R.layout.gw_notifications_media;
                    mText.setText(R.string.guide_notifications_media_text);
                } else {
                    layoutId = R.layout.gw_notifications;
                    mText.setText(R.string.guide_notifications_text);
                }
                break;
            case SERVICES:
                screenName = "Guide_Services";
                layoutId = R.layout.gw_services;
                mText.setText(R.string.guide_services);
                break;
            default:
                throw new RuntimeException();
        }

        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View scene = inflater.inflate(layoutId, mContainer, true);

        View btnNext = findViewWithTag("later");
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        AppCompatButton btnOk = (AppCompatButton) findViewWithTag("ok");
        if (btnOk != null) {
            btnOk.setOnClickListener(this);

            if (!Device.hasLollipopApi()) {
                btnOk.setSupportBackgroundTintList(ColorStateList.valueOf(ResUtils.getColor(context, R.color.button_raise)));
                btnOk.setTextColor(ResUtils.getColor(context, R.color.semi_white95));
            }
        }

        switch (guide) {
            case NOTIFICATIONS:
                //Create fake music widget
                NotificationMediaView mediaView = (NotificationMediaView) scene.findViewById(R.id.notification_media);
                // The media preview is filled only when the inflated layout contains it.
                if (mediaView != null) {
                    mediaView.populateFake("Come Together", "The Beatles", "Abbey Road", R.drawable.ic_guide_cover_album_40dp);
                    mediaView.onPlaybackStateChanged(PlaybackState.STATE_PLAYING);
                }
                break;
        }

        AnalyticsManager.getInstance().trackScreen(screenName, true);

    }

    @Override
    public void onClick(View v) {
        if ("later".equals(v.getTag())) {
            later();
        } else if ("ok".equals(v.getTag())) {
            enter();
        }
    }

    private void enter() {
        GuidePresenter.getInstance().enter(getContext());
    }

    private void later() {
        Timber.d("enter guide[%s]", getCurrentGuide());
        // The widget is removed from its parent before the presenter is told to postpone.
        finish();
        GuidePresenter.getInstance().later(getContext());
    }

    /**
     * Hides the widget and detaches it; the parent must be a ViewGroup for the cast to succeed.
     */
    private void finish() {
        setVisibility(GONE);
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
