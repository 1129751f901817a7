/*
 * Abstract Android service base that satisfies ICfgHosting by giving every subclass the
 * configuration object returned by Cfg.getInstance().
 */
package com.elvodex.android.services.base;

import android.app.Service;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.interfaces.ICfgHosting;

/**
 * Base service class.
 */

public abstract class BaseService extends Service implements ICfgHosting {

    /**
     * Get config.
     */
    @Override
    @NonNull
    public Cfg getCfg() {
        return Cfg.getInstance();
    }
}
