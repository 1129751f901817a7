package com.elvodex.android.utils;

import android.support.annotation.Nullable;

import java.nio.charset.Charset;

/**
 * String helpers.
 */
public class Strings {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Strings() {
    }

    /**
     * Cuts the string so its UTF-8 form takes at most maxBytes bytes, never splitting a character
     * (a surrogate pair counts as one). Null stays null.
     */
    @Nullable
    public static String truncateUtf8(@Nullable String s, int maxBytes) {
        if (s == null || s.getBytes(UTF_8).length <= maxBytes) {
            return s;
        }
        int bytes = 0;
        int i = 0;
        while (i < s.length()) {
            int codePoint = s.codePointAt(i);
            int size = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes + size > maxBytes) {
                break;
            }
            bytes += size;
            i += Character.charCount(codePoint);
        }
        return s.substring(0, i);
    }
}
