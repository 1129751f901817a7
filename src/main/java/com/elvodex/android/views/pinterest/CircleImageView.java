package com.elvodex.android.views.pinterest;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round image for the pin menu: the circleimageview library's view (image cropped to a circle over
 * an optional fill colour and border). Like the library, it only accepts
 * ImageView.ScaleType.CENTER_CROP.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
