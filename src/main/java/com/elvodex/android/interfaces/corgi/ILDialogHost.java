/*
 * Host that shows and dismisses MaterialDialog instances, each with optional animation, and can
 * mark a particular dialog so that its next dismissal is skipped.
 */
package com.elvodex.android.interfaces.corgi;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

public interface ILDialogHost {

    void show(@NonNull MaterialDialog dialog);

    void show(@NonNull MaterialDialog dialog, boolean isAnimate);

    void dismiss(@NonNull MaterialDialog dialog);

    void dismiss(@NonNull MaterialDialog dialog, boolean isAnimate);

    /**
     * The skip flag is set per dialog, so the dialog is passed along with the boolean.
     */
    void skipNextDismiss(@NonNull MaterialDialog dialog, boolean skip);
}
