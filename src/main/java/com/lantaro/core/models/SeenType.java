/*
 * Levels of how far an item has been seen, from not seen to opened, each with a number and a
 * display name. getType converts a stored int back into a level. The static checks test a raw int
 * against a single level, so callers can skip that conversion.
 */
package com.lantaro.core.models;

import android.content.Context;

public enum SeenType {
    NOT_SEEN(0, "Not Seen"),
    SEEN(1, "Seen"),
    UNLOCKED(2, "Unlocked"),
    OPENED(3, "Opened")
    ;

    private int mOrdinal;
    private int mNameResId;
    private String mName;

    SeenType(int ordinal, int nameResId) {
        mOrdinal = ordinal;
        mNameResId = nameResId;
    }

    SeenType(int ordinal, String name) {
        mOrdinal = ordinal;
        mName = name;
    }

    public int getNameResId() {
        return mNameResId;
    }

    public String getName(Context context) {
        if (mName == null)
            mName = context.getString(getNameResId());

        return mName;
    }

    /**
     * Only 0 to 3 have cases; every other int maps to NOT_SEEN.
     */
    public static SeenType getType(int ordinal) {
        SeenType seenType;

        switch (ordinal) {
            case 0:
                seenType = NOT_SEEN;
                break;
            case 1:
                seenType = SEEN;
                break;
            case 2:
                seenType = UNLOCKED;
                break;
            case 3:
                seenType = OPENED;
                break;
            default:
                seenType = NOT_SEEN;
                break;
        }

        return seenType;
    }

    /**
     * Compares against ordinal(), which for these constants equals the constructor number, so 2
     * counts as unlocked; an out-of-range value such as 7 matches none of the three checks.
     */
    public static boolean isUnlocked(int seen) {
        return seen == UNLOCKED.ordinal();
    }

    public static boolean isNotSeen(int seen) {
        return seen == NOT_SEEN.ordinal();
    }

    public static boolean isSeen(int seen) {
        return seen == SEEN.ordinal();
    }
}
