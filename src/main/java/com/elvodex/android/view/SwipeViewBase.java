/*
 * Declares one query, isPin, for swipeable views.
 */
package com.elvodex.android.view;

public interface SwipeViewBase {

    boolean isPin();
}
