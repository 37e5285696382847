/*
 * Draws, edits and serializes a sticker placed on a picture, whose content is a recorded Picture,
 * a Bitmap or a vector Path, recolored by a ColorMatrix or, for shape stickers, by a PaintStyle
 * with fill and stroke colors. Content arrives through applyEntry from a StickerEntry; until then
 * createPlaceholder can record a question-mark picture and mark the item pending. Color, stroke
 * and matrix edits set dirty bits in super.flags, and getTagger later turns those bits into a
 * cached paint holder (BitmapStyle or PathStyle) that drawContent and drawWithAlpha use. writeTo
 * stores one sized block holding either the color matrix or the style, followed by the sticker
 * name. readFrom reads that back and resolves "category/item" names and negative codes through the
 * static tables into numeric names and built-in shape styles.
 */
package com.ixrerel.PicSay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import app.core.FileNames;
import app.view.Graphics;
import com.ixrerel.CountingOutputStream;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.picture.StrokeStyle;
import com.ixrerel.picture.StrokeStyle.PaintStyle;

/**
 * Both draw methods use the first non-null of picture, bitmap and path, in that order. The content
 * setters (setPicture, setBitmap, setShape, createPlaceholder) null the other two, so normally one
 * is active.
 */
public class StickerDrawable extends PictureItem implements ColorMatrixHolder {
    public Picture picture;
    public Bitmap bitmap;
    public Path path;
    /**
     * Turned into a ColorMatrixColorFilter on the bitmap paint by getTagger. writeTo saves it only
     * when there is no shapeStyle.
     */
    public ColorMatrix colorMatrix;
    /**
     * Cached paint holder returned by getTagger. It is thrown away and rebuilt once isReferenced()
     * reports true, or when the content kind no longer matches its class.
     */
    RefCounter paintState;
    private String assetName;
    /**
     * Non-null marks a shape sticker. setStrokeWidth, setSize(int, int), applyInts and the shape
     * branch of setOriginalMatrix act only when it is set.
     */
    public PaintStyle shapeStyle;
    /**
     * Separate from super.flags, which the code always names explicitly. Bit 0x1000000 is set
     * whenever a shape style is installed, and matchesEntry compares this field with the entry's
     * flags.
     */
    public int flags;

    /**
     * Block type for 20 serialized floats. readFrom also assumes this type, with no type word,
     * when the block size is exactly 80.
     */
    private static final int SERIALIZE_COLOR_MATRIX = 1836348024; // 'mtrx'
    /**
     * Block type for a serialized PaintStyle. readFrom treats it as the last block and hands it
     * all remaining bytes.
     */
    private static final int SERIALIZE_STYLE = 1937013100; // 'styl'

    /**
     * Records a blue rounded rectangle with a white 6-pixel border and a bold centered "?" at the
     * item's size, then sets the pending bit 0x800000. Calling it again while already pending does
     * nothing. For a 100 by 50 item, w and h become 94 and 44, the corner radius is 8.8, the
     * rectangle is (3, 3, 94, 44) and the text is 44 pixels tall, centered at x = 50.
     */
    private void createPlaceholder() {
        if (!isPending()) {
            super.flags |= 0x800000;
            int w = (int) Math.ceil(width);
            int h = (int) Math.ceil(height);
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(w, h);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);

            // Shrinks the area by the stroke width so the 6-pixel border, drawn on a rectangle
            // starting at 3, is not clipped.
            w -= 6;
            h -= 6;

            paint.setStrokeWidth(6);
            // Corner radius is 20% of the shorter side.
            float rx = (w < h) ? w : h;
            rx *= 0.2f;
            RectF rect = new RectF(3, 3, w, h);
            canvas.drawRoundRect(rect, rx, rx, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, rx, rx, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(h);
            paint.setTextAlign(Paint.Align.CENTER);
            float ascent = paint.ascent();
            float descent = paint.descent();
            // ascent is negative. This baseline centers the ascent-to-descent box inside the
            // h-tall area and adds the 3-pixel inset.
            float y = (h - (descent - ascent)) * 0.5f - ascent + 3;
            canvas.drawText("?", w * 0.5f + 3, y, paint);
            picture.endRecording();
            this.picture = picture;
            this.bitmap = null;
            this.path = null;
            stampTime();
        }
    }

    /**
     * Returns the paint holder for the current content. A bitmap forces a BitmapStyle and a path
     * forces a PathStyle; a fresh holder sets its dirty bit so the steps below fill it. Bit
     * 0x40000 then rebuilds the color filter and 0x80000 copies shapeStyle into the path paint,
     * each bit being cleared once handled. With only a picture, or no content, the cached holder
     * is returned as is and may be null.
     */
    @Override
    public RefCounter getTagger(boolean allocate) {
        RefCounter paintState = this.paintState;
        // A referenced holder is not modified here; it is dropped so that a new one is built
        // below.
        if (paintState != null && paintState.isReferenced())
            this.paintState = paintState = null;
        if (bitmap != null) {
            if (!(paintState instanceof BitmapStyle)) {
                this.paintState = paintState = new BitmapStyle();
                BitmapStyle bs = (BitmapStyle) paintState;
                // Bitmaps are drawn with bitmap filtering and without anti-aliasing.
                bs.paint.setFilterBitmap(true);
                bs.paint.setAntiAlias(false);
                super.flags |= 0x40000;
            }
        } else if (path != null) {
            if (!(paintState instanceof PathStyle)) {
                this.paintState = paintState = new PathStyle();
                PathStyle ps = ((PathStyle) paintState);
                ps.paint.setStyle(Paint.Style.STROKE);
                ps.paint.setStrokeJoin(Paint.Join.ROUND);
                super.flags |= 0x80000;
            }
        }
        if ((super.flags & 0x40000) != 0) {
            super.flags &= ~0x40000;
            if (paintState != null) {
                BitmapStyle bs = (BitmapStyle) paintState;
                // A null colorMatrix removes any previous filter.
                bs.paint.setColorFilter(colorMatrix != null ? new ColorMatrixColorFilter(colorMatrix) : null);
            }
        }

        // Fill and stroke colors are kept in the holder because the single paint switches between
        // them while drawing; the paint itself is left set to the stroke color, width and cap.
        if ((super.flags & 0x80000) != 0) {
            super.flags &= ~0x80000;
            if (paintState instanceof PathStyle) {
                PathStyle ps = (PathStyle) paintState;
                ps.fillColor = shapeStyle.fillColor;
                Paint paint = ps.paint;
                ps.strokeColor = shapeStyle.strokeColor;
                paint.setColor(shapeStyle.strokeColor);
                paint.setStrokeWidth(shapeStyle.strokeWidth);
                paint.setStrokeCap(shapeStyle.getCap());
            }
        }
        return paintState;
    }

    /**
     * Stores the name and base size, then resets transform so the item's center sits at the origin
     * with unit scale and no rotation. For 200 by 100 the transform is a translation by (-100,
     * -50).
     */
    public StickerDrawable setSize(float width, float height, String name) {
        StickerDrawable result;
        if (setName(name) == null) {
            result = null;
        } else {
            baseWidth = width;
            baseHeight = height;
            this.width = baseWidth;
            this.height = baseHeight;
            Matrix m = transform;
            m.setTranslate(-this.width * 0.5f, -this.height * 0.5f);
            m.postScale(1, 1);
            m.postRotate(0);
            m.postTranslate(0, 0);
            // 0x230000 combines 0x200000, 0x20000 and 0x10000. 0x200000 makes getBounds recompute
            // from the mapped corners on its next call.
            super.flags |= 0x230000;
            result = this;
        }
        return result;
    }

    /**
     * Installs a new PaintStyle filled from the shape's style, then lets setShape pick path or
     * picture content and the base size. The item is then reset to that size with its center at
     * the origin, like setSize(float, float, String).
     */
    public StickerDrawable setShapeWithName(StrokeStyle shape, String name) {
        StickerDrawable result;
        if (setName(name) == null) {
            result = null;
        } else {
            // Marks this as a shape sticker so that matchesEntry and serialization treat it as
            // one.
            flags |= 0x1000000;
            shapeStyle = new PaintStyle();
            shapeStyle.copyFrom(shape.style);
            setShape(shape);
            width = baseWidth;
            height = baseHeight;
            super.flags &= ~0x400000;
            Matrix m = transform;
            m.setTranslate(-width * 0.5f, -height * 0.5f);
            m.postScale(1, 1);
            m.postRotate(0);
            m.postTranslate(0, 0);
            super.flags |= 0x230000;
            result = this;
        }
        return result;
    }

    /**
     * Only stores the name; callers rely on the returned this to chain.
     */
    StickerDrawable setName(String name) {
        this.assetName = name;
        return this;
    }

    /**
     * t must be null or a PaintStyle, otherwise the cast throws. A null t gets a new holder, which
     * is then filled from shapeStyle.
     */
    @Override
    public Drawable2.Persistable getPersistable(Drawable2.Persistable t) {
        PaintStyle p = ((t == null) ? new PaintStyle() : (PaintStyle) t);
        p.copyFrom(shapeStyle);
        return p;
    }

    /**
     * Sets dirty bit 0x80000 so the next getTagger copies the new width into the path paint.
     */
    public void setStrokeWidth(float value) {
        if (shapeStyle != null) {
            shapeStyle.strokeWidth = value;
            super.flags |= 0x80000;
        }
    }

    /**
     * type 0 sets the fill color and type 2 the stroke color, the same mode numbers applyInts
     * writes. Other types are ignored. Dropping picture makes drawing fall back to bitmap or path,
     * and 0x80000 refreshes the path paint.
     */
    @Override
    public void setSize(int type, int color) {
        if (shapeStyle != null) {
            switch (type) {
            case 0:
                shapeStyle.fillColor = color;
                picture = null;
                super.flags |= 0x80000;
                break;

            case 2:
                shapeStyle.strokeColor = color;
                picture = null;
                super.flags |= 0x80000;
                break;
            }
        }
    }

    /**
     * Draws the untransformed content fitted and centered in the canvas by one uniform scale. With
     * a 200 by 100 base on a 100 by 100 canvas, the scale is min(0.5, 1) = 0.5 and the offset is
     * (0, 25).
     */
    @Override
    public void drawWithAlpha(Canvas canvas, float alpha) {
        float sw = baseWidth;
        float sh = baseHeight;
        int dw = canvas.getWidth();
        int dh = canvas.getHeight();
        float scale = dw / sw;
        float scaleY = dh / sh;
        // Keeps the smaller of the two scales so the whole content fits.
        if (!(scale < scaleY)) {
            scale = scaleY;
        }
        canvas.save();
        canvas.translate((dw - sw * scale) / 2, (dh - sh * scale) / 2);
        canvas.scale(scale, scale);

        Picture p = picture;
        if (p != null) {
            // Locks the Picture while drawing it; drawContent takes the same lock.
            synchronized (p) {
                p.draw(canvas);
            }
        } else {
            if (bitmap != null) {
                // Because bitmap is non-null, getTagger returns a BitmapStyle here, so the cast
                // holds.
                RefCounter rc = getTagger(false);
                BitmapStyle bs = (BitmapStyle) rc;
                canvas.drawBitmap(bitmap, 0, 0, bs.paint);
            } else if (path != null) {
                PathStyle ps = (PathStyle) getTagger(false);
                Path path = this.path;
                Paint paint = ps.paint;
                // A zero fill color means stroke only. Otherwise the fill is drawn first and the
                // paint is put back to stroke mode and color before the outline is drawn on top.
                if (ps.fillColor != 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(ps.fillColor);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(ps.strokeColor);
                }
                canvas.drawPath(path, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Draws the content through transform, using the holder getTagger returned. For a path, the
     * transformed copy goes into the holder's scratch path and is stroked in canvas space, so the
     * stroke width is not scaled by the transform.
     */
    @Override
    public void drawContent(Canvas canvas, RefCounter paintState) {
        Picture p = picture;
        if (p != null) {
            canvas.save();
            // Only the picture needs save and restore around concat; bitmap and path take the
            // matrix directly.
            canvas.concat(transform);
            synchronized (p) {
                p.draw(canvas);
            }
            canvas.restore();
        } else {
            Bitmap b = bitmap;
            if (b != null) {
                BitmapStyle bs = (BitmapStyle) paintState;
                canvas.drawBitmap(b, transform, bs.paint);
            } else {
                Path path = this.path;
                if (path != null) {
                    PathStyle ps = (PathStyle) paintState;
                    Paint paint = ps.paint;
                    Path mpath = ps.path;
                    path.transform(transform, mpath);
                    if (ps.fillColor != 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(ps.fillColor);
                        canvas.drawPath(mpath, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(ps.strokeColor);
                    }
                    canvas.drawPath(mpath, paint);
                }
            }
        }
    }

    /**
     * Copies m into the existing matrix when there is one, or clears it on null. It then sets
     * 0x40000 so getTagger rebuilds the filter, and drops picture.
     */
    @Override
    public void setMatrix(ColorMatrix m) {
        if (m == null) {
            colorMatrix = null;
        } else {
            if (colorMatrix == null) {
                colorMatrix = new ColorMatrix(m);
            } else {
                colorMatrix.set(m);
            }
        }
        super.flags |= 0x40000;
        picture = null;
    }

    /**
     * Places this item where t was. It starts from t's matrix, mirrors about t's center when t is
     * not stretched and its winding is negative, and scales uniformly so both items cover the same
     * area. For example, a 100 by 50 source gives fromArea 5000 and a 200 by 100 target gives
     * toArea 20000, so the scale is sqrt(0.25) = 0.5. The final pre-translation maps this item's
     * own center onto the source's center.
     */
    @Override
    public void copyExtraFrom(Drawable2 t, float translateX, float translateY, float rotate, float scaleX) {
        super.copyExtraFrom(t, translateX, translateY, rotate, scaleX);
        StickerDrawable dr = (StickerDrawable) t;
        float width = dr.width;
        float height = dr.height;
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;

        Matrix m = transform;
        m.set(dr.getMatrix2());
        if (!dr.isStretched() && dr.getWinding() < 0)
            m.preScale(-1, 1, halfWidth, halfHeight);
        // Pre-operations apply to points in reverse order: own center shift, then the scale, then
        // the shift back by the source half-size, then the mirror, then the source matrix.
        m.preTranslate(halfWidth, halfHeight);

        float fromArea;
        float toArea;

        // A stretched item has zero base height, so width squared over two stands in for its area
        // to avoid dividing by or multiplying with zero.
        if (dr.isStretched())
            fromArea = width * (width * 0.5f);
        else
            fromArea = width * dr.height;

        // From here width refers to this item, not the source.
        width = this.width;
        if (isStretched()) {
            toArea = width * (width * 0.5f);
            this.tag = 0;
        } else {
            toArea = width * this.height;
        }
        scaleX = (float) Math.sqrt(fromArea / toArea);
        m.preScale(scaleX, scaleX);
        m.preTranslate(-this.width * 0.5f, -this.height * 0.5f);
        // When a stretched item replaces a non-stretched one, the matrix is replaced by a
        // two-point mapping from raw to mapped corners.
        if (isStretched() && !dr.isStretched()) {
            super.flags |= 0x230000;
            m.setPolyToPoly(getRawCorners(), 0, getMappedCorners(), 0, 2);
            super.flags |= 0x230000;
        }
        super.flags |= 0x230000;
    }

    // Sticker names by category; the first entry of each row is the category name.
    static final String[][] categoryNames = {
            { "symbols", "android", "arrow", "peace", "female", "male", "question", "angry", "confused",
                    "flash", "stop-sign", "surprised", "top-secret-stamp", "radiation", "yin-yang",
                    "zzzleeping" },
            { "hats", "baseball", "crown", "gangster", "magician", "bowler", "cowboy", "police", "fire",
                    "pirate", "nurse", "horns", "halo" },
            { "eyes", "pink-glasses", "round-frame-glasses", "sunglasses", "blackframe-glasses",
                    "cool-glasses", "modern-silver-glasses", "blackmask", "eyepatch", "eye",
                    "eyes-breakdown", "eyes-confused", "eyes-dollar" },
            { "hair", "blondlong", "goth-hair", "elvis", "clown", "punk", "beard2", "beard4", "beard1",
                    "mustache", "moustache1", "moustache3", "sideburns" },
            { "romance", "heart", "valentine-rose", "valentine-bear", "valentine-flowers", "kiss",
                    "earring", "heart-glasses", "rose", "valentine-arrow", "gerbera", "heart-broken",
                    "valentine-nurse" },
            { "celeb", "flags", "gift", "balloons", "partyhat", "star", "candle", "flower", "funny-nose",
                    "paw", "sun", "butterfly", "venetian-mask" }, };
    // Sticker codes matching categoryNames, without the category entry; negative codes refer to stickerData.
    static final int stickerCodes[][] = {
            { 194564, -102419, -112653, -112661, -112650, -112654, -112642, -112646, -102412, 194566,
                    -112660, -112674, -112655, 194563, 194567 },
            { 143364, 143367, 143369, 143373, 143365, 143366, 143377, 143368, 143376, 143375, 153624,
                    143370 },
            { 153611, 153612, 153613, 153603, 153606, 153610, 153604, 153607, 133134, 133136, 133128,
                    133130 },
            { 163844, 163848, 163847, 163846, 163853, 163857, 163859, 163856, 163841, 163862, 163864,
                    163842 },
            { -102413, 204802, 204808, 204809, -112662, 184330, 153609, 204805, 204807, 204803, 204804,
                    204801 },
            { 174092, 174093, 174085, 174081, -102406, 174089, 215052, 153623, -112665, 215044, -112675,
                    153614 }, };
    // Shape records, each followed by 0: code, fill color, stroke color, three style values and the
    // left, top, width and height of the bounds; a record without stroke color holds only code and fill color.
    static final int stickerData[] = { 102413, -65536, -4521984, 1073413830, 1082130432, 458754, -1112072448,
            -1079689312, 1132763033, 1131058702, 0, 112662, -65438, 0, 102412, -131328, -16777216, 1074790457,
            1092616192, 458755, 1048242096, -1064599008, 1108869060, 1115946956, 0, 102419, -256, -16777216,
            1075071034, 1082130432, 458755, -1070314014, -1106243072, 1132430159, 1128130691, 0, 112655,
            -7274752, 0, 112674, -2228224, 0, 112660, -16777216, -1, 1057561493, 1082130432, 458755,
            -1087856400, -1092774680, 1118064393, 1119777506, 0, 112646, -16777216, -1, 1062360471, 1092616192,
            458755, -1085265038, -1094008128, 1115498667, 1112627145, 0, 112642, -16777216, 0, 112654,
            -16777216, -1, 1048092839, 1082130432, 458755, -1073692457, -1077433234, 1124031126, 1129450644, 0,
            112650, -8340481, -16755201, 1072891872, 1082130432, 458754, -1078108110, -1078095424, 1128939258,
            1128939258, 0, 112661, -32588, -65430, 1075031807, 1082130432, 458754, -1083780152, -1101076080,
            1124716259, 1129146754, 0, 112653, -7732993, 0, 102406, -256, -15872, 1072268624, 1082130432,
            458755, -1090363656, -1096304992, 1126892629, 1126461561, 0, 112665, -8778240, 0, 112675, -33024,
            0 };

    /**
     * Paint holder for path content. The scratch path receives the transformed outline in
     * drawContent on each draw.
     */
    private static class PathStyle extends RefCounter {
        final Paint paint;
        final Path path;

        int fillColor, strokeColor;

        PathStyle() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            path = new Path();
        }
    }

    /**
     * Paint holder for bitmap content; getTagger sets its filtering and color filter.
     */
    private static class BitmapStyle extends RefCounter {
        final Paint paint;

        BitmapStyle() {
            paint = new Paint();
        }
    }

    /**
     * A plain integer string, negative ones included, parses directly. A "category/item" name is
     * looked up in the tables, and anything else gives 0. For "hats/crown", once the item part
     * matches "crown", j is 2 and the code is stickerCodes[1][1], 143367.
     */
    static int parseCode(String stickerName) {
        int code = 0;
        if ((stickerName != null) && (stickerName.length() >= 0)) {
            try {
                code = Integer.parseInt(stickerName);
            } catch (NumberFormatException nfe) {
                int slashPos = stickerName.indexOf('/');
                if (slashPos >= 0) {
                    String itemName = FileNames.stripExtension(stickerName.substring(slashPos + 1));
                    String catName = stickerName.substring(0, slashPos);
                    String[][] categoryNames = StickerDrawable.categoryNames;
                    int[][] stickerCodes = StickerDrawable.stickerCodes;
                    // Names match regardless of case, and only the item part goes through
                    // FileNames.stripExtension. The first matching category ends the search, found or
                    // not. An unmatched name gives 0.
                    for (int i = 0, n = categoryNames.length; i < n; i++) {
                        String[] curNames = categoryNames[i];
                        int[] curCodes = stickerCodes[i];
                        if (curNames[0].equalsIgnoreCase(catName)) {
                            for (int j = 1, m = curNames.length; j < m; j++) {
                                if (curNames[j].equalsIgnoreCase(itemName)) {
                                    // Code rows lack the category entry, so item j maps to code j
                                    // - 1.
                                    code = curCodes[j - 1];
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return code;
    }

    /**
     * The name must equal the entry key. When the entry has a picture, the color matrix and this
     * class's own flags must match too. entry.getKey() must not be null.
     */
    public boolean matchesEntry(StickerEntry entry) {
        return entry.getKey().equals(assetName)
                && ((entry.picture == null)
                        || (DrawUtils.matricesEqual(entry.colorMatrix, colorMatrix) && (entry.flags == flags)));
    }

    /**
     * Applies the given color matrix to the shape's colors, or concatenates it to the
     * sticker's color matrix when there is no shape.
     * 
     * @param m
     *            The matrix.
     */
    @Override
    public void setOriginalMatrix(ColorMatrix m) {
        // Shape stickers recolor their fill and stroke directly. Other stickers postConcat m, so m
        // applies after the existing color matrix.
        PaintStyle shapeStyle = this.shapeStyle;
        if (shapeStyle != null) {
            float[] array = m.getArray();
            shapeStyle.fillColor = DrawUtils.applyColorMatrixToColor(shapeStyle.fillColor, array);
            shapeStyle.strokeColor = DrawUtils.applyColorMatrixToColor(shapeStyle.strokeColor, array);
            picture = null;
            super.flags |= 0x80000;
        } else {
            if (colorMatrix == null) {
                colorMatrix = new ColorMatrix(m);
            } else {
                colorMatrix.postConcat(m);
            }
            super.flags |= 0x40000;
            picture = null;
        }
    }

    /**
     * Picks content in priority order: the entry's picture, then its shape (only when this sticker
     * has a shapeStyle), then its image bitmap, and otherwise a placeholder.
     */
    public void applyEntry(StickerEntry entry) {
        if (entry.picture != null) {
            setPicture(entry.picture);
        } else if ((entry.content != null) && (shapeStyle != null)) {
            setShape(entry.content);
        } else if (entry.image != null) {
            setBitmap(entry.image.getBitmap());
        } else
            createPlaceholder();
    }

    /**
     * When the bitmap size differs from the base size, it becomes the new base, and transform is
     * refit so the content's raw corners land on the item's current mapped corners, keeping its
     * on-screen quad. Clearing 0x800000 ends the pending state.
     */
    private void setBitmap(Bitmap image) {
        this.bitmap = image;
        float width = image.getWidth();
        float height = image.getHeight();
        if ((baseWidth != width) || (baseHeight != height)) {
            baseWidth = width;
            baseHeight = height;
            this.width = width;
            this.height = height;
            super.flags |= 0x10000;
            transform.setPolyToPoly(getRawCorners(), 0, mappedCorners, 0, 4);
            super.flags &= ~0x20000;
            super.flags |= 0x200000;
        }
        this.picture = null;
        this.path = null;
        stampTime();
        super.flags &= ~0x800000;
    }

    /**
     * Same refit and pending-state handling as setBitmap, but for a Picture, whose recorded width
     * and height give the size.
     */
    private void setPicture(Picture picture) {
        this.picture = picture;
        float width = picture.getWidth();
        float height = picture.getHeight();
        if ((baseWidth != width) || (baseHeight != height)) {
            baseWidth = width;
            baseHeight = height;
            this.width = width;
            this.height = height;
            super.flags |= 0x10000;
            transform.setPolyToPoly(getRawCorners(), 0, mappedCorners, 0, 4);
            super.flags &= ~0x20000;
            super.flags |= 0x200000;
        }
        this.bitmap = null;
        this.path = null;
        stampTime();
        super.flags &= ~0x800000;
    }

    /**
     * Writes up to two entries from index cp: mode 0 with the fill color and mode 2 with the
     * stroke color, each only when the style has it. Returns how many were written (0, 1 or 2), so
     * both arrays need room for two entries from cp.
     */
    @Override
    public int applyInts(int[] modes, int[] colors, int cp) {
        PaintStyle ps = this.shapeStyle;
        int i = cp;
        if (ps != null) {
            if (ps.hasFill()) {
                modes[i] = 0;
                colors[i++] = ps.fillColor;
            }
            if (ps.hasStroke()) {
                modes[i] = 2;
                colors[i++] = ps.strokeColor;
            }
        }
        return i - cp;
    }

    @Override
    public ColorMatrix getMatrix() {
        return colorMatrix;
    }

    @Override
    public void readFrom(DataInputStream stream, int version) throws IOException {
        // After the base fields come an int block size, optional typed blocks, and then the UTF
        // name.
        super.readFrom(stream, version);

        // read the section header
        int blockSize = stream.readInt();
        int blockType;
        // A size of 4 or more (other than 80) is followed by a type word, which is counted in the
        // size. Below 4, no block is present.
        if (blockSize == 80) {
            blockType = SERIALIZE_COLOR_MATRIX;
        } else if (blockSize < 4) {
            blockType = 0;
        } else {
            blockType = stream.readInt();
            blockSize -= 4;
        }
        // Resets this class's flags; only the shape bit 0x1000000 is set again below.
        flags = 0;
        loop: while (true) {
            switch (blockType) {
            case SERIALIZE_COLOR_MATRIX:
                colorMatrix = new ColorMatrix();
                float[] array = colorMatrix.getArray();
                for (int i = 0; i < array.length; i++)
                    array[i] = stream.readFloat();
                // Twenty floats take 80 bytes. At least 4 remaining bytes mean another typed block
                // follows.
                blockSize -= 80;
                if (blockSize >= 4) {
                    blockSize -= 4;
                    blockType = stream.readInt();
                    continue loop;
                }
                break loop;

            default:
                break loop;

            case SERIALIZE_STYLE:
                shapeStyle = new PaintStyle();
                // The style reader receives the remaining byte count, which matches writeTo's
                // dos.size().
                shapeStyle.readFrom(stream, blockSize);
                flags |= 0x1000000;
                blockSize = 0;
                break loop;
            }
        }
        if (blockSize > 0) {
            // Skips any unread bytes of an unknown block so that readUTF starts at the name.
            stream.skipBytes(blockSize);
        }

        // the name/file location of the sticker
        String stickerName = stream.readUTF();
        // A negative code selects a built-in shape from stickerData; its positive value is the
        // record key.
        int code = parseCode(stickerName);
        if (code < 0) {
            code = -code;
            PaintStyle ps = null;
            int zPos = 0;
            int prev = 0;
            // a record starts at a value equal to the code that follows a 0
            loop: for (int z : stickerData) {
                if ((prev == 0) && (z == code)) {
                    // Record layout from the code: +1 fill, +2 stroke, +3 and +4 float bits, +5 an
                    // int, and +6 to +9 the bounds as float bits. When the stroke is 0, that slot
                    // is the record's closing 0.
                    int fillColor = stickerData[zPos + 1];
                    int strokeColor = stickerData[zPos + 2];
                    if (strokeColor != 0) {
                        ps = new PaintStyle(fillColor, strokeColor, stickerData[zPos + 5],
                                Float.intBitsToFloat(stickerData[zPos + 3]),
                                Float.intBitsToFloat(stickerData[zPos + 4]));
                        float left = Float.intBitsToFloat(stickerData[zPos + 6]);
                        float top = Float.intBitsToFloat(stickerData[zPos + 7]);
                        float width = Float.intBitsToFloat(stickerData[zPos + 8]);
                        float height = Float.intBitsToFloat(stickerData[zPos + 9]);
                        // Raw corners go clockwise from top-left: (left, top), (right, top),
                        // (right, bottom), (left, bottom). They are then mapped through the
                        // current transform.
                        float[] raw = rawCorners;
                        raw[6] = left;
                        raw[0] = left;
                        raw[3] = top;
                        raw[1] = top;
                        raw[2] = raw[4] = left + width;
                        raw[5] = raw[7] = top + height;
                        transform.mapPoints(mappedCorners, 0, rawCorners, 0, 4);
                        super.flags &= ~0x20000;
                        super.flags |= 0x200000;
                        super.flags |= 0x10000;
                    } else {
                        ps = new PaintStyle(fillColor);
                    }
                    break loop;
                }
                zPos++;
                prev = z;
            }
            // If no record matched, the style is reset rather than left null, so the item still
            // counts as a shape sticker.
            shapeStyle = new PaintStyle();
            if (ps != null)
                shapeStyle.copyFrom(ps);
            else
                shapeStyle.reset();
            flags |= 0x1000000;
        }

        // The stored name becomes the decimal positive code, so "hats/crown" is kept as "143367"
        // and an unresolved name as "0".
        this.assetName = Integer.toString(code);
        if ((assetName == null) || (assetName.length() <= 0)) {
            createPlaceholder();
        }
        super.flags |= 0x230000;
    }

    /**
     * Writes the base fields, then a single sized block: the style when there is one, otherwise
     * the color matrix or an empty block. The name comes last; assetName must not be null because
     * writeUTF throws on null.
     */
    @Override
    public void writeTo(DataOutput writer) throws IOException {
        super.writeTo(writer);
        if (shapeStyle != null) {
            // measure the serialized style first to write its size
            DataOutputStream dos = new DataOutputStream(new CountingOutputStream());
            shapeStyle.writeTo(dos);
            writer.writeInt(dos.size() + 4);
            writer.writeInt(SERIALIZE_STYLE);
            shapeStyle.writeTo(writer);
        } else {
            int blockSize = ((flags & 0x1fffff) != 0) ? 8 : 0;
            if (colorMatrix != null) {
                // 84 bytes are the type word plus 20 floats of 4 bytes.
                writer.writeInt(blockSize += 84);
                writer.writeInt(SERIALIZE_COLOR_MATRIX);
                float[] array = colorMatrix.getArray();
                for (int i = 0; i < array.length; i++) {
                    writer.writeFloat(array[i]);
                }
            } else {
                writer.writeInt(blockSize);
            }
        }
        writer.writeUTF(assetName);
    }

    /**
     * The color matrix and style are copied into new instances. Path, picture and bitmap are
     * shared with the source by reference.
     */
    @Override
    public void copyFrom(Object obj) {
        super.copyFrom(obj);
        StickerDrawable dr = (StickerDrawable) obj;
        assetName = dr.assetName;
        ColorMatrix dc = dr.colorMatrix;
        if (dc != null) {
            if (colorMatrix != null)
                colorMatrix.set(dc);
            else
                colorMatrix = new ColorMatrix(dc);
        } else {
            colorMatrix = null;
        }
        flags = dr.flags;
        PaintStyle ds = dr.shapeStyle;
        if (ds != null) {
            shapeStyle = new PaintStyle();
            shapeStyle.copyFrom(ds);
        } else
            shapeStyle = null;
        path = dr.path;
        picture = dr.picture;
        bitmap = dr.bitmap;
    }

    /**
     * Requires shapeStyle to be set. With hasWideLimit the raw path is kept and sized by the
     * shape's right and bottom; otherwise the style renders it into a Picture sized by that
     * picture. The transform is then refit as in setBitmap.
     */
    private void setShape(StrokeStyle shape) {
        float width;
        float height;
        if (shapeStyle.hasWideLimit()) {
            width = shape.right;
            height = shape.bottom;
            this.path = shape.path;
            this.picture = null;
        } else {
            Picture p = shapeStyle.toPicture(shape, null);
            width = p.getWidth();
            height = p.getHeight();
            this.picture = p;
            this.path = null;
        }
        this.bitmap = null;
        if ((baseWidth != width) || (baseHeight != height)) {
            baseWidth = width;
            baseHeight = height;
            this.width = width;
            this.height = height;
            super.flags |= 0x10000;
            transform.setPolyToPoly(getRawCorners(), 0, mappedCorners, 0, 4);
            super.flags &= ~0x20000;
            super.flags |= 0x200000;
        }
        stampTime();
        super.flags &= ~0x800000;
    }

    /**
     * A miss in the base test ends the check. Without a probe canvas the base result stands.
     * Picture and path content is drawn into the probe, and the result depends on the alpha of
     * pixel (0, 0). Bitmap content is tested against its own pixels.
     */
    @Override
    public boolean hitTest(float x, float y, float tolerance, Bitmap fullSizeBitmap,
            Canvas fullSizeCanvas) {
        if (!super.hitTest(x, y, tolerance, fullSizeBitmap, fullSizeCanvas))
            return false;

        if (fullSizeCanvas != null) {
            if ((picture != null) || (path != null)) {
                // render into the probe bitmap and check the pixel's alpha
                Bitmap b = fullSizeBitmap;
                b.eraseColor(0);
                draw(fullSizeCanvas);
                if ((b.getPixel(0, 0) & 0xFF000000) == 0) {
                    return false;
                }
            } else {
                Bitmap b = bitmap;
                if (b != null) {
                    // A shared Matrix from Graphics, overwritten here with the inverse transform
                    // to map canvas points into bitmap pixels.
                    Matrix mt = Graphics.transform;
                    transform.invert(mt);
                    float[] point = new float[] {
                            x, y,
                            x - tolerance, y - tolerance,
                            x + tolerance, y - tolerance,
                            x - tolerance, y + tolerance,
                            x + tolerance, y + tolerance,
                    };
                    mt.mapPoints(point);
                    int width = b.getWidth();
                    int height = b.getHeight();
                    // With a positive tolerance, the point and the four corners of a square 2 *
                    // tolerance wide are tested. For tolerance 2 these are (x, y) and (x ± 2, y ±
                    // 2). With zero tolerance only the point itself is tested.
                    int ei = (tolerance > 0) ? point.length : 2;
                    for (int i = 0; i < ei; i += 2) {
                        float px = point[i];
                        float py = point[i + 1];
                        if ((px >= 0) && (py >= 0) && (px < width) && (py < height)) {
                            int alpha;
                            try {
                                alpha = b.getPixel((int) px, (int) py) & 0xFF000000;
                            } catch (Exception e) {
                                continue;
                            }
                            // Any non-transparent pixel among the tested points counts as a hit;
                            // points outside the bitmap are skipped.
                            if (alpha != 0)
                                return true;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getType() {
        return 1886547824; // 'prop'
    }

    /**
     * False for a fresh item before applyEntry; a placeholder counts as content.
     */
    public boolean hasContent() {
        return ((picture != null) || (bitmap != null) || (path != null));
    }

    /**
     * Set by createPlaceholder and cleared by setPicture, setBitmap and setShape once real content
     * arrives.
     */
    public boolean isPending() {
        return (super.flags & 0x800000) != 0;
    }

    public String getName() {
        return assetName;
    }

    // scale uniformly by the average of the mapped corners' horizontal and vertical scale
    @Override
    public void render() {
        // s1 is the distance between the left-edge and right-edge midpoints divided by width, and
        // s2 the distance between the top-edge and bottom-edge midpoints divided by height. An
        // item stretched 2 times across and 1 time down gives s1 = 2, s2 = 1 and s = 1.5. The
        // rebuilt transform keeps only the center and this uniform scale, so skew and rotation are
        // dropped.
        float[] center = getCenterPoint();
        float w = width;
        float h = height;
        float[] cr = getMappedCorners();
        float s1 = (float) Math.hypot((cr[2] + cr[4] - (cr[0] + cr[6])) * 0.5f,
                (cr[3] + cr[5] - (cr[1] + cr[7])) * 0.5f)
                / w;
        float s2 = (float) Math.hypot((cr[4] + cr[6] - (cr[0] + cr[2])) * 0.5f,
                (cr[5] + cr[7] - (cr[3] + cr[1])) * 0.5f)
                / h;
        float s = (s1 + s2) * 0.5f;
        Matrix mx = transform;
        mx.setTranslate(-w * 0.5f, -h * 0.5f);
        mx.postScale(s, s);
        mx.postTranslate(center[0], center[1]);
        super.flags |= 0x20000;
    }

    /**
     * A shape with zero base height, such as a straight line; copyExtraFrom measures its area
     * differently.
     */
    public boolean isStretched() {
        return (shapeStyle != null) && (baseHeight == 0);
    }

    /**
     * Recomputes the cached bounds only while 0x200000 is set, as the box around the four mapped
     * corners. For a stroked path style, the box is grown by half the stroke width on every side,
     * so a width of 4 gives inset(-2, -2).
     */
    @Override
    public RectF getBounds() {
        float cr[] = getMappedCorners();
        RectF r = this.bounds;
        if ((super.flags & 0x200000) != 0) {
            super.flags &= ~0x200000;
            r.set(cr[0], cr[1], cr[0], cr[1]);
            r.union(cr[2], cr[3]);
            r.union(cr[4], cr[5]);
            r.union(cr[6], cr[7]);
            PaintStyle s = shapeStyle;
            if ((s != null) && s.hasWideLimit()) {
                float sw = -s.strokeWidth * 0.5f;
                r.inset(sw, sw);
            }
        }
        return bounds;
    }
}
