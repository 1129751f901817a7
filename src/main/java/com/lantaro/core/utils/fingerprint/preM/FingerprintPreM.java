/*
 * Backend for devices below API 23 whose model is on the known-sensor list. Listening, callbacks,
 * unlock and sync do nothing here.
 */
package com.lantaro.core.utils.fingerprint.preM;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.fingerprint.ICallback;
import com.lantaro.core.utils.fingerprint.IFingerprint;

public class FingerprintPreM implements IFingerprint {
  @Override
  public void startListen(@NonNull Context context) {

  }

  @Override
  public void stopListen() {

  }

  @Override
  public void setCallback(ICallback callback) {

  }

  @Override
  public void onSystemUnlock() {

  }

  @Override
  public boolean hasEnrolled(@NonNull Context context) {
    // Answers from the stored Cfg flag rather than querying the system.
    return Cfg.getInstance().hasFingerprint();
  }

  @Override
  public void sync() {

  }
}
