package com.elvodex.android.utils;

import android.support.annotation.Nullable;

import com.lantaro.core.utils.StringUtils;

/**
 * String helpers.
 */
public class Strings {

    private Strings() {
    }

    /**
     * Cuts the string so its UTF-8 form takes at most maxBytes bytes, never splitting a character
     * (a surrogate pair counts as one). Null stays null.
     */
    @Nullable
    public static String truncateUtf8(@Nullable String s, int maxBytes) {
        return s == null ? null : StringUtils.truncateUtf8(s, maxBytes);
    }
}
