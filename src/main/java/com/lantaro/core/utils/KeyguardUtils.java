/*
 * Reports whether the device is locked and, when it is not, disables the keyguard through a
 * KeyguardLock tagged with KEYGUARD_TAG.
 */
package com.lantaro.core.utils;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lantaro.core.base.utils.Device;

import timber.log.Timber;

public class KeyguardUtils {
  private static final String KEYGUARD_TAG = "tag_kg";

  @SuppressLint("NewApi")
  public static boolean isDeviceLocked(@NonNull Context context) {
    final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    return isDeviceLocked(km);
  }

  @SuppressLint("NewApi")
  public static boolean isDeviceLocked(@NonNull KeyguardManager km) {
    // When Device.hasLollipopMR1Api() is true, this asks whether the device is currently locked.
    // Otherwise it reports whether a secure keyguard is set up, which stays true even while the
    // device is unlocked.
    return Device.hasLollipopMR1Api() ? km.isDeviceLocked() : km.isKeyguardSecure();
  }

  public static void disableKeyguard(@NonNull Context context) {
    final KeyguardManager keyguardmanager =
        (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

    final KeyguardManager.KeyguardLock lock =
        keyguardmanager.newKeyguardLock(KEYGUARD_TAG);

    // The keyguard is disabled only when isDeviceLocked reports false. Otherwise the lock object is
    // created but left unused.
    if (!isDeviceLocked(keyguardmanager)) {
      Timber.i("disableKeyguard: checkSecureKeyguard false. Disable.");
      lock.disableKeyguard();
    }
  }
}
