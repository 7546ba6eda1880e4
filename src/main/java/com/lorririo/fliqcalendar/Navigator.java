/*
 * Declares navigation calls an activity exposes: choosing a day, jumping to today or a time,
 * reading the selection.
 */
package com.lorririo.fliqcalendar;

import android.text.format.Time;

/* MEDIATOR interface for our ACTIVITYs */

public interface Navigator{

	public abstract void selectDay();

	public abstract void goToToday();

	public abstract void goTo(Time time, boolean animate);

	public abstract long getSelectedTime();

	public abstract boolean getAllDay();

}
