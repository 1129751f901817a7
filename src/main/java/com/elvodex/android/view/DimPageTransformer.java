/*
 * Cross-fades pages during a swipe while shifting each page by its position times the page width
 * in the opposite direction, so pages hold their place instead of sliding.
 */
package com.elvodex.android.view;

import android.view.View;

import com.elvodex.android.utils.CommonUtils;

public class DimPageTransformer implements SwipeViewPager.PageTransformer {

    public DimPageTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        if(position < -1.0F) {
            view.setAlpha(0.0F);
            view.setTranslationX(0f);
        } else if(position <= 0.0F) {
            // Opacity is 1 at position 0 and reaches 0 at position -0.5 (and at +0.5 on the next
            // branch), so each page fades out within half a swipe.
            CommonUtils.setAlpha(view, position * 2.0F + 1.0F);
            view.setTranslationX(pageWidth * -position);
        } else if(position <= 1.0F) {
            CommonUtils.setAlpha(view, 1.0F - position * 2.0F);
            view.setTranslationX(pageWidth * -position);
        } else {
            view.setAlpha(0.0F);
            view.setTranslationX(0f);
        }
    }
}
