/*
 * A scale animation that also fades. On each frame the superclass applies the scale first, then
 * the transformation's alpha is set linearly between startAlpha and endAlpha by the interpolated
 * time.
 */
package unnamed;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class FadeScaleAnimation extends ScaleAnimation
{
    private float startAlpha;
    private float endAlpha;
    
    public FadeScaleAnimation(float startAlpha, float endAlpha, float fromX, float toX, float fromY, float toY, float pivotX, float pivotY)
    {
        super(fromX, toX, fromY, toY, pivotX, pivotY);
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
    }

    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        // For example, fading from 1 to 0 gives alpha 0.75 at time 0.25.
        t.setAlpha((startAlpha + ((endAlpha - startAlpha) * interpolatedTime)));
    }

    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
