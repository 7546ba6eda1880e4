/*
 * Fills every placed widget with today's weekday and date and with the first event whose end is
 * still ahead, and points a tap at the day view. onUpdate and timeUpdated both lead to
 * performUpdate. performUpdate builds one RemoteViews for all widget ids, queries the provider and
 * records the shown text in sShown. With considerIgnore set, an update whose text equals the last
 * one sent is dropped, so sShown must be set on every update that does go out.
 */
package com.lorririo.providers.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lorririo.fliqcalendar.AgendaActivity;
import com.lorririo.fliqcalendar.LaunchActivity;
import com.lorririo.fliqcalendar.R;
import com.lorririo.fliqcalendar.Utils;
import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

/**
 * The home-screen widget: today's date and the next event still to come from the visible
 * calendars. A tap opens the day view of that event's day.
 */
public class CalendarAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "CalendarAppWidgetProvider";

    /**
     * performUpdate reads the cursor by position, so this order fixes the indices: 0 title, 1
     * dtstart, 2 dtend, 3 allDay, 4 eventLocation.
     */
    private static final String[] PROJECTION = new String[] {
        "title", "dtstart", "dtend", "allDay", "eventLocation"
    };

    /**
     * Created on first use and shared. getInstance is synchronized so that two threads can't each
     * create one.
     */
    private static CalendarAppWidgetProvider sInstance;

    /** What the widgets show, so that an update that would change nothing can be skipped. */
    private static String sShown;

    public static synchronized CalendarAppWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CalendarAppWidgetProvider();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        performUpdate(context, appWidgetManager, appWidgetIds, false);
    }

    /**
     * Refreshes every placed widget. With considerIgnore, a refresh that would change nothing the
     * widgets show is skipped.
     */
    public void timeUpdated(Context context, boolean considerIgnore) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Asks for the ids of this provider's widgets. With none placed, no query runs at all.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, CalendarAppWidgetProvider.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            performUpdate(context, appWidgetManager, appWidgetIds, considerIgnore);
        }
    }

    private void performUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds, boolean considerIgnore) {
        long now = System.currentTimeMillis();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.agenda_appwidget);
        String dayOfWeek = DateUtils.formatDateTime(context, now,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
        String dayOfMonth = DateUtils.formatDateTime(context, now,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        views.setTextViewText(R.id.day_of_week, dayOfWeek);
        views.setTextViewText(R.id.day_of_month, dayOfMonth);
        // The date is part of the compared text, so a new day always passes the considerIgnore
        // check.
        String shown = dayOfWeek + "\n" + dayOfMonth;

        // LaunchActivity's extras for the day view
        Intent launch = new Intent(context, LaunchActivity.class).putExtra("VIEW", "DAY");
        Cursor c = context.getContentResolver().query(Calendar.Events.CONTENT_URI, PROJECTION,
                "selected=1 AND dtend>?", new String[] {Long.toString(now)}, "dtstart, title");
        try {
            // A null cursor is handled the same as an empty result.
            if (c != null && c.moveToFirst()) {
                long start = c.getLong(1);
                String title = c.getString(0);
                String when = Utils.formatWhen(context, start, c.getLong(2), c.getInt(3) != 0);
                String where = c.getString(4);
                views.setTextViewText(R.id.title, title);
                views.setTextViewText(R.id.when, when);
                views.setTextViewText(R.id.where, where);
                views.setViewVisibility(R.id.title, View.VISIBLE);
                views.setViewVisibility(R.id.when, View.VISIBLE);
                views.setViewVisibility(R.id.where, View.VISIBLE);
                views.setViewVisibility(R.id.no_events, View.GONE);
                // A tap opens the day on which the event starts. With no event, it opens today.
                launch.putExtra(AgendaActivity.EXTRA_BEGIN_TIME, start);
                shown += "\n" + title + "\n" + when + "\n" + where;
            } else {
                views.setViewVisibility(R.id.title, View.GONE);
                views.setViewVisibility(R.id.when, View.GONE);
                views.setViewVisibility(R.id.where, View.GONE);
                views.setViewVisibility(R.id.no_events, View.VISIBLE);
                launch.putExtra(AgendaActivity.EXTRA_BEGIN_TIME, now);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The comparison has to come after the query, because the text depends on it. A skipped
        // update leaves the widgets' previous views and click intent in place.
        if (considerIgnore && shown.equals(sShown)) {
            if (Config.D) Log.d(TAG, ".performUpdate: nothing to change");
            return;
        }
        sShown = shown;
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and replaces its
        // extras with this update's start time.
        views.setOnClickPendingIntent(R.id.agenda_appwidget, PendingIntent.getActivity(context, 0,
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same RemoteViews goes to every widget id, so all widgets show the same content.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
