/*
 * Enumerates the seen states of a content item, each with a string resource for its display name.
 */
package com.elvodex.android.models;

import android.content.Context;

import com.elvodex.android.R;

/**
 * Seen states of a content item
 */
public enum SeenType {
    NOT_SEEN(0, R.string.seen_type_not_seen),
    SEEN(1, R.string.seen_type_seen),
    UNLOCKED(2, R.string.seen_type_unlocked);

    private int mOrdinal;
    private int mNameResId;

    private SeenType(int val, int nameResId) {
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
     * Restores a state from its stored integer; anything other than 1 or 2 reaches the default
     * label grouped with case 0, so getType(9) returns NOT_SEEN.
     */
    public static SeenType getType(int val) {
        SeenType type;
        switch (val) {
            default:
            case 0:
                type = NOT_SEEN;
                break;
            case 1:
                type = SEEN;
                break;
            case 2:
                type = UNLOCKED;
                break;
        }
        return type;
    }
}
