/*
 * Reads dialog settings through reflection on private fields of the platform Dialog and of the
 * MaterialDialog builder, and each method handles a failed lookup differently.
 */
package com.lantaro.core.utils;

import android.app.Dialog;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.lang.reflect.Field;

public class DialogUtils {

  /**
   * Any reflection failure, such as a missing field, falls back to true.
   */
  public static boolean isCloseable(@NonNull Dialog dialog) {
    try {
      final Field field = Dialog.class.getDeclaredField("mCancelable");
      field.setAccessible(true);
      return (Boolean) field.get(dialog);
    } catch (Exception ignore) {
      // ignore it for now
    }
    return true;
  }

  /**
   * Unlike the other two methods, a failure here is rethrown as an unchecked RuntimeException.
   */
  public static boolean isAutoCloseable(@NonNull MaterialDialog dialog) {
    try {
      Field field = MaterialDialog.Builder.class.getDeclaredField("autoDismiss");
      field.setAccessible(true);
      return (Boolean) field.get(dialog.getBuilder());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Falls back to Theme.LIGHT if the field cannot be read.
   */
  @NonNull
  public static Theme getTheme(@NonNull MaterialDialog dialog) {
    try {
      Field field = MaterialDialog.Builder.class.getDeclaredField("theme");
      field.setAccessible(true);
      return (Theme) field.get(dialog.getBuilder());
    } catch (Exception e) {
      return Theme.LIGHT;
    }
  }
}
