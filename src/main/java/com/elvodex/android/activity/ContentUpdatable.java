/*
 * Callback contract for refreshing content, with a flag asking for a forced update.
 */
package com.elvodex.android.activity;

public interface ContentUpdatable {
    public void onUpdate(boolean isForceUpdate);
}
