package com.lorririo.fliqcalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

/**
 * Custom Adapter for the Calendar list. A multi-state button in each item
 * toggles the calendar's visible state, which is saved to the DB, and the
 * button appears checked or unchecked accordingly.
 */
public class CalendarAdapter extends ResourceCursorAdapter
    implements ListAdapter, View.OnClickListener {

    private static String TAG = "CalendarAdapter";

    /**
     * Rounded corners for the calendar color chip
     */
    private static final float[] CORNERS = new float[] {
        0, 0, 5, 5, 5, 5, 0, 0
    };

    private static final int HIGH_ALPHA = 0xff000000;
    private static final int MED_ALPHA = 0xb4000000;
    private static final int LOW_ALPHA = 0x96000000;
    private static final int CLEAR_ALPHA_MASK = 0xffffff;
    private static final int[] VISIBILITY_BUTTON_RESOURCE = new int[] {
        R.drawable.widget_off,
        R.drawable.widget_show
    };

    /**
     * Static, so every adapter instance shares the context passed to the most recently constructed
     * one.
     */
    private static Context sContext;

    public CalendarAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        sContext = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (Config.V) Log.v(TAG, ".bindView");
        // Cursor columns are read by CalendarList's INDEX_CALENDARS_* positions. The query's
        // projection must keep this order.
        int visibility = cursor.getInt(CalendarList.INDEX_CALENDARS_SELECTED);
        int access = cursor.getInt(CalendarList.INDEX_CALENDARS_ACCESS_LEVEL);

        // set the color chip
        View v = view.findViewById(R.id.calendar_color);
        if (v != null) {
            v.setBackgroundDrawable(getColorChip(cursor.getInt(CalendarList.INDEX_CALENDARS_COLOR)));
        }

        // show the lock icon for read-only calendars
        ImageView icon = view.findViewById(R.id.calendar_locked);
        // Access values below 500 are shown as read-only, both by the lock icon here and by the
        // status text below.
        if (access < 500) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        // set the name
        TextView tv = view.findViewById(R.id.calendar_name);
        if (tv != null) {
            tv.setText(cursor.getString(CalendarList.INDEX_CALENDARS_NAME));
        }

        // set the status text
        tv = view.findViewById(R.id.calendar_status);
        if (tv != null) {
            StringBuilder statusText = new StringBuilder();
            if (Config.D) Log.d(TAG, ".setViewValue checkbox visible=" + visibility);
            if (visibility == 0) {
                // The invisible view state
                statusText.append(sContext.getResources().getString(R.string.not_visible));
            } else {
                // The visible view state
                statusText.append(sContext.getResources().getString(R.string.visible));
            }
            if (access < 500) {
                statusText.append(", ");
                statusText.append(sContext.getResources().getString(R.string.read_only));
            }
            tv.setText(statusText.toString());
        }
        MultiStateButton checkbox = view.findViewById(R.id.multiStateButton);
        if (checkbox != null) {
            // Views are recycled, so the position is re-tagged on every bind. This keeps onClick
            // pointing at the row currently shown.
            view.setTag(cursor.getPosition());        // position is stored in tag of view
            checkbox.setTag(view);                    // View is stored in the tag of the checkbox
            checkbox.setOnClickListener(this);        // Set a listener for the button
            checkbox.setButtonResources(VISIBILITY_BUTTON_RESOURCE);
            // Visibility 0 selects the first resource, and any other value selects the second.
            checkbox.setState(visibility);
        }
    }

    /**
     * The checkbox has been clicked.
     * The checkbox's tag holds the list item view, whose tag holds the
     * cursor position.
     */
    @Override
    public void onClick(View v) {
        View view = (View) v.getTag();                // Get the list item view
        int position = (Integer)view.getTag();
        if (Config.V) Log.v(TAG, ".onClick position=" + position);
        MultiStateButton checkbox = view.findViewById(R.id.multiStateButton);
        int visibility = checkbox.getState();
        if (visibility == 0) {
            visibility = 1;
        } else {
            visibility = 0;
        }
        checkbox.setState(visibility);
        // getItem moves the adapter's cursor to this row, so the column reads below apply to the
        // clicked calendar.
        Cursor cursor = (Cursor) getItem(position);
        int access = cursor.getInt(CalendarList.INDEX_CALENDARS_ACCESS_LEVEL);
        // Update the status field of the listItem
        TextView tv = view.findViewById(R.id.calendar_status);
        // This repeats the status text built in bindView, so that the item updates without a
        // rebind.
        if (tv != null) {
            StringBuilder statusText = new StringBuilder();
            if (visibility == 0) {
                // not visible
                statusText.append(sContext.getResources().getString(R.string.not_visible));
            } else {
                // visible
                statusText.append(sContext.getResources().getString(R.string.visible));
            }
            if (access < 500) {
                statusText.append(", ");
                statusText.append(sContext.getResources().getString(R.string.read_only));
            }
            tv.setText(statusText.toString());
        }
        
        // Save the new value to the DB 
        String calendarId = cursor.getString(CalendarList.INDEX_CALENDARS_ID);
        ContentValues vals = new ContentValues();
        if (visibility == 0) {
            vals.put("selected", "0");
        } else {
            vals.put("selected", "1");
        }
        sContext.getContentResolver().update(Calendar.Calendars.CONTENT_URI,
                vals, "_id=?", new String[] {calendarId});
    }
    
    private static Drawable getColorChip(int color) {
        // The stored alpha is discarded and replaced, giving a left-to-right fade from full alpha
        // to 0x96. For example, 0x00FF0000 gives 0xFFFF0000, 0xB4FF0000 and 0x96FF0000.
        int low = (color & CLEAR_ALPHA_MASK) | HIGH_ALPHA;
        int med = (color & CLEAR_ALPHA_MASK) | MED_ALPHA;
        int high = (color & CLEAR_ALPHA_MASK) | LOW_ALPHA;
        int[] colors = new int[]{low, med, high};
        GradientDrawable drawable =
            new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // CORNERS holds x and y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. This leaves the left side square and rounds the right side by 5.
        drawable.setCornerRadii(CORNERS);
        return drawable;
    }
}
