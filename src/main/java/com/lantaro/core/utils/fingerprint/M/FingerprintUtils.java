/*
 * Detects fingerprint hardware on API 23+ through the system FingerprintManager obtained from the
 * application context.
 */
package com.lantaro.core.utils.fingerprint.M;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.lantaro.core.Appz;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUtils {
  public static boolean hasFingerprint() {
    FingerprintManager fingerprintManager =
        (FingerprintManager) Appz.getAppContext()
            .getSystemService(Context.FINGERPRINT_SERVICE);
    // Reports whether a sensor is present, not whether any fingerprint is enrolled.
    return fingerprintManager.isHardwareDetected();
  }
}
