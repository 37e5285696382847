/*
 * Animates a CGRect slot by blending its origin and size linearly from the current rectangle
 * toward the target.
 */
package IxraRio;

public class RectAnimation extends Animation2
{
    final CGRect fromRect = new CGRect();
    final CGRect toRect   = new CGRect();

    /**
     * With both flags set, each step reads the current rect again as the start and aims at
     * finalValues, not at the toRect field.
     */
    public RectAnimation() {
        this.captureAtStart = true;
        this.captureAtEnd = true;
    }

    @Override
    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
        final float inv = 1.0f - p;

        final CGRect output = (CGRect) values[index];
        final CGRect toRect = captureAtEnd ? (CGRect) finalValues[index] : this.toRect;

        output.x = fromRect.x * inv + toRect.x * p;
        output.y = fromRect.y * inv + toRect.y * p;
        output.width = fromRect.width * inv + toRect.width * p;
        output.height = fromRect.height * inv + toRect.height * p;
    }

    @Override
    public void captureStart(final Object[] values)
    {
        fromRect.copyFrom((CGRect)values[index]);
    }
}
