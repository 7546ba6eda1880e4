/*
 * Shows the preset palette plus a final custom row, and returns the user's pick to the caller
 * through setResult. The row count is the palette length plus one. The same index test in getView
 * and in onListItemClick separates colour rows from the custom row.
 */
package com.lorririo.fliqcalendar;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.provider.Calendar;

/**
 * Lists the preset calendar colours and a last row, "custom". A colour finishes with RESULT_OK
 * and the colour in extra "color"; "custom" finishes with RESULT_FIRST_USER.
 */
public class ColorListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_list);

        String[] colorNames = getResources().getStringArray(R.array.color_names);
        String[] rows = new String[Calendar.COLORS.length + 1];
        // Copies only as many names as there are colours. color_names needs at least that many
        // entries, or arraycopy throws. With 8 colours, rows has 9 entries and index 8 is the
        // custom row.
        System.arraycopy(colorNames, 0, rows, 0, Calendar.COLORS.length);
        rows[Calendar.COLORS.length] = getString(R.string.custom);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.color_list_item, R.id.color_name,
                rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View chip = view.findViewById(R.id.color_chip);
                if (position < Calendar.COLORS.length) {
                    chip.setBackgroundColor(Calendar.COLORS[position]);
                    chip.setVisibility(View.VISIBLE);
                } else {
                    // Rows are recycled, so visibility is set in both branches. Otherwise a reused
                    // colour row would still show its chip on the custom row.
                    chip.setVisibility(View.INVISIBLE);
                }
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The same bound as in getView: every index below COLORS.length returns that colour, and
        // the one index past it means custom.
        if (position < Calendar.COLORS.length) {
            setResult(RESULT_OK, new Intent().putExtra("color", Calendar.COLORS[position]));
        } else {
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }
}
