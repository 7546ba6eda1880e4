/*
 * Binds each row of an event cursor to a row view, caching the row's text views in a ViewHolder
 * stored as the view's tag. newView runs once per created row view, while bindView runs every time
 * a row is shown. bindView therefore has to set every field, because a recycled view may still
 * hold another event's values.
 */
package com.lorririo.fliqcalendar;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * The rows of the calendar views: an event's title, when and where, in an AgendaItemView that
 * draws the calendar's colour strip and, for a declined event, an overlay.
 */
public class AgendaAdapter extends ResourceCursorAdapter {

    /** The selfAttendeeStatus of an event the user declined. */
    static final int ATTENDEE_STATUS_DECLINED = 2;

    /** A translucent grey over a declined event. */
    static final int DECLINED_OVERLAY_COLOR = 0x99808080;

    /**
     * Kept as the row view's tag. The two colour fields are what bindView leaves behind for
     * drawing the row.
     */
    static class ViewHolder {
        TextView title;
        TextView when;
        TextView where;
        int calendarColor;
        int overLayColor;
    }

    public AgendaAdapter(Context context, Cursor c) {
        super(context, R.layout.agenda_item, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.title = view.findViewById(R.id.title);
        holder.when = view.findViewById(R.id.when);
        holder.where = view.findViewById(R.id.where);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.when.setText(Utils.formatWhen(context,
                cursor.getLong(cursor.getColumnIndexOrThrow("dtstart")),
                cursor.getLong(cursor.getColumnIndexOrThrow("dtend")),
                cursor.getInt(cursor.getColumnIndexOrThrow("allDay")) != 0));
        holder.where.setText(cursor.getString(cursor.getColumnIndexOrThrow("eventLocation")));
        // As in the calendar list, the stored alpha is replaced by a full one.
        holder.calendarColor = cursor.getInt(cursor.getColumnIndexOrThrow("color")) | 0xff000000;
        // Any status other than declined sets the overlay to 0, which is fully transparent.
        holder.overLayColor =
                cursor.getInt(cursor.getColumnIndexOrThrow("selfAttendeeStatus"))
                        == ATTENDEE_STATUS_DECLINED ? DECLINED_OVERLAY_COLOR : 0;
        // The colours are only stored in the holder. Invalidating makes the row draw again using
        // this event's values.
        view.invalidate();
    }
}
