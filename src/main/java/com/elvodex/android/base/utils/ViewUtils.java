/*
 * Static helpers that change Android views in place: padding, alpha, visibility, layout size,
 * scale and translation, plus a synthetic tap. The alpha helpers clamp the value and then hand
 * visibility to the two visibility setters, so a zero alpha also hides the view. Several setters
 * read the current value first and write only when it differs, which skips redundant property
 * updates. The size setters edit the view's existing layout params and then request a new layout
 * pass.
 */
package com.elvodex.android.base.utils;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("unused")
public class ViewUtils {

    public static void setPaddingDimension(@NonNull View view, int res)
    {
        // getDimension returns pixels as a float, and the cast truncates them, so 12.75 becomes
        // 12.
        int padding = (int)view.getResources().getDimension(res);
        setPadding(view, padding);
    }

    public static void setPaddingInDp(@NonNull View view, int dpSize)
    {
        // Converts dp to pixels by the screen density and truncates, so 5 dp at density 1.5 gives
        // 7.5, which becomes 7.
        int padding = (int) (dpSize * view.getResources().getDisplayMetrics().density);
        setPadding(view, padding);

    }

    public static void setPadding(@NonNull View view, int padding) {

        // A width or height of 0 skips its check, so before the view is measured any padding
        // passes.
        if ((padding > view.getWidth() && view.getWidth() > 0) || (padding > view.getHeight() && view.getHeight() > 0))
            throw new IllegalArgumentException();

        view.setPadding(padding,padding,padding,padding);
    }

    public static void setTopPadding(@NonNull View view, int topPadding) {
        view.setPadding(
                view.getPaddingLeft(),
                topPadding,
                view.getPaddingRight(),
                view.getPaddingBottom());
    }

    public static void setAlpha(@NonNull View view, float alpha) {
        // Clamps into the range 0 to 1, so 1.3 becomes 1.0 and -0.2 becomes 0.
        float trimmedValue = alpha;
        if (trimmedValue < 0)
            trimmedValue = 0;
        if (trimmedValue > 1.0f)
            trimmedValue = 1.0f;

        if (view.getAlpha() != trimmedValue)
            view.setAlpha(trimmedValue);
    }

    public static void setAlphaVisible(@NonNull View view, float alpha) {
        setAlpha(view, alpha);
        // Only an alpha of exactly 0 (or below) sets GONE, which removes the view from layout; any
        // positive alpha makes it VISIBLE.
        setVisible(view, alpha > 0.0f);
    }

    public static void setAlphaInVisible(@NonNull View view, float alpha) {
        setAlpha(view, alpha);
        // Same as setAlphaVisible, but a hidden view becomes INVISIBLE and keeps its space in
        // layout.
        setVisibleInvisible(view, alpha > 0.0f);
    }

    public static void setVisible(@NonNull View view, boolean visible) {
        // Each branch writes only when the visibility actually changes.
        if (view.getVisibility() != View.GONE && !visible)
            view.setVisibility(View.GONE);
        else if (view.getVisibility() != View.VISIBLE && visible)
            view.setVisibility(View.VISIBLE);
    }

    public static void setVisibleInvisible(@NonNull View view, boolean visible) {
        if (view.getVisibility() != View.INVISIBLE && !visible)
            view.setVisibility(View.INVISIBLE);
        else if (view.getVisibility() != View.VISIBLE && visible)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * The scale is a/b on each axis, and the translation is half the size difference. Integer
     * division runs before the float conversion, so aWidth 205 and bWidth 100 give scale 2.05 and
     * translation 52, not 52.5.
     */
    public static void changeSize(@NonNull View view, int aWidth, int bWidth, int aHeight, int bHeight) {
        if (view != null) {
                float ratioX = (float) aWidth/ (float) bWidth;
                float ratioY = (float) aHeight/ (float) bHeight;
                float translationX = (aWidth-bWidth)/2;
                float translationY = (aHeight - bHeight) / 2;

                if (ratioX != ViewCompat.getScaleX(view)) {
                    ViewCompat.setScaleX(view, ratioX);
                }
                if (ratioY != ViewCompat.getScaleY(view)) {
                    ViewCompat.setScaleY(view, ratioY);
                }
                if (translationX != ViewCompat.getTranslationX(view)) {
                    ViewCompat.setTranslationX(view, translationX);
                }
                if (translationY != ViewCompat.getTranslationY(view)) {
                    ViewCompat.setTranslationY(view, translationY);
                }
        }
    }

    /**
     * With the default centre pivot, the view grows equally on both sides. The shift (grown size
     * minus size) times (0.5 minus anchor) keeps the anchor point fixed. For width 100, scale 1.5
     * and anchorX 0, the grown width is 150 and the shift is +25, which pins the left edge.
     */
    public static void changeSize(@NonNull View view, int width, int height, float scale, float anchorX, float anchorY) {
        if (view != null) {
            // The grown size is truncated to whole pixels before the shift is worked out.
            int extendedW = (int) (width*scale);
            int extendedH = (int) (height*scale);
            float translationX = (float) ((extendedW-width)*(0.5f - anchorX));
            float translationY = (float) ((extendedH-height)*(0.5f - anchorY));

            if (scale != ViewCompat.getScaleX(view)) {
                ViewCompat.setScaleX(view, scale);
            }
            if (scale != ViewCompat.getScaleY(view)) {
                ViewCompat.setScaleY(view, scale);
            }
            if (translationX != ViewCompat.getTranslationX(view)) {
                ViewCompat.setTranslationX(view, translationX);
            }
            if (translationY != ViewCompat.getTranslationY(view)) {
                ViewCompat.setTranslationY(view, translationY);
            }
        }
    }

    public static void changeSizeY(@NonNull View view, float scale, float relativeCenterY) {
        if (view != null) {
            int width = view.getWidth();
            // Reads the current laid-out height; a view not yet measured has height 0, so its
            // shift is 0.
            int height = view.getHeight();
            int extendedH = (int) (height*scale);
            // A relativeCenterY of 0.5 gives no shift, and 0 or 1 pins the top or bottom edge.
            float translationY = (float) ((extendedH-height)*(0.5f - relativeCenterY));

            if (scale != ViewCompat.getScaleY(view)) {
                ViewCompat.setScaleY(view, scale);
            }
            if (translationY != ViewCompat.getTranslationY(view)) {
                ViewCompat.setTranslationY(view, translationY);
            }
        }
    }

    public static void setHeight(@NonNull View view, int height) {
        // This needs the view to already have layout params, which normally come from its parent,
        // or the next line throws.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        // Passing the edited params back through setLayoutParams makes the view register the
        // change.
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public static void setWidth(@NonNull View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public static void setSize(@NonNull View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }


    /**
     * Sends a DOWN and then an UP at the same point, with x and y in the view's own coordinates.
     * The UP is timestamped delta ms later, but both are dispatched at once.
     */
    public static void emulateClick(View view, float x, float y, long delta) {
        if (view != null) {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + delta;
            int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    downTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    metaState
            );

            // Dispatch touch event to view
            view.dispatchTouchEvent(motionEvent);

            // This reuses downTime so the UP belongs to the same gesture as the DOWN.
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x,
                    y,
                    metaState
            );

            view.dispatchTouchEvent(motionEvent);
        }
    }



}
