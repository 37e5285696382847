/*
 * Button whose reset icon is drawn from path resources; a click selects and dispatches the default
 * id of its Controller, so tool must be set before the first click.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;

import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.TintedBitmapDrawable;
import com.ixrerel.picsayfree.R;

public class ResetButton extends LabeledButton implements View.OnClickListener
{
	public Controller tool;
	
	public ResetButton(Context context, boolean left, float scale)
	{
		super(context, left, createResetDrawable(context), null, scale, scale);
		this.setOnClickListener(this);
	}
	
	/**
	 * Three states: disabled uses a translucent grey tinted frame, selected uses the up overlay
	 * and flap, and the wildcard catches the rest. StateListDrawable takes the first match, so the
	 * wildcard must be added last.
	 */
	private static StateListDrawable createResetDrawable(Context context)
	{
		Resources resources= context.getResources();
		StateListDrawable reset= new StateListDrawable();
		Canvas canvas;
		int gravity;
		// This shared shadow paint is recoloured here and is left dark grey afterwards.
		Paint paint= Graphics.shadowPaint;
		boolean landscape= false;
		
		if (!landscape)
		{
			// landscape is fixed false, so gravity is always CENTER.
			gravity= Gravity.CENTER;
		}
		else
		{
			gravity= Gravity.LEFT;
			gravity|= Gravity.CENTER_VERTICAL;
		}
		
		TintedBitmapDrawable drawable= new TintedBitmapDrawable(context.getResources(), R.raw.reset_frame, 32, 32, 0x80DDDDDD);
		drawable.setGravity(gravity);
		
		reset.addState(new int[]{-android.R.attr.state_enabled}, drawable);
		
		{
			float s= Scale.scale;
			// The bitmap is 32 units scaled to pixels, for example 48 by 48 at scale 1.5. The
			// canvas scale lets the paths be drawn in 32-unit coordinates.
			Bitmap b= BitmapAllocator.createBitmap(Math.round(32*s), Math.round(32*s), true, Bitmap.Config.ARGB_8888);
			if (b != null)
			{
				b.eraseColor(0x00000000);
				
				canvas= new Canvas(b);
				canvas.scale(s, s);
				// Paths are painted light grey, white, then dark grey, each over the previous one.
				paint.setColor(0xFFBBBBBB);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_up_overlay), paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_frame), paint);
				paint.setColor(0xFF666666);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_up_flap), paint);
			}
		drawable= new TintedBitmapDrawable(b, 0xFFDDDDDD);
		drawable.setGravity(gravity);
		reset.addState(new int[]{android.R.attr.state_selected}, drawable);
		}
		
		{
			float s= Scale.scale;
			Bitmap b= BitmapAllocator.createBitmap(Math.round(32*s), Math.round(32*s), true, Bitmap.Config.ARGB_8888);
			if (b != null)
			{
				b.eraseColor(0x00000000);
				
				canvas= new Canvas(b);
				canvas.scale(s, s);
				paint.setColor(0xFFBBBBBB);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_overlay), paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_frame), paint);
				paint.setColor(0xFF666666);
				canvas.drawPath(Graphics.loadPath(resources, R.raw.reset_flap), paint);
			}
			drawable= new TintedBitmapDrawable(b, 0xFFDDDDDD);
			drawable.setGravity(gravity);
			reset.addState(StateSet.WILD_CARD, drawable);
		}
		
		return reset;
	}
	
	@Override
	public void onClick(View v)
	{
		// The same default id is selected and then dispatched as an action together with the
		// clicked view.
		int reset= tool.getDefaultId();
		
		tool.onSelect(reset);
		
		tool.dispatchAction(reset, v);
	}
}
