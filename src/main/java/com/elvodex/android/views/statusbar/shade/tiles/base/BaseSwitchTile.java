/*
 * Base class for quick-settings tiles drawn as an icon and a label taken from a State.
 * onCreateView inflates the shared tile layout, and onUpdateView takes the subclass's getState and
 * writes its icon and label into that view. The view with id mark is shown only when
 * hasSwitchPermission returns false.
 */
package com.elvodex.android.views.statusbar.shade.tiles.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;
import com.elvodex.android.views.statusbar.shade.tiles.QuickSettingsTile;

public abstract class BaseSwitchTile extends QuickSettingsTile<BaseSwitchTile.State> {

    public BaseSwitchTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        super(context, host);
    }

    @NonNull
    @Override
    protected View onCreateView() {
        LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attachToRoot false, so the caller decides where the returned
        // view is added.
        return inflater.inflate(R.layout.status_bar_shade_quick_settings_tile, null, false);
    }

    @Override
    protected void onUpdateView() {
        final State state = getState();
        final ImageView icon = (ImageView) mView.findViewById(R.id.icon);
        icon.setImageResource(state.iconRes);
        final TextView label = (TextView) mView.findViewById(R.id.label);
        label.setText(state.labelRes);

        final View mark = mView.findViewById(R.id.mark);
        // With the default of true the mark is hidden; a subclass returns false to show it.
        ViewUtils.setVisible(mark, !hasSwitchPermission());
    }

    /**
     * Subclasses override this to report that the tile can't switch its setting.
     */
    protected boolean hasSwitchPermission() {
        return true;
    }

    /**
     * Immutable pair of drawable and string resource ids shown by onUpdateView.
     */
    public static class State {
        public final int iconRes;
        public final int labelRes;

        public State(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }
}
