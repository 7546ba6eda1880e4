/*
 * Shows the events of the visible calendars as a list starting at a selected day, and lets the
 * user switch between this list and its week and day variants. The selected time is held in mTime.
 * onCreate and onNewIntent set it from the intent, and onResume then calls refresh. refresh gets
 * the span from getSpanStart and getSpanDays, queries the provider's events and swaps the
 * adapter's cursor. Subclasses override only those two span methods. onCreate also records the
 * running class as the view to open on the next start. Picking a row or a view from the menu
 * starts another view, passing the selected time in EXTRA_BEGIN_TIME.
 */
package com.lorririo.fliqcalendar;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

/**
 * The agenda: the events of the visible calendars from the start of the selected day on, by start
 * time. The week and day views are the same list over a shorter span.
 */
public class AgendaActivity extends ListActivity implements Navigator {
    private static final String TAG = "AgendaActivity";

    /** The selected time, in milliseconds, in the intent that opens a view. */
    public static final String EXTRA_BEGIN_TIME = "beginTime";

    /**
     * The three view items must stay consecutive and in the order of
     * CalendarApplication.ACTIVITY_NAMES, because onOptionsItemSelected indexes that array by an
     * item's offset from MENU_AGENDA.
     */
    private static final int MENU_AGENDA = Menu.FIRST;
    private static final int MENU_WEEK = Menu.FIRST + 1;
    private static final int MENU_DAY = Menu.FIRST + 2;
    private static final int MENU_TODAY = Menu.FIRST + 3;
    private static final int MENU_CALENDARS = Menu.FIRST + 4;
    private static final int MENU_PREFERENCES = Menu.FIRST + 5;
    private static final int MENU_ABOUT = Menu.FIRST + 6;

    /**
     * These are the columns AgendaAdapter binds. The events URI reads a view that joins each
     * event's calendar, which is where color comes from.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", "title", "dtstart", "dtend", "allDay", "eventLocation", "color",
        "selfAttendeeStatus"
    };

    /**
     * The selected time. Only its day decides the span shown, because getSpanStart moves it to
     * midnight.
     */
    private final Time mTime = new Time();
    private boolean mAllDay;
    private AgendaAdapter mAdapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Config.V) Log.v(TAG, ".onCreate " + getClass().getSimpleName());
        mAdapter = new AgendaAdapter(this, null);
        setListAdapter(mAdapter);
        // Without the extra, the view opens at the current time.
        mTime.set(getIntent().getLongExtra(EXTRA_BEGIN_TIME, System.currentTimeMillis()));

        // The view opened last is the one the next start opens.
        CalendarPreferenceActivity.getSharedPreferences(this).edit()
                .putString(CalendarPreferenceActivity.KEY_START_VIEW, getClass().getName())
                .commit();
        RatingReminder.onAppStartup(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_BEGIN_TIME)) {
            // This only sets the time. The onResume that follows a new intent does the refresh.
            mTime.set(intent.getLongExtra(EXTRA_BEGIN_TIME, 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Changing to a null cursor closes the cursor the adapter holds.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * @return the number of days shown from the span's start; 0 for no end
     */
    protected int getSpanDays() {
        return 0;
    }

    /**
     * @return the first day shown: the selected day
     */
    protected Time getSpanStart() {
        // Works on a copy, so moving to midnight leaves the selection's hour untouched.
        Time start = new Time(mTime);
        start.hour = 0;
        start.minute = 0;
        start.second = 0;
        start.normalize(true);
        return start;
    }

    private void refresh() {
        Time start = getSpanStart();
        long startMillis = start.toMillis(true);
        // dtend>start keeps an event that began earlier but is still running at the span's start.
        // A span with an end also adds dtstart<end.
        String selection = "selected=1 AND dtend>?";
        String[] args;
        long endMillis = startMillis;
        if (getSpanDays() > 0) {
            // Adding days to monthDay and normalizing rolls over into the next month. For example,
            // a 7-day span from the 28th of a 30-day month ends on the 5th of the next month.
            start.monthDay += getSpanDays();
            endMillis = start.normalize(true);
            selection += " AND dtstart<?";
            args = new String[] {Long.toString(startMillis), Long.toString(endMillis)};
            // The title's range stops one millisecond before the closing midnight, so a one-day
            // span shows one date rather than two. With no end, endMillis equals the start and the
            // title is a single date.
            endMillis--;
        } else {
            args = new String[] {Long.toString(startMillis)};
        }
        mAdapter.changeCursor(getContentResolver().query(Calendar.Events.CONTENT_URI, PROJECTION,
                selection, args, "dtstart, title"));
        setTitle(DateUtils.formatDateRange(this, startMillis, endMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_ALL));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // getItem has already moved the cursor to the clicked row.
        mTime.set(cursor.getLong(cursor.getColumnIndexOrThrow("dtstart")));
        mAllDay = cursor.getInt(cursor.getColumnIndexOrThrow("allDay")) != 0;
        selectDay();
    }

    /**
     * Opens whichever view the preferences name as the detailed view, at the selected time.
     */
    public void selectDay() {
        SharedPreferences prefs = CalendarPreferenceActivity.getSharedPreferences(this);
        startView(prefs.getString(CalendarPreferenceActivity.KEY_DETAILED_VIEW,
                CalendarPreferenceActivity.DEFAULT_DETAILED_VIEW));
    }

    public void goToToday() {
        Time now = new Time();
        now.set(System.currentTimeMillis());
        goTo(now, false);
    }

    public void goTo(Time time, boolean animate) {
        mTime.set(time);
        mAllDay = false;
        refresh();
    }

    public long getSelectedTime() {
        return mTime.toMillis(true);
    }

    public boolean getAllDay() {
        return mAllDay;
    }

    private void startView(String className) {
        Intent intent = new Intent().setClassName(this, className)
                .putExtra(EXTRA_BEGIN_TIME, getSelectedTime());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_AGENDA, 0, R.string.agenda_view);
        menu.add(0, MENU_WEEK, 0, R.string.week_view);
        menu.add(0, MENU_DAY, 0, R.string.day_view);
        menu.add(0, MENU_TODAY, 0, R.string.goto_today);
        menu.add(0, MENU_CALENDARS, 0, R.string.menu_select_calendars);
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences);
        menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_AGENDA:
            case MENU_WEEK:
            case MENU_DAY:
                // Item ids MENU_AGENDA to MENU_DAY map to indices 0 to 2. Finishing this view
                // leaves the new view in its place.
                startView(CalendarApplication.ACTIVITY_NAMES[item.getItemId() - MENU_AGENDA]);
                finish();
                return true;
            case MENU_TODAY:
                goToToday();
                return true;
            case MENU_CALENDARS:
                startActivity(new Intent(this, CalendarList.class));
                return true;
            case MENU_PREFERENCES:
                startActivity(new Intent(this, CalendarPreferenceActivity.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, About.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
