package com.elvodex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;
import com.elvodex.android.fragments.settings.SecurityFragment;

import timber.log.Timber;

/**
 * First-run screen, opened while no lock mode is chosen yet (keyguard_mode 0): a welcome above
 * {@link SecurityFragment}, which offers a pattern or a PIN. Creating one, or "next", leads on to
 * {@link MainActivity}.
 */
public class HelloActivity extends BaseActivity {

    /**
     * Request codes that {@link SecurityFragment} starts the pattern and PIN screens with.
     */
    private static final int REQUEST_CREATE_PATTERN = 11;
    private static final int REQUEST_CREATE_PIN = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SecurityFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult request=%d, result=%d", requestCode, resultCode);
        if (resultCode != Activity.RESULT_OK) {
            // Cancelled: the user stays on the welcome and may pick again or go on.
            return;
        }
        switch (requestCode) {
            case REQUEST_CREATE_PATTERN:
                Cfg.getInstance().put(this, "keyguard_mode", Cfg.KEYGUARD_MODE_PATTERN, null);
                finishHello();
                break;
            case REQUEST_CREATE_PIN:
                Cfg.getInstance().put(this, "keyguard_mode", Cfg.KEYGUARD_MODE_PIN, null);
                finishHello();
                break;
        }
    }

    /**
     * SecurityFragment's "next" goes back through here, so back and "next" both finish the welcome.
     */
    @Override
    public void onBackPressed() {
        finishHello();
    }

    private void finishHello() {
        // Without a chosen protection the lock unlocks by swipe. A mode other than 0 also keeps
        // the welcome from being shown again at the next boot.
        if (Cfg.getInstance().getKeyguardModeRaw() == Cfg.KEYGUARD_MODE_NOT_SET) {
            Cfg.getInstance().put(this, "keyguard_mode", Cfg.KEYGUARD_MODE_SWIPE, null);
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
