package com.elvodex.android.activities.ghosts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

import timber.log.Timber;

/**
 * Invisible activity that only shows one {@link DialogFragment}, so a dialog can be opened from a
 * service or the lock screen. The dialog finishes this activity when it is dismissed.
 */
public class DialogHostGhostActivity extends BaseActivity {

    public static final String EXTRA_DIALOG_CLASS = "dialog_host:dialog_class";
    public static final String EXTRA_DIALOG_ARGS = "dialog_host:dialog_args";

    private static final String TAG_DIALOG = "dialog";

    @NonNull
    public static Intent newIntent(@NonNull Context context,
                                   @NonNull Class<? extends DialogFragment> dialogClass,
                                   @Nullable Bundle args) {
        Intent intent = new Intent(context, DialogHostGhostActivity.class)
                .putExtra(EXTRA_DIALOG_CLASS, dialogClass.getName());
        if (args != null) {
            intent.putExtra(EXTRA_DIALOG_ARGS, args);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            String className = getIntent().getStringExtra(EXTRA_DIALOG_CLASS);
            Fragment fragment = className == null
                    ? null
                    : Fragment.instantiate(this, className, getIntent().getBundleExtra(EXTRA_DIALOG_ARGS));
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).show(getSupportFragmentManager(), TAG_DIALOG);
            } else {
                Timber.w("No dialog to host: %s", className);
                finish();
            }
        }
    }
}
