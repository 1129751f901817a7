/*
 * Wraps a MaterialDialog, exposing it and letting callers dismiss it, with or without animation,
 * or mark the next dismissal to be skipped.
 */
package com.elvodex.android.interfaces.corgi;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

public interface ILDialog {

    @NonNull
    MaterialDialog getDialog();

    void dismiss();

    void dismiss(boolean isAnimate);

    void skipNextDismiss(boolean skip);
}
