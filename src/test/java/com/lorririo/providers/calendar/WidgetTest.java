/*
 * Robolectric tests of the home-screen agenda widget hosted by ShadowAppWidgetManager. place
 * creates a CalendarAppWidgetProvider instance with the agenda_appwidget layout and returns its
 * rendered view; that same view is expected to redraw in place when the date, time zone or
 * time-change broadcasts arrive. shown reads either the no-events text or the title and location
 * of the event displayed, so each assertion compares one string. Every event gets the location
 * "Room 1" and lasts one hour, and offsets are taken from one now per test.
 */
package com.lorririo.providers.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorririo.fliqcalendar.CalendarPreferenceActivity;
import com.lorririo.fliqcalendar.DayActivity;
import com.lorririo.fliqcalendar.LaunchActivity;
import com.lorririo.fliqcalendar.R;
import com.lorririo.provider.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget, placed and updated as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final long HOUR = 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Taken once per test so every event offset and the widget's idea of upcoming share one
     * reference point.
     */
    private final long now = System.currentTimeMillis();

    /**
     * The selected value also goes into the display name, so calendars in one test get distinct
     * names.
     */
    private long addCalendar(int selected) {
        ContentValues values = new ContentValues();
        values.put("displayName", "Calendar " + selected);
        values.put("selected", selected);
        return ContentUris.parseId(cr.insert(Calendar.Calendars.CONTENT_URI, values));
    }

    private long addEvent(long calendarId, String title, long start) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("eventLocation", "Room 1");
        values.put("dtstart", start);
        values.put("dtend", start + HOUR);
        return ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, values));
    }

    private View place() {
        return widgets.getViewFor(widgets.createWidget(CalendarAppWidgetProvider.class,
                R.layout.agenda_appwidget));
    }

    private static String shown(View widget) {
        TextView noEvents = (TextView) widget.findViewById(R.id.no_events);
        // When the no-events view is showing, the title and where views are not read.
        if (noEvents.getVisibility() == View.VISIBLE) {
            return noEvents.getText().toString();
        }
        // Builds the "title @ where" string the assertions compare.
        return ((TextView) widget.findViewById(R.id.title)).getText() + " @ "
                + ((TextView) widget.findViewById(R.id.where)).getText();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idles so the provider's update for the broadcast has run before the widget view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheNextEventOfAVisibleCalendar() {
        addEvent(addCalendar(0), "Hidden", now + HOUR);
        long visible = addCalendar(1);
        addEvent(visible, "Past", now - 3 * HOUR);
        addEvent(visible, "Later", now + 3 * HOUR);
        addEvent(visible, "Next", now + 2 * HOUR);
        // Worked case: Hidden at +1 h is earliest but its calendar is not selected, Past is over,
        // and Next at +2 h beats Later at +3 h despite being inserted last.
        assertEquals("Next @ Room 1", shown(place()));
    }

    @Test
    public void dateAndTimeZoneChangesRefreshIt() {
        long calendar = addCalendar(1);
        long event = addEvent(calendar, "Next", now + HOUR);
        View widget = place();
        cr.delete(ContentUris.withAppendedId(Calendar.Events.CONTENT_URI, event), null, null);
        // After the only event is deleted, a date change is expected to redraw the placed view
        // with the no-events text.
        broadcast(Intent.ACTION_DATE_CHANGED);
        assertEquals(app.getString(R.string.gadget_no_events), shown(widget));
        addEvent(calendar, "New", now + HOUR);
        // A time zone change is expected to pick up the event inserted after the previous redraw.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals("New @ Room 1", shown(widget));
    }

    @Test
    public void aUserSetTimeRefreshesWhatWouldChange() {
        View widget = place();
        // Placed before any calendar exists, the widget starts out with the no-events text.
        assertEquals(app.getString(R.string.gadget_no_events), shown(widget));
        addEvent(addCalendar(1), "Next", now + HOUR);
        // A user-set time change is expected to redraw the same view with the event added since.
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertEquals("Next @ Room 1", shown(widget));
    }

    @Test
    public void aTapOpensTheDayOfTheEvent() {
        // 26 hours ahead puts the event on a later day than now, so the tap leads to that event's
        // day.
        long start = now + 26 * HOUR;
        addEvent(addCalendar(1), "Tomorrow", start);
        // Tapping the widget is expected to start LaunchActivity with VIEW "DAY" and the event's
        // start as beginTime.
        place().performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("DAY", launch.getStringExtra("VIEW"));
        assertEquals(start, launch.getLongExtra("beginTime", 0));
        CalendarPreferenceActivity.setBuildNumber(app, 1);
        // Running LaunchActivity on that intent is expected to forward to DayActivity with the
        // same begin time.
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        Intent day = shadowOf(app).getNextStartedActivity();
        assertEquals(DayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(start, day.getLongExtra("beginTime", 0));
    }
}
