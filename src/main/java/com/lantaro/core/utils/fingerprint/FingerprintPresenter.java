/*
 * A lazily created singleton that serves as the process-wide entry point for fingerprint features.
 * It picks one IFingerprint backend at construction and forwards each interface call to it. The
 * backend is fixed once from hardware detection and API level, so later detection results never
 * swap it. sync() also repairs the stored configuration when fingerprint mode is set but no
 * hardware is found.
 */
package com.lantaro.core.utils.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.Device;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.utils.fingerprint.M.FingerprintM;
import com.lantaro.core.utils.fingerprint.M.FingerprintUtils;
import com.lantaro.core.utils.fingerprint.preM.FingerprintPreM;
import com.lantaro.core.utils.fingerprint.preM.FingerprintUtilsPreM;

import timber.log.Timber;

public class FingerprintPresenter implements IFingerprint {
  private static FingerprintPresenter ourInstance;
  private static final boolean EMULATE = false;
  /**
   * Final, so the backend chosen in the constructor stays for the life of the singleton.
   */
  final IFingerprint impl;

  public static FingerprintPresenter getInstance() {
    if (ourInstance == null) {
      ourInstance = new FingerprintPresenter();
    }
    return ourInstance;
  }

  private FingerprintPresenter() {
    // Without hardware, the no-op backend is used. With hardware, API 23+ gets the
    // FingerprintManager backend and older devices get the model-list backend.
    if (hasFingerprint()) {
      if (Device.hasMarshmallowApi()) {
        impl = new FingerprintM();
      } else {
        impl = new FingerprintPreM();
      }
    } else {
      impl = new FakeFingerprint();
    }
  }

  @Override
  public void startListen(@NonNull Context context) {
    impl.startListen(context);
  }

  @Override
  public void stopListen() {
    impl.stopListen();
    // Clearing the callback after stopping leaves the backend holding no reference to the caller's
    // listener.
    impl.setCallback(null);
  }

  @Override
  public void setCallback(ICallback callback) {
    impl.setCallback(callback);
  }

  @Override
  public void onSystemUnlock() {
    impl.onSystemUnlock();
  }

  @Override
  public boolean hasEnrolled(@NonNull Context context) {
    return impl.hasEnrolled(context);
  }

  @Override
  public void sync() {
    // Hardware is detected again here rather than trusting the backend picked at construction.
    if (hasFingerprint()) {
      impl.sync();
    } else {
      if (Cfg.getInstance().isFingerprintMode()) {
        Timber.e("WTF FingerprintMode but hasNoFingerprint!");
        // Falling back to swipe mode keeps the stored keyguard mode from depending on a sensor the
        // device lacks.
        Cfg.getInstance().put(Appz.getAppContext(), "keyguard_mode", Integer.valueOf(Cfg.KEYGUARD_MODE_SWIPE));
      }
    }
  }

  /**
   * On API 23+ this asks FingerprintManager whether hardware exists. If that throws, it falls back
   * to matching the device model against a fixed list, as older APIs always do.
   */
  public static boolean hasFingerprint() {
    boolean result;
    if (Device.hasMarshmallowApi()) {
      try {
        result = FingerprintUtils.hasFingerprint();
      } catch (Exception e) {
        final String model = Device.getModelName();
        Timber.e(e, "hasFingerprint some error! May be has not permission.");
        result = FingerprintUtilsPreM.hasFingerprint(model);
      }
    } else {
      final String model = Device.getModelName();
      result = FingerprintUtilsPreM.hasFingerprint(model);
    }

    Timber.i("hasFingerprint[%b]", result);
    return result;
  }
}
