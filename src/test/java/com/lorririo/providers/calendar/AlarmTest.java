/*
 * Robolectric tests of reminder alarm scheduling, checked through the ShadowAlarmManager after
 * inserting events with reminders, deleting them, or broadcasting actions to CalendarReceiver.
 * addEvent creates one calendar on first use and shares it among all events in the test, each
 * event getting a single reminder row. assertAlarm requires exactly one scheduled alarm and checks
 * its trigger time and the event id and alarm time carried by its PendingIntent. The tests expect
 * inserts and deletes to reschedule on their own, and only BOOT_COMPLETED to restore an alarm that
 * has been cancelled.
 */
package com.lorririo.providers.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorririo.provider.Calendar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The alarm schedule, driven by broadcasts to the registered CalendarReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final long MINUTE = 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final AlarmManager alarmManager =
            (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Captured once per test, so event times and expected trigger times are offsets from the same
     * instant and compare exactly.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Zero means no calendar has been inserted yet in this test.
     */
    private long mCalendarId;

    /**
     * Inserts a one-hour event whose reminder fires the given minutes before start; the reminder
     * row is added even when hasAlarm is 0.
     */
    private long addEvent(long start, int hasAlarm, int minutes) {
        if (mCalendarId == 0) {
            ContentValues calendar = new ContentValues();
            calendar.put("displayName", "Work");
            mCalendarId = ContentUris.parseId(cr.insert(Calendar.Calendars.CONTENT_URI, calendar));
        }
        ContentValues values = new ContentValues();
        values.put("calendar_id", mCalendarId);
        values.put("title", "Event");
        values.put("dtstart", start);
        values.put("dtend", start + 60 * MINUTE);
        values.put("hasAlarm", hasAlarm);
        long id = ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, values));
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", minutes);
        cr.insert(Calendar.Reminders.CONTENT_URI, reminder);
        return id;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling lets the receiver and any scheduling it posts finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Idles first so alarms set by work still queued on the main looper are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private void assertAlarm(long eventId, long time) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(time, alarms.get(0).getTriggerAtMs());
        // The saved intent is what the alarm will deliver, so its extras must name the event and
        // the same trigger time.
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(Calendar.EVENT_REMINDER_ACTION, intent.getAction());
        assertEquals(eventId, intent.getLongExtra(Calendar.EVENT_ID, 0));
        assertEquals(time, intent.getLongExtra(Calendar.ALARM_TIME, 0));
    }

    @Test
    public void scheduleSetsTheEarliestReminderToCome() {
        long first = addEvent(now + 120 * MINUTE, 1, 10);
        addEvent(now + 180 * MINUTE, 1, 30);
        addEvent(now + 60 * MINUTE, 0, 10);
        addEvent(now + 5 * MINUTE, 1, 10);
        broadcast(CalendarReceiver.SCHEDULE);
        // Worked case: reminders fall at 120−10=110, 180−30=150, a skipped 60−10=50 because
        // hasAlarm is 0, and 5−10=−5, already past; the earliest one to come is 110 minutes from
        // now.
        assertAlarm(first, now + 110 * MINUTE);
    }

    @Test
    public void alarmFollowsDeletedEvents() {
        long first = addEvent(now + 120 * MINUTE, 1, 10);
        long second = addEvent(now + 180 * MINUTE, 1, 30);
        cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, first), null, null);
        // With the first event gone, the next alarm is 180−30=150 minutes from now, with no
        // broadcast needed.
        assertAlarm(second, now + 150 * MINUTE);
        cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, second), null, null);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootSchedulesAfreshAndOtherActionsDoNothing() {
        long event = addEvent(now + 120 * MINUTE, 1, 10);
        assertAlarm(event, now + 110 * MINUTE);
        // A reboot clears the system's alarms.
        alarmManager.cancel(alarms().get(0).operation);
        broadcast(CalendarReceiver.SCHEDULE);
        // A plain SCHEDULE broadcast is expected not to restore an alarm that was cancelled behind
        // the receiver's back.
        assertTrue(alarms().isEmpty());
        // An explicit broadcast with an unknown action reaches CalendarReceiver and is expected to
        // change nothing.
        app.sendBroadcast(new Intent("com.lorririo.providers.calendar.OTHER")
                .setClass(app, CalendarReceiver.class));
        assertTrue(alarms().isEmpty());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // BOOT_COMPLETED is expected to rebuild the schedule from the stored reminders.
        assertAlarm(event, now + 110 * MINUTE);
    }
}
