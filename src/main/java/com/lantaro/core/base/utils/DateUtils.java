package com.lantaro.core.base.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * The time in milliseconds that was {@code days} days ago.
     */
    public static long getDateAgo(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Whole days passed since the given time in milliseconds.
     */
    public static long daysAgo(long date) {
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date);
    }

    /**
     * The time for a date of today, the date otherwise, in the user's format.
     */
    public static String getTimeOrDate(Date date, Context context) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return today ? DateFormat.getTimeFormat(context).format(date)
                : DateFormat.getDateFormat(context).format(date);
    }
}
