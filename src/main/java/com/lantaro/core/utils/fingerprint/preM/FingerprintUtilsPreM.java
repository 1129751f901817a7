/*
 * Decides whether a device has a fingerprint sensor by matching its model name against a fixed
 * list of device names. It serves as the fallback where the platform API is unavailable or fails.
 */
package com.lantaro.core.utils.fingerprint.preM;

import android.support.annotation.NonNull;

public class FingerprintUtilsPreM {
  /**
   * Matching is by whole name, ignoring only case. "ZUK Z1" and "Lenovo ZUK Z1" are separate
   * entries, and a model with extra text such as "Galaxy S7 edge" matches nothing.
   */
  static final String[] sDevices = {

      "Galaxy S7",
      "Galaxy S6",
      "Galaxy S5",

      "Galaxy Note 5",
      "Galaxy Note Edge",
      "Galaxy Note 4",

      "Galaxy Alpha",
      "Galaxy A9",
      "Galaxy A8",
      "Galaxy A7",
      "Galaxy A5",
      "Galaxy F",

      "Nexus 6P",

      "Huawei G8",
      "Huawei G7 Plus",
      "Mate S",
      "Ascend Mate7",
      "Mate 5",
      "Mate 8",
      "Honor 7i",
      "Honor 7",
      "Honor X5",
      "Mulan",

      "ZTE Axon Lux",
      "ZTE Axon Elite",
      "ZTE Axon Mini",
      "ZTE Blade X9",
      "ZTE Blade X5",
      "ZTE Blade S7",
      "ZTE Nubia Z9",

      "HTC One A9",
      "HTC One Max",
      "HTC One ME",
      "HTC One M9+",

      "Xperia Z5",
      "Xperia Z5 Premium",
      "Xperia Z5 Compact",
  
      "Nexus 5X",
      
      "LG G Pro 3",
      "LG G5",
      "LG V10",
  
      "Lenovo Vibe P1",
      "Lenovo Vibe X3",
      "Lenovo ZUK Z1",
      "Lenovo A7010",

      "Meizu PRO 5",
      "Meizu MX5",
      "Meizu MX4 Pro",
      "Meizu m1",
  
      "Xiaomi Redmi Note 3",
      "Xiaomi Mi 5",
      "Xiaomi Mi 5 Plus",
  
      "OPPO R7 Plus",
      "OPPO N3",
      "ZUK Z1",
  
      "Panasonic Eluga Mark",
      "BLU Pure XL",
      "YU Yutopia",
      "Coolpad Note 3",
      "Gionee Elife E8",
      "vivo X6",
      "OnePlus2",
      "Xolo Q2100",

      "Motorola Atrix",

  };


  /**
   * Linear scan that stops at the first match. For example, "nexus 5x" equals "Nexus 5X" ignoring
   * case, so it returns true.
   */
  public static boolean hasFingerprint(@NonNull String model) {
    boolean has = false;
    for (String device : sDevices) {
      if (device.equalsIgnoreCase(model)) {
        has = true;
        break;
      }
    }
    return has;
  }
}
