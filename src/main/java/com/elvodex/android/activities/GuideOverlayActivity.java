package com.elvodex.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvodex.android.R;
import com.elvodex.android.activities.base.BaseActivity;

import timber.log.Timber;

/**
 * Transparent hint shown above a system settings screen the guide opened (notification access,
 * screen lock, fingerprint), or a message sent in the extra "guide_overlay:message" (e.g. by
 * CrashSendReceiver). A tap anywhere or back closes it; GuidePresenter.hideOverlayHint() closes it
 * through the local broadcast ACTION_HIDE.
 */
public class GuideOverlayActivity extends BaseActivity {

    public static final String EXTRA_MESSAGE = "guide_overlay:message";
    private static final String EXTRA_HINT = "guide_overlay:hint";
    /**
     * Local broadcast that closes a shown hint.
     */
    public static final String ACTION_HIDE = "guide_overlay:hide";

    private static final int HINT_NONE = 0;
    private static final int HINT_ACCESS_NOTIFICATIONS = 1;
    private static final int HINT_CHOOSE_SYSTEM_LOCK = 2;
    private static final int HINT_SETUP_FINGERPRINT = 3;

    private TextView mMessageView;

    private final BroadcastReceiver mHideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("GuideOverlay hide");
            finish();
        }
    };

    @NonNull
    public static Intent newIntentAccessNotificatons(@NonNull Context context) {
        return newIntent(context, HINT_ACCESS_NOTIFICATIONS);
    }

    @NonNull
    public static Intent newIntentChooseSystemLock(@NonNull Context context) {
        return newIntent(context, HINT_CHOOSE_SYSTEM_LOCK);
    }

    @NonNull
    public static Intent newIntentSetupFingerprint(@NonNull Context context) {
        return newIntent(context, HINT_SETUP_FINGERPRINT);
    }

    @NonNull
    private static Intent newIntent(@NonNull Context context, int hint) {
        Intent intent = new Intent(context, GuideOverlayActivity.class);
        intent.putExtra(EXTRA_HINT, hint);
        // Started from a service (the lock) it needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_overlay);

        mMessageView = (TextView) findViewById(R.id.message);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.root).setOnClickListener(close);
        findViewById(R.id.ok).setOnClickListener(close);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mHideReceiver, new IntentFilter(ACTION_HIDE));

        showMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage(intent);
    }

    private void showMessage(@Nullable Intent intent) {
        CharSequence message = getMessage(intent);
        Timber.d("GuideOverlay message[%s]", message);
        if (TextUtils.isEmpty(message)) {
            // Nothing to show.
            finish();
            return;
        }
        mMessageView.setText(message);
    }

    @Nullable
    private CharSequence getMessage(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        switch (intent.getIntExtra(EXTRA_HINT, HINT_NONE)) {
            case HINT_ACCESS_NOTIFICATIONS:
                return getString(R.string.guide_overlay_access_notifications, getString(R.string.app_name));
            case HINT_CHOOSE_SYSTEM_LOCK:
                return getString(R.string.guide_overlay_choose_system_lock);
            case HINT_SETUP_FINGERPRINT:
                return getString(R.string.guide_overlay_setup_fingerprint);
            default:
                return null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHideReceiver);
        super.onDestroy();
    }
}
