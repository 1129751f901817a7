/*
 * Forwards app-launch requests from quick settings to the Presenter singleton: an ICorgi.App is
 * posted as is, and an Intent is posted with the flag false.
 */
package com.elvodex.android.views.statusbar.shade;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.interfaces.corgi.ICorgi;

public class QuickSettingsHost {

    public QuickSettingsHost() {
    }

    public void openApp(@NonNull ICorgi.App app) {
        Presenter.getInstance().postSecureOpenApp(app);
    }

    public void openApp(@NonNull Intent intent) {
        Presenter.getInstance().postSecureOpenApp(intent, false);
    }
}
