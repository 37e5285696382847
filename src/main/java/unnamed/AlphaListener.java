/*
 * Slider callback for a ColorPickerView that turns a 0–100 percent into the alpha byte of the
 * picked colour, stores it in alphaMask and reapplies it to the current pattern colour.
 */
package unnamed;

final class AlphaListener implements ProgressCallback
{
    final ColorPickerView owner;
    
    AlphaListener(final ColorPickerView owner)
    {
        this.owner = owner;
    }

    public void setProgress(final float percent)
    {
        this.owner.opacitySlider.valueText = String.valueOf(
                AppHelpers.floatToFixed(percent)) + '%';
        
        // Scales 0–100 onto 0–255 and shifts the result into bits 24–31.
        int a = AppHelpers.floatToFixed((float)(percent * (255f / 100f))) << 24;
        
        // never fully transparent
        if (a == 0)
        {
            a = 0x01000000;
        }
        
        if (this.owner.alphaMask != a)
        {
            this.owner.alphaMask = a;
            
            if (this.owner.pattern != null)
            {
                // Keeps the pattern's RGB and swaps in the new alpha; without a pattern only
                // alphaMask changes, which SwatchClickListener then reports.
                this.owner.setColor(a | this.owner.pattern.color & 0x00ffffff);
            }
        }
    }
    
    public void reset()
    {
    }
}
