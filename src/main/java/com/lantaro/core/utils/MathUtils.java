/*
 * Linear interpolation: target 0 gives from and 1 gives to, so (2, 4, 0.5) gives 3.
 */
package com.lantaro.core.utils;

public class MathUtils {

  public static float transition(final float from, final float to, final float target) {
    return from * (1 - target) + to * target;
  }
}
