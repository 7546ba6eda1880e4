/*
 * Lists the calendars whose sync_events is 1, sorted by display name without regard to case, and
 * lets the user add, rename, recolour and delete them. onCreate builds the adapter with no cursor,
 * and every onResume calls refreshList, which runs a fresh query and hands the cursor to the
 * adapter. The context menu and options menu both record the target row in mCurrentSelection, and
 * each action method reads that row back from the adapter. A colour edit goes through
 * ColorListActivity, and optionally ColorWheelActivity; the chosen colour is written in
 * onActivityResult.
 */
package com.lorririo.fliqcalendar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorririo.provider.Calendar;
import com.lorririo.test.Config;

/**
 * Only calendars with access_level 500 or above get the rename and delete actions; every row can
 * be recoloured.
 */
public class CalendarList extends ListActivity {
    private static final String TAG = "CalendarList";
    /**
     * Request code shared by the colour list and the colour wheel, so both results come through
     * the same onActivityResult branch.
     */
    private static final int PICK_COLOR_REQUEST = 1;
    private static final int ADD_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int EDIT_NAME_ID = Menu.FIRST + 2;
    private static final int EDIT_COLOR_ID = Menu.FIRST + 3;

    /**
     * Adapter position of the row the menus act on; static, so every instance of this activity
     * shares it. It becomes -1 when the options menu is prepared with no row selected.
     */
    private static int mCurrentSelection = 0;
    

    // These must be kept in sync with the CALENDAR_PROJECTION below
    public static final int INDEX_CALENDARS_ID = 0;
    public static final int INDEX_CALENDARS_ACCESS_LEVEL = 1;
    public static final int INDEX_CALENDARS_NAME = 2;
    public static final int INDEX_CALENDARS_SELECTED = 3;
    public static final int INDEX_CALENDARS_COLOR = 4;

    private Cursor mCursor = null;
    private CalendarAdapter mAdapter;
    private Uri mUri;
    private ListView mListView;

    /**
     * Only the context-menu access check reads this projection by index; the other methods look
     * columns up by name.
     */
    private static final String[] CALENDAR_PROJECTION = new String[] {
        "_id",                                      // 0
        "access_level",                             // 1
        "displayName",                              // 2
        "selected",                                 // 3
        "color"                                     // 4
    };
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Config.V) {
            Log.v(TAG, ".onCreate: "+getIntent().toString());
        }

        // Window features have to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.cal_list);
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
				Window.PROGRESS_INDETERMINATE_ON);

        Intent intent = getIntent();
        // Without a data URI in the intent, the list falls back to the provider's calendars URI.
        if (intent.getData() == null) {
        	intent.setData(Calendar.Calendars.CONTENT_URI);
        }
        mUri = intent.getData();

        // mCursor is still null here; the adapter gets its first cursor from refreshList in
        // onResume.
        mAdapter = new CalendarAdapter(this, R.layout.cal_list_item, mCursor);
        mListView = this.getListView();
        registerForContextMenu(mListView);
        // The add row is optional in the layout; when present, tapping it opens the same dialog as
        // the Add menu item.
        LinearLayout addCalendarRow = this.findViewById(R.id.add_calendar);
        if (addCalendarRow != null) {
            addCalendarRow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                   if (Config.V) {
                        Log.v(TAG, ".addCalendarRow.onClick: ");
                    	}
                    addCalendar();
                }
            });
        }
        
        setListAdapter(mAdapter);
        // A list recreated while the colour picker is open keeps its row for the picker's result.
        mCurrentSelection = savedInstanceState == null ? 0 : savedInstanceState.getInt("selection");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selection", mCurrentSelection);
    }
    
    
    /**
     * Re-queries the calendars with sync_events=1 and rebinds the adapter, so "alpha" sorts before
     * "Beta" because of NOCASE. Every add, rename, recolour and delete ends by calling this to
     * show the change.
     */
    private void refreshList() {
    	if (Config.V) {
			Log.v(TAG, ".refreshList");
	  	}
    	// managedQuery ties the cursor's lifecycle to this activity.
    	mCursor = managedQuery(mUri, CALENDAR_PROJECTION, "sync_events=1", null,
                "displayName COLLATE NOCASE");
    	
		mCursor.moveToFirst();
		
		mAdapter.changeCursor(mCursor);
		// Moves the list back to its first row after each reload.
		setSelection(0);
		mListView.requestFocus();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (Config.V) {
			Log.v(TAG, ".onResume");
	  	}
        refreshList();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (Config.V) {
        	Log.v(TAG, ".onListItemClick - position:" + position + ", id:" + id);

        	}
    }
   
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        try {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The position is stored before the lookup so the action handler later reads the same
            // row.
            mCurrentSelection = info.position;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        // Look up the calendar selected from the list
    	Cursor cursor = (Cursor) getListAdapter().getItem(mCurrentSelection);
    	if (Config.V) {
			Log.v(TAG, ".onCreateContextMenu - position=" + mCurrentSelection);
	  	}
    	
		if (cursor != null)
		{
	    	menu.add(0, EDIT_COLOR_ID, 0, R.string.edit_color)
				.setIcon(android.R.drawable.ic_menu_edit);
	        
	        // get the calendar's access level 
	    	int accessLevel = cursor.getInt(INDEX_CALENDARS_ACCESS_LEVEL);
	
	        // The threshold here includes 500, as in CalendarPreferenceActivity's default-calendar
	        // choices.
	        if (accessLevel >= 500) {

				// With access_level 700, as given to calendars created here, rename and delete are
				// offered; with 200, only the colour item is.
				menu.add(0, EDIT_NAME_ID, 0, R.string.edit_name)
		    	    .setIcon(android.R.drawable.ic_menu_edit);
		    	menu.add(0, DELETE_ID, 0, R.string.delete_calendar)
			        .setIcon(android.R.drawable.ic_menu_delete);
			}
		}		
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);

         // add item to create a calendar
    	menu.add(0, ADD_ID, 0, R.string.add)
    	    .setIcon(android.R.drawable.ic_menu_add);

    	return true;
    }   

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        
        // Re-read each time the menu opens; with no row selected this is -1, so only Add is shown.
        mCurrentSelection = this.getSelectedItemPosition();
    	if (Config.V) {
			Log.v(TAG, ".onPrepareOptionsMenu position=" + mCurrentSelection);
		}
        
        // In case the menu was already populated
        menu.removeItem(EDIT_COLOR_ID);
        menu.removeItem(EDIT_NAME_ID);
	    menu.removeItem(DELETE_ID);

		if (mCurrentSelection >= 0)
		{
			Cursor cursor = (Cursor) getListAdapter().getItem(mCurrentSelection);
			// Returning false keeps the menu from being shown at all.
			if (cursor == null)
				return false;
			
	    	menu.add(0, EDIT_COLOR_ID, 0, R.string.edit_color)
				.setIcon(android.R.drawable.ic_menu_edit);
	        
	        // get the calendar's access level 
	    	int accessLevel = cursor.getInt(INDEX_CALENDARS_ACCESS_LEVEL);
	
	        if (accessLevel >= 500) {

				menu.add(0, EDIT_NAME_ID, 0, R.string.edit_name)
		    	    .setIcon(android.R.drawable.ic_menu_edit);
		    	menu.add(0, DELETE_ID, 0, R.string.delete_calendar)
			        .setIcon(android.R.drawable.ic_menu_delete);
			}
		}
        
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	if (Config.V) {
			Log.v(TAG, ".onContextItemSelected");
		}

        switch (item.getItemId()) {
            case ADD_ID:
            	addCalendar();
                break;

            case DELETE_ID:
                deleteCalendar();
                break;

            case EDIT_NAME_ID:
                editCalendarName();
                break;

            case EDIT_COLOR_ID:
                editCalendarColor();
                break;
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Options actions target the list's current selection, not the row from the last context
    	// menu.
    	mCurrentSelection = this.getSelectedItemPosition();
    	if (Config.V) {
			Log.v(TAG, ".onOptionsItemSelected mCurrentSelection=" + mCurrentSelection);
	  	}
    	
        switch (item.getItemId()) {
	      case ADD_ID:
	          addCalendar();
	          break;
	
	      case DELETE_ID:
	          deleteCalendar();
	          break;
	
          case EDIT_NAME_ID:
        	  editCalendarName();
              break;
              
          case EDIT_COLOR_ID:
        	  editCalendarColor();
              break;
		}

        // The action has already run; the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a one-line name dialog. On OK, a non-empty name that no calendar already uses as
     * displayName is inserted as a new synced calendar, and the list is refreshed. An empty name
     * closes the dialog with no change.
     */
    private void addCalendar() {
    	if (Config.V) {
			Log.v(TAG, ".addCalendar");
		}

    	FrameLayout fl = new FrameLayout(this);
    	final EditText input = new EditText(this);
    	input.setGravity(Gravity.LEFT);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
 	  	fl.addView(input, new FrameLayout.LayoutParams(
 	  			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
 	  	input.setText("");
    	new AlertDialog.Builder(this)
   	    	.setView(fl)
   	    	.setTitle(R.string.add_calendar)
   	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
   	    		public void onClick(DialogInterface d, int which) {

   	    		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
   	    		    imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
   	    		    d.dismiss();

   	    		    String calendarName = input.getText().toString();
   	    			if (calendarName.length() > 0) {
   	    				// Check for name already existing
   	    			   	Cursor c = getContentResolver().query(Calendar.Calendars.CONTENT_URI,
   	    						null,
   	    						"displayName=?",
   	    						new String[] {calendarName},
   	    						null);
   	    			   	
   	    			   	if (c.moveToFirst()) {
   	    			   		// A duplicate name is only logged; nothing is inserted.
   	    			   		Log.e(TAG, "Calendar already exists: " + calendarName);
   	    			   	} else {
   	    			   		
   	    			   		ContentValues values = new ContentValues();
   	    			   		values.put("displayName", calendarName);
   	    	    			values.put("displayName", calendarName);
   	    	    			values.put("sync_events", 1);
   	    	    			// 700 meets the 500 threshold, so the new calendar can later be
   	    	    			// renamed and deleted.
   	    	    			values.put("access_level", 700);
   	    	    			values.put("_sync_account", "MissingSync");
   	    	    			values.put("_sync_account_type", "com.lorririo.missingsync");
   	    	    			values.put("ownerAccount", "MissingSync");
   	    	    			Uri cal = getContentResolver().insert(Calendar.Calendars.CONTENT_URI, values);
   	    	    			if (cal != null)
   	    	    			{
   	    	    				// Set a default color for the calendar
   	    	    				values.clear();
   	    	    				// The new row id is the last path segment of the returned URI, so
   	    	    				// ".../calendars/12" gives 12. parseInt throws if that segment is
   	    	    				// not numeric.
   	    	    				values.put("color", Calendar.getDefaultCalendarColor(Integer.parseInt(cal.getLastPathSegment())));
   	    	    				getContentResolver().update(cal, values, null, null);
   	    	    			}
   	    			   	}
   	    			   	// The cursor is closed on both branches, before the refresh.
   	    			   	c.close();
   	    			   	
    	    			refreshList();
    	    		}
    	    	}
    	     })
    	     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface d, int which) {

    	    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    		imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
    	    		d.dismiss();
    	    	}
    	     })
    	     .create()
    	     .show();   
    }

    /**
     * Asks for confirmation first. On OK, the calendar at mCurrentSelection is deleted by id, so
     * id 7 deletes the calendars URI with 7 appended. The list is then reloaded and the selection
     * reset to row 0.
     */
    private void deleteCalendar() {
    	if (Config.V) {
			Log.v(TAG, ".deleteCalendar");
		}
    	
	   	// warn user that all data associated with this calendar will be deleted
    	new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.delete_calendar)
    		.setMessage(R.string.delete_calendar_dialog)
    		.setCancelable(true)
	    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
   	    		public void onClick(DialogInterface dialog, int which) {
   	    			// do nothing if cancelled
   	    		}
   	    	})
   	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
   	    		public void onClick(DialogInterface dialog, int which) {
   	    			// perform the delete here
   	    			Cursor cursor = (Cursor) mAdapter.getItem(mCurrentSelection);
   	    			long calendarId = cursor.getLong(cursor.getColumnIndex("_id"));
   	    			Uri uri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarId);
   	    			getContentResolver().delete(uri, null, null);
   	    	    	refreshList();
   	    	    	// Runs after refreshList, so later menus start from the first row.
   	    	    	mCurrentSelection = 0;
   	    		}
   	    	})
   	    	.show();   		
    }

    /**
     * Opens a dialog pre-filled with the selected calendar's name. On OK, a non-empty name is
     * written to that calendar; an empty one leaves it unchanged.
     */
    private void editCalendarName() {
    	if (Config.V) {
			Log.v(TAG, ".editCalendarName");
		}

		// Nothing happens when the list shows no rows.
		if (mListView.getChildCount() > 0)
		{
    		// Get the selected child's name
    		Cursor cursor = (Cursor)mAdapter.getItem(mCurrentSelection);
	    	// The id is captured before the dialog opens, so the update targets this calendar even
	    	// if the adapter's cursor changes meanwhile.
	    	final long calendarId = cursor.getLong(cursor.getColumnIndex("_id"));
    		
    		// Edit the name
        	FrameLayout fl = new FrameLayout(this);
        	final EditText input = new EditText(this);
        	input.setGravity(Gravity.LEFT);
        	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
     	  	fl.addView(input, new FrameLayout.LayoutParams(
     	  			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
     	  	input.setText(cursor.getString(cursor.getColumnIndex("displayName")));
        	new AlertDialog.Builder(this)
       	    	.setView(fl)
       	    	.setTitle(R.string.edit_name)
       	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
       	    		public void onClick(DialogInterface d, int which) {

       	    		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
       	    		    imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
       	    		    d.dismiss();
       	    		    
       	    		    // Any exception from the update or the refresh is caught and dropped once
       	    		    // the dialog is closed.
       	    		    try
       	    		    {
	           	    		String calendarName = input.getText().toString();
	           	    		if (calendarName.length() > 0) {
	           	    			ContentValues values = new ContentValues();
		      	    			values.put("displayName", calendarName);
		      	    			Uri uri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarId);
		      	    			getContentResolver().update(uri, values, null, null);
	           	    		}
	        	    		refreshList();
       	    		    }
       	    		    catch(Exception e) {};
        	    	}
        	     })
        	     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface d, int which) {

        	    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	    		imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
        	    		d.dismiss();
        	    	}
        	     })
        	     .create()
        	     .show();
		}
		else {
			if (Config.V) {
				Log.v(TAG, ".list is empty");
				}
		}   		
    }
    
    /**
     * Starts the colour list with the selected calendar's current colour in the "color" extra.
     */
    private void editCalendarColor() {
		if (Config.V) {
			Log.v(TAG, ".editCalendarColor");
			}

		Cursor cursor = (Cursor)mAdapter.getItem(mCurrentSelection);
    	int currentColor = cursor.getInt(cursor.getColumnIndex("color"));

		// The picked colour comes back through onActivityResult.
		startActivityForResult(new Intent(this, ColorListActivity.class).putExtra("color", currentColor), PICK_COLOR_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (Config.V) {
			Log.v(TAG, ".onActivityResult resultCode=" + resultCode);
	  	}
    	
      	// Results for any other request code are ignored.
      	if (requestCode == PICK_COLOR_REQUEST) {
      		// A list recreated while the picker was open has no cursor until onResume.
      		if (mAdapter.getCursor() == null) {
      			refreshList();
      		}
    	   	if (resultCode == RESULT_OK) {

    			// A missing extra yields 0, and that value is stored as the colour.
    			int newColor = data.getIntExtra("color", 0x00000000);
    			if (Config.D) {
    				Log.d(TAG, ".onActivityResult new color=" + newColor);
    				}

        		// onActivityResult runs before onResume, so the adapter holds the pre-picker cursor,
        		// or the one loaded above, and mCurrentSelection points at the same calendar.
        		Cursor cursor = (Cursor)mAdapter.getItem(mCurrentSelection);
    	    	final long calendarId = cursor.getLong(cursor.getColumnIndex("_id"));
    	    	Uri uri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarId);

    	    	ContentValues values = new ContentValues();
    			
    			values.put("color", newColor);
    			getContentResolver().update(uri, values, null, null);

    			refreshList();
    		}
    	   	else if (resultCode == RESULT_FIRST_USER)
    		{
    			// User wants to add custom color - launch the color wheel activity
    			// We need to pass the current calendar color to start with
    	    	Cursor cursor = (Cursor)mAdapter.getItem(mCurrentSelection);
    	    	int currentColor = cursor.getInt(cursor.getColumnIndex("color"));
        		Intent intent = new Intent(this, ColorWheelActivity.class).putExtra("color", currentColor);
        		startActivityForResult(intent, PICK_COLOR_REQUEST);
    		}
    	}
    }
 
}
