/*
 * A started service with no behavior of its own: onCreate only calls the superclass, and onBind
 * refuses binding.
 */
package com.elvodex.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class GuideService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
