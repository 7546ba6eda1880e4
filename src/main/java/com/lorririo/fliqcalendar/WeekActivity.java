/*
 * Narrows the list to seven days, starting on the preferred first day of the week.
 */
package com.lorririo.fliqcalendar;

import android.text.format.Time;

/**
 * The seven days of the week that holds the selected day, from the preferred first day of the
 * week.
 */
public class WeekActivity extends AgendaActivity {

    @Override
    protected int getSpanDays() {
        return 7;
    }

    @Override
    protected Time getSpanStart() {
        Time start = super.getSpanStart();
        // Example: a Sunday (0) with Monday (1) as the first day gives -1, which becomes 6, so the
        // start moves back six days. normalize corrects a monthDay that drops below 1.
        int diff = start.weekDay - CalendarPreferenceActivity.getFirstDayOfWeekPref(this);
        if (diff < 0) {
            diff += 7;
        }
        start.monthDay -= diff;
        start.normalize(true);
        return start;
    }
}
