package IxraRio;

import app.view.Graphics;

public final class CGSize
{
    /**
     * Shared and mutable, so it must not be modified.
     */
    public static final CGSize ZERO = new CGSize(0, 0);

    public float               width;

    public float               height;

    public CGSize()
    {
    }

    public CGSize(final float width, final float height)
    {
        this.width = width;
        this.height = height;
    }

    public final static boolean equalTo(final CGSize size1, final CGSize size2)
    {
        return size1.width == size2.width && size1.height == size2.height;
    }

    /**
     * Returns the object held by Graphics.tempSize, which the next call overwrites, so copy it if it
     * must be kept.
     */
    public static CGSize make(final float x, final float y)
    {
        final CGSize res = Graphics.tempSize;

        res.width = x;
        res.height = y;

        return res;
    }

    public final CGSize set(float _x, float _y)
    {
        this.width = _x;
        this.height = _y;

        return this;
    }
}
