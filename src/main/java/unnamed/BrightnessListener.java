/*
 * Brightness slider callback that scales the ColorPickerView's hue by a percent. It derives
 * pureColor from the pure hue components and the picked colour from the saturated hueColor,
 * keeping alphaMask.
 */
package unnamed;

final class BrightnessListener implements ProgressCallback
{
    final ColorPickerView owner;

    BrightnessListener(final ColorPickerView owner)
    {
        this.owner = owner;
    }

    public void setProgress(final float percent)
    {
        this.owner.brightnessSlider.valueText = String.valueOf(
                AppHelpers.floatToFixed(percent)) + '%';

        // The scale runs up to about 256, so (c * intensity) >> 8 divides by 256; an intensity of
        // 128 turns red 200 into (25600 & 0xff00) >> 8 = 100.
        final int intensity = AppHelpers.floatToFixed(2.56f * percent);

        final int color = this.owner.hueColor;

        final int r = (color >> 16) & 255;
        final int g = (color >> 8) & 255;
        final int b = color & 255;

        // Stored so OpacityListener can apply the same scale after saturation changes.
        this.owner.brightnessScale = intensity;

        this.owner.pureColor = (this.owner.hueRed * intensity & 0XFF00) << 8 |
                (this.owner.hueGreen * intensity & 0XFF00) |
                (this.owner.hueBlue * intensity) >> 8;

        this.owner.updateSaturationGradient();
        
        this.owner.setColor((b * intensity) >> 8 |
                ((r * intensity & 0xff00) << 8) | (g * intensity & 0xff00) |
                this.owner.alphaMask);
    }

    public void reset()
    {
    }
}
