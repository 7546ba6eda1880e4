/*
 * Shows an about screen with no title bar. The text is two string resources with the app's version
 * name placed between them, shown on a black window background. onCreate builds and sets the text,
 * then calls setActivityBackgroundColor to paint the window.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorririo.test.Config;

/**
 * Display the about dialog.
 */
public class About extends Activity {
	
    private static final String TAG = "About";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.V) Log.v(TAG, ".onCreate");
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        TextView text = findViewById(R.id.about_text);
        String aboutText = getResources().getString(R.string.about_text_1);
        try {
            PackageInfo pi = getPackageManager().
            getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the empty catch leaves only the first string, and the
            // second string is still appended.
            aboutText = aboutText.concat(pi.versionName);
        } catch (NameNotFoundException ex) {
        }
        aboutText = aboutText.concat(getResources().getString(R.string.about_text_2));
        text.setText(aboutText);
        setActivityBackgroundColor(Color.BLACK);
    }

    /**
     * Colors the window's decor view, so the whole window behind the layout is painted, not only
     * the about text.
     */
    public void setActivityBackgroundColor(int color) {
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(color);
    }
}
