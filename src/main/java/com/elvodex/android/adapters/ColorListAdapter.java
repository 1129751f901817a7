/*
 * Lists material colors as checkable circles whose checked states are packed into one int bitmask,
 * with bit n standing for the color whose id is n. getView sets each circle from the mask, a tap
 * toggles the circle, and onCheckedChange writes the change back so getState returns the current
 * selection.
 */
package com.elvodex.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lantaro.core.utils.colors.MaterialColors;
import com.elvodex.android.R;
import com.elvodex.android.views.ColorCircleView;

public class ColorListAdapter extends ArrayAdapter<MaterialColors.MaterialColor> implements ColorCircleView.OnCheckedChangeListener,
        View.OnClickListener {

    @NonNull
    private final Context mContext;
    private int mState;

    public ColorListAdapter(@NonNull Context context, @NonNull MaterialColors.MaterialColor[] colors, int state) {
        super(context, 0, colors);
        mContext = context;

        mState = state;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the view
            view = inflater.inflate(R.layout.preference_colorlist_item, parent,
                    false);
        } else {
            view = convertView;
        }
        ColorCircleView ccv = (ColorCircleView) view.findViewById(R.id.circle);
        MaterialColors.MaterialColor item = getItem(position);
        ccv.setColor(item.color);
        ccv.setColorId(item.id);
        // A mask of 5 (binary 101) checks the colors with ids 0 and 2; ids must stay within 0 to
        // 31 to map to distinct bits.
        ccv.setChecked((mState & 1 << item.id) == 0 ? false : true);
        ccv.setOnCheckedChangeListener(this);
        // Listeners are set again on every call because convertView may be a recycled row.
        ccv.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCheckedChange(ColorCircleView view, boolean isChecked) {
        // Sets or clears only this color's bit and leaves the other selections as they are.
        int mask = 1 << view.getColorId();
        if (isChecked) {
            mState |= mask;
        } else {
            mState &= ~mask;
        }
    }

    @Override
    public void onClick(View v) {
        ColorCircleView ccv = (ColorCircleView) v;
        ccv.toggle();
    }

    public int getState() {
        return mState;
    }
}
