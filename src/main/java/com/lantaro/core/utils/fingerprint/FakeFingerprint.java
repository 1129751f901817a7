/*
 * No-op IFingerprint used when no fingerprint hardware is detected. Listener calls do nothing, and
 * hasEnrolled always reports false.
 */
package com.lantaro.core.utils.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;

public class FakeFingerprint implements IFingerprint {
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
    return false;
  }

  @Override
  public void sync() {

  }
}
