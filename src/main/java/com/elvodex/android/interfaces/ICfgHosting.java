/*
 * Lets any implementer hand out its Cfg, which must never be null.
 */
package com.elvodex.android.interfaces;

import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;

public interface ICfgHosting {

    @NonNull
    Cfg getCfg();
}
