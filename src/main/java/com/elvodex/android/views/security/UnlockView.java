package com.elvodex.android.views.security;

import android.content.Context;
import android.widget.ImageView;
import android.util.AttributeSet;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;

/**
 * The unlock icon of the keyguard: a fingerprint while fingerprint unlock is on, a lock
 * otherwise.
 */
public class UnlockView extends ImageView {

    public UnlockView(Context context) {
        super(context);
        refreshIcon();
    }

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshIcon();
    }

    /**
     * Picks the icon again from the current settings.
     */
    public void refreshIcon() {
        final boolean fingerprint = !isInEditMode()
                && (Cfg.getInstance().isFingerprintMode()
                || Cfg.getInstance().getBoolean("keyguard_fingerprint"));
        setImageResource(fingerprint ? R.drawable.ic_kg_fingerprint : R.drawable.ic_kg_unlock);
        setContentDescription(fingerprint ? "Fingerprint" : "Unlock");
    }
}
