package com.elvodex.android.activities;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvodex.android.LockHost;

/** Taps a preference's row in a preference screen's list, as the user does. */
final class Prefs {

    static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                LockHost.idle();
                return;
            }
        }
        throw new AssertionError("No row for " + key);
    }
}
