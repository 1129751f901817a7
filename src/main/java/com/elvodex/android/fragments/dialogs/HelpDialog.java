/*
 * Shows a dialog with a fixed title and a help message read from a string resource and parsed as
 * HTML, so markup in the string renders as styled text.
 */
package com.elvodex.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.elvodex.android.R;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

public class HelpDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_help_title)
                .setMessage(Html.fromHtml(getString(R.string.dialog_help_message)))
                .create();
    }
}
