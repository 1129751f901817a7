package com.elvodex.android.views.paging;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lantaro.core.utils.views.ViewUtils;

public class DimPageTransformer implements ViewPager.PageTransformer {

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // The pages stay in place instead of sliding, and only the alpha changes.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setTranslationX(0);

        } else if (position <= 0) { // [-1,0]
            // Fade the page in and counteract the default slide transition
            ViewUtils.setAlpha(view, 1 + 2 * position);
            // Cancels the pager's own slide; e.g. at -0.25 on a 400 px page the shift is +100 px,
            // and alpha is 0.5, reaching 0 at -0.5.
            view.setTranslationX(pageWidth * -position);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            ViewUtils.setAlpha(view, 1 - 2 * position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setTranslationX(0);
        }
    }
}
