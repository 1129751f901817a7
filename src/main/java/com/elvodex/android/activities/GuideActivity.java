package com.elvodex.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.views.guide.GuideView;

import timber.log.Timber;

/**
 * Full-screen host of the step-by-step GuideView. The view starts the pattern and PIN screens
 * through this activity and gets their results back; it finishes the activity itself after the
 * last step.
 */
public class GuideActivity extends BaseActivity {

    private GuideView mGuideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        mGuideView = (GuideView) findViewById(R.id.guide);
        mGuideView.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the view skip a step the user has just done in a system screen.
        mGuideView.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult request=%d, result=%d", requestCode, resultCode);
        mGuideView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mGuideView.setActivity(null);
        super.onDestroy();
    }
}
