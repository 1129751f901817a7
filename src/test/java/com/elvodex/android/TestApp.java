package com.elvodex.android;

import com.lantaro.core.Appz;
import com.lantaro.core.cfg.Cfg;

/**
 * Stands in for App until it is in the build: an Appz that loads Cfg the way App does.
 */
public class TestApp extends Appz {

    @Override
    public void onCreate() {
        Singletons.reset();
        super.onCreate();
        Cfg.getInstance().load(this, new CfgOptionsCreater());
    }

    @Override
    public int getNotifcationIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @Override
    public void startLockService() {
    }
}
