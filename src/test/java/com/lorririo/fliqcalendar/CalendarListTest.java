/*
 * Drives the calendar list screen through Robolectric over the real content provider. It seeds
 * rows with addCalendar and addEvent, opens the list, and then acts as a user would through
 * long-press context menus, the options menu, name dialogs and the show/hide button. Every action
 * is followed by idling the main looper, so posted UI and provider work finishes before the test
 * reads back either adapter rows or provider tables. The names helper reads the table ordered by
 * _id, giving insertion order, while the list itself shows rows sorted by name.
 */
package com.lorririo.fliqcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.provider.Calendar;
import com.lorririo.providers.calendar.CalendarProvider2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The calendar list as a user works it, over the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarListTest {
    /**
     * Positions of the items in a row's long-press menu, passed to clickOnItem; ColorTest also
     * relies on position 0 being the colour editor.
     */
    private static final int CONTEXT_EDIT_COLOR = 0;
    private static final int CONTEXT_EDIT_NAME = 1;
    private static final int CONTEXT_DELETE = 2;

    /**
     * Used by helpers and tests to insert and query provider rows directly, without going through
     * the UI.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Inserts a calendar from raw column values and returns its row id, parsed from the URI the
     * provider hands back; it is package-private and static so ColorTest can seed rows too. Every
     * calendar starts with the same colour, which ColorTest keeps as START_COLOR. In these tests
     * an access of 200 shows the lock and is left out of the default-calendar choices while 700 is
     * not, and a sync of 0 keeps the calendar off the list.
     */
    static long addCalendar(ContentResolver cr, String name, int access, int selected, int sync) {
        ContentValues values = new ContentValues();
        values.put("displayName", name);
        values.put("access_level", access);
        values.put("selected", selected);
        values.put("sync_events", sync);
        values.put("color", 0xff2952a3);
        return ContentUris.parseId(cr.insert(Calendar.Calendars.CONTENT_URI, values));
    }

    /**
     * Inserts an event lasting one hour: 60 * 60 * 1000 is 3,600,000 ms, so a start of 1000 ends
     * at 3,601,000.
     */
    static long addEvent(ContentResolver cr, long calendarId, String title, long start) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", start + 60 * 60 * 1000);
        return ContentUris.parseId(cr.insert(Calendar.Events.CONTENT_URI, values));
    }

    /**
     * Runs every task queued on the main looper, so queries, dialogs and updates the activity
     * posted have finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle afterwards lets
     * the list fill before callers touch its rows.
     */
    private ActivityController<CalendarList> open() {
        ActivityController<CalendarList> controller =
                Robolectric.buildActivity(CalendarList.class).setup();
        idle();
        return controller;
    }

    /**
     * Asks the adapter for a new view of the row instead of reading the on-screen child, so the
     * result reflects the adapter's current data even if the list has not laid out again.
     */
    private static View row(CalendarList list, int position) {
        ListView listView = list.getListView();
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads display names straight from the provider in _id order, which is the order the
     * calendars were inserted, and closes the cursor before returning.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        Cursor c = cr.query(Calendar.Calendars.CONTENT_URI, new String[] {"displayName"}, null,
                null, "_id");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** Long-presses the row and picks the context menu's item. */
    private static void contextMenu(CalendarList list, int position, int item) {
        // Uses the laid-out child, so the row must be on screen; the context menu then appears as
        // the latest alert dialog, whose item is clicked by index.
        list.getListView().getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Types into the latest name dialog and presses OK. */
    private static void answerNameDialog(String name) {
        // Assumes the dialog's custom view is a FrameLayout whose first child is the name field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsSyncedCalendarsByNameWithLockAndStatus() {
        // The third calendar has sync_events 0, so only two rows show; rows are in name order,
        // which puts Holidays first even though it was inserted second.
        addCalendar(cr, "work", 700, 1, 1);
        addCalendar(cr, "Holidays", 200, 0, 1);
        addCalendar(cr, "Hidden sync", 700, 1, 0);
        CalendarList list = open().get();
        assertEquals(2, list.getListAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Holidays", text(first, R.id.calendar_name));
        // Holidays is neither selected nor writable, so its status states both.
        assertEquals("Not visible, read-only", text(first, R.id.calendar_status));
        assertEquals(View.VISIBLE, first.findViewById(R.id.calendar_locked).getVisibility());
        assertNotNull(first.findViewById(R.id.calendar_color).getBackground());
        View second = row(list, 1);
        assertEquals("work", text(second, R.id.calendar_name));
        assertEquals("Visible", text(second, R.id.calendar_status));
        assertEquals(View.GONE, second.findViewById(R.id.calendar_locked).getVisibility());
    }

    @Test
    public void addCreatesAWritableCalendarOnceAndNeverEmpty() {
        CalendarList list = open().get();
        // Menu.FIRST is the first options item, and it opens the name dialog for a new calendar.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
        answerNameDialog("Family");
        Cursor c = cr.query(Calendar.Calendars.CONTENT_URI, null, "displayName=?",
                new String[] {"Family"}, null);
        assertTrue(c.moveToFirst());
        int id = c.getInt(c.getColumnIndex("_id"));
        // A new calendar gets the colour derived from its own id, not the colour addCalendar uses.
        assertEquals(Calendar.getDefaultCalendarColor(id), c.getInt(c.getColumnIndex("color")));
        assertEquals(700, c.getInt(c.getColumnIndex("access_level")));
        assertEquals(1, c.getInt(c.getColumnIndex("sync_events")));
        c.close();
        assertEquals(1, list.getListAdapter().getCount());

        // The on-screen add button opens the same dialog; adding the same name again, and then an
        // empty name, must both leave the table at one calendar.
        list.findViewById(R.id.add_calendar).performClick();
        answerNameDialog("Family");
        list.findViewById(R.id.add_calendar).performClick();
        answerNameDialog("");
        assertEquals(1, names().size());
    }

    @Test
    public void renameStoresTheNewNameAndKeepsTheOldForEmpty() {
        long id = addCalendar(cr, "Work", 700, 1, 1);
        CalendarList list = open().get();
        // Renaming to an empty name keeps the last stored name, and the row re-renders with it.
        contextMenu(list, 0, CONTEXT_EDIT_NAME);
        answerNameDialog("Office");
        assertEquals("Office", names().get(0));
        contextMenu(list, 0, CONTEXT_EDIT_NAME);
        answerNameDialog("");
        assertEquals("Office", names().get(0));
        assertEquals("Office", text(row(list, 0), R.id.calendar_name));
    }

    @Test
    public void deleteAfterOkRemovesTheCalendarAndItsEvents() {
        long work = addCalendar(cr, "Work", 700, 1, 1);
        long home = addCalendar(cr, "Home", 700, 1, 1);
        addEvent(cr, work, "Meeting", 1000);
        addEvent(cr, home, "Dinner", 2000);
        CalendarList list = open().get();
        // Rows are sorted by name, so position 1 is Work, not Home; the negative button must leave
        // both calendars in place.
        contextMenu(list, 1, CONTEXT_DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, names().size());

        contextMenu(list, 1, CONTEXT_DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion finish before the tables are read.
        idle();
        assertEquals("[Home]", names().toString());
        // Deleting Work also removed its Meeting event. The event query returns calendar columns
        // too, so displayName shows that Dinner still belongs to Home.
        Cursor events = cr.query(Calendar.Events.CONTENT_URI, null, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("Dinner", events.getString(events.getColumnIndex("title")));
        assertEquals("Home", events.getString(events.getColumnIndex("displayName")));
        events.close();
    }

    @Test
    public void optionsMenuActsOnTheSelectedRow() {
        addCalendar(cr, "A", 700, 1, 1);
        addCalendar(cr, "B", 700, 1, 1);
        CalendarList list = open().get();
        // The options item Menu.FIRST + 2 renames whichever row is selected rather than a
        // long-pressed one; selecting row 0 makes A the one renamed.
        list.setSelection(0);
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 2);
        answerNameDialog("First");
        assertEquals("[First, B]", names().toString());
    }

    @Test
    public void showHideFlipsTheStatusAndStoresIt() {
        long id = addCalendar(cr, "Work", 700, 1, 1);
        ActivityController<CalendarList> controller = open();
        CalendarList list = controller.get();
        View item = list.getListView().getChildAt(0);
        MultiStateButton button = (MultiStateButton) item.findViewById(R.id.multiStateButton);
        // State 1 reflects selected = 1; one click moves it to 0, and the change reaches both the
        // row status and the stored selected column.
        assertEquals(1, button.getState());
        button.performClick();
        assertEquals(0, button.getState());
        assertEquals("Not visible", text(item, R.id.calendar_status));
        Cursor c = cr.query(ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, id),
                new String[] {"selected"}, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();

        // Pausing and resuming makes the list read the provider again, and the hidden state must
        // survive that.
        controller.pause().resume();
        idle();
        assertEquals("Not visible", text(row(list, 0), R.id.calendar_status));
    }

    @Test
    public void defaultCalendarListsWritableSyncedCalendarsAndStoresTheFirst() {
        // Of the four calendars only work and Home are both writable and synced, and the entries
        // come out sorted as Home, work.
        addCalendar(cr, "work", 700, 1, 1);
        addCalendar(cr, "Home", 700, 1, 1);
        addCalendar(cr, "Holidays", 200, 1, 1);
        addCalendar(cr, "Other", 700, 1, 0);
        // A stored default of "99" is not kept: the summary shows the first entry, Home, and
        // getDefaultCalendar returns that entry's value.
        CalendarPreferenceActivity.getSharedPreferences(app).edit()
                .putString("preferences_default_calendar", "99").commit();
        CalendarPreferenceActivity settings =
                Robolectric.buildActivity(CalendarPreferenceActivity.class).setup().get();
        ListPreference calendars =
                (ListPreference) settings.findPreference("preferences_default_calendar");
        assertEquals("[Home, work]", java.util.Arrays.toString(calendars.getEntries()));
        assertEquals("Home", calendars.getSummary());
        assertEquals(calendars.getEntryValues()[0], CalendarPreferenceActivity.getDefaultCalendar(app));
    }

    @Test
    public void debugDumpLogsBothTables() {
        long work = addCalendar(cr, "Work", 700, 1, 1);
        addEvent(cr, work, "Meeting", 0);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).get();
        // Clears earlier log lines so only the dump is inspected.
        ShadowLog.clear();
        launch.debugDump();
        boolean calendar = false;
        boolean event = false;
        boolean start = false;
        // The dump logs each column as its own line, with the column name as tag and the value as
        // message. The flags are or-ed over all lines, so each needs only one match, and dtstart
        // is expected in the form CalendarProvider2.mToS gives for 0.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            calendar |= item.tag.equals("displayName") && item.msg.equals("Work");
            event |= item.tag.equals("title") && item.msg.equals("Meeting");
            start |= item.tag.equals("dtstart") && item.msg.equals(CalendarProvider2.mToS(0));
        }
        assertTrue(calendar && event && start);
    }
}
