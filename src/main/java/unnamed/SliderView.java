/*
 * Draws a ColorPickerView slider: a label and value text above a bordered track. onSizeChanged
 * lays out the track and derives the pixel-to-value mapping held in SliderView2's scale, offset
 * and position fields. onDraw paints the text, the border, the base slider and an optional
 * outline, in that order.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.ixrerel.picsayfree.R;

public class SliderView extends SliderView2
{
    /**
     * Shared by getSuggestedMinimumHeight and onSizeChanged so the measured and laid-out heights
     * agree.
     */
    int trackHeight = 16;
    /**
     * Track rectangle, filled by onSizeChanged and reused by onDraw.
     */
    Rect bounds = new Rect();
    Drawable borderDrawable;
    Paint outlinePaint;
    
    Paint textPaint;
    
    String valueText;
    String label;
    
    final ColorPickerView owner;
    
    public SliderView(final ColorPickerView owner, final Context context)
    {   
        super(context);
        
        this.owner = owner;
        
        final Resources res = this.getResources();
        
        this.borderDrawable = res.getDrawable(R.drawable.border_slider);
        
        this.normalBitmap = BitmapFactory.decodeResource(res, R.drawable.pointer_normal);
        this.focusedBitmap = BitmapFactory.decodeResource(res, R.drawable.pointer_selected);
        this.pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.pointer_selected);
        
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff000000);
        paint.setTextSize(16);
        this.textPaint = paint;
    }
    
    @Override
    protected int getSuggestedMinimumHeight()
    {
        // Text line (top padding, font spacing rounded up, plus a 3 px gap), then the track, then
        // the pointer bitmap and bottom padding; the 1 + 2 must match onSizeChanged.
        return this.trackHeight + 
                (this.getPaddingTop() + (int) FloatMath.ceil(this.textPaint.getFontSpacing()) + 1 + 2) +
                this.normalBitmap.getHeight() + 
                this.getPaddingBottom();
    }
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        final Rect bounds = this.bounds;
        final Paint p = this.textPaint;
        
        // ascent is negative, so subtracting it puts the top of the text at the top padding.
        final float val = this.getPaddingTop() - p.ascent();
        
        final String label = this.label;
        if (label != null)
        {
            p.setTextAlign(Paint.Align.LEFT);
            
            final float x = this.getPaddingLeft() + 1;
            canvas.drawText(label, x, val, p);
        }
        
        p.setTextAlign(Paint.Align.RIGHT);
        // Aligned to the border's right edge, which onSizeChanged must already have set; before
        // that the bounds are empty.
        canvas.drawText(this.valueText, this.borderDrawable.getBounds().right - 1, val, p);
        
    	this.borderDrawable.draw(canvas);
    	
    	// Drawn after the border and before the outline, so the outline stays on top.
    	super.onDraw(canvas);
    	
    	final Paint outlinePaint = this.outlinePaint;
    	if (outlinePaint != null)
    	{
    		canvas.drawRect(bounds, outlinePaint);
    	}
    }
    
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    
        final Rect bounds = this.bounds;
        
        // the track sits below the text line
        bounds.bottom = this.trackHeight;
        // With top padding 4 and font spacing 18.3, top = 4 + 19 + 3 = 26 and bottom = 26 + 16 =
        // 42.
        bounds.top = this.getPaddingTop() + 
                (int) FloatMath.ceil(this.textPaint.getFontSpacing()) + 1 + 2;
        bounds.bottom += bounds.top;
        bounds.left = this.getPaddingLeft();
        bounds.right = w - this.getPaddingRight();
        
        // The border reaches 2 px above and below the track, and the 2 px horizontal inset then
        // keeps the track inside it.
        this.borderDrawable.setBounds(bounds.left, bounds.top - 2, bounds.right, 
                bounds.bottom + 2);
        
        bounds.left += 2;
        bounds.right -= 2;
        
        this.leftEdge = 0;
        this.rightEdge = w;
        
        this.trackStart = bounds.left;
        this.trackEnd = bounds.right;
        
        // Value per pixel: min 0 and max 100 over a track from 12 to 212 give 0.5.
        this.scale = (this.maxValue - this.minValue) / (float)(this.trackEnd - this.trackStart);
        
        // Makes value = offset + x * scale; in that example offset = −6, and value 50 maps to
        // position (50 + 6) / 0.5 = 112, which is 100 px into the track.
        this.offset = this.minValue + -this.trackStart * this.scale;
        this.position = (this.value - this.offset) / this.scale;
        
        // Shifts the pointer left by half its width so it centres on position; offsetY puts it
        // just below the track.
        this.offsetX = -FloatMath.floor(this.normalBitmap.getWidth() * 0.5f);
        this.offsetY = bounds.bottom;
    }
}
