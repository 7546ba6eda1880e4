/*
 * Checked exception carrying only a message about a date problem.
 */
package com.lorririo.providers.calendar;

public class DateException extends Exception {
    public DateException(String msg) {
        super(msg);
    }
}
