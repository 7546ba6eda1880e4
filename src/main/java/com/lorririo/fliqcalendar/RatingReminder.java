package com.lorririo.fliqcalendar;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.test.Config;

/**
 * Shows a prompt to rate the app once the launch count and the day wait have both been reached.
 * All state lives in the default shared prefs, so clearing app data starts the count over.
 */
public class RatingReminder {
    private static final String TAG = "RatingReminder";
    private static final int REMINDER_LAUNCHES_UNTIL_PROMPT = 30;
    private static final int REMINDER_DAYS_UNTIL_PROMPT = 30; 
    private static final String PREF_KEY_LAUNCH_COUNT = "launch_count";
    private static final String PREF_KEY_FIRST_LAUNCH_DATE = "first_launch_date";
    private static final String PREF_KEY_DONT_REMIND = "dont_remind";
    private static final String PREF_KEY_DAYS_UNTIL_PROMPT = "remind_wait_days";
    
    /**
     * Call this in the application startup.  If it's time to remind the user, we'll 
     * kick off the dialog.  Otherwise we'll take care of updating the launch count.
     */
    public static void onAppStartup(Context context) {
        // fetch the prefs we will be querying/updating
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        
        // first check if reminders are disabled
        boolean dontRemind = p.getBoolean(PREF_KEY_DONT_REMIND, false);
        if (dontRemind) {
            if (Config.D) Log.d(TAG, ".onAppStartup: don't remind set, skipping");
            return;
        }
        
        // if it's a Nook, no rating reminder
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        // Exact, case-sensitive matches on devices without the Market store. These return before
        // the launch count is touched, so the prefs are never written there.
        if ("NOOKcolor".equals(product) || "BarnesAndNoble".equals(manufacturer)) {
            Log.i(TAG, "skipping rating reminder for non-Market device.");
            return;
        }
        
        // normal operation - make an editor and get a current days-until prompt value
        SharedPreferences.Editor e = p.edit();
        // The stored value starts at 30 and grows by 5 with each "later" tap.
        int daysUntilPrompt = p.getInt(PREF_KEY_DAYS_UNTIL_PROMPT, REMINDER_DAYS_UNTIL_PROMPT);
        if (Config.D) Log.d(TAG, ".onAppStartup: days until prompt is " + daysUntilPrompt);
        
        // check the launch count
        long launchCount = p.getLong(PREF_KEY_LAUNCH_COUNT, 0);
        // Counted on every startup that gets past the early returns, including ones that show the
        // dialog. Once the count reaches 30 it never drops, so only the date check holds back
        // later prompts.
        launchCount++;
        e.putLong(PREF_KEY_LAUNCH_COUNT, launchCount);
        if (Config.D) Log.d(TAG, ".onAppStartup: launch count is " + launchCount);

        // check the first launch date - init if needed
        long firstLaunch = p.getLong(PREF_KEY_FIRST_LAUNCH_DATE, 0);
        // 0 means no date is stored yet. The first counted startup stamps the date; afterwards only
        // a "later" tap moves it.
        if (firstLaunch == 0) {
            if (Config.D) Log.d(TAG, ".onAppStartup: initializing first launch");
            firstLaunch = System.currentTimeMillis();
            e.putLong(PREF_KEY_FIRST_LAUNCH_DATE, firstLaunch);
        }
        
        // if it's time to remind the user, so be it
        if (launchCount >= REMINDER_LAUNCHES_UNTIL_PROMPT) {
            // The 24L makes the product long. For example, 30 days is 2,592,000,000 ms, which is
            // past the int maximum. The wait is measured from the stored first launch date, which
            // a "later" tap moves.
            long threshold = firstLaunch + (daysUntilPrompt * 24L * 60L * 60L * 1000L);
            if (Config.D) Log.d(TAG, ".onAppStartup: number of launches met");
            if (Config.D) Log.d(TAG, ".onAppStartup: date thresh is " + mToS(threshold));
            if (System.currentTimeMillis() >= threshold) {
                if (Config.D) Log.d(TAG, ".onAppStartup: number of days met");
                showRateDialog(context, e, daysUntilPrompt);
            }
        }
        // show() does not block, so the count and date are committed here before any button is
        // tapped. The button handlers commit again through this same editor.
        e.commit();
    }
    
    /**
     * Show a dialog to rate the app. If the user does rate the app, set the
     * don't remind flag.  If they choose "later", set an updated days-until prompt
     * 
     * @param context
     * @param editor The shared pref editor we're tracking
     * @param curDaysUntil The current value for the amount of days we are waiting to prompt
     */
    public static void showRateDialog(final Context context, 
            final SharedPreferences.Editor editor, final int curDaysUntil) {
        if (Config.D) Log.d(TAG, ".showRateDialog");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rating_reminder);
        
        TextView tv = dialog.findViewById(R.id.rating_reminder_title);
        tv.setText(context.getText(R.string.rating_reminder_title));
        
        tv = dialog.findViewById(R.id.rating_reminder_text);
        tv.setText(context.getText(R.string.rating_reminder_text));
        
        Button ok = dialog.findViewById(R.id.rating_reminder_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the market intent to load the store page for us
                Intent i = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("market://details?id=" + context.getPackageName()));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Log.w(TAG, "no app opens the store page", ex);
                }
                
                // update the prefs so we don't pop again
                if (editor != null) {
                    editor.putBoolean(PREF_KEY_DONT_REMIND, true);
                    editor.commit();
                }
                
                dialog.dismiss();
            }
        });
        
        Button later = dialog.findViewById(R.id.rating_reminder_later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // we're still waiting to remind - inc the count so they don't get bugged again
                // only 5 days though, so they get a reminder soon
                if (editor != null) {
                    // Example: 30 becomes 35. The first launch date moves to 30 days ago, so the
                    // next prompt is due 5 days from now.
                    editor.putInt(PREF_KEY_DAYS_UNTIL_PROMPT, curDaysUntil + 5);
                    editor.putLong(PREF_KEY_FIRST_LAUNCH_DATE,
                            System.currentTimeMillis() - curDaysUntil * 24L * 60L * 60L * 1000L);
                    editor.commit();
                }
                
                if (Config.D) Log.d(TAG, ".showRateDialog set new days until to " + 
                        (curDaysUntil + 5));
                dialog.dismiss();
            }
        });
        
        Button no = dialog.findViewById(R.id.rating_reminder_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user doesn't want to be reminded again, set the don't remind
                if (editor != null) {
                    // Same lasting effect as rating: the flag is checked first in onAppStartup, so
                    // no further prompts are shown.
                    editor.putBoolean(PREF_KEY_DONT_REMIND, true);
                    editor.commit();
                }
                
                if (Config.D) Log.d(TAG, ".showRateDialog set don't remind");
                dialog.dismiss();
            }
        });
        
        
        dialog.show();
    }
    
    /**
     * Just a little human readable time.
     * @param date time in milliseconds
     * @return the time formatted as "YYYY-MM-DD HH:MM:SS"
     */
    private static String mToS(long date) {
        // Time() uses the device's default time zone, so the logged value is local time.
        Time t = new Time();
        t.set(date);
        
        return t.format("%Y-%m-%d %H:%M:%S");
    }
}
