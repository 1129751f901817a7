/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvodex.android.base.analytics;

public class AnalyticsManager {
}
