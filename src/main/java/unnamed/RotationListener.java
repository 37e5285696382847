/*
 * Hue slider callback that shows the value in degrees, sets the ColorPickerView hue, then rebuilds
 * both gradients.
 */
package unnamed;

final class RotationListener implements ProgressCallback
{
    final ColorPickerView owner;
    
    RotationListener(final ColorPickerView owner)
    {
        this.owner = owner;
    }

    public void setProgress(final float percent)
    {
        this.owner.hueSlider.valueText = String.valueOf(
                AppHelpers.floatToFixed(percent)) + '°';
        
        this.owner.setHue(percent);
        
        this.owner.updateBrightnessGradient();
        this.owner.updateSaturationGradient();
    }

    public void reset()
    {
    }
}
