package com.lantaro.core.utils;

import java.util.List;

public class ListUtils {

    /**
     * The item at the position, or null when the list is null or too short.
     */
    public static Object getItem(List<?> list, int position) {
        return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
    }
}
