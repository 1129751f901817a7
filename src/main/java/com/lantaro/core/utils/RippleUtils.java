/*
 * Builds ripple backgrounds from drawable resources and attaches them to views, and skips the work
 * entirely while power saving is on.
 */
package com.lantaro.core.utils;

import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;

import codetail.graphics.drawables.DrawableHotspotTouch;
import codetail.graphics.drawables.LollipopDrawable;
import codetail.graphics.drawables.LollipopDrawablesCompat;

import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.views.ViewUtils;

public class RippleUtils {
    public static final int RIPPLE_SCROLLABLE_DELAY = 200;

    public static LollipopDrawable getRipple(@NonNull final Resources res, @DrawableRes int downStateRippleId) {
        // The cast throws ClassCastException if the resource does not inflate to a
        // LollipopDrawable.
        LollipopDrawable rippleDrawable = (LollipopDrawable) LollipopDrawablesCompat
                .getDrawable(res, downStateRippleId);
        return rippleDrawable;
    }

    @SuppressWarnings("deprecation")
    public static void addRipple(@NonNull final View container, @NonNull final Resources res, @DrawableRes int downStateRippleId) {
        if (PowerSaveDetector.isNotPowerSaving()) {
            LollipopDrawable rippleDrawable = getRipple(res, downStateRippleId);
            ViewUtils.Compat.setBackground(container, rippleDrawable);

            // The listener gets the same drawable instance that was set as the background, so
            // touches drive the visible ripple; it replaces any touch listener the view already
            // had.
            container.setOnTouchListener(new DrawableHotspotTouch(rippleDrawable));
        }
    }
}
