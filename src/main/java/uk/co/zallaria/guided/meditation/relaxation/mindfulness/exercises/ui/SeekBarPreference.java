/*
 * A preference whose widget is a seek bar from 0 to 100. The stored int is restored or defaulted
 * when the preference is set up, shown when the view is bound, and saved on every progress change.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

/**
 * An int preference from 0 to 100, set with a seek bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, giving 0 when it cannot be read as one.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With a persisted value it reads that value, falling back to the current field (0 at
        // first). Otherwise it takes the XML default and writes it at once, so the key exists from
        // then on.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.preferenceSeekBar);
        seekBar.setMax(100);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saves on each step of a drag, not only when tracking stops.
        value = progress;
        persistInt(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
