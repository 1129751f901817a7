package com.elvodex.android.views.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elvodex.android.streams.Stream;

/**
 * A stream's card in the guide's services step. Its id is the stream's view id (e.g. R.id.feedly)
 * and its tag becomes that stream, which is how GuideView finds the card (findViewWithTag).
 */
public class GuideStreamView extends FrameLayout {

    public GuideStreamView(Context context) {
        super(context);
    }

    public GuideStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTag(Stream.forViewId(getId()));
    }
}
