/*
 * Narrows the agenda list to the selected day alone.
 */
package com.lorririo.fliqcalendar;

/**
 * The selected day.
 */
public class DayActivity extends AgendaActivity {

    @Override
    protected int getSpanDays() {
        return 1;
    }
}
