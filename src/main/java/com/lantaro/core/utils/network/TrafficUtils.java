/*
 * Declares an empty class with no fields or methods.
 */
package com.lantaro.core.utils.network;

public class TrafficUtils {
}
