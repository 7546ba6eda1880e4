/*
 * Names the authority, content URIs, reminder broadcast keys and colour palette that the app and
 * its provider share.
 */
package com.lorririo.provider;

import android.net.Uri;

/**
 * The contract of the calendar provider (com.lorririo.providers.calendar.CalendarProvider2): its
 * authority, the URIs of its tables and the palette of calendar colours.
 */
public final class Calendar {
    public static final String AUTHORITY = "com.lorririo.calendar";

    /**
     * Broadcast when a reminder is due. Its extra EVENT_ID names the event and ALARM_TIME the
     * time the reminder was set for.
     */
    public static final String EVENT_REMINDER_ACTION = "com.lorririo.calendar.EVENT_REMINDER";
    public static final String EVENT_ID = "event_id";
    public static final String ALARM_TIME = "alarmTime";

    /**
     * The preset calendar colours; ColorListActivity lists them in this order, with the names of
     * R.array.color_names.
     */
    public static final int[] COLORS = new int[] {
        0xFF2952A3, // blue
        0xFF28754E, // green
        0xFFB1365F, // red
        0xFFAB8B00, // yellow
        0xFF7A367A, // purple
        0xFFBE6D00, // orange
        0xFF0D7813, // dark green
        0xFF5A6986  // grey
    };

    /**
     * A default colour for a new calendar, picked by its id from the palette.
     */
    public static int getDefaultCalendarColor(int id) {
        // Math.abs keeps the index from going negative. For example, id 10 gives 10 % 8 = 2, which
        // is the third colour.
        return COLORS[Math.abs(id) % COLORS.length];
    }

    /**
     * Each table URI is the authority plus a path, and CalendarProvider2's matcher maps that path
     * to its table.
     */
    public static final class Calendars {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
    }

    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    }

    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
    }
}
