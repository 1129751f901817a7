/*
 * Previews a content item in a non-cancelable dialog and posts it to Facebook, with the positive
 * button acting as either login or post. The content reaches onCreate through the arguments built
 * by newExtras and newInstance. After show, setState switches between a progress bar and the
 * button with a login or post label, and onResume re-checks that state. The preview text and the
 * posting itself come from static helpers of a same-named class in another package.
 */
package com.elvodex.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lantaro.core.models.IContent;
import com.elvodex.android.R;
import com.elvodex.android.facebook.FacebookHelper;
import com.elvodex.android.facebook.Permission;
import com.elvodex.android.facebook.SimpleFacebook;
import com.elvodex.android.facebook.listeners.OnLoginListener;
import com.elvodex.android.fragments.dialogs.base.DialogFragment;

import java.util.List;

public class FacebookShareDialog extends DialogFragment {

    public static final String EXTRA_CONTENT = "FacebookShareDialog::content";

    @NonNull
    public static Bundle newExtras(@NonNull IContent content) {

        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_CONTENT, content);

        return extras;
    }

    @NonNull
    public static FacebookShareDialog newInstance(@NonNull Bundle extras) {

        FacebookShareDialog fragment = new FacebookShareDialog();
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * setState resolves LOGGED_MAYBE at once to LOGGED_IN or LOGGED_OUT whenever the button
     * exists.
     */
    private enum State {

        LOGGED_IN,
        LOGGED_OUT,
        LOGGED_MAYBE,
        LOADING
    }

    private ProgressBar mProgressBar;

    private Button mButtonPositive;

    private IContent mContent;

    private State mState;

    private SimpleFacebook mSimpleFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = (IContent) getArguments().getSerializable(EXTRA_CONTENT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgressBar = new ProgressBar(getActivity());

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(mProgressBar)
                .setIcon(R.drawable.ic_facebook_box_grey600_24dp)
                .setTitle(R.string.dialog_facebook_share_btn_post)
                .setMessage(com.elvodex.android.dialogs.FacebookShareDialog.createPreviewText(mContent))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dialog_facebook_share_btn_post, null)
                .setCancelable(false)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mButtonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // A View listener on the button replaces the AlertDialog's own handler, so tapping
                // it does not dismiss the dialog and the user can log in and then post from the
                // same dialog.
                mButtonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FacebookShareDialog.this.performPost();
                    }
                });

                // The button only exists after show, so this is the first setState call that can
                // update the views.
                FacebookShareDialog.this.setState(State.LOGGED_MAYBE);
            }
        });

        return alertDialog;
    }

    @Override
    public void onResume() {
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());

        super.onResume();

        // While a login is in progress (LOADING) the progress bar stays until the login listener
        // sets the next state; any other state is re-checked on each resume.
        if (mState != State.LOADING) {
            this.setState(State.LOGGED_MAYBE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands every activity result to mSimpleFacebook, which is set in onResume, so a login
        // started in performPost can report back.
        mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
    }

    private void performPost() {
        final Context context = getActivity();

        // When not logged in, the tap starts a login and shows the progress bar; when logged in,
        // the same tap posts mContent.
        if (!FacebookHelper.isLoggedIn()) {
            this.setState(State.LOADING);

            mSimpleFacebook.login(new OnLoginListener() {
                @Override
                public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                    // A successful login goes through LOGGED_MAYBE so the button reflects whether
                    // posting is possible now, not just that login finished.
                    FacebookShareDialog.this.setState(State.LOGGED_MAYBE);

                    Toast.makeText(context, "Logging to Facebook has completed.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    FacebookShareDialog.this.setState(State.LOGGED_OUT);
                }

                @Override
                public void onException(Throwable throwable) {
                    FacebookShareDialog.this.setState(State.LOGGED_OUT);

                    showFailToast(throwable.getMessage());
                }

                @Override
                public void onFail(String reason) {
                    FacebookShareDialog.this.setState(State.LOGGED_OUT);

                    this.showFailToast(reason);
                }

                private void showFailToast(@Nullable String reason) {
                    Toast.makeText(context, "Logging to Facebook has failed[" + reason + "].", Toast.LENGTH_LONG).show();
                }
            });

        } else {
            com.elvodex.android.dialogs.FacebookShareDialog.performPostFeed(this.getActivity(), mContent);
        }
    }

    /**
     * Records the state, then updates the views only if the button exists; before the dialog is
     * shown only mState changes. For example, LOGGED_MAYBE with isPublishableNow() true recurses
     * once into LOGGED_IN, which hides the progress bar and shows the post label.
     */
    private void setState(@NonNull State state) {
        mState = state;

        if (mButtonPositive == null) {
            return;
        }

        if (state == State.LOGGED_MAYBE) {
            this.setState(FacebookHelper.isPublishableNow() ? State.LOGGED_IN : State.LOGGED_OUT);

        } else if (state == State.LOGGED_IN) {
            mProgressBar.setVisibility(View.GONE);
            mButtonPositive.setVisibility(View.VISIBLE);
            mButtonPositive.setText(R.string.dialog_facebook_share_btn_post);

        } else if (state == State.LOADING) {
            mProgressBar.setVisibility(View.VISIBLE);
            mButtonPositive.setVisibility(View.GONE);

        } else if (state == State.LOGGED_OUT) {
            mProgressBar.setVisibility(View.GONE);
            mButtonPositive.setVisibility(View.VISIBLE);
            mButtonPositive.setText(R.string.dialog_facebook_share_btn_login);

        } else {
            // Reached only for a null state, since all four enum values are handled above.
            throw new RuntimeException();
        }
    }
}
