/*
 * A list row that draws its children, then paints on top of them a calendar color strip and an
 * optional overlay. Both colors come from the AgendaAdapter.ViewHolder stored as the view's tag.
 * With no tag, nothing extra is drawn.
 */
package com.lorririo.fliqcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class AgendaItemView extends RelativeLayout {

    private static final String TAG = "AgendaItemView";
    /**
     * One Paint is reused on every draw call instead of being allocated per frame.
     */
    Paint mPaint = new Paint();

    public AgendaItemView(Context context) {
        super(context);
    }

    public AgendaItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, ".dispatchDraw");
        }
        // Children are drawn first, so the strip and overlay land on top of them.
        super.dispatchDraw(canvas);
        AgendaAdapter.ViewHolder tag = (AgendaAdapter.ViewHolder) getTag();
        if (tag != null) {
            // Draw the colored strip identifying the calendar to which this event
            // belongs.
            mPaint.setColor(tag.calendarColor);
            // The strip is 5 pixels wide at the left edge and spans the full height.
            canvas.drawRect(0, 0, 5, getHeight(), mPaint);
            // If an overlay color is set, draw it over the entire view.
                if (tag.overLayColor != 0) {
                    mPaint.setColor(tag.overLayColor);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
                }
        }
    }
}
