/*
 * Returns the package name held in the application info of the given Context.
 */
package com.lantaro.core.utils;

import android.content.Context;
import android.support.annotation.NonNull;

public class PackageUtils {

  public static String getName(@NonNull Context c) {
    return c.getApplicationInfo().packageName;
  }
}
