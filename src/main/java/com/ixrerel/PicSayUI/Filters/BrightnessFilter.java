/*
 * Specialises the amount panel for brightness. It uses an icon from a raw resource as its preview,
 * a signed label, a slider limited to -100 to 100 in steps of 1, and the picture-side brightness
 * filter as its model.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;

public class BrightnessFilter extends AmountFilter  {

	@Override
	public Object createProxyEffect( BitmapSprite sprite, TimImageProxy baseImage)
	{
		return super.createIconDrawable(R.raw.brightness);
	}
	
	@Override
	public int getTitleResId() {
		return R.string.filter_brightness;
   }
	
	
	@Override
	ValueLabel createValueLink(Context context) {
		// Unlike the base panel's percent label, this one is built with a numeric scale of 1 and
		// its first flag set.
		return new SignedValueLabel(context,true,false,(float)1);
	}
	
	@Override
	Slider createSlider() {
		Slider slider = super.createSlider();
		slider.setMinimumValue( -100);
		slider.setMaximumValue( 100);
		slider.setIncrement( 1);
		return slider;
	}


@Override
  public FilterBase createFilter() {
 return new com.ixrerel.PicSay.Filters.BrightnessFilter();
}
  

}
