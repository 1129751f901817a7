/*
 * Enumerates the content source types, each tied to a string resource whose text getName resolves
 * through a Context.
 */
package com.elvodex.android.models;

import android.content.Context;

import com.elvodex.android.R;

/**
 * Content source types
 */
public enum ContentType {
    FEEDLY(0, R.string.content_type_feedly),
    CORGI(1, R.string.content_type_corgi),
    FB(2, R.string.content_type_fb);

    private int mOrdinal;
    private int mNameResId;

    private ContentType(int val, int nameResId) {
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
     * Maps a stored integer back to a type; the default label shares case 0, so any value other
     * than 1 or 2, for example getType(7), returns FEEDLY.
     */
    public static ContentType getType(int val) {
        ContentType type;
        switch (val) {
            default:
            case 0:
                type = FEEDLY;
                break;
            case 1:
                type = CORGI;
                break;
            case 2:
                type = FB;
                break;
        }
        return type;
    }

}
