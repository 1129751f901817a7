/*
 * Runs the login screen. On creation it registers the web API helper, pulses the login layout's
 * gradient background between the view's bright and dark colours, and opens an
 * AuthenticationFragment at once, as it does again on every tap. The fragment reports back through
 * the OnApiRequestListener callbacks. On success, onFinishRequest records the login time, enables
 * the lock, pops the fragment and, after 500 ms, starts MainActivity and finishes; failures and
 * exceptions show the login_error text. Screen and event tracking go through the Appz application
 * object.
 */
package com.elvodex.android.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.infospace.android.oauth2.AuthenticationFragment;
import com.infospace.android.oauth2.WebApiHelper;
import com.infospace.android.oauth2.tasks.OnApiRequestListener;
import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.widget.SuprematismView;

public class LoginFeedlyActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, OnApiRequestListener {
	private static final int RC_SIGN_IN = 10;
	private static final int RC_ERROR_DIALOG = 11;
	protected static String tag = LoginFeedlyActivity.class.getSimpleName();
	private GradientDrawable background;
	private RelativeLayout infoView;
	private TextView infoText;

	private SuprematismView mSuprematismView;
	private ValueAnimator valueAnimator;
	
	private boolean mIntentInProgress;
	
	private boolean isGoToMainActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		WebApiHelper.register(getApplicationContext());
		
		View view = findViewById(R.id.login_layout);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		infoView = (RelativeLayout )findViewById(R.id.login_info_layout);
		mSuprematismView = (SuprematismView) findViewById(R.id.suprematism_frame);	
		// After the SuprematismView has measured, the info panel is moved and sized to fit its
		// visible rectangle, and the vertical centring rule is dropped; a null rectangle leaves
		// the layout unchanged.
		mSuprematismView.setOnMesureListener(new SuprematismView.OnMesureListener() {

			@Override
			public void onMeasureDone() {
				Rect visibleRect = mSuprematismView.getVisibleRect();
				if(visibleRect!=null){
					RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams)infoView.getLayoutParams();
					relativeParam.topMargin = visibleRect.top;
					relativeParam.height = visibleRect.bottom-visibleRect.top;
					relativeParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					infoView.setLayoutParams(relativeParam);
				}
			}
		});

		infoText = (TextView)findViewById(R.id.tap_to);
		// Colours are interpolated as ARGB; with REVERSE and INFINITE repeat, each 3000 ms run
		// goes from bright to dark and then back, without end.
		valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),mSuprematismView.getColorBright(),mSuprematismView.getColorDark());
		background = null;
		// The pulse is wired up only for a GradientDrawable background, because it needs setColor;
		// otherwise background stays null and every colour update elsewhere is skipped.
		if (view.getBackground() != null && view.getBackground() instanceof GradientDrawable) {
			background = (GradientDrawable) view.getBackground();
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					background.setColor((Integer) animator.getAnimatedValue());
				}
			});
			valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
			valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
			valueAnimator.setDuration(3000);
			valueAnimator.start();

		}
		// Login starts immediately, without waiting for a tap.
		onFeedlyLoginClick();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	public void onStop() {
		super.onStop();
		VLog.d(tag, "FeedlyGoogleActivity onStop()");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		VLog.d(tag, "LoginGoogleActivity onActivityResult():"+requestCode+"-"+resultCode);
		// Any activity result is shown as a login error, whatever its request and result codes.
		infoText.setText(getString(R.string.login_error));
	}

	@Override
	public void onClick(View v) {
		onFeedlyLoginClick();
	}

	private void onFeedlyLoginClick() {
		VLog.d(tag, "onFeedlyLoginClick onClick()");
		
		// Restarting the animator and applying its current value puts the pulse back at its
		// starting colour.
		valueAnimator.start();
		if (background!=null) {
			background.setColor((Integer) valueAnimator.getAnimatedValue());
			infoText.setText(R.string.loading);
		}
		
		// Each call replaces the container's fragment with a new AuthenticationFragment and pushes
		// another back-stack entry; commitAllowingStateLoss lets this run even after the activity
		// state has been saved.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		AuthenticationFragment authFrag = new AuthenticationFragment();
		ft.replace(R.id.fragment_container, authFrag, "auth_fragment");
		ft.addToBackStack("auth_fragment");
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While a finger is down, the pulse stops and the background shows arrow_color; lifting or
		// cancelling restarts it. Returning false lets the click listener still receive the tap.
		if (v.getId() == R.id.login_layout) {
			if (background!=null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					valueAnimator.cancel();
					background.setColor(getResources().getColor(R.color.arrow_color));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					valueAnimator.start();
					background.setColor((Integer) valueAnimator.getAnimatedValue());
				}
			}
		}
		return false;
	}

	@Override
	public void onStartRequest() {
		VLog.d(tag, "Feedly: onStartRequest");
	}

	@Override
	public void onFinishRequest(String response) {
		// Success is judged from the stored login state, not from the response text, which is only
		// logged.
		if(SettingsUtils.isLogedIn()){
			VLog.d(tag, "Feedly: LogIn succeed onFinishRequest:"+response);
			((Appz)getApplication()).trackEvent("App", "feedly_auth", "ok", "FeedlyLoginScreen", 0);
			SettingsUtils.setFirstLoginTime(System.currentTimeMillis());
			SettingsUtils.setLockEnabled(true);
			infoText.setText(getString(R.string.welcome));
			Crittercism.setUsername(SettingsUtils.getGoogleEmail());
			FragmentManager fragmentManager = getSupportFragmentManager();
	        // The back stack is popped only while the auth fragment is still present.
	        Fragment authFrag = fragmentManager.findFragmentByTag("auth_fragment");
			if(authFrag!=null){
				fragmentManager.popBackStack();
			}
			Handler lockHandler = new Handler();
			// The 500 ms delay leaves the welcome text on screen before MainActivity opens.
			// Setting the flag first stops onPause from ending screen tracking and dispatching
			// hits during this hand-off.
			lockHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isGoToMainActivity = true;
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 500);
		}else{
			VLog.d(tag, "Feedly: LogIn failed onFinishRequest:"+response);
			((Appz)getApplication()).trackEvent("App", "feedly_auth", "error", "FeedlyLoginScreen", 0);
			infoText.setText(getString(R.string.login_error));
		}
	}

	@Override
	public void onException(Exception ex) {
		VLog.d(tag, "Feedly: onException:"+ex.getMessage());
		infoText.setText(getString(R.string.login_error)+" ("+ex.getMessage()+")");
	}

	@Override
	protected void onResume() {
		super.onResume();
		((Appz)getApplication()).trackScreen("FeedlyLoginScreen", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This is skipped only when leaving through the delayed hand-off to MainActivity.
		if(!isGoToMainActivity){
			((Appz)getApplication()).trackScreen();
			((Appz)getApplication()).dispatchLocalHits();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The animator repeats forever, so it is cancelled here to stop its listener from updating
		// the background after the activity is gone.
		valueAnimator.cancel();
		super.onDestroy();
	}
}
