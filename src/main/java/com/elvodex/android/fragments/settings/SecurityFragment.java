/*
 * Guide screen for setting up a lock: the pattern and PIN rows start the matching creation
 * activities, and the next control goes back. Both activities are launched through the host
 * activity, so their results with request codes 11 and 12 reach that activity's onActivityResult,
 * not this fragment.
 */
package com.elvodex.android.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.RippleUtils;
import com.elvodex.android.R;
import com.elvodex.android.activities.LockPinActivity;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.util.AlpSettings;

import timber.log.Timber;

public class SecurityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_scene_3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The primary background color is applied in code on top of the inflated layout, and each
        // row gets a dark ripple before its click listener is attached.
        view.setBackgroundColor(ResUtils.getColor(getActivity(), R.color.primary));
        View v = view.findViewById(R.id.pattern);
        RippleUtils.addRipple(v, getResources(), R.drawable.ripple_selector_dark);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Set Pattern:");
                // Auto-save is switched on before launching, so the lock-pattern library stores
                // the new pattern itself.
                AlpSettings.Security.setAutoSavePattern(getActivity(), true);
                getActivity().startActivityForResult(LockPatternActivity.newIntentToCreatePattern(getActivity()),
                                                     11);
            }
        });

        v = view.findViewById(R.id.pin);
        RippleUtils.addRipple(v, getResources(), R.drawable.ripple_selector_dark);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Set PIN:");
                getActivity().startActivityForResult(LockPinActivity.newIntentToCreatePin(getActivity()),
                                                     12);
            }
        });

        // The next control is found by its tag rather than an id. Going back leaves this screen
        // the same way the system back key would.
        view.findViewWithTag("next").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

}
