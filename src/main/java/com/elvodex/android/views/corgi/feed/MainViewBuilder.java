package com.elvodex.android.views.corgi.feed;

import android.content.Context;
import android.view.LayoutInflater;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.views.corgi.MainView;

import timber.log.Timber;

/**
 * Builds the MainView for the configured feed style. Every style uses the kg_corgi overlay;
 * MainView inflates the style's own layout (kg_feed_style_*) into it.
 */
public class MainViewBuilder {

    public static MainView create(Context context) {
        MainView view = null;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Style 0 is the magazine style, style 1 the vertical one.
        int style = Cfg.getInstance().getFeedStyle();
        switch (style) {
            case Cfg.FEED_STYLE_MAGAZINE:
                Timber.i("Create MainView Full Screen Style");
                // No parent is passed, so the caller must attach the returned view itself.
                view = (MainView) layoutInflater.inflate(R.layout.kg_corgi, null, false);
                break;
            case Cfg.FEED_STYLE_VERTICAL:
                Timber.i("Create MainView Not Disturb Style");
                view = (MainView) layoutInflater.inflate(R.layout.kg_corgi, null, false);
                break;
            default:
                // The exception is only constructed, never thrown, so an unknown style makes this
                // method return null.
                new RuntimeException(String.format("Invalid Keyguard Style %d", style));
                break;
        }
        return view;
    }
}
