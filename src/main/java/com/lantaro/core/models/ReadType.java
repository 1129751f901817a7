/*
 * Read states of an item, each with a number and a display name; getType converts a stored int
 * back into a state.
 */
package com.lantaro.core.models;

import android.content.Context;

public enum ReadType {
    UNREAD(0, "Unread"),
    READ(1, "Read"),
    READ_MARKED(2, "Read Marked"),
    ;

    private int mOrdinal;
    private int mNameResId;
    private String mName;

    ReadType(int ordinal, int nameResId) {
        mOrdinal = ordinal;
        mNameResId = nameResId;
    }

    ReadType(int ordinal, String name) {
        mOrdinal = ordinal;
        mName = name;
    }

    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Caches the resource string in mName on the first call; because the name strings are set
     * here, the context goes unused.
     */
    public String getName(Context context) {
        if (mName == null)
            mName = context.getString(getNameResId());

        return mName;
    }

    /**
     * 0, 1 and 2 map to their states; any other value, negative ones included, becomes UNREAD.
     */
    public static ReadType getType(int ordinal) {
        ReadType readType;

        switch (ordinal) {
            case 0:
                readType = UNREAD;
                break;
            case 1:
                readType = READ;
                break;
            case 2:
                readType = READ_MARKED;
                break;
            default:
                readType = UNREAD;
                break;
        }

        return readType;
    }
}
