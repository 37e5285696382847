/*
 * Holds a 2D affine transform as a 2x2 linear part plus a translation, mapping a point to (x*m00 +
 * y*m01 + tx, x*m10 + y*m11 + ty). Mutators change the receiver in place and return it, so calls
 * can be chained. translate, rotate, scale and concat fold a new transform in on the local side,
 * so it acts on points before the existing one, while shift moves the result afterwards. Matrices
 * convert to and from a row-major 3x3 float array, and copyFrom copies one matrix into another.
 */
package IxraRio;

import app.core.CacheFiles;

public final class AffineMatrix implements CacheFiles.Callback
{
    /**
     * A single shared instance, so any mutator called on it changes it for every holder; copy it
     * before chaining.
     */
    public static final AffineMatrix IDENTITY = new AffineMatrix(1, 0, 0, 1, 0, 0);

    public float                     m00;
    public float                     m10;

    public float                     m01;
    public float                     m11;

    public float                     tx;
    public float                     ty;

    /**
     * Leaves all six fields at 0, which is not the identity, so every point maps to (0,0) until
     * the matrix is set.
     */
    public AffineMatrix()
    {
    }

    public AffineMatrix(float m00, float m10, float m01, float m11, float tx, float ty)
    {
        set(m00, m10, m01, m11, tx, ty);
    }

    public AffineMatrix(final AffineMatrix other)
    {
        copyFrom(other);
    }

    public final static boolean equalTo(final AffineMatrix m1, final AffineMatrix m2)
    {
        return m1.m00 == m2.m00 && m1.m10 == m2.m10 && m1.m01 == m2.m01 && m1.m11 == m2.m11 && m1.tx == m2.tx && m1.ty == m2.ty;
    }

    public final static AffineMatrix translation(float x, float y)
    {
        return new AffineMatrix(1, 0, 0, 1, x, y);
    }

    public final static AffineMatrix scaling(float x, float y)
    {
        return new AffineMatrix(x, 0, 0, y, 0, 0);
    }

    @Override
    public void copyFrom(final Object object)
    {
        final AffineMatrix affineTransform2d = (AffineMatrix) object;
        m00 = affineTransform2d.m00;
        m10 = affineTransform2d.m10;
        m01 = affineTransform2d.m01;
        m11 = affineTransform2d.m11;

        tx = affineTransform2d.tx;
        ty = affineTransform2d.ty;
    }

    /**
     * Writes row-major, with m01 in slot 1 and m10 in slot 3, and scales all six affine entries by
     * len while keeping the bottom row 0,0,1; the array needs at least nine slots.
     */
    public float[] toMatrix3x3(float[] matrix, float len)
    {
        matrix[0] = m00 * len;
        matrix[3] = m10 * len;

        matrix[1] = m01 * len;
        matrix[4] = m11 * len;

        matrix[2] = tx * len;
        matrix[5] = ty * len;

        matrix[6] = 0;
        matrix[7] = 0;
        matrix[8] = 1;

        return matrix;
    }

    public AffineMatrix multiplyScalar(float factor)
    {
        m00 *= factor;
        m10 *= factor;
        m01 *= factor;
        m11 *= factor;
        tx *= factor;
        ty *= factor;

        return this;
    }

    /**
     * Maps (x, y) through the linear part before adding it, so the offset is in local space: after
     * scaling by 2, translate(3, 4) moves tx and ty by 6 and 8.
     */
    public AffineMatrix translate(float x, float y)
    {
        final float tX = (m00 * x + m01 * y + tx);
        final float tY = (m10 * x + m11 * y + ty);

        tx = tX;
        ty = tY;

        return this;
    }

    /**
     * Angle is in radians. Multiplying by the rotation on the right turns about the local origin
     * and leaves tx and ty unchanged, and the old entries are held in locals because each new one
     * reads two of them.
     */
    public AffineMatrix rotate(float angle)
    {
        final float sine = (float) Math.sin(angle);
        final float cosine = (float) Math.cos(angle);

        final float m00 = this.m00, m10 = this.m10;
        final float m01 = this.m01, m11 = this.m11;

        this.m00 = m00 * cosine + m01 * sine;
        this.m10 = m10 * cosine + m11 * sine;
        this.m01 = m00 * -sine + m01 * cosine;
        this.m11 = m10 * -sine + m11 * cosine;

        return this;
    }

    public AffineMatrix scale(float x, float y)
    {
        m00 *= x;
        m10 *= x;

        m01 *= y;
        m11 *= y;

        return this;
    }

    public AffineMatrix concat(final AffineMatrix mtx)
    {
        // Computes this times mtx into temporaries first because every new entry reads old ones,
        // which also keeps the result correct when mtx is this.
        final float _m00 = mtx.m00 * m00 + mtx.m10 * m01;
        final float _m10 = mtx.m00 * m10 + mtx.m10 * m11;
        final float _m01 = mtx.m01 * m00 + mtx.m11 * m01;
        final float _m11 = mtx.m01 * m10 + mtx.m11 * m11;
        final float _tx = mtx.tx * m00 + mtx.ty * m01 + tx;
        final float _ty = mtx.tx * m10 + mtx.ty * m11 + ty;

        m00 = _m00;
        m10 = _m10;

        m01 = _m01;
        m11 = _m11;

        tx = _tx;
        ty = _ty;

        return this;
    }

    /**
     * Sets this to r times l, so l acts on points first; fields are written as they are computed,
     * so l and r must be objects other than this.
     */
    public AffineMatrix setConcat(final AffineMatrix l, final AffineMatrix r)
    {
        m00 = l.m00 * r.m00 + l.m10 * r.m01;
        m10 = l.m00 * r.m10 + l.m10 * r.m11;

        m01 = l.m01 * r.m00 + l.m11 * r.m01;
        m11 = l.m01 * r.m10 + l.m11 * r.m11;

        tx = l.tx * r.m00 + l.ty * r.m01 + r.tx;
        ty = l.tx * r.m10 + l.ty * r.m11 + r.ty;

        return this;
    }

    public AffineMatrix invert(final AffineMatrix mtx)
    {
        // The products are formed in float and only then widened to double; a zero determinant
        // leaves a copy of mtx in place of an inverse.
        final double determinant = mtx.m00 * mtx.m11 - mtx.m01 * mtx.m10;

        if(determinant == 0.0)
        {
            copyFrom(mtx);
        }
        else
        {
            // Inverting scale (2, 4) with translation (6, 8) gives determinant 8, m00 0.5, m11
            // 0.25, tx -3 and ty -2, which maps (8, 12) back to (1, 1); mtx is read while this is
            // written, so mtx must be another object.
            m00 = (float) (mtx.m11 / determinant);
            m10 = (float) (-mtx.m10 / determinant);
            m01 = (float) (-mtx.m01 / determinant);
            m11 = (float) (mtx.m00 / determinant);
            tx = (float) ((-mtx.m11 * mtx.tx + mtx.m01 * mtx.ty) / determinant);
            ty = (float) ((mtx.m10 * mtx.tx - mtx.m00 * mtx.ty) / determinant);
        }

        return this;
    }

    public AffineMatrix setTranslation(float x, float y)
    {
        m00 = 1;
        m10 = 0;
        m01 = 0;
        m11 = 1;

        tx = x;
        ty = y;

        return this;
    }

    public AffineMatrix setScale(float x, float y)
    {
        m00 = x;
        m10 = 0;
        m01 = 0;
        m11 = y;

        tx = 0;
        ty = 0;

        return this;
    }

    public AffineMatrix setFromArray(final float[] mtx)
    {
        m00 = mtx[0];
        m10 = mtx[3];

        m01 = mtx[1];
        m11 = mtx[4];

        tx = mtx[2];
        ty = mtx[5];

        return this;
    }

    /**
     * Adds to the translation after the linear part, unlike translate: after scaling by 2,
     * shift(3, 4) moves tx and ty by just 3 and 4.
     */
    public AffineMatrix shift(float x, float y)
    {
        tx += x;
        ty += y;

        return this;
    }

    public final void set(float m00, float m10, float m01, float m11, float tx, float ty)
    {
        this.m00 = m00;
        this.m10 = m10;

        this.m01 = m01;
        this.m11 = m11;

        this.tx = tx;
        this.ty = ty;
    }
}
