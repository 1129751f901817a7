/*
 * Shows a rating widget inside a settings row. Each time the row's view is bound, the
 * PrefRatingView with id rating is found, given the Cfg option internal_rating, and wired to the
 * stored rating listener.
 */
package com.elvodex.android.fragments.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.views.PrefRatingView;
import com.elvodex.android.views.RatingView;

public class RatingPreference extends Preference {

    private View mView;
    private PrefRatingView mRatingView;
    private RatingView.OnRatingSetListener mListener;

    @TargetApi(21)
    public RatingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RatingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RatingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = view;
        initRatingView(mView);
    }

    /**
     * Can be called before or after binding. The listener is kept so a later onBindView attaches
     * it, and it is also applied at once if a rating view is already bound.
     */
    public void setListener(RatingView.OnRatingSetListener listener) {
        mListener = listener;
        if (mRatingView != null) {
            mRatingView.setOnRatingChangeListener(mListener);
        }
    }

    /**
     * Runs on every bind, so whichever row view the framework passes in gets the option and the
     * current listener.
     */
    private void initRatingView(View view) {
        mRatingView = (PrefRatingView) view.findViewById(R.id.rating);
        mRatingView.setOption(Cfg.getInstance().getOption("internal_rating"));
        mRatingView.setOnRatingChangeListener(mListener);
    }
}
