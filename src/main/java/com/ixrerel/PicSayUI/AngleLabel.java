/*
 * Shows the inherited value as a signed angle with one decimal place and a degree sign. The text
 * is built in a reused buffer and rebuilt only when the value differs from the one last formatted.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;

import app.core.Numbers;

import com.ixrerel.widget.ValueLabel;

import java.util.Formatter;
import java.util.Locale;

public class AngleLabel extends ValueLabel
{
    final StringBuilder buffer = new StringBuilder(5);
    final Formatter formatter;

    /**
     * Starts as NaN, which compares unequal to every float, so the first getText call always
     * formats.
     */
    float lastValue = Float.NaN;

    public AngleLabel(Context context)
    {
        super(context);
        formatter = new Formatter(buffer, Locale.getDefault());
    }

    @Override
    public String getText()
    {
        StringBuilder buffer = this.buffer;
        float value = this.value;

        if (lastValue != value)
        {
            lastValue = value;
            buffer.setLength(0);

            // A zero angle leaves the buffer empty, so zero shows as blank text until the value
            // changes.
            if (value == 0)
                return buffer.toString();

            // The formatter writes into buffer, which is why it was cleared first; for example,
            // 12.5 gives "+12.5", and then "+12.5°".
            formatter.format("%+3.1f", value);
        	
            Numbers.localizeDecimal(buffer);
            buffer.append('°');
        }
        return buffer.toString();
    }
}
