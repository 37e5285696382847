/*
 * An axis-aligned rectangle stored as an origin plus a size, with static helpers for edges,
 * containment, union, intersection and transformed bounds. NULL, whose size is -1 by -1, marks the
 * absence of a rectangle, and isNull, isEmpty, union and intersectInto recognise it by value.
 * obtain, union and intersect return the shared Graphics.bounds object, so each call overwrites
 * the previous result, and callers must copy anything they keep.
 */
package IxraRio;

import android.graphics.RectF;
import app.core.CacheFiles;
import app.view.Graphics;

public final class CGRect implements CacheFiles.Callback
{
    public float         x;
    public float         y;
    public float         width;
    public float         height;

    public static final CGRect ZERO     = new CGRect(0, 0, 0, 0);

    /**
     * Any rect holding exactly these four values counts as NULL in isNull, not just this instance.
     */
    public static final CGRect NULL     = new CGRect(0, 0, -1, -1);

    public static final CGRect INFINITE = new CGRect(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

    public CGRect()
    {
    }

    public CGRect(final float x, final float y, final float width, final float height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public CGRect(final CGRect rect)
    {
        x = rect.x;
        y = rect.y;
        width = rect.width;
        height = rect.height;
    }

    public CGRect(final CGPoint origin, final CGSize size)
    {
        x = origin.x;
        y = origin.y;
        width = size.width;
        height = size.height;
    }

    public final static CGRect obtain(final float x, final float y, final float width, final float height)
    {
        final CGRect bounds = Graphics.bounds;

        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
        bounds.height = height;

        return bounds;
    }

    @Override
    public void copyFrom(final Object obj)
    {
        final CGRect rect = (CGRect) obj;

        x = rect.x;
        y = rect.y;
        width = rect.width;
        height = rect.height;
    }

    public final static boolean equalTo(final CGRect rect1, final CGRect rect2)
    {
        return rect1.x == rect2.x && rect1.y == rect2.y && rect1.width == rect2.width && rect1.height == rect2.height;
    }

    public static float centerX(final CGRect rect)
    {
        return rect.x + rect.width / 2;
    }

    public static float centerY(final CGRect rect)
    {
        return rect.y + rect.height / 2;
    }

    public static float minX(final CGRect rect)
    {
        return rect.x;
    }

    public static float maxX(final CGRect rect)
    {
        return rect.x + rect.width;
    }

    public static float maxY(final CGRect rect)
    {
        return rect.y + rect.height;
    }

    /**
     * NULL is tested first so the -1 sentinel counts as empty even though its size is nonzero.
     */
    public static boolean isEmpty(final CGRect rect)
    {
        if(isNull(rect))
            return true;

        return rect.width == 0 || rect.height == 0;
    }

    public static boolean isNull(final CGRect rect)
    {
        return rect == NULL || equalTo(rect, NULL);
    }

    /**
     * Edges are inclusive: (5, 5, 5, 5) lies inside (0, 0, 10, 10) because its right edge 10 is
     * not past 10.
     */
    public static boolean contains(final CGRect rect1, final CGRect rect2)
    {
        if(rect2.x < rect1.x)
            return false;

        if(rect2.y < rect1.y)
            return false;

        if(rect2.x + rect2.width > rect1.x + rect1.width)
            return false;

        if(rect2.y + rect2.height > rect1.y + rect1.height)
            return false;

        return true;
    }

    public final RectF toRectF(final RectF rectF)
    {
        rectF.left = x;
        rectF.top = y;
        rectF.right = x + width;
        rectF.bottom = y + height;

        return rectF;
    }

    public final CGRect setOriginAndSize(final CGPoint point, final CGSize size)
    {
        this.x = point.x;
        this.y = point.y;
        this.width = size.width;
        this.height = size.height;

        return this;
    }

    /**
     * When either side is NULL, the other argument itself is returned rather than a copy in
     * Graphics.bounds.
     */
    public static CGRect union(final CGRect rect1, final CGRect rect2)
    {
        if(isNull(rect1))
            return rect2;

        if(isNull(rect2))
            return rect1;

        final float x = rect1.x + rect1.width;
        final float xx = rect2.x + rect2.width;

        final float y = rect1.y + rect1.height;
        final float yy = rect2.y + rect2.height;

        // (0, 0, 2, 2) with (1, 3, 4, 1) gives right edges 2 and 5 and bottoms 2 and 4, so the
        // union is (0, 0, 5, 4).
        final float minX = rect1.x < rect2.x ? rect1.x : rect2.x;
        final float minY = rect1.y < rect2.y ? rect1.y : rect2.y;

        final float unionWidth = (x > xx ? x : xx) - minX;
        final float unionHeight = (y > yy ? y : yy) - minY;

        final CGRect bounds = Graphics.bounds;

        bounds.x = minX;
        bounds.y = minY;
        bounds.width = unionWidth;
        bounds.height = unionHeight;

        return bounds;
    }

    /**
     * Grows this in place. Only the width of the other box decides whether it is skipped, and a
     * NaN width also fails the test.
     */
    public void unionWith(float ox, float oy, float ow, float oh)
    {
        // Ignore empty rectangles
        if(!(ow > 0))
            return;

        // If we are not empty, grow to contain both; otherwise just copy
        if(width > 0)
        {
            final float myRight = x + width;
            final float orRight = ox + ow;
            final float myBottom = y + height;
            final float orBottom = oy + oh;

            // This (0, 0, 2, 2) with (1, 3, 4, 1) takes ox 0, ow 5 - 0 = 5, oy 0 and oh 4 - 0 = 4,
            // ending at (0, 0, 5, 4).
            final float maxRight = myRight > orRight ? myRight : orRight;

            if(x < ox)
                ox = x;

            ow = maxRight - ox;

            final float maxBottom = myBottom > orBottom ? myBottom : orBottom;

            if(y < oy)
                oy = y;

            oh = maxBottom - oy;
        }

        x = ox;
        y = oy;
        width = ow;
        height = oh;
    }

    public final void set(float x, float y, float width, float height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Boxes that only touch or do not overlap give a width or height of 0 or less. The shared NULL
     * is then returned and rect is left untouched, so callers must use the return value.
     */
    public static CGRect intersectInto(CGRect rect, CGRect r1, CGRect r2)
    {
        final float r1Right = r1.x + r1.width;
        final float r2Right = r2.x + r2.width;

        final float r1Bottom = r1.y + r1.height;
        final float r2Bottom = r2.y + r2.height;

        // Determine the extents of the inner rectangle
        final float minX = r1.x > r2.x ? r1.x : r2.x;
        final float minY = r1.y > r2.y ? r1.y : r2.y;

        // (0, 0, 4, 4) and (2, 1, 4, 4) give minX 2, minY 1 and a smaller right and bottom of 4,
        // so the overlap is (2, 1, 2, 3).
        float maxWidth = (r1Right < r2Right ? r1Right : r2Right) - minX;
        float maxHeight = (r1Bottom < r2Bottom ? r1Bottom : r2Bottom) - minY;

        if(maxWidth <= 0 || maxHeight <= 0)
        {
            // They don't intersect at all; use a NULL rect
            rect = NULL;
        }
        else
        {
            rect.x = minX;
            rect.y = minY;
            rect.width = maxWidth;
            rect.height = maxHeight;
        }

        return rect;
    }

    public static CGRect intersect(final CGRect r1, final CGRect r2)
    {
        final CGRect bounds = Graphics.bounds;
        return intersectInto(bounds, r1, r2);
    }

    /**
     * Writes into rect the axis-aligned bounds of the box after transform. With no rotation or
     * skew, the origin and size are scaled directly; otherwise the four corners are mapped and
     * their extremes kept.
     */
    public static CGRect applyTransform(CGRect rect, float x, float y, float width, float height, final AffineMatrix transform)
    {
        final float tx = transform.tx;
        final float ty = transform.ty;
        final float m00 = transform.m00;
        final float m10 = transform.m10;
        final float m01 = transform.m01;
        final float m11 = transform.m11;

        if(m01 == 0 && m10 == 0) // Check if we only have a scale
        {
            float _x = x * m00 + tx;
            float _y = y * m11 + ty;
            float _w = width * m00;
            float _h = height * m11;

            rect.x = _x;
            rect.y = _y;
            rect.width = _w;
            rect.height = _h;
        }
        else
        {
            final float right = x + width;
            final float bottom = y + height;

            // Each corner's image is split into an x term and a y term so the four corners share
            // the same eight products.
            final float left_x = x * m00;
            final float left_y = x * m10;

            final float top_x = y * m01;
            final float top_y = y * m11;

            final float right_x = right * m00;
            final float right_y = right * m10;

            final float bottom_x = bottom * m01;
            final float bottom_y = bottom * m11;

            // Start the bounds at the transformed top-left corner
            float min_x = left_x + top_x;
            float min_y = left_y + top_y;
            float max_x = min_x;
            float max_y = min_y;

            // max starts equal to min at the top-left corner, so in the checks below no corner can
            // be both under min and over max, and else-if is enough.
            final float tr_x = right_x + top_x;
            final float tr_y = right_y + top_y;

            final float br_x = right_x + bottom_x;
            final float br_y = right_y + bottom_y;

            final float bl_x = left_x + bottom_x;
            final float bl_y = left_y + bottom_y;

            // Grow the bounds by the top-right corner
            if(tr_x < min_x)
                min_x = tr_x;
            else if(tr_x > max_x)
                max_x = tr_x;

            if(tr_y < min_y)
                min_y = tr_y;
            else if(tr_y > max_y)
                max_y = tr_y;

            // Grow the bounds by the bottom-right corner
            if(br_x < min_x)
                min_x = br_x;
            else if(br_x > max_x)
                max_x = br_x;

            if(br_y < min_y)
                min_y = br_y;
            else if(br_y > max_y)
                max_y = br_y;

            // Grow the bounds by the bottom-left corner
            if(bl_x < min_x)
                min_x = bl_x;
            else if(bl_x > max_x)
                max_x = bl_x;

            if(bl_y < min_y)
                min_y = bl_y;
            else if(bl_y > max_y)
                max_y = bl_y;

            // The translation shifts every corner alike, so it is added once here. A quarter turn
            // (m00 0, m10 1, m01 -1, m11 0) maps (0, 0, 2, 1) to corners (0,0), (0,2), (-1,2) and
            // (-1,0), giving (-1, 0, 1, 2).
            rect.x = tx + min_x;
            rect.y = ty + min_y;
            rect.width = max_x - min_x; // Determine the width
            rect.height = max_y - min_y; // Determine the height
        }

        return rect;
    }

    /**
     * Each field of x is read before the same field of rect is written, so rect may be x itself;
     * (0, 0, 10, 6) with dx 2 and dy 1 becomes (2, 1, 6, 4).
     */
    public static CGRect inset(CGRect rect, CGRect x, float dx, float dy)
    {
        rect.x = x.x + dx;
        rect.y = x.y + dy;
        rect.width = x.width - dx * 2.0f;
        rect.height = x.height - dy * 2.0f;

        return rect;
    }

    @Override
    public String toString()
    {
        if(isNull(this))
            return "Null";

        return "{" + x + ", " + y + " " + width + "x" + height + "}";
    }
}
