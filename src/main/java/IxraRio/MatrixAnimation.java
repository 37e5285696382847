/*
 * Animates an AffineMatrix slot by blending its six entries linearly from the start matrix toward
 * the target.
 */
package IxraRio;

public class MatrixAnimation extends Animation2
{
    final AffineMatrix fromMatrix = new AffineMatrix();
    final AffineMatrix toMatrix   = new AffineMatrix();

    /**
     * With both flags set, each step reads the current matrix again and aims at finalValues
     * instead of the matrices given to a constructor.
     */
    public MatrixAnimation()
    {
        this.captureAtStart = true;
        this.captureAtEnd = true;
    }

    /**
     * The flags stay false, so the copied matrices are used as given.
     */
    public MatrixAnimation(final AffineMatrix fromValue, final AffineMatrix toValue)
    {
        fromMatrix.copyFrom(fromValue);
        toMatrix.copyFrom(toValue);
    }

    @Override
    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
        final float inv = 1.0f - p;

        final AffineMatrix output = (AffineMatrix) values[index];
        final AffineMatrix toMat = captureAtEnd ? (AffineMatrix) finalValues[index] : toMatrix;

        // Entries blend one by one: at p 0.5 between the identity and a half turn (m00 -1), m00
        // becomes 0.
        output.m00 = fromMatrix.m00 * inv + toMat.m00 * p;
        output.m10 = fromMatrix.m10 * inv + toMat.m10 * p;
        output.m01 = fromMatrix.m01 * inv + toMat.m01 * p;
        output.m11 = fromMatrix.m11 * inv + toMat.m11 * p;
        output.tx = fromMatrix.tx * inv + toMat.tx * p;
        output.ty = fromMatrix.ty * inv + toMat.ty * p;
    }

    @Override
    public void captureStart(final Object[] values)
    {
        fromMatrix.copyFrom((AffineMatrix) values[index]);
    }
}
