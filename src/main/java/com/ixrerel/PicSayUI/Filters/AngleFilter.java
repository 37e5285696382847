/*
 * Abstract slider tool for filters with an angle setting. onAttach builds one titled row: a slider
 * from 0 to 360 in steps of 1, linked to a signed value label with a degree sign. onEnabledChanged
 * copies the filter's current angle into that slider, and getOptionNames exposes the single
 * "angle" key. The preview effect is the engine's color filter.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.PicSay.Filters.ToneFilter;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.MenuPanel;

public abstract class AngleFilter extends ApplyFilter {

    public Slider angleControl;

    final String [] angleKeys = new String[] { "angle" };

    @Override public Object createProxyEffect (
            BitmapSprite engine, TimImageProxy proxy)
    {
        return createColorFilter(engine);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The trailing space separates the title from whatever the row shows after it; row 0 holds
        // both the label and the slider.
        createLabel(this.getLocalizedString(this.getTitleResId()) + " ", 0);

        angleControl = createSliderAt (0);
        angleControl.setMaximumValue(360);
        angleControl.setIncrement(1);
        MenuPanel valueLabel = configureRow
                (new SignedValueLabel(context, false, true,
                '\u00B0'), 0);
        angleControl.setValueLink(valueLabel);
    }

    @Override public void onEnabledChanged (boolean enabled) {
        // The cast requires every concrete subclass to supply a ToneFilter, and syncing here keeps
        // the slider in step with the filter's stored angle.
        ToneFilter filter = (ToneFilter) getFilter();
        angleControl.setValue(filter.angle);
    }

    @Override public String[] getOptionNames () {
        return angleKeys;
    }
}
