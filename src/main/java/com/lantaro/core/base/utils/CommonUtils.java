package com.lantaro.core.base.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.URLSpan;

import com.lantaro.core.widget.URLSpanNoUnderline;

public class CommonUtils {

    public static String choppedStr(String s, int maxLength) {
        return s != null ? s.substring(0, Math.min(s.length(), maxLength)) : "null";
    }

    public static long getRowCount(ContentResolver resolver, Uri uri) {
        return getRowCount(resolver, uri, null, null, null);
    }

    /**
     * Asks the provider for count(*); a null cursor counts as 0.
     */
    public static long getRowCount(ContentResolver resolver, Uri uri, String selection,
                                   String[] selectionArgs, String order) {
        Cursor cursor = resolver.query(uri, new String[]{"count(*)"}, selection, selectionArgs, order);
        long count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Crossing point of the line through p1, p2 and the line through p3, p4, or null when they
     * are parallel.
     */
    public static Point intersection(Point p1, Point p2, Point p3, Point p4) {
        long d = (long) (p1.x - p2.x) * (p3.y - p4.y) - (long) (p1.y - p2.y) * (p3.x - p4.x);
        if (d == 0) return null;
        long a = (long) p1.x * p2.y - (long) p1.y * p2.x;
        long b = (long) p3.x * p4.y - (long) p3.y * p4.x;
        return new Point((int) ((a * (p3.x - p4.x) - (p1.x - p2.x) * b) / d),
                (int) ((a * (p3.y - p4.y) - (p1.y - p2.y) * b) / d));
    }

    /**
     * Swaps every URLSpan for a URLSpanNoUnderline of the given colour and click listener.
     */
    public static Spannable removeUnderlineFromSpan(Spannable span, int color,
                                                    URLSpanNoUnderline.OnUrlSpanClickedListener listener) {
        for (URLSpan urlSpan : span.getSpans(0, span.length(), URLSpan.class)) {
            int start = span.getSpanStart(urlSpan);
            int end = span.getSpanEnd(urlSpan);
            span.removeSpan(urlSpan);
            span.setSpan(new URLSpanNoUnderline(urlSpan.getURL(), color, listener), start, end, 0);
        }
        return span;
    }
}
