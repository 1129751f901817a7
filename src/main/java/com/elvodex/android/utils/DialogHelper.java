package com.elvodex.android.utils;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.dialogs.AboutDialog;
import com.elvodex.android.fragments.dialogs.FeedbackDialog;
import com.elvodex.android.fragments.dialogs.HelpDialog;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

/**
 * Shows the app's dialogs in an activity; a dialog already showing is not opened a second time.
 */
public class DialogHelper {

    private static final String TAG_FEEDBACK = "dialog_feedback";
    private static final String TAG_ABOUT = "dialog_about";
    private static final String TAG_HELP = "dialog_help";

    public static void showFeedbackDialog(@NonNull BaseActivity activity) {
        show(activity, new FeedbackDialog(), TAG_FEEDBACK);
    }

    public static void showAboutDialog(@NonNull BaseActivity activity) {
        show(activity, new AboutDialog(), TAG_ABOUT);
    }

    public static void showHelpDialog(@NonNull BaseActivity activity) {
        show(activity, new HelpDialog(), TAG_HELP);
    }

    private static void show(@NonNull BaseActivity activity, @NonNull DialogFragment dialog,
                             @NonNull String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        }
    }
}
