/*
 * Holds a brush effect and a strength, which defaults to 1, and serves as the owner of layers that
 * filters draw into. Copies come out as BrushSnapshot objects carrying the same effect after
 * retain.
 */
package com.ixrerel.PicSayUI.Filters;

import app.core.ReflectBase;

public class FilterSettings extends ReflectBase
{
	protected       BrushSettings effect;
	protected float         strength;
	
	public FilterSettings() {
		strength = 1;
	}

	public FilterSettings self() {
		return this;
	}
	
	protected void copyFrom(FilterSettings settings) {
		BrushSettings newEffect = settings.getEffect();
		// A null effect stays null; otherwise the effect is retained for the copy.
		this.effect = (newEffect != null) ? newEffect.retain() : null;
		strength = settings.strength;
	}

	public BrushSettings getEffect() {
		return effect;
	}

	public float getStrength() {
		return strength;
	}

	public FilterSettings copy()
	{
		BrushSnapshot newSettings = new BrushSnapshot();
		newSettings.copyFrom(this);
		
		return newSettings;
	}
	
	@Override
	public ReflectBase clone()
	{
		// Cloning goes through copy, so clones are BrushSnapshot objects too.
		return this.copy();
	}
	
}
