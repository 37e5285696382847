/*
 * Crop view that renders a document's image behind the crop overlay. Its RenderState holds a
 * scaled view image and a full image, with reference counts kept through enter and exit.
 * onPrepareDraw requests a new view image when the state is clean but the current one is missing
 * or no longer matches the scale and visible rect. onDraw applies the state's matrix, rotates
 * about the page centre, draws the full image or a white page as a backdrop, and then draws the
 * view image on top. renderViewImage sets bit 4 of displayMode, then either reuses a matching
 * cached sprite or recycles or creates one in CanvasSprite.registry and renders into it in the
 * background. The result arrives through reflection at didRenderViewImage, which clears the bit
 * and installs the sprite into a new state or renders again.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.core.ReflectBase;
import app.view.ProgressActivity;
import app.view.Scale;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.RenderLayersTask;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.widget.AboutPanel;

import java.lang.reflect.Method;

public class ImageRenderer extends CropView2 {
    /**
     * Its setters keep references balanced: a stored sprite is entered once and exited when it is
     * replaced or released.
     */
    public static class RenderState extends CropView2.CropState {
        BitmapSprite viewImage;
        CanvasSprite fullImage;

        public void setViewImage(BitmapSprite viewImage) {
            // Setting the same sprite again changes no reference counts.
            if(this.viewImage != viewImage) {
                if(this.viewImage != null) {
                    this.viewImage.exit();

                    if(this.viewImage.hasRefs() == false) {
                    }
                }

                if(viewImage != null) {
                    viewImage.enter();
                }

                this.viewImage = viewImage;
            }
        }

        public void setFullImage(CanvasSprite fullImage) {
            if(this.fullImage != fullImage) {
                if(this.fullImage != null) {
                    this.fullImage.exit();

                    if(this.fullImage.hasRefs() == false) {
                    }
                }

                if(fullImage != null) {
                    fullImage.enter();
                }

                this.fullImage = fullImage;
            }
        }

        @Override
        public void copyFrom(Object state) {
            // The argument must be a RenderState. The copy goes through the setters, so each
            // copied sprite also gains a reference for this state.
            RenderState s = (RenderState)state;
            super.copyFrom(s);

            setViewImage(s.viewImage);
            setFullImage(s.fullImage);
        }

        @Override
        public void release() {
            // Both sprite references are dropped before the base state is released.
            setViewImage(null);
            setFullImage(null);
            super.release();
        }
    }

    /**
     * The methods are looked up by name for ReflectBase.invoke and as task callback targets;
     * didRenderViewImage is found with a BitmapSprite parameter.
     */
    protected static final Method renderViewImageMethod =
        ReflectBase.findMethod(ImageRenderer.class, "renderViewImage");
    static final Method didRenderViewImageMethod = ReflectBase.findMethod(
        ImageRenderer.class, "didRenderViewImage", BitmapSprite.class);

    PicDocument filter;
    boolean viewRendered;
    /**
     * -1 means no selection. With a selection and a clean state, needsRender animates to that
     * index instead of rendering.
     */
    int selectedIndex = -1;

    public ImageRenderer(ProgressActivity activity) {
        super(activity, new RenderState());
    }

    public void setConfig(PicDocument config) {
        filter = config;

        // The document is kept for getDocument, and its viewport configures the base view.
        setConfig(config.getViewport());
    }

    @Override
    public void refresh() {
        // After updating, a view render starts unless one is already running.
        update(false);

        if(isRenderingView() == false) {
            renderViewImage();
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onPrepareDraw(AboutPanel.DrawContext frame) {
        RenderState state = (RenderState)frame.panel;

        boolean rendered = viewRendered, invalidated = state.dirty;
        // viewRendered records whether this prepare pass saw a clean state.
        viewRendered = !invalidated;

        // Request a new view image when there is none or it no longer
        // matches the visible region
        BitmapSprite background = state.viewImage;
        // The view image is stale when the state is dirty, when there is no image, or when the
        // image's scale or bounds differ from the state's.
        boolean stale = invalidated || background == null ||
            background.sameScaleAndBounds(state.scale,
                state.visibleRect) == false;

        // A render is requested only on a clean state. requestViewRender also skips the request
        // while bit 4 shows a render in progress.
        if(invalidated == false && stale) {
            requestViewRender();
        }
    }

    @Override
    public void onDraw(AboutPanel.DrawContext frame) {
        Canvas c = frame.canvas;
        RenderState state = (RenderState)frame.panel;
        Rect sRect = frame.tempRect;
        RectF dRect = frame.tempRectF;
        Paint paint = frame.paint;

        paint.setAlpha(255);

        BitmapSprite background = state.viewImage;
        boolean hasViewImage = (background == null ?
            false : background.isReady());

        CanvasSprite fullImage = state.fullImage;
        boolean hasFullImage = (fullImage == null ?
            false : fullImage.isReady());

        // Calculate canvas transform to reflect current viewport
        AffineMatrix imgMatrix = (AffineMatrix)state.copyAt(0);
        Matrix matrix = frame.matrix;
        matrix.setValues(imgMatrix.toMatrix3x3(frame.matrixValues,
            Scale.scale));

        // drawWithOverlay decides whether a backdrop is needed, and is told whether the page is
        // rotated.
        boolean pushSettings = drawWithOverlay(frame, hasViewImage,
            background, state.angle != 0);

        if(hasViewImage) {
            // The frame's transfer mode is applied only for sprites with their flag bit set.
            paint.setXfermode(!background.hasFlagBit() ? null : frame.xfermode);

            // Push and transform canvas
            c.save(Canvas.MATRIX_SAVE_FLAG);
            c.concat(matrix);

            // Rotation pivots at the page centre: a 1000×600 page turns about (500, 300).
            float cx = state.pageWidth * 0.5f;
            float cy = state.pageHeight * 0.5f;

            c.rotate(state.angle, cx, cy);

            if(pushSettings) {
                if(hasFullImage) {
                    // The source rect covers the sprite's scaled size, rounded, so 812.6 becomes
                    // 813.
                    int w = Math.round(fullImage.getScaledWidth());
                    int h = Math.round(fullImage.getScaledHeight());

                    sRect.set(0, 0, w, h);

                    c.drawBitmap(fullImage.getBitmap(), sRect,
                        fullImage.bounds.toRectF(dRect), paint);
                }
                else {
                    // Without a ready full image, the page area is filled with opaque white (-1 is
                    // 0xFFFFFFFF) as the backdrop.
                    paint.setColor(-1);
                    c.drawRect(0, 0, state.pageWidth, state.pageHeight, paint);
                }
            }

            // Note: Always draw view-image last!
            if(hasViewImage) {
                // Drawing the view image after the backdrop keeps the sharper view image on top.
                int w = Math.round(background.getScaledWidth());
                int h = Math.round(background.getScaledHeight());
                sRect.set(0, 0, w, h);

                c.drawBitmap(background.getBitmap(), sRect,
                    background.bounds.toRectF(dRect), paint);
            }

            c.restore();
        }

        // The base drawing runs after the restore, so it is not under the image matrix or the
        // rotation.
        draw(frame);
    }

    @Override
    public void didRenderFullImage(CanvasSprite image) {
        // Bit 8 is cleared before any early return, so it never outlives a delivered result.
        displayMode &= ~8;

        if(isActive() == false) {
            return;
        }

        // A null or not-ready image counts as canceled and leaves the state untouched.
        boolean canceled = (image == null ? true : (image.isReady() == false));

        if(canceled == false) {
            // An image that no longer matches the document is discarded, and the full image is
            // rendered again.
            if(com.ixrerel.PicSay.RenderState.isCompatibleAny(image, getDocument()) == false) {
                // Re-render layers
                ReflectBase.invoke(this, renderFullImageMethod, false);
                return;
            }

            // Update and invalidate
            RenderState newState = (RenderState)advance();
            newState.setFullImage(image);

            endUpdate();

            // A pending action runs only when bit 0x10 was set, and only after the new state is
            // complete.
            if((displayMode & 0x10) != 0) {
                runPendingAction();
            }
        }
    }

    public void didRenderViewImage(BitmapSprite images) {
        // The bit 4 set by renderViewImage is cleared first, so later requests can start even if
        // this result is ignored.
        displayMode &= ~4;

        if(isActive() == false) {
            return;
        }

        boolean hasFullImage = isFullImageRendered();

        // Validate sprite
        RenderState state = (RenderState)current();
        // A result is installed only if it still matches the current scale and visible rect; the
        // viewport may have moved while it rendered.
        boolean sizeChanged = !images.sameScaleAndBounds(state.scale,
            state.visibleRect);
        boolean boundsChanged = (flags & 0x800000) != 0;

        boolean populateState = (sizeChanged == false);

        // Create and invalidate state
        if(populateState) {
            RenderState newState = (RenderState)advance();

            if(boundsChanged) {
                // Bit 0x800000 marks a bounds change and is consumed here. The page size is always
                // taken from the zoom's content size, but the zoom's matrix only when no full
                // image is ready.
                flags &= ~0x800000;

                CGSize size = zoomController.getContentSize();
                newState.pageWidth = size.width;
                newState.pageHeight = size.height;

                // The zoom's transform is taken only when no full image is ready.
                if(hasFullImage == false) {
                    newState.setMatrix(zoomController.getMatrix());
                }
            }

            newState.setViewImage(images);
            endUpdate();

            // A pending action runs once the new view image is in place.
            runPendingAction();
        }

        // Render again for the current viewport
        if(populateState == false && hasFullImage == false) {
            // A result that no longer matches, with no full image to fall back on, triggers
            // another render for the current viewport; with a full image, the result is simply
            // dropped.
            ReflectBase.invoke(this, renderViewImageMethod, false);
        }
    }

    PicDocument getDocument() {
        return filter;
    }

    public void onPrepare() {

    }

    public boolean needsRender() {
        if(isActive() == false) {
            return false;
        }

        // Nothing is rendered while bit 0x400000 is clear or a bounds change (0x800000) is still
        // pending.
        if((flags & 0x400000) == 0 ||
            (flags & 0x800000) != 0) {
            return false;
        }

        if(((RenderState)current()).viewImage == null) {
            return false;
        }

        // Bit 0x10 is cleared only after the early checks pass.
        displayMode &= ~0x10;

        // With a selection and a clean state, the crop view animates to it instead of rendering.
        if(selectedIndex >= 0 && !dirty) {
            animateScale(selectedIndex, -3);
            return false;
        }

        return true;
    }

    public boolean isRenderingView() {
        return ((displayMode & 4) != 0);
    }

    public void requestViewRender() {
        if((displayMode & 4) == 0) {
            ReflectBase.invoke(this, renderViewImageMethod, false);
        }
    }

    @Override
    public boolean renderFullImageIfNeeded() {
        return PhotoRenderView.tryRenderFull(this, getDocument());
    }

    public void renderViewImage() {
        // Returns early while a render is running, when inactive, or when bit 0x400000 is clear,
        // the same flag needsRender requires.
        if((displayMode & 4) != 0 ||
            isActive() == false || (flags & 0x400000) == 0) {
            return;
        }

        // The busy bit is set before any work; didRenderViewImage clears it.
        displayMode |= 4;

        RenderState state = (RenderState)current();
        // The target values are taken from the state at request time; didRenderViewImage compares
        // the result against the state at arrival.
        final float targetScale = state.scale;
        final CGRect targetRect = state.visibleRect;
        final int renderWidth = state.viewWidth;
        final int renderHeight = state.viewHeight;

        // If there is no full image and the viewport does not fit the image bounds at this scale,
        // a full render is started as well.
        if(state.fullImage == null) {
            CGSize imageSize = zoomController.getContentSize();

            // Fall back to the full-size image when the view does not fit
            if(!LayoutItem.fitsBounds(targetRect, targetScale,
                imageSize.width, imageSize.height)) {
                renderFullImageIfNeeded();
            }
        }

        final PicDocument filter = getDocument();

        // Reuse a cached sprite that already shows this viewport
        for(CanvasSprite image : CanvasSprite.registry) {
            // A ready, compatible sprite with the same scale and bounds is delivered straight to
            // didRenderViewImage through an ObjectTask, and no rendering is done.
            if(image != null && image.isReady() &&
                image.sameScaleAndBounds(targetScale, targetRect) &&
                com.ixrerel.PicSay.RenderState.isCompatibleAny(image, filter)) {
                // Only trigger delegate callback
                ObjectTask task = new ObjectTask();
                task.addTarget(this, didRenderViewImageMethod);
                task.deliverResult(image);
                return;
            }
        }

        // Pick an idle sprite, preferring one of the wanted size
        CanvasSprite replacement = null;
        // Each idle sprite (no references) in turn becomes the candidate, and the loop stops early
        // at one of the wanted size. For a 1080×1920 target, idle sprites of 800×600 and then
        // 1080×1920 yield the second; for a 500×500 target, the last idle sprite is used.
        for(CanvasSprite image : CanvasSprite.registry) {
            if(image.hasRefs()) {
                continue;
            }

            replacement = image;

            if(image.sameSize(renderWidth, renderHeight)) {
                break;
            }
        }

        // If no sprite is idle, a new one is created and added to the registry.
        if(replacement == null) {
            // Create new replacement
            replacement = new CanvasSprite();
            CanvasSprite.registry.add(replacement);
        }
        else {
            // Reuse existing image
            replacement.reset2();
        }

        // Reused sprites may hold other content, so a com.ixrerel.PicSay.RenderState is put in place before
        // rendering.
        if(replacement.getOwner() instanceof com.ixrerel.PicSay.RenderState == false) {
            replacement.setOwner(new com.ixrerel.PicSay.RenderState());
        }

        replacement.updateSize(renderWidth, renderHeight);
        // The sprite's scale and bounds are stamped with the request's target, so the check in
        // didRenderViewImage passes if the viewport has not moved.
        replacement.setScaleAndBounds(targetScale, targetRect);

        // Render in background
        RenderLayersTask.findOrCreate(filter, replacement, Color.DKGRAY,
            this, didRenderViewImageMethod);
    }
}
