/*
 * Lock-screen modes, each with a stored int value and a display name; getType turns a stored int
 * back into a mode, and value() gives the number to store.
 */
package com.lantaro.core.models;

import android.content.Context;

public enum KeyguardMode {
    NOT_SET(0, "Not Set"),
    SWIPE(1, "Swipe"),
    PATTERN(2, "Pattern"),
    PIN(3, "Pin")
    ;

    /**
     * Stored number from the constructor, returned by value(); for these four constants it matches
     * ordinal().
     */
    private int mValue;
    private int mNameResId;
    private String mName;

    KeyguardMode(int ordinal, int nameResId) {
        mValue = ordinal;
        mNameResId = nameResId;
    }

    KeyguardMode(int ordinal, String name) {
        mValue = ordinal;
        mName = name;
    }

    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Unlike the other enums here, this does not cache the resource lookup; since all four
     * constants are built with name strings, the lookup is never reached.
     */
    public String getName(Context context) {
        return mName != null ? mName : context.getString(getNameResId());
    }

    /**
     * Only 0, 1, 2 and 3 have their own case; all other inputs map to NOT_SET.
     */
    public static KeyguardMode getType(int ordinal) {
        KeyguardMode modeType;

        switch (ordinal) {
            case 0:
                modeType = NOT_SET;
                break;
            case 1:
                modeType = SWIPE;
                break;
            case 2:
                modeType = PATTERN;
                break;
            case 3:
                modeType = PIN;
                break;
            default:
                modeType = NOT_SET;
                break;
        }

        return modeType;
    }

    public int value() {
        return mValue;
    }
}
