/*
 * Shows a plain dialog titled with the app's version name and a fixed about message; the static
 * version lookup is also used by the feedback dialog to build mail subjects.
 */
package com.elvodex.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.elvodex.android.R;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

public class AboutDialog extends DialogFragment {

    /**
     * Reads the version name of this app's own package from the package manager; if the lookup
     * throws NameNotFoundException, the "N/A" placeholder is returned instead.
     */
    @NonNull
    public static CharSequence getVersionName(@NonNull Context context) {

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        String versionName = "N/A";

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException ignore) {
            // ignore
        }

        return versionName;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getVersionName(getActivity()))
                .setMessage(R.string.dialog_about_message)
                .create();
    }
}
