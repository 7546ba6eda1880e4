/*
 * Robolectric tests that insert calendars and events through the content resolver, start the
 * agenda, week and day views, and check the rows each list shows. launch runs LaunchActivity with
 * a bare intent's extras and then hands the activity it started to open, which builds that
 * activity by class name and idles the main looper so pending work runs before rows are read. rows
 * and titles render every adapter position and read its ViewHolder tag. Preferences written by one
 * launch, such as the launch count and the view last opened, carry into later launches within the
 * same test.
 */
package com.lorririo.fliqcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.lorririo.provider.Calendar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agenda, week and day views, started from LaunchActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One hour in milliseconds (3,600,000); every event lasts exactly this long.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Menu items are clicked as offsets from this id; the tests expect +1 week, +2 day, +3 today,
     * +4 calendars, +5 settings and +6 about.
     */
    private static final int MENU_AGENDA = Menu.FIRST;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Months are zero-based as in android.text.format.Time, so month 11 is the twelfth month;
     * normalize(true) returns the local time in milliseconds.
     */
    private static long day(int year, int month, int monthDay, int hour) {
        Time t = new Time();
        t.set(0, 0, hour, monthDay, month, year);
        return t.normalize(true);
    }

    /**
     * Setting only day, month and year leaves the time at midnight, so event times below are hour
     * offsets from the start of the local day.
     */
    private static long startOfToday() {
        Time t = new Time();
        t.set(System.currentTimeMillis());
        t.set(t.monthDay, t.month, t.year);
        return t.normalize(true);
    }

    /**
     * Inserts a one-hour event with the given self-attendee status and returns the row id parsed
     * from the URI the insert returns.
     */
    private long addEvent(long calendarId, String title, long start, int status) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", start + HOUR);
        values.put("selfAttendeeStatus", status);
        return android.content.ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, values));
    }

    /** Starts LaunchActivity with the extras and opens the view it starts. */
    private AgendaActivity launch(Intent launchIntent) {
        CalendarPreferenceActivity.setBuildNumber(app, 1);
        // setClass overwrites any component, so callers pass an intent carrying only extras.
        Robolectric.buildActivity(LaunchActivity.class, launchIntent.setClass(app, LaunchActivity.class)).setup();
        // LaunchActivity itself shows no rows; the view it starts is taken from the application's
        // queue of started activities and built here.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private AgendaActivity open(Intent intent) {
        try {
            // asSubclass throws ClassCastException if the started activity is not an
            // AgendaActivity, which is how WeekActivity and DayActivity are expected to be opened.
            Class<? extends AgendaActivity> view = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(AgendaActivity.class);
            AgendaActivity activity = Robolectric.buildActivity(view, intent).setup().get();
            // Runs everything posted to the main looper, so the list holds its loaded rows before
            // the caller reads them.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded becomes a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static List<AgendaAdapter.ViewHolder> rows(AgendaActivity view) {
        ListView list = view.getListView();
        List<AgendaAdapter.ViewHolder> rows = new ArrayList<AgendaAdapter.ViewHolder>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position; the row's
            // tag carries its ViewHolder.
            rows.add((AgendaAdapter.ViewHolder) list.getAdapter().getView(i, null, list).getTag());
        }
        return rows;
    }

    private static String titles(AgendaActivity view) {
        List<String> titles = new ArrayList<String>();
        for (AgendaAdapter.ViewHolder row : rows(view)) {
            titles.add(row.title.getText().toString());
        }
        // List.toString yields the "[a, b]" form the assertions compare against, and "[]" when
        // there are no rows.
        return titles.toString();
    }

    private static String started(AgendaActivity view) {
        // Each call consumes the next intent from the activity's started queue, so consecutive
        // calls see consecutive starts.
        return shadowOf(view).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsComingEventsOfVisibleCalendars() {
        long visible = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        long hidden = CalendarListTest.addCalendar(cr, "Hidden", 700, 0, 1);
        long today = startOfToday();
        // Worked case: Yesterday at today minus 10 h precedes the start of today and is dropped,
        // Secret belongs to the hidden calendar, and Declined at 09:00 today sorts ahead of
        // Tomorrow at 10:00 the next day.
        addEvent(visible, "Tomorrow", today + 34 * HOUR, 0);
        addEvent(visible, "Yesterday", today - 10 * HOUR, 0);
        addEvent(visible, "Declined", today + 9 * HOUR, AgendaAdapter.ATTENDEE_STATUS_DECLINED);
        addEvent(hidden, "Secret", today + 10 * HOUR, 0);
        AgendaActivity agenda = launch(new Intent());
        assertEquals(AgendaActivity.class, agenda.getClass());
        assertEquals("[Declined, Tomorrow]", titles(agenda));
        List<AgendaAdapter.ViewHolder> rows = rows(agenda);
        // The colour is the value the first row's ViewHolder is expected to carry for the Work
        // calendar.
        assertEquals(0xff2952a3, rows.get(0).calendarColor);
        // Only the declined row is expected to get an overlay; the row with status 0 has none.
        assertTrue(rows.get(0).overLayColor != 0);
        assertEquals(0, rows.get(1).overLayColor);
        // A single launch is expected to leave a launch count of exactly 1.
        assertEquals(1L, CalendarPreferenceActivity.getSharedPreferences(app).getLong("launch_count", 0));
    }

    @Test
    public void menuSwitchesViewsAndTheNextStartOpensTheLastOne() {
        AgendaActivity agenda = launch(new Intent());
        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 1);
        // Switching views is expected to finish the current one and start the other.
        assertTrue(agenda.isFinishing());
        Intent week = shadowOf(agenda).getNextStartedActivity();
        assertEquals(WeekActivity.class.getName(), week.getComponent().getClassName());
        // Opening the week view is what makes it the last view, so the next bare launch is
        // expected to land on WeekActivity.
        open(week);
        assertEquals(WeekActivity.class, launch(new Intent()).getClass());

        // The finished agenda still handles menu clicks under Robolectric, so the day item can be
        // checked on the same activity.
        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 2);
        assertEquals(DayActivity.class.getName(), started(agenda));
    }

    @Test
    public void weekStartsOnThePreferredDay() {
        long work = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        addEvent(work, "Sunday before", day(2026, 11, 13, 10), 0);
        addEvent(work, "Monday", day(2026, 11, 14, 10), 0);
        addEvent(work, "Sunday", day(2026, 11, 20, 10), 0);
        addEvent(work, "Monday after", day(2026, 11, 21, 10), 0);
        // With first day of week "1", the week around the 16th runs from the 14th through the
        // 20th, so the events on the 13th and the 21st fall outside it.
        CalendarPreferenceActivity.getSharedPreferences(app).edit()
                .putString("preferences_first_day_of_week", "1").commit();
        Intent intent = new Intent(app, WeekActivity.class)
                .putExtra(AgendaActivity.EXTRA_BEGIN_TIME, day(2026, 11, 16, 12));
        assertEquals("[Monday, Sunday]", titles(open(intent)));
    }

    @Test
    public void todayAndTappingAnEventOpenTheirDay() {
        long work = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        long start = day(2026, 0, 5, 9);
        addEvent(work, "Meeting", start, 0);
        AgendaActivity agenda = open(new Intent(app, AgendaActivity.class)
                .putExtra(AgendaActivity.EXTRA_BEGIN_TIME, day(2026, 0, 1, 0)));
        ListView list = agenda.getListView();
        // Clicking row 0, the only event, is expected to start the activity at index 2 of
        // ACTIVITY_NAMES, with the event's start as its begin time.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(agenda).getNextStartedActivity();
        assertEquals(CalendarApplication.ACTIVITY_NAMES[2], detail.getComponent().getClassName());
        assertEquals(start, detail.getLongExtra(AgendaActivity.EXTRA_BEGIN_TIME, 0));

        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 3);
        // The today item moves the selected time to the current clock, allowed to differ by less
        // than an hour.
        assertTrue(Math.abs(agenda.getSelectedTime() - System.currentTimeMillis()) < HOUR);
        // The Meeting is not expected among the rows once the view has moved to today.
        assertEquals("[]", titles(agenda));
    }

    @Test
    public void menuReachesCalendarsSettingsAndAbout() {
        AgendaActivity agenda = launch(new Intent());
        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 4);
        assertEquals(CalendarList.class.getName(), started(agenda));
        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 5);
        assertEquals(CalendarPreferenceActivity.class.getName(), started(agenda));
        shadowOf(agenda).clickMenuItem(MENU_AGENDA + 6);
        assertEquals(About.class.getName(), started(agenda));
    }

    @Test
    public void dayStartOpensTheDayGiven() {
        long work = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        addEvent(work, "Before", day(2026, 2, 9, 23), 0);
        addEvent(work, "That day", day(2026, 2, 10, 8), 0);
        addEvent(work, "After", day(2026, 2, 11, 0), 0);
        // The VIEW extra "DAY" makes LaunchActivity start DayActivity at the given begin time
        // rather than the last or default view.
        AgendaActivity day = launch(new Intent().putExtra("VIEW", "DAY")
                .putExtra(AgendaActivity.EXTRA_BEGIN_TIME, day(2026, 2, 10, 12)));
        assertEquals(DayActivity.class, day.getClass());
        // Before ends at midnight and After starts exactly at midnight of the next day; only the
        // event starting inside the day is shown.
        assertEquals("[That day]", titles(day));
    }
}
