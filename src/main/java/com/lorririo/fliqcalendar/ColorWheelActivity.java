/*
 * Edits a colour with three seek bars for hue, saturation and value, previews it on a chip, and
 * returns it when saved. onCreate splits the incoming colour into HSV to position the bars. Every
 * later bar change rebuilds the colour from the bars' progress through getPickedColor.
 */
package com.lorririo.fliqcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Sets a colour by its hue, saturation and value, starting from the colour in extra "color".
 * Accepting finishes with RESULT_OK and the colour in extra "color".
 */
public class ColorWheelActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mHue;
    private SeekBar mSaturation;
    private SeekBar mValue;
    private View mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_wheel);
        mHue = findViewById(R.id.colorcircle);
        mSaturation = findViewById(R.id.saturation);
        mValue = findViewById(R.id.value);
        mPreview = findViewById(R.id.color_chip);

        float[] hsv = new float[3];
        // Without the extra, editing starts from white, which is hue 0, saturation 0 and value 1.
        Color.colorToHSV(getIntent().getIntExtra("color", Color.WHITE), hsv);
        mHue.setProgress(Math.round(hsv[0]));
        // Saturation and value run from 0 to 1 in HSV but are stored on the bars as whole
        // percents. A colour therefore comes back only to within that rounding.
        mSaturation.setProgress(Math.round(hsv[1] * 100));
        mValue.setProgress(Math.round(hsv[2] * 100));
        // The listeners are attached after the bars are positioned, so positioning them doesn't
        // trigger onProgressChanged. That is why the preview is set once by hand below.
        mHue.setOnSeekBarChangeListener(this);
        mSaturation.setOnSeekBarChangeListener(this);
        mValue.setOnSeekBarChangeListener(this);
        mPreview.setBackgroundColor(getPickedColor());

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("color", getPickedColor()));
                finish();
            }
        });
    }

    /**
     * @return the colour the controls set
     */
    int getPickedColor() {
        // Turns the bars back into HSV. For example, bars at 210, 50 and 80 give hue 210,
        // saturation 0.5 and value 0.8.
        return Color.HSVToColor(new float[] {
            mHue.getProgress(), mSaturation.getProgress() / 100f, mValue.getProgress() / 100f
        });
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mPreview.setBackgroundColor(getPickedColor());
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
