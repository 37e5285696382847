/*
 * Task that supplies rendered textures of a document's layers at a given scale and bounds. It uses
 * a base sprite holding the first layers and, when they intersect the rect, an overlay sprite
 * holding the layers after the chosen layer. create first reuses ready sprites in
 * CanvasSprite.registry whose recorded layer range matches, and otherwise takes unreferenced or
 * new sprites and starts RenderLayersTask jobs whose reflective callbacks fill tex and overlayTex.
 * A content-less sticker at the chosen layer is loaded through StickerManager, with this task as
 * listener. tryComplete delivers the task itself once all parts are ready, a failed render
 * delivers null, and didFinish releases the sprites and sticker with exit.
 */
package com.ixrerel.PicSayUI.render;

import IxraRio.CGRect;

import android.graphics.RectF;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.RenderState;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Tasks.RenderLayersTask;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;

import java.lang.reflect.Method;

public class ImageRenderState extends ObjectTask implements StickerManager.EntryListener {

    public float scale, viewWidth, viewHeight;
    /**
     * Holds the layer reference given to create, or 0 when none was given or it was not found.
     */
    public int pageIndex;

    public CanvasSprite tex;
    public CanvasSprite overlayTex;
    /**
     * True when the layers after the chosen one intersect the rect, so an overlay texture is
     * required.
     */
    boolean hasOverlay;
    /**
     * Sticker still being loaded; while non-null it blocks completion.
     */
    StickerDrawable overlay;

    /**
     * Flag bit 1 forces one base with all layers, and bit 2 lets cached sprites decide. Returns
     * null when cached sprites finished the task at once, and otherwise returns the pending task.
     */
    public static ObjectTask create(PicDocument doc, int pageRef, int flags, int width, int height, float scale,
            CGRect rect, Object target, Method method) {

        // -- flatten the layers, with the exception of layers [ref] and above --

        NodeTable layers = doc.getLayers();
        IntList layerList = (IntList)layers.get(doc.getMainLayerId());
        int layerCount = layerList.getSize(), i = 0;
        int pageIndex = 0;
        // An unknown pageRef falls back to 0. For layers [10, 20, 30] with pageRef 20, pageIndex
        // is 1 and i is 2, so the overlay is layer 30; with pageRef 0, i is 0 and every layer
        // counts as overlay.
        if (pageRef != 0 && ((pageIndex = layerList.indexOf(pageRef)) == -1)) {
            // no such layer, flatten only
            pageIndex = 0; pageRef = 0;
        } else if (pageRef != 0) {
            i = pageIndex + 1;
        }

        // -- intersect the layers [i < layerCount] --

        int overlayCount = layerCount - i;
        boolean hasLayers = (layerCount > i);
        CGRect overlayRect = new CGRect(CGRect.ZERO);
        if (hasLayers) {
            float docScale = doc.getScale();
            // The overlay rect is the union of each overlay layer's scaled, floored bounds clipped
            // to rect; for example, left 10.6 at scale 2 becomes 21. An empty union means no
            // overlay is needed.
            for (int n = 0; n < overlayCount; n++) {
                RectF bounds = ((Drawable2)layers.get(layerList.get(n + i))).getBounds();
                float left = (float)Math.floor(bounds.left*docScale);
                float top = (float)Math.floor(bounds.top*docScale);
                overlayRect.copyFrom((Object)CGRect.union(overlayRect,
                        CGRect.intersect(rect,
                        CGRect.obtain(left, top, (float)Math.floor(bounds.right*docScale) - left,
                        (float)Math.floor(bounds.bottom*docScale) - top))));
            }
            if (CGRect.isEmpty(overlayRect)) {
                hasLayers = false;
            }
        }

        // -- look for sprites that already hold the wanted layers --

        CanvasSprite emptySprite = null;
        CanvasSprite baseSprite = null;
        CanvasSprite pageSprite = null;
        CanvasSprite overlaySprite = null;
        for (CanvasSprite sprite : CanvasSprite.registry) {
            if (sprite != null && sprite.isReady() && sprite.scale == scale) {
                // high 16 bits: first rendered layer, low 16 bits: number of rendered layers
                int range = RenderState.matchScore(sprite, doc);
                // Arithmetic shift, so a stored first layer of -1 decodes as -1; this matches the
                // -1 passed to RenderLayersTask.create for base sprites.
                int first = range >> 16;
                int count = range & 0xffff;
                // Base candidates start at layer -1 and cover rect. Count 0 is an empty render,
                // count layerCount holds every layer, and count pageIndex holds the layers below
                // the chosen one; only the first match of each kind is kept.
                if (first == -1 && sprite.sameScaleAndBounds(scale, rect)) {
                    if (emptySprite == null && count == 0) {
                        if (layerCount == 0) {
                            baseSprite = sprite;
                        }
                        if (pageIndex == 0) {
                            pageSprite = sprite;
                        }
                        emptySprite = sprite;
                    } else if (baseSprite == null && count == layerCount) {
                        baseSprite = sprite;
                        if (pageIndex == layerCount) {
                            pageSprite = sprite;
                        }
                    } else if (pageSprite == null && count == pageIndex) {
                        pageSprite = sprite;
                    }
                } else if (hasLayers && sprite.sameScaleAndBounds(scale, overlayRect) && first == i
                        && overlaySprite == null && count == overlayCount) {
                    overlayRect.copyFrom((Object)rect);
                    overlaySprite = sprite;
                }
            }
        }

        boolean useBase = (flags & 1) != 0;
        boolean usePage = false;
        if ((flags & 2) != 0) {
            // Cached sprites serve the page split only if a page sprite exists and any needed
            // overlay is also cached; otherwise a cached full base is used if present.
            if (pageRef != 0 && pageSprite != null && (!hasLayers || overlaySprite != null)) {
                usePage = true;
            }
            if (!usePage && baseSprite != null) {
                useBase = true;
            }
        }
        int baseCount = layerCount;
        // The base path draws all layers into one texture with no overlay, while the page path
        // draws the base only up to pageIndex.
        if (!usePage && useBase) {
            // render all the layers into the base, without an overlay
            pageRef = 0;
            overlaySprite = null;
            hasLayers = false;
        } else {
            baseSprite = pageSprite;
            baseCount = pageIndex;
        }

        ImageRenderState task = new ImageRenderState();
        task.addTarget(target, method);
        LayoutItem viewSize = doc.getViewport();
        task.viewWidth = viewSize.width;
        task.viewHeight = viewSize.height;
        task.scale = doc.getScale();
        task.hasOverlay = hasLayers;
        task.pageIndex = pageRef;
        if (pageRef != 0) {
            Drawable2 node = (Drawable2)doc.getLayer(pageRef);
            // Only a sticker without content is loaded, and completion then waits for
            // onEntryLoaded.
            if (node instanceof StickerDrawable) {
                StickerDrawable sticker = (StickerDrawable)node;
                if (!sticker.hasContent()) {
                    task.overlay = sticker;
                }
            }
        }
        // Cached sprites are applied at once, and if nothing else is pending the task completes
        // here and create returns null.
        if (baseSprite != null) {
            task.didRenderImageProxy(baseSprite);
        }
        if (overlaySprite != null) {
            task.didRenderImageProxyOverlay(overlaySprite);
        }
        if (task.isFinished()) {
            task = null;
        } else {
            // -- reuse sprites that are not in use --
            for (CanvasSprite sprite : CanvasSprite.registry) {
                // Unreferenced sprites are claimed first for the base, then for a needed overlay;
                // a cached sprite already chosen is kept.
                if (sprite != null && !sprite.hasRefs()) {
                    if (baseSprite == null) {
                        baseSprite = sprite;
                    } else if (hasLayers && overlaySprite == null) {
                        overlaySprite = sprite;
                    }
                }
            }
            // Registered with the TaskManager before the render jobs that call it back are
            // started.
            TaskManager.getInstance().addTask(task);
            if (task.tex == null) {
                if (baseSprite == null) {
                    baseSprite = new CanvasSprite();
                    CanvasSprite.registry.add(baseSprite);
                }
                if (!(baseSprite.getOwner() instanceof RenderState)) {
                    baseSprite.setOwner(new RenderState());
                }
                baseSprite.setSize(width, height);
                baseSprite.setScaleAndBounds(scale, rect);
                // Starts at -1 with baseCount layers, the same range the cache lookup matches for
                // base sprites.
                RenderLayersTask.create(doc, baseSprite, -1, baseCount, true, -12303292, task,
                        task.findMethod("didRenderImageProxy", new Class[]{CanvasSprite.class}));
            }
            if (hasLayers && task.overlayTex == null) {
                if (overlaySprite == null) {
                    overlaySprite = new CanvasSprite();
                    CanvasSprite.registry.add(overlaySprite);
                }
                if (!(overlaySprite.getOwner() instanceof RenderState)) {
                    overlaySprite.setOwner(new RenderState());
                }
                overlaySprite.setSize(width, height);
                overlaySprite.setScaleAndBounds(scale, overlayRect);
                // Starts at i with overlayCount layers, the range the overlay lookup matches.
                RenderLayersTask.create(doc, overlaySprite, i, overlayCount, true, 0, task,
                        task.findMethod("didRenderImageProxyOverlay", new Class[]{CanvasSprite.class}));
            }
            if (task.overlay != null) {
                StickerDrawable overlay = task.overlay;
                // enter holds the sticker until onEntryLoaded or didFinish calls exit, and the
                // listener is added before the load is requested.
                overlay.enter();
                StickerManager manager = StickerManager.getInstance();
                manager.addListener((StickerManager.EntryListener)task);
                manager.loadSticker(overlay.getName(), overlay.getMatrix(), overlay.flags);
            }
        }
        return task;
    }

    @Override
    public void didFinish() {
        // The sticker and listener are released here only if loading never finished.
        if (overlay != null) {
            overlay.exit();
            StickerManager.getInstance().removeListener(this);
        }
        super.didFinish();
        // Balances the enter calls made when each texture arrived.
        if (tex != null) {
            tex.exit();
            tex = null;
        }
        if (overlayTex != null) {
            overlayTex.exit();
            overlayTex = null;
        }
    }

    public void didRenderImageProxy(CanvasSprite sprite) {
        // Cancellation, a missing sprite or one that is not ready ends the task with a null
        // result.
        if (!isCancelled() && sprite != null && sprite.isReady()) {
            this.tex = sprite;
            sprite.enter();
            tryComplete();
        } else {
            deliverResult(null);
        }
    }

    public void didRenderImageProxyOverlay(CanvasSprite sprite) {
        if (!isCancelled() && sprite != null && sprite.isReady()) {
            this.overlayTex = sprite;
            sprite.enter();
            tryComplete();
        } else {
            deliverResult(null);
        }
    }

    public void tryComplete() {
        // Waits for the base, for the overlay when hasOverlay is set, and for any sticker load to
        // clear overlay.
        if (tex != null && (!hasOverlay || overlayTex != null) && overlay == null) {
            deliverResult(this);
        }
    }

    @Override
    public void onEntryLoaded(StickerEntry entry) {
        final StickerDrawable overlay = this.overlay;
        if (overlay != null) {
            // Applies only a matching entry; once the sticker has content it is released and
            // completion is checked again, and other entries are ignored.
            if ((!overlay.hasContent() || overlay.isPending()) && overlay.matchesEntry(entry)) {
                overlay.applyEntry(entry);
            }
            if (overlay.hasContent()) {
                overlay.exit();
                this.overlay = null;
                StickerManager.getInstance().removeListener(this);
                tryComplete();
            }
        }
    }
}
