package com.elvodex.android.utils.views;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * The view is refreshable from {@link #start()} until {@link #stop()}.
 */
public class ViewEventorSimple extends ViewEventor {

    public ViewEventorSimple(@NonNull View view, @NonNull Callback callback) {
        super(view, callback);
    }

    @Override
    public void start() {
        setRefreshable(true);
    }

    @Override
    public void stop() {
        setRefreshable(false);
    }
}
