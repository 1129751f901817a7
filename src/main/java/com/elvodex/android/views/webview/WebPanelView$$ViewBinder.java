/*
 * Connects the layout views to the fields of a WebPanelView and routes clicks on the weblight,
 * close and share views to its handler methods. bind must run after the panel's layout is
 * inflated, because every view is looked up as required. unbind only clears the five view fields,
 * so the click listeners stay on the views.
 */
package com.elvodex.android.views.webview;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvodex.android.R;

public class WebPanelView$$ViewBinder<T extends com.elvodex.android.views.webview.WebPanelView> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from source, and the quoted text names the
        // field or method in that error; castView converts to the field's declared type.
        view = finder.findRequiredView(source, R.id.web_view_container, "field 'mContainer'");
        target.mContainer = finder.castView(view, R.id.web_view_container, "field 'mContainer'");
        view = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progress_bar, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.web_action_bar, "field 'mActionBar'");
        target.mActionBar = view;
        // This view both fills a field and gets a click listener, so one lookup serves both.
        // DebouncingOnClickListener suppresses rapid repeat clicks before calling the target.
        view = finder.findRequiredView(source, R.id.weblight, "field 'mWebLightButton' and method 'weblightButton'");
        target.mWebLightButton = finder.castView(view, R.id.weblight, "field 'mWebLightButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.weblightButton();
            }
        });
        view = finder.findRequiredView(source, R.id.reveal_background, "field 'mRevealView'");
        target.mRevealView = finder.castView(view, R.id.reveal_background, "field 'mRevealView'");
        view = finder.findRequiredView(source, R.id.close, "method 'closeButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closeButton();
            }
        });
        view = finder.findRequiredView(source, R.id.share, "method 'shareButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareButton();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mContainer = null;
        target.mProgressBar = null;
        target.mActionBar = null;
        target.mWebLightButton = null;
        target.mRevealView = null;
    }
}
