package com.elvodex.android.activities.ghosts;

import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

/**
 * Invisible activity that only hosts a {@link DialogFragment}; the dialog finishes it when it is
 * dismissed. Nothing in this version opens one.
 */
public class DialogHostGhostActivity extends BaseActivity {
}
