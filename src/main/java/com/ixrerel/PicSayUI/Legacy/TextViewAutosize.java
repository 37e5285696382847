/*
 * A TextView that, after each layout, shrinks its text size in proportion so the current text fits
 * the available width. It never enlarges the text again.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewAutosize extends TextView {
    public TextViewAutosize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewAutosize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int textWidth = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (textWidth > 0) {
            CharSequence text = getText();
            if (text != null) {
                float desiredWidth = getPaint().measureText(text.toString());
                // Example: with 200 px available, a measured width of 250 and a size of 20, the
                // new size is floor(200 / 250 * 20) = 16.
                if (desiredWidth > textWidth) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (float)Math.floor(textWidth / desiredWidth * getTextSize()));
                }
            }
        }
    }
}
