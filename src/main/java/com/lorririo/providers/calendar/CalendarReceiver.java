/*
 * Turns broadcasts into update calls on CalendarProvider2 URIs, so the provider does the actual
 * alarm work.
 */
package com.lorririo.providers.calendar;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorririo.test.Config;

/*
 * This class handles 2 actions
 * 1) On SCHEDULE, update the alarm schedule through CalendarProvider2
 * 2) On boot, call the schedule-alarm-remove URI of CalendarProvider2
 */
public class CalendarReceiver extends BroadcastReceiver {
    private static final String TAG = "FliqCalendarReceiver";
    static final String SCHEDULE = "com.lorririo.providers.calendar.SCHEDULE_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Config.D) {
            Log.d(TAG, ".onReceive intent="+intent.toString());
        }
        String action = intent.getAction();
        // The update calls pass no values or selection, so the URI alone tells the provider what
        // to do.
        ContentResolver cr = context.getContentResolver();
        
        // Any action other than these two is received but does nothing.
        if (action.equals(SCHEDULE)) {
            cr.update(CalendarProvider2.SCHEDULE_ALARM_URI, null, null, null);
        } else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            cr.update(CalendarProvider2.SCHEDULE_ALARM_REMOVE_URI, null, null, null);
        }
    }

}
