/*
 * Drives one float setter on a View from several independent factors. Each caller owns an index,
 * and every set multiplies all stored factors and passes the product to the setter through
 * reflection.
 */
package com.lantaro.core.utils;

import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MultiplyProperty {
  @NonNull private final View mView;
  @NonNull private final Method mMethod;
  @NonNull private final float[] mValues;

  public MultiplyProperty(@NonNull View view, @NonNull String setterName, final float initialValue) {
    // Two slots by default.
    this(view, setterName, initialValue, 2);
  }

  public MultiplyProperty(
      @NonNull View view,
      @NonNull String setterName,
      final float initialValue,
      final int count) {
    mView = view;

    mValues = new float[count];
    Arrays.fill(mValues, initialValue);

    try {
      // getDeclaredMethod finds only methods declared on View itself, not methods added by
      // subclasses. An unknown name becomes an IllegalArgumentException.
      mMethod = View.class.getDeclaredMethod(setterName, float.class);
      mMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * With slots of 0.5 and 0.8 for setAlpha, the view gets 0.4. An index outside 0 to count - 1
   * throws ArrayIndexOutOfBoundsException.
   */
  public void set(int index, float currentValue) {
    mValues[index] = currentValue;
    float target = 1f;
    for (float c : mValues) {
      target *= c;
    }
    try {
      mMethod.invoke(mView, target);
    } catch (Exception ignore) {
      throw new RuntimeException();
    }
  }
}
