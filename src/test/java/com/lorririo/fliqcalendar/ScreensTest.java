/*
 * Checks the smaller screens: About's text, summaries and dependent enabling in settings, links to
 * other screens and addresses, and the rating reminder. The reminder is driven by calling
 * RatingReminder.onAppStartup repeatedly and backdating the stored first launch date. startUp
 * turns each call into the dialog it showed or null, and the reminder's launch count and choices
 * persist in the shared preferences between calls within a test. The first-day-of-week test
 * changes the JVM-wide default locale and restores it in a finally block.
 */
package com.lorririo.fliqcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * About, settings, the other-apps and sync screens, and the rating reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheVersionBetweenItsTexts() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The version, here 1.0, sits between the two text resources with no separator.
        assertEquals(app.getString(R.string.about_text_1) + "1.0" + app.getString(R.string.about_text_2),
                ((TextView) about.findViewById(R.id.about_text)).getText().toString());
    }

    @Test
    public void settingsShowEntriesAndFollowTheAlertType() {
        CalendarPreferenceActivity settings =
                Robolectric.buildActivity(CalendarPreferenceActivity.class).setup().get();
        assertEquals("1.0", settings.findPreference("build_version").getSummary());
        ListPreference firstDay = (ListPreference) settings.findPreference("preferences_first_day_of_week");
        // With no stored value the first day shows as System default, and setting "1" makes the
        // summary Monday.
        assertEquals("System default", firstDay.getSummary());
        firstDay.setValue("1");
        assertEquals("Monday", firstDay.getSummary());

        ListPreference alertType = (ListPreference) settings.findPreference("preferences_alerts_type");
        ListPreference vibrate = (ListPreference) settings.findPreference("preferences_alerts_vibrateWhen");
        Preference ringtone = settings.findPreference("preferences_alerts_ringtone");
        assertEquals("silent", vibrate.getValue());
        // Turning alerts off forces vibrate to its false default value, shown as Never, and
        // disables vibrate and ringtone; choosing alerts enables them again.
        alertType.setValue(CalendarPreferenceActivity.ALERT_TYPE_OFF);
        assertEquals("Off", alertType.getSummary());
        assertEquals(app.getString(R.string.prefDefault_alerts_vibrate_false), vibrate.getValue());
        assertEquals("Never", vibrate.getSummary());
        assertFalse(vibrate.isEnabled());
        assertFalse(ringtone.isEnabled());
        alertType.setValue(CalendarPreferenceActivity.ALERT_TYPE_ALERTS);
        assertTrue(vibrate.isEnabled());
        assertTrue(ringtone.isEnabled());
    }

    @Test
    public void settingsOpenOtherAppsAndReleaseNotes() {
        CalendarPreferenceActivity settings =
                Robolectric.buildActivity(CalendarPreferenceActivity.class).setup().get();
        Preference otherApps = settings.findPreference("other_apps");
        // Fires the click listeners directly, and each must start the named screen.
        otherApps.getOnPreferenceClickListener().onPreferenceClick(otherApps);
        assertEquals(OtherAppsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Preference notes = settings.findPreference("release_notes");
        notes.getOnPreferenceClickListener().onPreferenceClick(notes);
        assertEquals(ReleaseNotes.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsAndSyncScreensLinkTheirAddresses() {
        Activity otherApps = Robolectric.buildActivity(OtherAppsActivity.class).setup().get();
        TextView link = (TextView) otherApps.findViewById(R.id.other_apps_text_2);
        // Each screen's address text must come out as exactly one link.
        assertEquals(1, link.getUrls().length);
        assertTrue(((TextView) otherApps.findViewById(R.id.other_apps_text_1)).length() > 0);
        Activity sync = Robolectric.buildActivity(NoMissingSyncActivity.class).setup().get();
        assertEquals(1, ((TextView) sync.findViewById(R.id.noMissingSync_text2)).getUrls().length);
    }

    /**
     * Reads the latest dialog, then resets the shadow so the next call cannot see this one; a
     * dialog that was created but is not showing counts as no prompt.
     */
    private Dialog startUp(Activity activity) {
        RatingReminder.onAppStartup(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Twenty-nine launches show nothing; then the first launch date is moved back 31 days, and the
     * thirtieth launch must prompt. The L suffix keeps the arithmetic in long, because 31 *
     * 86,400,000 is 2,678,400,000 ms, past the int maximum of 2,147,483,647.
     */
    private Dialog promptAfter30Launches(Activity activity) {
        SharedPreferences prefs = CalendarPreferenceActivity.getSharedPreferences(app);
        for (int i = 1; i < 30; i++) {
            assertNull(startUp(activity));
        }
        prefs.edit().putLong("first_launch_date",
                System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        return startUp(activity);
    }

    @Test
    public void ratingReminderWaitsForLaunchesAndDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = CalendarPreferenceActivity.getSharedPreferences(app);
        // Thirty launches with a current first launch date still show nothing, so the launch count
        // alone is not enough; after the date is moved 40 days back, the next launch prompts.
        for (int i = 1; i <= 30; i++) {
            assertNull(startUp(activity));
        }
        prefs.edit().putLong("first_launch_date",
                System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000).commit();
        Dialog dialog = startUp(activity);
        // Later stores a wait of 35 days, and the very next launch shows nothing.
        dialog.findViewById(R.id.rating_reminder_later).performClick();
        assertEquals(35, prefs.getInt("remind_wait_days", 0));
        assertNull(startUp(activity));
    }

    @Test
    public void ratingReminderRateOpensTheStoreAndStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = promptAfter30Launches(activity);
        // Rate opens the market details link for the app's package and ends the reminder for good.
        dialog.findViewById(R.id.rating_reminder_ok).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorririo.fliqcalendar", store.getDataString());
        assertNull(startUp(activity));
    }

    @Test
    public void ratingReminderRateWithoutAStoreStopsWithoutCrashing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = promptAfter30Launches(activity);
        // checkActivities makes startActivity fail for intents no activity resolves, as on a
        // device without a store; the click must still close the dialog and stop future prompts.
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.rating_reminder_ok).performClick();
        assertFalse(dialog.isShowing());
        assertNull(startUp(activity));
    }

    @Test
    public void ratingReminderNoStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No stores dont_remind as true, which stops further prompts.
        promptAfter30Launches(activity).findViewById(R.id.rating_reminder_no).performClick();
        assertTrue(CalendarPreferenceActivity.getSharedPreferences(app).getBoolean("dont_remind", false));
        assertNull(startUp(activity));
    }

    @Test
    public void firstDayOfWeekFollowsTheSystemUnlessADayIsStored() {
        Locale locale = Locale.getDefault();
        try {
            // With nothing stored, France gives 1 and the US 0, following the locale. An
            // out-of-range stored "9" gives 0 here, while a valid "6" is used as is.
            Locale.setDefault(Locale.FRANCE);
            assertEquals(1, CalendarPreferenceActivity.getFirstDayOfWeekPref(app));
            Locale.setDefault(Locale.US);
            assertEquals(0, CalendarPreferenceActivity.getFirstDayOfWeekPref(app));
            SharedPreferences prefs = CalendarPreferenceActivity.getSharedPreferences(app);
            prefs.edit().putString("preferences_first_day_of_week", "9").commit();
            assertEquals(0, CalendarPreferenceActivity.getFirstDayOfWeekPref(app));
            prefs.edit().putString("preferences_first_day_of_week", "6").commit();
            assertEquals(6, CalendarPreferenceActivity.getFirstDayOfWeekPref(app));
        } finally {
            // Restores the default locale, which the whole JVM shares and which would otherwise
            // leak into later tests.
            Locale.setDefault(locale);
        }
    }
}
