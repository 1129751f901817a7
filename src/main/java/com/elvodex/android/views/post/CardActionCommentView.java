/*
 * A Button that shows a comment count as its text, with a leading comment icon chosen by theme and
 * by whether the count is zero. Both setQuantity and setTheme refresh the icon.
 */
package com.elvodex.android.views.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import com.lantaro.core.base.utils.Device;
import com.elvodex.android.R;
import com.elvodex.android.views.Theme;

public class CardActionCommentView extends Button {

    @NonNull
    private Theme mTheme = Theme.DARK;

    /**
     * Starting at -1 makes the setQuantity(0) call in onFinishInflate count as a change, so the
     * first text and icon get drawn.
     */
    private int mQuantity = -1;

    public CardActionCommentView(Context context) {
        super(context);
    }

    public CardActionCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setQuantity(0);
    }

    public void setTheme(@NonNull final Theme theme) {
        mTheme = theme;
        refreshQuantityIcon();

        // The DARK theme uses the primary dark text color, and any other theme uses the secondary
        // light color.
        setTextColor(getResources().getColor(theme == Theme.DARK ? R.color.primary_text_default_material_dark : R.color.secondary_text_default_material_light));
    }

    public void setQuantity(int quantity) {
        // A negative count throws, and a value equal to the current one is ignored without a
        // redraw.
        if (quantity < 0) {
            throw new IllegalArgumentException();
        }

        if (mQuantity != quantity) {
            mQuantity = quantity;
            refreshQuantity();
        }
    }

    private void refreshQuantity() {
        refreshQuantityIcon();
        setText(Integer.toString(mQuantity));
    }

    @SuppressLint("NewApi")
    private void refreshQuantityIcon() {
        int icon;
        // A count of 0 selects the outline icon, and any other count selects the filled icon. For
        // example, 0 gives an outline and 3 gives a filled icon.
        if (mQuantity == 0) {
            if (mTheme == Theme.DARK) {
                icon = R.drawable.ic_comment_outline_white_24dp;
            } else {
                icon = R.drawable.ic_comment_outline_grey600_24dp;
            }
        } else {
            if (mTheme == Theme.DARK) {
                icon = R.drawable.ic_comment_white_24dp;
            } else {
                icon = R.drawable.ic_comment_grey600_24dp;
            }
        }

        // On JellyBean and later, the relative call places the icon at the start side, so it
        // mirrors in right-to-left layouts. The zeros clear the other three sides.
        if (Device.hasJellyBeanApi()) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }
}
