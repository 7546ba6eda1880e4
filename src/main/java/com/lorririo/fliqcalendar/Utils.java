/*
 * Date helpers shared by the list rows and the home-screen widget.
 */
package com.lorririo.fliqcalendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

public class Utils {

    /**
     * @return the system's first day of the week in Time's numbering (Time.SUNDAY = 0 ...)
     */
    public static int getFirstDayOfWeek() {
        int startDay = java.util.Calendar.getInstance().getFirstDayOfWeek();
        // java.util.Calendar numbers Sunday as 1 and Time numbers it as 0. For example, Monday is
        // 2 there and becomes 1 here.
        return startDay - java.util.Calendar.SUNDAY + Time.SUNDAY;
    }

    /**
     * Formats when an event takes place; an all-day event's times are UTC midnights.
     */
    public static String formatWhen(Context context, long start, long end, boolean allDay) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_ALL;
        if (allDay) {
            // All-day times are formatted in UTC so that a UTC midnight shows as its own date in
            // any time zone. No time of day is shown for them.
            flags |= DateUtils.FORMAT_UTC;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateRange(context, start, end, flags);
    }
}
