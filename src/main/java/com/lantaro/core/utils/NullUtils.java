/*
 * Returns the first non-null argument, or null when every argument is null or none are given.
 */
package com.lantaro.core.utils;

import android.support.annotation.NonNull;

public class NullUtils {

  public static CharSequence whileNotNull(@NonNull CharSequence... chars) {
    // Delegates to the Object overload; the cast holds because every element is a CharSequence or
    // null.
    return (CharSequence) whileNotNull((Object[]) chars);
  }

  public static Object whileNotNull(@NonNull Object... chars) {
    for (Object c : chars) {
      if (c != null) {
        return c;
      }
    }
    return null;
  }
}
