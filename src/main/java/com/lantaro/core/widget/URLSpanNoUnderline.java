/*
 * Shows a link span in a given color without an underline and passes clicks to a listener with the
 * span's URL. onClick does not call the URLSpan implementation, so the URL is not opened here. A
 * span with no listener does nothing when clicked, and the listener can be swapped after
 * construction.
 */
package com.lantaro.core.widget;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * class handling URL styling (spannable) - this required a click listener
 * to handle click.
 *
 */
public class URLSpanNoUnderline extends URLSpan {

    private OnUrlSpanClickedListener mListener;
    private int mColor;
    public URLSpanNoUnderline(String url, int color, OnUrlSpanClickedListener onClickListener) {
        super(url);
        mListener = onClickListener;
        mColor = color;
    }

    @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(mColor);
    }

    public void setClickListener(OnUrlSpanClickedListener clickListener) {
        mListener = clickListener;
    }

    @Override
    public void onClick(View widget) {
        if(mListener != null) {
            mListener.onUrlSpanClicked(getURL());
        }
    }


    public interface OnUrlSpanClickedListener {
        void onUrlSpanClicked(String url);
    }
}
