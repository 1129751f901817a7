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
 * Arguments and the listener live in static fields, so only one confirm dialog can be configured
 * at a time and a second show call overwrites the first.
 */
public class ConfirmDialog extends DialogFragment {

    @StringRes
    private static int mTitle;

    @StringRes
    private static int mMessage;

    @StringRes
    private static int mConfirm;

    private static ConfirmListener mCallback;

    public static void show(@NonNull FragmentManager fm,
                            @StringRes int title,
                            @StringRes int message,
                            @StringRes int confirm,
                            @NonNull ConfirmListener callback) {

        ConfirmDialog.mTitle = title;
        ConfirmDialog.mMessage = message;
        ConfirmDialog.mConfirm = confirm;
        ConfirmDialog.mCallback = callback;

        ConfirmDialog dialog = new ConfirmDialog();

        // The tag is the confirm string id, so dialogs with the same confirm label share a tag.
        dialog.show(fm, "" + confirm);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback is cleared after any button or dismissal, so each show call
                        // fires at most one of onConfirm or onCancel.
                        if (mCallback != null) {
                            mCallback.onCancel();

                            ConfirmDialog.this.clear();
                        }
                    }
                })
                .setPositiveButton(mConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onConfirm();

                            ConfirmDialog.this.clear();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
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
