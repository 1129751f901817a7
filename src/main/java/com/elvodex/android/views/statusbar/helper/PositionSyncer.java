/*
 * Declares an empty public class with no fields or methods, so it carries no state and no
 * behavior.
 */
package com.elvodex.android.views.statusbar.helper;

public class PositionSyncer {
}
