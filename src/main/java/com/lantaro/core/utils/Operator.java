/*
 * Checks that every bit set in target is also set in value, so a target of 0 always passes.
 */
package com.lantaro.core.utils;

public class Operator {

  public static boolean bitAnd(final int value, final int target) {
    return (value & target) == target;
  }
}
