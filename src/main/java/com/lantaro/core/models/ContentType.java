/*
 * Enumerates content kinds with a number and a display name, and maps stored ints back to
 * constants through getType.
 */
package com.lantaro.core.models;

import android.content.Context;

public enum ContentType {
    TEXT(0, "Text"),
    HTML(1, "Html"),
    IMAGE(2, "Image"),
    GIF(4, "Gif"),
    VIDEO(5, "Video"),
    AUDIO(6, "Audio"),
    APP(7, "Application")
    ;

    /**
     * Number passed to the constructor; from GIF on it is one above the constant's ordinal()
     * position (GIF has 4 here but position 3).
     */
    private int mOrdinal;
    private int mNameResId;
    private String mName;

    ContentType(int ordinal, String name) {
        mOrdinal = ordinal;
        mName = name;
    }

    ContentType(int ordinal, int nameResId) {
        mOrdinal = ordinal;
        mNameResId = nameResId;
    }

    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Every constant is built with a name string, so the context is not consulted.
     */
    public String getName(Context context) {
        if (mName == null)
            mName = context.getString(getNameResId());

        return mName;
    }

    /**
     * Cases follow ordinal() positions: 3 gives GIF, 4 VIDEO, 5 AUDIO; APP's position 6 and any
     * other int fall to TEXT.
     */
    public static ContentType getType(int ordinal) {
        ContentType contentType;

        switch (ordinal) {
            case 0:
                contentType = TEXT;
                break;
            case 1:
                contentType = HTML;
                break;
            case 2:
                contentType = IMAGE;
                break;
            case 3:
                contentType = GIF;
                break;
            case 4:
                contentType = VIDEO;
                break;
            case 5:
                contentType = AUDIO;
                break;
            default:
                contentType = TEXT;
                break;
        }

        return contentType;
    }
}
