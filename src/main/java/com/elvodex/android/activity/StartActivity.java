/*
 * Welcome screen shown on launch until the user taps it once, after which launches go straight to
 * MainActivity. onCreate reads the stored flag and calls skip at once when it is off. skip records
 * the tap, clears the flag, starts MainActivity and finishes this activity. isGoToLoginActivity,
 * set by skip, stops onPause from sending the screen tracking calls when leaving that way.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvodex.android.Appz;
import com.elvodex.android.R;
import com.elvodex.android.base.TypefacesManager;
import com.elvodex.android.base.utils.SettingsUtils;
import com.elvodex.android.base.utils.VLog;

public class StartActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private View button;
    private boolean isShowHelloScreen = true;
    private boolean isGoToLoginActivity = false;
    private TypefacesManager mTypefacesManager;

    private static final String tag = "HelloActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowHelloScreen = SettingsUtils.isShowHelloScreen();
        VLog.i(tag, "!!!!!!!!!!isShowHelloScreen:" + isShowHelloScreen);
        // finish inside skip does not end onCreate, so the layout below is still inflated even
        // when skipping.
        if (!isShowHelloScreen) {
            skip();
        }
        setContentView(R.layout.activity_wizzard1_mat);
        // The whole wizard panel is the tap target, and any tap leads to skip.
        View tapView = findViewById(R.id.wizardPanel);

        tapView.setOnClickListener(this);
        button = findViewById(R.id.button);

        setTypeface();
    }

    private void setTypeface() {
        // Fonts are created lazily once and released in onDestroy.
        if(mTypefacesManager == null ) mTypefacesManager = new TypefacesManager(this);
        ((TextView)findViewById(R.id.titleText)).setTypeface(mTypefacesManager.robotoRegular);
        ((TextView)findViewById(R.id.bodyText)).setTypeface(mTypefacesManager.robotoRegular);
        ((TextView)findViewById(R.id.buttonText)).setTypeface(mTypefacesManager.robotoMedium);
    }

    private void skip() {
        // Set before finish so the onPause that follows skips its tracking calls.
        isGoToLoginActivity = true;
        ((Appz)getApplication()).trackEvent("UI", "hello_tap", "ok","GuideScreen", 0);
        SettingsUtils.setShowHelloScreen(false);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onClick(View v) {
        skip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is tracked only when the welcome screen is really shown.
        if(isShowHelloScreen)
            ((Appz)getApplication()).trackScreen("Wizard1Screen", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!isGoToLoginActivity) {
            ((Appz) getApplication()).trackScreen();
            ((Appz)getApplication()).dispatchLocalHits();
        }
    }

	@Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event for other handlers to process.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The typeface manager is released and dropped so the fonts are not held past the
        // activity.
        if(mTypefacesManager != null) {
            mTypefacesManager.release();
        }
        mTypefacesManager = null;
    }
}
