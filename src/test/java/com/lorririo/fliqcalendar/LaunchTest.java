/*
 * Builds LaunchActivity with a given intent, checks that it finishes itself, and collects the
 * activities it started to see where a launch is routed. A launch can go to the configured start
 * view, to the day or detail view by extras, and to WhatsNew once after an upgrade. The stored
 * build number decides the WhatsNew part, so tests that only care about routing set it to 1 first.
 */
package com.lorririo.fliqcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does, through LaunchActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts LaunchActivity with the intent and returns what it started, in order. */
    private List<Intent> start(Intent intent) {
        ActivityController<LaunchActivity> controller =
                Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        // LaunchActivity only routes, so it must be finishing by the end of setup.
        assertTrue(controller.get().isFinishing());
        List<Intent> started = new ArrayList<Intent>();
        Intent next;
        // Drains every started intent and puts each at the front, so index 0 is the main view and
        // WhatsNew, when started, comes after it.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        return started;
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class);
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void startOpensTheStartView() {
        // With build number 1 stored, WhatsNew is not started, leaving one intent, and the default
        // start view is ACTIVITY_NAMES[0].
        CalendarPreferenceActivity.setBuildNumber(app, 1);
        List<Intent> started = start(launcherIntent());
        assertEquals(1, started.size());
        assertEquals(CalendarApplication.ACTIVITY_NAMES[0], className(started.get(0)));

        // Storing ACTIVITY_NAMES[1] as startView routes the launch to WeekActivity.
        CalendarPreferenceActivity.getSharedPreferences(app).edit()
                .putString("startView", CalendarApplication.ACTIVITY_NAMES[1]).commit();
        assertEquals(WeekActivity.class.getName(), className(start(launcherIntent()).get(0)));
    }

    @Test
    public void dayAndDetailRequestsOpenTheDayViewWithDataAndExtras() {
        CalendarPreferenceActivity.setBuildNumber(app, 1);
        Uri data = Uri.parse("content://com.lorririo.calendar/events/3");
        // VIEW set to "DAY" routes to DayActivity, and the data URI and beginTime extra are passed
        // through unchanged.
        Intent day = start(launcherIntent().setData(data).putExtra("VIEW", "DAY")
                .putExtra("beginTime", 42L)).get(0);
        assertEquals(DayActivity.class.getName(), className(day));
        assertEquals(data, day.getData());
        assertEquals(42L, day.getLongExtra("beginTime", 0));

        // DETAIL_VIEW set to true routes to ACTIVITY_NAMES[2].
        Intent detail = start(launcherIntent().putExtra("DETAIL_VIEW", true)).get(0);
        assertEquals(CalendarApplication.ACTIVITY_NAMES[2], className(detail));
    }

    @Test
    public void whatsNewOpensOnceAfterAnUpgrade() {
        // No build number is stored yet, so the first launch starts the main view and WhatsNew and
        // records build number 1; the next launch starts only the main view.
        List<Intent> first = start(launcherIntent());
        assertEquals(2, first.size());
        assertEquals(WhatsNew.class.getName(), className(first.get(1)));
        assertEquals(1, CalendarPreferenceActivity.getBuildNumber(app));
        assertEquals(1, start(launcherIntent()).size());

        // OK only finishes, while the release-notes button finishes and also opens ReleaseNotes.
        WhatsNew whatsNew = Robolectric.buildActivity(WhatsNew.class).setup().get();
        ((Button) whatsNew.findViewById(R.id.whats_new_ok)).performClick();
        assertTrue(whatsNew.isFinishing());
        assertEquals(null, shadowOf(whatsNew).getNextStartedActivity());

        whatsNew = Robolectric.buildActivity(WhatsNew.class).setup().get();
        ((Button) whatsNew.findViewById(R.id.view_release_notes)).performClick();
        assertTrue(whatsNew.isFinishing());
        assertEquals(ReleaseNotes.class.getName(),
                className(shadowOf(whatsNew).getNextStartedActivity()));
    }
}
