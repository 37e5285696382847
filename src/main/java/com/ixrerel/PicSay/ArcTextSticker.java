/*
 * Draws a multi-line text sticker whose lines can be bent along concentric circular arcs, with an
 * optional stroke, a wider outer outline, a vertical gradient fill and an offset shadow. Setters
 * only flip dirty bits in the inherited flags field. layoutText turns the text into per-line paths
 * and bounds when FLAG_LINES_DIRTY is set. buildPictures then records one Picture per line when
 * FLAG_PICTURES_DIRTY is set, and getTagger drives both stages before drawContent replays the
 * pictures under transform. Style is saved either as a TextStyle or as a binary record followed by
 * optional tagged chunks.
 */
package com.ixrerel.PicSay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.view.PlatformCompat;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.PicSayUI.Legacy.TextStyle;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds the text, three paints and the cached layout. The inherited flags field carries both the
 * style switches and the dirty bits that decide which cached stage must be rebuilt before drawing.
 */
public class ArcTextSticker extends PictureItem implements Drawable2.Tagger {
    /**
     * Full width given to strokePaint; a value of zero or less clears FLAG_STROKE_ENABLED.
     * TextStyle stores half of it.
     */
    public float strokeWidth;
    /**
     * Extra width of the outer outline. outlinePaint is stroked with outlineWidth plus
     * strokeWidth, so the outline always reaches past the stroke.
     */
    public float outlineWidth;
    /**
     * Degrees spanned by the widest line. The sign picks the bottom or top arc branch in
     * layoutText, and a magnitude of 1/64 or less leaves the text straight.
     */
    public float arcAngle;
    public float shadowDx;
    public float shadowDy;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int shadowColor;

    /**
     * Last recorded pictures, one per line. getTagger throws this away when it is still referenced
     * and records a new set.
     */
    PictureBundle mPictureCache;

    /**
     * End color of a vertical gradient that starts at the fill color. It is used only while
     * FLAG_GRADIENT is set.
     */
    int gradientColor;
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Center of the padded layout bounds before they are shifted to the origin, adjusted for
     * alignment, stroke and shadow. copyExtraFrom uses it to keep the text anchored when the size
     * changes.
     */
    float centerX;
    float centerY;

    /**
     * Per-font size factor. The paints hold the displayed size divided by this, so getFontSize
     * reports the displayed size.
     */
    float fontScale = 1.0f;
    int fontIndex = -1;
    float shadowRadius;

    String text;

    public float lineSpacing = 1.0f;

    /**
     * Style switches and dirty bits kept in flags. Bits 14 and 15 hold the alignment: 0 center, 1
     * left, 2 right.
     */
    private static final int FLAG_STROKE_ENABLED = 0x100;
    private static final int FLAG_SHADOW = 0x400;
    private static final int FLAG_GRADIENT = 0x800;
    private static final int FLAG_OUTLINE_ENABLED = 0x1000;
    private static final int FLAG_TEXT_ALIGN_MASK = 0x3 << 14;
    private static final int FLAG_SIZE_CHANGED = 0x10000;
    private static final int FLAG_MATRIX_CHANGED = 0x20000;
    private static final int FLAG_PREPARING = 0x40000;
    private static final int FLAG_PICTURES_DIRTY = 0x80000;
    private static final int FLAG_LAYOUT_CHANGED = 0x200000;
    private static final int FLAG_DIMENSION_DIRTY = 0x400000;
    private static final int FLAG_LINES_DIRTY = 0x800000;

    /**
     * One line of text: the character range start to end, a path, its bounds in sticker
     * coordinates, and arcShift. For straight text the path holds the glyph outlines; for arc text
     * it holds the circular baseline that the text is drawn along.
     */
    private static final class TextLine {
        final Path path = new Path();
        int start, end;
        float left, top, right, bottom, shift, baseline;
        float arcShift; // Horizontal shift for path on arc text
    }

    private int lineCount;
    /**
     * Grows in steps of four, and its entries are reused across layouts so their paths are not
     * reallocated.
     */
    private TextLine[] lines = new TextLine[1];

    /**
     * Starts centered, with a white fill and a black 4-pixel stroke with round joins, and no
     * outline, gradient or shadow.
     */
    public ArcTextSticker() {
        Paint.Align align = Paint.Align.CENTER;

        strokePaint.setStyle( Paint.Style.STROKE );
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setTextAlign(align);

        outlinePaint.setStyle( Paint.Style.STROKE );
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setTextAlign(align);

        fillPaint.setStyle( Paint.Style.FILL );
        fillPaint.setTextAlign(align);

        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.BLACK);

        float width = 4f;
        strokeWidth = width;
        flags = strokeWidth > 0 ? (flags | FLAG_STROKE_ENABLED) : (flags & ~FLAG_STROKE_ENABLED);
        strokePaint.setStrokeWidth( width );

        tag = 1;
    }

    /**
     * Returns null in every case. It does work only while FLAG_LINES_DIRTY is set. It splits the
     * text at newlines, builds each line's glyph path, replaces the paths with arcs when arcAngle
     * asks for it, unions the bounds padded by half the stroke and by the shadow offset, and
     * shifts everything so the top-left corner lands at (0,0). It sets FLAG_PICTURES_DIRTY so that
     * the next getTagger records new pictures.
     */
    Path layoutText() {
        int flags = this.flags;

        if ((flags & FLAG_LINES_DIRTY) == 0)
            return null;

        this.flags &= ~FLAG_LINES_DIRTY;
        this.flags |= FLAG_LAYOUT_CHANGED;
        this.flags |= FLAG_PICTURES_DIRTY;

        int align = getAlignment();

        RectF r = new RectF();

        // The outline paint is stroked with this sum, so half of it extends past the glyph edges
        // and has to be added to the bounds.
        float strokeWidth = this.strokeWidth + this.outlineWidth;
        boolean hasShadow = (flags & FLAG_SHADOW) != 0;

        String text = this.text;
        float lineY = 0.0f;
        // During the first pass maxW tracks the widest half-extent, which sets the arc radius. It
        // is reset and reused as the right bound afterwards.
        float maxW = -Float.MAX_VALUE, maxH;
        TextLine[] lines = this.lines;
        int nl = 0;
        float lineSpacing = this.lineSpacing;
        float lineH = fillPaint.descent() - fillPaint.ascent();
        // Equals lineH times lineSpacing. For example, lineH 40 with spacing 1.5 gives an advance
        // of 60.
        float lineAdvance = lineH + (lineSpacing - 1.0f) * lineH;
        int len = text.length();

        int ls = 0;
        // Runs one index past the end with the sentinel 0, so a final line with no trailing
        // newline is still emitted. Empty lines (i == ls) create no TextLine but still move lineY
        // down by one advance.
        for (int i = 0; ; i++) {
            char c = (i < len ? text.charAt(i) : 0);

            if (c == '\n' || c == 0) {
                if (i > ls) {
                    // New line
                    int ml = lines.length;
                    if (nl >= ml) {
                        // Rounds the capacity up to the next multiple of four above ml. For
                        // example, ml 1 gives 4 and ml 4 gives 8. Existing entries are copied
                        // over.
                        lines = new TextLine[(ml + 4) & ~3];

                        System.arraycopy(this.lines, 0, lines, 0, ml);
                        this.lines = lines;
                    }
                    TextLine tl = lines[nl];

                    if (tl == null)
                        lines[nl] = tl = new TextLine();

                    tl.start = ls;
                    tl.end = i;

                    Path p = tl.path;
                    p.reset();
                    p.setFillType(Path.FillType.WINDING);
                    // Lays the glyphs at x 0 using the paint's alignment. Centered text straddles
                    // x 0, left-aligned text starts there and right-aligned text ends there, with
                    // the baseline at lineY.
                    fillPaint.getTextPath(text, ls, i, 0.0f, lineY, p);
                    p.computeBounds(r, true);

                    float l = r.left;
                    float t = r.top;
                    float rr = r.right;
                    float b = r.bottom;
                    tl.left = l;
                    tl.top = t;
                    tl.right = rr;
                    tl.bottom = b;
                    tl.shift = 0;
                    tl.baseline = lineY;

                    // The half-width used for the arc radius. A centered line from -50 to 60 gives
                    // 60, and a left-aligned line from 0 to 120 gives half of 120, which is also
                    // 60.
                    float extent;
                    switch (align) {
                        case 1: // Left aligned
                            extent = 0.5f * rr;
                            break;
                        case 2: // Right aligned
                            extent = l * -0.5f;
                            break;
                        default:
                            extent = Math.max(-l, rr);
                            break;
                    }
                    if (extent > maxW) maxW = extent;

                    ++nl;
                }

                ls = i + 1;
                lineY += lineAdvance;
            }

            if (c == 0)
                break;
        }
        lineCount = nl;

        // The same test appears in buildPictures. Both must agree on whether a line's path is an
        // arc baseline or glyph outlines.
        if (arcAngle != 0.0f && Math.abs(arcAngle) > 1.0f / 64.0f) {
            float angle = arcAngle;

            // Keeps the angle half a degree short of a full turn on either side.
            if (angle > 360.0f-0.5f)
                angle = 360.0f-0.5f;
            else if (angle < -360f+0.5f)
                angle = -360f+0.5f;

            // Radius of the circle on which the widest line spans the requested angle
            float XY = (float)(2.0f * maxW * 180f / (Math.PI * Math.abs(angle)));

            // XY is the radius at which an arc of length 2·maxW spans the angle. For example, maxW
            // 60 and 90 degrees give 2·60·180/(π·90) ≈ 76.4. For bottom arcs the first line gets
            // (nl-1) advances more, because each later line shrinks the radius by one advance.
            if (angle > 0.0f)
                XY += (nl - 1) * lineAdvance;

            float y0 = 0;

            // y0 is this line's vertical offset, one lineAdvance per line. The straight glyph path
            // is dropped and replaced by a circular baseline.
            for (int i = 0; i < nl; i++) {
                TextLine tl = lines[i];

                float top = tl.top;
                float bottom = tl.bottom;

                // Top and bottom of the glyphs measured from this line's own baseline.
                float t = top - y0;
                float b = bottom - y0;

                Path p = tl.path;
                p.rewind();

                // The circle's topmost point sits at y0 and its center at y0 + XY. A = maxW / XY
                // is half the spanned angle in radians; 60 / 76.4 ≈ 0.785, which is 45 degrees,
                // half of 90. Once 2A reaches π the text wraps past the sides, so the full outer
                // radius serves as the half-width.
                if (angle > 0.0f) {
                    // Bottom arc text
                    float halfW = XY - t;
                    double A = maxW / XY;
                    double cosA = -Math.cos(A);
                    float y2;

                    if (2.0 * A >= Math.PI) {
                        // Circle
                        y2 = (float)(halfW * cosA);
                    } else {
                        // The horizontal half-width is the outer radius times sin(A). The bottom
                        // is where the inner edge at the arc's ends lies, measured from the
                        // circle's center.
                        halfW = (float)(halfW * Math.sin(A));
                        y2 = (float)((XY - b) * cosA);
                    }

                    tl.left = -halfW;
                    tl.right = halfW;
                    tl.bottom = XY + y2 + y0;

                    float centerX;
                    float radius = XY;
                    r.left = -radius;
                    r.right = radius;
                    r.top = y0;
                    r.bottom = r.top + 2.0f * radius;

                    // The center case starts at 90.25 degrees and sweeps 359.5, so the path's
                    // midpoint is 269.75 + 0.25 = 270 degrees, the top point (0, y0). Left
                    // alignment prepends a 100-unit lead-in before the top point. Right alignment
                    // ends at the top point and then appends a 100-unit lead-out.
                    switch (align) {
                        case 1: // Left aligned
                            centerX = 100.0f;
                            p.moveTo(-centerX, y0);
                            p.arcTo(r, -90.0f, 360.0f- 0.5f, false);
                            break;
                        case 2: // Right aligned
                            centerX = -100.0f;
                            p.arcTo(r, -90.0f + 0.5f, 360.0f - 0.5f, true);
                            p.lineTo(-centerX, y0);
                            break;
                        default:
                            centerX = 0.0f;
                            p.arcTo(r, 90.25f, 360.0f-0.5f, true);
                            break;
                    }

                    // Passed as the horizontal offset to drawTextOnPath, and matched to the
                    // 100-unit lead-in or lead-out.
                    tl.arcShift = centerX;
                    // Shrinks the radius by the same amount that y0 grows, so every line's circle
                    // keeps the center y0 + XY. The lines stay concentric.
                    XY -= lineAdvance;
                } else {
                    // Top arc text
                    float halfW = XY + b;
                    double A = maxW / XY;
                    double cosA = -Math.cos(A);
                    float y2;

                    if (2.0 * A >= Math.PI) {
                        // Circle
                        y2 = (float)(halfW * cosA);
                    } else {
                        halfW = (float)(Math.sin(A) * halfW);
                        y2 = (float)((XY + t) * cosA);
                    }

                    tl.left = -halfW;
                    tl.right = halfW;
                    tl.top = -(XY + y2) + y0;

                    float centerX;
                    float radius = XY;
                    r.left = -radius;
                    r.right = radius;
                    r.bottom = y0;
                    r.top = r.bottom - 2.0f * radius;

                    switch (align) {
                        case 1: // Left aligned
                            centerX = 100.0f;
                            p.moveTo(-centerX, y0);
                            p.arcTo(r, 90.0f, -360.0f + 0.5f, false);
                            break;
                        case 2: // Right aligned
                            centerX = -100.0f;
                            p.arcTo(r, 90.0f - 0.5f, -360.0f + 0.5f, true);
                            p.lineTo(-centerX, y0); // clockwise
                            break;
                        default:
                            centerX = 0.0f;
                            p.arcTo(r, 269.75f, -360.0f+0.5f, true);
                            break;
                    }

                    tl.arcShift = centerX;
                    // Grows the radius as y0 grows, so the center y0 - XY stays fixed and the
                    // lines remain concentric.
                    XY += lineAdvance;
                }

                y0 += lineAdvance;
            }
        }

        // Second pass: unions the final bounds of every line. If there are no lines, all four
        // bounds become zero.
        maxW = maxH = -Float.MAX_VALUE;
        float minH = Float.MAX_VALUE, minW = Float.MAX_VALUE;
        for (int i = 0; i < nl; i++) {
            TextLine tl = lines[i];

            float t = tl.top;
            float b = tl.bottom;
            float rr = tl.right;
            float l = tl.left;

            if (l < minW)
                minW = l;

            if (t < minH)
                minH = t;

            if (rr > maxW)
                maxW = rr;

            if (b > maxH)
                maxH = b;
        }

        if (nl == 0)
            minW = minH = maxW = maxH = 0.0f;

        float w = strokeWidth * 0.5f;
        minW -= w;
        minH -= w;
        maxW += w;
        maxH += w;

        // A shadow only extends the side it moves toward. For example, dx 3 adds 3 on the right,
        // and dy -2 adds 2 at the top.
        if (hasShadow) {
            float dx = shadowDx;
            float dy = shadowDy;

            if (dx >= 0)
                maxW += dx;
            else
                minW += dx;

            if (dy >= 0)
                maxH += dy;
            else
                minH += dy;
        }

        // On API 24 and later the shift is applied through a translate matrix; otherwise
        // Path.offset is used. Either way every path and bound moves by (-minW, -minH).
        Matrix transform = null;

        if (PlatformCompat.sdkVersion >= 24 ) {
            float tx = -minW;
            float ty = -minH;

            transform = new Matrix();
            transform.setTranslate(tx, ty);
        }

        for (int i = 0; i < nl; i++) {
            TextLine tl = lines[i];

            Path p = tl.path;
            if (transform != null)
                p.transform(transform);
            else
                p.offset(-minW, -minH);
            tl.left -= minW;
            tl.top -= minH;
            tl.right -= minW;
            tl.bottom -= minH;
        }

        // Computed in pre-shift coordinates. For left and right alignment it is pulled inward by
        // half the stroke, and vertically it is corrected for the stroke padding and a downward
        // shadow.
        centerX = (minW + maxW) * 0.5f;
        if (align == 1) // Left aligned
            centerX += w;
        else if (align == 2) // Right aligned
            centerX -= w;
        centerY = (minH + maxH) * 0.5f;
        centerY -= w;
        if (hasShadow && shadowDy >= 0)
            centerY -= shadowDy;

        float mw = maxW - minW;
        float mh = maxH - minH;

        // FLAG_PREPARING is set by content setters. The first layout after such a change adopts
        // the new size as both the current and base size. Otherwise a change in base size only
        // raises FLAG_DIMENSION_DIRTY.
        if ((flags & FLAG_PREPARING) != 0) {
            this.flags &= ~FLAG_PREPARING;

            this.width = mw;
            this.height = mh;
            baseWidth = mw;
            baseHeight = mh;
            this.flags |= FLAG_SIZE_CHANGED | FLAG_MATRIX_CHANGED;
        } else if ((baseWidth != mw) || (baseHeight != mh)) {
            baseWidth = mw;
            baseHeight = mh;
            this.flags |= FLAG_DIMENSION_DIRTY;
        }

        return null;
    }

    /**
     * Reference-counted holder of one Picture per line, created by buildPictures and replayed by
     * drawContent.
     */
    public static class PictureBundle extends RefCounter {
        final Picture[] pictures;

        public PictureBundle(Picture[] pictures) {
            this.pictures = pictures;
        }
    }

    /**
     * Calls layoutText first so that line paths and base size are current, then records only if
     * FLAG_PICTURES_DIRTY is set. Layers go outline, then stroke, then fill. The shadow is drawn
     * once, beneath whichever layer comes first. The shader set for a gradient stays on fillPaint
     * afterwards.
     */
    void buildPictures() {
        layoutText();

        int flags = this.flags;

        if ((flags & FLAG_PICTURES_DIRTY) == 0)
            return;

        this.flags &= ~FLAG_PICTURES_DIRTY;

        TextLine[] lines = this.lines;
        String text = this.text;
        // Has one picture per laid-out line, so text with no lines yields an empty bundle.
        Picture[] pictures = new Picture[lineCount];

        for (int i = 0; i < lineCount; i++) {
            TextLine tl = lines[i];

            boolean hasShadow = (flags & FLAG_SHADOW) != 0;
            Path p = tl.path;

            float w = baseWidth;
            float h = baseHeight;

            Paint paint = fillPaint;
            // The gradient runs from the line's own top to its bottom, so every line gets the full
            // color range.
            if ((flags & FLAG_GRADIENT) != 0)
                fillPaint.setShader(new LinearGradient(0, tl.top, 0, tl.bottom, fillPaint.getColor(), gradientColor, Shader.TileMode.CLAMP));
            else
                fillPaint.setShader(null);

            Picture pic = new Picture();
            pictures[i] = pic;

            // All pictures share the base-size canvas and the line paths are already offset into
            // it, so drawContent draws them at one origin.
            Canvas cv = pic.beginRecording((int)Math.ceil(w), (int)Math.ceil(h));

            boolean drawShadow = hasShadow;

            // Arc lines draw the text substring along the baseline path offset by arcShift.
            // Straight lines draw their glyph outline path directly.
            if (arcAngle != 0.0f && Math.abs(arcAngle) > 1.0f / 64.0f) {
                String s = text.substring(tl.start, tl.end);

                p.computeBounds(new RectF(), false);
                float shift = tl.arcShift;

                // The shadow uses the first enabled layer's paint, so its shape matches the widest
                // layer drawn. drawShadow is then cleared so no later layer repeats it.
                if ((flags & FLAG_OUTLINE_ENABLED) != 0) {
                    if (drawShadow) {
                        drawShadowText(cv, p, shift, s, outlinePaint);
                        drawShadow = false;
                    }

                    cv.drawTextOnPath(s, p, shift, 0.0f, outlinePaint);
                }

                if ((flags & FLAG_STROKE_ENABLED) != 0) {
                    if (drawShadow) {
                        drawShadowText(cv, p, shift, s, strokePaint);
                        drawShadow = false;
                    }

                    cv.drawTextOnPath(s, p, shift, 0.0f, strokePaint);
                }
                if (drawShadow) {
                    drawShadowText(cv, p, shift, s, paint);
                    drawShadow = false;
                }

                cv.drawTextOnPath(s, p, shift, 0.0f, paint);
            } else {
                if ((flags & FLAG_OUTLINE_ENABLED) != 0) {
                    if (drawShadow) {
                        drawShadowPath(cv, p, outlinePaint);
                        drawShadow = false;
                    }

                    cv.drawPath(p, outlinePaint);
                }

                if ((flags & FLAG_STROKE_ENABLED) != 0) {
                    if (drawShadow) {
                        drawShadowPath(cv, p, strokePaint);
                        drawShadow = false;
                    }

                    cv.drawPath(p, strokePaint);
                }
                if (drawShadow) {
                    drawShadowPath(cv, p, paint);
                    drawShadow = false;
                }

                cv.drawPath(p, paint);
            }

            pic.endRecording();
        }

        this.mPictureCache = new PictureBundle(pictures);
    }

    /**
     * Temporarily removes the shader and switches to the shadow color, draws the path offset by
     * (shadowDx, shadowDy), then restores both so the real layer draws unchanged.
     */
    private void drawShadowPath(Canvas cv, Path p, Paint paint) {
        Shader saveShader = paint.getShader();
        paint.setShader( null );

        int saveColor = paint.getColor();
        paint.setColor( shadowColor );

        cv.save(Canvas.MATRIX_SAVE_FLAG);

        cv.translate( shadowDx, shadowDy );
        cv.drawPath( p, paint );

        cv.restore();
        paint.setColor( saveColor );
        paint.setShader( saveShader );
    }


    /**
     * Same as drawShadowPath, but draws the text along the arc path at the given horizontal
     * offset.
     */
    private void drawShadowText(Canvas cv, Path p, float hOffset, String text, Paint paint) {
        Shader saveShader = paint.getShader();
        paint.setShader( null );

        int saveColor = paint.getColor();
        paint.setColor( shadowColor );

        cv.save(Canvas.MATRIX_SAVE_FLAG);

        cv.translate( shadowDx, shadowDy );
        cv.drawTextOnPath( text, p, hOffset, 0.0f, paint );

        cv.restore();
        paint.setColor( saveColor );
        paint.setShader( saveShader );
    }

    /**
     * Rebuilds transform as a plain translation that centers the base-size box on getCenterPoint,
     * replacing any scale or rotation it held. For example, base 200×80 centered at (500,300)
     * gives a translation of (400,260).
     */
    @Override
    public void render()
    {
        float[] m = getCenterPoint();
        float cx = m[0];
        float cy = m[1];

        Matrix M = transform;
        float x = -baseWidth * 0.5f;
        float y = -baseHeight * 0.5f;

        M.setTranslate(x, y);
        M.postTranslate(cx, cy);

        flags |= FLAG_MATRIX_CHANGED;
    }

    /**
     * The paints hold the size divided by fontScale, so setFontSize(getFontSize()) leaves the
     * paints unchanged.
     */
    public float getFontSize()
    {
        return fillPaint.getTextSize() * fontScale;
    }

    public int getFontIndex()
    {
        return fontIndex;
    }

    /**
     * The text is kept as the tag. Changing it forces a fresh layout that adopts the new size.
     */
    @Override
    public void setTag(String tag)
    {
        this.text = tag;
        flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
    }

    /**
     * Sets colors by index: 0 fill, 1 gradient end, 2 stroke, 3 outline, 5 shadow. While the
     * shadow is on and shares the outermost visible color, it follows that color, matching
     * applyInts, which hides the shadow entry in that case. The stroke only counts as outermost
     * when there is no outline.
     */
    @Override
    public void setSize(int index, int value)
    {
        switch ( index )
        {
        case 0: fillPaint.setColor( value ); break;
        case 1: gradientColor = value; break;
        case 3:
            if ( (flags & FLAG_SHADOW) != 0 && outlinePaint.getColor() == shadowColor )
                shadowColor = value;

            outlinePaint.setColor( value );
            break;
        case 5: shadowColor = value; break;
        case 2:
            if ( (flags & FLAG_SHADOW) != 0 && outlineWidth <= 0.0f && strokePaint.getColor() == shadowColor )
                shadowColor = value;

            strokePaint.setColor( value );
            break;
        }

        flags |= FLAG_PICTURES_DIRTY;
    }

    /**
     * Converts the displayed size into paint size, and triggers a relayout only when that paint
     * size actually changes.
     */
    public void setFontSize(float size)
    {
        size /= fontScale;

        if ( fillPaint.getTextSize() != size ) {
            fillPaint.setTextSize( size );
            strokePaint.setTextSize( size );
            outlinePaint.setTextSize( size );
            flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
        }
    }

    /**
     * Reads the displayed size before fontScale changes and re-applies it afterwards. For example,
     * size 30 with scale 1 switched to a font with scale 1.5 sets paint size 20, and getFontSize
     * still reports 30.
     */
    public void setFontIndex(int index)
    {
        if ( fontIndex != index )
        {
            fontIndex = index;
            float size = getFontSize();

            FontManager fm = FontManager.getInstance();
            fontScale = fm.getScale( index );

            Typeface face = fm.getTypeface( index );

            fillPaint.setTypeface( face );
            strokePaint.setTypeface( face );
            outlinePaint.setTypeface( face );

            setFontSize( size );
            flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
        }
    }

    /**
     * Moves the sticker so that it lies within the given bounds, shrinking it
     * first when it is wider than the bounds.
     */
    public void keepInside(float left, float top, float right, float bottom)
    {
        // Uses the x values at corners[0] and corners[2] and the y values at corners[1] and
        // corners[7] from the mapped corner pairs.
        float[] corners = getMappedCorners();
        float x0 = corners[0];
        float x1 = corners[2];
        float[] center = getCenterPoint();
        float availWidth = right - left;
        float dx;

        // When too wide, scales about the center by the available width over width (300 over 400
        // gives 0.75), remaps the corners, and centers horizontally between left and right.
        if (x1 - x0 > availWidth) {
            float scale = availWidth / width;
            transform.postScale(scale, scale, center[0], center[1]);
            transform.mapPoints(corners, 0, getRawCorners(), 0, 4);
            dx = (left + right) * 0.5f - center[0];
        } else if (x0 < left) {
            dx = left - x0;
        } else if (x1 > right) {
            dx = right - x1;
        } else {
            dx = 0.0f;
        }

        float y0 = corners[1];
        float y3 = corners[7];
        float dy;

        // Content taller than the space gets no vertical shift. Otherwise the top or bottom edge
        // is pulled back inside.
        if (height > bottom - top) {
            dy = 0.0f;
        } else if (y0 < top) {
            dy = top - y0;
        } else if (y3 > bottom) {
            dy = bottom - y3;
        } else {
            dy = 0.0f;
        }

        if (dx != 0.0f || dy != 0.0f)
            translateBy(dx, dy);
    }

    @Override
    public void setOriginalMatrix(ColorMatrix cm)
    {
        // Runs each color that is in use through the color matrix and skips disabled layers. Only
        // the pictures are marked dirty, because layout does not depend on color.
        float[] m = cm.getArray();

        fillPaint.setColor(DrawUtils.applyColorMatrixToColor(fillPaint.getColor(), m));

        if ((flags & FLAG_GRADIENT) != 0)
            gradientColor = DrawUtils.applyColorMatrixToColor(gradientColor, m);

        if (strokeWidth > 0.0f)
            strokePaint.setColor(DrawUtils.applyColorMatrixToColor(strokePaint.getColor(), m));

        if (outlineWidth > 0.0f)
            outlinePaint.setColor(DrawUtils.applyColorMatrixToColor(outlinePaint.getColor(), m));

        if ((flags & FLAG_SHADOW) != 0)
            shadowColor = DrawUtils.applyColorMatrixToColor(shadowColor, m);

        flags |= FLAG_PICTURES_DIRTY;
    }

    @Override
    public int getValues(float[] values, int index)
    {
        // The superclass fills its slots first. The arc angle is added at slot 9 when index is 0
        // or at least 10, and the count grows by one. A null array only counts.
        int r = super.getValues(values, index);

        if ( index == 0 || index >= 10 ) {
            if (values != null)
                values[9] = arcAngle;

            ++r;
        }
        return r;
    }

    @Override
    public void setMatrixValues(float[] values, int vc)
    {
        // Mirrors getValues: slot 9 is read back as the arc angle under the same index rule, and a
        // fresh layout is forced.
        super.setMatrixValues(values, vc);

        if ( vc == 0 || vc >= 10  ) {
            arcAngle = values[9];
            flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
        }
    }

    /**
     * Writes key and color pairs starting at index, using the same keys as setSize, and returns
     * how many were written. Up to five entries are written, so both arrays need that much room.
     */
    @Override
    public int applyInts(int[] keys, int[] values, int index) {
        int start = index;

        keys[index] = 0;
        values[index++] = fillPaint.getColor();

        if ((flags & FLAG_GRADIENT) != 0) {
            keys[index] = 1;
            values[index++] = gradientColor;
        }

        // The shadow color is only listed when it differs from the topmost stroke color
        boolean shadowDistinct;

        if ( strokeWidth > 0 ) {
            keys[index] = 2;
            values[index] = strokePaint.getColor();
            shadowDistinct = values[index] != shadowColor;
            index++;
        } else
            shadowDistinct = true;

        if ( outlineWidth > 0 ) {
            keys[index] = 3;
            values[index] = outlinePaint.getColor();
            // The outline's comparison replaces the stroke's, because the outline is the outer
            // layer.
            shadowDistinct = values[index] != shadowColor;
            index++;
        }

        if ( (flags & FLAG_SHADOW) != 0 && shadowDistinct ) {
            keys[index] = 5;
            values[index++] = shadowColor;
        }

        return index - start;
    }

    /**
     * After the superclass hit test passes, draws the sticker into the scratch bitmap and rejects
     * the hit when pixel (0,0) of that bitmap is fully transparent.
     */
    @Override
    public boolean hitTest(float x, float y, float size, Bitmap tmpBitmap, Canvas tmpCanvas)
    {
        if ( super.hitTest(x, y, size, tmpBitmap, tmpCanvas) ) {
            if ( tmpCanvas != null )
            {
                tmpBitmap.eraseColor(0);
                draw(tmpCanvas);
                int color = tmpBitmap.getPixel( 0, 0 );

                if ( ( color & 0xFF000000 ) == 0 )
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Draws one sample glyph "A" in the current outline, stroke and fill, scaled to fit the
     * canvas. alpha only sets the padding: round(4·alpha) gives 6 for alpha 1.5.
     */
    @Override
    public void drawWithAlpha(Canvas cv, float alpha)
    {
        float cvWidth = cv.getWidth();
        float cvHeight = cv.getHeight();
        int flags = this.flags;

        float pad = Math.round( 4 * alpha );

        float availWidth = cvWidth - pad - pad;
        float availHeight = cvHeight - pad - pad;

        String text = "A";
        float strokeWidth = this.strokeWidth + this.outlineWidth;
        float offset = strokeWidth * -0.5f;

        Path path = new Path();
        RectF bounds = new RectF();

        fillPaint.getTextPath( text, 0, text.length(), 0, 0, path );
        path.computeBounds(bounds, true);
        // A negative inset grows the bounds by half the combined stroke on each side.
        bounds.inset( offset, offset );

        if (PlatformCompat.sdkVersion >= 24) {
            Matrix m = new Matrix();
            m.setTranslate(-bounds.left,-bounds.top);

            path.transform(m);
        } else {
            path.offset( -bounds.left, -bounds.top );
        }
        float w = bounds.width();
        float h = bounds.height();

        // One uniform scale fits both axes, and the centering below splits the leftover space
        // evenly.
        float scale = Math.min( availWidth / w, availHeight / h );

        w *= scale;
        h *= scale;

        cv.save(Canvas.MATRIX_SAVE_FLAG);

        float cx = (availWidth-w)*0.5f+pad;
        float cy = (availHeight-h)*0.5f+pad;

        cv.translate( cx, cy );
        cv.scale(scale, scale);

        if ( (flags & FLAG_OUTLINE_ENABLED) != 0)
            cv.drawPath( path, outlinePaint );

        if ( (flags & FLAG_STROKE_ENABLED) != 0)
            cv.drawPath( path, strokePaint );

        cv.drawPath( path, fillPaint );

        cv.restore();
    }

    /**
     * shape must be the PictureBundle that getTagger returned. Every picture was recorded at the
     * same origin, so they are replayed under transform alone.
     */
    @Override
    public void drawContent(Canvas cv, RefCounter shape)
    {
        PictureBundle bundle = (PictureBundle) shape;

        cv.save();
        cv.concat(transform);

        Picture[] pictures = bundle.pictures;
        for (Picture pic : pictures)
            pic.draw(cv);

        cv.restore();
    }

    @Override
    public int getType() {
        return 1952807028; // 'text'
    }

    /**
     * Takes placement from src while keeping the text anchored at its layout center. It starts
     * from src's transform, moves to src's layout center, lays this sticker out again, then moves
     * back by its own center and base box. When the alignments differ, scaleX 0 drops the
     * horizontal part of that correction.
     */
    @Override
    public void copyExtraFrom(Drawable2 src, float dx, float dy, float dw, float dh)
    {
        super.copyExtraFrom(src, dx, dy, dw, dh);

        ArcTextSticker st = (ArcTextSticker)src;

        // Use the same reference to save memory
        if (text != st.text && st.text.equals(text))
            text = st.text;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        int curAlign = st.getAlignment();
        int toAlign = getAlignment();

        if ( curAlign != toAlign )
            scaleX = 0.0f;

        Matrix M = transform;

        // Pre-translations apply to points in reverse order, so points go first through this
        // sticker's box and center, then through src's center and box.
        M.set(st.transform);

        st.layoutText();
        M.preTranslate(st.baseWidth*0.5f,st.baseHeight*0.5f);
        M.preTranslate(-st.centerX*scaleX, -st.centerY*scaleY);

        // Force layout at once
        flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
        layoutText();

        M.preTranslate(centerX*scaleX, centerY*scaleY);
        M.preTranslate(-baseWidth*0.5f,-baseHeight*0.5f);

        // For straight, unskewed text whose alignment changed, moves it horizontally so it sits at
        // the middle of dx..dx+dw or against the matching edge.
        if ( curAlign != toAlign && arcAngle == 0) {
            float[] v = new float[9];
            M.getValues( v );

            if (v[Matrix.MSKEW_Y] == 0 ) {
                float[] cp = getCenterPoint();

                float newX;
                if ( toAlign == 0 ) {
                    newX = (dx+dw) * 0.5f;
                } else {
                    RectF bounds = getBounds();
                    if (toAlign == 2)
                        newX = cp[0] - bounds.right + dw;
                    else
                        newX = cp[0] - bounds.left + dx;
                }

                translateBy(newX-cp[0],0);
            }
        }
    }

    /**
     * Lays out at the unscaled base size and places it inside l,t,r,b: left-aligned at l,
     * right-aligned ending at r, otherwise centered, and always centered vertically. For example,
     * width 300, base 200, right-aligned gives dx 100.
     */
    @Override
    public void inset(float l, float t, float r, float b) {
        float w = (r-l);
        float h = (b-t);

        flags |= FLAG_PREPARING;

        prepare();

        float dw = baseWidth;
        float dh = baseHeight;

        float dx;

        switch ( getAlignment() ) {
        case 1: dx = 0; break;
        case 2: dx = (w-dw); break;
        default:dx = (w-dw)*0.5f; break;
        }

        dx += l;

        float dy = (h-dh) * 0.5f + t;

        transform.setTranslate( dx, dy );
        flags |= FLAG_MATRIX_CHANGED;
    }

    /**
     * Writes the alignment into bits 14 and 15. Only an actual change updates the three paints and
     * forces a relayout.
     */
    public void setAlignment(int align) { // Center = 0, left = 1, right = 2
        int f = (flags & ~FLAG_TEXT_ALIGN_MASK) | (align << 14 );

        if ( f != flags ) {
            flags = f;

            Paint.Align a;
            switch (align) {
                case 1:
                    a = Paint.Align.LEFT;
                    break;
                case 2:
                    a = Paint.Align.RIGHT;
                    break;
                default:
                    a = Paint.Align.CENTER;
                    break;
            }

            fillPaint.setTextAlign(a);
            strokePaint.setTextAlign(a);
            outlinePaint.setTextAlign(a);
            flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
        }
    }

    public int getAlignment()
    {
        return (flags & FLAG_TEXT_ALIGN_MASK) >> 14;
    }

    @Override
    public void prepare()
    {
        layoutText();
    }

    /**
     * Throws away a cache that is missing or still referenced, so callers never receive a bundle
     * that is already in use. It then lays out and records if anything is dirty.
     */
    @Override
    public RefCounter getTagger(boolean create) {
        PictureBundle tag = mPictureCache;

        if (tag == null || tag.isReferenced()) {
            mPictureCache = null;
            flags |= FLAG_PICTURES_DIRTY;
        }

        if ((flags & (FLAG_LINES_DIRTY | FLAG_PICTURES_DIRTY)) != 0)
            buildPictures();

        return mPictureCache;
    }


    /**
     * Reuses the given TextStyle, or creates one when it is null. The stroke maps to TextStyle's
     * outline fields and the outer outline to its glow fields, both stored at half width.
     */
    @Override
    public Drawable2.Persistable getPersistable(Drawable2.Persistable persistable) {
        TextStyle pe = (TextStyle) persistable;
        if (pe == null)
            pe = new TextStyle();

        pe.outlineEnabled = strokeWidth > 0;
        pe.outlineColor = strokePaint.getColor();
        pe.outlineWidth = strokeWidth / 2;

        pe.glowEnabled = outlineWidth > 0;
        pe.glowColor = outlinePaint.getColor();
        pe.glowWidth = outlineWidth / 2;

        pe.fillColor = fillPaint.getColor();
        pe.gradientEndColor = gradientColor;
        pe.gradientEnabled = (flags & FLAG_GRADIENT) != 0;

        pe.fontId = fontIndex;

        pe.shadowEnabled = (flags & FLAG_SHADOW) != 0;
        pe.shadowColor = shadowColor;
        pe.shadowBlur = shadowRadius;
        pe.shadowDx = shadowDx;
        pe.shadowDy = shadowDy;

        return pe;
    }

    /**
     * The inverse of getPersistable: widths are doubled, the enable flags are set from the
     * booleans, and the outline paint gets the outline plus stroke width before the font is
     * applied.
     */
    @Override
    public void setPersistable(Drawable2.Persistable persistable) {
        TextStyle pe = (TextStyle) persistable;

        fillPaint.setColor(pe.fillColor);

        gradientColor = pe.gradientEndColor;

        flags = pe.gradientEnabled ? (flags | FLAG_GRADIENT) : (flags & ~FLAG_GRADIENT);

        boolean enabled = pe.outlineEnabled;
        strokePaint.setColor(pe.outlineColor);
        strokeWidth = enabled ? (pe.outlineWidth * 2) : 0;
        flags = enabled ? (flags | FLAG_STROKE_ENABLED) : (flags & ~FLAG_STROKE_ENABLED);
        strokePaint.setStrokeWidth(strokeWidth);

        enabled = pe.glowEnabled;
        outlinePaint.setColor(pe.glowColor);
        outlineWidth = enabled ? (pe.glowWidth * 2) : 0;
        flags = enabled ? (flags | FLAG_OUTLINE_ENABLED) : (flags & ~FLAG_OUTLINE_ENABLED);
        outlinePaint.setStrokeWidth(outlineWidth + strokeWidth);

        setFontIndex(pe.fontId);

        flags = pe.shadowEnabled ? (flags | FLAG_SHADOW) : (flags & ~FLAG_SHADOW);
        shadowRadius = pe.shadowBlur;
        shadowDx = pe.shadowDx;
        shadowDy = pe.shadowDy;
        shadowColor = pe.shadowColor;

        flags |= FLAG_LINES_DIRTY | FLAG_PREPARING;
    }

    /**
     * Copies style, text and the laid-out lines, with path contents copied into this sticker's own
     * TextLine objects, so it can draw without another layout. It ends with no picture cache, so
     * getTagger will record anew.
     */
    @Override
    public void copyFrom(Object drawable1) {
        super.copyFrom(drawable1);

        ArcTextSticker st = (ArcTextSticker)drawable1;
        strokeWidth = st.strokeWidth;

        fillPaint.set(st.fillPaint);
        strokePaint.set(st.strokePaint);
        strokeWidth = st.strokeWidth;
        outlinePaint.set(st.outlinePaint);
        outlineWidth = st.outlineWidth;
        gradientColor = st.gradientColor;
        centerX = st.centerX;
        centerY = st.centerY;
        arcAngle = st.arcAngle;
        shadowColor = st.shadowColor;
        shadowRadius = st.shadowRadius;
        shadowDx = st.shadowDx;
        shadowDy = st.shadowDy;
        text = st.text;
        fontScale = st.fontScale;
        fontIndex = st.fontIndex;
        lineSpacing = st.lineSpacing;

        // The array is reallocated only when its length differs. Existing TextLine entries are
        // reused.
        int length = st.lines.length;
        if (length != this.lines.length) {
            this.lines = new TextLine[length];
        }

        this.lineCount = st.lineCount;
        for (int i = 0; i < lineCount; i++) {
            TextLine tl0 = this.lines[i];
            if (tl0 == null)
                this.lines[i] = tl0 = new TextLine();

            TextLine tl1 = st.lines[i];
            tl0.path.set(tl1.path);
            tl0.shift = tl1.shift;
            tl0.baseline = tl1.baseline;
            tl0.right = tl1.right;
            tl0.bottom = tl1.bottom;
            tl0.left = tl1.left;
            tl0.top = tl1.top;
            tl0.start = tl1.start;
            tl0.end = tl1.end;

            tl0.arcShift = tl1.arcShift;
        }

        mPictureCache = st.mPictureCache;
        mPictureCache = null;
    }

    /**
     * Compares the style bits of flags and the parameters of each enabled feature, ignoring the
     * values of disabled features. Text, arc angle and fontScale are not compared. Line spacing is
     * checked last.
     */
    public boolean isSameStyle(ArcTextSticker ts) {
        if ( (flags & 0xdd00) == (ts.flags & 0xdd00) &&
                fontIndex == ts.fontIndex &&
                        fillPaint.getTextSize() == ts.fillPaint.getTextSize() &&
                        fillPaint.getColor() == ts.fillPaint.getColor() &&
                        ( ( (flags & FLAG_GRADIENT) == 0 ) || gradientColor == ts.gradientColor ) &&
                        ( ( (flags & FLAG_STROKE_ENABLED) == 0 ) || (strokeWidth == ts.strokeWidth &&
                            strokePaint.getColor() == ts.strokePaint.getColor()) ) &&
                        ( ( (flags & FLAG_OUTLINE_ENABLED) == 0 ) || (outlineWidth == ts.outlineWidth &&
                            outlinePaint.getColor() == ts.outlinePaint.getColor()) ) &&
                        ( ( (flags & FLAG_SHADOW) == 0 ) || ( shadowRadius == ts.shadowRadius &&
                            shadowColor == ts.shadowColor &&
                            shadowDx == ts.shadowDx &&
                            shadowDy == ts.shadowDy ) ) ) {
            return lineSpacing == ts.lineSpacing;
        }

        return false;
    }

    @Override
    public String getTag()
    {
        return text;
    }

    @Override
    public void readFrom(DataInputStream dat, int length) throws IOException {
        // Bytes available before reading. The loop below subtracts the current count to find how
        // much of the record has been consumed.
        int totalRead = dat.available();

        super.readFrom(dat, length);

        fillPaint.setColor(dat.readInt());

        gradientColor = dat.readInt();

        flags = dat.readBoolean() ? (flags | FLAG_GRADIENT) : (flags & ~FLAG_GRADIENT);

        strokePaint.setColor(dat.readInt());

        strokeWidth = dat.readFloat();
        flags = strokeWidth > 0 ? (flags | FLAG_STROKE_ENABLED) : (flags & ~FLAG_STROKE_ENABLED);
        strokePaint.setStrokeWidth(strokeWidth);

        outlinePaint.setColor(dat.readInt());

        outlineWidth = dat.readFloat();
        flags = outlineWidth > 0 ? (flags | FLAG_OUTLINE_ENABLED) : (flags & ~FLAG_OUTLINE_ENABLED);
        outlinePaint.setStrokeWidth( outlineWidth+strokeWidth );

        FontManager fm = FontManager.getInstance();
        // The font is set before the size so that the stored displayed size is converted with the
        // new font's scale.
        setFontIndex(fm.resolveFontIndex(dat));
        setFontSize(dat.readFloat());
        text = dat.readUTF();

        lineSpacing = 1.0f;
        // Optional chunks follow while at least a chunk header remains
        while (length - (totalRead - dat.available()) >= 8) {
            int id = dat.readInt();
            int chunkSize = dat.readInt();

            if (id == 0 || chunkSize <= 0)
                break;

            switch (id) {
            case 1818848883: // 'lins': alignment and line spacing
                if (chunkSize >= 8) {
                    int ncnt = dat.readInt();

                    // The alignment is clamped to at most 2 and line spacing to between 0.01 and
                    // 2. Arc angles below are clamped to ±360.
                    int align = Math.min(ncnt & 0x3, 2);

                    lineSpacing = Math.min(Math.max(dat.readFloat(), 0.01f), 2f);

                    setAlignment(align);
                }
                break;
            case 1936221303: // 'shdw': shadow
                if (chunkSize >= 16) {
                    flags |= FLAG_SHADOW;
                    shadowColor = dat.readInt();
                    shadowRadius = dat.readFloat();
                    shadowDx = dat.readFloat();
                    shadowDy = dat.readFloat();
                }
                break;
            case 1952674422: // 'tcrv': arc angle
                if (chunkSize >= 4) {
                    float angle = dat.readFloat();
                    angle = Math.min(Math.max(angle, -360f), 360f);
                    arcAngle = angle;
                }
                break;
            }
        }

        // Forces a relayout but does not set FLAG_PREPARING.
        flags |= FLAG_LINES_DIRTY | FLAG_SIZE_CHANGED;
    }

    /**
     * Writes the fixed fields in the same order readFrom expects. The font size is written as the
     * displayed size. Chunks follow only for non-default values: an arc when nonzero, alignment
     * and spacing when not center or 1.0, and the shadow when enabled.
     */
    @Override
    public void writeTo(DataOutput dat) throws IOException {
        super.writeTo(dat);

        dat.writeInt(fillPaint.getColor());

        dat.writeInt(gradientColor);

        dat.writeBoolean((flags & FLAG_GRADIENT) != 0);

        dat.writeInt(strokePaint.getColor());
        dat.writeFloat(strokeWidth);

        dat.writeInt(outlinePaint.getColor());
        dat.writeFloat(outlineWidth);

        FontManager fm = FontManager.getInstance();

        fm.writeFontEntry(fontIndex, dat);
        dat.writeFloat(getFontSize());

        dat.writeUTF(text);

        if ( arcAngle != 0.0f ) {
            dat.writeInt(1952674422); // 'tcrv'
            dat.writeInt(4);
            dat.writeFloat(arcAngle);
        }

        int align = getAlignment();

        if ( align != 0 || lineSpacing != 1.0f ) {
            // Write align setting
            dat.writeInt(1818848883); // 'lins'
            dat.writeInt(8);

            dat.writeInt(align);
            dat.writeFloat(lineSpacing);
        }

        if ((flags & FLAG_SHADOW) != 0) {
            dat.writeInt(1936221303); // 'shdw'
            dat.writeInt(16);
            dat.writeInt(shadowColor);
            dat.writeFloat(shadowRadius);
            dat.writeFloat(shadowDx);
            dat.writeFloat(shadowDy);
        }
    }
}
