/*
 * Shows the other_apps layout without a title bar and makes web addresses in its second text view
 * clickable.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

public class OtherAppsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.other_apps);
        
		TextView tv = findViewById(R.id.other_apps_text_2);
		Linkify.addLinks(tv, Linkify.WEB_URLS);
	}
}
