/*
 * A layer placed by a Matrix that maps its own rectangle, (0,0) to (posX,posY), onto the canvas,
 * with corners caching the four mapped points. Most edits change the matrix and then remap
 * originalPoints into corners, while translate2 shifts both by the same offset. translate picks a
 * grabbed corner as the handle (angle, thickness) and a fixed origin (offsetX, offsetY), and
 * hitTest and applyAdjust then work on that handle. connectTo packs two layers' corners and angles
 * into one array that mapPoint blends.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class TransformLayer extends PicElement {
    static Paint paint = new Paint();
    /**
     * Index of the layer marked active, shared by every instance. A value of -1 means none, and
     * setIndex invalidates and clears it.
     */
    static int activeIndex = -1;
    static Rect pictureBounds = new Rect();
    static Rect tmpBounds = new Rect();

    int winding;
    Matrix matrix = new Matrix();
    /**
     * Entries 0 to 7 hold the rectangle's corners in the order top-left, top-right, bottom-right,
     * bottom-left. readState and writeState also use the array as the nine-value matrix buffer and
     * then rebuild the corners.
     */
    protected float[] originalPoints = new float[10];
    protected float[] corners = new float[8];
    boolean active = false;
    public int mode2 = 0;
    /**
     * Rotation in degrees shared by all instances. setStyle sets it, and applyAdjust mode 2 uses
     * it as the frame to scale in.
     */
    static float speed;

    static {
        paint.setStrokeWidth(0);
        paint.setColor(0xc0ff8000);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public int hitTest(float x, float y, boolean edge) {
        // Only edge tests can hit, and the point must lie within scale of the handle. For example,
        // handle (100,50), scale 20 and point (110,60) give 200 <= 400, a hit. The result, 2 or 3
        // depending on mode2, matches the applyAdjust modes.
        if (edge) {
            float xx = angle - x;
            float yy = thickness - y;
            return xx * xx + yy * yy <= scale * scale ? (mode2 == 0 ? 2 : 3) : 0;
        }
        return 0;
    }

    /**
     * Fits the picture into the layer rect inset by 2 px per side, scaling by the smaller ratio,
     * then doubles the height and caps it at the inset height. A 200x50 picture in a 104x54 rect
     * gets scale 0.5, giving 100x25, and the doubled height of 50 is within the cap.
     */
    public static void drawPictureThumbnail(int index, Picture pic) {
        Rect bounds = pictureBounds;
        bounds.right = pic.getWidth();
        bounds.bottom = pic.getHeight();

        Rect rect = ImageSession.layerRects[index];
        int maxHeight = (rect.height() - 4);
        int maxWidth = (rect.width() - 4);

        float scale = maxWidth / (float)bounds.width();
        float scaleY = maxHeight / (float)bounds.height();
        if (!(scale < scaleY)) scale = scaleY;

        int width = (int)(scale * bounds.width()); if (width <= 0) width = 1;
        int height = (int)(scale * bounds.height()); if (height <= 0) height = 1;
        height *= 2;
        if (height > maxHeight) height = maxHeight;

        Rect tmpRect = tmpBounds;
        tmpRect.left = rect.left + 2;
        tmpRect.top = rect.top + 2;
        tmpRect.right = tmpRect.left + width;
        tmpRect.bottom = tmpRect.top + height;

        Canvas canvas = ImageSession.layerCanvases[index];
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(tmpRect.left, tmpRect.top);
        canvas.scale(tmpRect.width()/(float)bounds.width(), tmpRect.height()/(float)bounds.height());
        pic.draw(canvas);
        canvas.restore();
    }

    @Override
    public RectF mapBounds(RectF out) {
        float[] corners = this.corners;
        out.set(corners[0], corners[1], corners[0], corners[1]);
        out.union(corners[2], corners[3]);
        out.union(corners[4], corners[5]);
        out.union(corners[6], corners[7]);
        out.inset(-1, -1);
        return out;
    }

    @Override
    public void translate(float xx, float yy) {
        // Corners are compared with half the given coordinates, and the nearest by squared
        // distance becomes the handle.
        float x = xx * 0.5f;
        float y = yy * 0.5f;
        float[] corners = this.corners;

        float dx0 = corners[0] - x;
        float dy0 = corners[1] - y;
        float closest = dx0 * dx0 + dy0 * dy0;
        int closestIndex = 0;
        for (int i = 2; i < 8; i += 2) {
            float dx = corners[i] - x;
            float dy = corners[i+1] - y;
            float length = dx * dx + dy * dy;
            if (length < closest) {
                closestIndex = i;
                closest = length;
            }
        }
        angle = corners[closestIndex];
        thickness = corners[closestIndex+1];

        // the opposite corner becomes the fixed point
        closestIndex += 4;
        if (closestIndex >= 8) closestIndex -= 8;

        // With mode2 0 the origin is the opposite corner; otherwise it is the mapped centre. Later
        // adjustments pivot on this origin.
        if (mode2 == 0) {
            offsetX = corners[closestIndex++];
            offsetY = corners[closestIndex];
        } else {
            float[] center = getCenter();
            offsetX = center[0];
            offsetY = center[1];
        }
    }

    @Override
    public void drawAt(float scale, float x, float y, Canvas canvas, boolean selected) {
        if (!selected) {
            canvas.drawBitmap(mode2 == 0 ? balloonBitmap : shadowBitmap,
                    x + angle * scale - 20,
                    y + thickness * scale - 20, borderPaint);
        }
    }

    @Override
    public void mapPoint(float at, float nextAt, float[] data) {
        float[] corners = this.corners;
        for (int i = 0; i < 8; i++) {
            // Blends the two packed corner sets: with at 0.25 and nextAt 0.75, data[0] 0 and
            // data[20] 100 give 25. Rotation is blended from entries 9 and 10 the same way.
            corners[i] = data[i] * nextAt + data[i+20] * at;
        }
        float rotation = data[9] * nextAt + data[10] * at;

        Matrix matrix = this.matrix;
        // The matrix is rebuilt from the blended, unrotated corners. Any blended rotation is then
        // applied about the mapped centre, and corners are remapped.
        matrix.setPolyToPoly(originalPoints, 0, corners, 0, 4);
        if (rotation != 0) {
            float[] center = new float[] {
                    posX * 0.5f, posY * 0.5f
            };

            matrix.mapPoints(center);
            matrix.postRotate(rotation, center[0], center[1]);
            matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        }
    }

    @Override
    public void setStyle(int style) {
        // Style 3 clears the shared rotation, and style 2 captures this layer's top-edge angle.
        // active reflects whether any layer is marked active.
        if (style == 3) {
            speed = 0;
        } else if (style == 2) {
            speed = (float) getAngle();
        }
        this.active = activeIndex >= 0;
    }

    @Override
    public void applyAdjust(int mode, float x, float y) {
        if (mode == 1) {
            translate2(x, y);
        } else if (mode == 2) {
            // Mode 2 scales each axis separately in a frame turned by speed. Both the old and new
            // handle are unrotated about the origin, and the ratios of their offsets become the
            // scale. With speed 0, origin (0,0), handle (100,50) and a move of (10,0), x scales by
            // 1.1 and y by 1.
            float[] corners = this.corners;
            float originX = offsetX;
            float originY = offsetY;

            Matrix tmpMatrix = tempMatrix;
            tmpMatrix.setRotate(-speed, originX, originY);

            float[] pts = new float[] {
                    angle, thickness, angle + x, thickness + y
            };
            tmpMatrix.mapPoints(pts);

            float dx1 = pts[0] - originX;
            float dx2 = pts[2] - originX;
            float dy1 = pts[1] - originY;
            float dy2 = pts[3] - originY;
            angle += x;
            thickness += y;

            Matrix matrix = this.matrix;
            matrix.postRotate(-speed, originX, originY);
            matrix.postScale(dx2 / dx1, dy2 / dy1, offsetX, offsetY);
            matrix.postRotate(speed, originX, originY);
            matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        } else if (mode == 3) {
            float[] corners = this.corners;
            float originX = offsetX;
            float originY = offsetY;
            float fixre = angle - originX;
            float newX = angle + x;
            float x1 = newX - originX;
            float fiximy = thickness - originY;
            float newY = thickness + y;
            float y1 = newY - originY;

            // A handle within 1 px of the origin is ignored, which keeps the ratio's divisor away
            // from zero.
            float length = FloatMath.sqrt(fixre * fixre + fiximy * fiximy);
            if (length > 1) {
                angle = newX;
                thickness = newY;

                // The uniform scale is the new distance over the old one: a handle 100 px from the
                // origin dragged to 150 px scales by 1.5.
                float ratio = FloatMath.sqrt(x1 * x1 + y1 * y1) / length;
                double cur = Math.atan2(y1, x1);
                double fixed = Math.atan2(fiximy, fixre);

                // Both branches wrap fixed minus cur into (-180, 180] degrees, so the rotation
                // below turns the layer by the handle's angular change the short way. Moving the
                // handle from 0 to 90 degrees gives degrees -90 and a postRotate of 90.
                double delta;
                if (fixed < cur)
                    delta = fixed - cur + Math.PI;
                else
                    delta = -(Math.PI - (fixed - cur));

                double degrees = Math.toDegrees(delta > 0 ? -(Math.PI - delta) : delta + Math.PI);

                Matrix matrix = this.matrix;
                matrix.postTranslate(-originX, -originY);
                matrix.postScale(ratio, ratio);
                matrix.postRotate((float)-degrees);
                matrix.postTranslate(originX, originY);
                matrix.mapPoints(corners, 0, originalPoints, 0, 4);
            }
        }
    }

    @Override
    public void transform(Matrix x) {
        matrix.postConcat(x);
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
    }

    @Override
    public void readState(DataInput in, int version) throws IOException {
        super.readState(in, version);
        // super.readState runs first, and resetOriginalPoints uses posX and posY, which must hold
        // the layer size by then.
        float[] m = originalPoints;
        for (int i = 0; i < 9; i++) {
            m[i] = in.readFloat();
        }
        matrix.setValues(m);
        resetOriginalPoints();
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
    }

    @Override
    public void writeState(DataOutput out) throws IOException {
        super.writeState(out);
        float[] m = originalPoints;
        // getValues overwrites the rectangle corners stored in the same array, so they are rebuilt
        // after writing.
        matrix.getValues(m);
        for (int i = 0; i < 9; i++) {
            out.writeFloat(m[i]);
        }
        resetOriginalPoints();
    }

    @Override
    public void connectTo(PicElement element, float fromScale, float toScale, float[] data) {
        // Fills data for mapPoint: entries 0 to 7 hold this layer's corners, 9 and 10 the two
        // top-edge angles, and 20 to 27 the other layer's corners.
        TransformLayer layer = (TransformLayer)element;

        float[] points = this.corners;
        float[] otherPoints = layer.corners;
        for (int i = 0; i < 8; i++) {
            data[i] = points[i];
            data[i+20] = otherPoints[i];
        }

        data[9] = (float) getAngle();
        data[10] = (float) layer.getAngle();

        // When either angle is non-zero, this layer's corners are stored with its own rotation
        // removed about its centre. mapPoint can then blend positions and angles separately and
        // reapply the blended rotation.
        if (data[9] != 0 || data[10] != 0) {
            float[] center = new float[] {
                    posX * 0.5f, posY * 0.5f
            };
            Matrix matrix = tempMatrix;
            matrix.set(this.matrix);
            matrix.mapPoints(center);
            matrix.postRotate(-data[9], center[0], center[1]);
            matrix.mapPoints(data, 0, originalPoints, 0, 4);
        }

        if (data[10] != 0) {
            float[] center = new float[] {
                    layer.posX * 0.5f, layer.posY * 0.5f
            };
            Matrix matrix = tempMatrix;
            matrix.set(layer.matrix);
            matrix.mapPoints(center);
            matrix.postRotate(-data[10], center[0], center[1]);
            matrix.mapPoints(data, 20, layer.originalPoints, 0, 4);
        }
    }

    public void flip(boolean x, boolean y) {
        // preScale flips in the layer's own coordinates about its rectangle centre, whatever its
        // rotation. winding is recomputed because a flip on one axis reverses it.
        matrix.preScale(x ? -1 : 1, y ? -1 : 1, posX * 0.5f, posY * 0.5f);
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        winding = getOrientation();
    }

    @Override public void reset() {
    }

    @Override
    public boolean drawMasked(float width, float height, float strokeWidth, Canvas canvas, Bitmap bitmap) {
        // Builds the corners' bounding box, with i advancing by 2 per pass to read x then y. It
        // returns true when the square of half-width strokeWidth around (width, height) fits
        // inside the box: box 0 to 100, point (50,50) and strokeWidth 10 give true.
        float[] corners = this.corners;
        float x1 = corners[0], x2 = corners[0];
        float y1 = corners[1], y2 = corners[1];
        for (int i = 2; i < 8; i++) {
            if (corners[i] < x1) x1 = corners[i];
            else if (corners[i] > x2) x2 = corners[i];
            i++;
            if (corners[i] < y1) y1 = corners[i];
            else if (corners[i] > y2) y2 = corners[i];
        }

        return width-strokeWidth >= x1 && width+strokeWidth <= x2
                && height-strokeWidth >= y1 && height+strokeWidth <= y2;
    }

    public void translate2(float x, float y) {
        // Moves the matrix and the cached corners by the same offset instead of remapping the
        // corners.
        Matrix matrix = this.matrix;
        matrix.postTranslate(x, y);
        float[] corners = this.corners;
        corners[0] += x; corners[1] += y;
        corners[2] += x; corners[3] += y;
        corners[4] += x; corners[5] += y;
        corners[6] += x; corners[7] += y;
    }

    @Override
    public void setIndex(int index) {
        // The index argument is ignored. This clears the active flag and releases any shared
        // active layer.
        active = this.active = false;
        if (activeIndex >= 0) {
            ImageSession.invalidateLayer(activeIndex);
            activeIndex = -1;
        }
    }

    protected void resetOriginalPoints() {
        this.originalPoints[6] = this.originalPoints[0] = 0;
        this.originalPoints[3] = this.originalPoints[1] = 0;
        this.originalPoints[2] = this.originalPoints[4] = posX;
        this.originalPoints[5] = this.originalPoints[7] = posY;
    }

    public void fitToCenter() {
        float[] center = getCenter();
        float[] corners = this.corners;
        // The scale per axis is the distance between opposite edge midpoints over the original
        // side, and the two are averaged. The matrix is rebuilt to only scale and centre, which
        // drops rotation, skew and flips.
        float scaleX = (float) Math.hypot(
                (corners[2] + corners[4] - (corners[0] + corners[6])) * 0.5f,
                (corners[3] + corners[5] - (corners[1] + corners[7])) * 0.5f
        ) / posX;
        float scaleY = (float) Math.hypot(
                (corners[4] + corners[6] - (corners[0] + corners[2])) * 0.5f,
                (corners[5] + corners[7] - (corners[1] + corners[3])) * 0.5f
        ) / posY;

        float scale = (scaleX + scaleY) * 0.5f;
        Matrix matrix = this.matrix;
        matrix.setTranslate(-posX * 0.5f, -posY * 0.5f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(center[0], center[1]);
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        winding = getOrientation();
    }

    protected double getAngle() {
        float[] corners = this.corners;
        // Direction of the top edge, from corner 0 to corner 1, in degrees within (-180, 180].
        return Math.atan2(corners[3] - corners[1], corners[2] - corners[0]) * (180.0f / Math.PI);
    }

    protected int getOrientation() {
        float[] corners = this.corners;
        // Sign of the cross product of (p0 - p1) and (p2 - p1). An unflipped w by h rectangle
        // gives -w*h and returns 1, while mirroring one axis returns -1.
        double d1 = corners[0] - corners[2];
        double d2 = corners[4] - corners[2];
        double dy1 = corners[1] - corners[3];
        if (d1 * (corners[5] - corners[3]) - dy1 * d2 < 0) {
            return 1;
        }
        return -1;
    }

    public float[] getCenter() {
        // Returns a new array on each call, holding the rectangle centre mapped through the
        // matrix.
        float[] center = new float[]{posX * 0.5f, posY * 0.5f};
        matrix.mapPoints(center);
        return center;
    }
}
