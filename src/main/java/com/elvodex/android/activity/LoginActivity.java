/*
 * Activity that registers as a click listener but ignores every click.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.view.View;

public class LoginActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}
}
