/*
 * Activity that shows the release_notes layout on a black background, painted on the window's
 * decor view so the color fills the whole window, not just the content area.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorririo.test.Config;

public class ReleaseNotes extends Activity {
    private static final String TAG = "WhatsNew";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.V)
            Log.v(TAG, ".onCreate");
        
        setContentView(R.layout.release_notes);
        
        setActivityBackgroundColor(Color.BLACK);
    }
    
    public void setActivityBackgroundColor(int color) {
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(color);
    }
    
}
