/*
 * Builds a one-slider filter panel. onAttach creates the title label and a slider bound to a value
 * label, and onEnabledChanged loads the slider from the attached filter's amount. onHide turns a
 * nonzero amount into a float action keyed "amount" and applies it to the host content. Subclasses
 * change the slider range and the label through the two package-private factory hooks.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;

import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;

public class AmountFilter extends FilterToolBase {
	public Slider amountSlider;
	/**
	 * The single option key also names the action that onHide sends.
	 */
	final String[] keys = new String[] {"amount"};
	
	@Override
	public void onAttach( Context context) {
		createLabel(getTitle(),0);
	
		amountSlider = createSlider();
	
		ValueLabel link = configureRow(createValueLink( context), 0);
		amountSlider.setValueLink(
			(link)
	         );
	}

	@Override
	public void onEnabledChanged(boolean yes) {
		com.ixrerel.PicSay.Filters.AmountFilter settings = (com.ixrerel.PicSay.Filters.AmountFilter)this.getFilter();
		amountSlider.setValue(settings.amount);
	}
	
	@Override
	public String[] getOptionNames() {
		return keys;
	}

	@Override
	public String getTitle() {
	        return super.getTitle() + " ";
	}
	
	ValueLabel createValueLink(Context context) {
		return new SignedValueLabel(context,false,false,'%');
	}
	
	public float getAmount() {
		return 0;
	}
	
	@Override
	public void onHide() {
		float amount	= getAmount();
		// A zero amount sends nothing, so the content is left untouched.
		if (amount != 0) {
			SCKeyFloatAction action = SCKeyFloatAction.create(keys[0]);
			action.setValue( amount);
			this.getHost().getContent().applyAndRestart(action);
		}
	}
	
	Slider createSlider() {
		return createSliderAt(0);
	}
}
