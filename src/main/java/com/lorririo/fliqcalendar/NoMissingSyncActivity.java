/*
 * Shows the no_missing_sync layout without a title bar and turns web addresses in its second text
 * view into tappable links.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

public class NoMissingSyncActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_missing_sync);
        
		TextView tv = findViewById(R.id.noMissingSync_text2);
		Linkify.addLinks(tv, Linkify.WEB_URLS);
	}
}
