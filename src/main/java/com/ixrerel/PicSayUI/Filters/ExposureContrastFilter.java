/*
 * Filter tool that edits an ExposureFilter with two sliders: exposure from -2 to 2 in row 0 and
 * contrast from -0.5 to 0.5 in row 1. onAttach builds each slider with its label and a linked
 * value readout. onSelectionChanged stores a mode that picks the icon and title between contrast
 * and exposure, and the same mode is returned as the default value. onEnabledChanged copies the
 * filter's current exposure and contrast back into the sliders.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.PicSay.Filters.ExposureFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSayUI.SignedDecimalSlider;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.MenuPanel;

public class ExposureContrastFilter extends FilterToolBase {
   Slider exposureSlider;
   Slider contrastSlider;
   /**
    * Returned by getOptionNames. The order matches the slider rows: index 0 is exposure and index
    * 1 is contrast.
    */
   final String[] parameterNames = {"exposure", "contrast"};
   /**
    * Stays -1 until onSelectionChanged. 1 selects the contrast effect and title; any other value
    * selects exposure.
    */
   int mode = -1;

   @Override
   public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {
      // With the mode still -1 before any selection, this falls to the exposure icon.
      return createIconDrawable(mode == 1 ? R.raw.contrast : R.raw.exposure);
   }

   @Override
   public void onSelectionChanged(int mode) {
      this.mode = mode;
   }

   @Override
   public void onAttach(Context context) {
      createLabel(getLocalizedString(R.string.filter_exposure) + " ", 0);
      exposureSlider = createSliderAt(0);
      exposureSlider.setMaximumValue(2.0F);
      exposureSlider.setMinimumValue(-2.0F);
      // configureRow wraps the readout for row 0, and the slider is linked to it so the readout
      // follows the slider's value.
      MenuPanel exposureLink = configureRow(new SignedDecimalSlider(context), 0);
      exposureSlider.setValueLink(exposureLink);
      createLabel(getLocalizedString(R.string.filter_contrast) + " ", 1);
      contrastSlider = createSliderAt(1);
      contrastSlider.setMaximumValue(0.5F);
      contrastSlider.setMinimumValue(-0.5F);
      // Row 1 uses a SignedValueLabel readout instead of the SignedDecimalSlider used for
      // exposure, and is linked in the same way.
      MenuPanel contrastLink = configureRow(new SignedValueLabel(context, true, false, 100.0F), 1);
      contrastSlider.setValueLink(contrastLink);
   }

   @Override
   public void onEnabledChanged(boolean enabled) {
      // This assumes getFilter returns the ExposureFilter made by createFilter, and that onAttach
      // has already created both sliders; otherwise the cast or the setValue calls fail.
      ExposureFilter filter = (ExposureFilter) getFilter();
      exposureSlider.setValue(filter.exposure);
      contrastSlider.setValue(filter.contrast);
   }

   @Override
   public String[] getOptionNames() {
      return parameterNames;
   }

   @Override
   public int getTitleResId() {
      return mode == 1 ? R.string.filter_contrast : R.string.filter_exposure;
   }

   @Override
   public FilterBase createFilter() {
      return new ExposureFilter();
   }

   /**
    * The mode is returned unchanged, so this is -1 until a selection arrives.
    */
   @Override
   public int getDefaultValue() {
      return mode;
   }
}
