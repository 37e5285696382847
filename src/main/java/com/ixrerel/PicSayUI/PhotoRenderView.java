/*
 * Keeps the on-screen photo in step with the document and with pan and zoom, using RenderState
 * snapshots that are changed through obtainState and published with endUpdate. startRender checks
 * the attach and resize bits, opens a new state when the viewport size or scale changed, and
 * starts an ImageRenderState job whose result comes back by reflection in didRenderViewImages.
 * didRenderViewImages adopts the base and overlay sprites only if they still match the current
 * state. tryRenderFull reuses or builds a full-size CanvasSprite from a shared list, and
 * didRenderFullImage stores it as the preview image. onPrepareDraw finishes any base image that is
 * not yet ready, and onDraw stacks preview, base, live page and overlay.
 */
package com.ixrerel.PicSayUI;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.core.ErrorInfo;
import app.core.ReflectBase;
import app.view.ProgressActivity;
import app.view.Scale;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.RenderLayersTask;
import com.ixrerel.PicSayUI.render.ImageRenderState;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.AboutPanel.DrawContext;

import java.lang.reflect.Method;

/**
 * Renders the document through RenderState snapshots: a base image, an optional page layer drawn
 * live over it, an overlay bitmap and a full-size preview. Bits in flags and displayMode
 * decide when view and full renders may start.
 */
public class PhotoRenderView extends ImageRenderer {
	/**
	 * Looked up once so that didRenderViewImages can request another view render through
	 * ReflectBase.invokeMethod when a result has to be thrown away.
	 */
	private static final Method renderViewImageMethod = ReflectBase.findMethod(PhotoRenderView.class,
			"renderViewImage");

	public static class RenderState extends ImageRenderer.RenderState {
		/**
		 * The three sprites are reference-counted with enter/exit in their setters; copyFrom and
		 * release go through those setters so every enter is matched by an exit.
		 */
		CanvasSprite baseImage;
		CanvasSprite overlayImage;
		CanvasSprite previewImage;
		/**
		 * Set when a base image is adopted or by obtainState once the base is ready; the live page
		 * and overlay are drawn only while it is true.
		 */
		boolean dirty2;

		/**
		 * Set by onPageLoaded and cleared by copyFrom and onPrepareDraw; while true, drawOverlay
		 * computes the screen area that needs redrawing.
		 */
		boolean needsDraw;
		/**
		 * Zero means no effect layer; any other value is a layer id that startRender checks
		 * against the main layer's list and checkRenderReady compares with page.id.
		 */
		int effectIndex;
		Drawable2 page;
		/**
		 * The document scale in force when pageWidth and pageHeight were taken; startRender
		 * compares it to detect a resize.
		 */
		float scale3;
		/**
		 * Filled from the page layer by getValues and applied back with setMatrixValues before the
		 * page is drawn or measured.
		 */
		final float[] matrixValues = new float[10];

		public void setBaseImage(CanvasSprite image) {
			// Passing the sprite already held does nothing, so repeated calls never enter the same
			// sprite twice.
			if (baseImage != image) {
				if (baseImage != null) {
					baseImage.exit();
					if (!baseImage.hasRefs())
						;
				}

				if (image != null)
					image.enter();

				baseImage = image;
			}
		}

		public void setOverlayImage(CanvasSprite image) {
			if (overlayImage != image) {
				if (overlayImage != null) {
					overlayImage.exit();
					if (!overlayImage.hasRefs())
						;
				}
				if (image != null)
					image.enter();

				overlayImage = image;
			}
		}

		public void setPreviewImage(CanvasSprite image) {
			if (previewImage != image) {
				if (previewImage != null) {
					previewImage.exit();
					if (!previewImage.hasRefs())
						;
				}
				if (image != null)
					image.enter();

				previewImage = image;
			}
		}

		@Override
		public void copyFrom(Object other) {
			RenderState src = (RenderState) other;
			super.copyFrom(src);
			setBaseImage(src.baseImage);
			setPreviewImage(src.previewImage);
			setOverlayImage(src.overlayImage);
			dirty2 = src.dirty2;
			effectIndex = src.effectIndex;
			page = src.page;
			// Values are copied, not shared, because each state owns its own final array.
			System.arraycopy(src.matrixValues, 0, matrixValues, 0, matrixValues.length);
			// A copied state never inherits a pending overlay redraw.
			needsDraw = false;
			scale3 = src.scale3;
		}

		@Override
		public void release() {
			setBaseImage(null);
			setPreviewImage(null);
			setOverlayImage(null);
			super.release();
		}

		public boolean hasImage() {
			// Needs a base image plus something to draw over it: the live page or the overlay
			// sprite.
			return baseImage != null && (page != null || overlayImage != null);
		}
	}

	/**
	 * Its owner is the PicDocument returned by getEditor, so attachTo must run before any render.
	 */
	HistoryDocument target;
	/**
	 * Set by scheduleRender and cleared when a view render starts; while set, didRenderViewImages
	 * asks for another render even after adopting a result.
	 */
	boolean pendingRender;
	/**
	 * True after renderPreview and onPageLoaded, false after scheduleRender; it chooses source 0
	 * or 3 for re-renders and lets an effect-less result be accepted only when false.
	 */
	boolean fullQuality;
	/**
	 * Page bounds from the last overlay draw, unioned with the new bounds so the old position is
	 * repainted too.
	 */
	final RectF dirtyRect = new RectF();

	public PhotoRenderView(ProgressActivity activity) {
		super(activity, new RenderState());
	}

	private void startRender(int effectIndex, int source) {
		if (!isActive())
			return;
		// 0x400000: attached to a document
		if ((flags & 0x400000) == 0)
			return;
		// 0x800000: the page size changed; displayMode 4: a view render is running
		if ((flags & 0x800000) != 0 && (displayMode & 4) != 0)
			return;

		RenderState state = (RenderState) current();

		PicDocument editor = getEditor();
		LayoutItem lp = editor.getViewport();

		float viewWidth = lp.width;
		float viewHeight = lp.height;
		float scale = editor.getScale();
		boolean stateChanged;

		// Example: a 800x600 viewport at scale 1 against a state that stored 800x600 at 1 reuses
		// the current state; any difference sets the resize bit 0x800000 and opens a new state.
		if (state.pageWidth == viewWidth && state.pageHeight == viewHeight && state.scale3 == scale) {
			stateChanged = false;
		} else {
			flags |= 0x800000;
			state = (RenderState) obtainState();
			PanZoomListener zoom = zoomController;
			CGSize bounds = zoom.getContentSize();
			if (bounds.width != viewWidth || bounds.height != viewHeight) {
				// The listener is detached while the content size changes and zoomToFit runs, then
				// attached again with panning enabled.
				zoom.setZoomListener(null);
				zoom.setContentSize(viewWidth, viewHeight);
				zoom.zoomToFit(false);
				zoom.setZoomListener(this);
				zoom.setPanningEnabled(true);
							}
			stateChanged = true;
		}

		// busy above zero means an update is already open and current() is that state; if a new
		// state was just obtained an extra endUpdate is issued, otherwise edits go into the open
		// state and the endUpdate at the end closes it.
		RenderState pending = (RenderState) (busy > 0 ? current() : null);
		if (pending != null) {
			if (stateChanged)
				endUpdate();
			else {
				state = pending;
				stateChanged = true;
			}
		}

		// An effect id that is no longer in the main layer's list is treated as no effect.
		if (effectIndex != 0
				&& ((IntList) editor.getLayer(editor.getMainLayerId())).indexOf(effectIndex) == -1)
			effectIndex = 0;

		// A new state is obtained only if none is open yet, so one call never opens two.
		if (effectIndex != state.effectIndex) {
			if (stateChanged == false) {
				state = (RenderState) obtainState();
				stateChanged = true;
			}
			state.effectIndex = effectIndex;
		}

		// Bit 4 limits this to one view render at a time; didRenderViewImages clears it when the
		// job reports back.
		if ((displayMode & 4) == 0) {
			float scale2 = state.scale;
			CGRect viewport = state.visibleRect;
			int imageWidth = state.viewWidth;
			int imageHeight = state.viewHeight;

			if (state.previewImage == null) {
			}

			pendingRender = false;

			displayMode |= 4;
			if (ImageRenderState.create(editor, effectIndex, source, imageWidth, imageHeight,
					scale2, viewport, this, ReflectBase.findMethod(this, "didRenderViewImages",
							ImageRenderState.class)) == null) {
			}
		}

		if (stateChanged)
			endUpdate();
	}

	/**
	 * Every path returns true; bit 8 allows only one full render at a time and is cleared in
	 * didRenderFullImage.
	 */
	public static boolean tryRenderFull(ImageRenderer region, PicDocument page) {
		// displayMode 8: a full render is running
		if ((region.displayMode & 8) != 0)
			return true;
		if (!region.isActive())
			return true;
		if ((region.flags & 0x400000) == 0)
			return true;
		if ((region.flags & 0x800000) != 0)
			return true;

		region.displayMode |= 8;
		LayoutItem lp = page.getViewport();
		// The size held in CanvasSprite.lock caps the sprite size given to fitToBounds.
		float maxWidth = CanvasSprite.lock.width;
		float maxHeight = CanvasSprite.lock.height;

		CanvasSprite readyImage = null;
		// A ready cached sprite that fits the page size and is compatible with the page is
		// delivered at once through an ObjectTask, with no rendering.
		for (CanvasSprite image : CanvasSprite.dirtyList) {
			if (image != null && image.isReady() && image.fitsBoundsAt(lp.width, lp.height)
					&& com.ixrerel.PicSay.RenderState.isCompatibleAny(image, page)) {
				readyImage = image;
				break;
			}
		}

		if (readyImage != null) {
			// a cached full image still fits the page: hand it over directly
			ObjectTask task = new ObjectTask();
			task.addTarget(region, didRenderFullImageMethod);
			task.deliverResult(readyImage);
			return true;
		}

		CanvasSprite dirtyImage = null;
		// Otherwise the first sprite that no state references is reset and reused; if there is
		// none, a new one is added to the shared list.
		for (CanvasSprite image : CanvasSprite.dirtyList)
			if (image.hasRefs() == false) {
				dirtyImage = image;
				break;
			}
		if (dirtyImage == null) {
			dirtyImage = new CanvasSprite();
			CanvasSprite.dirtyList.add(dirtyImage);
		} else
			dirtyImage.reset2();

		if (!(dirtyImage.getOwner() instanceof com.ixrerel.PicSay.RenderState))
			dirtyImage.setOwner(new com.ixrerel.PicSay.RenderState());

		dirtyImage.fitToBounds(lp.width, lp.height, maxWidth, maxHeight);

		// The layers are rendered into the sprite over a dark gray background, and the result goes
		// to didRenderFullImage.
		RenderLayersTask.findOrCreate(page, dirtyImage, Color.DKGRAY, region,
				didRenderFullImageMethod);
		return true;
	}

	@Override
	public AboutPanel advance() {
		return obtainState();
	}

	/**
	 * Does nothing when the index is unchanged, so no empty update is published.
	 */
	public void setEffectIndex(int effectIndex) {
		RenderState state = (RenderState) current();
		if (effectIndex != state.effectIndex) {
			state = (RenderState) obtainState();
			state.effectIndex = effectIndex;
			endUpdate();
		}
	}

	/**
	 * When needsDraw is set, joins the previous dirtyRect with the page's new bounds, maps the
	 * result through the state's matrix and scale3, grows it by 2 px and rounds it out into
	 * gx.tempRect. Example: old (10,10,20,20) and new (15,15,30,30) give (10,10,30,30); with an
	 * identity matrix and scale3 of 2 that becomes (20,20,60,60), then (18,18,62,62).
	 */
	public void drawOverlay(Drawable2 page, DrawContext gx) {
		RenderState state = (RenderState) gx.panel;
		if (state.needsDraw) {
			RectF tempRect = gx.tempRectF;
			tempRect.set(dirtyRect);

			// The matrix is applied before getBounds so the bounds reflect the page's new
			// position.
			page.setMatrixValues(state.matrixValues, 0);
			RectF r2 = page.getBounds();

			// On the first draw dirtyRect is empty, so only the new bounds are stored.
			if (dirtyRect.isEmpty() == false) {
				tempRect.union(r2);

				AffineMatrix mc = (AffineMatrix) state.valueAt(0);
				Matrix m = gx.matrix;
				m.setValues(mc.toMatrix3x3(gx.matrixValues, Scale.scale)); // translation
				// matrix

				float sf = state.scale3;
				m.preScale(sf, sf);
				m.mapRect(tempRect);
				tempRect.inset(-2, -2);
				tempRect.roundOut(gx.tempRect);
			}

			dirtyRect.set(r2);
		} else
			page.setMatrixValues(state.matrixValues, 0);
	}

	/**
	 * Sets both the attached bit and the resize bit, so the first startRender opens a fresh state
	 * and full renders wait until didRenderViewImages adopts a render at this size.
	 */
	public void attachTo(HistoryDocument history) {
		target = history;

		LayoutItem lp = getEditor().getViewport();

		PanZoomListener mZoomer = zoomController;
		// set view size to edit size
		mZoomer.setContentSize(lp.width, lp.height);
		flags |= 0x400000;
		flags |= 0x800000;
		updateTransform();
		mZoomer.zoomToFit(false);
		mZoomer.setZoomListener(this);
	}

	@Override
	public void onZoomStarted(PanZoomListener z, boolean scale) {
		super.onZoomStarted(z, scale);
		if (isActive()) {
			RenderState state = (RenderState) current();
			CanvasSprite baseImage = state.baseImage;
			if (state.hasImage() && baseImage.isReady()) {
				state = (RenderState) obtainState();
				state.setBaseImage(null);
				if (!baseImage.hasRefs()) {
					baseImage.reset2();
					state.setBaseImage(baseImage);
					state.dirty2 = false;
				} else {
					state.setBaseImage(baseImage);
					startRender(0, 1);
				}
				state.dirty = true;
				state.effectIndex = 0;
				endUpdate();
			}
		}
	}

	public void onRequestRender() {
		scheduleRender();
	}

	public void renderPreview(int effectIndex) {
		startRender(effectIndex, 0);
		// fullQuality is set only after the render starts, so it affects later re-renders, not
		// this one.
		fullQuality = true;
	}

	/**
	 * Holds the readyToRender value from the previous onPrepareDraw pass.
	 */
	boolean wasRendering;

	@Override
	public void onPrepareDraw(DrawContext gx) {
		RenderState state = (RenderState) gx.panel;
		final boolean rendering = state.dirty;
		final boolean wasRendering = this.wasRendering;
		final boolean readyToRender = !rendering;

		this.wasRendering = readyToRender;

		boolean updated = true;
		boolean drawnOverlay = false;

		CanvasSprite baseImage = state.baseImage;
		boolean hasImage = baseImage != null;

		// A base image that is not ready yet is finished here: the page is drawn in at scale3, the
		// overlay is copied on top, and the sprite is marked done.
		if (hasImage && baseImage.isReady() == false) {
			Drawable2 page = state.page;

			if (page != null)
				com.ixrerel.PicSay.RenderState.drawInto(page, state.scale3, baseImage);

			BitmapSprite overlayImage = state.overlayImage;

			if (overlayImage != null) {
				if (com.ixrerel.PicSay.RenderState.copyStateFrom(overlayImage, baseImage)) {
					Canvas c = baseImage.getCanvas();

					Matrix m = gx.matrix;
					// Example: a base scale of 2 and an overlay scale of 1 give s = 2; an overlay
					// x of 10 and a base x of 4 give a shift of (10-4)*2 = 12 px.
					final float s = baseImage.scale / overlayImage.scale;
					m.setScale(s, s);

					CGRect attrs = baseImage.bounds;
					CGRect other = overlayImage.bounds;
					m.postTranslate((other.x - attrs.x) * baseImage.scale, (other.y - attrs.y)
							* baseImage.scale);

					Paint p = gx.paint;
					p.setXfermode(null);
					c.drawBitmap(overlayImage.getBitmap(), m, p);
				}
			}
			baseImage.onDone((ErrorInfo) null);
		}

		if (readyToRender) {
			if (hasImage) {
				// The base sprite takes the state's scale and visible rect only when they differ.
				updated = !baseImage.sameScaleAndBounds(state.scale, state.visibleRect);
				if (updated)
					baseImage.setScaleAndBounds(state.scale, state.visibleRect);
			}

			if (state.dirty2) {
				Drawable2 page = state.page;
				if (page != null) {
					drawnOverlay = state.needsDraw;
					drawOverlay(page, gx);
				}
			}
		}

		// Cleared on every pass; dirtyRect survives only if the overlay was redrawn this pass.
		state.needsDraw = false;
		if (!drawnOverlay)
			dirtyRect.setEmpty();

		boolean redraw = updated;
		// A full render is requested when the state is dirty now and the previous pass was ready.
		if (rendering && wasRendering)
			ReflectBase.invokeMethod(this, renderFullImageMethod, false);
		if (readyToRender)
			computeBounds(gx);
	}

	PicDocument getEditor() {
		return (PicDocument) target.getOwner();
	}

	public void onPageLoaded(int pageId) {
		fullQuality = true;
		PicDocument editor = getEditor();
		Drawable2 page = (Drawable2) editor.getLayer(pageId);

		RenderState state = (RenderState) current();

		// Only a page that matches the one the current state shows is updated; its matrix is read
		// from the document's layer, not from the stored copy.
		if (state.page != null && state.page.id == pageId) {
			state = (RenderState) obtainState();

			page.getValues(state.matrixValues, 0);
			state.needsDraw = true;
			endUpdate();
		}
	}

	public void markNeedsFullRender() {
		// displayMode 0x10: a full render is requested
		displayMode |= 0x10;
	}

	@Override
	public void didRenderFullImage(CanvasSprite image) {
		// Bit 8 is cleared before the early returns so a later full render can always start.
		displayMode &= ~8;
		if (!isActive())
			return;
		if (image == null || !image.isReady())
			return;
		PicDocument picDoc = getEditor();

		if (com.ixrerel.PicSay.RenderState.isCompatibleAny(image, picDoc)) {
			RenderState state = (RenderState) obtainState();
			state.setPreviewImage(image);
			endUpdate();
			if ((displayMode & 0x10) != 0)
				scheduleRender();
		} else
			ReflectBase.invokeMethod(this, renderFullImageMethod, false);
	}

	public void didRenderViewImages(ImageRenderState imageState) {
		// Bit 4 is cleared first so startRender may run again even if the result is rejected.
		displayMode &= ~4;
		if (imageState == null || !isActive())
			return;

		boolean wasRendered = isFullImageRendered();

		CanvasSprite baseImage = imageState.tex;

		int effectIndex = imageState.pageIndex;

		RenderState state = (RenderState) current();

		boolean differentAttrs = !baseImage.sameScaleAndBounds(state.scale, state.visibleRect);
		boolean updateTransform;

		boolean compatible;
		// While the resize bit is set, only a render made for the current viewport size and scale
		// is accepted, and accepting it clears the bit.
		if ((flags & 0x800000) != 0) {
			// the rendered image must match the current page size and scale
			PicDocument picDoc = getEditor();

			LayoutItem lp = picDoc.getViewport();
			float viewWidth = lp.width;
			float viewHeight = lp.height;
			float scale = picDoc.getScale();

			compatible = imageState.viewWidth == viewWidth && imageState.viewHeight == viewHeight
					&& imageState.scale == scale;

			updateTransform = compatible;
		} else {
			updateTransform = false;
			compatible = true;
		}

		// Once a full image exists, only an effect-free result is accepted, and only if its scale
		// and bounds match or a live page can cover the difference. Otherwise the effect must
		// match, or be zero while fullQuality is false, and the scale and bounds must match.
		if (compatible) {
			if (wasRendered)
				compatible = effectIndex == 0
						&& (!differentAttrs || state.dirty2 && state.page != null);
			else
				compatible = (effectIndex == state.effectIndex || effectIndex == 0 && !fullQuality)
						&& !differentAttrs;
		}

		if (compatible) {
			RenderState dest = (RenderState) obtainState();
			if (updateTransform) {
				flags &= ~0x800000;
				dest.pageWidth = imageState.viewWidth;
				dest.pageHeight = imageState.viewHeight;
				dest.scale3 = imageState.scale;

				// The zoom matrix is copied into the state only when no full image has been
				// rendered yet.
				if (!wasRendered)
					dest.setMatrix(zoomController.getMatrix());

				PanZoomListener mZoomer = zoomController;
				// Panning is enabled once a render at the new size has been adopted.
				mZoomer.setPanningEnabled(true);
							}
			dest.setBaseImage(baseImage);
			if (effectIndex > 0) {
				PicDocument editor = getEditor();
				// The effect layer is copied so the live drawing uses a snapshot, and the matrix
				// values come from that copy.
				Drawable2 copy = (Drawable2) editor.getLayer(effectIndex).copy();
				dest.page = copy;
				copy.getValues(dest.matrixValues, 0);
				dest.needsDraw = false;
			} else
				dest.page = null;
			dest.effectIndex = effectIndex;
			dest.setOverlayImage(imageState.overlayTex);
			dest.dirty2 = true;
			endUpdate();

			runPendingAction();

		}

		// A rejected or outdated result leads to another view render, unless a full image already
		// exists.
		if (!compatible || pendingRender) {
			if (wasRendered == false) {
				ReflectBase.invokeMethod(this, renderViewImageMethod, false);
			}
		}
	}

	/**
	 * Once a ready base image exists and dirty2 is false, the new state drops its page and overlay
	 * and sets dirty2, so the ready base is shown on its own.
	 */
	public RenderState obtainState() {
		RenderState state = (RenderState) super.advance();
		if (!state.dirty2) {
			CanvasSprite sprite = state.baseImage;
			if (sprite != null && sprite.isReady()) {
				state.page = null;
				state.setOverlayImage((CanvasSprite) null);
				state.dirty2 = true;
			}
		}

		return state;
	}

	public void scheduleRender() {
		pendingRender = true;
		fullQuality = false;
		// Nothing is started once a full image exists; otherwise the current effect renders with
		// source 0, or with source 3 when there is no effect.
		if (!isFullImageRendered()) {
			RenderState state = (RenderState) current();
			int fx = state.effectIndex;
			if (fx != 0)
				startRender(fx, 0);
			else {
				startRender(fx, 3);
			}
		}
	}

	/**
	 * Returns true only when the view is attached, not resizing, has a base image whose effect
	 * matches the shown page, and either needs no full render, already has a preview, or has a
	 * base that fits the zoom content size. A mismatched effect schedules a render and returns
	 * false.
	 */
	public boolean checkRenderReady() {
		if (isActive()) {
			if ((flags & 0x400000) != 0 && (flags & 0x800000) == 0) {
				RenderState state = (RenderState) current();
				CanvasSprite baseImage = state.baseImage;
				if (baseImage != null) {
					int effectId = state.page != null ? state.page.id : 0;
					if (state.effectIndex != effectId)
						scheduleRender();
					else if ((displayMode & 0x10) == 0 || state.previewImage != null) {
						displayMode &= ~0x10;
						return true;
					} else {
						CGSize size = zoomController.getContentSize();
						if (baseImage.fitsBoundsAt(size.width, size.height) == false) {
							ReflectBase.invokeMethod(this, renderFullImageMethod, false);
							return false;
						}
						displayMode &= ~0x10;
						return true;
					}
				}
			}
		}
		return false;
	}

	public BitmapSprite getBaseImage() {
		return ((RenderState) current()).baseImage;
	}

	public BitmapSprite getOverlayImage() {
		return ((RenderState) current()).overlayImage;
	}

	public BitmapSprite getPreviewImage() {
		return ((RenderState) current()).previewImage;
	}

	@Override
	public void invalidateOrReset() {
		super.invalidateOrReset();
		RenderState state = (RenderState) current();
		// Re-renders the current effect, using source 0 when fullQuality is set and 3 otherwise.
		startRender(state.effectIndex, fullQuality ? 0 : 3);
	}

	@Override
	public boolean renderFullImageIfNeeded() {
		return tryRenderFull(this, getEditor());
	}

	@SuppressWarnings("unused")
	public void renderViewImage() {
		RenderState state = (RenderState) current();
		startRender(state.effectIndex, fullQuality ? 0 : 3);
	}

	@Override
	public void onDraw(DrawContext gx) {
		final Canvas canvas = gx.canvas;
		RenderState state = (RenderState) gx.panel;
		final Rect src = gx.tempRect;
		final RectF dst = gx.tempRectF;
		Paint paint = gx.paint;
		paint.setXfermode(gx.xfermode);

		CanvasSprite baseImage = state.baseImage;
		boolean baseReady = baseImage != null && baseImage.isReady();
		CanvasSprite previewImage = state.previewImage;
		boolean previewReady = previewImage != null && previewImage.isReady();

		AffineMatrix mc = (AffineMatrix) state.copyAt(0);
		Matrix m = gx.matrix;
		m.setValues(mc.toMatrix3x3(gx.matrixValues, Scale.scale)); // translation matrix

		boolean drawnOverlay = drawWithOverlay(gx, baseReady, baseImage, false);

		if (baseReady) {
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.concat(m);

			if (drawnOverlay) {
				if (previewReady) {
					src.set(0, 0, Math.round(previewImage.width),
Math.round(previewImage.height));
					canvas.drawBitmap(previewImage.getBitmap(), src, previewImage.bounds
							.toRectF(dst), paint);
				} else {
					paint.setColor(Color.WHITE);
					canvas.drawRect(0, 0, state.pageWidth, state.pageHeight, paint);
				}
			}

			if (baseReady) {
				src.set(0, 0, Math.round(baseImage.width),
Math.round(baseImage.height));
				canvas.drawBitmap(baseImage.getBitmap(), src, baseImage.bounds.toRectF(dst), paint);
				if (state.dirty2) {
					Drawable2 page = state.page;
					if (page != null) {
						canvas.save();
						canvas.clipRect(0, 0, state.pageWidth, state.pageHeight);
						float s = state.scale3;
						canvas.scale(s, s);
						synchronized (page) {
							page.drawContent(canvas, page.getTagger(true));
						}
						canvas.restore();
					}
					CanvasSprite overlay = state.overlayImage;
					if (overlay != null) {
						// The overlay is drawn with the default transfer mode, not with
						// gx.xfermode used for the base.
						paint.setXfermode(null);
						src.set(0, 0, Math.round(overlay.width), Math.round(overlay.height));

						canvas.drawBitmap(overlay.getBitmap(), src, overlay.bounds.toRectF(dst),
								paint);
					}
				}
			}
			canvas.restore();
		}

		paint.setXfermode(null);
		drawElements(gx);

		paint.setAlpha(255);
	}
}
