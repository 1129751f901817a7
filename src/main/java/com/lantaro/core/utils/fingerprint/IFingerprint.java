/*
 * Common contract that lets the presenter swap the platform, legacy and no-op fingerprint backends
 * behind one API.
 */
package com.lantaro.core.utils.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;

public interface IFingerprint {
  void startListen(@NonNull Context context);

  void stopListen();

  void setCallback(ICallback callback);

  void onSystemUnlock();

  boolean hasEnrolled(@NonNull Context context);

  void sync();
}
