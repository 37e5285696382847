/*
 * Drives a native brush engine for a paint tool. Touch handlers convert screen points to image
 * coordinates and feed them to the native stroke begin, move and end calls, and each finished
 * stroke becomes a step in an undo history. Finished strokes are written into a paint image proxy
 * by painter operations kept in operations slot 3, while a cache painter in slot 2 re-renders the
 * on-screen tile after zoom, pan or history changes. A canvas tile counts as up to date when its
 * state is -3 and its step equals historyIndex, and draw lays the pending paint tile over the
 * document tile. prepare loads the proxies and hands them to the native handle that onStateChanged
 * creates, and commit turns the strokes into an ImageFilter added to the project.
 */
package com.ixrerel.filter;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.ixrerel.PicSay.PicSayProject;
import com.ixrerel.PicSay.ProjectFiles;
import com.ixrerel.PicSay.Operations.BitmapCachePainter;
import com.ixrerel.PicSay.Operations.ImageFilter;
import com.ixrerel.PicSay.Operations.ImageProxyPainter;
import com.ixrerel.Shared.BitmapImageProxy;
import com.ixrerel.Shared.ImageSource;
import com.ixrerel.Shared.Project;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.Operations.ImageProxyFilter;
import com.ixrerel.picsayfree.CanvasView;
import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.Paints;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.ToolListener;
import com.ixrerel.ui.BarButton;
import com.ixrerel.ui.ColorButton;

import java.lang.reflect.Method;

import tasks.CallbackInvoker;
import tasks.Operation;
import tasks.OperationError;
import tasks.OperationQueue;

public abstract class TestPaintFilter extends BaseFilter {
    /**
     * Handle of the native engine, created by nativeInit in onStateChanged and passed to every
     * native method; released when refCount drops to zero.
     */
    public int nativeHandle;
    /**
     * Index into the canvas tiles of the document tile, acquired in onAttached and replaced in
     * onViewChanged; -1 when none.
     */
    int activeIndex = -1;
    /**
     * Index of the tile holding the latest paint rendering, which draw paints over the document
     * tile; -1 when no rendering matches the view, as right after onViewChanged or after a history
     * change that must render asynchronously.
     */
    int pendingIndex = -1;
    /**
     * Makes draw recheck whether the document tile is needed under the pending tile; it is cleared
     * once that is settled outside a gesture.
     */
    boolean needsDraw = true;
    boolean skipPrevious = false;
    /**
     * Scratch render context shared by updatePaintView, the cache painter callback and
     * captureBeforeStroke; its bitmap and cache are nulled after each use so it holds no tile
     * bitmap.
     */
    final com.ixrerel.RenderContext renderCtx = new com.ixrerel.RenderContext();

    boolean enabled = true;
    /**
     * Grey level passed to nativeInit and used as the first fill of a layered paint proxy; when
     * above zero, syncColorButton and restoreColorButton read the eraser flag inverted.
     */
    int fillLevel = 0;
    
    ToolListener strokeListener = new StrokeListener(this);
    ToolListener doneListener = new DoneListener(this);
    
    int brushColor;
    public float brushSize;
    public float brushFlow;
    public int brushMode;
    public float brushScale;
    public boolean brushAntialias;
    public float brushSoftness;
    public boolean brushOpaque;
    public boolean eyedropper;
    /**
     * When set, the first successful prepare of a layered filter fills the mask natively and
     * counts it as one pending stroke.
     */
    boolean hasMask;
    final boolean hasLayer;
    /**
     * Layer size passed with the layer proxy to the native side and reported by _nativeObject for
     * keys 10 and 11.
     */
    int layerWidth;
    int layerHeight;
    
    /**
     * Methods of an optional pen event class, looked up by reflection in onStateChanged; they stay
     * null when the class is missing, and onTouchDown then skips pen handling.
     */
    Method isPenEvent;
    Method penButtonMethod;
    /**
     * Last touch point in screen coordinates with its pressure; a drag begins its stroke here and
     * each move overwrites it with the new point.
     */
    float touchX;
    float touchY;
    float pressure;
    boolean penButtonPressed;
    
    /**
     * Owners of the native handle: onStateChanged adds one, onDestroy removes one, and reaching
     * zero releases the handle.
     */
    int refCount = 0;
    
    /**
     * Image that painter operations write committed strokes into; prepare creates it at the source
     * size, or at the layer size when layered.
     */
    TimImageProxy paintProxy;
    TimImageProxy layerProxy;

    /**
     * Copy of the canvas zoom and pan taken in updatePaintView; touch handlers map a screen point
     * p to image space as (p - offset) / scale.
     */
    float scale;
    float offsetX;
    float offsetY ;
    /**
     * Forces draw to paint the document tile under the pending tile even when needsDraw is clear.
     */
    boolean uiDirty;

    /**
     * Scratch rectangle for the pending tile bounds mapped to screen in draw.
     */
    final RectF dirtyRect = new RectF();
    /**
     * Region the native stroke calls report as changed; onTouchMoved converts it to screen pixels
     * for a partial invalidate.
     */
    final Rect strokeRect = new Rect();
    boolean strokeActive;
    /**
     * Paint view state: 0 makes the next stroke call captureBeforeStroke first, 1 is set once that
     * ran, 2 once a full render or history change completed.
     */
    int paintState;
    /**
     * Number of strokes already queued into paintProxy by painter operations.
     */
    int strokeCount = 0;
    /**
     * Visible strokes not yet written to paintProxy; undo and redo move these one at a time.
     */
    int pendingStrokes;
    /**
     * Strokes redo can bring back one by one; any new stroke clears it.
     */
    int redoCount;
    /**
     * Current history step, the count of visible strokes; 0 means every stroke is hidden.
     */
    int historyIndex;
    /**
     * Set when a history change had to wait for a running paint operation;
     * imageProxyPainter_didFinish then reapplies historyIndex.
     */
    boolean historyPending;
	/**
	 * Step left by an undo to 0, which toggleHistory returns to.
	 */
	int savedIndex;

    /**
     * Filter handed to runDeferred after the next painter completion, then cleared.
     */
    BaseFilter deferredOp;
    /**
     * Set when onViewChanged ran before the filter was ready; prepare replays onViewChanged once
     * ready and attached.
     */
    boolean deferredRender;
    /**
     * True during a view gesture; keeps needsDraw set so draw keeps rechecking the layers.
     */
    boolean inStroke;
    /**
     * Mirror of the native eraser state; applyEraser compares with it to skip redundant native
     * calls.
     */
    boolean eraserMode;

    public TestPaintFilter(int aType, int aHistoryFlags, boolean layered) {
        // History flag 8 is always added to the caller's flags. Only Java fields get brush
        // defaults here, because the native handle is created later in onStateChanged, which
        // replays them; layered fixes for the filter's life whether strokes go into a separate
        // layer.
        super(aType, aHistoryFlags | 8);

        brushColor = Color.WHITE;
        brushSize = 20;
        brushFlow = 1.0f;
        brushMode = 0;
        brushScale = 1.0f;
        brushAntialias = false;
        brushSoftness = 0.125f;
        brushOpaque = true;
        eyedropper = false;
        
        hasLayer = layered;
    }

    public static native void nativeRelease(int handle);
    public static native boolean updatePaintForUIRender(Object bitmap, int nativeHandle_, int width, int height, int operation, int flags, 
            Rect region, float xOffset, float yOffset, float pressure);
    public static native void releaseStrokes(int nativeHandle_, int strokeCount);
    public static native boolean paintStrokes_toImage(Object image, int nativeHandle_, int strokeCount, int firstStroke, int lastStroke);

    public synchronized void adjustRefCount(int delta) {
        // Synchronized so the change and the zero check happen as one step; only reaching exactly
        // zero releases the handle.
        refCount += delta;
        if (refCount == 0) {
            nativeRelease(nativeHandle);
        }
    }

    public native int nativeInit(int toolId, boolean hasLayer, int fillColor);
    public native boolean setLayerSolidColor(int nativeHandle_, int colorARGB, boolean opaque);
    
    public boolean colorButtonShown;
    
    public void setColor(int colorARGB) {
        // Pushes only on a real change, which is why onStateChanged stores the complement first.
        // The brush gets the color with full alpha and the alpha goes separately as opacity:
        // 0x80FF0000 gives brush 0xFFFF0000 and opacity 128, the unsigned shift keeping it within
        // 0 to 255.
        if (colorARGB != brushColor) {
            brushColor = colorARGB;
            setBrushColor(nativeHandle, 0xFF000000 | colorARGB);
            setStrokeOpacity(nativeHandle, colorARGB >>> 24);
        }
    }

    public void applyEraser(boolean eraser, int opacity) {
        // The native eraser is toggled only on a change. An opacity of zero or more replaces the
        // alpha byte of brushColor and is sent natively, so 64 turns 0xFF00FF00 into 0x4000FF00;
        // -1 keeps the opacity, as the button and pen paths use it.
        if (eraserMode != eraser) {
            eraserMode = eraser;
            setEraser(nativeHandle, eraser);
        }
        if (opacity >= 0) {
            brushColor = (brushColor & 0xFFFFFF) | (opacity << 24);
            setStrokeOpacity(nativeHandle, opacity);
        }
    }
    
    void setButtonActive(BarButton btn, boolean value) {
        btn.selectDrawable(value ? 1 : 0, true, 250L);
    }
    
    public void syncColorButton() {
        // When the tool would erase while nothing can be undone, flips the eraser and the color
        // button to the other state and records that in colorButtonShown, so restoreColorButton
        // can flip it back after redo or a history toggle.
        final boolean currentToolEraser = eraserMode;
        // with a fill level set, the eraser state is inverted
        final boolean colorToolEraser = fillLevel > 0 ? !eraserMode : eraserMode;
        boolean isErasing = colorToolEraser && !canUndo();
        colorButtonShown = isErasing;
        if (isErasing) {
            BarButton btn = (BarButton) contentView.findViewById(R.id.color);
            applyEraser(!currentToolEraser, -1);
            setButtonActive(btn, !currentToolEraser);
        }
    }
    
    public void restoreColorButton() {
        final boolean currentToolEraser = eraserMode;
        final boolean colorToolEraser = fillLevel > 0 ? !eraserMode : eraserMode;
        // After syncColorButton flipped the eraser, the recomputed colorToolEraser is false, so
        // this undoes that flip only; colorButtonShown is cleared either way.
        if (!colorToolEraser && colorButtonShown) {
            BarButton btn = (BarButton) contentView.findViewById(R.id.color);
            applyEraser(!currentToolEraser, -1);
            setButtonActive(btn, !currentToolEraser);
        }
        colorButtonShown = false;
    }
    
    public int getBrushColor() {
        return brushColor;
    }
    
    public void applyBrushSettings(BrushSpec spec) {
        // Flow is reduced to 0 or 1: a spec flow of 1 or more becomes 1, anything lower 0, which
        // also picks the minimum size rule in applyBrushProperties.
        brushSize = spec.size;
        brushFlow = spec.flow >= 1 ? 1 : 0;
        brushMode = spec.mode;
        brushAntialias = spec.antialias;
        applyBrushProperties();
    }

    void applyBrushProperties() {
        // Converts brushSize from screen to image pixels with brushScale, the inverse zoom, then
        // clamps. A size of 20 at zoom 4 gives 5; at zoom 40 it gives 0.5, raised to 1 with full
        // flow or to 2 with flow below 1; at zoom 0.02 it gives 1000, capped at 512. Full-flow
        // sizes between 1 and 2 pass unchanged.
        float size = brushSize * brushScale;
        final float kMinSize = 2.0f;
        final float kMaxSize = 512.0f;
        if (size < kMinSize) {
            if (brushFlow < 1.0f) {
                size = kMinSize;
            } else if (size < 1.0f) {
                size = 1.0f;
            }
        } else if (size > kMaxSize) {
            size = kMaxSize;
        }
        setBrushProperties(nativeHandle, size, brushSoftness, brushFlow, brushMode, brushAntialias);
    }

    public native void setBrushProperties(int nativeHandle_, float size, float softness, float flow, int brushMode_, 
            boolean antialias);

    public native void setBrushColor(int nativeHandle_, int colorARGB);

    public native void setEraser(int nativeHandle_, boolean eraser);

    public native void setStrokeOpacity(int nativeHandle_, int opacity);

    public native int strokeForPaintImageProxy_popOldest(int nativeHandle_, boolean onlyUnstasged);

    public int takeActiveIndex() {
        // Used by commit before tiles are released: folds the pending paint into the document tile
        // when there is no layer, updates the document bitmap in high quality and marks that tile
        // stale (state and step -1). Returns its index, or -1 when activeIndex is not above zero.
        final com.ixrerel.RenderContext[] list = ((CanvasView) contentView).tiles;
        int idx;
        if (activeIndex > 0) {
            if (!hasLayer && pendingIndex >= 0) {
                refreshTile(list[pendingIndex]);
            }
            final com.ixrerel.RenderContext actualContext = list[activeIndex];
            updateDocumentBitmapIfNeeded(nativeHandle, actualContext.bitmap, actualContext.scale, actualContext.step, true);
            actualContext.step = actualContext.state = -1;
            idx = activeIndex;
        } else {
            idx = -1;
        }
        return idx;
    }
    
    public native boolean updateUIQuality(int nativeHandle_, Bitmap destBitmap, boolean antialias);

    public com.ixrerel.RenderContext findCommittedTile() {
        // Returns the current view tile only when it is already up to date for historyIndex, so
        // commit can reset it; null when no tile is found or it is stale.
        final CanvasView view = (CanvasView) contentView;
        final com.ixrerel.RenderContext[] list = view.tiles;
        final int index = view.findTileIndex(false, false);
        if (index >= 0) {
            com.ixrerel.RenderContext ctx = list[index];
            view.updateTile(ctx, sourceImage);

            if (ctx.state == -3 && ctx.step == historyIndex) {
                return ctx;
            }
        }
        
        return null;
    }

    //create the proper type of ImageFilter to process the result of the current paint operation
    public ImageFilter createFilter(Project timProject) {
        // The filter keeps a reference to this object through its nativeHandle field and uses an
        // iRound of 1.0; subclasses can override this to build another filter.
        ImageFilter filter = (ImageFilter) new ImageFilter().init();
        filter.filterType = filterType;
        filter.nativeHandle = this;
        filter.iRound = 1.0f;
        return filter;
    }
    
    public void attachFilter(ImageProxyFilter filter) {
        // Stores the filter in slot 3, the slot stroke painters use, so later painters and commit
        // chain after it; its callback clears the slot and reruns prepare. An already queued
        // filter is not added again.
        filter.setCallback(this, findCallback("imageProxyFilter_didComplete", ImageProxyFilter.class, OperationError.class));
        operations[3] = filter;
        if (!filter.isQueued()) {
            OperationQueue.shared().add(filter);
        }
    }

    public boolean prepareFilter(Project timProject, ProjectFiles outputFiles) {
        // Hook called by commit after the output images are registered; commit ignores its result.
        return true;
    }

    //commit direct painting operations to document and create operation
    @Override
    public boolean commit(Project timProject) {
        // Builds a new image the size of the source, wrapped in a proxy with the document proxy's
        // size and format, and registers both with the project files. Tiles are then released
        // except the document tile, remaining strokes are queued, and an ImageFilter is created
        // that waits for the last paint operation, reads paintProxy (plus source and layer when
        // layered) and writes the new image. documentProxy is nulled before tiles go; the local
        // copy is released last. Always returns true.
        PicSayProject result = (PicSayProject) timProject;
        ImageSource docJob = sourceImage;
        BitmapImageProxy docProxy = documentProxy;
        ImageSource proxy = result.createImage(docJob.width, docJob.height);
        BitmapImageProxy newProxy = (BitmapImageProxy) new BitmapImageProxy().init(docProxy.width, docProxy.height, docProxy.format, proxy);
        
        ProjectFiles outputFiles = result.getFiles();
        outputFiles.add(proxy);
        outputFiles.add(newProxy);

        prepareFilter(timProject, outputFiles);

        // Both calls read the tiles, so they run before clearTiles and releaseTiles.
        int activeIndex = takeActiveIndex();
        com.ixrerel.RenderContext targetTile = findCommittedTile();       
        documentProxy = null;

        CanvasView canvasView = (CanvasView) contentView;
        canvasView.clearTiles();
        canvasView.releaseTiles(-1, -1, false, activeIndex);
        releaseCaches();

        if (targetTile != null) { 
            targetTile.step = targetTile.state = -1;
            targetTile.reset(true);
        }
        
        // Queued before the filter exists so the filter's dependency on slot 3 covers every
        // stroke.
        flushPendingStrokes();
               
        //create an operation to turn all this into an actual filter
        ImageFilter filter = createFilter(timProject);
        
        Operation oldPaint = operations[3];

        // Emptying the slot makes the old painter's completion no longer count as current in
        // imageProxyPainter_didFinish.
        if (oldPaint != null) {
            filter.addDependency(oldPaint);
            operations[3] = null;
        }
        
        filter.attachProxy(proxy, 0, true, false, null);
        if (hasLayer) {
            filter.attachImage(docJob);
            filter.attachProxy(paintProxy, 131173, false, true, null);
            filter.attachProxy(layerProxy, 1, false, true, null);
        } else {
            filter.attachImage(paintProxy);
        }
        
        filter.setMaximumSize(newProxy, UIKit.DeviceConfig.maxWidth, UIKit.DeviceConfig.maxHeight, true);
  
        timProject.addOperation(filter);
        docProxy.release();
        return true;
    }
    
    public native boolean nativeOnViewChanged(int nativeHandle_, Bitmap targetBitmap, Bitmap paintBitmap);
    public native boolean createUILowQuality(int nativeHandle_, Bitmap bitmap);
    public native int nativeOnViewZoomChanged(int nativeHandle_, Rect destRect, float scale_, float offsetX_, float offsetY_, boolean doUpdate);
    public native boolean nativeStrokeBegan(int nativeHandle_, Bitmap targetBitmap, Rect dirtyRegion, float touchX, float touchY, float pressure);
    public native boolean nativeStrokeMoved(int nativeHandle_, Bitmap targetBitmap, Rect dirtyRegion, float touchX, float touchY, float pressure);
    public native boolean nativeStrokeEnded(int nativeHandle_, Bitmap targetBitmap, Rect dirtyRegion, float touchX, float touchY, float pressure);

    @Override
    public void onViewChanged() {
        // Until paintProxy exists and prepare has finished, this only sets deferredRender so
        // prepare replays it. A running cache painter is cancelled first because its result
        // belongs to the old view.
        if (paintProxy != null && ready) {
            deferredRender = false;
            BitmapCachePainter oldOp = (BitmapCachePainter) operations[2];
            if (oldOp != null) {
                oldOp.cancel();
                operations[2] = null;
            }
            CanvasView view = (CanvasView) contentView;
            com.ixrerel.RenderContext[] list = view.tiles;
            int docIndex = view.findDocumentTileIndex(sourceImage, false, true);
            Bitmap paintBitmap;
            com.ixrerel.RenderContext docCtx;
            if (docIndex >= 0) {
                docCtx = list[docIndex];
                paintBitmap = list[docIndex].bitmap;
                view.prepareTile(docCtx, sourceImage);
                // A stale document tile gets step -1 so the next native update redraws it fully; a
                // current one first takes any newer pending paint before its bitmap is brought up
                // to date.
                if (docCtx.state != -3) {
                    docCtx.step = -1;
                } else {
                    if (!hasLayer && pendingIndex >= 0) {
                        refreshTile(list[pendingIndex]);
                    }
                    if (updateDocumentBitmapIfNeeded(nativeHandle, docCtx.bitmap, docCtx.scale, docCtx.step, true)) {
                        docCtx.state = -3;
                        docCtx.step = historyIndex;
                    }
                }
            } else {
                paintBitmap = null;
                docCtx = null;
            }
            
            //give a cache painter that is still running a moment to finish
            if (oldOp != null && oldOp.isRunning()) {
                // wait needs the painter's monitor, hence the synchronized block; the wait is
                // capped at 3 seconds and exceptions are ignored, so the view change goes ahead
                // even if the painter never signals.
                synchronized (oldOp) {
                    try {
                        oldOp.wait(3000L);
                    } catch (Exception e) {}
                }
            }
            
            // The view tile and the document bitmap go to the native side; pendingIndex is reset
            // because the old rendering no longer matches the view.
            int idx = view.findTileIndex(false, true);
            if (idx >= 0) {
                com.ixrerel.RenderContext targetCtx = list[idx];
                nativeOnViewChanged(nativeHandle, targetCtx.bitmap, paintBitmap);
            }
            pendingIndex = -1;
            if (docCtx != null) {
                // Updated again after nativeOnViewChanged; the document tile then becomes the
                // active tile that draw paints underneath.
                if (updateDocumentBitmapIfNeeded(nativeHandle, docCtx.bitmap, docCtx.scale, docCtx.step, true)) {
                    docCtx.state = -3;
                    docCtx.step = historyIndex;
                }
                activeIndex = docIndex;
            }
            needsDraw = true;
            updatePaintView();
        } else {
            deferredRender = true;
        }
    }

    protected void updatePaintView() {
        // Syncs zoom, pan and brush size with the canvas, then either reuses a finished cache
        // render, schedules a BitmapCachePainter in slot 2 for the current history step, or only
        // tells the native side the new view when the tile is current. brushScale is 1/zoom, so at
        // zoom 2 a 20-pixel brush is 10 image pixels. With no paintProxy yet it stops after the
        // brush update.
        final CanvasView view = (CanvasView) contentView;
        scale = view.zoom;        
        offsetX = view.panX;
        offsetY = view.panY;
        brushScale = 1.0f / scale;
        applyBrushProperties();
        
        if (paintProxy == null) {
            return;
        }
        
        int idx = view.findTileIndex(false, false);
        
        if (idx >= 0) {            
            com.ixrerel.RenderContext targetCtx = view.tiles[idx];
            com.ixrerel.RenderContext drawCtx = renderCtx;
            drawCtx.set(targetCtx);
            boolean fullUpdate = view.updateTile(drawCtx, sourceImage);
            
            BitmapCachePainter oldOp = (BitmapCachePainter) operations[2];
            if (oldOp != null) {
                // A finished render is used only if it copies into the tile and was made for the
                // current history step; otherwise it is cancelled and a new one scheduled.
                if (oldOp.copyResultTo(drawCtx) && historyIndex == oldOp.getHistoryStep()) {
                    drawCtx.state = -3;
                    drawCtx.step = historyIndex;
                    fullUpdate = false;
                } else {
                    oldOp.cancel();
                    operations[2] = null;
                }
            }
            
            if (fullUpdate || (drawCtx.state != -3 || drawCtx.step != historyIndex)) {
                paintState = 0;
                // With update true the native call returns nonzero when new pixels are needed;
                // only then are pendingStrokes passed to the painter.
                int newPixels = nativeOnViewZoomChanged(nativeHandle, drawCtx.destRect, drawCtx.scale, drawCtx.bounds.left, drawCtx.bounds.top, true);
                int pendingStrokes_ = 0;
                if (newPixels != 0) {
                    pendingStrokes_ = pendingStrokes;
                }
                // Reading paintProxy is skipped (stroke0 is 0) when no strokes are committed or
                // the history is at step 0; paintProxy is then not attached either.
                int stroke0 = strokeCount == 0 || historyIndex == 0 ? 0 : strokeCount; 
                BitmapCachePainter update = (BitmapCachePainter) new BitmapCachePainter().setup(this, stroke0, newPixels, pendingStrokes_);                 
                update.setTarget(drawCtx, historyIndex);
                
                if (!hasLayer) {
                    update.attachImage(sourceImage);
                }
                
                if (stroke0 > 0) {
                    update.attachProxy(paintProxy, 1, false, true, null);
                }
                
                // The render waits for the previous cache painter and the current stroke painter,
                // so it sees strokes already written to paintProxy.
                update.addDependency(oldOp);
                update.addDependency(operations[3]);
                update.setCallback(this, findCallback("BitmapCachePainter_didComplete", BitmapCachePainter.class, OperationError.class));
                operations[2] = update;
                OperationQueue.shared().add(update);
            } else {
                nativeOnViewZoomChanged(nativeHandle, drawCtx.destRect, drawCtx.scale, drawCtx.bounds.left, drawCtx.bounds.top, false);
            }
            
            // Drops the scratch context's references to the tile bitmap and cache.
            drawCtx.bitmap = null;
            drawCtx.cache = null;
        }
    }
    
    public void BitmapCachePainter_didComplete(BitmapCachePainter operation, OperationError result) {
        // Compares with slot 2 so cancelled or replaced painters are ignored. The result is
        // applied only if it copies, matches historyIndex and updateUIQuality succeeds; the tile
        // then becomes the pending tile with paintState 2. During a gesture needsDraw stays set so
        // draw keeps checking coverage.
        if (operation == operations[2]) {
            operations[2] = null;
            CanvasView canvasView = (CanvasView) contentView;
            int idx = canvasView.findTileIndex(false, false);
    
            if (idx >= 0) {
                com.ixrerel.RenderContext ctx = canvasView.tiles[idx];
                com.ixrerel.RenderContext drawCtx = renderCtx;
                drawCtx.bitmap = ctx.bitmap;
                
                if (operation.copyResultTo(drawCtx) && historyIndex == operation.getHistoryStep() && updateUIQuality(nativeHandle, drawCtx.bitmap, strokeActive)) {
                    drawCtx.step = historyIndex;
                    drawCtx.state = -3;
                    ctx.commit(drawCtx);
                    pendingIndex = idx;
                    paintState = 2;
                    
                    if (!inStroke) {
                        needsDraw = uiDirty = false;
                    }
                    canvasView.invalidate();
                }
                
                drawCtx.bitmap = null;
                drawCtx.cache = null;
            }
        }
    }

    /**
     * The brush preview is 50 density-independent pixels, so a density of 2.0 gives 100.
     */
    @Override
    public void loadPreferences(SharedPreferences preferences) {
        ((CanvasView) contentView).brushPreviewSize = Math.round(com.ixrerel.Metrics.getDensity(getActivity()) * 50.0F);
    }

    @Override
    public void draw(Canvas canvas) {
        // The indices are copied once so one draw uses a consistent pair. The document tile is
        // painted when uiDirty is set, or on a recheck when the pending tile leaves part of the
        // viewport bare: left and top are truncated and right and bottom rounded up, so a pending
        // tile mapped to 0,0,480.2,800 covers a 480 by 800 viewport and the document tile is
        // skipped.
        CanvasView view = (CanvasView) contentView;
        com.ixrerel.RenderContext[] list = view.tiles;  
        int pendingIndex_ = pendingIndex;
        int activeIndex_ = activeIndex;   
        boolean drawActive = uiDirty;
        
        if (needsDraw) {
            drawActive = activeIndex_ >= 0;
            if (drawActive && pendingIndex_ >= 0) {
                if (!inStroke) {
                    needsDraw = false;
                }
                
                RectF dest = dirtyRect;
                viewMatrix.mapRect(dest, list[pendingIndex_].bounds);
                final int cLeft = view.viewportLeft, cRight = cLeft + view.viewportWidth, cTop = view.viewportTop, cBottom = cTop + view.viewportHeight;
                //the active layer is only needed if the pending tile doesn't cover the viewport
                drawActive = (((int) dest.left) > cLeft || ((int) dest.top) > cTop || 
                        ((int) FloatMath.ceil(dest.right)) < cRight || ((int) FloatMath.ceil(dest.bottom)) < cBottom);
                uiDirty = drawActive;
            }
        }
                
        canvas.save();
        canvas.concat(viewMatrix);
        // Tiles are clipped to the image so nothing is drawn past its edges.
        canvas.clipRect(0.0F, 0.0F, sourceImage.width, sourceImage.height);

        //Draw active layer
        if (drawActive) {
            list[activeIndex_].draw(canvas, Paints.layerPaint);
        }

        //Draw pending layer
        if (pendingIndex_ >= 0) {
            list[pendingIndex_].draw(canvas, null);
        }

        canvas.restore();
    }

    @Override
    public void onViewGesture(boolean active, boolean animated) {
        // At gesture start the document tile takes any newer pending paint and is updated in high
        // quality, and inStroke keeps draw rechecking; at the end updatePaintView renders for the
        // final zoom and pan.
        if (active) {
            inStroke = true;
            needsDraw = true;
            if (activeIndex > 0) {
                com.ixrerel.RenderContext[] list = ((CanvasView) contentView).tiles;
                if (!hasLayer && pendingIndex >= 0) {
                    refreshTile(list[pendingIndex]);
                }
                com.ixrerel.RenderContext docCtx = list[activeIndex];
                if (updateDocumentBitmapIfNeeded(nativeHandle, docCtx.bitmap, docCtx.scale, docCtx.step, true)) {
                    docCtx.state = -3;
                    docCtx.step = historyIndex;
                }
            }
        } else {
            inStroke = false;
            updatePaintView();
        }
    }

    @Override
    public void onDestroy() {
        // Drops this filter's hold on the native handle first; each proxy is unloaded, released
        // and nulled so a second call skips it.
        adjustRefCount(-1);
        if (paintProxy != null) {
            paintProxy.unload();
            paintProxy.release();
            paintProxy = null;
        }
        if (layerProxy != null) {
            layerProxy.unload();
            layerProxy.release();
            layerProxy = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void redo() {
        // At step 0 with committed strokes, redo brings them all back at once by jumping to
        // strokeCount; otherwise it restores one pending stroke. With strokeCount 3 after undo to
        // 0, redo goes to 3, and a later redo with redoCount 1 goes to 4.
        if (canRedo()) {
            int newHistoryStep = historyIndex;
            if (newHistoryStep == 0 && strokeCount > 0) {
                newHistoryStep = strokeCount;
            } else {
                pendingStrokes += 1;
                newHistoryStep += 1;
                redoCount -= 1;
            }
            changeHistoryStep(newHistoryStep);
        }
        restoreColorButton();
    }

    @Override
    public void toggleHistory() {
        // Switches between hiding every stroke and the saved step. With strokeCount 3,
        // historyIndex 5, pendingStrokes 2 and redoCount 0, the first toggle sets redoCount 2,
        // pendingStrokes 0, savedIndex 5 and goes to 0; the second returns to 5 with
        // pendingStrokes 5 - 3 = 2 and redoCount 0.
        if (hasHistory()) {
            int newHistoryStep = 0;
            int currentStep = historyIndex;
            if (canUndoAll()) {
                redoCount += pendingStrokes;
                pendingStrokes = 0;
                savedIndex = currentStep;
                syncColorButton();
            } else {
                newHistoryStep = savedIndex;
                pendingStrokes = newHistoryStep - strokeCount;
                redoCount -= pendingStrokes;
                restoreColorButton();
            }   
            changeHistoryStep(newHistoryStep);
        }
    }

    @Override
    public void undo() {
        // Pending strokes are undone one at a time and become redoable; once none remain, the
        // strokes already in paintProxy are hidden together by jumping to 0, with the step kept in
        // savedIndex. syncColorButton runs even when nothing could be undone.
        if (canUndo()) {
            int newHistoryStep = historyIndex;
            if (pendingStrokes > 0) {
                pendingStrokes -= 1;
                newHistoryStep -= 1;
                redoCount += 1;
            } else {
            	savedIndex = newHistoryStep;
            	newHistoryStep = 0;
            }
            changeHistoryStep(newHistoryStep);
        }
        syncColorButton();
    }
    
    /**
     * Empty hook subclasses can override; called with deferredOp after a stroke painter finishes.
     */
    void runDeferred(BaseFilter filter) {
    }
    
    void refreshTile(final com.ixrerel.RenderContext ctx) {
        // Copies a current paint tile into the document tile when it shows a later step and the
        // native side merges the view paint into the document paint for that step; the document
        // tile then records that step. Tiles at step 0 or not current are left alone.
        if (ctx.state == -3 && ctx.step > 0) {        
            final com.ixrerel.RenderContext[] list = ((CanvasView) contentView).tiles;
            
            if (activeIndex > 0) {
                final com.ixrerel.RenderContext docCtx = list[activeIndex];
                
                if (ctx.step > docCtx.step && updateDocPaintWithViewPaint(nativeHandle, ctx.step)) {
                    docCtx.drawFrom(ctx, null);
                    docCtx.state = -3;
                    docCtx.step = ctx.step;
                }
            }
        }
    }
    
    public native boolean changeHistory(int nativeHandle_, int historyStep, boolean aBuildContext, Bitmap bitmap1, Bitmap bitmap2, int paintState);

    public void changeHistoryStep(int newHistoryStep) {
        // Any cache render is cancelled since it targets the old step. With no stroke painter
        // running, the native side rebuilds the view tile, plus the document tile unless
        // skipPrevious, whose step is reset to -1 when stale or ahead of the new step. A finished
        // native call shows the tile at once; otherwise it is marked stale (state -2) and
        // updatePaintView renders it. While a painter runs only the native step changes, and
        // historyPending lets imageProxyPainter_didFinish reapply it.
        historyIndex = newHistoryStep;        
        CanvasView canvasView = (CanvasView) contentView;
        com.ixrerel.RenderContext[] list = canvasView.tiles;

        BitmapCachePainter oldOp = (BitmapCachePainter) operations[2];
        if (oldOp != null) {
            oldOp.cancel();
            operations[2] = null;
        }

        Operation oldFilter = operations[3];
        //may not create a new operation while forming one is active
        if (oldFilter == null || oldFilter.isFinished()) {
            historyPending = false;
            
            int idx = canvasView.findTileIndex(false, false);
            
            if (idx >= 0) {                
                com.ixrerel.RenderContext targetCtx = list[idx];
                canvasView.updateTile(targetCtx, sourceImage);
                                
                boolean completePaint;
                if (activeIndex > 0 && !skipPrevious) {
                    com.ixrerel.RenderContext drawCtx = list[activeIndex];
                    if (drawCtx.state != -3 || drawCtx.step > newHistoryStep) {
                        drawCtx.step = -1;
                    }
                    completePaint = changeHistory(nativeHandle, newHistoryStep, true, targetCtx.bitmap, drawCtx.bitmap, drawCtx.step);
                    drawCtx.state = -3;
                    drawCtx.step = historyIndex;
                } else {
                    completePaint = changeHistory(nativeHandle, newHistoryStep, true, targetCtx.bitmap, null, -1);
                }
                
                if (completePaint) {        
                    targetCtx.state = -3;
                    targetCtx.step = historyIndex;
                    paintState = 2;
                    pendingIndex = idx;
                    needsDraw = uiDirty = false;
                } else {
                    targetCtx.state = -2;
                    targetCtx.step = -1;
                    paintState = 0;
                    pendingIndex = -1;
                    needsDraw = false;
                    uiDirty = true;
                    updatePaintView();
                }
                
                canvasView.invalidate();
            }
        } else {
            changeHistory(nativeHandle, newHistoryStep, false, null, null, -1);
            historyPending = true;
            canvasView.showProgress(R.string.progress_working);
        }
    }

    void captureBeforeStroke() {
        // Prepares the view tile strokes draw into: without a layer the document tile is first
        // copied in with the layer paint, then the native side makes a low quality rendering, and
        // on success the tile becomes pending. paintState becomes 1 even if that fails, so this
        // runs once until the state is reset.
        CanvasView canvasView = (CanvasView) contentView;
        int idx = canvasView.findTileIndex(false, false);
                
        if (idx >= 0) {
            com.ixrerel.RenderContext[] list = canvasView.tiles;
            com.ixrerel.RenderContext targetCtx = list[idx];
            com.ixrerel.RenderContext drawCtx = renderCtx;
            drawCtx.bitmap = targetCtx.bitmap;
            drawCtx.cache = targetCtx.cache;
            if (!hasLayer && activeIndex >= 0) {
                com.ixrerel.RenderContext layer = list[activeIndex];
                drawCtx.drawFrom(layer, Paints.layerPaint);
                drawCtx.step = layer.step;
            }
            
            if (createUILowQuality(nativeHandle, drawCtx.bitmap)) {
                drawCtx.state = -3;
                drawCtx.step = historyIndex;
                targetCtx.commit(drawCtx);
                pendingIndex = idx;
                needsDraw = uiDirty = false;
                canvasView.invalidate();
            }

            paintState = 1;
        }        
    }

    public void commitStroke() {
        // Records a finished stroke as a new history step and moves the oldest unstaged stroke
        // into paintProxy with a one-stroke painter. The document tile is updated in low quality
        // first, and redoCount is cleared because a new stroke ends the redo chain. Painting from
        // step 0 resets strokeCount so the painter starts the proxy over; with a layer it is then
        // filled with grey fillLevel, so 128 gives 0xFF808080.
        if (activeIndex > 0) {
            com.ixrerel.RenderContext docCtx = ((CanvasView) contentView).tiles[activeIndex];
            if (updateDocumentBitmapIfNeeded(nativeHandle, docCtx.bitmap, docCtx.scale, docCtx.step, false)) {
                docCtx.state = -3;
                docCtx.step = historyIndex;
            }
        }
        BitmapCachePainter oldOp = (BitmapCachePainter) operations[2];
        if (oldOp != null) {
            oldOp.cancel();
            operations[2] = null;
        }
        if (historyIndex == 0) {
            strokeCount = 0;
        }
        historyIndex++;
        pendingStrokes++;
        redoCount = 0;
        
        int firstStroke = strokeForPaintImageProxy_popOldest(nativeHandle, true);
        if (firstStroke > 0 && paintProxy != null) {
            pendingStrokes--;
            ImageProxyPainter painter = new ImageProxyPainter().setup(this, strokeCount, firstStroke, 1);
            painter.attachProxy(paintProxy, 0, true, false, null);
            
            if (hasLayer) {
                if (strokeCount == 0) {
                    int lum = fillLevel;
                    painter.fillColor = lum << 16 | (lum << 8 | lum) | 0xFF000000;
                }
            } else {
                painter.attachImage(sourceImage);
            }
            strokeCount++;
            
            Operation filter = operations[3];
            // The new painter waits for the running one, whose callback is removed so only the
            // newest painter's completion clears slot 3.
            if (filter != null && !filter.isFinished()) {
                painter.addDependency(filter);
                ((ImageProxyPainter) filter).setCallback((CallbackInvoker) null, (Method) null);
            }
            
            painter.addDependency(oldOp);
            painter.setCallback(this, findCallback("imageProxyPainter_didFinish", ImageProxyPainter.class, OperationError.class));
            operations[3] = painter;
            OperationQueue.shared().add(painter);
        }
    }
    
   protected boolean flushPendingStrokes() {
        // Queues one painter for all pending strokes, also when nothing is committed yet so the
        // proxy gets its first content. Returns false when it queued work or an earlier paint
        // operation is still running, true only when nothing was queued and slot 3 is empty or
        // finished.
        boolean isDone = false;
        Operation filter = operations[3];
        int strokes = pendingStrokes;
       
        if ((strokes > 0 || strokeCount == 0) && paintProxy != null) {
            BitmapCachePainter oldOp = (BitmapCachePainter) operations[2];
            if (oldOp != null) {
                oldOp.cancel();
                operations[2] = null;
            }
            
            int firstStroke = strokeForPaintImageProxy_popOldest(nativeHandle, false);
            
            ImageProxyPainter painter = new ImageProxyPainter().setup(this, strokeCount, firstStroke, strokes);
            painter.attachProxy(paintProxy, 0, true, false, null);
            
            if (hasLayer) {
                if (strokeCount == 0) {
                    int lum = fillLevel;
                    painter.fillColor = lum << 16 | (lum << 8 | lum) | 0xFF000000;
                }
            } else {
                painter.attachImage(sourceImage);
            }
            strokeCount += strokes;

            if (filter != null && !filter.isFinished()) {
                painter.addDependency(filter);
                ((ImageProxyPainter) filter).setCallback((CallbackInvoker) null, (Method) null);
            }
            
            painter.addDependency(oldOp);
            historyPending = false;
            painter.setCallback(this, findCallback("imageProxyPainter_didFinish", ImageProxyPainter.class, OperationError.class));
            operations[3] = painter;
            OperationQueue.shared().add(painter);                
        } else {
            isDone = filter == null || filter.isFinished();
        }
        return isDone;
    }
    
    public void imageProxyPainter_didFinish(ImageProxyPainter painter, OperationError result) {
        // Only the painter still in slot 3 clears it, so superseded painters are ignored there; a
        // history change that waited is then reapplied with the progress hidden. deferredOp runs
        // after any completion.
        if (painter == operations[3]) {
            operations[3] = null;

            if (historyPending) {
                //reapply the pending step
                CanvasView cv = (CanvasView) contentView;
                cv.hideProgress();
                changeHistoryStep(historyIndex);
            }
        }
        if (deferredOp != null) {
            runDeferred(deferredOp); 
            deferredOp = null;            
        }
    }
    
    public void imageProxyFilter_didComplete(ImageProxyFilter op, OperationError error) {
        // Clears slot 3 for the finished filter and reruns prepare, reporting its error only when
        // attached.
        operations[3] = null;
        if (!prepare() && attached) {
            reportError(errorMessage);
        }
    }

    @Override
    public boolean prepare() {
        // Advances setup and is rerun on attach, state changes and filter completion. true means
        // ready or still waiting (saving, busy, a proxy loading); false means it cannot go on: an
        // error message is set, the source is unavailable, or a layer proxy may not be created.
        if (errorMessage != 0) {
            return false;
        }
        if (((Editor) getActivity()).getSession().isSaving()) {
            ((CanvasView) contentView).showProgress(R.string.progress_saving);    
            return true;
        } 

        if (isBusy()) {
            return true;
        }
        
        if (errorMessage != 0) {
            return false;
        }
        
        CanvasView view = (CanvasView) contentView;
        ImageSource proj = sourceImage;
        if (!proj.isAvailable()) {
            return false;
        }
        
        // The source must be a TimImageProxy, since its native image is handed over.
        setSourceTimImageProxy(nativeHandle, ((TimImageProxy) proj).nativeImage);

        float width = proj.width;
        float height = proj.height;
        
        // A layered filter sizes its paint proxy from the layer proxy instead of the source.
        if (hasLayer) {
            if (layerProxy == null && !allowCreateProxy()) {
                return false; 
            }            
            TimImageProxy proxy = layerProxy;
            if (proxy != null) {
                if (proxy.isLoading()) {
                    if (attached) {
                        view.showProgress(R.string.progress_working);
                    }
                    return true;
                }
                
                width = proxy.width;
                height = proxy.height;
                setLayerTimImageProxy(nativeHandle, proxy.nativeImage, layerWidth, layerHeight);
            }
        }

        TimImageProxy proxy = paintProxy;            
        if (proxy == null) {
            // Layered filters pass 1 and others 3 to create; a null result is reported as out of
            // memory.
            proxy = TimImageProxy.create(width, height, hasLayer ? 1 : 3);
            if (proxy == null) {
                errorMessage = R.string.msg_nomemory;
                return false;
            }

            paintProxy = proxy;
            proxy.load();
        }            

        if (proxy != null && proxy.isLoading()) {
            if (attached) {
                view.showProgress(R.string.progress_loading);
            }
            return true;
        }
        
        // Runs once: layered filters that already have strokes count them as one step, and those
        // with a mask fill it natively as one pending stroke.
        if (!ready) {
            setPaintTimImageProxy(nativeHandle, proxy.nativeImage, strokeCount);

            if (hasLayer) {
                if (strokeCount > 0) {
                    historyIndex++;
                } else if (hasMask) {
                    fillMask(nativeHandle, null, null, -1);
                    historyIndex++;
                    pendingStrokes += 1;
                }
            }
            ready = true;
        }

        if (attached) {
            view.hideProgress();
            view.refreshLayout();
            if (deferredRender)
                onViewChanged();
        }
        return true;
    }
    
    @Override
    public void onAttached(boolean doNotify) {
        // Takes the document tile as the active tile and sets uiDirty so the first draw paints it,
        // then runs prepare and reports any failure.
        CanvasView view = (CanvasView) contentView;
        attached = true;
        activeIndex = view.acquireDocumentTile();
        uiDirty = true;
        if (!prepare()) {
            reportError(errorMessage);
        }
    }

    public native boolean updateDocPaintWithViewPaint(int nativeHandle_, int historyStep);
    public native boolean updateDocumentBitmapIfNeeded(int nativeHandle_, Bitmap targetBitmap, float scale, int historyStep, boolean highQuality);
    public native boolean fillMask(int nativeHandle_, Bitmap bitmap, Rect pathRect, int strokeCount_);
    public native void setPaintTimImageProxy(int nativeHandle_, int paintBitmapHandle, int strokeCount_);
    public native void setSourceTimImageProxy(int nativeHandle_, int bitmapHandle);
    public native void setLayerTimImageProxy(int nativeHandle_, int bitmapHandle, int matteWidth, int matteHeight);

    public boolean allowCreateProxy() {
        return true;
    }
    
    @Override
    public Object createPreview() {
        // With previewMode 0 the preview is an RGB_565 copy of the document bitmap with the
        // overlay drawn over it in overlayPaint; it is null when createOverlay returns null, as
        // here, or when anything throws.
        Object bmp = null;
        if (previewMode != 0) { 
            bmp = super.createPreview();
        } else {
            try {       
                Bitmap overlayBitmap = createOverlay();
                if (overlayBitmap != null) {  
                    Bitmap baseBitmap = documentProxy.bitmapSource.getBitmap();
                    bmp = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas((Bitmap)bmp);
                    c.drawBitmap(baseBitmap, 0, 0, null);
                    c.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
                }
            } catch (Throwable e) {
            }
        }
        return bmp;
    }

    @Override
    public Object _nativeObject(final int what, final float option) {
        // Answers layer size queries: key 10 gives layerWidth, 11 gives layerHeight, any other key
        // null.
        if (what == 10) {
            return new Integer(layerWidth);    
        } else if (what == 11) {
            return new Integer(layerHeight);
        }
        return null;
    }
    
    public Bitmap createOverlay() {
        return null;
    }

    @Override
    public boolean canUndoAll() {
        return canUndo();
    }
    
    @Override
    public boolean hasHistory() {
        return canUndo() || canRedo();
    }

    @Override
    public boolean canRedo() {
        // Redo works with redoable pending strokes, or at step 0 when committed strokes can return
        // at once.
        return (redoCount > 0 || (historyIndex == 0 && strokeCount > 0));
    }

    @Override
    public boolean canUndo() {
        return historyIndex > 0;
    }

    @Override
    public void onStateChanged(boolean beginStroke) {
        // On the false case it releases caches, creates a new native handle and replays the brush
        // into it. setColor and applyEraser act only on changes, so the fields are first set to
        // the complement or opposite: color 0xFF112233 is stored as 0x00EEDDCC, then set back,
        // forcing a push. The tool id depends on the API level; pen methods are found by
        // reflection with failures ignored.
        super.onStateChanged(beginStroke);
        if (!beginStroke) {
             releaseCaches();
             nativeHandle = nativeInit(
                     (UIKit.DeviceConfig.getApiLevel() <= 16) ? 6 : 10, 
                     hasLayer, fillLevel);
             adjustRefCount(1);
             int color = brushColor;
             brushColor = ~color;
             setColor(color);
             boolean eraser = eraserMode;
             eraserMode = !eraser;
             applyEraser(eraser, brushColor >>> 24);
             applyBrushProperties();
             prepare();
             
             if (UIKit.DeviceConfig.hasPen) {
                 try {
                     Class pe = Class.forName("com.htc.pen.PenEvent");
                     isPenEvent = CallbackInvoker.findMethod(pe, "isPenEvent", 
                             new Class[] { MotionEvent.class });
                     penButtonMethod = CallbackInvoker.findMethod(pe, "PenButton", 
                             new Class[] { MotionEvent.class });
                 } catch (Exception e) {}
             }
        }
    }
    
    @Override
    public boolean onTouchDown(float x, float y, MotionEvent evt) {
        // Stores the point and pressure where a tap or drag begins. With pen support it returns
        // true for pen events and, unless erasing, sets penButtonPressed when the pen button query
        // returns 42; reflection errors fall through to false.
        touchX = x;
        touchY = y;
        pressure = evt.getPressure();        
        penButtonPressed = false;
                        
        if (UIKit.DeviceConfig.hasPen && penButtonMethod != null) {
            try {
                if ((Boolean) isPenEvent.invoke(null, evt)) {
                    if (!eraserMode) {
                        penButtonPressed = (((Number) penButtonMethod.invoke(null, evt)).intValue() == 42);
                    }
                    return true;
                }
            } catch (Exception e) {}
        }
        
        return false;
    }
    
    @Override
    public boolean onTap() {
        // A tap paints a single point: it begins a stroke at the touch point in image space and
        // ends it at once through onTouchUp; touch 300, pan 100 and zoom 2 give 100. A pressed pen
        // button erases for this stroke, and onTouchUp switches back. With the eyedropper on, the
        // tap is consumed.
        if (!eyedropper) {
            if (penButtonPressed) {
                applyEraser(true, -1);
            }
            
            if (paintState == 0) {
                captureBeforeStroke();
            }
            
            float strokeX = (touchX - offsetX) / scale;
            float strokeY = (touchY - offsetY) / scale;            
            CanvasView view = (CanvasView) contentView;
            Bitmap activeBitmap = (pendingIndex >= 0 ? view.tiles[pendingIndex].bitmap : null);
            strokeActive = true;
            nativeStrokeBegan(nativeHandle, activeBitmap, null, strokeX, strokeY, pressure);
            onTouchUp();
        }
        return true;
    }
    
    @Override
    public boolean onTouchUp() {
        // The eyedropper is one-shot and switched off on release. Otherwise an active stroke is
        // ended into the pending tile, committed as a history step, and the pending tile takes the
        // new step so it stays current.
        if (eyedropper) {
            eyedropper = false;
        } else {
            float strokeX = (touchX - offsetX) / scale;
            float strokeY = (touchY - offsetY) / scale;
                      
            if (strokeActive) {
                strokeActive = false;
                Rect strokeRegion = strokeRect;
                CanvasView view = (CanvasView) contentView;
                com.ixrerel.RenderContext[] list = view.tiles;
                com.ixrerel.RenderContext ctx = (pendingIndex >= 0) ? list[pendingIndex] : null;
                Bitmap targetBitmap = ctx != null ? ctx.bitmap : null;
                if (nativeStrokeEnded(nativeHandle, targetBitmap, strokeRegion, strokeX, strokeY, pressure)) {
                    view.invalidate();
                }
                commitStroke();
                if (ctx != null) {
                    ctx.step = historyIndex;
                }
            }
    
            if (penButtonPressed) {
                penButtonPressed = false;
                BarButton btn = (BarButton) contentView.findViewById(R.id.color);
                applyEraser(false, -1);
                setButtonActive(btn, false);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchMoved(boolean moving, float x, float y, MotionEvent touchEvent){
        float offsetX_ = offsetX;
        float offsetY_ = offsetY;
        float scale_ = scale;
        
        if (eyedropper) {
            com.ixrerel.RenderContext[] list = ((CanvasView) contentView).tiles;
            final int region = 1;
            int currentColor = getBrushColor();
            int pickedColor = currentColor;

            // Averages a 3 by 3 block (region 1) around the point, clamped to the bitmap edges, in
            // the pending tile and then the document tile, keeping the current alpha. Channels are
            // summed in place and divided by 9 before masking: nine pixels of red 0x80 sum to 9 x
            // 0x800000, which divides back to 0x800000. A changed color switches the eraser off
            // and updates the button.
            float imgX = (x - offsetX_) / scale_, imgY = (y - offsetY_) / scale_;
            //look in the pending tile first, then in the active one
            int tileIndex = pendingIndex;
            for (int pass = 0; pass < 2; ++pass) {
                if (tileIndex >= 0) {
                    com.ixrerel.RenderContext ctx = list[tileIndex];
                    RectF rectf = ctx.bounds;
                    if (rectf.contains(imgX, imgY)) {
                        Bitmap b = ctx.bitmap;
                        final int w = b.getWidth(), h = b.getHeight();
                        final int sampleX = (int)((imgX - rectf.left) * ctx.scale), sampleY = (int)((imgY - rectf.top) * ctx.scale);
                        
                        int r = 0, g = 0, bb = 0;
                        int pixel;
                        int diameter = (region * 2 + 1);
                        for (int y0 = sampleY - region; y0 <= sampleY + region; ++y0) {
                            for (int x0 = sampleX - region; x0 <= sampleX + region; ++x0) {
                                pixel = b.getPixel(Math.min(Math.max(x0, 0), w - 1), Math.min(Math.max(y0, 0), h - 1));
                                r += ((pixel & 0xff0000)); g += ((pixel & 0xff00)); bb += ((pixel & 0x0ff)); 
                            }
                        }
                        pickedColor = (currentColor & 0xFF000000) | (((r / (diameter*diameter)) & 0xFF0000) | ((g / (diameter*diameter)) & 0xFF00) | ((bb / (diameter*diameter)) & 0xFF));
                        break;
                    }
                }
                tileIndex = activeIndex;
            }
            
            if (pickedColor != currentColor) {
                ColorButton btn = (ColorButton) contentView.findViewById(R.id.color);
                if (eraserMode) {
                    applyEraser(false, -1);
                    setButtonActive(btn, false);
                }
                setColor(pickedColor);
                btn.setColor(pickedColor);
            }
            return true;
        }
        
        // The first move of a drag switches to eraser for a pressed pen button, captures the tile
        // when needed, and begins the stroke at the touch-down point before moving to the new one.
        if (moving) {
            if (penButtonPressed) {
                BarButton btn = (BarButton) contentView.findViewById(R.id.color);
                applyEraser(true, -1);
                setButtonActive(btn, true);
            }
            
            if (paintState == 0) {
                captureBeforeStroke();
            }
        } 

        Rect strokeRegion = strokeRect;        
        CanvasView view = (CanvasView) contentView;
        com.ixrerel.RenderContext ctx = (pendingIndex >= 0) ? view.tiles[pendingIndex] : null;
        Bitmap activeBitmap = (ctx != null ? ctx.bitmap : null);

        if (moving) {
            strokeActive = true;
            nativeStrokeBegan(nativeHandle, activeBitmap, null, (touchX - offsetX_) / scale_, (touchY - offsetY_) / scale_, pressure);    
        }

        float pen = touchEvent.getPressure();
        boolean updateBitmap = nativeStrokeMoved(nativeHandle, activeBitmap, strokeRegion, (x - offsetX_) / scale_, (y - offsetY_) / scale_, pen);

        // The native region is in tile bitmap pixels: divided by ctx.scale plus the tile origin
        // gives image space, then zoom and pan give screen pixels. With ctx.scale 0.5, tile left
        // 100 and region left 40 that is image 180, and at zoom 2 with pan 10 screen 370. Only
        // that rectangle is invalidated.
        if (updateBitmap && ctx != null) {
            final float inv_scale = 1.0f / ctx.scale;
            strokeRegion.left = (int)((strokeRegion.left * inv_scale + ctx.bounds.left) * scale_ + offsetX_);
            strokeRegion.top = (int)((strokeRegion.top * inv_scale + ctx.bounds.top)* scale_ + offsetY_);
            strokeRegion.right = (int)((strokeRegion.right * inv_scale + ctx.bounds.left)* scale_ + offsetX_);
            strokeRegion.bottom = (int)((strokeRegion.bottom * inv_scale + ctx.bounds.top)* scale_ + offsetY_);
            view.invalidate(strokeRegion);
        }
        // The new point and pressure start the next segment.
        touchX = x;
        touchY = y;
        pressure = pen;     
        return true;
    }
}
