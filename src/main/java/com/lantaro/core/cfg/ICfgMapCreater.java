/*
 * Callback taking a CfgBase and its key-to-Option map.
 */
package com.lantaro.core.cfg;

import android.support.annotation.NonNull;

import java.util.Map;

public interface ICfgMapCreater {
    void onCreateMap(@NonNull CfgBase cfg, @NonNull Map<String, CfgBase.Option> map);
}
