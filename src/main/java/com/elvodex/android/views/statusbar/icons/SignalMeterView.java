/*
 * An ImageView whose only change is to report that it has no overlapping rendering, so alpha
 * changes can be drawn without an offscreen layer.
 */
package com.elvodex.android.views.statusbar.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SignalMeterView extends ImageView {

    public SignalMeterView(Context context) {
        super(context);
    }

    public SignalMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
