package com.elvodex.android.views.statusbar.shade.tiles.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;

/**
 * Tile that is either on or off: both states show the tile's label, with the on or the off icon.
 */
public abstract class OnOffTile extends BaseSwitchTile {

    @NonNull
    private final State mOn;
    @NonNull
    private final State mOff;

    public OnOffTile(@NonNull Context context, @NonNull QuickSettingsHost host, @StringRes int labelRes) {
        super(context, host);
        mOn = new State(R.drawable.ic_qs_tile_on, labelRes);
        mOff = new State(R.drawable.ic_qs_tile_off, labelRes);
    }

    /**
     * Whether what the tile shows is on now.
     */
    protected abstract boolean isOn();

    @NonNull
    @Override
    public State getState() {
        return isOn() ? mOn : mOff;
    }
}
