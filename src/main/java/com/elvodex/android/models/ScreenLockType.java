/*
 * Enumerates screen lock modes, each paired with a string resource naming it for display through
 * getName.
 */
package com.elvodex.android.models;

import android.content.Context;

import com.elvodex.android.R;

/**
 * Screen lock types
 */
public enum ScreenLockType {
    NONE(0, R.string.screen_lock_none),
    SWIPE(1, R.string.screen_lock_swipe),
    PATTERN(2, R.string.screen_lock_pattern);

    private int mOrdinal;
    private int mNameResId;

    private ScreenLockType(int val, int nameResId) {
        mOrdinal = val;
        mNameResId = nameResId;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public String getName(Context context) {
        return context.getString(getNameResId());
    }

    /**
     * Integer-to-mode lookup; the default label shares the SWIPE case, so unknown values such as
     * getType(-1) or getType(5) give SWIPE rather than NONE.
     */
    public static ScreenLockType getType(int val) {
        ScreenLockType type;
        switch (val) {
            case 0:
                type = NONE;
                break;
            default:
            case 1:
                type = SWIPE;
                break;
            case 2:
                type = PATTERN;
                break;
        }
        return type;
    }
}
