package com.elvodex.android.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.MainFragment;
import com.elvodex.android.fragments.settings.SettingsFragment;
import com.elvodex.android.utils.DialogHelper;

import timber.log.Timber;

/**
 * The launcher screen. It hosts {@link MainFragment} and, from the menu, {@link SettingsFragment}
 * on the back stack.
 */
public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG_MAIN = "main";
    private static final String TAG_SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getFragmentManager().addOnBackStackChangedListener(this);
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment(), TAG_MAIN)
                    .commit();
        }
        updateUpButton();
    }

    @Override
    protected void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // MainFragment reads the action (e.g. ACTION_SECURE_LOCK) from getIntent().
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Settings are offered only from the main screen.
        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            settings.setVisible(getFragmentManager().getBackStackEntryCount() == 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettings();
                return true;
            case R.id.action_help:
                DialogHelper.showHelpDialog(this);
                return true;
            case R.id.action_about:
                DialogHelper.showAboutDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showSettings() {
        Timber.d("showSettings");
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment(), TAG_SETTINGS)
                .addToBackStack(TAG_SETTINGS)
                .commit();
    }

    /**
     * Back leaves the settings first. The support activity pops only the support back stack, and
     * the framework's own popping differs between platform versions, so it is done here.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        updateUpButton();
        supportInvalidateOptionsMenu();
    }

    private void updateUpButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragments start system screens through the activity (IntentHelper, FeedbackHelper),
        // so those results arrive here and are handed to the fragment on screen. Codes with the
        // upper bits set belong to support fragments and were dispatched by super.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
