/*
 * Colorizes images around HueFilter. colorizeTiles replaces each pixel with a palette entry chosen
 * by its lightness, keeping alpha; onActivated runs it in place on a free ImageSession layer slot,
 * and applyFilter runs it from the filter bitmap into the scratch bitmap. applyToMatrix turns a
 * hue angle into a rotation and scale of a ColorMatrix, measured against base values that
 * onVisibilityChanged captures from preMatrix. The dirty flag is raised by level changes, history
 * loads and pushes, and cleared by resetValue; it decides what drawFilter shows and whether
 * getLabel shows a value.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.util.FloatMath;

import com.ixrerel.picsayfree.R;

public class ColorizeFilter extends HueFilter
{
    /**
     * Angle, squared length and offset read from preMatrix in onVisibilityChanged; applyToMatrix
     * measures the current hue relative to them.
     */
    float baseScale;
    double baseAngle;
    float baseOffset;
    
    /**
     * ImageSession slot holding the colorized layer, or -1 when none is held; set by onActivated
     * and released by restart.
     */
    int cacheIndex = -1;
    /**
     * Lightness-indexed colours with a zero alpha byte; colorizeTiles ORs each pixel's own alpha
     * in.
     */
    final int[] palette = new int[256];
    
    /**
     * Read by isChanged, drawFilter and getLabel.
     */
    boolean dirty;
    
    public ColorizeFilter()
    {
        super(1668246642, 0);
        
        flags &= ~0x20;
        
        dirty = true;
        
        for (int i = 0; i < 128; i++)
        {
            // In the lower half, red rises three times as fast as green and blue: i = 100 gives
            // red 150 and green and blue 50.
            final int r = ((i << 1) + i) >> 1;
            final int g = i >> 1;
            palette[i] = (r << 16) | (g << 8) | g;
            // The upper half climbs on toward white: i = 0 gives 192, 65, 65, and i = 127 gives
            // red 63 + 192 = 255 with green and blue 190 + 65 = 255.
            palette[i + 128] = ((g + 192) << 16) | ((r + 65) << 8) | (r + 65);
        }
    }
    
    @Override
    public void applyFilter()
    {
        final Canvas canvas = this.beginDraw(true, false, true);
        
        final Bitmap bitmap = this.bitmap;
        final Bitmap scratch = this.scratchBitmap;
        
        // One bitmap is both the colour and alpha source, so alpha comes from the colour buffer
        // itself. The clip is the scratch bitmap's full size, so the filter bitmap must be at
        // least that large or getPixels throws.
        colorizeTiles(bitmap, bitmap, scratch,
                new Rect(0, 0, scratch.getWidth(), scratch.getHeight()),
                palette);
        
        canvas.drawBitmap(scratch, 0, 0, bitmapPaint);
        this.releaseBitmaps();
    }
    
    @Override
    protected void resetValue()
    {
        this.dirty = false;
    }
    
    @Override
    public int getLevelCount()
    {
        return R.string.filter_colorize;
    }
    
    @Override
    public void loadSettings(final SharedPreferences p)
    {
        this.value = p.getFloat("filter_colr_value", 0.0f);
    }
    
    void colorizeTiles(final Bitmap bitmap, final Bitmap srcBitmap,
            final Bitmap destBitmap,
            final Rect clipRect, final int[] palette)
    {
        final int w = clipRect.width();
        final int h = clipRect.height();
    
        // Only 1024 pixels are held at a time. Edge tiles are smaller and use their own width as
        // stride: a width of 70 gives tiles of 32, 32 and 6 columns.
        final int TILESIZE = 32;
        int[] pixels = new int[TILESIZE * TILESIZE];
        int[] alpha;
        
        // alpha is read from a separate buffer when the alpha source differs
        final boolean sameBuffer = bitmap != srcBitmap;
    
        if (sameBuffer)
        {
            alpha = new int[pixels.length];
        }
        else
        {
            alpha = pixels;
        }
    
        for (int y = 0; y < h;)
        {
            int y1 = y + TILESIZE;
            if (y1 > h)
            {
                y1 = h;
            }
        
            final int th = y1 - y;
    
            for (int x = 0; x < w;)
            {
                int x1 = x + TILESIZE;
                if (x1 > w)
                {
                    x1 = w;
                }
    
                final int tw = x1 - x;
                
                final int ox = clipRect.left + x;
                final int oy = clipRect.top + y;
            
                if (sameBuffer)
                {
                    // Read at the same offset and stride as the colour tile, so alpha[i] lines up
                    // with pixels[i].
                    bitmap.getPixels(alpha, 0, tw, ox, oy, tw, th);
                }
            
                srcBitmap.getPixels(pixels, 0, tw, ox, oy, tw, th);
            
                final int count = tw * th;
            
                for (int i = 0; i < count; i++)
                {
                    final int c = pixels[i];
    
                    final int r = (c >> 16) & 255;
                    final int g = (c >> 8) & 255;
                    final int b = c & 255;
    
                    // determine lightness as (minimum + maximum) / 2
                    int _min;
                    int _max;
    
                    if (g > r)
                    {
                        _min = r;
                        _max = g;
                    }
                    else
                    {
                        _min = g;
                        _max = r;
                    }
                    if (b > _max)
                    {
                        _max = b;
                    }
                    else if (b < _min)
                    {
                        _min = b;
                    }
    
                    // (min + max) >> 1 lies in 0–255, one palette entry each: 200, 100, 50 gives
                    // (50 + 200) >> 1 = 125, which maps to red 187 and green and blue 62.
                    pixels[i] = palette[(_min + _max) >> 1] | (alpha[i] & 0xff000000);
                }
            
                // Written only after the whole tile is read, which lets onActivated pass one
                // bitmap for source and destination.
                destBitmap.setPixels(pixels, 0, tw, ox, oy, tw, th);
            
                x += TILESIZE;
            }
            y += TILESIZE;
        }
    }
    
    @Override
    public void drawFilter(final Canvas canvas)
    {
        canvas.save();
        canvas.concat(this.matrix);
    
        // The dirty path indexes ImageSession with cacheIndex, so onActivated must have set it;
        // otherwise the filter's own bitmap is drawn with paint.
        if (this.dirty)
        {
            canvas.scale(this.offsetX, this.offsetY);
        
            canvas.drawBitmap(ImageSession.layerBitmaps[this.cacheIndex],
                    ImageSession.layerRects[this.cacheIndex], this.srcRect, this.bitmapPaint);
        }
        else
        {
            canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
        }
        canvas.restore();
    }
    
    @Override
    protected void applyToMatrix(final ColorMatrix target, final float value)
    {
        // map the hue angle (degrees) onto the RGB colour wheel, one 60 degree
        // segment at a time
        float r = 1.0f, g = 0.0f, b = 0.0f;
    
        // Six 60-degree segments: 90 gives 1.5, so g = 1, r = 0.5, b = 0. Values above 360 match
        // no branch and stay r = 1, g = b = 0.
        final float angle = value / 60.0f;
        if (angle <= 1.0f)
        {
            g = angle;
            r = 1.0f;
        }
        else if (angle <= 2.0f)
        {
            g = 1.0f;
            r = 2.0f - angle;
        }
        else if (angle <= 3.0f)
        {
            g = 1.0f;
            b = angle - 2.0f;
            r = 0.0f;
        }
        else if (angle <= 4.0f)
        {
            g = 4.0f - angle;
            b = 1.0f;
            r = 0.0f;
        }
        else if (angle <= 5.0f)
        {
            b = 1.0f;
            r = angle - 4.0f;
        }
        else if (angle <= 6.0f)
        {
            b = 6.0f - angle;
        }
    
        final float[] preColorMatrix = this.preMatrix.getArray();
    
        final float mx = preColorMatrix[0] * r + preColorMatrix[1] * g + preColorMatrix[2] * b;
        final float my = preColorMatrix[5] * r + preColorMatrix[6] * g + preColorMatrix[7] * b;
        final float ox = r * preColorMatrix[10] + g * preColorMatrix[11] + b * preColorMatrix[12];
    
        // Angle relative to the base, so a colour lying at baseAngle gives no rotation.
        final float mm1 = (float) (Math.atan2(my, mx) - baseAngle);
    
        // Equal lengths give a scale of 1; baseScale must already be set by onVisibilityChanged,
        // since dividing by its initial 0 yields an infinite or NaN scale.
        final float l = FloatMath.sqrt((mx * mx + my * my) / baseScale);
    
        final float offsetX = (ox - baseOffset) / mx;
    
        target.reset();
    
        float[] m = target.getArray();
    
        // Red and green rows form a 2 × 2 rotation-scale, and m[10] and m[11] feed red and green
        // into blue scaled by offsetX.
        m[0] = m[6] = FloatMath.cos(mm1) * l;
        m[1] = -(m[5] = FloatMath.sin(mm1) * l);
        m[10] = m[0] * offsetX;
        m[11] = offsetX * m[1];
    
        // preConcat makes preMatrix act on the colour first and postConcat makes postMatrix act
        // last.
        target.preConcat(this.preMatrix);
        target.postConcat(this.postMatrix);
    }
    
    @Override
    public void onVisibilityChanged(final boolean visible)
    {
        // preMatrix must be rebuilt before the base values are read from it.
        this.buildMatrices();
    
        float[] a = this.preMatrix.getArray();
    
        final float mx;
        final float my;
        this.baseOffset = a[10];
        this.baseAngle = Math.atan2(my = a[5], mx = a[0]);
        this.baseScale = mx * mx + my * my;
    
        // Base values are set before the value is reapplied; pushHistory(true) also marks the
        // filter dirty.
        this.onValueChanged();
        this.pushHistory(true);
    }
    
    @Override
    public boolean setLevel(final float value)
    {
        // Only a real change marks dirty, so an unchanged level leaves the label empty.
        final boolean changed = super.setLevel(value);
        if (changed)
        {
            this.dirty = true;
        }
        return changed;
    }
    
    @Override
    public void saveSettings(final SharedPreferences prefs)
    {
        final SharedPreferences.Editor e = prefs.edit();
        // Same key that loadSettings reads, where a missing value defaults to 0.
        e.putFloat("filter_colr_value", this.value);
        e.commit();
    }
    
    @Override
    public void onActivated(final boolean visible)
    {
        // Takes a free slot and colorizes its bitmap in place within its layer rectangle;
        // drawFilter later draws that cached layer.
        this.cacheIndex = ImageSession.chooseFreeSlot(true);
    
        final Bitmap bitmap = ImageSession.layerBitmaps[this.cacheIndex];
    
        colorizeTiles(bitmap, bitmap, bitmap, ImageSession.layerRects[this.cacheIndex],
                this.palette);
    }
    
    @Override
    public void restart()
    {
        // The -1 guard keeps a second restart from invalidating the slot again.
        if (this.cacheIndex >= 0)
        {
            ImageSession.invalidateLayer(this.cacheIndex);
            this.cacheIndex = -1;
        }
    }
    
    @Override
    protected void loadHistory(final int index)
    {
        super.loadHistory(index);
        this.dirty = true;
    }
    
    @Override
    protected void pushHistory(final boolean changed)
    {
        if (changed)
        {
            this.dirty = true;
        }
        super.pushHistory(changed);
    }
    
    @Override
    public boolean isChanged()
    {
        return this.dirty;
    }
    
    @Override
    public boolean hasSavedValue()
    {
        return true;
    }
    
    @Override
    public float getMaxValue()
    {
        return 360;
    }
    
    @Override
    public float getMinValue()
    {
        return 0.0f;
    }
    
    @Override
    public String getLabel()
    {
        // Whole degrees such as 90° are shown only once dirty; otherwise the label is empty.
        return this.dirty ? new StringBuilder(8)
        .append(AppHelpers.floatToFixed(this.value)).append('°').toString() : "";
    }
    
    @Override
    public int getLabelColor()
    {
        // expand angle to RGB spectrum
        final int angle = AppHelpers.floatToFixed((float) (this.value * (255f / 60f)));
    
        int r = 0xff;
        int g = 0;
        int b = 0;
    
        if (angle <= 0xff)
        {
            g = angle;
        }
        else if (angle <= 0x1fe)
        {
            // An angle of 382 lands here: red 510 − 382 = 128, green 255, blue 0.
            r = 0x1fe - angle;
            g = 0xff;
        }
        else if (angle <= 0x2fd)
        {
            g = 0xff;
            r = 0;
            b = angle - 0x1fe;
        }
        else if (angle <= 0x3fc)
        {
            b = 0xff;
            r = 0;
            g = 0x3fc - angle;
        }
        else if (angle <= 0x4fb)
        {
            b = 0xff;
            r = angle - 0x3fc;
        }
        else if (angle <= 0x5fa)
        {
            b = 0x5fa - angle;
        }
    
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
