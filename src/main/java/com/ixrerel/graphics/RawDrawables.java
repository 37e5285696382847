/*
 * Turns a path read from a raw resource into a ShapeDrawable of one flat colour, with an intrinsic
 * size taken from the path.
 */
package com.ixrerel.graphics;

import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import unnamed.PicElement;

/**
 * Drawables made from the path data of raw resources.
 */
public class RawDrawables {
    /** The path of the raw resource filled in color, sized to the path's own bounds. */
    public static Drawable load(Resources res, int rawId, int color) {
        Path path = PicElement.loadPath(res, rawId);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Right and bottom rather than width and height keep any gap between the origin and the
        // path: bounds (10, 10, 50, 30) give a 50 by 30 drawable, and each side is at least 1.
        float w = Math.max(1, bounds.right), h = Math.max(1, bounds.bottom);
        ShapeDrawable d = new ShapeDrawable(new PathShape(path, w, h));
        d.getPaint().setColor(color);
        d.setIntrinsicWidth(Math.round(w));
        d.setIntrinsicHeight(Math.round(h));
        return d;
    }
}
