/*
 * Builds its row as a vertical layout with the standard preference view on top and a seek bar
 * below it. onBindView finds the bar as the layout's second child, loads the stored int into it
 * and listens again. Moves made by the user and accepted by the change listener are written back.
 * onSetInitialValue either restores the stored int or stores the XML default that
 * onGetDefaultValue reads.
 */
package de.zennorel.apps.factory.smsreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference that persists an int, picked with a seek bar from 0 to android:max.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read by namespace from the XML attributes, with 100 when android:max is absent.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Index 1 depends on onCreateView adding the standard view first and the bar second.
        SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        // With the listener detached, setting the stored value cannot reach onProgressChanged.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(getPersistedInt(value));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // value is still 0 on the first call, so restoring with no stored int yields 0; otherwise
        // the XML default is unboxed and persisted at once.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A change listener that returns false vetoes the value: it is not stored, though the bar
        // keeps showing the new position.
        if (fromUser && callChangeListener(progress)) {
            value = progress;
            persistInt(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
