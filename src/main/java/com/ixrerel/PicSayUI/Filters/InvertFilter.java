/*
 * Apply-style tool that inverts colors: it creates an InvertEffect, previews through the engine's
 * color filter and uses the invert title string.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.InvertEffect;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class InvertFilter extends ApplyFilter {

    @Override public Object createProxyEffect (BitmapSprite engine, TimImageProxy proxy) {
        return createColorFilter(engine);
    }

    @Override public int getTitleResId () {
        return R.string.filter_invert;
    }

    @Override public FilterBase createFilter () {
        return new InvertEffect();
    }
}
