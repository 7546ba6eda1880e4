/*
 * Shows one drawable chosen by an integer state that the button's owner sets.
 */
package com.lorririo.fliqcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that shows one drawable per state. Its owner sets the state; a click leaves it as it
 * is.
 */
public class MultiStateButton extends ImageButton {

    private int[] mButtonResources = new int[0];
    private int mState;

    public MultiStateButton(Context context) {
        super(context);
    }

    public MultiStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonResources(int[] resources) {
        mButtonResources = resources;
        // Applies the current state again, so the new drawables appear at once.
        setState(mState);
    }

    /**
     * Shows the state's drawable; a state past the last drawable shows the last one.
     */
    public void setState(int state) {
        mState = state;
        if (mButtonResources.length > 0) {
            // Clamps the state into the array. With 3 drawables, state 5 shows index 2 and state
            // -1 shows index 0, while mState keeps the unclamped value. With no drawables, nothing
            // is set.
            setImageResource(mButtonResources[Math.min(Math.max(state, 0), mButtonResources.length - 1)]);
        }
    }

    public int getState() {
        return mState;
    }
}
