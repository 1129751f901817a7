/*
 * Dialog preference that shows a grid of colors and, when the dialog is confirmed, saves the
 * adapter's bit-mask selection under "ui_material_colors". A new adapter is built each time the
 * dialog view is bound, seeded from the stored raw value, and is read back in onDialogClosed, so
 * binding has to happen before closing.
 */
package com.elvodex.android.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.colors.MaterialColors;
import com.elvodex.android.R;
import com.elvodex.android.adapters.ColorListAdapter;

public class ColorListPreference extends DialogPreference {
    private ColorListAdapter mAdapter;

    @TargetApi(21)
    public ColorListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ColorListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public ColorListPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateDialogView() {
        // The layout is set just before the superclass inflates it, so the dialog always uses the
        // color grid layout, which holds the view with id grid.
        setDialogLayoutResource(R.layout.preference_colorlist);
        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        // A fresh adapter on each bind makes the selection start from the currently stored value,
        // not from an earlier dialog's unsaved choices.
        mAdapter = new ColorListAdapter(getContext(), MaterialColors.getColors(), Cfg.getInstance().getGuiMaterialColorsRaw());
        GridView gridview = view.findViewById(R.id.grid);
        gridview.setAdapter(mAdapter);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            int state = mAdapter.getState();
            // An empty mask is never stored: with no color selected only the grey bit is set, e.g.
            // if MDC_GREY were 3 the stored value would be 1 << 3 = 8.
            if(0 == state) {
                state = 0x01 << MaterialColors.MDC_GREY;
            }
            Cfg.getInstance().put(getContext(), "ui_material_colors", state, null);
        }
    }
}
