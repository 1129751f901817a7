/*
 * Shows a login screen whose main area, when tapped, opens an AuthenticationFragment in the
 * fragment container, while a Google+ GoogleApiClient flow runs through the connection callbacks.
 * A failed connection that has a resolution starts the resolution activity under RC_SIGN_IN;
 * onActivityResult then reconnects, and mIntentInProgress keeps a second resolution from starting
 * meanwhile. A successful connection saves the account, logs out of SSApiService, clears the image
 * file cache, sets the tracker UID, opens MainActivity and finishes. Meanwhile a looping color
 * animation pulses the login area's background; it pauses while the area is pressed and restarts
 * on each connect.
 */
package com.elvodex.android.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.infospace.android.oauth2.AuthenticationFragment;
import com.infospace.android.oauth2.WebApiHelper;
import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.api.SSApiService;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.widget.SuprematismView;

public class LoginGoogleActivity extends FragmentActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    /**
     * Log tag passed to every VLog call here.
     */
    protected static String tag = LoginGoogleActivity.class.getSimpleName();

    /**
     * Request code for the resolution activity; onActivityResult reconnects only for this code.
     */
    private static final int RC_SIGN_IN = 10;
    /**
     * Request code given to the Google Play services error dialog.
     */
    private static final int RC_ERROR_DIALOG = 11;

    /* Is there a ConnectionResult resolution in progress? */
    private boolean mIntentInProgress;

    /* Google client to interact with Google API */
    private GoogleApiClient mGoogleApiClient;

    private TextView infoText;

    private RelativeLayout infoView;

    private SuprematismView mSuprematismView;

    private ValueAnimator valueAnimator;

    private GradientDrawable background;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        WebApiHelper.register(getApplicationContext());

        // The activity acts as both connection listener and failure listener, with the Plus API
        // and profile scope; building does not connect, connect() does.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(LoginGoogleActivity.this)
                .addOnConnectionFailedListener(LoginGoogleActivity.this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE).build();
        signOut();

        View loginView = findViewById(R.id.login_layout);
        // Both listeners are set: onTouch returns false, so after it changes the color the click
        // still reaches onClick.
        loginView.setOnClickListener(this);
        loginView.setOnTouchListener(this);

        infoView = (RelativeLayout) findViewById(R.id.login_info_layout);
        mSuprematismView = (SuprematismView) findViewById(R.id.suprematism_frame);
        // Once the view is measured, infoView is fitted to its visible rect, e.g. top 200 and
        // bottom 800 give a top margin of 200 and a height of 600. The vertical-centering rule is
        // removed so the margin takes effect.
        mSuprematismView.setOnMesureListener(new SuprematismView.OnMesureListener() {
            @Override
            public void onMeasureDone() {
                Rect visibleRect = mSuprematismView.getVisibleRect();
                if (visibleRect != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
                    layoutParams.topMargin = visibleRect.top;
                    layoutParams.height = visibleRect.bottom - visibleRect.top;
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    infoView.setLayoutParams(layoutParams);
                }
            }
        });
        infoText = (TextView) findViewById(R.id.tap_to);


        // ArgbEvaluator blends each color channel between the bright and dark colors. With
        // INFINITE and REVERSE it swings bright to dark and back, each leg taking 3000 ms.
        valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), mSuprematismView.getColorBright(), mSuprematismView.getColorDark());
        // Assumes the login_layout background is a GradientDrawable; the animator recolors it
        // directly.
        background = (GradientDrawable) loginView.getBackground();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                background.setColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setDuration(3000);
        valueAnimator.start();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Cancelled here so the endlessly repeating animator stops writing to the drawable after
        // the activity is gone.
        valueAnimator.cancel();
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        VLog.d(tag,"LoginGoogleActivity onStop()");
        // Same steps as signOut: the default account is cleared and the client disconnected
        // whenever the activity leaves the screen.
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        VLog.d(tag,"LoginGoogleActivity onConnectionFailed() " + result.getErrorCode());
        // The flag is set before launching, so further failures that arrive while the resolution
        // screen is up are ignored. Its result returns to onActivityResult with RC_SIGN_IN.
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                result.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.
                // Return to the default
                // state and attempt to connect
                // to get an updated
                // ConnectionResult.
                mIntentInProgress = false;
                connect();
            }
        } else if(result.getErrorCode()!= 0) {
            infoText.setText(getString(R.string.login_error));
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, RC_ERROR_DIALOG);
            if(dialog != null){
                dialog.show();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        infoText.setText(R.string.welcome);
        VLog.d(tag,"LoginGoogleActivity onConnected()");
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        VLog.d(tag, "LoginGoogleActivity account=" + accountName);
        Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        // With no profile returned, the login counts as failed and the client is signed out.
        // Otherwise the steps run in order, and a cache-clearing exception is only printed so the
        // login still goes on.
        if (currentPerson != null) {
            String id = currentPerson.getId();
            String imageUrl = currentPerson.getImage().getUrl();
            String personName = currentPerson.getName();
            VLog.d(tag, "LoginGoogleActivity personId=" + id
                    + ", image=" + imageUrl
                    + ", title=" + personName);
            SettingsUtils.saveAccountInfo(accountName, currentPerson);
            SSApiService.LogOut();
            try{
                ImageLoaderSV.clearFileCache(LoginGoogleActivity.this);
            }catch (Exception e){
                e.printStackTrace();
            }
            ((Appz)getApplication()).setTrackerUID();
            startActivity(new Intent(LoginGoogleActivity.this, MainActivity.class));
            // Finishing removes the login screen, so Back from MainActivity does not return here.
            finish();
        } else {
            infoText.setText(getString(R.string.login_error));
            signOut();
        }
    }

    public void onDisconnected() {
        infoText.setText(getString(R.string.disconnected));
        VLog.d(tag,"LoginGoogleActivity onDisconnected()");
    }


    @Override
    public void onConnectionSuspended(int i) {
        VLog.d(tag,"LoginGoogleActivity onConnectionSuspended()");

        // Reconnecting through connect() also restarts the animation and shows the loading text.
        connect();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        VLog.d(tag,"LoginGoogleActivity onActivityResult():" + request + "-" + response);

        // A finished, non-cancelled resolution clears the flag and reconnects unless a connect is
        // already running; any other request code or a cancel only shows the error text.
        if (request == RC_SIGN_IN
                && response != RESULT_CANCELED) {
            mIntentInProgress = false;
            if (!mGoogleApiClient.isConnecting()) {
                connect();
            }
        } else {
            infoText.setText(getString(R.string.login_error));
        }

    }

    /**
     * Does nothing unless connected; otherwise clears the chosen default account before
     * disconnecting.
     */
    public void signOut() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click on the login area goes to the fragment login, whichever view was clicked.
        onFeedlyLoginClick();
    }

    private void onFeedlyLoginClick(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment authFragment = new AuthenticationFragment();
        // Replaces whatever is in fragment_container and adds the change to the back stack, so
        // Back removes the fragment and shows the login screen again.
        fragmentTransaction.replace(R.id.fragment_container, authFragment, "auth_fragment");
        fragmentTransaction.addToBackStack("auth_fragment");
        fragmentTransaction.commit();
    }

    private void onGoogleLoginClick(){
        VLog.d(tag,"LoginGoogleActivity onClick()");

        // Any existing connection is dropped first, so connect() starts a fresh attempt.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        connect();
    }

    private void connect() {
        valueAnimator.start();
        // The current animated color is applied at once so the background does not keep the
        // pressed color until the next frame.
        background.setColor((Integer) valueAnimator.getAnimatedValue());
        infoText.setText(R.string.loading);
        mGoogleApiClient.connect();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Pressing stops the pulse and shows arrow_color; release or cancel restarts it. Returning
        // false lets the click still be handled.
        if (view.getId() == R.id.login_layout) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                valueAnimator.cancel();
                background.setColor(getResources().getColor(R.color.arrow_color));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                valueAnimator.start();
                background.setColor((Integer) valueAnimator.getAnimatedValue());
            }
        }
        return false;
    }

}
