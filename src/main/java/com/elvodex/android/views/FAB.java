package com.elvodex.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;

/**
 * Round floating action button: an icon centred on an accent-coloured circle that darkens while
 * pressed. A background set in XML replaces the circle. Without an exact size it measures to
 * fab_size.
 */
public class FAB extends ImageView {

    public FAB(Context context) {
        this(context, null);
    }

    public FAB(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getBackground() == null) {
            int color = ResUtils.getColor(getContext(), R.color.colorAccent);
            ViewUtils.Compat.setBackground(this, createCircle(color));
        }
        setScaleType(ScaleType.CENTER);
        setClickable(true);
        setFocusable(true);
        ViewCompat.setElevation(this, getResources().getDisplayMetrics().density * 6);
    }

    private static Drawable createCircle(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        int pressedColor = Color.HSVToColor(Color.alpha(color), hsv);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createOval(pressedColor));
        drawable.addState(new int[]{}, createOval(color));
        return drawable;
    }

    private static Drawable createOval(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getResources().getDimensionPixelSize(R.dimen.fab_size);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
