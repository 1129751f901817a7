package com.elvodex.android.views.corgi.feed.magazine.autofit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the autofit library's helper (me.grantland.widget.AutofitHelper), which does the
 * fitting. It adds what the library lacks: a null listener is ignored, a listener already added
 * is not added twice (callers add theirs on every bind), all listeners can be dropped at once, and
 * switching fitting off keeps the fitted size (the library would put back the size from before
 * fitting), so a listener can stop fitting at the first size change and still measure the fitted
 * layout.
 */
public class AutofitHelper {

    /**
     * Told when fitting changes the text size, sizes in pixels.
     */
    public interface OnTextSizeChangeListener extends me.grantland.widget.AutofitHelper.OnTextSizeChangeListener {
    }

    @NonNull
    private final TextView mTextView;
    @NonNull
    private final me.grantland.widget.AutofitHelper mHelper;
    private final List<OnTextSizeChangeListener> mListeners = new ArrayList<>(1);

    AutofitHelper(@NonNull TextView textView, @NonNull me.grantland.widget.AutofitHelper helper) {
        mTextView = textView;
        mHelper = helper;
    }

    public AutofitHelper addOnTextSizeChangeListener(@Nullable OnTextSizeChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            mHelper.addOnTextSizeChangeListener(listener);
        }
        return this;
    }

    /**
     * Enabling fits the text again at once; disabling leaves the text at its current size.
     */
    public AutofitHelper setEnabled(boolean enabled) {
        if (enabled) {
            mHelper.setEnabled(true);
        } else {
            float fittedSize = mTextView.getTextSize();
            mHelper.setEnabled(false);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
        }
        return this;
    }

    void removeAllOnTextSizeChangeListeners() {
        for (OnTextSizeChangeListener listener : mListeners) {
            mHelper.removeOnTextSizeChangeListener(listener);
        }
        mListeners.clear();
    }

    @NonNull
    me.grantland.widget.AutofitHelper getHelper() {
        return mHelper;
    }
}
