/*
 * Saturation callback. It blends the pure hue toward white, stores the result as hueColor and
 * saturation, refreshes the brightness gradient and reapplies brightnessScale to give the picked
 * colour.
 */
package unnamed;

final class OpacityListener implements ProgressCallback
{
    final ColorPickerView owner;

    OpacityListener(final ColorPickerView owner)
    {
        this.owner = owner;
    }

    public void setProgress(final float percent)
    {
        this.owner.saturationSlider.valueText = String.valueOf(
                AppHelpers.floatToFixed(percent)) + '%';

        final int intensity = AppHelpers.floatToFixed((float) (percent * (255f / 100f)));

        // At intensity 0 every component is 255; at 255 it is the pure hue. Hue red 255 and green
        // 0 at intensity 128 give r = 127 + 128 = 255 and g = 127.
        final int ri = 255 - intensity;

        final int r = ri + this.owner.hueRed * intensity / 0xFF;
        final int g = ri + this.owner.hueGreen * intensity / 0xFF;
        final int b = ri + this.owner.hueBlue * intensity / 0xFF;

        this.owner.hueColor = r << 16 | g << 8 | b;

        this.owner.updateBrightnessGradient();

        this.owner.saturation = intensity;

        final int brightness = this.owner.brightnessScale;

        // Same scaling as BrightnessListener, so both sliders produce one consistent colour.
        this.owner.setColor(b * brightness >> 8 | 
                ((r * brightness & 0xff00) << 8) | 
                g * brightness & 0xff00 | this.owner.alphaMask);
    }

    public void reset()
    {
    }
}
