/*
 * Date helpers for list rows: a same-day test, plus time and date formats that follow the device's
 * locale and its 12/24-hour setting.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates for the lists: the time of day for today, the date otherwise.
 */
public class DateFormatter {

    /**
     * Compares year and day of year in the default zone, so 23:59 and 00:01 of the next day differ
     * although they are two minutes apart. A null date throws.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone tz) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(tz != null ? tz : TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * A null zone means the default zone.
     */
    public static String formatDate(Context context, Date date, TimeZone tz) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(tz != null ? tz : TimeZone.getDefault());
        return format.format(date);
    }
}
