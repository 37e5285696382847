package com.ixrerel.PicSayUI;

import android.content.Context;

import com.ixrerel.widget.ValueLabel;

public class SignedValueLabel extends ValueLabel
{
    final char suffix;
    
    final boolean showSign;
    final boolean showZero;
    
    final StringBuilder buffer = new StringBuilder(4);
    float lastValue = Float.NaN;
    final float scale; 
    
    public SignedValueLabel(Context context, boolean showSign, boolean showZero)
    {
        this(context, showSign, showZero, '\u0000');
    }

    public SignedValueLabel(Context context, boolean showSign, boolean showZero, char suffix)
    {
        this(context, showSign, showZero, suffix, (suffix == '%') ? 100 : 1);
    }
    
    public SignedValueLabel(Context context, boolean showSign, boolean showZero, char suffix, float scale)
    {
        super(context);
        this.showSign = showSign;
        this.showZero = showZero;
        this.suffix = suffix;
        this.scale = scale;
    }

    public SignedValueLabel(Context context, boolean showSign, boolean showZero, float scale)
    {
        this(context, showSign, showZero, '\u0000', scale);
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
            if (showZero == false && value == 0)
                return buffer.toString();
            
            if (showSign && value > 0)
                buffer.append('+');                      
            
            buffer.append((int) Math.round(value * scale));
            if (suffix != '\u0000')
                buffer.append(suffix);
        }
        return buffer.toString();
    }
}
