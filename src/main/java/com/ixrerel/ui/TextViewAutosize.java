package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size so the text fits the laid-out width.
 */
public class TextViewAutosize extends TextView
{
	public TextViewAutosize(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TextViewAutosize(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Width available for the text.
		int widthEffective = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// A zero or negative width leaves the size unchanged.
		if (widthEffective > 0)
		{
			final CharSequence text = getText();
			if (null != text)
			{
				final Paint paint = getPaint();
				
				// What is the width of the requested text?
				final float widthAvail = widthEffective;
				final float widthText = paint.measureText(text.toString());
				if (widthText > widthAvail)
				{
					// Unit 0 is pixels. Example: 100 px available and text 125 px wide at size 20
					// give floor(16) = 16. The size only ever shrinks here.
					setTextSize(0, FloatMath.floor(widthAvail / widthText * getTextSize()));
				}
			}
		}
	}
}
