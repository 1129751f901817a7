package com.elvodex.android.activities.base;

import android.view.MenuItem;

import com.lantaro.core.base.CoreActivity;

/**
 * Base of the app's own screens. It is an AppCompat activity, so it can host the support dialog
 * fragments, and the action bar's "up" arrow goes back like the back key.
 */
public abstract class BaseActivity extends CoreActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
