/*
 * Enumerates the content sources, each with a number and a display name; getType turns a stored
 * int back into a constant.
 */
package com.lantaro.core.models;

import android.content.Context;

public enum ContentStream {
    CORGI(0, "Corgi"),
    FEEDLY(1, "Feedly"),
    INSTAGRAM(2, "Instagram"),
    FB(3, "FB"),
    TWITTER(4, "Twitter"),
    YOUTUBE(5, "YouTube"),
    FEEDBACK(6, "Feedback"),
    ADS(7, "Ads"),
    STREAMS(8, "Streams"),
    MIX(9, "Mix")
    ;

    /**
     * Number given to the constructor; here it equals each constant's position, which is what
     * ordinal() returns and what the content classes store.
     */
    private int mOrdinal;
    private int mNameResId;
    private String mName;

    /**
     * Every constant here uses this constructor, so mName is always set and getName never reads a
     * resource.
     */
    ContentStream(int ordinal, String name) {
        mOrdinal = ordinal;
        mName = name;
    }

    ContentStream(int ordinal, int nameResId) {
        mOrdinal = ordinal;
        mNameResId = nameResId;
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
     * Only 0 to 5 have cases; any other int, including 6 to 9, returns FEEDLY.
     */
    public static ContentStream getType(int ordinal) {
        ContentStream streamType;

        switch (ordinal) {
            case 0:
                streamType = CORGI;
                break;
            case 1:
                streamType = FEEDLY;
                break;
            case 2:
                streamType = INSTAGRAM;
                break;
            case 3:
                streamType = FB;
                break;
            case 4:
                streamType = TWITTER;
                break;
            case 5:
                streamType = YOUTUBE;
                break;
            default:
                streamType = FEEDLY;
                break;
        }

        return streamType;
    }
}
