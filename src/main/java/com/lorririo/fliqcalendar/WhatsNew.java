/*
 * Screen that shows the whats_new layout with two buttons, both handled by the activity itself.
 * Either tap closes this screen; the release-notes button first opens ReleaseNotes, so the user
 * lands there rather than back where they came from.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lorririo.test.Config;

public class WhatsNew extends Activity implements View.OnClickListener {
    private static final String TAG = "WhatsNew";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.V)
            Log.v(TAG, ".onCreate");
        
        // always cut out the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The no-title request above has to come before this call, because Android rejects window
        // feature requests made after content is set.
        setContentView(R.layout.whats_new);

        setActivityBackgroundColor(Color.BLACK);
        
        // set the ok button
        Button ok = findViewById(R.id.whats_new_ok);
        ok.setOnClickListener(this);
        
        // the release notes button
        Button notes = findViewById(R.id.view_release_notes);
        notes.setOnClickListener(this);
    }
    
    public void setActivityBackgroundColor(int color) {
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(color);
    }
    
    @Override
    public void onClick(View v) {
        if (Config.V) Log.v(TAG, ".onClick");
        
        // Every other view that reaches this handler, here only the OK button, just falls through
        // to finish().
        if (v.getId() == R.id.view_release_notes)
            startActivity(new Intent(this, ReleaseNotes.class));
        
        // finish() runs after startActivity, so ReleaseNotes replaces this screen instead of
        // stacking on top of it.
        finish();
    }
    
}
