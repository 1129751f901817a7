/*
 * Shows a two-button confirmation dialog built from three string resources and reports the user's
 * choice to a listener. show stores the listener and packs the ids into the arguments, and
 * onCreateDialog reads them back. Either button calls the listener and then clears it, and any
 * dismissal clears it too, so a later tap finds no listener.
 */
package com.elvodex.android.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.elvodex.android.fragments.dialogs.base.DialogFragment;

/**
 * The string ids travel in the fragment arguments, so a restored dialog keeps them; the listener
 * lives in a static field, so a second show call replaces the first one's listener.
 */
public class ConfirmDialog extends DialogFragment {

    /**
     * Shared by every instance; show sets it and clear resets it to null after a button press or
     * dismissal.
     */
    private static ConfirmListener mCallback;

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CONFIRM = "confirm";

    public static void show(@NonNull FragmentManager fm,
                            @StringRes int title,
                            @StringRes int message,
                            @StringRes int confirm,
                            @NonNull ConfirmListener callback) {

        ConfirmDialog.mCallback = callback;

        ConfirmDialog dialog = new ConfirmDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        args.putInt(ARG_CONFIRM, confirm);
        dialog.setArguments(args);

        // The tag is the confirm string id as text, for example id 2131 gives tag "2131", so
        // dialogs with the same confirm label get the same tag.
        dialog.show(fm, "" + confirm);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is cleared right after it runs, so it is invoked at most
                        // once per show call.
                        if (mCallback != null) {
                            mCallback.onCancel();

                            ConfirmDialog.this.clear();
                        }
                    }
                })
                .setPositiveButton(args.getInt(ARG_CONFIRM), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onConfirm();

                            ConfirmDialog.this.clear();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs on every dismissal, including the one after a button press, so the
                    // static listener is dropped even when the dialog closes by back press or an
                    // outside touch.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ConfirmDialog.this.clear();
                    }
                })
                .create();
    }

    private void clear() {
        mCallback = null;
    }

    public interface ConfirmListener {

        void onConfirm();

        void onCancel();
    }
}
