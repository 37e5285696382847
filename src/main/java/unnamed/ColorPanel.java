/*
 * Brush tool that records up to two freehand strokes as paths, each with the paint in force when
 * it began, and draws them over the image. onTouchDrag and onTouch turn touch points into smoothed
 * quadratic paths. beginPath and commitPath manage the stroke history, and when the history
 * overflows, commitPath burns the oldest stroke into a scratch target so undo can still step back
 * past it. Painting goes either through a cached layer bitmap, with only the live stroke drawn on
 * top, or through a composite pass, and drawFilter chooses between them using layerReady,
 * compositeMode and historyPos. A paint still used by a recorded stroke is copied before it is
 * changed, and freed copies are pooled.
 */
package unnamed;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewParent;

public class ColorPanel extends Filter {
    float lastX;
    float lastY;
    
    Drawable background;
    Shader shader;

    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stroke history, with each path paired with the paint it was drawn with. Slots below
     * historyPos are visible, and slots up to historyEnd can be brought back by redo. Between
     * strokes, commitPath keeps historyPos below the array length, so beginPath always gets a
     * valid slot.
     */
    Path[] paths = new Path[2];
    Paint[] pathPaints = new Paint[2];
    
    /**
     * Spare Paint objects, returned when a burned stroke's paint is no longer referenced anywhere;
     * obtainPaint reuses them before allocating a new one.
     */
    Paint[] paintPool = new Paint[2];
    int poolSize = 0;

    /**
     * A historyPos of -1 also hides the strokes already burned into the scratch target, so only
     * the original image shows. savedPos is the position resetToOriginal toggles back to.
     */
    int historyEnd = -1;
    int historyPos = -1;
    int savedPos = -1;

    public float strokeSize = 30.0f;
    public float hardness = 1.0f;

    public int mode = 0;

    /**
     * Both are set in onVisibilityChanged from strokeSize and hardness, at zoom 1; updatePaint
     * divides them by the zoom.
     */
    float effectiveWidth = 0.0f;
    float blurRadius = 0.0f;
    boolean pathPending;
    Canvas targetCanvas;
    
    OptionListener listener = new ColorPickerCallback(this);
    
    boolean scaled = false;
    float scaleFactor = 1.0f;
    boolean shifted = false;
    float shiftX = 0.0f;
    float shiftY = 0.0f;
    float zoom;
    /**
     * Smallest move, in zoom-divided units, before onTouch adds a curve segment; updatePaint sets
     * it to 16 / zoom.
     */
    float minDistance = 4.0f;
    int layerIndex = -1;

    /**
     * True once strokes have been burned into the scratch target. While it is set, the base image
     * is drawn from scratchBitmap instead of the original bitmap.
     */
    boolean baseDrawn;

    /**
     * True while the temp layer bitmap holds the image and all finished strokes, so drawFilter can
     * blit it and add only the stroke in progress.
     */
    boolean layerReady;
    boolean compositeMode;

    ColorPanel(int mode, int id) {
        super(mode, id | 8 | 0x20);
        
        Paint paint = strokePaint;
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFF0000);
        paint.setStrokeWidth(0.0f);
        // SRC_ATOP paints only where the destination already has alpha and leaves the destination
        // alpha unchanged, so strokes cannot spill into transparent areas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }
    
    void redraw() {
        if (compositeMode)
            renderComposite();
        else
            renderLayer();
    }
    
    // Returns a copy of the stroke paint when a recorded path still uses the current one.
    Paint obtainPaint() {
        Paint result = strokePaint;
        Paint[] pathPaints = this.pathPaints;
        // The scan runs up to historyEnd rather than historyPos, so strokes kept for redo also
        // protect the current paint. Without a copy, changing the width or color would restyle
        // strokes that are already drawn.
        for (int i = 0, size = historyEnd; i < size; i++) {
            if (pathPaints[i] == strokePaint) {
                if (poolSize > 0) {
                    result = paintPool[--poolSize];
                    result.set(strokePaint);
                } else {
                    result = new Paint();
                    result.set(strokePaint);
                }
                break;
            }
        }
        return result;
    }
    
    public void updatePaint() {
        zoom = ((EditorCanvas)view).zoom;
        // Example: effectiveWidth 30 at zoom 2 gives a 15-unit stroke, so the brush keeps its
        // on-screen size; with scaling on and scaleFactor 1.5, the width becomes 10.
        float scale = 1.0f / zoom;
        if (scaled)
            scale /= scaleFactor;
        float newStrokeSize = effectiveWidth * scale;
        // A paint is obtained only when the width really changes, so repeated calls do not
        // allocate or drain the pool.
        if (newStrokeSize != strokePaint.getStrokeWidth()) {
            Paint newPaint = obtainPaint();
            newPaint.setStrokeWidth(newStrokeSize);
            float blurSize = blurRadius * scale;
            newPaint.setMaskFilter((blurSize > 0.0f)? new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL) : null);
            strokePaint = newPaint;
        }
        
        // Example: zoom 4 gives a threshold of 4 units, which is 16 screen pixels.
        minDistance = 16.0f / zoom;
    }
    
    void renderComposite() {
        layerReady = false;
        if (historyPos >= 0) {
            // The temp bitmap index is fetched again when none is held or when its bitmap was
            // released.
            if (layerIndex < 0 || ImageSession.layerBitmaps[layerIndex] == null)
                layerIndex = ImageSession.ensureTempBitmap(view.getWidth(), view.getHeight());
            // ensureTempBitmap can return a negative index, and in that case compositeMode is left
            // unchanged.
            if (layerIndex < 0)
                return;
            Canvas canvas = ImageSession.layerCanvases[layerIndex];
            if (background != null)
                background.draw(canvas);
            else
                canvas.drawColor(0xFF000000);
            
            canvas.save();
            if (baseDrawn)
                canvas.drawBitmap(scratchBitmap, ImageSession.layerRects[0], srcRect, paint);
            else
                drawBase(canvas, srcRect, null);
            // Cancels the offsetX/offsetY scale that drawFilter applies when it blits this layer
            // in composite mode.
            canvas.scale(1.0f / offsetX, 1.0f / offsetY);
            drawStrokes(canvas);
            canvas.restore();
        }
        compositeMode = true;
    }
    
    void renderLayer() {
        layerReady = false;
        if (layerIndex < 0 || ImageSession.layerBitmaps[layerIndex] == null)
            layerIndex = ImageSession.ensureTempBitmap(view.getWidth(), view.getHeight());
        if (layerIndex >= 0) {
            Canvas canvas = ImageSession.layerCanvases[layerIndex];
            if (background != null)
                background.draw(canvas);
            else
                canvas.drawColor(0xFF000000);
            // layerReady is still false here, so drawFilter takes its full path and paints the
            // base and every visible stroke into the layer.
            drawFilter(canvas);
            layerReady = true;
        }
    }
    
    int beginPath() {
        // Starting a stroke after undoing past the burned strokes drops them: with baseDrawn
        // false, drawing falls back to the original bitmap.
        if (historyPos < 0) {
            baseDrawn = false;
            historyPos++;
        }
        
        int pos = historyPos; 
        if (paths[pos] == null)
            paths[pos] = new Path();
        else
            paths[pos].rewind();
        // Only the paint reference is stored, which is why obtainPaint copies a paint before it is
        // changed.
        pathPaints[pos] = strokePaint;
        
        historyPos++;
        return pos;
    }
    
    void commitPath() {
        // When the history is full, the oldest path is burned into the target canvas.
        if (historyPos == paths.length) {
            historyPos--;
            Path path = paths[0];
            Paint paint = pathPaints[0];
            // The burned paint may go back to the pool only if neither the current paint nor a
            // remaining stroke still references it.
            boolean shared = strokePaint == paint;
            for (int i = 0; i < historyPos; i++) {
                paths[i] = paths[i + 1];
                pathPaints[i] = pathPaints[i + 1];
                if (pathPaints[i] == paint)
                    shared = true;
            }
            // The displaced Path object is reused in the freed last slot, and beginPath rewinds it
            // before use.
            paths[historyPos] = path;

            // The scratch target is created on the first overflow.
            if (scratchBitmap == null)
                targetCanvas = beginDraw(false, false, true);
            
            // Before the first burn, the original image is copied in so the burned stroke lands on
            // it.
            if (!baseDrawn)
                drawBase(targetCanvas, ImageSession.layerRects[0], null);
            
            if (!shared)
                paintPool[poolSize++] = paint;
            
            boolean translated = shiftX != 0.0f || shiftY != 0.0f;
            boolean scaled = scaleFactor != 1.0f;
            // Strokes whose paint carries the panel shader are drawn without the shift and scale,
            // matching drawStrokes.
            if ((!scaled && !translated) || (shader != null && paint.getShader() == shader)) {
                targetCanvas.drawPath(path, paint);
            } else {
                targetCanvas.save();
                if (translated)
                    targetCanvas.translate(shiftX, shiftY);
                if (scaled)
                    targetCanvas.scale(scaleFactor, scaleFactor);
                targetCanvas.drawPath(path, paint);
                targetCanvas.restore();
            }
            
            baseDrawn = true;
        }
        // Committing discards any redo history. Example: with two strokes, one of them undone, and
        // a new stroke committed, historyPos reaches 2, so the first stroke is burned, and
        // historyPos, historyEnd and savedPos all end at 1.
        historyEnd = historyPos;
        savedPos = historyPos;
    }
    
    @Override
    public void onStop() {
        // Dropping the index makes the next render fetch or create a temp bitmap again.
        layerIndex = -1;
        redraw();
        updatePaint();
    }
    
    @Override
    public boolean supportsPreview() {
        float x = lastX;
        float y = lastY;
        
        // Maps the stored touch point from zoom-divided view units into stroke space by removing
        // the shift and then the scale, as onTouch does.
        if (shifted) {
            x -= shiftX;
            y -= shiftY;
        }
        if (scaled) {
            x /= scaleFactor;
            y /= scaleFactor;
        }

        int pos = beginPath();
        paths[pos].moveTo(x, y);
        // A 0.01-unit segment makes a dot, which the round cap draws as a circle of the stroke
        // width.
        paths[pos].lineTo(x + 0.01f, y);
        commitPath();
        
        renderLayer();
        pathPending = false;
        
        view.invalidate(dstRect);

        return true;
    }
    
    @Override
    public boolean showsValueLabel() {
        EditorCanvas canvas = (EditorCanvas)view;
        // The overlay is shown only when the view sits at its fit zoom; the method always returns
        // false.
        if (canvas.zoom == canvas.fitZoom)
            canvas.showOverlay();
        return false;
    }
    
    @Override
    public boolean isCommitOnRelease() {
        // Ends the stroke begun in onTouch. commitPath may burn the oldest stroke, and renderLayer
        // then bakes the finished stroke into the layer, so pathPending can be cleared.
        commitPath();
        renderLayer();
        pathPending = false;
        
        view.invalidate(dstRect);
        
        return true;
    }
    
    @Override
    public void applyFilter() {
        // Reuses the scratch target when strokes were burned into it; otherwise beginDraw supplies
        // a new canvas.
        Canvas canvas = (scratchBitmap != null)?
                targetCanvas : beginDraw(false, true, true);

        if (!baseDrawn)
            drawBase(canvas, ImageSession.layerRects[0], null);
        else if (historyPos < 0) {
            Paint copyPaint = new Paint();
            copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            drawBase(canvas, ImageSession.layerRects[0], copyPaint);
        }

        canvas.save();
        drawStrokes(canvas);
        canvas.restore();
        
        releaseBitmaps();
    }

    @Override
    public void onTouchDrag(float x, float y) {
        // Stores the point in zoom-divided units; onTouch and supportsPreview start their strokes
        // from it.
        x /= zoom;
        y /= zoom;
        
        lastX = x;
        lastY = y;
    }

    @Override
    public void loadSettings(SharedPreferences settings) {
        ((EditorCanvas)view).inset = 50;
    }
    
    @Override
    public void drawFilter(Canvas canvas) {
        canvas.save();
        canvas.clipRect(dstRect, Region.Op.INTERSECT);
        
        // The cached layer is drawn in view coordinates, before the matrix is concatenated.
        if (layerReady)
            canvas.drawBitmap(ImageSession.layerBitmaps[layerIndex], 0.0f, 0.0f, null);
        
        canvas.concat(matrix);
        if (layerReady) {
            // Only the stroke in progress, at historyPos - 1, is drawn on top of the cached layer.
            if (pathPending) {
                if (shifted)
                    canvas.translate(shiftX, shiftY);
                if (scaled)
                    canvas.scale(scaleFactor, scaleFactor);
                canvas.drawPath(paths[historyPos - 1], pathPaints[historyPos - 1]);
            }
        } else if (compositeMode && historyPos >= 0) {
            canvas.scale(offsetX, offsetY);
            canvas.drawBitmap(ImageSession.layerBitmaps[layerIndex], srcRect, srcRect, paint);
        } else if (historyPos >= 0) {
            // With no cached layer, the base comes from the scratch target if strokes were burned,
            // otherwise from the original, and the visible strokes follow.
            if (baseDrawn)
                canvas.drawBitmap(scratchBitmap, 0.0f, 0.0f, paint);
            else
                drawBase(canvas, ImageSession.layerRects[0], paint);
            drawStrokes(canvas);
        } else {
            // historyPos is -1 here, so only the original image is shown.
            drawBase(canvas, ImageSession.layerRects[0], paint);
        }
        canvas.restore();
    }

    protected void drawBase(Canvas canvas, Rect dst, Paint paint) {
        canvas.drawBitmap(bitmap, ImageSession.layerRects[0], dst, paint);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Walks up the parent chain to the first view that has a background, which is later used
        // to fill the layer. The walk stops at a non-View parent and can leave background null, in
        // which case the layer is filled with black.
        if (background == null) {
            View curView = view;
            Drawable d = curView.getBackground();
            while (d == null) {
                ViewParent parent = curView.getParent();
                if (parent == null || !(parent instanceof View))
                    break;
                curView = (View)parent;
                d = curView.getBackground();
            }
            background = d;
        }
        
        if (strokeSize < 1.0f)
            strokeSize = 1.0f;
        else if (strokeSize > 60.0f)
            strokeSize = 60.0f;
        
        if (hardness < 0)
            hardness = 0;
        else if (hardness > 1)
            hardness = 1;
        
        // Soft brushes trade width for blur. For example, strokeSize 30 with hardness 0.5 gives
        // blurRadius 7.5 and effectiveWidth 22.5, while hardness 0 gives 15 for both.
        effectiveWidth = strokeSize;
        if (hardness >= 1.0f)
            blurRadius = 0.0f;
        else {
            blurRadius = strokeSize * 0.5f * (1.0f - hardness);
            effectiveWidth = effectiveWidth * hardness + blurRadius;
        }
    }

    @Override
    public void onStateChanged(boolean focused, boolean flasing) {
        if (focused) {
            // Gaining focus switches to the composite pass. Losing it rebuilds the cached layer
            // and refreshes the paint for the current zoom.
            renderComposite();
        } else {
            compositeMode = false;
            renderLayer();
            updatePaint();
        }
    }

    @Override
    public boolean onTouch(boolean down, float x, float y) {
        x /= zoom;
        y /= zoom;

        // The segment starts from the previously stored point, mapped into stroke space.
        float startX = lastX;
        float startY = lastY;
        if (shifted) {
            startX -= shiftX;
            startY -= shiftY;
        }
        if (scaled) {
            startX /= scaleFactor;
            startY /= scaleFactor;
        }

        if (down) {
            // The layer must hold all finished strokes before pathPending makes drawFilter add
            // only the new stroke.
            if (!layerReady)
                renderLayer();
            
            pathPending = true;
            int pos = beginPath();
            paths[pos].moveTo(startX, startY);
        }
        
        // A move smaller than minDistance on both axes adds nothing and leaves lastX/lastY
        // unchanged, so small moves add up until one crosses the threshold.
        if (Math.abs(x - lastX) < minDistance && Math.abs(y - lastY) < minDistance) {
            view.invalidate(dstRect);
            return true;
        }

        lastX = x;
        lastY = y;

        if (shifted) {
            x -= shiftX;
            y -= shiftY;
        }
        if (scaled) {
            x /= scaleFactor;
            y /= scaleFactor;
        }
        // The previous point is the control point and the segment ends midway to the new point,
        // giving a smooth curve through midpoints. Example: previous (10,10) and new (20,30) curve
        // to (15,20).
        paths[historyPos - 1].quadTo(startX, startY, (x + startX) * 0.5f, (y + startY) * 0.5f);
        
        view.invalidate(dstRect);

        return true;
    }
    
    public void drawStrokes(Canvas canvas) {
        // Applies the shift and then the scale, and draws every visible stroke. Strokes painted
        // with the panel shader have the translation or the scale undone around their own draw
        // call.
        boolean translated = shiftX != 0.0f || shiftY != 0.0f;
        if (translated)
            canvas.translate(shiftX, shiftY);
        boolean scaled = scaleFactor != 1.0f;
        if (scaled)
            canvas.scale(scaleFactor, scaleFactor);
        
        if ((!scaled && !translated) || shader == null) {
            for (int i = 0, j = historyPos; i < j; i++)
                canvas.drawPath(paths[i], pathPaints[i]);
        } else if (translated) {
            for (int i = 0, j = historyPos; i < j; i++) {
                if (pathPaints[i].getShader() == shader) {
                    canvas.translate(-shiftX, -shiftY);
                    canvas.drawPath(paths[i], pathPaints[i]);
                    canvas.translate(shiftX, shiftY);
                } else
                    canvas.drawPath(paths[i], pathPaints[i]);
            }
        } else if (scaled) {
            for (int i = 0, j = historyPos; i < j; i++) {
                if (pathPaints[i].getShader() == shader) {
                    canvas.scale(1.0f / scaleFactor, 1.0f / scaleFactor);
                    canvas.drawPath(paths[i], pathPaints[i]);
                    canvas.scale(scaleFactor, scaleFactor);
                } else
                    canvas.drawPath(paths[i], pathPaints[i]);
            }
        }
    }
    
    public void setColor(int color) {
        // Setting the same color again leaves the paint untouched; a new color goes to a copy when
        // a recorded stroke still uses the current paint.
        if (color != strokePaint.getColor()) {
            Paint newPaint = obtainPaint();
            newPaint.setColor(color);
            strokePaint = newPaint;
        }
    }

    @Override
    public boolean canUndo() {
        // Position 0 still counts when strokes were burned, because undo can step to -1 to hide
        // them.
        return historyPos > 0 || (historyPos == 0 && baseDrawn);
    }
    
    @Override
    public boolean canRedo() {
        return historyPos < historyEnd;
    }
    
    @Override
    public boolean isChanged() {
        return historyPos > 0 || (historyPos == 0 && baseDrawn);
    }
    
    @Override
    public boolean hasSavedValue() {
        // True if strokes were burned or if any stroke exists in the history, including one that
        // was undone.
        return baseDrawn || historyEnd > 0;
    }
    
    @Override
    public void undo() {
        // Undo can reach -1, where even the burned strokes are hidden.
        if (historyPos >= 0) {
            historyPos--;
            redraw();
        }
    }

    @Override
    public void redo() {
        if (historyPos < historyEnd) {
            historyPos++;
            redraw();
        }
    }
    
    @Override
    public void resetToOriginal() {
        // Toggles between the original and the edited view. Example: historyPos 1 with burned
        // strokes saves 1 and moves to -1; the next call finds nothing changed and restores 1.
        if (isChanged()) {
            savedPos = historyPos;
            historyPos = 0;
            if (baseDrawn)
                historyPos--;
        } else
            historyPos = savedPos;
        
        redraw();
    }
}
