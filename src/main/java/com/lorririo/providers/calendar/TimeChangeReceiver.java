/*
 * Forwards time and time-change broadcasts to the shared widget provider so it can refresh.
 */
package com.lorririo.providers.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeReceiver extends BroadcastReceiver {
    static final String TAG = "TimeChangeReceiver";
    static final boolean LOGD = false;

    CalendarAppWidgetProvider mAppWidgetProvider =
            CalendarAppWidgetProvider.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        // a user-set time change lets the widget provider consider ignoring the update
        boolean considerIgnore = Intent.ACTION_TIME_CHANGED.equals(intent.getAction());

        mAppWidgetProvider.timeUpdated(context, considerIgnore);
    }
}
