package com.elvodex.android.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;

/**
 * A {@link RatingView} bound to an int option of {@link Cfg}: it shows the stored rating and stores
 * the rating the user sets before the listener hears of it.
 */
public class PrefRatingView extends RatingView {

    @Nullable
    private CfgBase.Option mOption;

    public PrefRatingView(Context context) {
        super(context);
    }

    public PrefRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOption(@NonNull CfgBase.Option option) {
        mOption = option;
        Object value = option.getValue();
        setRating(value instanceof Integer ? (Integer) value : 0);
    }

    @Override
    protected void onRatingSet(int rating) {
        if (mOption != null) {
            Cfg.getInstance().put(getContext(), mOption.key, rating, null);
        }
        super.onRatingSet(rating);
    }
}
