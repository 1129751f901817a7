package com.elvodex.android.utils.brightness;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elvodex.android.R;

/**
 * A slider with a toggle beside it (the brightness slider with its "auto" switch). Every change of
 * either, made by the user or by code, reaches the listener.
 */
public class ToggleSlider extends LinearLayout {

    public interface Listener {
        /**
         * @param tracking true while the user drags the slider
         * @param checked  the state of the toggle
         * @param value    the slider's value, from 0 to its max
         */
        void onChanged(@NonNull ToggleSlider view, boolean tracking, boolean checked, int value);
    }

    private CompoundButton mToggle;
    private SeekBar mSlider;
    private boolean mTracking;
    @Nullable
    private Listener mListener;

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            notifyChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mTracking = true;
            notifyChanged();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mTracking = false;
            notifyChanged();
        }
    };

    private final CompoundButton.OnCheckedChangeListener mCheckListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    notifyChanged();
                }
            };

    public ToggleSlider(Context context) {
        super(context);
        init();
    }

    public ToggleSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_slider, this, true);
        mToggle = (CompoundButton) findViewById(R.id.toggle);
        mSlider = (SeekBar) findViewById(R.id.slider);
        mToggle.setOnCheckedChangeListener(mCheckListener);
        mSlider.setOnSeekBarChangeListener(mSeekListener);
    }

    public void setOnChangedListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void setChecked(boolean checked) {
        mToggle.setChecked(checked);
    }

    public void setMax(int max) {
        mSlider.setMax(max);
    }

    public void setValue(int value) {
        mSlider.setProgress(value);
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onChanged(this, mTracking, mToggle.isChecked(), mSlider.getProgress());
        }
    }
}
