package com.elvodex.android.fragments.settings.base;

import android.content.Context;

/**
 * Base of the app's preference screens: the framework preference fragment, hosted by the app's
 * activities.
 */
public abstract class PreferenceFragmentBase extends android.preference.PreferenceFragment {

    /**
     * Fragment.getContext() exists only from API 23 on; the screens call it on older systems
     * too, where the hosting activity is the context.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }
}
