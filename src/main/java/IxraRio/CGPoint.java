/*
 * A mutable 2D point whose transform helper maps coordinates through an AffineMatrix and writes
 * the result into a point the caller supplies.
 */
package IxraRio;

public final class CGPoint
{
    public static final CGPoint ZERO = new CGPoint();

    public float                x;

    public float                y;

    public CGPoint()
    {
    }

    public CGPoint(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public CGPoint(final CGPoint copy)
    {
        this(copy.x, copy.y);
    }

    /**
     * The coordinates arrive as plain floats, so point may be the object they were read from; with
     * m00 and m11 at 2, tx 1 and ty 0, (3, 4) becomes (7, 8).
     */
    public static CGPoint transform(CGPoint point, float _x, float _y, final AffineMatrix transform)
    {
        float m00 = transform.m00;
        float m10 = transform.m10;

        float m01 = transform.m01;
        float m11 = transform.m11;

        float tx = transform.tx;
        float ty = transform.ty;

        float x = _x * m00 + _y * m01;
        float y = _x * m10 + _y * m11;

        x += tx;
        y += ty;

        point.x = x;
        point.y = y;

        return point;
    }

    public final CGPoint set(float _x, float _y)
    {
        this.x = _x;
        this.y = _y;

        return this;
    }

    public final CGPoint setFrom(final CGPoint point)
    {
        return set(point.x, point.y);
    }
}
