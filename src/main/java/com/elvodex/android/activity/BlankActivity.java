/*
 * Finishes itself as soon as it is created, with nothing_anim as both its opening and closing
 * transition, so it shows no screen of its own.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.elvodex.android.R;

public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.nothing_anim, R.anim.nothing_anim);
        finish();
    }
}
