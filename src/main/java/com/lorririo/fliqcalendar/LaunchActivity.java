/*
 * Acts as a pass-through launch screen. On creation it builds an intent carrying the incoming data
 * and extras, picks a target activity class from those extras and the stored preferences, starts
 * it and finishes itself. It then may start the WhatsNew screen when the installed version code is
 * newer than the saved one. onActivityResult repeats the launch only when the device has at least
 * one account. debugDump logs the contents of the calendars and events tables, but only when
 * Config.V is set.
 */
package com.lorririo.fliqcalendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorririo.provider.Calendar;
import com.lorririo.providers.calendar.CalendarProvider2;
import com.lorririo.test.Config;

/**
 * This is an invisible Activity, that is a decoy for the calendar icon in launcher. Activity here
 * decides which view needs to be shown based on user preferences or other logic.
 */
public class LaunchActivity extends Activity {
	
	private static final String TAG = "LaunchActivity";

	/* package */static final String KEY_DETAIL_VIEW = "DETAIL_VIEW";

	/* package */static final String KEY_VIEW_TYPE = "VIEW";

	/* package */static final String VIEW_TYPE_DAY = "DAY";

	/**
	 * Extras of the launching intent, read once in onCreate; when the intent carried none this is
	 * null and the view keys below are never consulted.
	 */
	private Bundle mExtras;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mExtras = getIntent().getExtras();

		if(Config.V)
			Log.v(TAG, ".onCreate() - ENTER");
		
		// The calendar view is started before the WhatsNew check, so WhatsNew, when started, is
		// the later of the two starts; finish() inside launchCalendarView does not stop the code
		// that follows from running.
		launchCalendarView();
		
		showWhatsNew();
	}

	/**
	 * Launches the calendar view if any account exists, otherwise finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any result regardless of requestCode or resultCode: with at least one account
		// on the device the normal launch is retried, with none the activity just closes.
		Account[] accounts = AccountManager.get(this).getAccounts();
		if (accounts.length > 0) {
			launchCalendarView();
		} else {
			finish();
		}
	}

	/**
	 * Decides what needs to be shown based on user preference.
	 */
	private void launchCalendarView() {

		Intent myIntent = getIntent();
		Uri myData = myIntent.getData();

		// Create the new intent. Adopt data and extras (if set)
		Intent intent = new Intent();
		if (myData != null) {
			intent.setData(myData);
		}

		// default preference key of the start view
		String launchViewKey = "startView";

		// DETAIL_VIEW true wins over VIEW; e.g. extras {DETAIL_VIEW=false, VIEW="DAY"} give key
		// "DAY", while no extras keep "startView".
		if (mExtras != null) {
			intent.putExtras(mExtras);
			if (mExtras.getBoolean(KEY_DETAIL_VIEW, false)) {
				launchViewKey = "preferredDetailedView";
			} else if (VIEW_TYPE_DAY.equals(mExtras.getString(KEY_VIEW_TYPE))) {
				launchViewKey = VIEW_TYPE_DAY;
			}

		}
		// Copies the launching intent's extras onto the new intent as well.
		intent.putExtras(myIntent);

		// just go to the specified view class
		SharedPreferences prefs = CalendarPreferenceActivity
				.getSharedPreferences(this);
		String activityName;
		// The DAY key maps straight to a fixed entry of ACTIVITY_NAMES without reading
		// preferences; the other two keys are looked up in the shared preferences, each with its
		// own default when no value was stored.
		if (launchViewKey.equals(VIEW_TYPE_DAY)) {
			activityName = CalendarApplication.ACTIVITY_NAMES[2];
		} else if (launchViewKey
				.equals("preferredDetailedView")) {
			activityName = prefs.getString(launchViewKey,
					CalendarPreferenceActivity.DEFAULT_DETAILED_VIEW);
		} else {
			activityName = prefs.getString(launchViewKey,
					CalendarPreferenceActivity.DEFAULT_START_VIEW);
		}

		// The chosen value is used as a class name in this package's context, so it must name an
		// activity declared by this app or startActivity will throw.
		intent.setClassName(this, activityName);
		// REORDER_TO_FRONT brings an existing instance of the chosen activity forward instead of
		// stacking a new one, and SINGLE_TOP avoids a duplicate when it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(intent);

		// Finishing removes this launcher activity from the back stack so Back does not return to
		// it.
		finish();
	}

	private void showWhatsNew() {
		//only for SDK 5 and above
		if( Integer.parseInt(android.os.Build.VERSION.SDK) >= 5 ) {
			int saveVersion = CalendarPreferenceActivity.getBuildNumber(this);
			
			// If the package lookup fails the version stays 0, so the comparison below cannot show
			// WhatsNew for any non-negative saved number.
			int thisVersion = 0;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				thisVersion = packageInfo.versionCode;
			}
			catch(PackageManager.NameNotFoundException e) {
				//this should never happen
			}
			// Example: saved 12 and installed 13 stores 13 and shows WhatsNew once; the next
			// launch compares 13 with 13 and shows nothing.
			if( saveVersion < thisVersion ) {
				CalendarPreferenceActivity.setBuildNumber(this, thisVersion);
				Intent whatsNew = new Intent(this, WhatsNew.class);
				startActivity(whatsNew);
			}
			
			if(Config.V)
				Log.v(TAG, ".showWhatsNew build "+saveVersion+" to "+thisVersion);
		}
	}

	public void debugDump() {
		// The calendars table is logged row by row with every column, null values printed as empty
		// strings.
		if(Config.V) {
			Cursor cursor = null;
			String values = null;
			String[] colNames = null;
			
			Log.e(TAG, "CALENDARS TABLE DUMP START ============================================");
			cursor =  getContentResolver().query(Calendar.Calendars.CONTENT_URI, null, null,null,null);
			if( cursor != null && cursor.moveToFirst()) {
				do {
					colNames = cursor.getColumnNames();
					for(int i=0; i<colNames.length; i++) {
						values = cursor.getString(cursor.getColumnIndex(colNames[i]));
						if( values == null )
							values = "";
						Log.w(colNames[i], values);
					}
					Log.e("EOR", "---------------------");
				} while( cursor.moveToNext() );
			}
			if( cursor != null )
				cursor.close();
			Log.d(TAG, "TABLE DUMP END   ============================================");
			
			Log.e(TAG, "EVENTS TABLE DUMP START ============================================");
			cursor =  getContentResolver().query(Calendar.Events.CONTENT_URI, null, null,null,null);
			if( cursor != null && cursor.moveToFirst()) {
				do {
					colNames = cursor.getColumnNames();
					for(int i=0; i<colNames.length; i++) {
						values = cursor.getString(cursor.getColumnIndex(colNames[i]));
						if( values == null )
							values = "";
						
						// These event columns are skipped to keep the dump short.
						if( colNames[i].equals("deleted") ||
							colNames[i].equals("_sync_dirty") ||
							colNames[i].equals("_sync_account") ||	
							colNames[i].equals("_sync_account_type") ||	
							colNames[i].equals("ownerAccount") ||
							colNames[i].equals("visibility") ||
							colNames[i].equals("hasAlarm") ||
							colNames[i].equals("transparency")||
							
							colNames[i].equals("selected") ||
							colNames[i].equals("timezone") ||
							colNames[i].equals("eventLocation") ||
							
							colNames[i].equals("eventTimezone") ||
							colNames[i].equals("access_level") ||
							colNames[i].equals("organizer") ||
							
							colNames[i].equals("color") ||
							
							colNames[i].equals("hasExtendedProperties") ||
							colNames[i].equals("hasAttendeeData") ||
							
							colNames[i].equals("guestsCanInviteOthers") ||
							colNames[i].equals("guestsCanModify") ||
							colNames[i].equals("guestsCanSeeGuests") ||
							colNames[i].equals("guestsCanInviteOthers") ||
							colNames[i].equals("selfAttendeeStatus")	
						    )
						{
							continue;
						}
						
						// Time columns are logged through CalendarProvider2.mToS when the value
						// parses as a long; an empty string from a null value fails the parse and
						// is logged as is.
						if( colNames[i].equals("lastDate") ||
							colNames[i].equals("dtstart") ||
							colNames[i].equals("originalInstanceTime") ||
							colNames[i].equals("dtend") && values != null
						  )
						{
							try {
								Log.w(colNames[i], CalendarProvider2.mToS(Long.parseLong(values)));
							} catch (NumberFormatException e) {
								Log.w(colNames[i], values);
							}
						}
						else
						{
							Log.w(colNames[i], values);
						}
					}
					Log.e("EOR", "-------------------------------------------");
				} while( cursor.moveToNext() );
			}
			if( cursor != null )
				cursor.close();

			Log.d(TAG, "TABLE DUMP END   ============================================");
		}
		
	}

}
