/*
 * Models a word balloon as a picture item whose geometry is a center, a box size and a tail point.
 * Every change to that geometry ends in render(), which rebuilds the inherited transform from the
 * center; style and text edits only call stampTime(). drawContent builds the outline with
 * bodyPath, then paints the fill, a fixed black stroke and the centred text; drawWithAlpha reuses
 * it for a scaled preview. readFrom and writeTo must keep one shared field order.
 */
package com.ixrerel.PicSay;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ixrerel.PicSayUI.Legacy.TextStyle;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A word balloon: a shape of one of eight types around its center, an optional tail pointing at
 * (tailX, tailY), and its text. Stored in a document as the "wrdb" chunk. The text colors, the
 * balloon's color (backColor), outline, shadow and font come from a TextStyle.
 */
public class ShapeElement extends PictureItem implements Drawable2.Tagger {
    /** Outlines of the scream and thought balloons, in any unit box; set when the app starts. */
    public static Path balloonPath, speechPath;

    /**
     * These codes are written with writeInt, so their values must not change; CAPTION alone has no
     * tail, POINTER draws as RECTANGLE, and SPEECH, WHISPER and unknown codes draw as ovals.
     */
    static final int SPEECH = 0, RECTANGLE = 1, THOUGHT = 2, WHISPER = 3, ROUNDED = 4, SCREAM = 5,
            CAPTION = 6, POINTER = 7;

    public float centerX, centerY, tailX, tailY;
    /** Line height, as a share of the font's own line spacing. */
    public float textScale = 1.0f;

    int shapeType;
    float textSize = 16.0f;
    String text = "";
    final TextStyle style = new TextStyle();
    /**
     * Returned by getTagger whatever create is.
     */
    final RefCounter content = new RefCounter();

    public ShapeElement() {
        style.resetDefaults();
        // Black text on a white balloon.
        style.fillColor = 0xff000000;
        style.backColor = 0xffffffff;
        style.outlineEnabled = false;
        width = 200;
        height = 120;
        centerX = width * 0.5f;
        centerY = height * 0.5f;
        tailX = centerX;
        // The default 200 by 120 box puts the center at (100, 60) and the tail at y 180, 60 below
        // the bottom edge.
        tailY = height + 60;
        // Builds the transform from the defaults so a fresh balloon is placed before any other
        // call.
        render();
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int type) {
        // No range check: a code outside 0 to 7 draws as an oval with a wedge tail.
        shapeType = type;
        stampTime();
    }

    public int getFontId() {
        return style.fontId;
    }

    public void setFontId(int id) {
        style.fontId = id;
        stampTime();
    }

    public float getTextSizePx() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
        stampTime();
    }

    public boolean hasTail() {
        return shapeType != CAPTION;
    }

    public void setTail(float x, float y) {
        tailX = x;
        tailY = y;
        stampTime();
    }

    @Override
    public void setTag(String tag) {
        // Null becomes "" so StaticLayout and writeUTF always get a string.
        text = tag != null ? tag : "";
        stampTime();
    }

    @Override
    public String getTag() {
        return text;
    }

    /**
     * Centers the balloon on (x, y), moved inside the area from (left, top) to (right, bottom),
     * with its tail below it.
     */
    public void placeAt(float x, float y, float left, float top, float right, float bottom) {
        float hw = width * 0.5f, hh = height * 0.5f;
        // Each axis is clamped with max outside min, so when the area is narrower than the box the
        // left or top bound wins.
        centerX = Math.max(left + hw, Math.min(x, right - hw));
        // The bottom bound leaves a full height below the box for the tail: a 200 by 120 balloon
        // in an area (0, 0) to (300, 400) tapped at (290, 390) gets center (200, 280).
        centerY = Math.max(top + hh, Math.min(y, bottom - hh * 2));
        // In that example the tail goes to y 400, capped at the bottom edge instead of 280 + 120;
        // setTail stamps the time before render repositions.
        setTail(centerX, Math.min(centerY + height, bottom));
        render();
    }

    public boolean sameStyle(ShapeElement other) {
        // Compares shape, text size, line scale, font, text, balloon and outline colours and
        // outline width only; gradient, glow, shadow, text and geometry are not compared.
        return shapeType == other.shapeType && textSize == other.textSize && textScale == other.textScale
                && style.fontId == other.style.fontId && style.fillColor == other.style.fillColor
                && style.backColor == other.style.backColor && style.outlineEnabled == other.style.outlineEnabled
                && style.outlineColor == other.style.outlineColor && style.outlineWidth == other.style.outlineWidth;
    }

    @Override
    public Drawable2.Persistable getPersistable(Drawable2.Persistable persistable) {
        // Reuses a TextStyle the caller passes in, so repeated calls need not allocate; any other
        // object is replaced by a new style.
        TextStyle copy = persistable instanceof TextStyle ? (TextStyle) persistable : new TextStyle();
        copyStyle(style, copy);
        return copy;
    }

    @Override
    public void setPersistable(Drawable2.Persistable persistable) {
        // Throws ClassCastException when persistable is not a TextStyle; copying into the final
        // style field keeps its identity.
        copyStyle((TextStyle) persistable, style);
        stampTime();
    }

    static void copyStyle(TextStyle from, TextStyle to) {
        to.fillColor = from.fillColor;
        to.backColor = from.backColor;
        to.gradientEndColor = from.gradientEndColor;
        to.gradientEnabled = from.gradientEnabled;
        to.outlineEnabled = from.outlineEnabled;
        to.outlineColor = from.outlineColor;
        to.outlineWidth = from.outlineWidth;
        to.glowEnabled = from.glowEnabled;
        to.glowColor = from.glowColor;
        to.glowWidth = from.glowWidth;
        to.shadowEnabled = from.shadowEnabled;
        to.shadowColor = from.shadowColor;
        to.shadowBlur = from.shadowBlur;
        to.shadowDx = from.shadowDx;
        to.shadowDy = from.shadowDy;
        to.fontId = from.fontId;
    }

    /** Colors by key: 0 text, 2 text outline, 4 balloon, 5 shadow. Returns how many it wrote. */
    @Override
    public int applyInts(int[] keys, int[] values, int index) {
        // Writes from index onward, so each array needs room for up to four entries; with outline
        // on and shadow off it writes keys 0, 2, 4 and returns 3.
        int start = index;
        keys[index] = 0;
        values[index++] = style.fillColor;
        if (style.outlineEnabled) {
            keys[index] = 2;
            values[index++] = style.outlineColor;
        }
        keys[index] = 4;
        values[index++] = style.backColor;
        if (style.shadowEnabled) {
            keys[index] = 5;
            values[index++] = style.shadowColor;
        }
        return index - start;
    }

    /** Sets the color of key as applyInts numbers them. */
    @Override
    public void setSize(int key, int color) {
        // Keys follow applyInts; any other key changes no colour but still stamps the time.
        switch (key) {
        case 0: style.fillColor = color; break;
        case 2: style.outlineColor = color; break;
        case 4: style.backColor = color; break;
        case 5: style.shadowColor = color; break;
        }
        stampTime();
    }

    /** Six values: center x and y, tail x and y, width and height. */
    @Override
    public int getValues(float[] e, int mask) {
        // A null array just reports the count, so a caller can size its array first.
        if (e != null) {
            e[0] = centerX;
            e[1] = centerY;
            e[2] = tailX;
            e[3] = tailY;
            e[4] = width;
            e[5] = height;
        }
        return 6;
    }

    /**
     * Six values as getValues gives them, or nine: a matrix for the balloon's box (the object
     * menu's rotate and flip), applied as its change from the box's own placement.
     */
    @Override
    public void setMatrixValues(float[] e, int count) {
        // Nine values are a row-major 3 by 3 matrix for the box in its own frame (0, 0) to (width,
        // height).
        if (count == 9) {
            Matrix change = new Matrix();
            change.setValues(e);
            // The pre-translation moves the center to (width / 2, height / 2) first, so a matrix
            // that only translates by (centerX - width / 2, centerY - height / 2) leaves the
            // balloon where it is.
            change.preTranslate(width * 0.5f - centerX, height * 0.5f - centerY);
            concatMatrix(change);
            return;
        }
        // Six values come in the order getValues writes them.
        centerX = e[0];
        centerY = e[1];
        tailX = e[2];
        tailY = e[3];
        width = e[4];
        height = e[5];
        render();
    }

    /** An edited balloon takes the place of the one it replaces: its centre and tail. */
    @Override
    public void copyExtraFrom(Drawable2 d, float w, float h, float scale, float angle) {
        super.copyExtraFrom(d, w, h, scale, angle);
        // d must be a ShapeElement, or the cast throws.
        ShapeElement old = (ShapeElement) d;
        centerX = old.centerX;
        centerY = old.centerY;
        setTail(old.tailX, old.tailY);
        render();
    }

    @Override
    public void concatMatrix(Matrix matrix) {
        float[] pts = { centerX, centerY, tailX, tailY };
        // Center and tail are mapped as points, so translation moves them.
        matrix.mapPoints(pts);
        centerX = pts[0];
        centerY = pts[1];
        tailX = pts[2];
        tailY = pts[3];
        float[] size = { width, height };
        // Width and height are mapped together as one vector, which ignores translation: a 90
        // degree turn maps (200, 120) to (-120, 200), and the absolute values swap the box's
        // sides.
        matrix.mapVectors(size);
        // Absolute values keep the size positive after a mirror.
        width = Math.abs(size[0]);
        height = Math.abs(size[1]);
        render();
    }

    @Override
    public void translateBy(float dx, float dy) {
        // Center and tail move by the same amount, so the tail keeps its offset from the body.
        centerX += dx;
        centerY += dy;
        tailX += dx;
        tailY += dy;
        render();
    }

    /** The transform maps the balloon's box, (0, 0) to (width, height), around its center. */
    @Override
    public void render() {
        // Puts the box's top left corner at the transform's origin: center (100, 60) with a 200 by
        // 120 box gives a translation of (0, 0).
        transform.setTranslate(centerX - width * 0.5f, centerY - height * 0.5f);
        flags |= 0x00030000;
    }

    @Override
    public void setOriginalMatrix(ColorMatrix matrix) {
    }

    @Override
    public RefCounter getTagger(boolean create) {
        return content;
    }

    @Override
    public int getType() {
        return 2003985506; // 'wrdb'
    }

    @Override
    public void drawContent(Canvas canvas, RefCounter rc) {
        RectF box = new RectF(centerX - width * 0.5f, centerY - height * 0.5f, centerX + width * 0.5f,
                centerY + height * 0.5f);
        Path body = bodyPath(box);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (style.shadowEnabled)
            paint.setShadowLayer(Math.max(style.shadowBlur, 0.1f), style.shadowDx, style.shadowDy, style.shadowColor);
        paint.setColor(style.backColor);
        canvas.drawPath(body, paint);
        // Cleared before the stroke so only the filled body casts a shadow.
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        // The balloon's outline is always 3 pixels and black; style.outlineColor affects only the
        // text.
        paint.setStrokeWidth(3);
        paint.setColor(0xff000000);
        if (shapeType == WHISPER)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 6 }, 0));
        canvas.drawPath(body, paint);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(FontManager.getInstance().getTypeface(style.fontId));
        // Text wraps at three quarters of the box width, 150 for a 200 wide box, and never below 1
        // because StaticLayout needs a positive width.
        int textWidth = Math.max(1, (int) (width * 0.75f));
        StaticLayout layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER,
                textScale, 0, false);
        canvas.save();
        // Shifts the canvas so the laid-out block is centred on the balloon's center; save and
        // restore keep the shift from leaking to later drawing.
        canvas.translate(centerX - textWidth * 0.5f, centerY - layout.getHeight() * 0.5f);
        if (style.outlineEnabled) {
            textPaint.setStyle(Paint.Style.STROKE);
            // The stroke is twice outlineWidth because the fill drawn afterwards covers its inner
            // half.
            textPaint.setStrokeWidth(style.outlineWidth * 2);
            textPaint.setColor(style.outlineColor);
            layout.draw(canvas);
            // Back to FILL so the fill pass below is not stroked.
            textPaint.setStyle(Paint.Style.FILL);
        }
        textPaint.setColor(style.fillColor);
        layout.draw(canvas);
        canvas.restore();
    }

    /** The balloon's outline in box, with its tail unless it has none. */
    Path bodyPath(RectF box) {
        Path path = new Path();
        switch (shapeType) {
        case RECTANGLE:
        case CAPTION:
        case POINTER:
            path.addRect(box, Path.Direction.CW);
            break;
        case ROUNDED:
            // Corners round at a quarter of the height: 30 for a 120 high box.
            path.addRoundRect(box, box.height() * 0.25f, box.height() * 0.25f, Path.Direction.CW);
            break;
        case SCREAM:
        case THOUGHT:
            // Scream balloons use balloonPath and thought balloons speechPath; FILL stretches the
            // outline's bounds onto the box without keeping its aspect ratio.
            Path shape = shapeType == SCREAM ? balloonPath : speechPath;
            if (shape != null) {
                RectF bounds = new RectF();
                shape.computeBounds(bounds, true);
                Matrix fit = new Matrix();
                fit.setRectToRect(bounds, box, Matrix.ScaleToFit.FILL);
                shape.transform(fit, path);
                break;
            }
            // Without the loaded outline these are drawn as ovals.
        default:
            path.addOval(box, Path.Direction.CW);
        }
        if (hasTail()) {
            if (shapeType == THOUGHT) {
                // Bubbles shrinking toward the tail point.
                for (int i = 1; i <= 3; i++) {
                    // Bubbles sit at 62.5, 75 and 87.5 percent of the way from center to tail; for
                    // a 120 high balloon their radii are 11.6, 8.4 and 5.2.
                    float t = i / 4.0f;
                    float r = height * 0.08f * (4 - i) / 3 + 2;
                    path.addCircle(centerX + (tailX - centerX) * (0.5f + t * 0.5f),
                            centerY + (tailY - centerY) * (0.5f + t * 0.5f), r, Path.Direction.CW);
                }
            } else {
                // A wedge from inside the body to the tail point.
                float dx = tailX - centerX, dy = tailY - centerY;
                float len = (float) Math.hypot(dx, dy);
                // A tail at the center has no direction, so no wedge is added and a division by
                // zero is avoided.
                if (len > 0) {
                    // The normal to the tail's direction, scaled to 12 percent of the shorter
                    // side, is the base's half width: for 200 by 120 with the tail straight down
                    // the base runs from centerX - 14.4 to centerX + 14.4.
                    float nx = -dy / len * Math.min(width, height) * 0.12f;
                    float ny = dx / len * Math.min(width, height) * 0.12f;
                    Path tail = new Path();
                    tail.moveTo(centerX + nx, centerY + ny);
                    tail.lineTo(tailX, tailY);
                    tail.lineTo(centerX - nx, centerY - ny);
                    tail.close();
                    // The union merges wedge and body into one outline, so the stroke has no line
                    // where they meet.
                    path.op(tail, Path.Op.UNION);
                }
            }
        }
        return path;
    }

    /** Draws the balloon fitted into the canvas, inset by 4 * alpha, as in a picker cell. */
    @Override
    public void drawWithAlpha(Canvas canvas, float alpha) {
        // Padding is rounded to whole pixels: alpha 1 gives 4.
        float pad = Math.round(4 * alpha);
        float w = canvas.getWidth() - 2 * pad, h = canvas.getHeight() - 2 * pad;
        float extent = hasTail() ? 1.5f : 1.0f;
        // A tail needs half a height more room below the box: a 100 by 100 canvas at alpha 1
        // leaves 92 by 92 and gives a scale of min(92 / 200, 92 / 180), 0.46.
        float scale = Math.min(w / width, h / (height * extent));
        canvas.save();
        // Moves the box's top left corner to the padded, centred spot, allowing for where the box
        // sits in item coordinates.
        canvas.translate(pad + (w - width * scale) * 0.5f - (centerX - width * 0.5f) * scale,
                pad + (h - height * extent * scale) * 0.5f - (centerY - height * 0.5f) * scale);
        canvas.scale(scale, scale);
        // Draws a copy with a fixed tail, so the preview never changes this balloon's own tail.
        ShapeElement sample = (ShapeElement) copy();
        sample.tailX = centerX - width * 0.2f;
        // One height below the center is half a height below the box, which fits the 1.5 extent
        // reserved above.
        sample.tailY = centerY + height;
        sample.drawContent(canvas, null);
        canvas.restore();
    }

    @Override
    public void copyFrom(Object o) {
        // The superclass copies the inherited state first; the text String is shared and the style
        // is copied field by field into the final style.
        super.copyFrom(o);
        ShapeElement that = (ShapeElement) o;
        centerX = that.centerX;
        centerY = that.centerY;
        tailX = that.tailX;
        tailY = that.tailY;
        textScale = that.textScale;
        shapeType = that.shapeType;
        textSize = that.textSize;
        text = that.text;
        copyStyle(that.style, style);
    }

    @Override
    public ShapeElement copy() {
        // The new object's constructor defaults are all overwritten by copyFrom.
        ShapeElement copy = new ShapeElement();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void readFrom(DataInputStream in, int size) throws IOException {
        // Field order must match writeTo exactly, or existing documents read wrongly.
        centerX = in.readFloat();
        centerY = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        tailX = in.readFloat();
        tailY = in.readFloat();
        shapeType = in.readInt();
        textSize = in.readFloat();
        textScale = in.readFloat();
        text = in.readUTF();
        style.readFrom(in, size);
        // Rebuilds the transform from the center and size just read.
        render();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Same order as readFrom; writeUTF throws UTFDataFormatException for text longer than
        // 65535 encoded bytes.
        out.writeFloat(centerX);
        out.writeFloat(centerY);
        out.writeFloat(width);
        out.writeFloat(height);
        out.writeFloat(tailX);
        out.writeFloat(tailY);
        out.writeInt(shapeType);
        out.writeFloat(textSize);
        out.writeFloat(textScale);
        out.writeUTF(text);
        style.writeTo(out);
    }
}
