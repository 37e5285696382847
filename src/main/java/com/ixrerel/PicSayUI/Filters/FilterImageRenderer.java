/*
 * Renders a filter preview of a bound document. Background tasks build scaled, filtered and
 * blended images into reusable CanvasSprite records, and finished records are published into
 * RenderState snapshots that onDraw paints. renderViewImage and renderFullImageIfNeeded first try
 * to reuse a cached record whose owner filter state merges with the host filter; otherwise they
 * take a free record, stamp its owner and call renderLayers, whose tasks report to
 * didRenderViewImage or didRenderFullImage. Those callbacks advance the state, store the record in
 * a layer slot and call endUpdate. displayMode bits mark renders in flight, so repeated requests
 * are dropped until a callback clears them.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import app.core.ReflectBase;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.MatrixMapper;
import com.ixrerel.PicSay.Tasks.BlendLayerTask;
import com.ixrerel.PicSay.Tasks.FilterRenderTask;
import com.ixrerel.PicSay.Tasks.FilterRenderTask2;
import com.ixrerel.PicSay.Tasks.RenderLayersTask;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.PicSay.Tasks.TranslateDrawTask;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Holds the stage, render and overlay tile caches and a cached filter snapshot. Every write to the
 * drawn state goes through the RenderState returned by advance() and is followed by endUpdate().
 */
public class FilterImageRenderer extends ImageRenderer<FilterImageRenderer.RenderState>
{
	/**
	 * Snapshot of what onDraw paints. Layer 0 is the view-sized image, layer 1 the full-size
	 * image, and layers 2 and 3 the overlay renders scheduled by scheduleRenderTasks.
	 */
	public static class RenderState extends ImageRenderer.RenderState
	{
        /**
         * Four reference-counted slots. Every write must go through setLayer so that enter and
         * exit calls stay balanced.
         */
        final BitmapSprite[] layers = new BitmapSprite[4];
        /**
         * Layers 2 and 3 are scheduled and drawn only while alpha is above zero.
         */
        float alpha;
        
        public final BitmapSprite getPrimaryLayer() { return layers[0]; }
        public final BitmapSprite getSecondaryLayer() { return layers[1]; }
        
        public final void setPrimaryLayer(BitmapSprite value) { setLayer(0, value); }
        public final void setSecondaryLayer(BitmapSprite value) { setLayer(1, value); }

        /**
         * Casts the slot to CanvasSprite. The outer class's callbacks store CanvasSprite records;
         * a plain BitmapSprite stored through setLayer would make this cast throw
         * ClassCastException.
         */
        public final CanvasSprite getImageRecord(int index)
        {
            return (CanvasSprite)layers[index];
        }

        /**
         * Moves a reference: the old sprite gets exit() and the new one gets enter() before it is
         * stored. Assigning the same sprite again does nothing, so its count is never dropped and
         * re-raised. Passing null clears the slot and only releases the old value.
         */
        public void setLayer(int index, BitmapSprite value)
        {
            BitmapSprite left = layers[index];
            if(left != value)
            {
                if(left != null)
                {
                    left.exit();
                    if(!left.hasRefs())
                    {
                    }
                }
                if(value != null)
                    value.enter();
                layers[index] = value;
            }
        }

        /**
         * Copies through setLayer, so this snapshot takes its own reference to each of the other
         * state's four sprites and releases whatever it held before.
         */
        @Override
        public void copyFrom(Object _state)
        {
            RenderState state = (RenderState)_state;
            super.copyFrom(state);
            for(int index = 0; index < 4; index++)
            {
                setLayer(index, state.layers[index]);
            }
            alpha = state.alpha;
        }

        @Override
        public int slotCount()
        {
            return super.slotCount();
        }

        /**
         * Clears all four slots through setLayer, releasing each held sprite, before the
         * superclass releases its own data.
         */
        @Override
        public void release()
        {
            for(int index = 0; index < 4; index++)
            {
                setLayer(index, null);
            }
            super.release();
        }
	}

    /**
     * Reflective handles used as task callbacks and with ReflectBase.invokeMethod. renderViewImage
     * takes no arguments; didRenderViewImage takes the finished CanvasSprite.
     */
    private static final Method renderViewImageMethod = ReflectBase.findMethod(
            FilterImageRenderer.class, "renderViewImage", new Class[0]);
    protected static final Method didRenderViewImageMethod = ReflectBase.findMethod(
            FilterImageRenderer.class, "didRenderViewImage", new Class[] {
                CanvasSprite.class
                });

	boolean wasPendingRender;
	/**
	 * Set by requestRender and refreshFromSource and cleared when renderViewImage starts. If it is
	 * set again while that render runs, didRenderViewImage starts another render.
	 */
	boolean needsRender;

    /**
     * Compared against the mix code in obtainStageTile and renderLayers to decide whether alpha
     * tiles are blended in, and copied into every BlendLayerTask.
     */
    int blendMode = 1852797549; // 'norm'
    /**
     * Copied into each BlendLayerTask as its opacity.
     */
    float opacity = 1.0F;
    /**
     * When set, bindSource applies it to the zoom controller; when it is null or rejected, the
     * view zooms to fit.
     */
    AffineMatrix overlayTransform;
    
    /**
     * Applied with RectF.inset to the scaled layer bounds in bindSource. A positive value shrinks
     * the rendered layer area on each side; a negative value grows it.
     */
    protected float inset = 0.0F;
    public PicDocument document;
    /**
     * Zero renders the whole document. Any other value is looked up with getLayer and located in
     * the main layer list, and that layer's bounds become the source tiles in bindSource.
     */
    int sourceLayerIndex;
    
    /**
     * Snapshot taken from the host filter by updateFilterCache. requestRender and renderViewImage
     * merge the live filter into it and onDraw reads it, each inside a synchronized block on this
     * object.
     */
    protected FilterBase filter;

    /**
     * Source tiles read by renderLayers: 0 and 1 are the image and its alpha, 2 is the aux tile,
     * and 3 and 4 are the document's original image and alpha under a layer override. 5 and 6 are
     * the tiles that path A of renderLayers scales into its outputs. bindSource also fills 7 and 8
     * when an aux tile is set.
     */
    final LayoutItem[] stageTiles = new LayoutItem[9];
    /**
     * Per-render cache for view-sized renders, indexed like stageTiles. It adds 10 and 11 for the
     * filtered result and its alpha, 12 for the multi-select mask and 13 for the translated
     * sprite.
     */
    final LayoutItem[] renderTiles = new LayoutItem[14];
    /**
     * The same layout for full-size renders. Slot 14 holds the full-size record that
     * renderFullImageIfNeeded is filling, which the dismiss-on-touch path of renderLayers reads as
     * its input.
     */
    final LayoutItem[] overlayTiles = new LayoutItem[15];
    
    /**
     * Set when bindSource rendered a single layer into stageTiles 0 and 1; it moves the document's
     * own source into slots 3 and 4.
     */
    boolean hasLayerOverride;

    /**
     * Must be set before bindSource, because bindSource calls updateFilterCache, which queries it.
     */
    private FilterToolBase renderStrategy;
    /**
     * Created lazily as a fresh instance of the strategy's class and handed to every
     * FilterRenderTask2, so those tasks do not share the live strategy object.
     */
    private FilterToolBase cachedStrategy;
    /**
     * Its owner object is the live filter returned by getFilter.
     */
    HistoryDocument host;

    public FilterImageRenderer(ProgressActivity activity)
    {
        super(activity, new RenderState());
    }
    
    /**
     * Returns the cached tile at array[index] after reset2 when its size matches; otherwise
     * creates a new TimImageProxy of the given size and mode and stores it in the slot. Either way
     * the tile gets the new scale and bounds and no owner. Unlike obtainStageTile it schedules no
     * drawing, so the caller must queue the task that fills it.
     */
    public LayoutItem obtainTile(LayoutItem[] array, int index, float scale, CGRect rect, float width, float height, int mode)
    {
        LayoutItem imageProxy = array[index];
        if(imageProxy == null || imageProxy.width != width || imageProxy.height != height)
        {
            if(imageProxy != null && !imageProxy.hasRefs())
            {
            }
            imageProxy = TimImageProxy.create(width, height, mode);
            array[index] = imageProxy;
        }else
        {
            imageProxy.reset2();
        }
        imageProxy.setScaleAndBounds(scale, rect);
        imageProxy.setOwner(null);
        return imageProxy;
    }

    /**
     * Returns a cached copy of stageTiles[stateIndex] scaled to the given bounds and queues a
     * BitmapDrawTask to draw it. stateIndex must be 0 to 8 or 13, since other values index past
     * stageTiles; 13 yields an empty CanvasSprite with flags 1 and no task. A tile that is ready
     * at the same scale and bounds is returned untouched; a tile still pending is rescheduled.
     */
    public LayoutItem obtainStageTile(LayoutItem[] layoutItems, int stateIndex, int blendIndex, float scale, CGRect bounds, float width, float height, Method callback)
    {
        LayoutItem cached = layoutItems[stateIndex];
        // A size change replaces the tile, after the old tile is reset.
        if(cached == null || cached.width != width || cached.height != height)
        {
            if(cached != null)
                cached.reset();

            if(stateIndex == 13)
            {
                cached = new CanvasSprite().setSize(width, height);
                cached.flags = 1;
            }else
            {
                cached = TimImageProxy.create(width, height, stageTiles[stateIndex].getFlagsLow());
            }
            layoutItems[stateIndex] = cached;
        }else if(cached.isReady())
        {
            if(cached.sameScaleAndBounds(scale, bounds))
                return cached;
            if(cached.hasRefs())
            {
            }
            // A tile that is ready but at another scale or bounds is cleared and redrawn in place.
            cached.reset2();
        }

        cached.setScaleAndBounds(scale, bounds);
        if(stateIndex != 13)
        {
            // The scaled draw depends on the source tile's model. When blendIndex is nonzero and
            // the mode is mix or the slot is 3, layoutItems[blendIndex] is added as slot 1, so
            // that tile must be obtained earlier in the same pass.
            LayoutItem tile = stageTiles[stateIndex];
            cached.setDependable(tile.getModel());
            BitmapDrawTask task = BitmapDrawTask.createScaled(cached, tile);
            // 1835628576 is the blend mode code 'mix '
            if(blendIndex != 0 && (blendMode == 1835628576 || stateIndex == 3))
                task.addSlot(layoutItems[blendIndex], 1);
            // renderLayers always passes a null callback, so its staged tiles report to no one.
            if(callback != null)
                task.addTarget(this, callback);
            TaskManager.getInstance().addTask(task);
            task.go();
        }
        return cached;
    }

    /**
     * Marks a render as needed. If a cached filter exists and the primary layer is ready but was
     * rendered without a filter owner, the live filter is merged into the cache and onDraw draws
     * it over the existing image, so no render starts. A false merge result runs advance and
     * endUpdate so the frame is redrawn. In every other case renderViewImage runs.
     */
    public void requestRender()
    {
        needsRender = true;
        FilterBase currentFilter = filter;
        if (currentFilter != null) {
	        BitmapSprite drawablePrimary = current().getPrimaryLayer();
	        if( (drawablePrimary != null && drawablePrimary.isReady()) &&
	        		!(drawablePrimary.getOwner() instanceof FilterBase) ) {
	        	FilterBase curFilter = getFilter();
	        	boolean merged;
	        	// Synchronized on the cached filter because onDraw reads it under the same lock.
	        	synchronized (currentFilter) {
                    merged = currentFilter.merge(curFilter, true);
				}
	        	if (!merged) {
	        		this.advance();
	        		this.endUpdate();
				}
	        	return;
	        }
        }
        renderViewImage();
    }

	public void setSourceLayerIndex(int layer)
	{
        sourceLayerIndex = layer;
	}

	public void setRenderStrategy(FilterToolBase filterToolBase) {
		this.renderStrategy = filterToolBase;
	}

    /**
     * Starts the renders that fill layers 2 and 3, each guarded by its own displayMode bit.
     * Nothing is scheduled while alpha is zero or below or the main layer list is empty. A match
     * found in the first part returns before the second part runs.
     */
    public void scheduleRenderTasks(RenderState state)
    {
        if(state.alpha <= 0.0F)
            return;
        
        PicDocument document = this.document;
        // numLayers is the size of the IntList stored under the main layer id; a record matches
        // only if it was rendered with exactly this many layers.
        int numLayers = ((IntList)document.getLayers().get(document.getMainLayerId())).getSize();
        if(numLayers <= 0)
            return;
        
        float scale = state.scale;
        CGRect visibleRect = state.visibleRect;
        float viewWidth = state.viewWidth;
        float viewHeight = state.viewHeight;

        // Bit 0x1000 is set while the layer 2 render is in flight and is cleared by
        // didRenderImageProxyOverlay.
        if((displayMode & 0x1000) == 0)
        {
        	CanvasSprite localRef = state.getImageRecord(2);
            // Layer 2 already shows this scale and visible rect, so nothing more is done.
            if(localRef != null && localRef.isReady() && localRef.sameScaleAndBounds(scale, visibleRect))
                return;

            Method callback = findMethod("didRenderImageProxyOverlay", CanvasSprite.class);
            // Looks for a ready registry record at the same scale and visible rect. The key from
            // matchScore must have 0 in its high 16 bits and numLayers in its low 16 bits. With 3
            // layers, 0x00000003 matches and 0x00010003 fails on its high half.
            for(CanvasSprite imageRecord: CanvasSprite.registry)
            {
                if(imageRecord != null && imageRecord.isReady() && imageRecord.sameScaleAndBounds(scale, visibleRect))
                {
                    int key = com.ixrerel.PicSay.RenderState.matchScore(imageRecord, document);

                    if((key >> 16) == 0 && (key & 0xffff) == numLayers)
                    {
                        // A found record is published through the same callback a render would
                        // use, unless layer 2 already holds it.
                        if(localRef != imageRecord)
                            ReflectBase.invokeMethod(this, callback, false, new Object[] {
                                imageRecord
                            });
                        return;
                    }
                }
            }
            displayMode |= 0x1000;
            
            CanvasSprite imageRecord = null;
            // Takes the first registry record with no references; later free records are skipped
            // by the imageRecord != null test.
            for(CanvasSprite record: CanvasSprite.registry)
            {
                if (record == null || record.hasRefs() || imageRecord != null)
                    continue;
                imageRecord = record;
            }
            if(imageRecord == null)
            {
                imageRecord = new CanvasSprite();
                CanvasSprite.registry.add(imageRecord);
            }else
            {
                imageRecord.reset2();
            }
            // matchScore works on a RenderState owner, so a record owned by anything else gets a
            // new RenderState.
            if (!(imageRecord.getOwner() instanceof com.ixrerel.PicSay.RenderState))
                imageRecord.setOwner(new com.ixrerel.PicSay.RenderState());
            // The record is sized to the view and stamped with the current scale and visible rect,
            // so the callback and later searches can match it. RenderLayersTask then renders all
            // numLayers layers from index 0.
            imageRecord.updateSize(viewWidth, viewHeight);
            imageRecord.setScaleAndBounds(scale, visibleRect);
            RenderLayersTask.create(document, imageRecord, 0, numLayers, true, 0, this, callback);
        }
        // Layer 3 is rendered only when it is missing, no such render is pending (bit 0x2000), and
        // LayoutItem.fitsBounds reports false for the visible rect at this scale against the
        // content size.
        if(state.getImageRecord(3) == null && (displayMode & 0x2000) == 0)
        {
            CGSize sr = zoomController.getContentSize();
            if(!LayoutItem.fitsBounds(visibleRect, scale, sr.width, sr.height))
            {
                Method callback = findMethod("didRenderImageProxy", CanvasSprite.class);
                for(CanvasSprite imageRecord: CanvasSprite.dirtyList)
                {
                    // Records here are matched with fitsBoundsAt against the content size instead
                    // of scale and visible rect, using the same matchScore test.
                    if(imageRecord != null && imageRecord.isReady() && imageRecord.fitsBoundsAt(sr.width, sr.height))
                    {
                        int key = com.ixrerel.PicSay.RenderState.matchScore(imageRecord, document);
                        if((key >> 16) == 0 && (key & 0xffff) == numLayers)
                        {
                            ReflectBase.invokeMethod(this, callback, false, new Object[] {
                                imageRecord
                            });
                            return;
                        }
                    }
                }
                
                displayMode |= 0x2000;

                CanvasSprite record = null;
                for(CanvasSprite imageRecord2: CanvasSprite.dirtyList)
                {
                    if (imageRecord2 == null || imageRecord2.hasRefs() || record != null)
                        continue;
                    record = imageRecord2;
                }
                
                if(record == null)
                {
                    record = new CanvasSprite();
                    CanvasSprite.dirtyList.add(record);
                }else
                {
                	record.reset2();
                }
                if (!(record.getOwner() instanceof com.ixrerel.PicSay.RenderState))
                    record.setOwner(new com.ixrerel.PicSay.RenderState());
                // The new record is fitted from the content size to the shared CanvasSprite.lock
                // size, the same target size that renderFullImageIfNeeded uses.
                float targetWidth = CanvasSprite.lock.width;
                float targetHeight = CanvasSprite.lock.height;

                record.fitToBounds(sr.width, sr.height, targetWidth, targetHeight);
                RenderLayersTask.create(document, record, 0, numLayers, true, 0, this, callback);
                return;
            }
        }
    }

    /**
     * Binds the host and document, sets the content size from the viewport, fills stageTiles and
     * sets flags 0x400000 and 0x800000. Renders stay disabled until 0x400000 is set here. 0x800000
     * stays set until didRenderViewImage copies the content size into the page size.
     */
    public void bindSource(HistoryDocument host, PicDocument document)
    {
        this.host = host;
        this.document = document;
        LayoutItem viewport = document.getViewport();
        zoomController.setContentSize(viewport.width, viewport.height);

        // With a source layer, only that layer is rendered into its own sprite, which is copied
        // into new stageTiles 0 and 1 at the layer's position.
        if(this.sourceLayerIndex != 0)
        {
            Drawable2 drawable = (Drawable2)document.getLayer(this.sourceLayerIndex);
            RectF tempRectF = Graphics.tempRectF;
            RectF r = drawable.getBounds();
            float scale = document.getScale();
            
            // Layer bounds are multiplied by the document scale, inset, then rounded outward to
            // whole pixels. With left 10.2, right 50.7, scale 2 and inset 0, the edges become 20.4
            // and 101.4, round out to 20 and 102, and give a width of 82.
            tempRectF.left = r.left * scale;
            tempRectF.top = r.top * scale;
            tempRectF.right = r.right * scale;
            tempRectF.bottom = r.bottom * scale;
            tempRectF.inset(inset, inset);

            Rect tempRect = Graphics.tempRect;
            tempRectF.roundOut(tempRect);

            float width = tempRect.width();
            float height = tempRect.height();
            BitmapSprite sprite = (BitmapSprite)(new BitmapSprite()).setSize(width, height);
            sprite.bounds.x = tempRect.left;
            sprite.bounds.y = tempRect.top;
            sprite.setOwner(null);
            // Renders one layer, taken at that layer's position in the main layer list, into the
            // sprite, with no callback.
            RenderLayersTask.create(document, sprite, ((IntList)document.getLayer(document.getMainLayerId())).indexOf(this.sourceLayerIndex), 1, true, 0, null, null);
            
            LayoutItem tileA = TimImageProxy.createWithMode3(width, height);
            tileA.bounds.x = tempRect.left;
            tileA.bounds.y = tempRect.top;
            stageTiles[0] = tileA;
            
            LayoutItem tileB = TimImageProxy.createWithMode1(width, height);
            tileB.bounds.x = tempRect.left;
            tileB.bounds.y = tempRect.top;
            stageTiles[1] = tileB;
            
            BitmapDrawTask.createCopy(tileA, tileB, sprite);
            this.hasLayerOverride = true;
        }
        // With an override, the document's full source goes to slots 3 and 4 as the original.
        // Without one, it becomes the working source in 0 and 1 and is mirrored into 7 and 8 when
        // setAuxTile ran before this call.
        if(this.hasLayerOverride)
        {
            stageTiles[3] = document.sourceImageProxy();
            stageTiles[4] = document.sourceAlphaProxy();

            if(stageTiles[0] == null)
            {
            }
        }else
        {
            stageTiles[0] = document.sourceImageProxy();
            stageTiles[1] = document.sourceAlphaProxy();
            if(stageTiles[2] != null)
            {
                stageTiles[7] = document.sourceImageProxy();
                stageTiles[8] = document.sourceAlphaProxy();
            }
        }
        
        this.flags |= 0x400000;
        this.flags |= 0x800000;

        // The filter cache and transform are set before the zoom. The renderer registers as zoom
        // listener only after the initial transform or fit has been applied.
        this.updateFilterCache();
        updateTransform();

        if (overlayTransform == null || !zoomController.applyMatrixIfValid(overlayTransform))
            zoomController.zoomToFit(false);
        this.zoomController.setZoomListener(this);
    }

    /**
     * Builds the task graph that renders one sprite. Stage tiles are scaled to the sprite's scale
     * and bounds, optionally filtered, masked by the aux tile and blended over the original; the
     * last task reports the sprite to callbackMethod. items is renderTiles or overlayTiles and
     * keeps intermediate tiles between passes. The path taken depends on whether the strategy
     * draws the filter, whether the owner filter has an effect, and which stage tiles exist.
     */
    protected void renderLayers(CanvasSprite sprite, LayoutItem[] items, Method callbackMethod)
    {
        float scale = sprite.scale;
        CGRect bounds = sprite.bounds;
        FilterBase filterBase = getFilter();
        FilterToolBase filterToolBase = getRenderStrategy();
        boolean hasRenderer = filterToolBase.hasFilter();
        boolean isMultiSelect = filterToolBase.isMultiSelect();
        LayoutItem primaryTile = stageTiles[0];

        boolean hasAlpha = stageTiles[1] != null;
        // Both are used only on the SCImageFilter path: the first adds an alpha output tile in
        // slot 3, and the second feeds the staged alpha source in slot 1.
        boolean useMinimalOverlay = (hasAlpha || filterBase.supportsScale()) && filterBase.isInteractive();
        boolean useIntermediateSource = hasAlpha && filterBase.needsRefresh();

        // The sprite's owner is the filter snapshot set by the caller. A null owner leaves
        // hasFilter false, so the unfiltered paths run.
        Object objOwner = sprite.getOwner();
        FilterBase filter2 = null;
        boolean hasDraggable = false;
        boolean hasFilter = false;
        if(objOwner instanceof FilterBase)
        {
            filter2 = (FilterBase)objOwner;
            hasDraggable = filter2.isOverlay();
            hasFilter = filter2.hasEffect();
        }

        boolean resizable = filterToolBase.isResizable();
        // The target pixel size is rounded per axis: a bounds width of 333.3 at scale 0.5 gives
        // 166.65, which rounds to 167.
        float pixelWidth = (float)Math.round(bounds.width * scale);
        float pixelHeight = (float)Math.round(bounds.height * scale);
        // stageTiles[3] is filled by bindSource when a layer override is active.
        boolean hasOriginal = stageTiles[3] != null;

        // target stays null when the sprite does not overlap the source tile
        CGRect targetRect = bounds;
        float targetWidth = pixelWidth;
        float targetHeight = pixelHeight;
        // With an original, a sprite that does not overlap the layer tile (or the original when
        // there is no layer tile) gets no target. Every target-sized step is then skipped and only
        // the original is copied at the end.
        if(hasOriginal)
        {
            if(CGRect.isNull(CGRect.intersect(bounds, primaryTile != null ? primaryTile.bounds : stageTiles[3].bounds)))
            {
                targetRect = null;
                targetWidth = targetHeight = 0.0F;
            }
        }
        boolean hasSecondary = stageTiles[2] != null;

        LayoutItem maskTile = null;
        LayoutItem resultTile = null;
        LayoutItem alphaTile = null;

        if(targetRect != null)
        {
            boolean draw = true;
            // Path A applies when the strategy does not draw the filter and the owner has an
            // effect. For a resizable strategy, stageTiles[5] is scaled into slot outputIndex, and
            // the alpha in stageTiles[6], if present, is copied into outputIndex + 1.
            if(!hasRenderer && hasFilter)
            {
                if(resizable)
                {
                    int outputIndex;
                    if(filterToolBase.usesResultTile())
                    {
                        // With no aux tile and no original, stageTiles[5] is blended straight into
                        // the sprite and nothing else is drawn.
                        if(!hasSecondary && !hasOriginal)
                        {
                            LayoutItem alphaOverride = stageTiles[6];
                            LayoutItem alphaSourceTile = alphaOverride == null ? stageTiles[1] : alphaOverride;
                            BitmapDrawTask.createWithBlend(stageTiles[5], alphaSourceTile, sprite, -12303292, this, callbackMethod);
                            outputIndex = -1;
                            draw = false;
                        }else
                        {
                            // Slot 10 feeds the result; slot 12 feeds the multi-select mask.
                            outputIndex = isMultiSelect ? 12 : 10;
                        }
                    }else
                    {
                        // Slot 5 fills items[5] and items[6] for the SCImageFilter stage below,
                        // which reads them as mask slots 6 and 7.
                        outputIndex = 5;
                    }
                    if(outputIndex >= 0)
                    {
                        LayoutItem alphaOverride = stageTiles[6];
                        if(alphaOverride != null)
                        {
                            alphaTile = obtainTile(items, outputIndex + 1, scale, targetRect, targetWidth, targetHeight, stageTiles[6].getFlagsLow());
                            BitmapDrawTask.createSimple(alphaOverride, alphaTile, null, null);
                        }
                        maskTile = obtainTile(items, outputIndex, scale, targetRect, targetWidth, targetHeight, stageTiles[5].getFlagsLow());
                        if(maskTile.getOwner() == null)
                            maskTile.setDependable(stageTiles[5].getModel());
                        BitmapDrawTask scaleTask = BitmapDrawTask.createScaled(maskTile, stageTiles[5]);
                        // In mix mode the alpha tile is blended into the slot 10 result as slot 1.
                        if(alphaTile != null && blendMode == 1835628576 && outputIndex == 10)
                            scaleTask.addSlot(alphaTile, 1);
                        TaskManager.getInstance().addTask(scaleTask);
                        scaleTask.go();
                        // Hands the tiles on by role: slot 10 becomes the result, slot 12 keeps
                        // the mask and drops the alpha, and slot 5 leaves both to be read back
                        // from items.
                        if(outputIndex == 10)
                        {
                            resultTile = maskTile;
                            maskTile = null;
                        }else if(outputIndex == 12)
                        {
                            alphaTile = null;
                        }else
                        {
                            maskTile = null;
                            alphaTile = null;
                        }
                    }
                }
            } else if(!hasOriginal)
            {
                // Path B applies when there is no original and path A does not. The source tiles
                // are blended into the sprite first, and any filter task is started through
                // ObjectTask.goMethod when that blend completes, so the filter works on the copied
                // source.
                ReflectBase target;
                Method targetMethod;
                if(hasFilter)
                {
                    // The filter origin is the source tile size, mapped through transformPoint
                    // when the owner is a MatrixMapper.
                    float originX = stageTiles[0].width;
                    float originY = stageTiles[0].height;
                    
                    if (filter2 instanceof MatrixMapper) {
                        CGSize transform = ((MatrixMapper)filter2).transformPoint(Graphics.tempSize, originX, originY);
                    	originX = transform.width;
                    	originY = transform.height;
                    }

                    // Dismiss-on-touch filters render from overlayTiles[14], the current full-size
                    // record, straight into the sprite. No source blend is queued, and the
                    // callback is attached to this task instead.
                    if(filterToolBase.isDismissOnTouch())
                    {
                        FilterRenderTask2 task2 = (FilterRenderTask2)(new FilterRenderTask2()).attach(sprite);
                        task2.addSlot(overlayTiles[14], 0);
                        task2.originX = originX;
                        task2.originY = originY;
                        task2.filter = filter2;
                        task2.backgroundColor = -12303292;
                        
                        // The strategy's class is instantiated once and reused for every later
                        // FilterRenderTask2.
                        if (cachedStrategy == null) {
                            try {
                                cachedStrategy = (FilterToolBase) filterToolBase.getClass().newInstance();
                            } catch (Exception exception) {
                            }
                        }
                        
                        task2.tool = cachedStrategy;
                        task2.addTarget(this, callbackMethod);
                        TaskManager.getInstance().addTask(task2);
                        task2.go();
                        target = null;
                        draw = false;
                        targetMethod = callbackMethod;
                    } else if(hasDraggable)
                    {
                        // These tasks are queued but not started; they stay idle until the source
                        // blend below calls their go method, and they report to callbackMethod.
                        TranslateDrawTask tdTask = (TranslateDrawTask)(new TranslateDrawTask()).attach(sprite);
                        tdTask.originX = originX;
                        tdTask.originY = originY;
                        tdTask.filter = filter2;
                        tdTask.addTarget(this, callbackMethod);
                        TaskManager.getInstance().addTask(tdTask);
                        sprite.releaseRef();
                        targetMethod = ObjectTask.goMethod;
                        target = tdTask;
                    } else
                    {
                        FilterRenderTask filterRenderTask = (FilterRenderTask)(new FilterRenderTask()).attach(sprite);
                        filterRenderTask.originX = originX;
                        filterRenderTask.originY = originY;
                        filterRenderTask.filter = filter2;
                        filterRenderTask.tool = filterToolBase;
                        filterRenderTask.addTarget(this, callbackMethod);
                        TaskManager.getInstance().addTask(filterRenderTask);
                        sprite.releaseRef();
                        targetMethod = ObjectTask.goMethod;
                        target = filterRenderTask;
                    }
                } else
                {
                    // Without a filter, the blend itself reports to the callback.
                    target = this;
                    targetMethod = callbackMethod;
                }
                
                if(target != null)
                {
                    BitmapDrawTask.createWithBlend(stageTiles[0], stageTiles[1], sprite, -12303292, target, targetMethod);
                    draw = false;
                }
            }

            // Reached after path A unless it blended directly, and when an original exists but
            // path A's condition fails; path B never reaches this block.
            if(draw)
            {
                LayoutItem alphaSource = null;
                int blendIndex = 0;
                if(hasAlpha)
                {
                    // In mix mode the staged alpha becomes the alpha tile. If path A already
                    // supplied one, the staged alpha is instead blended into the staged source
                    // through blendIndex 1, which works because items[1] was just obtained.
                    alphaSource = obtainStageTile(items, 1, 0, scale, targetRect, targetWidth, targetHeight, null);
                    if(blendMode == 1835628576)
                    {
                        if(alphaTile == null)
                            alphaTile = alphaSource;
                        else
                            blendIndex = 1;
                    }
                }

                LayoutItem sourceTile;
                if(resultTile == null)
                {
                    // Without a result from path A, a single-select filter runs SCImageFilter into
                    // slot 10. Its inputs are the staged source in slot 0, optional alpha inputs,
                    // the mask tiles from items[5] and items[6], and a translated sprite when the
                    // strategy needs one.
                    if(hasFilter && !isMultiSelect)
                    {
                        resultTile = obtainTile(items, 10, scale, targetRect, targetWidth, targetHeight, stageTiles[0].getFlagsLow());
                        SCImageFilter imageFilter = (SCImageFilter)(new SCImageFilter()).attach(resultTile);
                        if(useMinimalOverlay)
                        {
                            alphaTile = obtainTile(items, 11, scale, targetRect, targetWidth, targetHeight, 1);
                            imageFilter.ensureSlot(alphaTile, 3, true);
                        }
                        if(useIntermediateSource)
                            imageFilter.addSlot(alphaSource, 1);
                        sourceTile = obtainStageTile(items, 0, 0, scale, targetRect, targetWidth, targetHeight, null);
                        imageFilter.addSlot(sourceTile, 0);
                        LayoutItem stageMask = items[5];
                        if(stageMask != null)
                        {
                            imageFilter.addSlot(stageMask, 6);
                            LayoutItem stageMaskAlpha = items[6];
                            if(stageMaskAlpha != null)
                                imageFilter.addSlot(stageMaskAlpha, 7);
                        }
                        if(getRenderStrategy().needsTranslateLayer())
                        {
                            // The translated sprite uses slot 13, so obtainStageTile queues
                            // nothing for it, and the TranslateDrawTask here is attached to it
                            // with the source tile's size as origin.
                            LayoutItem translated = obtainStageTile(items, 13, 0, scale, targetRect, targetWidth, targetHeight, null);
                            translated.reset2();
                            if(!translated.isReady())
                            {
                                TranslateDrawTask tdTask = (TranslateDrawTask)(new TranslateDrawTask()).attach(translated);
                                tdTask.originX = stageTiles[0].width;
                                tdTask.originY = stageTiles[0].height;
                                tdTask.filter = filter2;
                                TaskManager.getInstance().addTask(tdTask);
                                tdTask.go();
                            }
                            imageFilter.addSlot(translated, 9);
                        }
                        imageFilter.filter = filter2;
                        TaskManager.getInstance().addTask(imageFilter);
                        imageFilter.go();
                    } else
                    {
                        // Unfiltered, the staged source is both result and source, or both are
                        // null when there is no layer tile.
                        if(primaryTile != null)
                            resultTile = obtainStageTile(items, 0, blendIndex, scale, targetRect, targetWidth, targetHeight, null);
                        else
                            resultTile = null;
                        sourceTile = resultTile;
                    }
                } else
                {
                    // Path A supplied the result, so the source is staged separately.
                    sourceTile = primaryTile != null ? obtainStageTile(items, 0, blendIndex, scale, targetRect, targetWidth, targetHeight, null) : null;
                }

                // The aux tile, staged at slot 2, is the mask; a multi-select filter first runs
                // SCImageFilter on it into slot 12.
                if(hasSecondary && maskTile == null)
                {
                    LayoutItem secondaryTile = obtainStageTile(items, 2, 0, scale, targetRect, targetWidth, targetHeight, null);
                    if(hasFilter && isMultiSelect)
                    {
                        maskTile = obtainTile(items, 12, scale, targetRect, targetWidth, targetHeight, 1);
                        SCImageFilter imageFilter = (SCImageFilter)(new SCImageFilter()).attach(maskTile);
                        imageFilter.addSlot(secondaryTile, 0);
                        LayoutItem stageMask = items[5];
                        if(stageMask != null)
                            imageFilter.addSlot(stageMask, 6);
                        imageFilter.filter = filter2;
                        TaskManager.getInstance().addTask(imageFilter);
                        imageFilter.go();
                    } else
                    {
                        maskTile = secondaryTile;
                    }
                }

                if(!hasOriginal)
                {
                    // With an aux tile and a filtered result distinct from the source,
                    // BlendLayerTask mixes source, result and their alphas through the mask into
                    // the sprite. Otherwise the result is copied with the alpha tile, or with the
                    // staged alpha when there is no alpha tile.
                    if(hasSecondary && resultTile != sourceTile)
                    {
                        BlendLayerTask blendTask = (BlendLayerTask)(new BlendLayerTask()).attach(sprite);
                        blendTask.blendMode = blendMode;
                        blendTask.opacity = opacity;
                        blendTask.backgroundColor = -12303292;
                        if(alphaSource != null)
                            blendTask.addSlot(alphaSource, 1);
                        blendTask.addSlot(sourceTile, 0);
                        if(alphaTile != null)
                            blendTask.addSlot(alphaTile, 11);
                        blendTask.addSlot(resultTile, 10);
                        blendTask.addSlot(maskTile, 8);
                        TaskManager.getInstance().addTask(blendTask);
                        blendTask.addTarget(this, callbackMethod);
                        blendTask.go();
                    } else
                    {
                        BitmapDrawTask.createBlendedCopy(resultTile, alphaTile != null ? alphaTile : alphaSource, sprite, -12303292, this, callbackMethod);
                    }
                } else if(alphaTile == null)
                {
                    // With an original, the staged alpha becomes the alpha tile for the final
                    // blend below.
                    alphaTile = alphaSource;
                }
            }
        }
        
        // The original is staged at the full sprite bounds and pixel size. Its alpha from
        // stageTiles[4] is staged first, so obtainStageTile can blend it into the original through
        // blendIndex 4, unless mix mode takes it as the alpha tile instead.
        if(hasOriginal)
        {
            int blendIndex = 0;
            LayoutItem secondaryTile = null;
            if(stageTiles[4] != null)
            {
                blendIndex = 4;
                secondaryTile = obtainStageTile(items, 4, 0, scale, bounds, pixelWidth, pixelHeight, null);
                if(blendMode == 1835628576 && alphaTile == null)
                {
                    blendIndex = 0;
                    alphaTile = secondaryTile;
                }
            }
            
            LayoutItem originalTile = obtainStageTile(items, 3, blendIndex, scale, bounds, pixelWidth, pixelHeight, null);
            // With a target, BlendLayerTask puts the original in slot 0 and adds the mask plus the
            // result with its alpha. Without a target, only the original is copied into the
            // sprite.
            if(targetRect != null)
            {
                BlendLayerTask blendTask = (BlendLayerTask)(new BlendLayerTask()).attach(sprite);
                blendTask.maskMode = (int)0.0F;
                blendTask.maskFlags = (int)0.0F;
                blendTask.blendMode = blendMode;
                blendTask.opacity = opacity;
                blendTask.backgroundColor = -12303292;
                blendTask.addSlot(originalTile, 0);
                if(secondaryTile != null)
                    blendTask.addSlot(secondaryTile, 1);
                if(hasSecondary)
                    blendTask.addSlot(maskTile, 8);
                if(resultTile != null)
                {
                    blendTask.addSlot(resultTile, 10);
                    if(alphaTile != null)
                        blendTask.addSlot(alphaTile, 11);
                }
                TaskManager.getInstance().addTask(blendTask);
                blendTask.addTarget(this, callbackMethod);
                blendTask.go();
                
            } else
            {
                BitmapDrawTask.createBlendedCopy(originalTile, secondaryTile, sprite, -12303292, this, callbackMethod);
            }
        }
    }

    /**
     * Stored in slot 2 as the mask source. renderLayers stages it only when it is set, and
     * bindSource fills 7 and 8 only when it was set before that call.
     */
    public void setAuxTile(LayoutItem auxTile)
    {
        stageTiles[2] = auxTile;
    }

    /**
     * Re-renders after a source change while active, as long as bindSource has set 0x400000.
     */
    public void refreshFromSource(boolean flag)
    {
        if(isActive())
        {
        	boolean hasDirtyState1 = (flags & 0x400000) != 0;
        	boolean hasDirtyState2 = (flags & 0x800000) != 0;
        	boolean needsRefresh = (displayMode & 4) != 0;
            // Proceeds when 0x400000 is set and either 0x800000 is clear or bit 4, a view render
            // in flight, is clear.
            if(hasDirtyState1 && (!hasDirtyState2 || !needsRefresh))
            {
            	RenderState renderState = current();
                boolean hasResized = false;
                FilterBase filterBase = getFilter();
                // For MatrixMapper filters the page size is the source proxy size, mapped through
                // transformPoint when the filter has an effect. A change sets 0x800000 so that
                // didRenderViewImage copies the new content size into the next state.
                if(filterBase instanceof MatrixMapper)
                {
                    TimImageProxy proxy = getDocument().sourceImageProxy();
                    float x = proxy.width;
                    float y = proxy.height;

                    if(filterBase.hasEffect())
                    {
                        CGSize size = ((MatrixMapper)filterBase).transformPoint(Graphics.tempSize, x, y);
                        x = size.width;
                        y = size.height;
                    }

                    if(renderState.pageWidth != x || renderState.pageHeight != y)
                    {
                    	this.flags |= 0x800000;
                    	this.advance();
                    	PanZoomListener panZoomListener = zoomController;
                    	CGSize contentSize = panZoomListener.getContentSize();
                        if(contentSize.width != x || contentSize.height != y)
                        {
                            // The zoom listener is detached while the content size and fit change,
                            // then restored.
                            panZoomListener.setZoomListener(null);
                            panZoomListener.setContentSize(x, y);
                            panZoomListener.zoomToFit(false);
                            panZoomListener.setZoomListener(this);
                        }
                        hasResized = true;
                    }
                }
                
                // When busy is positive, a resize ends one update at once and another after
                // rendering. Without a resize, endUpdate still runs once after rendering.
                if(busy > 0)
                {
                    if(hasResized)
                    {
                        endUpdate();
                    } else {
                    	hasResized = true;
                    }
                }
                
                needsRender = true;
                renderCurrent();

                if(hasResized)
                    endUpdate();
            }
        }
    }

    /**
     * Refreshes from the source, then starts a view render unless one is already in flight.
     */
    public void refresh()
    {
        refreshFromSource(false);
        if(!isRendering())
            renderViewImage();
    }

    /**
     * wasPendingRender records whether the previous state was clean. A clean state whose primary
     * layer misses the view triggers an idle render. A state that turns dirty right after a clean
     * one starts a full render unless flags has 0x80000.
     */
    @Override
    public void onPrepareDraw(AboutPanel.DrawContext drawContext)
    {
        RenderState state = (RenderState) drawContext.panel;
        boolean stateDirty = state.dirty;
        boolean prePrevStateDirty = wasPendingRender;
        wasPendingRender = !stateDirty;
        
        BitmapSprite primaryLayer = state.getPrimaryLayer();
        boolean renderOnIdle = true;
        // A clean state without a primary layer keeps renderOnIdle true, so it also requests an
        // idle render.
        if(!stateDirty && primaryLayer != null)
            renderOnIdle = !primaryLayer.sameScaleAndBounds(state.scale, state.visibleRect);
        
        if(!stateDirty)
        {
            if(renderOnIdle)
            {
                renderIfIdle();
            }
        } else if(prePrevStateDirty && (flags & 0x80000) == 0)
        {
            ReflectBase.invokeMethod(this, renderFullImageMethod, false, new Object[0]);
        }
        
    	// Bounds are computed only for a clean state.
    	if(!stateDirty)
            computeBounds(drawContext);
    }

    FilterToolBase getRenderStrategy() {
		return renderStrategy;
	}

    @Override
	public void onDraw(AboutPanel.DrawContext context)
    {
        Canvas canvas = context.canvas;
        RenderState state = (RenderState) context.panel;

        Rect tempRect = context.tempRect;
        RectF tempRectF = context.tempRectF;
        Paint paint = context.paint;
        BitmapSprite primaryLayer = state.getPrimaryLayer();
        boolean hasPrimaryLayer = primaryLayer != null && primaryLayer.isReady();

        BitmapSprite secondaryLayer = state.getSecondaryLayer();
        boolean hasSecondaryLayer = secondaryLayer != null && secondaryLayer.isReady();
        // The state's first stored copy is an AffineMatrix, converted to a canvas matrix scaled by
        // Scale.scale; every layer below is drawn in that page space.
        AffineMatrix transform = (AffineMatrix)state.copyAt(0);
        Matrix matrix = context.matrix;
        matrix.setValues(transform.toMatrix3x3(context.matrixValues, Scale.scale));
        // drawWithOverlay decides whether the composite background and the layer 3 image are
        // drawn.
        boolean renderComposite = drawWithOverlay(context, hasPrimaryLayer, primaryLayer, false);
        
        if(hasPrimaryLayer)
        {
            // The primary layer's flag bit selects the context's transfer mode for the drawing
            // that follows.
            paint.setXfermode(!primaryLayer.hasFlagBit() ? null : context.xfermode);
            canvas.save();
            
            canvas.concat(matrix);

            if(renderComposite)
            {
                // The full-size image, if ready, is drawn under the view image; otherwise the page
                // rectangle is filled with paint color -1.
                if(hasSecondaryLayer)
                {
                    tempRect.set(0, 0, Math.round(secondaryLayer.getScaledWidth()), Math.round(secondaryLayer.getScaledHeight()));
                    canvas.drawBitmap(secondaryLayer.getBitmap(), tempRect, secondaryLayer.bounds.toRectF(tempRectF), paint);
                } else
                {
                    paint.setColor(-1);
                    canvas.drawRect(0.0F, 0.0F, state.pageWidth, state.pageHeight, paint); 
                }
            }
            
            if(hasPrimaryLayer)
            {
            	// Each bitmap's source rect is its rounded scaled size and its destination is its
            	// bounds, so a lower-resolution bitmap is stretched over its page area.
            	tempRect.set(0, 0, Math.round(primaryLayer.getScaledWidth()), Math.round(primaryLayer.getScaledHeight()));
            	canvas.drawBitmap(primaryLayer.getBitmap(), tempRect, primaryLayer.bounds.toRectF(tempRectF), paint);
            	// A primary image rendered without a filter owner gets the cached filter drawn
            	// live by the strategy, clipped to the page. The lock is shared with the merges in
            	// requestRender and renderViewImage.
            	if(filter != null && !(primaryLayer.getOwner() instanceof FilterBase))
            	{
            		canvas.clipRect(0.0F, 0.0F, state.pageWidth, state.pageHeight);
            		synchronized(filter) {
	            		if(filter.hasEffect())
	            		{
	            			getRenderStrategy().drawItem(
	            					canvas, -12303292, state, filter);
	            		}
            		}
            	}
            }            	
            
            // Overlay layers are drawn only when alpha is positive, with the transfer mode cleared
            // and full paint alpha.
            if(state.alpha > 0.0F)
            {
                paint.setXfermode(null);
                paint.setAlpha(0xff);
                BitmapSprite layerC = state.layers[2];
                boolean hasSelectionMask = layerC != null && layerC.isReady();
        
                if(renderComposite)
                {
                    BitmapSprite layerA = state.layers[3];
                    boolean hasOriginalLayer = layerA != null && layerA.isReady();
                    if(hasOriginalLayer)
                    {
                        // Layer 3 is clipped to exclude layer 2's bounds, so the two never paint
                        // the same area; layer 2 is drawn after it.
                        if(hasSelectionMask)
                        {
                            canvas.save(2);
                            canvas.clipRect(layerC.bounds.toRectF(tempRectF), Region.Op.DIFFERENCE);
                        }

                        tempRect.set(0, 0, Math.round(layerA.getScaledWidth()), Math.round(layerA.getScaledHeight()));
                        canvas.drawBitmap(layerA.getBitmap(), tempRect, layerA.bounds.toRectF(tempRectF), paint);
                        if(hasSelectionMask)
                            canvas.restore();
                    }
                }
                
                if(hasSelectionMask)
                {
                    tempRect.set(0, 0, Math.round(layerC.getScaledWidth()), Math.round(layerC.getScaledHeight()));
                    canvas.drawBitmap(layerC.getBitmap(), tempRect, layerC.bounds.toRectF(tempRectF), paint);
                }
            }
            canvas.restore();
        }
        
        paint.setXfermode(null);
        drawElements(context);
        paint.setAlpha(255);
    }

    /**
     * Reads the live filter from the host's owner object. Renders call methods on the result
     * directly, so bindSource must have set host and its owner must be a FilterBase.
     */
    FilterBase getFilter()
    {
        return (FilterBase)host.getOwnerObject();
    }
    
    /**
     * Clears the full-render pending bit even for a stale result. An active, ready record becomes
     * the secondary layer, and a pending action runs if requestFullRender set bit 0x10.
     */
    @Override
    public void didRenderFullImage(CanvasSprite record)
    {
        displayMode &= ~8;
        if(isActive() && record != null && record.isReady())
        {
        	advance().setSecondaryLayer(record);
            endUpdate();
            if((displayMode & 0x10) != 0)
                runPendingAction();
        }
    }

    /**
     * Clears bit 0x2000 in every case so scheduleRenderTasks can try again; a ready record becomes
     * layer 3 only while the renderer is active.
     */
    public void didRenderImageProxy(CanvasSprite record)
    {
        displayMode &= ~0x2000;
        if(isActive() && record != null && record.isReady())
        {
        	advance().setLayer(3, record);
            endUpdate();
        }
    }

    /**
     * Works like didRenderImageProxy, using bit 0x1000 and layer 2.
     */
    public void didRenderImageProxyOverlay(CanvasSprite record)
    {
        displayMode &= ~0x1000;
        
        if (isActive() && record != null && record.isReady())
        {
            advance().setLayer(2, record);
            endUpdate();
        }
    }

    /**
     * Clears the in-flight bit, then publishes the result only if it still matches the current
     * scale and visible rect.
     */
    public void didRenderViewImage(CanvasSprite resultImage)
    {
        boolean handled = true;
        displayMode &= ~4;
        
        if(isActive())
        {
            boolean hasPreview = isFullImageRendered();
            RenderState state = current();
            boolean isInvalid = !resultImage.sameScaleAndBounds(state.scale, state.visibleRect);
            boolean hasResized = (flags & 0x800000) != 0;
            handled = !isInvalid;

            if(handled)
            {
            	RenderState writable = this.advance();
                // A pending page-size change (0x800000) is applied with the result: the content
                // size becomes the page size, and the zoom matrix is copied only when no full
                // image has been rendered yet.
                if(hasResized)
                {
                    flags &= ~0x800000;
                    CGSize contentSize = zoomController.getContentSize();
                    writable.pageWidth = contentSize.width;
                    writable.pageHeight = contentSize.height;
                    if(!hasPreview)
                        writable.setMatrix(zoomController.getMatrix());
                }
                writable.setPrimaryLayer(resultImage);
                endUpdate();
                runPendingAction();
            }
            // A stale result, or a request made while this render ran, starts another view render
            // unless a full image is already rendered.
            if((!handled || needsRender) && !hasPreview)
                ReflectBase.invokeMethod(this, renderViewImageMethod, false, new Object[0]);
        }
    }

    PicDocument getDocument()
    {
        return document;
    }
    
    /**
     * Bit 0x10 makes isReadyToDraw require a full-size image and makes didRenderFullImage run the
     * pending action. Bit 0x20 forces record reuse in both render paths until getSourceLayer
     * clears it.
     */
    public void requestFullRender()
    {
        displayMode |= 0x10;
        displayMode |= 0x20;
    }

    protected void renderCurrent()
    {
        renderViewImage();
    }

    /**
     * A readiness query that can also start work. It requests a view render and returns false
     * while one runs. With 0x10 set, it starts a full render when the primary layer does not fit
     * the content size and returns false while that render is pending. Success clears 0x10.
     */
    public boolean isReadyToDraw()
    {
        if(!isActive())
            return false;

        if((flags & 0x400000) == 0 || (flags & 0x800000) != 0)
            return false;

        LayoutItem layer = current().getPrimaryLayer();
        if(layer == null)
            return false;
        renderViewImage();
        if((displayMode & 4) != 0)
            return false;

        if((displayMode & 0x10) != 0)
        {
            CGSize contentSize = zoomController.getContentSize();
            if(!layer.fitsBoundsAt(contentSize.width, contentSize.height))
            {
                renderFullImageIfNeeded();
                if((displayMode & 8) != 0)
                    return false;
            }
        }
        displayMode &= ~0x10;
        return true;
    }

    /**
     * Takes a snapshot with nextState only once: when the strategy draws the filter, the live
     * filter is not a MatrixMapper and no snapshot exists yet. Later changes reach the snapshot
     * through merge.
     */
    protected void updateFilterCache()
    {
	    if (getRenderStrategy().hasFilter()) {
        	FilterBase localFilter = getFilter();
    		if (!(localFilter instanceof MatrixMapper) && filter == null) {
                filter = localFilter.nextState();
    		}
		}        
    }

    public boolean isRendering()
    {
        return (displayMode & 4) != 0;
    }

    // schedules renderViewImage unless a view render is already in progress
    public void renderIfIdle()
    {
        if((displayMode & 4) != 0)
            return;

        ReflectBase.invokeMethod(this, renderViewImageMethod, false, new Object[0]);
    }
    
    /**
     * Runs the strategy's applyFilter on stageTiles with slot numbers: 2 and 5 for multi-select,
     * with -1 in the other two positions, and 0, 1, 5 and 6 otherwise. A non-null result makes
     * both render paths wait until it has finished.
     */
    public ObjectTask getRenderTask()
    {
        FilterToolBase enableRender = getRenderStrategy();
        if( enableRender.isMultiSelect() ) {
            return enableRender.applyFilter(stageTiles, 2, -1, 5, -1);
		} else {
          return enableRender.applyFilter(stageTiles, 0, 1, 5, 6);
        }
    }

    /**
     * Also clears bit 0x20, ending the forced reuse set by requestFullRender.
     */
    public BitmapSprite getSourceLayer()
    {
        displayMode &= ~0x20;
        return current().getPrimaryLayer();
    }

    /**
     * Returns null for dismiss-on-touch strategies, whose filter renders take the full-size record
     * as input.
     */
    public BitmapSprite getResultLayer()
    {
        if(getRenderStrategy().isDismissOnTouch())
            return null;
        else
            return current().getSecondaryLayer();
    }
    
    /**
     * Returns false only when the current full-size record can be kept. It returns true when a
     * render is pending, when the renderer is inactive or unbound, when it waits on the strategy
     * task, and when it reuses a cached record or schedules a new render.
     */
    @Override
    public boolean renderFullImageIfNeeded()
    {
        // 8 is set while a full render is pending
        if((displayMode & 8) != 0) {
            return true;
        }
        if(!isActive() || (flags & 0x400000) == 0) {
            return true;
        }

        if(getRenderStrategy().isResizable())
        {
            ObjectTask renderTask = getRenderTask();
            if(renderTask != null)
            {
                if( !renderTask.isFinished() )
                {
                    renderTask.addTarget(this, renderFullImageMethod);
                } else
                {
                    ReflectBase.invokeMethod(this, renderFullImageMethod, false, new Object[0]);
                }
                return true;
            }
        }

        FilterBase localFilter = getFilter();

        boolean hasRequiredFilter = localFilter.hasEffect();

        FilterToolBase filterToolBase1 = getRenderStrategy();

        boolean rendersFilter = filterToolBase1.hasFilter();

        // Unlike renderViewImage, a dismiss-on-touch strategy never reuses a record here, even
        // with bit 0x20 set.
        boolean needsReuse;
        if (filterToolBase1.isDismissOnTouch())
            needsReuse = false;
        // 0x20 is set by requestFullRender
        else if ((displayMode & 0x20) != 0)
        	needsReuse = true;
        else
            needsReuse = !rendersFilter;

        // The current full-size record is kept in reuse mode when its owner is the same filter
        // class and merge(localFilter, false) returns true, or when the filter has no effect and
        // the owner is not a filter. Outside reuse mode it is kept when its owner is not a filter.
        CanvasSprite record = current().getImageRecord(1);
        
        if(record != null)
        {
            Object recordOwner = record.getOwner();
            if(needsReuse)
            {
                if( recordOwner != null && 
                		recordOwner.getClass() == 
                		localFilter.getClass() ) {
                    if(((FilterBase) (recordOwner)).merge(localFilter, false)) {
                        return false;
					}
				} else if( !hasRequiredFilter && 
						!(recordOwner instanceof FilterBase) ) {
					return false;
				}
            } else if( !(recordOwner instanceof FilterBase) ) {
            	return false;
			}
        }
        // The pending bit is set before scheduling; didRenderFullImage clears it.
        displayMode |= 8;
        float width = CanvasSprite.lock.width;
        float height = CanvasSprite.lock.height;

        // A ready dirtyList record other than the current one is reused when its owner merges with
        // the filter. It is also reused when it has no same-class owner, the filter has no effect,
        // no original exists and canHandle accepts the source tiles. A reused record is delivered
        // through an ObjectTask.
        if (needsReuse) {
            for (CanvasSprite candidate: CanvasSprite.dirtyList) {
            	if(candidate != record) {
	                boolean reuse = false;
	                if(candidate.isReady()) {
		                Object recordOwner = candidate.getOwner();
		                if(recordOwner != null && 
		                		recordOwner.getClass() == localFilter.getClass()) {
		                    if(((FilterBase) (recordOwner)).merge(localFilter, false))
		                        reuse = true;
		                } else {
		                    if(!hasRequiredFilter) {
		                    	if (stageTiles[3] != null) {
				                    reuse = false;
		                    	} else {
				                    reuse = candidate.canHandle(
				                    		stageTiles[0], stageTiles[1]);
		                    	}
							}
		                }
	                }
	                if(reuse)
	                {
                        // Stored as the full record for the dismiss-on-touch path of renderLayers.
                        overlayTiles[14] = candidate;
                        ObjectTask task = new ObjectTask();
                        task.addTarget(this, didRenderFullImageMethod);
                        task.deliverResult(candidate);
                        return true;
	                }
	            }
            }
        }
        
        // a record still referenced elsewhere cannot be reused
        if (record != null && record.hasRefs())
        	record = null;
        
        // A new render takes the current record if it is unreferenced, else the first unreferenced
        // dirtyList record, else a new record added to the list.
        if (record == null) {
            for (CanvasSprite t: CanvasSprite.dirtyList) {
                if (t.hasRefs())
                    continue;
				record = t;
				break;
			}
        }
        
        if (record == null) {
            record = new CanvasSprite();
            CanvasSprite.dirtyList.add(record);
        } else {
        	record.reset2();	
		}

        // The record is fitted to the shared lock size from the original's size, or from the
        // source tile's size when there is no original.
        LayoutItem tile = stageTiles[3];
        if(tile == null)
        	tile = stageTiles[0];
        
        record.fitToBounds(tile.width, tile.height, width, height);
        // In reuse mode with an effect, the owner gets the merged filter state so later searches
        // can match it. Otherwise the owner is cleared and renderLayers takes its unfiltered
        // paths.
        if(needsReuse && hasRequiredFilter) {
            Object owner = record.getOwner();
            if(owner != null && owner.getClass() == localFilter.getClass())
                ((FilterBase) (owner)).merge(localFilter, true);
            else
                record.setOwner(localFilter.nextState());
        } else {
            record.setOwner(null);
        }
        // Must be stored before renderLayers runs, because renderLayers reads overlayTiles[14].
        overlayTiles[14] = record;
        renderLayers(record, overlayTiles, didRenderFullImageMethod);
        return true;
    }

    /**
     * Renders the view-sized image for the current scale and visible rect. The request is dropped
     * if a render is in flight or the renderer is inactive or unbound, and deferred while the
     * strategy task is unfinished.
     */
    public void renderViewImage()
    {
        if((displayMode & 4) != 0)
            return;

        if(!isActive() || (flags & 0x400000) == 0)
            return;

        if(getRenderStrategy().isResizable())
        {
            ObjectTask renderTask = getRenderTask();
            if(renderTask != null)
            {
                if( !renderTask.isFinished() )
                {
                    // This method runs again when that task finishes; an already finished task
                    // lets it run again at once.
                    renderTask.addTarget(this, renderViewImageMethod);
                } else
                {
                    ReflectBase.invokeMethod(this, renderViewImageMethod, false, new Object[0]);
                }
                return;
            }
        }

        RenderState renderState = current();

        float scale = renderState.scale;
        CGRect visibleRect = renderState.visibleRect;        
        float viewWidth = renderState.viewWidth;
        float viewHeight = renderState.viewHeight;

        // Cleared before the work starts, so a requestRender during this render is seen by
        // didRenderViewImage.
        needsRender = false;

        CanvasSprite record = renderState.getImageRecord(0);
        FilterBase localFilter = getFilter();
        boolean hasRequiredFilter = localFilter.hasEffect();

        FilterToolBase filterToolBase = getRenderStrategy();

        boolean hasResultFilter = filterToolBase.hasFilter();
        boolean dismissOnTouch = filterToolBase.isDismissOnTouch();

        boolean needsReuse;
        // 0x20 is set by requestFullRender
        if( (displayMode & 0x20) != 0 ) {
        	needsReuse = true;
        } else {
        	needsReuse = !hasResultFilter || dismissOnTouch;
        }

        // The live filter is merged into the cached snapshot on every call, whether or not a
        // render follows.
        FilterBase currentFilter = filter;
        boolean merged;
        if( currentFilter != null ) {
            synchronized (currentFilter) {
            	merged = currentFilter.merge(localFilter, true);
            }
        } else {
            merged = false;
        }

        // A current record at the same scale and bounds ends the call. In reuse mode that happens
        // when its owner merges or when it is unfiltered and the filter has no effect. Outside
        // reuse mode it happens when its owner is not a filter, and advance and endUpdate run if
        // the merge returned false.
        if( record != null && record.sameScaleAndBounds(scale, visibleRect) ) {
            Object owner = record.getOwner();
            if( needsReuse ) {
                if( owner != null && 
                		owner.getClass() == localFilter.getClass() ) {
                    if( ((FilterBase) (owner)).merge(localFilter, false) )
                        return;
                } else if( !hasRequiredFilter && !(owner instanceof FilterBase) ) {
                    return;
                }
            } else if( !(owner instanceof FilterBase) ) {
                if( !merged ) {
                    advance();
                    endUpdate();
                }
                return;
            }
        }

        // Overlay layers are scheduled before the in-flight bit is set, since they are guarded by
        // their own bits.
        scheduleRenderTasks(renderState);
        
        displayMode |= 4;

        // Without a full image, one is requested for dismiss-on-touch strategies or when the
        // visible rect does not fit the content size.
        if( renderState.getSecondaryLayer() == null ) {
        	CGSize sr = zoomController.getContentSize();
        	if (dismissOnTouch || 
        			!LayoutItem.fitsBounds(
        					visibleRect, scale, sr.width, sr.height)) {
        		renderFullImageIfNeeded();
        	}
		}        

        // A ready registry record at this scale and bounds is delivered through an ObjectTask to
        // didRenderViewImage, which clears the in-flight bit. It qualifies when its owner merges,
        // or in the unfiltered case under the same tests as renderFullImageIfNeeded.
        if(needsReuse)
        {
            for(CanvasSprite candidate: CanvasSprite.registry)
            {
                if(candidate == record)
                    continue;
                
                boolean needsPatternUpdate = false;
                if( candidate.isReady() && 
                		candidate.sameScaleAndBounds(scale, visibleRect) ) {
                    Object owner = candidate.getOwner();
                    if( owner != null && 
                    		owner.getClass() == localFilter.getClass() ) {
                        if(((FilterBase) (owner)).merge(localFilter, false)) {
                            needsPatternUpdate = true;
						}
					} else {
                        if(!hasRequiredFilter) {
                        	if (this.stageTiles[3] != null) {
                                needsPatternUpdate = false;
                        	} else {
	                            needsPatternUpdate = candidate.canHandle(
	                            		this.stageTiles[0], this.stageTiles[1]);
                        	}
                        }
                    }
                }
                
                if(needsPatternUpdate)
                {
                    ObjectTask task = new ObjectTask();
                    task.addTarget(this, didRenderViewImageMethod);
                    task.deliverResult(candidate);
                    return;
                }
            }
        }

        // take the first free record of the view size, else the last free one
        CanvasSprite freeRecord = null;
        // For example, with a referenced record A and free records B (800×600) and C (1024×768):
        // for a 1024×768 view, B is remembered and C matches. For a 640×480 view neither matches,
        // so C, the last free one, is resized.
        Iterator<CanvasSprite> iterator = CanvasSprite.registry.iterator();
        CanvasSprite target;
        while (true) {
            if (!iterator.hasNext()) {
                target = freeRecord;
                break;
            }
            target = iterator.next();
            if (!target.hasRefs()) {
                if (target.sameSize(viewWidth, viewHeight))
                    break;
            } else {
                target = freeRecord;
            }
            freeRecord = target;
        }
        
        if (target == null) {
            target = new CanvasSprite();
            CanvasSprite.registry.add(target);
        } else {
        	target.reset2();
		} 

        target.updateSize(viewWidth, viewHeight);
        target.setScaleAndBounds(scale, visibleRect);
        // The owner is stamped as in renderFullImageIfNeeded, and renderLayers reports the record
        // to didRenderViewImage.
        if( needsReuse && hasRequiredFilter ) {
            Object owner = target.getOwner();
            if( owner != null && 
            		owner.getClass() == localFilter.getClass() ) {
                ((FilterBase) (owner)).merge(localFilter, true);
            } else {
                target.setOwner(localFilter.nextState());
            }
        } else {
            target.setOwner(null);
		}
        renderLayers(target, renderTiles, didRenderViewImageMethod);
    }
	
}
