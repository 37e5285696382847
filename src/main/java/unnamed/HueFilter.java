/*
 * Shifts hue by a slider level from -180 to +180, treated as degrees. onVisibilityChanged first
 * builds preMatrix and postMatrix, including a shear. applyToMatrix then places a rotation in the
 * red-green plane between them: the result is postMatrix, times the rotation, times preMatrix.
 * Until onVisibilityChanged has run, both matrices are identity and the level rotates only the
 * red-green plane. matrix2 is used as scratch in building them, so it matches the current level
 * only after the next onValueChanged.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.util.FloatMath;

import com.ixrerel.picsayfree.R;

public class HueFilter extends ColorMatrixFilter {
    ColorMatrix preMatrix = new ColorMatrix();
    ColorMatrix postMatrix = new ColorMatrix();
    
    public HueFilter() {
        super(0x68756520, 0);
    }

    public HueFilter(int type, int flags) {
        super(type, flags);
    }

    // rotations that turn the grey axis onto the blue axis (preMatrix) and back (postMatrix)
    protected void buildMatrices() {
        ColorMatrix matrix2 = this.matrix2;
        matrix2.reset();
        float[] array = matrix2.getArray();
        
        final float hueAngle = 0.7853982f;
        float cosH = FloatMath.cos(hueAngle);
        float sinH = FloatMath.sin(hueAngle);
        
        // A rotation in the green-blue plane by hueAngle, stored as the first step of preMatrix.
        array[1 * 5 + 1] = cosH;  array[1 * 5 + 2] = -sinH;
        array[2 * 5 + 1] = sinH;  array[2 * 5 + 2] = cosH;
        preMatrix.set(matrix2);
        matrix2.reset();
        array = matrix2.getArray();
        
        final float hueAngle2 = -0.6154797f;
        float cosH2 = FloatMath.cos(hueAngle2);
        float sinH2 = FloatMath.sin(hueAngle2);
        
        // A rotation in the red-blue plane by hueAngle2. postConcat makes it apply after the first
        // step.
        array[0 * 5 + 0] = cosH2;  array[0 * 5 + 2] = sinH2;
        array[2 * 5 + 0] = -sinH2; array[2 * 5 + 2] = cosH2;
        preMatrix.postConcat(matrix2);
        matrix2.reset();
        array = matrix2.getArray();
        
        final float hueAngle3 = 0.6154797f;
        float cosH3 = FloatMath.cos(hueAngle3);
        float sinH3 = FloatMath.sin(hueAngle3);
        
        // postMatrix applies the inverse steps in reverse order. First comes the red-blue rotation
        // by hueAngle3, the negation of hueAngle2, then the green-blue rotation by -hueAngle. So
        // postMatrix undoes preMatrix exactly.
        array[0 * 5 + 0] = cosH3;  array[0 * 5 + 2] = sinH3;
        array[2 * 5 + 0] = -sinH3; array[2 * 5 + 2] = cosH3;
        postMatrix.set(matrix2);
        matrix2.reset();
        array = matrix2.getArray();
        
        float cosH4 = FloatMath.cos(-hueAngle);
        float sinH4 = FloatMath.sin(-hueAngle);
        
        array[1 * 5 + 1] = cosH4;  array[1 * 5 + 2] = -sinH4;
        array[2 * 5 + 1] = sinH4;  array[2 * 5 + 2] = cosH4;
        postMatrix.postConcat(matrix2);
    }

    @Override
    public int getLevelCount() {
        return R.string.filter_hue;
    }

    @Override
    protected void applyToMatrix(ColorMatrix matrix, float level) {
        matrix.reset();
        float[] array = matrix.getArray();
        // Degrees are converted to radians. For level 90, radHue is about 1.5708, so cos is 0 and
        // sin is 1, and red and green swap with a sign change.
        float radHue = 3.1415927f * level / 180.0f;
        float cosH = FloatMath.cos(radHue);
        float sinH = FloatMath.sin(radHue);
        array[0 * 5 + 0] = cosH; array[0 * 5 + 1] = -sinH;
        array[1 * 5 + 0] = sinH; array[1 * 5 + 1] = cosH;
        // preConcat runs preMatrix before the rotation, and postConcat runs postMatrix after it.
        matrix.preConcat(preMatrix);
        matrix.postConcat(postMatrix);
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        // The matrices are rebuilt from scratch each time, so repeated visibility changes do not
        // compound.
        buildMatrices();
        
        ColorMatrix matrix2 = this.matrix2;
        float[] array = preMatrix.getArray();
        // x, y and z are the weight vector (0.3086, 0.6094, 0.0820) after the colour part of
        // preMatrix.
        float x = 
            0.3086f * array[0 * 5 + 0] +
            0.6094f * array[0 * 5 + 1] +
            0.0820f * array[0 * 5 + 2];
        float y = 
            0.3086f * array[1 * 5 + 0] +
            0.6094f * array[1 * 5 + 1] +
            0.0820f * array[1 * 5 + 2];
        float z = 
            0.3086f * array[2 * 5 + 0] +
            0.6094f * array[2 * 5 + 1] +
            0.0820f * array[2 * 5 + 2];
        
        float xp = x / z; float yp = y / z;
        
        // A shear that adds xp times red plus yp times green to blue is appended to preMatrix.
        matrix2.reset();
        array = matrix2.getArray();
        array[2 * 5 + 0] = xp;
        array[2 * 5 + 1] = yp;
        preMatrix.postConcat(matrix2);
        
        // The opposite shear is prepended to postMatrix. It leaves red and green unchanged and
        // subtracts the same amount, so at level 0 the whole product is still identity.
        array[2 * 5 + 0] = -xp;
        array[2 * 5 + 1] = -yp;
        postMatrix.preConcat(matrix2);
    } 
    
    @Override
    public float getMaxValue() {
        return +180f;
    }
    
    @Override
    public float getMinValue() {
        return -180f;
    }

    @Override
    public String getLabel() {
        StringBuilder builder;
        // Positive angles get an explicit '+', and negative ones carry their own minus from the
        // int. Both end with character 0xB0. An angle of zero gives an empty label.
        int angle = AppHelpers.floatToFixed(value);
        if (angle > 0) {
            builder = new StringBuilder(8);
            builder.append('+');
            builder.append(angle);
            builder.append((char) 0xB0);
            return builder.toString();
        }
        if (angle < 0) {
            builder = new StringBuilder(8);
            builder.append(angle);
            builder.append((char) 0xB0);
            return builder.toString();
        }
        return "";
    }
    
    @Override
    public int getLabelColor() {
        return 0xFFFFFFFF;
    }
}
