/*
 * Stores calendars, events and reminders in SQLite behind content URIs, and keeps one alarm set
 * for the earliest reminder still to come. Each call first matches its URI to a code. An id URI
 * becomes an _id=? term placed ahead of the caller's selection, through where and args. Writes
 * that change rows call changed, which notifies observers and broadcasts to CalendarReceiver.
 * Updates on the schedule URIs run scheduleNextAlarm. scheduleNextAlarm compares the next reminder
 * with the single row in CalendarAlerts, so an alarm that is already set isn't set again.
 */
package com.lorririo.providers.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

/**
 * The calendar provider: calendars, their events and the events' reminders in SQLite, and the
 * alarm of the next reminder to come. Events are read with their calendar's columns joined in.
 */
public class CalendarProvider2 extends ContentProvider {
    private static final String TAG = "CalendarProvider2";

    /**
     * These are not data URIs. An update on either one schedules the next alarm; the second first
     * forgets the alarm kept as set.
     */
    public static final Uri SCHEDULE_ALARM_URI =
            Uri.parse("content://" + Calendar.AUTHORITY + "/schedule_alarms");
    public static final Uri SCHEDULE_ALARM_REMOVE_URI =
            Uri.parse("content://" + Calendar.AUTHORITY + "/schedule_alarms_remove");

    private static final String DATABASE_NAME = "calendar.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by sUriMatcher. Anything unmatched gives NO_MATCH, which table and delete
     * reject.
     */
    private static final int CALENDARS = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;
    private static final int REMINDERS = 5;
    private static final int REMINDERS_ID = 6;
    private static final int SCHEDULE_ALARM = 7;
    private static final int SCHEDULE_ALARM_REMOVE = 8;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(Calendar.AUTHORITY, "calendars", CALENDARS);
        sUriMatcher.addURI(Calendar.AUTHORITY, "calendars/#", CALENDARS_ID);
        sUriMatcher.addURI(Calendar.AUTHORITY, "events", EVENTS);
        sUriMatcher.addURI(Calendar.AUTHORITY, "events/#", EVENTS_ID);
        sUriMatcher.addURI(Calendar.AUTHORITY, "reminders", REMINDERS);
        sUriMatcher.addURI(Calendar.AUTHORITY, "reminders/#", REMINDERS_ID);
        sUriMatcher.addURI(Calendar.AUTHORITY, "schedule_alarms", SCHEDULE_ALARM);
        sUriMatcher.addURI(Calendar.AUTHORITY, "schedule_alarms_remove", SCHEDULE_ALARM_REMOVE);
    }

    /** The next reminder to come: its event and its alarm time. */
    private static final String NEXT_ALARM_QUERY =
            "SELECT events._id, events.dtstart - reminders.minutes * 60000 AS alarmTime"
            + " FROM reminders JOIN events ON reminders.event_id = events._id"
            + " WHERE events.hasAlarm = 1"
            + " AND events.dtstart - reminders.minutes * 60000 > CAST(? AS INTEGER)"
            + " ORDER BY alarmTime LIMIT 1";

    private DatabaseHelper mOpenHelper;

    /**
     * Creates the schema on first open. Event queries read view_events, so selections on events
     * can use calendar columns such as selected and color.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // selected defaults to 1, so a new calendar's events appear in the views, which filter
            // on selected=1.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _sync_account TEXT, _sync_account_type TEXT, displayName TEXT,"
                    + " color INTEGER, access_level INTEGER NOT NULL DEFAULT 0,"
                    + " selected INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0,"
                    + " ownerAccount TEXT)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " calendar_id INTEGER NOT NULL, title TEXT, description TEXT,"
                    + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                    + " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0)");
            // minutes is how long before the event's dtstart a reminder falls due.
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " event_id INTEGER NOT NULL, minutes INTEGER NOT NULL DEFAULT 0)");
            // The alarm set last, so that a schedule that would set the same alarm sets none.
            db.execSQL("CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " event_id INTEGER NOT NULL, alarmTime INTEGER NOT NULL)");
            db.execSQL("CREATE VIEW view_events AS SELECT events.*, displayName, color, selected,"
                    + " access_level, ownerAccount, sync_events"
                    + " FROM events JOIN calendars ON events.calendar_id = calendars._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sUriMatcher.match(uri);
        // Events are read with their calendar's columns joined in.
        String table = match == EVENTS || match == EVENTS_ID ? "view_events" : table(uri, match);
        // An id URI's number becomes the first bound argument. For example, events/5 with
        // selection allDay=1 reads where _id=? AND (allDay=1), with "5" as the first argument.
        boolean byId = match == CALENDARS_ID || match == EVENTS_ID || match == REMINDERS_ID;
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection,
                where(byId, uri, selection), args(byId, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        // Only collection URIs accept inserts; an id URI throws.
        if (match != CALENDARS && match != EVENTS && match != REMINDERS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(table(uri, match), null, values);
        // SQLiteDatabase.insert returns -1 on failure. In that case nothing is notified and the
        // caller gets null.
        if (id < 0) {
            return null;
        }
        changed(match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        // Schedule URIs don't touch the tables: values and selection are ignored and the count is
        // always 0.
        if (match == SCHEDULE_ALARM || match == SCHEDULE_ALARM_REMOVE) {
            scheduleNextAlarm(match == SCHEDULE_ALARM_REMOVE);
            return 0;
        }
        // Writes go to the events table itself, not to view_events, so values may name only event
        // columns.
        String table = table(uri, match);
        boolean byId = match == CALENDARS_ID || match == EVENTS_ID || match == REMINDERS_ID;
        int count = mOpenHelper.getWritableDatabase().update(table, values,
                where(byId, uri, selection), args(byId, uri, selectionArgs));
        // When no row matched, nothing is notified or rescheduled.
        if (count > 0) {
            changed(match);
        }
        return count;
    }

    /**
     * Deleting a calendar deletes its events, and deleting an event deletes its reminders.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        boolean byId = match == CALENDARS_ID || match == EVENTS_ID || match == REMINDERS_ID;
        String where = where(byId, uri, selection);
        String[] args = args(byId, uri, selectionArgs);
        // The same where and args are reused in the subqueries below, so their placeholders bind
        // to the same values as the final delete.
        String rows = where == null ? "" : " WHERE " + where;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // All the cascaded deletes commit together. An exception, including one for an unknown
        // URI, ends the transaction without success, so none of the deletes is kept.
        db.beginTransaction();
        try {
            switch (match) {
                case CALENDARS:
                case CALENDARS_ID:
                    String calendarIds = "SELECT _id FROM calendars" + rows;
                    // Child rows go first, because these subqueries find reminders and events
                    // through calendar rows that must still exist.
                    db.delete("reminders", "event_id IN (SELECT _id FROM events WHERE calendar_id IN ("
                            + calendarIds + "))", args);
                    db.delete("events", "calendar_id IN (" + calendarIds + ")", args);
                    // The count covers calendars only, not the events and reminders removed along
                    // with them.
                    count = db.delete("calendars", where, args);
                    break;
                case EVENTS:
                case EVENTS_ID:
                    // Reminders go before their events, since the subquery finds them through
                    // event rows that must still exist.
                    db.delete("reminders", "event_id IN (SELECT _id FROM events" + rows + ")", args);
                    count = db.delete("events", where, args);
                    break;
                case REMINDERS:
                case REMINDERS_ID:
                    count = db.delete("reminders", where, args);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            changed(match);
        }
        return count;
    }

    /**
     * @return the table of a calendars, events or reminders URI
     */
    private static String table(Uri uri, int match) {
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                return "calendars";
            case EVENTS:
            case EVENTS_ID:
                return "events";
            case REMINDERS:
            case REMINDERS_ID:
                return "reminders";
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private static String where(boolean byId, Uri uri, String selection) {
        if (!byId) {
            return selection;
        }
        // The caller's selection is put in brackets so that an OR inside it can't escape the id
        // term.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(boolean byId, Uri uri, String[] selectionArgs) {
        if (!byId) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        // parseId reads the URI's last segment. The id goes at index 0 to match the leading _id=?.
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    /**
     * Notifies the cursors open on what changed. Events are read with their calendar's columns,
     * so a calendar's change notifies the events too. A change to events or reminders asks
     * CalendarReceiver to schedule the next alarm again.
     */
    private void changed(int match) {
        Context context = getContext();
        // A calendar change notifies the calendars URI. Events and calendar changes both notify
        // the events URI, because event rows carry calendar columns. A reminders change notifies
        // neither URI.
        if (match == CALENDARS || match == CALENDARS_ID) {
            context.getContentResolver().notifyChange(Calendar.Calendars.CONTENT_URI, null);
        }
        if (match != REMINDERS && match != REMINDERS_ID) {
            context.getContentResolver().notifyChange(Calendar.Events.CONTENT_URI, null);
        }
        // Sent for every change, calendars included, and it always precedes any rescheduling.
        context.sendBroadcast(new Intent(CalendarReceiver.SCHEDULE)
                .setClass(context, CalendarReceiver.class));
    }

    /**
     * Sets one alarm at the earliest reminder time still to come, replacing the alarm set before,
     * or cancels that alarm when none is to come.
     *
     * @param removeAlarms true after a boot, when the alarms kept as set are gone
     */
    private void scheduleNextAlarm(boolean removeAlarms) {
        Context context = getContext();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Clearing the kept row forces the alarm below to be set again even when it matches.
        if (removeAlarms) {
            db.delete("CalendarAlerts", null, null);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same action and package with request code 0 make the PendingIntent here equal to the
        // one used in cancel, because extras don't count in that match. set therefore replaces the
        // earlier alarm.
        Intent intent = new Intent(Calendar.EVENT_REMINDER_ACTION)
                .setPackage(context.getPackageName());
        // Ranks every reminder of an event that has hasAlarm set by dtstart minus minutes. For
        // example, a 10:00 start with 15 minutes gives 9:45. Only times strictly after now count.
        // The cast makes the string argument compare as a number.
        Cursor c = db.rawQuery(NEXT_ALARM_QUERY,
                new String[] {Long.toString(System.currentTimeMillis())});
        try {
            if (!c.moveToFirst()) {
                if (Config.D) Log.d(TAG, ".scheduleNextAlarm: none to come");
                // With no reminder still to come, both the kept row and any alarm already set are
                // dropped.
                db.delete("CalendarAlerts", null, null);
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return;
            }
            long eventId = c.getLong(0);
            long alarmTime = c.getLong(1);
            String[] alarm = new String[] {Long.toString(eventId), Long.toString(alarmTime)};
            Cursor kept = db.rawQuery("SELECT _id FROM CalendarAlerts"
                    + " WHERE event_id = CAST(? AS INTEGER) AND alarmTime = CAST(? AS INTEGER)", alarm);
            // A kept row with this event and time means the alarm is already set, so nothing is
            // redone.
            boolean set = kept.moveToFirst();
            kept.close();
            if (set) {
                return;
            }
            if (Config.D) Log.d(TAG, ".scheduleNextAlarm: event " + eventId + " at " + mToS(alarmTime));
            // CalendarAlerts holds at most one row, because it is emptied before each insert.
            db.delete("CalendarAlerts", null, null);
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("alarmTime", alarmTime);
            db.insert("CalendarAlerts", null, values);
            intent.putExtra(Calendar.EVENT_ID, eventId);
            intent.putExtra(Calendar.ALARM_TIME, alarmTime);
            // RTC_WAKEUP fires at the wall-clock time even while the device sleeps.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } finally {
            c.close();
        }
    }

    /**
     * @return the time formatted as "YYYY-MM-DD HH:MM:SS", in the default time zone
     */
    public static String mToS(long date) {
        Time t = new Time();
        t.set(date);
        return t.format("%Y-%m-%d %H:%M:%S");
    }
}
