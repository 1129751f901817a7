/*
 * String helpers: join concatenates the non-null items, with an optional delimiter between them,
 * and removeSpaces uses join to build a run of newlines for trimming text and capping blank lines.
 */
package com.lantaro.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

public class CsUtils {

  /**
   * Null items are skipped, and the result is null when nothing was appended. A null delimiter
   * never sets wasData, so items are then concatenated directly. Example: (", ", "a", null, "b")
   * gives "a, b".
   */
  @Nullable
  public static CharSequence join(@Nullable CharSequence delimiter, @NonNull CharSequence... v) {
    StringBuilder sb = new StringBuilder();
    boolean wasData = false;
    for (CharSequence item : v) {
      if (item == null) {
        continue;
      }
      if (wasData) {
        sb.append(delimiter);
      } else if (delimiter != null) {
        wasData = true;
      }
      sb.append(item);
    }
    if (sb.length() == 0) {
      sb = null;
    }
    return sb;
  }

  @Nullable
  public static String removeSpaces(@Nullable CharSequence txt, int maxLinesCount) {
    if (txt == null) {
      return null;
    }
    if (maxLinesCount < 0) {
      throw new IllegalArgumentException();
    }

    final String stringText = txt instanceof String ? (String) txt : txt.toString();
    final String[] r = new String[maxLinesCount + 1];
    Arrays.fill(r, "\n");
    // The replacement is maxLinesCount + 1 newlines, and the pattern matches that many or more, so
    // each run is capped at that length: with maxLinesCount 1, "a\n\n\n\nb" becomes "a\n\nb".
    final String replacement = "" + join(null, r);
    final String cleared =
        stringText.replaceAll("(\\s+$|^\\s+)", "");
    return cleared.replaceAll(replacement + "+", replacement);
  }
}
