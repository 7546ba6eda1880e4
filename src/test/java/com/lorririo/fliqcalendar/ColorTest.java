/*
 * Follows a calendar's colour from the list's context menu into ColorListActivity and, through
 * that list's last custom row, into ColorWheelActivity. Because each screen is built separately,
 * its result is handed back to the list by hand with receiveResult. The fields mCalendarId and
 * mList are set by openList or by the test itself and are read by every helper, so one of those
 * must run first. storedColor reads the provider directly to check what the list wrote.
 */
package com.lorririo.fliqcalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorririo.provider.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A calendar's colour, changed from the calendar list through the colour list and the wheel.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    /**
     * The colour addCalendar gives every calendar, and so the colour the list must send to the
     * colour screens before any change.
     */
    private static final int START_COLOR = 0xff2952a3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private long mCalendarId;
    private CalendarList mList;

    /**
     * Seeds a single calendar, so the list has one row, at position 0.
     */
    private void openList() {
        mCalendarId = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        mList = Robolectric.buildActivity(CalendarList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "edit colour" from the row's context menu and returns the intent it started. */
    private ShadowActivity.IntentForResult editColor() {
        // Item 0 of the context menu is the colour editor; the list starts it for a result rather
        // than showing a dialog.
        mList.getListView().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mList).getNextStartedActivityForResult();
    }

    /** Hands the finished activity's result back to the list. */
    private void returnResult(ShadowActivity.IntentForResult request, Activity finished) {
        // Passes the finished activity's result code and data back to the list under the original
        // request intent, then idles so the list's provider update lands.
        shadowOf(mList).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedColor() {
        Cursor c = cr.query(ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, mCalendarId),
                new String[] {"color"}, null, null, null);
        c.moveToFirst();
        int color = c.getInt(0);
        c.close();
        return color;
    }

    private ColorListActivity openColorList(ShadowActivity.IntentForResult request) {
        // The list must target ColorListActivity and pass the calendar's current colour in the
        // "color" extra.
        assertEquals(ColorListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(START_COLOR, request.intent.getIntExtra("color", 0));
        return Robolectric.buildActivity(ColorListActivity.class, request.intent).setup().get();
    }

    private static void click(ListView listView, int position) {
        listView.performItemClick(listView.getAdapter().getView(position, null, listView),
                position, position);
    }

    @Test
    public void pickedColourIsStoredAndShown() {
        openList();
        ShadowActivity.IntentForResult request = editColor();
        ColorListActivity colors = openColorList(request);
        ListView rows = colors.getListView();
        // One row for each entry of Calendar.COLORS plus a final custom row, so with n colours the
        // custom row sits at position n.
        assertEquals(Calendar.COLORS.length + 1, rows.getAdapter().getCount());
        View green = rows.getAdapter().getView(1, null, rows);
        assertEquals(Calendar.COLORS[1],
                ((ColorDrawable) green.findViewById(R.id.color_chip).getBackground()).getColor());
        // Picking a preset finishes with RESULT_OK. Only after the result is returned does the
        // provider hold the new colour, and the list's chip, a GradientDrawable, then shows it as
        // its first colour.
        click(rows, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(colors).getResultCode());
        returnResult(request, colors);
        assertEquals(Calendar.COLORS[1], storedColor());
        View row = mList.getListView().getAdapter().getView(0, null, mList.getListView());
        GradientDrawable chip = (GradientDrawable) row.findViewById(R.id.calendar_color).getBackground();
        assertEquals(Calendar.COLORS[1], chip.getColors()[0]);
    }

    @Test
    public void colourPickedWhileTheListWasRecreatedIsStored() {
        // Home sorts before Work, so Work is row 1; it is long-pressed, and then state is saved
        // and the activity destroyed before the colour comes back.
        CalendarListTest.addCalendar(cr, "Home", 700, 1, 1);
        mCalendarId = CalendarListTest.addCalendar(cr, "Work", 700, 1, 1);
        ActivityController<CalendarList> controller = Robolectric.buildActivity(CalendarList.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().getListView().getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // The new instance never saw the long-press, so storing the colour for Work shows the list
        // kept the calendar being edited in its saved state. The result is delivered directly,
        // with request code 1 and the colour in the "color" extra.
        mList = Robolectric.buildActivity(CalendarList.class).create(state).start().get();
        mList.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("color", Calendar.COLORS[1]));
        assertEquals(Calendar.COLORS[1], storedColor());
    }

    /** Picks "custom" in the colour list and returns the wheel it opens, with its request. */
    private ShadowActivity.IntentForResult openWheel() {
        ShadowActivity.IntentForResult request = editColor();
        ColorListActivity colors = openColorList(request);
        // Position COLORS.length is the custom row. It finishes with RESULT_FIRST_USER instead of
        // a colour, and handing that back makes the list start the wheel.
        click(colors.getListView(), Calendar.COLORS.length);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(colors).getResultCode());
        returnResult(request, colors);
        ShadowActivity.IntentForResult wheelRequest = shadowOf(mList).getNextStartedActivityForResult();
        assertEquals(ColorWheelActivity.class.getName(),
                wheelRequest.intent.getComponent().getClassName());
        return wheelRequest;
    }

    @Test
    public void customColourFromTheWheelIsStored() {
        openList();
        ShadowActivity.IntentForResult wheelRequest = openWheel();
        ColorWheelActivity wheel =
                Robolectric.buildActivity(ColorWheelActivity.class, wheelRequest.intent).setup().get();
        SeekBar hue = (SeekBar) wheel.findViewById(R.id.colorcircle);
        float[] hsv = new float[3];
        Color.colorToHSV(START_COLOR, hsv);
        // The hue bar starts at the starting colour's hue, in whole degrees.
        assertEquals(Math.round(hsv[0]), hue.getProgress());
        // The saturation and value bars run in percent: 100 and 50 give the 1f and 0.5f in the
        // expected HSV triple. So hue 120 at full saturation and half value is a dark green, and
        // the preview chip must already show it before saving.
        hue.setProgress(120);
        ((SeekBar) wheel.findViewById(R.id.saturation)).setProgress(100);
        ((SeekBar) wheel.findViewById(R.id.value)).setProgress(50);
        int expected = Color.HSVToColor(new float[] {120, 1f, 0.5f});
        assertEquals(expected,
                ((ColorDrawable) wheel.findViewById(R.id.color_chip).getBackground()).getColor());
        // Save finishes with the chosen colour, which the list stores once the result is returned.
        wheel.findViewById(R.id.save).performClick();
        returnResult(wheelRequest, wheel);
        assertEquals(expected, storedColor());
    }

    @Test
    public void backingOutKeepsTheColour() {
        openList();
        ShadowActivity.IntentForResult request = editColor();
        ColorListActivity colors = openColorList(request);
        // Backing out returns no colour, so the stored colour must stay START_COLOR.
        colors.onBackPressed();
        returnResult(request, colors);
        assertEquals(START_COLOR, storedColor());

        ShadowActivity.IntentForResult wheelRequest = openWheel();
        ColorWheelActivity wheel =
                Robolectric.buildActivity(ColorWheelActivity.class, wheelRequest.intent).setup().get();
        ((SeekBar) wheel.findViewById(R.id.colorcircle)).setProgress(10);
        // Moving the hue and then backing out of the wheel must not store the unsaved colour.
        wheel.onBackPressed();
        returnResult(wheelRequest, wheel);
        assertEquals(START_COLOR, storedColor());
    }
}
