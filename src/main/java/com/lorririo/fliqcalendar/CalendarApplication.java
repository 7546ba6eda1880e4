/*
 * Keeps the class names of the calendar views, which are switched between by index. When the
 * process starts, it also fills in default preference values, before any activity reads them.
 */
package com.lorririo.fliqcalendar;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class CalendarApplication extends Application {

    /**
     * The calendar views, by class name: 0 the default start view, 1 the week view, 2 the day
     * view, which is also the default detailed view.
     */
    public static final String[] ACTIVITY_NAMES = new String[] {
        AgendaActivity.class.getName(),
        WeekActivity.class.getName(),
        DayActivity.class.getName()
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate, so the start view and detailed view preferences
        // already have values when first read.
        CalendarPreferenceActivity.setDefaultValues(this);
    }

    /**
     * Opens the screen that lists the other apps.
     */
    public static void fireOtherAppsIntent(Context context) {
        context.startActivity(new Intent(context, OtherAppsActivity.class));
    }
}
