/*
 * Implements a crop-and-straighten tool as a HistoryFilter. The bitmap is drawn rotated by value
 * degrees (between −10 and 10) about its centre, and an axis-aligned crop box is drawn over it
 * with a thirds grid and corner handles; the box is kept as a centre plus a size in image units. A
 * touch-down in onTouchDrag chooses between moving the whole box and dragging one corner against
 * the fixed opposite corner, and onTouch applies the drag while keeping the box on the image. On
 * release, isCommitOnRelease stores an unrotated copy of the box, which setLevel uses to refit the
 * box whenever the angle changes. applyFilter renders the crop into a new base bitmap and moves
 * overlay elements and the view offset to match; loadSettings must run first, since it caches the
 * image size and sets the starting box.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.FloatMath;
import android.view.View;

import com.ixrerel.picsayfree.FilterTopBar;
import com.ixrerel.picsayfree.R;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class CropStraightenTool extends HistoryFilter {
    /**
     * Two undo slots, one per history index, each holding the crop centre, the crop size and the
     * prev* snapshot; saveHistory allocates each slot on first use.
     */
    QuadPoints[] cropStates;
    /**
     * Set to 0 when no drag is active and 1 while the whole box moves. Values 4 to 7 mean the
     * corner at tmpPts index (dragMode − 4) × 2 is being dragged. onTouchDrag sets it on every
     * touch-down, and onTouch and isCommitOnRelease read it.
     */
    int dragMode;
    int handleCode;
    Paint gridPaint;
    /**
     * Corner opposite the grabbed one, in image units; a corner drag rebuilds the box between this
     * fixed point and the moving corner.
     */
    float anchorX;
    float anchorY;
    /**
     * Point that follows the finger in image units: the box centre in mode 1, the grabbed corner
     * in modes 4 to 7. It collects raw deltas and is never clamped itself.
     */
    float handleX;
    float handleY;
    Bitmap handleBitmap;
    /**
     * Last raw touch position in view pixels; onTouch divides the change from it by scale to get
     * image units.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Crop box as a centre and a size in bitmap pixel units. It stays axis-aligned on screen while
     * the bitmap under it is drawn rotated by value.
     */
    float cropCenterX;
    float cropCenterY;
    float cropWidth;
    float cropHeight;
    /**
     * Box size and centre as of the last release, with the centre rotated back by −value about the
     * image centre. setLevel can then rotate the centre by any new angle and cap the size again.
     */
    float prevW;
    float prevH;
    float prevX;
    float prevY;
    /**
     * Bitmap size in pixels, cached by loadSettings; every rotation in this class uses the centre
     * of this rectangle as its pivot.
     */
    float imageWidth;
    float imageHeight;
    /**
     * Editor zoom cached by readScale; touch positions and deltas are divided by it to convert
     * view pixels into image units.
     */
    float scale;
    float downX;
    float downY;
    /**
     * Starting box computed by loadSettings and restored by resetValue.
     */
    float origW;
    float origH;
    float origX;
    float origY;
    /**
     * Resource format strings: title is formatted with a width and a height, angleFormat with a
     * width, a height and the angle.
     */
    String title;
    String angleFormat;
    /**
     * formatter writes into sb, so getLabel empties sb before each format call; otherwise
     * successive labels would pile up in one string.
     */
    StringBuilder sb;
    Formatter formatter;
    Matrix rotateMatrix;
    /**
     * Scratch space for four corners as x,y pairs in the order left-top, right-top, right-bottom,
     * left-bottom, or for one point in slots 0 and 1.
     */
    float[] tmpPts;

    public CropStraightenTool() {
        super(1668444016, 48);

        this.gridPaint = new Paint();
        this.cropStates = new QuadPoints[2];
        this.sb = new StringBuilder(32);
        this.formatter = new Formatter(this.sb, Locale.getDefault());
        this.rotateMatrix = new Matrix();
        this.tmpPts = new float[8];

        // Starts unrotated; value holds the straighten angle in degrees.
        this.value = 0.0f;
        // Half-transparent white (alpha 0x80) for the thirds grid lines.
        this.gridPaint.setColor(0x80FFFFFF);
    }

    @Override
    public void onStop() {
        // Refreshes the cached zoom so that later touch deltas convert with the current scale.
        this.readScale();
    }

    @Override
    public boolean supportsPreview() {
        EditorCanvas editor = (EditorCanvas) this.view;
        int width = editor.getWidth();
        int height = editor.getHeight();
        // showBars is true when the bar is currently hidden. Each call therefore toggles the top
        // bar with a 250 ms animation and lays the view out again for the new state.
        boolean showBars = editor.topBar.getVisibility() != View.VISIBLE;
        editor.setTopBarVisible(showBars, 250L);
        editor.resizeView(width, height, editor.inset, showBars, true);
        // Limits from before the layout change are compared with the current zoom to decide which
        // new limit to snap to. A zoom strictly between them is not snapped and is only animated.
        float oldMinZoom = editor.minZoom;
        float oldMaxZoom = editor.maxZoom;
        editor.computeZoomLimits(this.imageWidth, this.imageHeight, width, height, editor.inset, true);
        // keep the zoom pinned to the limits it was sitting on before the layout change
        if (editor.zoom <= oldMinZoom) {
            editor.zoomAt(editor.minZoom, this.imageWidth * 0.5f, this.imageHeight * 0.5f, false, editor.inset);
        } else if (editor.zoom == oldMaxZoom) {
            editor.zoomAt(editor.maxZoom, this.imageWidth * 0.5f, this.imageHeight * 0.5f, false, editor.inset);
        }
        editor.animateToTarget(250L);
        this.view.invalidate();
        return true;
    }

    @Override
    public boolean showsValueLabel() {
        EditorCanvas editor = (EditorCanvas) this.view;
        // Works as a zoom toggle: away from minZoom it zooms back out to minZoom, and at minZoom
        // it zooms onto the crop box. Either way the change animates over 250 ms.
        if (editor.zoom != editor.minZoom) {
            editor.zoomAt(editor.minZoom, 0.0f, 0.0f, false, editor.inset);
        } else {
            float left = this.cropCenterX - this.cropWidth * 0.5f;
            float top = this.cropCenterY - this.cropHeight * 0.5f;
            editor.zoomToRect(left, top, this.cropWidth + left, this.cropHeight + top, editor.inset);
        }
        editor.animateToTarget(250L);
        return true;
    }

    @Override
    public boolean isCommitOnRelease() {
        // Only a finished drag commits. The centre is rotated by −value about the image centre so
        // that prevX and prevY are in unrotated image space, which is what setLevel expects when
        // it rotates them by the new angle.
        if (this.dragMode != 0) {
            this.tmpPts[0] = this.cropCenterX;
            this.tmpPts[1] = this.cropCenterY;
            if (this.value != 0.0f) {
                float centerX = this.imageWidth * 0.5f;
                float centerY = this.imageHeight * 0.5f;
                this.rotateMatrix.setRotate(-this.value, centerX, centerY);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            this.prevX = this.tmpPts[0];
            this.prevY = this.tmpPts[1];
            this.prevH = this.cropHeight;
            this.prevW = this.cropWidth;
            // History is pushed before returning true; dragMode is not cleared here but on the
            // next touch-down.
            this.pushHistory(true);
            this.onValueChanged();
            this.view.invalidate();
            return true;
        }

        return false;
    }

    @Override
    public void applyFilter() {
        EditorCanvas editor = (EditorCanvas) this.view;
        editor.zoom = 0.0001f;
        ImageSession.recycleThumbnail();
        ImageSession.releaseBitmaps(true, false);
        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();
        int cropW;
        int cropH;
        float left;
        float top;
        // Rotated crops keep fractional left and top values, because the content is resampled
        // through a shader. The size is raised to at least 1 px and then rounded.
        if (this.value != 0.0f) {
            if (this.cropWidth < 1f) {
                this.cropWidth = 1f;
            }

            if (this.cropHeight < 1f) {
                this.cropHeight = 1f;
            }

            left = this.cropCenterX - this.cropWidth * 0.5f;
            top = this.cropCenterY - this.cropHeight * 0.5f;
            cropW = Math.round(this.cropWidth);
            cropH = Math.round(this.cropHeight);
        } else {
            // Unrotated crops snap outward to whole pixels and are clamped to the bitmap, with at
            // least 1 px each way. For example, a centre of 50.3 and a width of 20.2 give left
            // 40.2 and right 60.4, so x0 = 40, x1 = 61 and cropW = 21. getLabel and isChanged use
            // the same rule.
            float rectLeft = this.cropCenterX - this.cropWidth * 0.5f;
            float rectTop = this.cropCenterY - this.cropHeight * 0.5f;
            float rectRight = rectLeft + this.cropWidth;
            float rectBottom = rectTop + this.cropHeight;
            int x0 = (int) FloatMath.floor(rectLeft);
            if (x0 >= width) {
                x0 = width - 1;
            }

            int y0 = (int) FloatMath.floor(rectTop);
            if (y0 >= height) {
                y0 = height - 1;
            }

            int x1 = (int) FloatMath.ceil(rectRight);
            if (x1 > width) {
                x1 = width;
            }

            int y1 = (int) FloatMath.ceil(rectBottom);
            if (y1 > height) {
                y1 = height;
            }

            int pixelWidth = x1 - x0;
            int pixelHeight = y1 - y0;
            left = x0;
            cropH = pixelHeight <= 0 ? 1 : pixelHeight;
            top = y0;
            cropW = pixelWidth <= 0 ? 1 : pixelWidth;
        }

        Bitmap cropped = null;
        // Any Throwable from creating the bitmap is swallowed and cropped stays null. Everything
        // below is then skipped, so this.bitmap is not recycled and the layers are not moved.
        try {
            Thread.sleep(50L);
            cropped = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
        }

        if (cropped != null) {
            Canvas canvas = new Canvas(cropped);
            // ratio is read before computeViewSize runs, so it uses the view height from before
            // the crop. The postScale further down reads viewWidth and viewHeight after that call.
            float ratio = ImageSession.viewHeight / height;
            float scaledWidth = cropW * ratio;
            float scaledHeight = cropH * ratio;
            ImageSession.computeViewSize(cropW, cropH);
            if (this.value != 0.0f) {
                // The translate followed by the rotate sends an image point p to rotate(p) −
                // (left, top). This is the rotation drawFilter shows, so the box's left-top corner
                // lands at (0, 0) of the new bitmap.
                canvas.save();
                canvas.translate(-left, -top);
                canvas.rotate(this.value, this.imageWidth * 0.5f, this.imageHeight * 0.5f);
                // Flag 2 is Paint.FILTER_BITMAP_FLAG, which filters the samples. With CLAMP
                // tiling, drawPaint fills every pixel, and areas the rotated image does not cover
                // repeat its edge pixels.
                Paint shaderPaint = new Paint(2);
                shaderPaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawPaint(shaderPaint);
                canvas.restore();
            } else {
                canvas.drawBitmap(this.bitmap, -left, -top, null);
            }

            // The source is recycled only after it has been drawn into the new bitmap, and
            // this.bitmap is null from here on.
            this.bitmap.recycle();
            this.bitmap = null;
            ArrayList layers = ImageSession.getLayers();
            int layerCount = layers.size();
            if (layerCount > 0) {
                // move the layers into the coordinate space of the cropped image
                Matrix layerMatrix = new Matrix();
                // Layers use ratio-scaled coordinates, so the crop offset and the rotation pivot
                // are multiplied by ratio. The result is then stretched to the new view size by
                // postScale.
                layerMatrix.setTranslate(-left * ratio, -top * ratio);
                if (this.value != 0.0f) {
                    layerMatrix.preRotate(this.value, this.imageWidth * 0.5f * ratio, ratio * (this.imageHeight * 0.5f));
                }

                layerMatrix.postScale(ImageSession.viewWidth / scaledWidth, ImageSession.viewHeight / scaledHeight);
                for (int i = 0; i < layerCount; i++) {
                    ((PicElement) layers.get(i)).transform(layerMatrix);
                }

                ImageSession.markDirty(4);
            }

            ImageSession.markDirty(1);
            // The cropped bitmap and its canvas become base layer 0, with a rect covering the
            // whole new bitmap.
            ImageSession.layerBitmaps[0] = cropped;
            ImageSession.layerRects[0] = new Rect(0, 0, cropW, cropH);
            ImageSession.layerCanvases[0] = canvas;
            ImageSession.scaledWidth = 0;
            ImageSession.scaledHeight = 0;
            // The new image's origin was the old point (left, top), which showed on screen at
            // offset + prevZoom × left. Shifting the offset by that amount keeps the cropped
            // content in place, and this.matrix is rebuilt from the new offset.
            editor.offsetX = editor.prevZoom * left + editor.offsetX;
            editor.offsetY = editor.prevZoom * top + editor.offsetY;
            this.matrix.setScale(editor.prevZoom, editor.prevZoom);
            this.matrix.postTranslate(editor.offsetX, editor.offsetY);
        }
    }

    @Override
    protected void resetValue() {
        // The prev* fields are reset as well, so a later setLevel refits from the starting box and
        // not from the last drag.
        super.resetValue();
        this.cropWidth = this.origW;
        this.cropHeight = this.origH;
        this.cropCenterX = this.origX;
        this.cropCenterY = this.origY;
        this.prevW = this.cropWidth;
        this.prevH = this.cropHeight;
        this.prevX = this.cropCenterX;
        this.prevY = this.cropCenterY;
    }

    @Override
    protected void onValueChanged() {
    }

    public void readScale() {
        this.scale = ((EditorCanvas) this.view).zoom;
    }

    @Override
    public int getLevelCount() {
        return -1;
    }

    @Override
    public void onTouchDrag(float x, float y) {
        // Runs on touch-down and picks the drag mode. A touch that is both inside the box and near
        // a corner becomes a corner drag, because the corner test runs second and overrides.
        this.dragMode = 0;
        // The raw position is kept unscaled because onTouch measures its deltas in view pixels.
        this.lastRawX = x;
        this.lastRawY = y;
        x /= this.scale;
        y /= this.scale;
        this.downX = x;
        this.downY = y;
        float left = this.cropCenterX - this.cropWidth * 0.5f;
        float top = this.cropCenterY - this.cropHeight * 0.5f;
        float right = left + this.cropWidth;
        float bottom = top + this.cropHeight;
        if (x >= left && y >= top && x <= right && y <= bottom) {
            this.dragMode = 1;
            this.handleX = this.cropCenterX;
            this.handleY = this.cropCenterY;
        }

        // The grab radius is 30 view pixels expressed in image units. At scale 2 it is 15, so a
        // touch 10 units from a corner grabs it (squared distance 100 ≤ 225).
        float radius = 30f / this.scale;
        this.tmpPts[6] = left;
        this.tmpPts[0] = left;
        this.tmpPts[3] = top;
        this.tmpPts[1] = top;
        this.tmpPts[4] = right;
        this.tmpPts[2] = right;
        this.tmpPts[7] = bottom;
        this.tmpPts[5] = bottom;
        float dx = this.tmpPts[0] - x;
        float dy = this.tmpPts[1] - y;
        // Squared distances avoid square roots. The search starts at the left-top corner, and ties
        // keep the earlier corner.
        float minDistance = dx * dx + dy * dy;
        int nearest = 0;
        int index = 2;
        while (index < 8) {
            float cornerDx = this.tmpPts[index] - x;
            float cornerDy = this.tmpPts[index + 1] - y;
            float distance = cornerDx * cornerDx + cornerDy * cornerDy;
            if (distance < minDistance) {
                minDistance = distance;
                nearest = index;
            }

            index += 2;
        }

        // a corner close enough to the touch is grabbed; the opposite corner stays fixed
        if (minDistance <= radius * radius) {
            if (nearest >= 0) {
                this.handleX = this.tmpPts[nearest];
                this.handleY = this.tmpPts[nearest + 1];
                // Index 0, 2, 4 or 6 gives mode 4, 5, 6 or 7. The anchor at (nearest + 4) mod 8 is
                // the diagonal opposite: left-top pairs with right-bottom, and right-top with
                // left-bottom.
                this.dragMode = (nearest >> 1) + 4;
                index = nearest + 4;
                if (index >= 8) {
                    index -= 8;
                }

                this.anchorX = this.tmpPts[index];
                this.anchorY = this.tmpPts[index + 1];
                this.handleCode = 12;
            }
        }
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
        EditorCanvas editor = (EditorCanvas) this.view;
        editor.inset = 30;
        this.imageWidth = this.bitmap.getWidth();
        this.imageHeight = this.bitmap.getHeight();
        int viewWidth = editor.getWidth();
        int viewHeight = editor.getHeight();
        this.angleFormat = this.getContext().getString(R.string.filter_cropstraighten_title_angle);
        this.title = this.getContext().getString(R.string.filter_cropstraighten_title);
        float zoom = editor.prevZoom;
        // The starting box is the part of the image visible on screen, found by mapping the view's
        // corners back through offset and prevZoom and clamping to the image. For example, zoom
        // 0.5, offsetX −100 and a view width of 800 give left 200 and right 1800, and right is
        // then clamped to imageWidth.
        float left = -editor.offsetX / zoom;
        float top = -editor.offsetY / zoom;
        float right = viewWidth / zoom + left;
        float bottom = viewHeight / zoom + top;
        if (left < 0f) {
            left = 0f;
        }

        if (top < 0f) {
            top = 0f;
        }

        if (right > this.imageWidth) {
            right = this.imageWidth;
        }

        if (bottom > this.imageHeight) {
            bottom = this.imageHeight;
        }

        this.cropCenterX = (left + right) * 0.5f;
        this.cropCenterY = (top + bottom) * 0.5f;
        this.cropWidth = right - left;
        this.cropHeight = bottom - top;
        // prev and orig both start from this box; orig serves resetValue and prev serves setLevel.
        this.prevW = this.cropWidth;
        this.prevH = this.cropHeight;
        this.prevX = this.cropCenterX;
        this.prevY = this.cropCenterY;
        this.origW = this.cropWidth;
        this.origH = this.cropHeight;
        this.origX = this.cropCenterX;
        this.origY = this.cropCenterY;
        // When the visible area already cuts into the image, that starting box is recorded as a
        // history entry right away.
        if (this.isChanged()) {
            this.pushHistory(true);
        }
    }

    @Override
    public void drawFilter(Canvas canvas) {
        // Save flag 1 (MATRIX_SAVE_FLAG) saves only the matrix, and flag 2 below (CLIP_SAVE_FLAG)
        // saves only the clip.
        canvas.save(1);
        canvas.concat(this.matrix);
        float centerX = this.imageWidth * 0.5f;
        float centerY = this.imageHeight * 0.5f;
        // The bitmap is rotated about its own centre in image space, inside the view matrix.
        canvas.rotate(this.value, centerX, centerY);
        canvas.drawBitmap(this.bitmap, 0f, 0f, this.paint);
        canvas.restore();
        canvas.save(2);
        float left = this.cropCenterX - this.cropWidth * 0.5f;
        float top = this.cropCenterY - this.cropHeight * 0.5f;
        float right = left + this.cropWidth;
        float bottom = top + this.cropHeight;
        this.tmpPts[6] = left;
        this.tmpPts[0] = left;
        this.tmpPts[3] = top;
        this.tmpPts[1] = top;
        this.tmpPts[4] = right;
        this.tmpPts[2] = right;
        this.tmpPts[7] = bottom;
        this.tmpPts[5] = bottom;
        // The box goes through the view matrix only, without the rotation, so it stays
        // axis-aligned on screen. Its bottom is read from slot 5 because slot 3 holds the top of
        // the right-top corner.
        this.matrix.mapPoints(this.tmpPts);
        left = this.tmpPts[0];
        top = this.tmpPts[1];
        right = this.tmpPts[2];
        bottom = this.tmpPts[5];
        Paint linePaint = this.gridPaint;
        // rule-of-thirds grid
        float step = (bottom - top) / 3f;
        float lineY = top;
        int row = 1;
        // Draws two 1 px rects at one and two thirds of the height; the next loop does the same
        // across the width.
        while (row < 3) {
            lineY += step;
            canvas.drawRect(left, lineY, right, lineY + 1f, linePaint);
            ++row;
        }

        step = (right - left) / 3f;
        float lineX = left;
        int column = 1;
        while (column < 3) {
            lineX += step;
            canvas.drawRect(lineX, top, lineX + 1f, bottom, linePaint);
            ++column;
        }

        // Everything drawn after this clip lands only outside the box. The 0x40 black dims the
        // area being cut away, and any part of a handle that overlaps the box is not drawn.
        canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
        canvas.drawColor(0x40000000);
        Bitmap handle = this.handleBitmap;
        // Each handle bitmap's top-left is placed 20 px up and to the left of its on-screen
        // corner.
        canvas.drawBitmap(handle, this.tmpPts[0] - 20f, this.tmpPts[1] - 20f, null);
        canvas.drawBitmap(handle, this.tmpPts[2] - 20f, this.tmpPts[3] - 20f, null);
        canvas.drawBitmap(handle, this.tmpPts[4] - 20f, this.tmpPts[5] - 20f, null);
        canvas.drawBitmap(handle, this.tmpPts[6] - 20f, this.tmpPts[7] - 20f, null);
        canvas.restore();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        EditorCanvas editor = (EditorCanvas) this.view;
        editor.getWidth();
        editor.getHeight();
        // Returns to the fitted zoom; the handle bitmap is decoded again on each visibility
        // change.
        editor.zoomAt(editor.minZoom, 0f, 0f, false, editor.inset);
        this.handleBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.handle_crop);
    }

    @Override
    public void onActivated(boolean activated) {
        // Sets bitmapPaint to red at alpha 64 and shows the editor's tip dialog.
        this.bitmapPaint.setARGB(64, 0xFF, 0, 0);
        ((EditorCanvas) this.view).showTipDialog();
    }

    @Override
    public void onStateChanged(boolean changed, boolean other) {
        if (!changed) {
            this.readScale();
        }
    }

    @Override
    public boolean setLevel(float angle) {
        // An unchanged angle returns false and leaves the box alone. Otherwise the box is rebuilt
        // from the prev* snapshot, not from its current state.
        if (angle != this.value) {
            this.value = angle;
            float maxWidth = this.imageWidth;
            float maxHeight = this.imageHeight;
            if (angle != 0.0f) {
                // largest crop of the original aspect that fits inside the rotated image
                boolean portrait = maxHeight > maxWidth;
                if (!portrait) {
                    float swap = maxHeight;
                    maxHeight = maxWidth;
                    maxWidth = swap;
                }

                // After the swap, maxWidth is the short side S and maxHeight the long side L, so
                // aspect = L/S ≥ 1. The fitted short side is f = S / (aspect·|sin| + |cos|) and
                // the long side is aspect·f; fittedWidth reduces to f and maxHeight to aspect·f.
                float aspect = maxHeight / maxWidth;
                // 0.017453292 is π/180, converting degrees to radians. From here on angle is in
                // radians and is reused below only for its zero test.
                angle = 0.017453292f * angle;
                float cos = Math.abs(FloatMath.cos(angle));
                float sin = Math.abs(FloatMath.sin(angle));
                float scaledSin = aspect * sin;
                float fitted = maxWidth / (scaledSin + cos);
                float fittedWidth = cos * fitted / cos;
                maxHeight = fitted * scaledSin / sin;
                // For a 400×300 image at 10°: S = 300, aspect ≈ 1.333, sin ≈ 0.1736 and cos ≈
                // 0.9848. That gives f ≈ 300 / 1.2163 ≈ 246.6, so width is capped at ≈ 328.9 and
                // height at ≈ 246.6. A portrait image puts f on the width instead.
                if (portrait) {
                    maxWidth = fittedWidth;
                } else {
                    maxWidth = maxHeight;
                    maxHeight = fittedWidth;
                }
            }

            // The saved size is only capped, never enlarged, so moving back toward 0° restores the
            // size from the last release.
            this.cropWidth = this.prevW;
            if (this.cropWidth > maxWidth) {
                this.cropWidth = maxWidth;
            }

            this.cropHeight = this.prevH;
            if (this.cropHeight > maxHeight) {
                this.cropHeight = maxHeight;
            }

            float centerX = this.imageWidth * 0.5f;
            float centerY = this.imageHeight * 0.5f;
            // The saved centre is unrotated, so it is rotated by the new angle about the image
            // centre to place the box.
            this.tmpPts[0] = this.prevX;
            this.tmpPts[1] = this.prevY;
            if (angle != 0.0f) {
                this.rotateMatrix.setRotate(this.value, centerX, centerY);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            this.cropCenterX = this.tmpPts[0];
            this.cropCenterY = this.tmpPts[1];
            float limitWidth = this.imageWidth;
            float limitHeight = this.imageHeight;
            RectF bounds;
            // Rotating the box corners by −value gives the box's footprint in the unrotated
            // bitmap. The bounding box of those four points is what gets tested against the
            // bitmap.
            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(-this.value, centerX, centerY);
                this.tmpPts[0] = this.tmpPts[6] = this.cropCenterX - this.cropWidth * 0.5f;
                this.tmpPts[1] = this.tmpPts[3] = this.cropCenterY - this.cropHeight * 0.5f;
                this.tmpPts[2] = this.tmpPts[4] = this.tmpPts[0] + this.cropWidth;
                this.tmpPts[5] = this.tmpPts[7] = this.tmpPts[1] + this.cropHeight;
                this.rotateMatrix.mapPoints(this.tmpPts);
                bounds = new RectF(this.tmpPts[0], this.tmpPts[1], this.tmpPts[0], this.tmpPts[1]);
                bounds.union(this.tmpPts[2], this.tmpPts[3]);
                bounds.union(this.tmpPts[4], this.tmpPts[5]);
                bounds.union(this.tmpPts[6], this.tmpPts[7]);
            } else {
                float left = this.cropCenterX - this.cropWidth * 0.5f;
                float top = this.cropCenterY - this.cropHeight * 0.5f;
                bounds = new RectF(left, top, this.cropWidth + left, this.cropHeight + top);
            }

            // shift the crop back inside the image
            this.tmpPts[0] = 0f;
            this.tmpPts[1] = 0f;
            // Only one side per axis is corrected, with left and top checked first. The box moves
            // here but is never resized.
            if (bounds.left < 0f) {
                this.tmpPts[0] = -bounds.left;
            } else if (bounds.right > limitWidth) {
                this.tmpPts[0] = limitWidth - bounds.right;
            }

            if (bounds.top < 0f) {
                this.tmpPts[1] = -bounds.top;
            } else if (bounds.bottom > limitHeight) {
                this.tmpPts[1] = limitHeight - bounds.bottom;
            }

            // The shift was found in bitmap space, so it is rotated by +value before being added
            // to the on-screen centre. It is rotated about the origin because it is a
            // displacement, not a point.
            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(this.value);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            this.cropCenterX += this.tmpPts[0];
            this.cropCenterY += this.tmpPts[1];
            this.onValueChanged();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(boolean pressed, float x, float y) {
        // Returns false when the touch-down selected nothing, leaving the event unhandled.
        if (this.dragMode == 0) {
            return false;
        }

        if (this.dragMode == 1) {
            // The unclamped handle follows the finger while the centre is clamped on every move.
            // After pushing past an edge, the box therefore stays put until the finger comes back.
            float dx = (x - this.lastRawX) / this.scale;
            float dy = (y - this.lastRawY) / this.scale;
            this.handleX = dx + this.handleX;
            this.handleY += dy;
            this.cropCenterX = this.handleX;
            this.cropCenterY = this.handleY;
            float limitWidth = this.imageWidth;
            float limitHeight = this.imageHeight;
            float centerX = 0.5f * this.imageWidth;
            float centerY = 0.5f * this.imageHeight;
            RectF bounds;
            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(-this.value, centerX, centerY);
                // This footprint test and shift match setLevel's, so a change to one should be
                // mirrored in the other.
                this.tmpPts[0] = this.tmpPts[6] = this.cropCenterX - this.cropWidth * 0.5f;
                this.tmpPts[1] = this.tmpPts[3] = this.cropCenterY - this.cropHeight * 0.5f;
                this.tmpPts[2] = this.tmpPts[4] = this.tmpPts[0] + this.cropWidth;
                this.tmpPts[5] = this.tmpPts[7] = this.tmpPts[1] + this.cropHeight;
                this.rotateMatrix.mapPoints(this.tmpPts);
                bounds = new RectF(this.tmpPts[0], this.tmpPts[1], this.tmpPts[0], this.tmpPts[1]);
                bounds.union(this.tmpPts[2], this.tmpPts[3]);
                bounds.union(this.tmpPts[4], this.tmpPts[5]);
                bounds.union(this.tmpPts[6], this.tmpPts[7]);
            } else {
                float left = this.cropCenterX - this.cropWidth * 0.5f;
                float top = this.cropCenterY - this.cropHeight * 0.5f;
                bounds = new RectF(left, top, this.cropWidth + left, this.cropHeight + top);
            }

            // shift the crop back inside the image
            this.tmpPts[0] = 0f;
            this.tmpPts[1] = 0f;
            if (bounds.left < 0f) {
                this.tmpPts[0] = -bounds.left;
            } else if (bounds.right > limitWidth) {
                this.tmpPts[0] = limitWidth - bounds.right;
            }

            if (bounds.top < 0f) {
                this.tmpPts[1] = -bounds.top;
            } else if (bounds.bottom > limitHeight) {
                this.tmpPts[1] = limitHeight - bounds.bottom;
            }

            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(this.value);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            this.cropCenterX += this.tmpPts[0];
            this.cropCenterY += this.tmpPts[1];
        } else if (this.dragMode >= 4) {
            // The corner is mapped into unrotated bitmap space, clamped to the bitmap rectangle
            // there, and mapped back.
            float dx = (x - this.lastRawX) / this.scale;
            float dy = (y - this.lastRawY) / this.scale;
            int code = this.handleCode;
            float newHandleX = this.handleX = dx + this.handleX;
            float newHandleY = this.handleY += dy;
            float centerX = this.imageWidth * 0.5f;
            float centerY = this.imageHeight * 0.5f;
            this.tmpPts[0] = newHandleX;
            this.tmpPts[1] = newHandleY;
            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(-this.value, centerX, centerY);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            if (this.tmpPts[0] < 0f) {
                this.tmpPts[0] = 0f;
            } else if (this.tmpPts[0] > this.imageWidth) {
                this.tmpPts[0] = this.imageWidth;
            }

            if (this.tmpPts[1] < 0f) {
                this.tmpPts[1] = 0f;
            } else if (this.tmpPts[1] > this.imageHeight) {
                this.tmpPts[1] = this.imageHeight;
            }

            if (this.value != 0.0f) {
                this.rotateMatrix.setRotate(this.value, centerX, centerY);
                this.rotateMatrix.mapPoints(this.tmpPts, 0, this.tmpPts, 0, 1);
            }

            // cornerX and cornerY now hold the clamped corner in screen space, before the edge
            // limits below are applied.
            float cornerX = this.tmpPts[0];
            float cornerY = this.tmpPts[1];
            if (this.value != 0.0f) {
                // limit the dragged corner by the edges of the rotated image
                this.rotateMatrix.setRotate(this.value, centerX, centerY);
                // Rotating the bitmap rectangle's corners by +value gives its four edges as drawn.
                // Starting from slots 6 and 7, the loop walks the left edge (left-bottom to
                // left-top), then the top, right and bottom edges.
                this.tmpPts[6] = 0f;
                this.tmpPts[0] = 0f;
                this.tmpPts[3] = 0f;
                this.tmpPts[1] = 0f;
                this.tmpPts[2] = this.tmpPts[4] = this.tmpPts[0] + this.imageWidth;
                this.tmpPts[5] = this.tmpPts[7] = this.tmpPts[1] + this.imageHeight;
                this.rotateMatrix.mapPoints(this.tmpPts);
                float edgeStartX = this.tmpPts[6];
                float edgeStartY = this.tmpPts[7];
                int index = 0;
                while (index < 8) {
                    float edgeDx = this.tmpPts[index] - edgeStartX;
                    float edgeDy = this.tmpPts[index + 1] - edgeStartY;
                    if (edgeDy != 0f) {
                        // Each edge bounds cornerX by the edge's x at the anchor's height. An edge
                        // running down (edgeDy > 0) sets a maximum, and one running up sets a
                        // minimum.
                        float limitX = (this.anchorY - edgeStartY) * (edgeDx / edgeDy) + edgeStartX;
                        if (edgeDy > 0f) {
                            if (cornerX > limitX) {
                                cornerX = limitX;
                            }
                        } else if (cornerX < limitX) {
                            cornerX = limitX;
                        }
                    }

                    float limitY;
                    if (edgeDx != 0f) {
                        // Likewise, cornerY is bounded by the edge's y at the anchor's x. An edge
                        // running right (edgeDx > 0) sets a minimum, one running left sets a
                        // maximum, and a vertical edge leaves cornerY unchanged.
                        limitY = edgeStartY + (this.anchorX - edgeStartX) * (edgeDy / edgeDx);
                        if (edgeDx > 0f ? !(limitY > cornerY) : !(limitY < cornerY)) {
                            limitY = cornerY;
                        }
                    } else {
                        limitY = cornerY;
                    }

                    edgeStartX = this.tmpPts[index];
                    edgeStartY = this.tmpPts[index + 1];
                    index += 2;
                    cornerY = limitY;
                }
            }

            // The box is rebuilt between the anchor and the corner using absolute sizes, so
            // dragging past the anchor flips the box instead of making the size negative. The top
            // bar label is refreshed on every move.
            this.cropCenterX = (this.anchorX + cornerX) * 0.5f;
            this.cropWidth = Math.abs(cornerX - this.anchorX);
            this.cropCenterY = (this.anchorY + cornerY) * 0.5f;
            this.cropHeight = Math.abs(cornerY - this.anchorY);
            ((FilterTopBar) ((EditorCanvas) this.view).topBar).setRightText(this.getLabel(), -1);
        }

        // The raw position is stored after every handled move, so the next delta is measured from
        // here.
        this.lastRawX = x;
        this.lastRawY = y;
        this.view.invalidate();
        return true;
    }

    @Override
    protected void loadHistory(int index) {
        super.loadHistory(index);
        // Field mapping mirrors saveHistory: cornerX1/Y1 hold the centre, cornerX0/Y0 the size,
        // cornerX3/Y3 the prev centre and cornerX2/Y2 the prev size.
        QuadPoints state = this.cropStates[index];
        this.cropCenterX = state.cornerX1;
        this.cropCenterY = state.cornerY1;
        this.cropWidth = state.cornerX0;
        this.cropHeight = state.cornerY0;
        this.prevX = state.cornerX3;
        this.prevY = state.cornerY3;
        this.prevW = state.cornerX2;
        this.prevH = state.cornerY2;
    }

    @Override
    public boolean isActive() {
        // Active only while MenuListAdapter.enabled is off and the crop differs from the untouched
        // image.
        return !MenuListAdapter.enabled && this.isChanged();
    }

    @Override
    public float getMaxValue() {
        return 10f;
    }

    @Override
    public float getMinValue() {
        return -10f;
    }

    @Override
    public float getValue() {
        return this.value;
    }

    @Override
    public String getLabel() {
        String label;
        // With a rotation, the label shows the rounded size (at least 1) and the angle. Without
        // one, it shows the pixel-snapped size applyFilter would produce.
        if (this.value != 0.0f) {
            int width = this.cropWidth < 1f ? 1 : Math.round(this.cropWidth);
            int height = this.cropHeight < 1f ? 1 : Math.round(this.cropHeight);
            // Clears the shared builder before formatting.
            this.sb.delete(0, this.sb.length());
            label = this.formatter.format(this.angleFormat, Integer.valueOf(width), Integer.valueOf(height), Float.valueOf(this.value)).toString();
        } else {
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
            float left = this.cropCenterX - this.cropWidth * 0.5f;
            float top = this.cropCenterY - this.cropHeight * 0.5f;
            float right = left + this.cropWidth;
            float bottom = top + this.cropHeight;
            int x0 = (int) FloatMath.floor(left);
            if (x0 >= width) {
                x0 = width - 1;
            }

            int y0 = (int) FloatMath.floor(top);
            if (y0 >= height) {
                y0 = height - 1;
            }

            int x1 = (int) FloatMath.ceil(right);
            if (x1 > width) {
                x1 = width;
            }

            int y1 = (int) FloatMath.ceil(bottom);
            if (y1 > height) {
                y1 = height;
            }

            int pixelWidth = x1 - x0;
            if (pixelWidth <= 0) {
                pixelWidth = 1;
            }

            int pixelHeight = y1 - y0;
            if (pixelHeight <= 0) {
                pixelHeight = 1;
            }

            this.sb.delete(0, this.sb.length());
            label = this.formatter.format(this.title, Integer.valueOf(pixelWidth), Integer.valueOf(pixelHeight)).toString();
        }

        return label;
    }

    @Override
    public int getLabelColor() {
        return -1;
    }

    @Override
    public void restart() {
    }

    @Override
    public void onRestart(boolean restarted) {
    }

    @Override
    protected void saveHistory(int index) {
        super.saveHistory(index);
        // A slot is allocated on its first save and reused after that.
        QuadPoints state = this.cropStates[index];
        if (state == null) {
            QuadPoints newState = new QuadPoints();
            this.cropStates[index] = newState;
            state = newState;
        }

        state.cornerX1 = this.cropCenterX;
        state.cornerY1 = this.cropCenterY;
        state.cornerX0 = this.cropWidth;
        state.cornerY0 = this.cropHeight;
        state.cornerX3 = this.prevX;
        state.cornerY3 = this.prevY;
        state.cornerX2 = this.prevW;
        state.cornerY2 = this.prevH;
    }

    @Override
    protected void shiftHistory(int count) {
        super.shiftHistory(count);
        // Rotates slots 0 to count left by one and reuses the old first object at index count.
        // With two slots and count 1, this swaps them; count + 1 must not exceed the two slots.
        QuadPoints first = this.cropStates[0];
        int index;
        for (index = 0; index < count; ++index) {
            this.cropStates[index] = this.cropStates[index + 1];
        }

        this.cropStates[count] = first;
    }

    @Override
    public boolean isChanged() {
        boolean changed;
        // Any rotation counts as a change. Without one, the box counts as unchanged only if its
        // snapped rect starts at (0, 0) and matches the bitmap size. For example, left 0.6 floors
        // to 0 and right W − 0.2 ceils to W, so such sub-pixel insets still count as unchanged.
        if (this.value != 0.0f) {
            changed = true;
        } else {
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
            float left = this.cropCenterX - this.cropWidth * 0.5f;
            float top = this.cropCenterY - this.cropHeight * 0.5f;
            float right = left + this.cropWidth;
            float bottom = top + this.cropHeight;
            int x0 = (int) FloatMath.floor(left);
            if (x0 >= width) {
                x0 = width - 1;
            }

            if (x0 != 0) {
                changed = true;
            } else {
                int y0 = (int) FloatMath.floor(top);
                if (y0 >= height) {
                    y0 = height - 1;
                }

                if (y0 != 0) {
                    changed = true;
                } else {
                    int x1 = (int) FloatMath.ceil(right);
                    if (x1 > width) {
                        x1 = width;
                    }

                    int y1 = (int) FloatMath.ceil(bottom);
                    if (y1 > height) {
                        y1 = height;
                    }

                    int pixelWidth = x1 - x0;
                    int pixelHeight = y1 - y0;
                    changed = (pixelWidth <= 0 ? 1 : pixelWidth) != width || (pixelHeight <= 0 ? 1 : pixelHeight) != height;
                }
            }
        }

        return changed;
    }
}
