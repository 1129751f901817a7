package com.elvodex.android.fragments.dialogs.base;

import android.app.Activity;
import android.content.DialogInterface;

import com.elvodex.android.activities.ghosts.DialogHostGhostActivity;

/**
 * Our base dialog fragment which will finish the parent activity if
 * we're using the {@link com.elvodex.android.activities.ghosts.DialogHostGhostActivity}.
 */
public abstract class DialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity is read before super.onDismiss, so the host can still be finished even if
        // the fragment is detached during dismissal.
        Activity activity = getActivity();

        super.onDismiss(dialog);

        // Only a DialogHostGhostActivity is finished; any other host activity stays open after the
        // dialog closes.
        if (activity instanceof DialogHostGhostActivity) {
            activity.finish();
        }
    }

}
