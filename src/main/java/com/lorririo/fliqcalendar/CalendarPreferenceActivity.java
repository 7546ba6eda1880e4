/*
 * Preference screen built from R.xml.preferences, plus static accessors that read and write the
 * stored settings. onCreate first runs setDefaultCalendarIfNecessary, which collects the synced
 * calendars with access level 500 or above and stores the first one as default when the saved id
 * is not among them. That must happen before the default-calendar list is filled from
 * mCalendarNames and mCalendarIds. A shared-preference listener, registered in onCreate and
 * removed in onDestroy, refreshes list summaries and re-enables the alert dependents when the
 * alert type changes. The other-apps and release-notes entries launch their targets on click.
 */
package com.lorririo.fliqcalendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;

import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

import java.util.ArrayList;

public class CalendarPreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "CalendarPreferenceActivity";

    /**
     * Sentinel stored in the first-day preference to mean "follow the system";
     * getFirstDayOfWeekPref swaps it for Utils.getFirstDayOfWeek.
     */
    private static final int FIRST_DAY_OF_WEEK_USE_SYSTEM_VALUE = 9;
    
    static final String DEFAULT_START_VIEW = CalendarApplication.ACTIVITY_NAMES[0];
    static final String DEFAULT_DETAILED_VIEW =
            CalendarApplication.ACTIVITY_NAMES[2];

    static final String KEY_START_VIEW = "startView";
	static final String KEY_DETAILED_VIEW = "preferredDetailedView";
    static final String KEY_ALERTS_TYPE = "preferences_alerts_type";
    static final String KEY_ALERTS_VIBRATE_WHEN = "preferences_alerts_vibrateWhen";
    static final String KEY_ALERTS_RINGTONE = "preferences_alerts_ringtone";
    static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    static final String KEY_FIRST_DAY_OF_WEEK = "preferences_first_day_of_week";
    static final String KEY_DEFAULT_REMINDER = "preferences_default_reminder";
    static final String KEY_DEFAULT_CALENDAR = "preferences_default_calendar";
    private static final String BUILD_VERSION = "build_version";
    static final String KEY_OTHER_APPS = "other_apps";
    static final String KEY_RELEASE_NOTES = "release_notes";
    static final String KEY_BUILD_NUMBER = "build_number";

    /**
     * Alert types are stored as strings; with "2", updateChildPreferences disables the vibrate and
     * ringtone settings.
     */
    static final String ALERT_TYPE_ALERTS = "0";
    static final String ALERT_TYPE_STATUS_BAR = "1";
    static final String ALERT_TYPE_OFF = "2";
    
    ListPreference mAlertType;
    ListPreference mVibrateWhen;
    RingtonePreference mRingtone;
    ListPreference mDefaultReminder;
    ListPreference mDefaultCalendar;
    ListPreference mFirstDayOfWeek;
    
    Preference mOtherApps;
    Preference mReleaseNotes;
    
    /**
     * Number of calendars eligible as default; while it stays 0, the default-calendar preference
     * remains disabled.
     */
    private int mCalendarCount = 0;
    private CharSequence[] mCalendarNames;
    private CharSequence[] mCalendarIds;
    /**
     * Parallel lists: entry i of the ids belongs to entry i of the names, both in display-name
     * order.
     */
    ArrayList<String> mCalendarIdList = new ArrayList<String>();
    ArrayList<String> mCalendarNameList = new ArrayList<String>();

    private static final String[] CALENDARS_PROJECTION = new String[] {
    	"_id",
    	"displayName",
    	"access_level"
    };
    
    /**
     * Same filter CalendarList uses, so both screens consider the same calendars.
     */
    private static final String CALENDARS_WHERE =
    		"sync_events=1";
    
	// These must be kept in sync with the CALENDARS_PROJECTION
	private static final int CALENDARS_INDEX_ID = 0;
	private static final int CALENDARS_INDEX_NAME = 1;
	private static final int CALENDARS_INDEX_ACCESS_LEVEL = 2;
	 			
    /**
     * The default store, which the preference screen itself writes to, so the accessors below see
     * the user's choices.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setDefaultValues(Context context)
    {
        // With false, the XML defaults are applied only if they have not been applied before, and
        // existing values are not overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    @Override
	protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        if (Config.V) {
        	Log.v(TAG, ".onCreate");
        }
        
        // Fills mCalendarCount, mCalendarNames and mCalendarIds, which the default-calendar setup
        // below depends on.
        setDefaultCalendarIfNecessary();
        
        addPreferencesFromResource(R.xml.preferences);
	    getPreferenceScreen().getSharedPreferences().
	    		               registerOnSharedPreferenceChangeListener(this);
 
        mRingtone = (RingtonePreference) findPreference(KEY_ALERTS_RINGTONE);

        mOtherApps = findPreference(KEY_OTHER_APPS);
         
        // Allow launching ReleaseNotes activity from here
        mReleaseNotes = findPreference(KEY_RELEASE_NOTES);

        // Show the build version as the summary
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            if (Config.V) {
            	Log.v(TAG, ".onCreate - package info: " + pi.versionName);
            }
            
            findPreference(BUILD_VERSION).setSummary(pi.versionName);
          }
          catch (PackageManager.NameNotFoundException e) {
        	  // "?" is shown when the package manager cannot find this package.
        	  findPreference(BUILD_VERSION).setSummary("?");
          }

        mDefaultCalendar = (ListPreference) findPreference(KEY_DEFAULT_CALENDAR);
        mDefaultCalendar.setEnabled(false);
        if (mCalendarCount > 0)
        {
        	mDefaultCalendar.setEntries(mCalendarNames);
            mDefaultCalendar.setEntryValues(mCalendarIds);
    	    mDefaultCalendar.setEnabled(true);
    	    // getEntry maps the stored id to its name: stored "8" with ids ["3","8"] shows the
    	    // second name.
    	    mDefaultCalendar.setSummary(mDefaultCalendar.getEntry());
        }
        mDefaultReminder = (ListPreference) findPreference(KEY_DEFAULT_REMINDER);
	    mDefaultReminder.setSummary(mDefaultReminder.getEntry());
        mFirstDayOfWeek = (ListPreference) findPreference(KEY_FIRST_DAY_OF_WEEK);
	    mFirstDayOfWeek.setSummary(mFirstDayOfWeek.getEntry());
	    mAlertType = (ListPreference) findPreference(KEY_ALERTS_TYPE);
	    mAlertType.setSummary(mAlertType.getEntry());
	    mVibrateWhen = (ListPreference) findPreference(KEY_ALERTS_VIBRATE_WHEN);
	    mVibrateWhen.setSummary(mVibrateWhen.getEntry());

	    mOtherApps.setOnPreferenceClickListener(this);
	    mReleaseNotes.setOnPreferenceClickListener(this);
        
        updateChildPreferences();
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
    /** 
     * Collects the synced calendars with access level 500 or above and
     * sets the default calendar if the stored one is not among them.
     */
    public void setDefaultCalendarIfNecessary()
    {
    	Cursor c = getContentResolver().query(
    			Calendar.Calendars.CONTENT_URI, 
    			CALENDARS_PROJECTION, 
    			CALENDARS_WHERE, 
    			null,
    			"displayName COLLATE NOCASE");
    	// A null cursor skips everything, leaving the count at 0 and the stored default untouched.
    	if (c != null)
    	{
    		mCalendarIdList.clear();
    		mCalendarNameList.clear();
        	while (c.moveToNext())
        	{
        		// access_level must be at least 500
        		if (c.getInt(CALENDARS_INDEX_ACCESS_LEVEL) >= 500)
        		{
        			mCalendarIdList.add(c.getString(CALENDARS_INDEX_ID));
        			mCalendarNameList.add(c.getString(CALENDARS_INDEX_NAME));
        		}
        	}
        	c.close();
        	
        	mCalendarCount = mCalendarIdList.size();
        	if (mCalendarCount > 0)
        	{
               	// The arrays are sized to the lists so toArray fills them in place.
               	mCalendarNames = new CharSequence[mCalendarNameList.size()];
            	mCalendarIds = new CharSequence[mCalendarIdList.size()];
               	mCalendarNames = mCalendarNameList.toArray(mCalendarNames);
               	mCalendarIds = mCalendarIdList.toArray(mCalendarIds);
            	
        		// If a default calendar has not been set, set one from our list
        		String defaultCalendar = getDefaultCalendar(this);
        		// "0" is the fallback from getDefaultCalendar when nothing is saved. With stored
        		// "5" and eligible ids ["2","9"], "2" becomes the default.
        		if (!mCalendarIdList.contains(defaultCalendar) || 
        			 defaultCalendar.matches("0"))
        		{
    		    	Log.e(TAG, "setting default calendar to " +  
	                    			mCalendarIdList.get(0) + " " +  
	                    			mCalendarNameList.get(0));
               		setDefaultCalendar(this, mCalendarIdList.get(0));
        		}
        	}
    	}
    }

    /**
     * Both handled keys launch something; the click is reported as consumed whatever the key.
     */
    public boolean onPreferenceClick(Preference item)
    {
    	if (item.getKey().equals(KEY_OTHER_APPS)) {
    		CalendarApplication.fireOtherAppsIntent(this);    		
    	}
    	else if (item.getKey().equals(KEY_RELEASE_NOTES)) {
            startActivity(new Intent(this, ReleaseNotes.class));
    	}
    	
        return true;
    }

    /**
     * Fires for every stored key. Keys with no ListPreference on this screen, including those with
     * no preference at all, get no summary update.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Make sure the correct dependents are enabled and disabled
        if (key.equals(KEY_ALERTS_TYPE))
        {
            updateChildPreferences();
        }
                
        // Update the summary text of the left column for those
        // preferences that have a sub-title for the current value.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {

        	ListPreference listPref = (ListPreference) pref;
        	pref.setSummary(listPref.getEntry());
        }
    }

    /**
     * Updates the enabled state of preferences that are dependent upon
     * other preferences.
     */
    private void updateChildPreferences() {
    	// Turning alerts off also resets vibrate to its "false" default before both dependents are
    	// disabled. Any other type re-enables them without restoring the old vibrate value.
    	if (mAlertType.getValue().equals(ALERT_TYPE_OFF)) {
    		mVibrateWhen.setValue(getString(R.string.prefDefault_alerts_vibrate_false));
    		mVibrateWhen.setEnabled(false);
    		mRingtone.setEnabled(false);
    	} else {
    		mVibrateWhen.setEnabled(true);
    		mRingtone.setEnabled(true);
    	}
    }
    
    /**
     * Accessors for the stored preferences.
     */
	
	// the default calendar
	public static String getDefaultCalendar(Context context)
	{
		// Returns the calendar id as a string, or "0" when none is saved.
		return getSharedPreferences(context).getString(KEY_DEFAULT_CALENDAR, "0");
	}
    
	/**
     * Saves the default calendar.
     *
     * @param context The application context
     */
    private static void setDefaultCalendar(Context context, String calendarSyncId)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(KEY_DEFAULT_CALENDAR, calendarSyncId);
    	// commit writes synchronously, so the new default is stored before onCreate continues.
    	editor.commit();
    }
    
	// default reminder
	public static int getDefaultReminder(Context context)
	{
		// The reminder is stored as a string and parsed here; "0" when unset, and a non-numeric
		// value makes parseInt throw.
		return Integer.parseInt(getSharedPreferences(context).
				                  getString(KEY_DEFAULT_REMINDER, "0"));
	}
	
	// stored build number
	public static int getBuildNumber(Context context)
	{
		// 0 when no build number has been stored yet.
		return getSharedPreferences(context).getInt(KEY_BUILD_NUMBER, 0);
	}
	
	public static void setBuildNumber(Context context, int buildNumber)
	{
      	SharedPreferences prefs = getSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(KEY_BUILD_NUMBER, buildNumber);
    	editor.commit();
	}

	// preference about first day of the week
	public static int getFirstDayOfWeekPref(Context context)
	{
		// An unset value or a stored "9" resolves to the system's first day; a stored "2" is
		// returned as 2.
		int firstDayOfWeek = Integer.parseInt(getSharedPreferences(context).
				getString(KEY_FIRST_DAY_OF_WEEK, Integer.toString(FIRST_DAY_OF_WEEK_USE_SYSTEM_VALUE)));
		if (firstDayOfWeek == FIRST_DAY_OF_WEEK_USE_SYSTEM_VALUE)
			firstDayOfWeek = Utils.getFirstDayOfWeek();
		return firstDayOfWeek;
	}

}
