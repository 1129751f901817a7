/*
 * A MaterialDialog whose dismissal is routed through the host it was created with, so the host
 * decides how this dialog closes; onStart and onStop are overridden with empty bodies.
 */
package com.elvodex.android.dialogs.base;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvodex.android.interfaces.corgi.ILDialogHost;

public class DialogLayer extends MaterialDialog {
    @NonNull
    protected final ILDialogHost mDialogHost;

    protected DialogLayer(@NonNull MaterialDialog.Builder builder, @NonNull ILDialogHost host) {
        super(builder);
        mDialogHost = host;
    }

    @Override
    public void dismiss() {
        // Asks the host to dismiss this dialog instead of closing it directly.
        mDialogHost.dismiss(this);
    }

    @Override
    protected void onStart() {
        // do nothing
    }

    @Override
    protected void onStop() {
        // do nothing
    }
}
