package com.elvodex.android.views.statusbar.shade.tiles.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;

/**
 * On/off tile of a setting that apps may not switch: a click opens its system settings, as a long
 * click does, and the mark of the missing switch permission shows.
 */
public abstract class ReadOnlyTile extends OnOffTile {

    public ReadOnlyTile(@NonNull Context context, @NonNull QuickSettingsHost host, @StringRes int labelRes) {
        super(context, host, labelRes);
    }

    @NonNull
    @Override
    protected abstract String getSettingsAction();

    @Override
    public void click() {
        clickLong();
    }

    @Override
    protected boolean hasSwitchPermission() {
        return false;
    }
}
