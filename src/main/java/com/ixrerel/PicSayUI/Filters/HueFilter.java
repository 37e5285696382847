/*
 * Hue filter tool built on AmountFilter. It creates a HueFilter2, and prepareFilter sets its
 * amount to 90 after the base preparation. It swaps in a slider from −180 to 180 in steps of 1 and
 * a signed value label with a degree sign. The preview effect is the engine's color filter.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.HueFilter2;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;

public class HueFilter extends AmountFilter {

    @Override public Object createProxyEffect (BitmapSprite engine, TimImageProxy proxy) {
        return createColorFilter(engine);
    }

    @Override public void prepareFilter (FilterBase filter, BitmapSprite engine) {
        // The base class prepares the filter first; the amount is assigned afterward, so 90
        // replaces whatever the base set.
        super.prepareFilter(filter, engine);
        HueFilter2 hueFilter = (HueFilter2) filter;
        hueFilter.amount = 90;
    }

    @Override public int getTitleResId () {
        return R.string.filter_hue;
    }

    @Override ValueLabel createValueLink (Context context) {
        return new SignedValueLabel(context, true, false,
                '\u00B0');
    }

    @Override Slider createSlider () {
        Slider slider = super.createSlider();
        slider.setMinimumValue (-180);
        slider.setMaximumValue (180);
        slider.setIncrement(1);
        return slider;
    }

    @Override public FilterBase createFilter () {
        return new HueFilter2();
    }
}
