package com.elvodex.android.views.corgi.feed.magazine.autofit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text shrinks to fit its width and max lines, down to the library's minTextSize
 * attribute. The fitting is done by the autofit library's helper; this view feeds it the size and
 * line limits set on the view, as the library's own AutofitTextView does, and exposes it through
 * the project's AutofitHelper.
 */
public class AutofitTextView extends TextView {

    private AutofitHelper mHelper;

    public AutofitTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mHelper = new AutofitHelper(this,
                me.grantland.widget.AutofitHelper.create(this, attrs, defStyle));
    }

    public AutofitHelper getAutofitHelper() {
        return mHelper;
    }

    /**
     * Stops fitting and drops every size listener, for a view that is being recycled. Fitting
     * starts again with getAutofitHelper().setEnabled(true).
     */
    public void stop() {
        if (mHelper != null) {
            mHelper.setEnabled(false);
            mHelper.removeAllOnTextSizeChangeListeners();
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Null while the TextView constructor applies the XML text size.
        if (mHelper != null) {
            mHelper.getHelper().setTextSize(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        if (mHelper != null) {
            mHelper.getHelper().setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (mHelper != null) {
            mHelper.getHelper().setMaxLines(maxLines);
        }
    }
}
