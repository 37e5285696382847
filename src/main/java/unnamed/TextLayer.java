/*
 * A transformable layer that draws a string as a Picture recorded from the glyph outline path, in
 * up to three passes: outline, then stroke, then fill, with an optional vertical gradient on the
 * fill. applyStyle, setFontIndex, setTextSize and the color setters change only the three Paints
 * and fields; the change becomes visible only after rebuildPicture re-records the Picture, which
 * update and placeText do. rebuildPicture also resets posX/posY to the padded picture size and
 * centerX/centerY to the path center, and update uses both pairs to keep the text anchored.
 * readState and writeState keep one fixed field order after the base state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.ixrerel.picsayfree.R;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TextLayer extends TransformLayer {
    /**
     * Read by rebuildPicture through getTextPath, so it must be non-null before update, placeText
     * or rebuildPicture runs.
     */
    public String text;
    /*package*/ int fontIndex;

    /*package*/ Picture picture;
    /*package*/ float centerX, centerY;

    /*package*/ Paint strokePaint, fillPaint, outlinePaint;
    /*package*/ int gradientColor;
    /*package*/ float outlineWidth, strokeWidth;
    /*package*/ boolean hasStroke, hasOutline, hasGradient;

    /**
     * Sets up three centered anti-aliased paints: outline and stroke draw as round-joined strokes,
     * fill as a solid; none gets a typeface until setFontIndex runs.
     */
    public TextLayer() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        // Starts at -1 so that the first setFontIndex call with a different index applies its
        // typeface to all three paints.
        fontIndex = -1;

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setTextAlign(Paint.Align.CENTER);

        flags |= 0x10000;
    }

    /**
     * Applies whichever inputs are given (null text, a size of 0 or less, or a null style leaves
     * that part unchanged), re-records the picture, then recomputes corners and winding from the
     * matrix.
     */
    public void update(String aString, float size, TextStyle style) {
        boolean adjustPos = (aString != null);
        if (adjustPos) this.text = aString;
        if (size > 0) {
            if (size != getTextSize()) setTextSize(size);
            adjustPos = true;
        }
        if (style != null) {
            applyStyle(style);
            adjustPos = true;
        }
        // keep the text's center in place while the picture is rebuilt
        if (adjustPos) {
            // The four preTranslates reduce to a shift by -oldLeft before the rebuild and +newLeft
            // after it, where left = center - pos/2 is the picture's left/top edge in text-path
            // coordinates; so each point of the text path keeps its on-screen place while padding
            // and picture size change.
            matrix.preTranslate(posX * 0.5f, posY * 0.5f);
            matrix.preTranslate(-centerX, -centerY);
        }

        rebuildPicture();

        if (adjustPos) {
            matrix.preTranslate(centerX, centerY);
            matrix.preTranslate(-posX * 0.5f, -posY * 0.5f);
        }

        resetOriginalPoints();
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        winding = getOrientation();
    }

    /**
     * Positions from scratch by replacing the matrix with a translation that puts the picture
     * center at (cx, cy): posX 100, posY 40 and center (200, 300) put the top-left at (150, 280).
     * Only fillPaint's size is set here.
     */
    public void placeText(float cx, float cy, String newText, float size, TextStyle style) {
        fillPaint.setTextSize(size);

        if (style != null) applyStyle(style);
        this.text = newText;
        rebuildPicture();
        matrix.setTranslate(-posX * 0.5f, -posY * 0.5f);
        matrix.postTranslate(cx, cy);
        resetOriginalPoints();
        matrix.mapPoints(corners, 0, originalPoints, 0, 4);
        winding = getOrientation();
    }

    /**
     * When this is the current layer, or when it has a picture, activeIndex comes from
     * ImageSession.selectLayer before the base setStyle runs; a non-current layer with a
     * non-negative index also draws its picture through drawPictureThumbnail.
     */
    @Override
    public void setStyle(int strInd) {
        if (this == ImageSession.currentLayer) {
            activeIndex = ImageSession.selectLayer(this);
        } else if (picture != null) {
            activeIndex = ImageSession.selectLayer(this);
            if (activeIndex >= 0) {
                drawPictureThumbnail(activeIndex, picture);
            }
        }
        super.setStyle(strInd);
    }

    /**
     * Writes one slot per active color in the order fill, gradient, stroke, outline, with type
     * codes 0 to 3, and returns how many it wrote (1 to 4), so both arrays need room for 4. The
     * codes match setStyleValue.
     */
    public int fillStyleArrays(int[] types, int[] colors) {
        int i = 0;
        types[i] = 0;
        colors[i] = fillPaint.getColor();
        i++;

        if (hasGradient) {
            types[i] = 1;
            colors[i] = gradientColor;
            i++;
        }
        if (strokeWidth > 0) {
            types[i] = 2;
            colors[i] = strokePaint.getColor();
            i++;
        }

        if (outlineWidth > 0) {
            types[i] = 3;
            colors[i] = outlinePaint.getColor();
            i++;
        }

        return i;
    }

    /**
     * Only changes the stored colors; the picture keeps the old ones until update or placeText
     * re-records it. Unknown type codes are ignored.
     */
    public void setStyleValue(int typeId, int value) {
        switch (typeId) {
            case 0:
                fillPaint.setColor(value);
                break;
            case 2:
                strokePaint.setColor(value);
                break;
            case 1:
                gradientColor = value;
                break;
            case 3:
                outlinePaint.setColor(value);
                break;
        }
    }

    // "text" as a four-character code
    @Override
    public int getKind() { return 1952807028; }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        // While active and current, the cached bitmap ImageSession.layerBitmaps[activeIndex] is
        // drawn from tmpBounds into pictureBounds instead of replaying the picture.
        if (active) {
            if (this == ImageSession.currentLayer) {
                canvas.drawBitmap(ImageSession.layerBitmaps[activeIndex], tmpBounds, pictureBounds,
                                  ImageSession.antialiasPaint);
            } else if (picture != null) {
                picture.draw(canvas);
            }
        } else if (picture != null) {
            picture.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean drawMasked(float cx, float cy, float radius, Canvas maskCanvas, Bitmap maskBitmap) {
        if (!super.drawMasked(cx, cy, radius, maskCanvas, maskBitmap)) return false;
        boolean result;
        if (picture != null) {
            maskCanvas.save();
            maskCanvas.concat(matrix);
            picture.draw(maskCanvas);
            maskCanvas.restore();
            // The hit result comes only from the alpha of pixel (0,0) after drawing; a layer
            // without a picture never hits.
            result = (maskBitmap.getPixel(0, 0) & 0xff000000) != 0;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void drawWithContext(Canvas canvas, Context ctx) {
        // draw sample text on canvas
        float margin = 4f;
        // The margin grows by half of each stroke width, so strokes drawn around the path stay
        // inside the canvas.
        if (hasOutline) margin += outlineWidth * 0.5f;
        if (hasStroke) margin += strokeWidth * 0.5f;
        float width = canvas.getWidth() - 2 * margin;
        float height = canvas.getHeight() - 2 * margin;

        String text = ctx.getString(R.string.sample_text_short);
        Path path = new Path();
        RectF pathBounds = new RectF();

        Paint tmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tmpPaint.setTypeface(PicElement.fontManager.getTypeface(fontIndex));
        tmpPaint.getTextPath(text, 0, text.length(), 0, 0, path);
        path.computeBounds(pathBounds, true);
        // Uniform fit: the smaller ratio wins, and the negated test also picks scaleY when scale
        // is NaN. E.g. a 100x50 canvas leaves 92x42, and a 200x40 path gives 0.46 and 1.05, so
        // 0.46.
        float scale = width / pathBounds.width();
        float scaleY = height / pathBounds.height();
        if (!(scale < scaleY)) {
            scale = scaleY;
        }

        Matrix pickMatrix = new Matrix();
        pickMatrix.setScale(scale, scale);
        pickMatrix.postTranslate(0.5f * width + margin, 0.5f * height + margin);
        // Applied first, so the path center moves to the origin, is then scaled, and finally lands
        // on the canvas center.
        pickMatrix.preTranslate(-pathBounds.centerX(), -pathBounds.centerY());
        path.transform(pickMatrix);
        if (hasOutline) {
            canvas.drawPath(path, outlinePaint);
        }
        if (hasStroke) {
            canvas.drawPath(path, strokePaint);
        }
        canvas.drawPath(path, fillPaint);
    }

    public float getTextSize() {
        return fillPaint.getTextSize();
    }

    public void setTextSize(float textSize) {
        fillPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
        outlinePaint.setTextSize(textSize);
    }

    @Override
    public void setRect(float x1, float y1, float x2, float y2) {
        // cx is the horizontal midpoint; cy is the vertical midpoint minus half of ascent+descent,
        // where ascent is negative: y1 0, y2 100, ascent -30 and descent 8 give cy 61.
        placeText(0.5f * (x2 - x1) + x1, 0.5f * (y2 - y1 - (fillPaint.ascent() + fillPaint.descent())) + y1,
                   text, getTextSize(), null);
    }

    @Override
    public void applyFilter(ColorMatrix cm) {
        float[] colorRot = cm.getArray();
        fillPaint.setColor(AppHelpers.applyColorMatrix(fillPaint.getColor(), colorRot));
        strokePaint.setColor(AppHelpers.applyColorMatrix(strokePaint.getColor(), colorRot));
        outlinePaint.setColor(AppHelpers.applyColorMatrix(outlinePaint.getColor(), colorRot));
        gradientColor = AppHelpers.applyColorMatrix(gradientColor, colorRot);
        // Re-records the picture with the new colors without moving it, since no text, size or
        // style is passed.
        update(null, -1, null);
    }

    /**
     * Inverse of applyStyle: widths are halved back to TextStyle units, and the fill color goes
     * into id.
     */
    public void exportStyle(TextStyle style) {
        style.hasStroke = strokeWidth > 0;
        style.strokeColor = strokePaint.getColor();
        style.strokeWidth = strokeWidth*0.5f;
        style.id = fillPaint.getColor();
        style.gradientColor = gradientColor;
        style.hasGradient = hasGradient;
        style.hasShadow = outlineWidth > 0;
        style.shadowRadius = 0.5f * outlineWidth;
        style.shadowColor = outlinePaint.getColor();
        style.fontIndex = fontIndex;
    }

    @Override
    public void readState(DataInput input, int version) throws IOException {
        super.readState(input, version);
        fillPaint.setColor(input.readInt());
        gradientColor = input.readInt();
        hasGradient = input.readBoolean();
        strokePaint.setColor(input.readInt());
        strokeWidth = input.readFloat();
        // hasStroke and hasOutline aren't stored; they are derived from the widths, matching
        // applyStyle, where a disabled effect gets width 0.
        hasStroke = strokeWidth > 0;
        strokePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(input.readInt());
        outlineWidth = input.readFloat();
        // Same summed outline width as applyStyle; the picture is not re-recorded here.
        outlinePaint.setStrokeWidth(outlineWidth + strokeWidth);
        hasOutline = outlineWidth > 0;
        setFontIndex(PicElement.fontManager.readFontId(input));
        setTextSize(input.readFloat());
        text = input.readUTF();
    }

    /**
     * This field order is the stream format readState reads back, so any change here needs the
     * matching change there.
     */
    @Override
    public void writeState(DataOutput output) throws IOException {
        super.writeState(output);
        output.writeInt(fillPaint.getColor());
        output.writeInt(gradientColor);
        output.writeBoolean(hasGradient);
        output.writeInt(strokePaint.getColor());
        output.writeFloat(strokeWidth);
        output.writeInt(outlinePaint.getColor());
        output.writeFloat(outlineWidth);
        PicElement.fontManager.writeFont(output, fontIndex);
        output.writeFloat(getTextSize());
        output.writeUTF(text);
    }

    /**
     * Uses corners[0] and corners[2] as the horizontal extent and corners[1] and corners[7] as the
     * vertical one; e.g. bounds 0..300 with an extent of -20..250 give dx 20.
     */
    public void keepWithin(float left, float top, float right, float bottom) {
        float pleft = corners[0], pright = corners[2];
        float dx, dy;
        float width = right - left;
        // Too wide: scale by width/posX about the mapped picture center, then move that center
        // midway between left and right; the vertical check below reads the recomputed corners.
        if (pright - pleft > width) {
            float scale = width / posX;
            float[] middle = { posX * 0.5f, posY * 0.5f };
            matrix.mapPoints(middle);
            matrix.postScale(scale, scale, middle[0], middle[1]);
            matrix.mapPoints(corners, 0, originalPoints, 0, 4);
            dx = (left + right) * 0.5f - middle[0];
        } else {
            if (pleft < left) dx = left - pleft;
            else if (pright > right) dx = right - pright;
            else dx = 0;
        }

        float ptop = corners[1], pbottom = corners[7], height = bottom - top;
        // Text taller than the bounds is not shifted vertically.
        if (posY > height) {
            dy = 0;
        } else {
            if (ptop < top) dy = top - ptop;
            else if (pbottom > bottom) dy = bottom - pbottom;
            else dy = 0;
        }

        if (dx != 0 || dy != 0) translate(dx, dy);
    }

    public void applyStyle(TextStyle settings) {
        hasStroke = settings.hasStroke;
        // Widths are stored doubled because a stroke paint spreads half its width on each side of
        // the path: shadowRadius 3 and strokeWidth 2 give outlineWidth 6 and strokeWidth 4.
        strokeWidth = hasStroke ? 2*settings.strokeWidth : 0;
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(settings.strokeColor);

        fillPaint.setColor(settings.id);
        gradientColor = settings.gradientColor;
        hasGradient = settings.hasGradient;

        hasOutline = settings.hasShadow;
        outlineWidth = hasOutline ? 2*settings.shadowRadius : 0;
        // The outline paint is drawn first and as wide as both effects together, so it shows
        // outlineWidth/2 beyond the stroke: with the numbers above, 10 against 4 leaves a 3-pixel
        // band.
        outlinePaint.setStrokeWidth(outlineWidth + strokeWidth);
        outlinePaint.setColor(settings.shadowColor);

        setFontIndex(settings.fontIndex);
    }

    /**
     * Must run after any paint or text change for that change to show; it also resets
     * centerX/centerY and posX/posY, which update and placeText read afterwards.
     */
    private void rebuildPicture() {
        Path uberPath = new Path();
        uberPath.setFillType(Path.FillType.WINDING);
        fillPaint.getTextPath(text, 0, text.length(), 0, 0, uberPath);
        RectF pathBound = new RectF();
        uberPath.computeBounds(pathBound, true);
        centerX = pathBound.centerX();
        centerY = pathBound.centerY();

        // Negative half of both widths, so inset enlarges the bounds: strokeWidth 4 and
        // outlineWidth 6 give -5, padding each side by 5.
        float borderWidth = -0.5f * (strokeWidth + outlineWidth);
        if (hasGradient) {
            fillPaint.setShader(new LinearGradient(0, -borderWidth, 0, pathBound.height() + borderWidth,
                                                    fillPaint.getColor(), gradientColor, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setShader(null);
        }

        pathBound.inset(borderWidth, borderWidth);
        // Moves the padded bounds' top-left corner to (0,0), the picture's origin.
        uberPath.offset(-pathBound.left, -pathBound.top);
        posX = pathBound.width();
        posY = pathBound.height();
        Picture picture = new Picture();
        // The recording size is rounded up so the fractional part of the padding isn't clipped.
        Canvas canvas = picture.beginRecording((int) FloatMath.ceil(posX), (int) FloatMath.ceil(posY));
        if (hasOutline) {
            canvas.drawPath(uberPath, outlinePaint);
        }
        if (hasStroke) {
            canvas.drawPath(uberPath, strokePaint);
        }
        canvas.drawPath(uberPath, fillPaint);
        picture.endRecording();
        this.picture = picture;
        // For the current layer, draw shows the cached bitmap instead of the picture, so
        // ImageSession.clearActiveLayer is called after each rebuild.
        if (this == ImageSession.currentLayer) ImageSession.clearActiveLayer();
    }

    public final void setFontIndex(int newIndex) {
        if (fontIndex != newIndex) {
            this.fontIndex = newIndex;
            Typeface index = PicElement.fontManager.getTypeface(fontIndex);
            fillPaint.setTypeface(index);
            strokePaint.setTypeface(index);
            outlinePaint.setTypeface(index);
            // Re-applies the fill size to the stroke and outline paints after the typeface change.
            setTextSize(getTextSize());
        }
    }

    /**
     * Re-records the picture without moving the layer.
     */
    @Override
    public void release() {
        update(null, -1, null);
    }
}
