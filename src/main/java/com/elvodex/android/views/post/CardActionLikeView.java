/*
 * A Button that shows a like count as its text, with a heart icon that reflects the liked state
 * and the theme. The liked flag is also exposed through Checkable, so setChecked and toggle both
 * go through setLiked. The icon depends only on mLiked and mTheme, and the count changes only the
 * text.
 */
package com.elvodex.android.views.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.Theme;

public class CardActionLikeView extends Button implements Checkable {

    @NonNull
    private Theme mTheme = Theme.DARK;
    private boolean mLiked = false;
    /**
     * Starting at -1 makes the setQuantity(0) call in onFinishInflate count as a change, so the
     * initial "0" text is set.
     */
    private int mQuantity = -1;

    public CardActionLikeView(Context context) {
        super(context);
    }

    public CardActionLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setQuantity(0);
    }

    public void setTheme(@NonNull Theme theme) {
        mTheme = theme;
        refreshHeartIcon();

        setTextColor(getResources().getColor(theme == Theme.DARK ? R.color.primary_text_default_material_dark : R.color.secondary_text_default_material_light));
    }

    public void setLiked(boolean liked) {
        // The icon is redrawn only when the liked state actually changes.
        if (mLiked != liked) {
            mLiked = liked;
            refreshHeartIcon();
        }
    }

    public void setQuantity(int quantity) {
        // A negative count throws IllegalArgumentException, and a repeated value causes no redraw.
        if (quantity < 0) {
            throw new IllegalArgumentException();
        }

        if (mQuantity != quantity) {
            mQuantity = quantity;
            refreshQuantity();
        }
    }

    /**
     * Unlike the comment view, a count change here never swaps the icon.
     */
    private void refreshQuantity() {
        setText(Integer.toString(mQuantity));
    }

    @SuppressLint("NewApi")
    private void refreshHeartIcon() {
        int icon;
        // Not liked selects the outline heart, and liked selects the filled heart. The theme picks
        // the white or grey600 variant.
        if (!mLiked) {
            if (mTheme == Theme.DARK) {
                icon = R.drawable.ic_heart_outline_white_24dp;
            } else {
                icon = R.drawable.ic_heart_outline_grey600_24dp;
            }
        } else {
            if (mTheme == Theme.DARK) {
                icon = R.drawable.ic_heart_white_24dp;
            } else {
                icon = R.drawable.ic_heart_grey600_24dp;
            }
        }

        // On JellyBean and later, the relative call puts the heart at the start side, so it
        // mirrors in right-to-left layouts.
        if (Device.hasJellyBeanApi()) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        setLiked(checked);
    }

    @Override
    public boolean isChecked() {
        return mLiked;
    }

    @Override
    public void toggle() {
        // Flips the current state through setChecked, so the change check in setLiked still
        // applies.
        setChecked(!isChecked());
    }
}
