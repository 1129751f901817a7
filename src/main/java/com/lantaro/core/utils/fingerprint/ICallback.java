/*
 * Receives fingerprint results: encrypted bytes on success, or an error code and message.
 */
package com.lantaro.core.utils.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

public interface ICallback {
  void onPassed(byte[] encrypted);

  void onError(int code, String message);

  void setCryptoObject(FingerprintManager.CryptoObject cryptoObject);
}
