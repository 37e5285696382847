/*
 * Renders a filtered preview of a picture document. bindSource supplies the inputs: the paint
 * history and the source and alpha images. obtainProxy builds intermediate images for five slots
 * (source, alpha, stroke, top, blend) at a given scale and bounds, and renderLayers composes them
 * into a CanvasSprite with a BlendLayerTask. Two pipelines share this path: a view image for the
 * visible rect (viewProxies, renderViewImageIfNeeded, didRenderViewImage) and a full image fitted
 * to the sprite lock size (fullProxies, renderFullImageIfNeeded, didRenderFullImage). displayMode
 * bits 4 and 8 mark a view or full render in flight and are cleared by the callbacks.
 * onPrepareDraw can patch the last view sprite in place by replaying history actions or a live
 * stroke and reblending only the dirty region.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Action.ProxyHolder;
import com.ixrerel.PicSay.Action.FilterCanvasAction;
import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.PicSay.Action.TransformCanvasAction;
import com.ixrerel.PicSay.Filters.BlendFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Tasks.BlendLayerTask;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.TimestampList;
import com.ixrerel.Shared.VersionCounter;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.AboutPanel;

import java.lang.reflect.Method;

import app.core.ErrorInfo;
import app.core.ReflectBase;
import app.view.ProgressActivity;
import app.view.Scale;

/**
 * The state type is this class's own RenderState, so current() and advance() give RenderState
 * snapshots; each change made through advance() here is followed by endUpdate().
 */
public class FilterRenderer extends ImageRenderer<FilterRenderer.RenderState> {
	/**
	 * Per-frame snapshot that onDraw paints from: the current action, the view and full sprites,
	 * the brush, the stroke scale and a private history used to replay changes.
	 */
	public static class RenderState extends ImageRenderer.RenderState {
		BaseAction action;
		CanvasSprite viewImage;
		CanvasSprite fullImage;
		BrushSettings brush;
		float strokeScale;
		
		/**
		 * In onPrepareDraw this counter becomes the stamp of a view sprite that has a live stroke
		 * or opacity change drawn onto it, so that sprite no longer carries the source history's
		 * stamp.
		 */
		final VersionCounter strokeVersion = new VersionCounter();
		final HistoryDocument history;
		
		/**
		 * The history is owned by a fresh proxy and started here so that copyFrom and
		 * findVersionIndex can be used on it at once.
		 */
		public RenderState() {
			TimImageProxy image = new TimImageProxy();
			history = new HistoryDocument();
			history.setOwner(image);

			history.ensureStarted();
		}
		
		/** Sprites are reference counted: the new one is entered and the old one exited. */
		public void setViewImage(final CanvasSprite sprite) {
			viewImage = swap(viewImage, sprite);
		}

		public void setFullImage(final CanvasSprite sprite) {
			fullImage = swap(fullImage, sprite);
		}

		/**
		 * When old and new are the same object neither exit nor enter runs, so assigning the same
		 * sprite again leaves its count unchanged; otherwise the old one is exited before the new
		 * one is entered.
		 */
		static CanvasSprite swap(final CanvasSprite old, final CanvasSprite sprite) {
			if (old != sprite) {
				if (old != null)
					old.exit();
				if (sprite != null)
					sprite.enter();
			}
			return sprite;
		}

		/**
		 * Follows the same pattern as swap: the new brush is retained, the old one exited, and
		 * reassigning the same brush changes nothing.
		 */
		public void setBrush(final BrushSettings brushSettings) {
			if (brush != brushSettings) {
				if (brush != null) {
					brush.exit();
				}
				if (brushSettings != null) {
					brushSettings.retain();
				}

				brush = brushSettings;
			}
		}
		
		@Override
		public void copyFrom(final Object source) {
			final RenderState src = (RenderState) source;
			// Sprites and brush go through the setters so their counts are adjusted for this copy;
			// the action is shared by plain reference.
			super.copyFrom(src);

			action = src.action;
			setBrush(src.brush);
			setViewImage(src.viewImage);
			setFullImage(src.fullImage);
			strokeScale = src.strokeScale;

			strokeVersion.assign(src.strokeVersion);
			history.copyFrom(src.history);
		}
		
		@Override
		public void release() {
			// Setting each counted member to null drops this snapshot's hold on it before the base
			// class releases the rest.
			setBrush(null);
			setViewImage(null);
			setFullImage(null);
			
			super.release();
		}
	}

	// 'norm'; 1835628576 below is 'mix '
	int defaultBlendMode = 1852797549;
	/**
	 * Set by bindSource when the stroke format has flags above 1; it selects the layered blend
	 * path in renderLayers and onPrepareDraw, where the stroke image is the top layer and no top
	 * or blend proxies are built.
	 */
	boolean hasMultipleLayers;
	/**
	 * Whether the previous onPrepareDraw saw a state that was not dirty; a change from clean to
	 * dirty triggers one full-image render.
	 */
	boolean wasEnabled;
	
	final float scale = 1.f;
	
	/**
	 * Set by refreshFilter and cleared at the start of renderViewImageIfNeeded; if still set when
	 * a view image arrives, didRenderViewImage starts another view render.
	 */
	private boolean renderPending;
	/**
	 * Set under this object's lock in onPrepareDraw while the sprite being patched is
	 * pendingImage; renderViewImageIfNeeded returns early while it is set, and onPrepareDraw
	 * clears it before returning.
	 */
	boolean isPendingRender;
	
	HistoryDocument source;
	PicDocument filterInput;

	private static final Method renderViewImageMethod =
		ReflectBase.findMethod(FilterRenderer.class, "renderViewImageIfNeeded", new Class[0]);
	
	/**
	 * All three arrays are indexed by the IMAGE_* constants: sourceImages holds the inputs, while
	 * viewProxies and fullProxies hold the derived images at view and full resolution.
	 */
	final TimImageProxy[] sourceImages = new TimImageProxy[5], viewProxies = new TimImageProxy[5], fullProxies = new TimImageProxy[5];
	public FilterToolBase renderSession;
	/**
	 * The sprite handed to the most recent view render; onPrepareDraw only patches a sprite that
	 * is still this one.
	 */
	CanvasSprite pendingImage;

	/**
	 * Draws into the view stroke proxy, both when StrokeRenderer renders the view and when
	 * onPrepareDraw replays actions or a live stroke.
	 */
	BrushFilter drawContext = new BrushFilter();
	
	static final int IMAGE_SOURCE = 0;
	static final int IMAGE_ALPHA = 1;
	static final int IMAGE_STROKE = 2;
	static final int IMAGE_TOP = 3;
	static final int IMAGE_BLEND = 4;
	
	public FilterRenderer(final ProgressActivity activity) {
		super(activity, new RenderState());

		drawContext.ensureStarted();
	}
	
	FilterToolBase getRenderSession() {
		return renderSession;
	}
	
	/**
	 * Returns the proxy for slot idx at the given scale and bounds. An unreferenced proxy of the
	 * same size is reused, and if it is ready and already matches it is returned without starting
	 * any task. Otherwise the old proxy is released and a new one is created. The stroke slot is
	 * left without an owner, a slot with no source image is filled by running the current filter
	 * on proxies[0], and any other slot gets a BitmapDrawTask that scales its source image.
	 */
	public TimImageProxy obtainProxy(
		TimImageProxy[] proxies, final int idx, final int firstRender,
		float scale, final CGRect rect, final float width, final float height,
			final Method notifyMethod) {
		TimImageProxy proxy = proxies[idx];
		
		if (proxy != null && proxy.width == width && proxy.height == height && !proxy.hasRefs()) {
			if (proxy.isReady()) {
				if (proxy.sameScaleAndBounds(scale, rect)) {
					// The top and blend images must still come from the same source image
					if (idx != IMAGE_TOP && idx != IMAGE_BLEND) {
						return proxy;
					}
					final TimImageProxy original = sourceImages[idx];

					if (proxy.getOwner() == original) {
						return proxy;
					}
				}
				// A ready but stale proxy is reset before it is refilled; a proxy that is not yet
				// ready falls through without a reset.
				proxy.reset2();
			}
		} else {
			if (proxy != null) {
				proxy.releaseRef();
			}

			TimImageProxy original = sourceImages[idx];
			if (original == null) {
				// A slot with no source image copies the format flags of proxies[0], so slot 0
				// must already exist in this array.
				original = proxies[0];
			}

			proxy = TimImageProxy.create(width, height, original.getFlagsLow());
			
			proxies[idx] = proxy;
		}
		
		proxy.setScaleAndBounds(scale, rect);
		
		// The stroke image is filled by StrokeRenderer, never from a source image.
		if (idx == IMAGE_STROKE) {
			// With no owner, the stroke proxy is never treated as tied to a source image.
			proxy.setOwner(null);
		} else {		
			final TimImageProxy original = sourceImages[idx];
			if (original == null) {
				// No source image: render the filter output from the first image
				final FilterBase sess = getFilter();
				if (sess != null) {
					final TimImageProxy source0 = proxies[0];
					
					final SCImageFilter task = (SCImageFilter)
						new SCImageFilter().attach(proxy);

					task.addSlot(source0, 0);
					
					task.filter = sess;
				
					TaskManager.getInstance().addTask(task);
					
					task.go();
				}
			} else { 
				proxy.setOwner(original);
				
				BitmapDrawTask drawTask =
					BitmapDrawTask.createScaled(proxy, original);

				// The draw task gets proxies[firstRender] as input slot 1 only when firstRender is
				// not the source slot and either the default mode equals the 'mix ' constant or
				// this is the source slot. For example, renderLayers with an alpha image asks for
				// the source slot with firstRender = IMAGE_ALPHA, so the source draw takes the
				// alpha proxy as its second input.
				if (firstRender != IMAGE_SOURCE && (
					defaultBlendMode == 1835628576 || idx == IMAGE_SOURCE))
				{
					drawTask.addSlot(proxies[firstRender], 1);
				}
				
				if (notifyMethod != null) {
					drawTask.addTarget(this, notifyMethod);
				}
				TaskManager.getInstance().addTask(drawTask);
				drawTask.go();
			}
		}
		
		return proxy;
	}

	/**
	 * historyDocument must be a ProxyHolder because of the cast below. The alpha source is kept
	 * from the first binding, and hasMultipleLayers is only ever set, never cleared.
	 */
	public void bindSource(final HistoryDocument historyDocument, final PicDocument picDocument) {
		source = historyDocument;
		
		filterInput = picDocument;

		// The source slot is replaced on every binding, unlike the alpha slot.
		sourceImages[IMAGE_SOURCE] =
			picDocument.sourceImageProxy();
		if (sourceImages[IMAGE_ALPHA] == null) {
			sourceImages[IMAGE_ALPHA] =
				picDocument.sourceAlphaProxy();
		}
		
		// The paint history's proxy only carries the stroke size and format; StrokeRenderer
		// fills the stroke image from the history's canvas.
		LayoutItem strokeFormat = ((ProxyHolder) historyDocument).getProxy();
		TimImageProxy strokeProxy = (TimImageProxy) new TimImageProxy().setSize(strokeFormat.width, strokeFormat.height);
		strokeProxy.setFlags(strokeFormat.getFlagsLow());
		sourceImages[IMAGE_STROKE] = strokeProxy;
		
		// Only sets the flag; a later binding with flags of 1 or less leaves it set.
		if (strokeProxy.getFlagsLow() > 1) {
			hasMultipleLayers = true;
		}

		final TimImageProxy proxy = picDocument.sourceImageProxy();
		zoomController.setContentSize(proxy.width, proxy.height);
		
		// Bit 0x400000 gates both render methods, which return early while it is clear; bit
		// 0x800000 is read and cleared by didRenderViewImage, which then copies the page size, and
		// unless tiling the zoom matrix, into the state.
		flags |= 0x400000 | 0x800000;

		updateTransform();
		zoomController.zoomToFit(false);
		
		zoomController.setZoomListener(this);
		// The first view render needs the tile that the view shows.
		invalidateOrReset();
	}
	
	/**
	 * Builds a BlendLayerTask on the sprite. The slots are 0 for source, 1 for alpha, 8 or 10 for
	 * stroke, 10 for top and 11 for blend. Blend mode and opacity come from a BlendFilter owner,
	 * otherwise the default mode at full opacity. notifyMethod becomes the task's target.
	 */
	void renderLayers(
		final CanvasSprite sprite, final TimImageProxy[] dstImages,
		final VersionStamp sourceVersion, final BrushFilter strokeCanvas,
		final Method notifyMethod) {
		final float scale = sprite.scale;
		final CGRect rect = sprite.bounds;
		// Pixel size of the proxies; for example, bounds of 400 by 300 at scale 0.5 give 200 by
		// 150.
		final float width = Math.round(rect.width * scale);
		final float height = Math.round(rect.height * scale);
		
		// The stroke proxy must already be in dstImages; both render methods obtain it before
		// calling this.
		final TimImageProxy lowerProxy = dstImages[IMAGE_STROKE];
		final boolean hasAlpha = sourceImages[IMAGE_ALPHA] != null;
		
		int topBlendMode = defaultBlendMode;
		float topOpacity = 1.f;
		
		final Object metadata = sprite.getOwner();
		if (metadata instanceof BlendFilter) {
			topBlendMode = ((BlendFilter) metadata).blendMode;
			topOpacity = ((BlendFilter) metadata).amount;
		}
		
		final BlendLayerTask blendTask = (BlendLayerTask)
			new BlendLayerTask().attach(sprite);
		
		blendTask.blendMode = topBlendMode;
		blendTask.opacity = topOpacity;
		
		blendTask.backgroundColor =
			Color.DKGRAY;
		
		int alphaRenderFrom = IMAGE_SOURCE;
		TimImageProxy alphaProxy;

		if (hasAlpha) {
			alphaProxy =
				obtainProxy(dstImages, IMAGE_ALPHA, IMAGE_SOURCE, scale, rect, width, height, null);
			blendTask.addSlot(alphaProxy, 1);

			alphaRenderFrom = IMAGE_ALPHA;
			// In 'mix ' mode with no blend image, the source slot is drawn from the source itself
			// rather than from alpha.
			if (topBlendMode == 1835628576 && sourceImages[IMAGE_BLEND] == null) {
				alphaRenderFrom = IMAGE_SOURCE;
			}
		} else {
			alphaProxy = null;
		}

		blendTask.addSlot(
			obtainProxy(dstImages, IMAGE_SOURCE, alphaRenderFrom, scale, rect, width, height, null), 0);

		if (hasMultipleLayers) {
			// With multiple layers the stroke image takes slot 10, where the top image would
			// otherwise go, and no top or blend proxy is built.
			blendTask.loadSlot(lowerProxy, 10);
		} else {
			blendTask.loadSlot(lowerProxy, 8);
	
			// Modes with 0x80 in the top byte take no top image
			if ((topBlendMode & 0xFF000000) != Integer.MIN_VALUE) {
				if (sourceImages[IMAGE_BLEND] != null) {
					blendTask.addSlot(obtainProxy(dstImages, IMAGE_BLEND,
						IMAGE_SOURCE, scale, rect, width, height, null), 11);
					// When a blend image exists, the top image is drawn from the blend proxy
					// instead of from the alpha or source slot.
					alphaRenderFrom = IMAGE_BLEND;
				} else if (topBlendMode == 1835628576 && hasAlpha) {
					blendTask.addSlot(alphaProxy, 11);
				}

				blendTask.addSlot(obtainProxy(dstImages, IMAGE_TOP,
					alphaRenderFrom, scale, rect, width, height, null), 10);
			}
		}

		TaskManager.getInstance().addTask(blendTask);
		blendTask.addTarget(this, notifyMethod);
		blendTask.go();
	}
	
	/**
	 * Only a PaintHistoryController source yields a task; the boolean passed to resetChanges is
	 * true when the image scale is below 0.9. The notify method runs at once if the task has
	 * already finished, otherwise when it finishes.
	 */
	boolean scheduleRender(final TimImageProxy image, final Method notifyMethod) {
		if (source instanceof PaintHistoryController) {
			final PaintHistoryController history = (PaintHistoryController) source;

			final ObjectTask task =
				history.resetChanges(image.scale < 0.9f);
			if (task != null) {
				if (notifyMethod == null) {
					// Nothing to notify
				} else if (task.isFinished()) {
					ReflectBase.invoke(this, notifyMethod, false);
				} else {
					task.addTarget(this, notifyMethod);
				}
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onPrepareDraw(final AboutPanel.DrawContext ctx) {
		final RenderState mask = (RenderState) ctx.panel;
		
		final RectF modifiedRect = ctx.tempRectF;
		final Matrix transformMatrix = ctx.matrix;
		
		// A dirty state is handled as the no-filter case: it counts as a changed view and skips
		// the screen mapping and the view request below.
		final boolean noFilter = mask.dirty;
		final boolean hadFilter = wasEnabled;
		
		wasEnabled = !noFilter;
		
		final CanvasSprite sprite = mask.viewImage;
		final boolean hasSprite = sprite != null;

		boolean needsViewRender = true;

		final boolean viewChanged;
		if (!noFilter && hasSprite) {
			viewChanged = !sprite.sameScaleAndBounds(mask.scale, mask.visibleRect);
		} else {
			viewChanged = true;
		}
		
		if (hasSprite) {
			// Cleared so that only drawing done in this pass marks a region to reblend.
			drawContext.dirtyRect.copyFrom(CGRect.NULL);
			
			boolean didDraw = false;

			final TimImageProxy[] proxies = viewProxies;
			final TimImageProxy shadow = (TimImageProxy) proxies[IMAGE_STROKE];
			
			// Patching needs the view stroke proxy and the sprite that the last view render
			// produced.
			final boolean canUseViewImage = shadow != null && sprite == pendingImage;
			
			final VersionStamp sourceVersion =
				sprite.getStamp();
			final HistoryDocument history =
				mask.history;
			
			VersionStamp filterVersion =
				((ProxyHolder) source).getProxy().getStamp();
	
			needsViewRender = !VersionStamp.isSame(filterVersion, sourceVersion);

			boolean needsRebuild;
			if (needsViewRender) {
				needsRebuild = true;
				if (canUseViewImage) {
					// pendingImage is also read and cleared under this lock in
					// renderViewImageIfNeeded, so the flag is set only while this sprite is still
					// the pending one.
					synchronized (this) {
						if (pendingImage == sprite) {
							isPendingRender = true;
						}
					}
					if (isPendingRender) {
						final VersionStamp currentVersion =
							shadow.getStamp();
						
						needsRebuild = !VersionStamp.isSame(filterVersion, currentVersion);
						if (needsRebuild) {
							// An index of -1 means the stroke proxy's stamp is not in the history,
							// so needsRebuild stays true and nothing is replayed.
							int index = history.findVersionIndex(currentVersion);
							
							if (index != -1) {
								drawContext.setOwner(shadow);
								shadow.reset2();
								
								final TimestampList timeline = history.history;
								final int changeCount = timeline.size();
								
								// Replay the actions made since the view image was drawn
								while (true) {
									// Replay starts at the index findVersionIndex returned and
									// ends with needsRebuild false once every action is applied;
									// only FilterCanvasActions are drawn, and a
									// TransformCanvasAction stops the replay and forces a rebuild.
									if (index >= changeCount) {
										needsRebuild = false;
										break;
									}
									final BaseAction action = timeline.actions.get(index);
									if (action instanceof FilterCanvasAction) {
										if (action instanceof TransformCanvasAction) {
											needsRebuild = true;
											break;
										}
										drawContext.setStamp(timeline.timestamps[index], true);
										drawContext.applyChange(action);
									}
									index++;
								}

								// The stroke proxy is marked done even when replay stopped at a
								// transform.
								shadow.onDone((ErrorInfo) null);
								
								didDraw = true;
							}
						}
					}
				}
			} else {
				needsRebuild = false;
			}
			
			int strokeColor = 0;
			int strokeHandle = 0;
			// The live action is drawn only when no rebuild is pending and the sprite still
			// matches the visible rect.
			if (!needsRebuild && !viewChanged && canUseViewImage) { 
				final BaseAction action = mask.action;
				if (action != null) {
					if (!isPendingRender) {
						synchronized (this) {
							if (pendingImage == sprite) {
								isPendingRender = true;
							}
						}
					}
					if (isPendingRender) {
						final VersionCounter strokeModifiedCounter =
							mask.strokeVersion;

						if (action instanceof StrokeAction) {
							drawContext.setOwner(shadow);
							final BrushSettings brush = mask.brush;
							// The stroke handle from drawContext's proxy and the brush colour are
							// passed to the native blend below.
							drawContext.applyStroke((StrokeAction) action, brush, mask.strokeScale, false);
	
							strokeHandle = ((TimImageProxy) drawContext.peekProxy()).nativeHandle;
							strokeColor = brush.color;
						} else {
							// An opacity change affects the whole image, so the dirty region
							// becomes the sprite's full bounds.
							drawContext.dirtyRect.copyFrom(sprite.bounds);
							
							final Object metadata = sprite.getOwner();
							if (metadata instanceof BlendFilter) {
								((BlendFilter) metadata).amount = ((SCKeyFloatAction) action).value; 
							}
						}
		
						// The sprite is stamped with the stroke counter rather than the source
						// version, and no view render is requested because the sprite is patched
						// in place.
						filterVersion = strokeModifiedCounter;
						didDraw = true;
						needsViewRender = false;
					}
				}
			}
			
			final CGRect rect = drawContext.dirtyRect;

			if (!CGRect.isNull(rect)) {
				if (didDraw) {
					final float scale = shadow.scale;
					
					final CGRect imageRect = shadow.bounds;
					
					// Converts the dirty rect into pixel origin and extent within the stroke
					// proxy, clamped at its edges. For example, rect x 120 with width 100, image x
					// 100 and scale 0.5 give originX 10 and a right edge of ceil(60) = 60, which
					// stays within a width of 200, so boundsX is 50.
					final float offsetX = rect.x - imageRect.x;
					final int originX;
					if (offsetX < 0) {
						originX = 0; 
					} else {
						originX = (int) (offsetX * scale);
					}
	
					final float offsetY = rect.y - imageRect.y;
					final int originY;
					if (offsetY < 0) {
						originY = 0; 
					} else {
						originY = (int) (offsetY * scale);
					}
					
					final int boundsX = Math.min((int) Math.ceil((rect.x + rect.width - imageRect.x) * scale),
						(int) shadow.width) - originX;
					final int boundsY = Math.min((int) Math.ceil(scale * (rect.y + rect.height - imageRect.y)),
						(int) shadow.height) - originY;
					
					// An empty or fully clipped region skips the reblend.
					if (boundsX > 0 && boundsY > 0) {
						int topBlendMode =
							defaultBlendMode;
						
						float topOpacity = 1.f;
						
						final Object metadata =
							sprite.getOwner();
						if (metadata instanceof BlendFilter) {
							topBlendMode = ((BlendFilter) metadata).blendMode;
							topOpacity = ((BlendFilter) metadata).amount;
						}

						// The sprite is reset and begun before its bitmap is written, and ended
						// after onDone.
						sprite.reset2();
						sprite.begin();
						final Bitmap topBitmap =
							sprite.getBitmap();

						boolean fillBackground = false;
						
						final TimImageProxy alphaProxy =
							(TimImageProxy) proxies[IMAGE_ALPHA];

						final int alphaHandle;
						// Whenever an alpha image exists the result is filled with the background
						// colour afterwards.
						if (alphaProxy != null) {
							alphaHandle =
								alphaProxy.nativeHandle;

							fillBackground = true;
						} else {
							alphaHandle = 0;
						}

						int topHandle = 0;
						final int blendHandle, layerHandle;
						// In the layered path the stroke proxy is the top layer and there are no
						// blend or layer inputs, matching renderLayers.
						if (hasMultipleLayers) {
							topHandle = shadow.nativeHandle;
							
							blendHandle = 0;
							
							layerHandle = 0;
						} else {
							final TimImageProxy topProxy =
								(TimImageProxy) proxies[IMAGE_TOP];
							if (topProxy != null) {
								topHandle = topProxy.nativeHandle;
	
								final TimImageProxy blendProxy =
									(TimImageProxy) proxies[IMAGE_BLEND];
								if (blendProxy != null) {
									blendHandle = blendProxy.nativeHandle;
									
									if (topBlendMode == 1835628576) {
										fillBackground = true;
									}
								} else if (topBlendMode == 1835628576) {
									// With no blend image, 'mix ' mode uses the alpha image as the
									// blend input, as slot 11 does in renderLayers.
									blendHandle = alphaHandle;
								} else {
									blendHandle = 0;
								}
							} else {
								blendHandle = 0;
							}
							
							layerHandle =
								shadow.nativeHandle;
						}

						SCImageFilter.blend_layer_toBitmap(topBlendMode, topOpacity,
								((TimImageProxy) proxies[IMAGE_SOURCE]).nativeHandle, alphaHandle, 0, 0,
								topHandle, blendHandle, layerHandle,
								strokeHandle,
								strokeColor,
								originX, originY,
								boundsX, boundsY,
								topBitmap);

						if (fillBackground) {
							// Dark grey matches the background colour that renderLayers gives the
							// blend task.
							TimImageProxy.blendBitmap_withBackgroundColor_rect(
								topBitmap, Color.DKGRAY, originX, originY,
								boundsX, boundsY);
						}
						
						// If a rebuild is still needed the sprite keeps its old stamp, so it does
						// not look current.
						if (!needsRebuild) {
							sprite.setStamp(filterVersion);
						}
						sprite.onDone((ErrorInfo) null);
						sprite.end();
					}
					// Only reached when the region was drawn, so a view render is still wanted
					// only if the patch could not bring the sprite fully up to date.
					needsViewRender = didDraw && needsRebuild;
				}
		
				if (!noFilter) {
					// Maps the dirty rect to screen space with the state's matrix, grows it by 2
					// pixels on each side and rounds it outward into the clip.
					transformMatrix.setValues(((AffineMatrix) mask.copyAt(0)).toMatrix3x3(
							ctx.matrixValues, Scale.scale));
					final RectF dirtyRect = rect.toRectF(modifiedRect);
					transformMatrix.mapRect(dirtyRect);
					dirtyRect.inset(-2.0F, -2.0F);
					
					dirtyRect.roundOut(ctx.clip);
				}
			}
		}

		// Clearing the flag here lets renderViewImageIfNeeded run again.
		if (isPendingRender) {
			isPendingRender = false;
		}

		if (viewChanged) {
			needsViewRender = true;
		}

		// A clean state requests a view render when needed, while the first dirty frame after a
		// clean one starts a full render.
		if (!noFilter) {
			if (needsViewRender) {
				requestViewRender();
			}
		} else if (hadFilter) {
			ReflectBase.invoke(this, renderFullImageMethod, false);
		}

		if (!noFilter) {
			computeBounds(ctx);
		}
	}
	
	public void onReset() {
		markDirty();
	}
	
	FilterBase getFilter() {
		return renderSession.getFilter();
	}
	
	@Override
	public void onDraw(final AboutPanel.DrawContext ctx) {
		final Canvas canvas = ctx.canvas;
		final RenderState mask = (RenderState) ctx.panel;
		final Rect dstRect = ctx.tempRect;
		final RectF srcRect = ctx.tempRectF;
		final Paint paint = ctx.paint;
		
		final BitmapSprite topImg = mask.viewImage;
		final boolean drawTop =
			topImg != null && topImg.isReady();
		
		final BitmapSprite baseImg = mask.fullImage;
		final boolean drawBase = baseImg != null && baseImg.isReady();
		
		final AffineMatrix topMatrix = (AffineMatrix) mask.copyAt(0);
		final Matrix matrix = ctx.matrix;
		
		matrix.setValues(topMatrix.toMatrix3x3(ctx.matrixValues, Scale.scale));

		final boolean hasBitmap = drawWithOverlay(ctx, drawTop, topImg, false);
		
		if (drawTop) {
			// The context's transfer mode applies only to sprites with the flag bit set.
			paint.setXfermode(!topImg.hasFlagBit() ? null : ctx.xfermode);
			// 1: matrix save flag
			canvas.save(1);
			canvas.concat(matrix);
			{
				if (hasBitmap) {
					if (drawBase) {
						// This integer rect covering the bitmap's scaled pixel size is passed as
						// the source region, and the sprite bounds in page coordinates are the
						// destination mapped by the concatenated matrix.
						dstRect.set(0, 0, Math.round(baseImg.getScaledWidth()), Math.round(baseImg.getScaledHeight()));

						canvas.drawBitmap(baseImg.getBitmap(), dstRect,
							baseImg.bounds.toRectF(srcRect), paint);
					} else {
						// Red shows a full image that exists but is not ready yet; white means
						// there is no full image.
						final int baseColor;
						if (baseImg != null) {
							baseColor = Color.RED;
						} else {
							baseColor = Color.WHITE;
						}
						
						paint.setColor(baseColor);

						canvas.drawRect(0.0F, 0.0F, mask.pageWidth, mask.pageHeight, paint);
					}
				}
				
				if (drawTop) {
					dstRect.set(0, 0, Math.round(topImg.getScaledWidth()), Math.round(topImg.getScaledHeight()));

					canvas.drawBitmap(topImg.getBitmap(), dstRect, topImg.bounds.toRectF(srcRect), paint);
				}
			}
			canvas.restore();
		}
		// The transfer mode and alpha are reset so later drawing with the shared paint is not
		// affected.
		paint.setXfermode(null);
		
		drawElements(ctx);

		paint.setAlpha(255);
	}

	PicDocument getFilterInput() {
		return filterInput;
	}

	@Override
	public void didRenderFullImage(final CanvasSprite sprite) {
		displayMode &= ~8;

		if ((filterInput != null) && sprite != null && sprite.isReady()) {
			sprite.setStamp(fullProxies[IMAGE_STROKE].getStamp());
			
			advance().setFullImage(sprite);
			
			endUpdate();

			if ((displayMode & 0x10) != 0) {
				runPendingAction();
			}
		}
	}
	
	/**
	 * Accepts the sprite only if its scale and bounds still match the state's visible rect; both
	 * tiling branches reject it when the rect has changed.
	 */
	public void didRenderViewImage(final CanvasSprite sprite) {
		boolean isAcceptable = true;
		displayMode &= ~4;
		
		getOwner().clearProgress();

		if (sprite != null && sprite.isReady() && (filterInput != null)) {
			final boolean isTiling = isFullImageRendered();

			final RenderState mask = current();

			final boolean rectChanged =
				!sprite.sameScaleAndBounds(mask.scale, mask.visibleRect);
			
			final boolean sizeChanged = (flags & 0x800000) != 0;
			
			if (isTiling) {
				if (rectChanged) {
					isAcceptable = false;
				}
			} else if (rectChanged) {
				isAcceptable = false;
			}
			
			if (isAcceptable) {
				final RenderState result =
					advance();
				
				// The size-change bit set in bindSource is consumed by the first accepted view
				// image, which copies the source page size into the state.
				if (sizeChanged) {
					flags &= ~0x800000;
					
					final TimImageProxy sourceProxy =
						getFilterInput().sourceImageProxy();
					
					result.pageWidth = sourceProxy.width;
					result.pageHeight = sourceProxy.height;
					
					if (!isTiling) {
						result.setMatrix(zoomController.getMatrix());
					}
				}
				result.setViewImage(sprite);
				
				endUpdate();

				runPendingAction();
			}
			
			// Outside tiling, a rejected image or a refresh requested during the render starts
			// another view render.
			if ((!isAcceptable || renderPending) && !isTiling) {
				ReflectBase.invoke(this, renderViewImageMethod, false);
			}
		}
	}
	
	public ObjectTask findRenderTask() {
		return getRenderSession().applyFilter(
				sourceImages, IMAGE_SOURCE,
				IMAGE_ALPHA, IMAGE_TOP, IMAGE_BLEND);	
	}

	public void markDirty() {
		// Bit 0x10 is read by isReadyToDraw and didRenderFullImage; bit 0x20 is cleared by
		// consumeViewBitmap.
		displayMode |= 0x10 | 0x20;
	}
	
	public void refreshFilter() {
		renderPending = true;

		if (getFilter() instanceof BlendFilter) {
			// For a blend filter, the history's current item becomes the live action that
			// onPrepareDraw applies to the view sprite.
			advance().action = source.getCurrentItem();
			
			endUpdate();
		}
	}
	
	/**
	 * Returns false while a view render is running or has just started, and while a needed full
	 * render is in progress; bit 0x10 is cleared only once the full image is not needed or is
	 * current.
	 */
	public boolean isReadyToDraw() {
		if (!isActive()) {
			return false;
		}
		
		if (renderViewImageIfNeeded()) {
			return false;
		}
		if ((displayMode & 0x10) != 0) {
			final CGSize size = getSize();
			if (!current().viewImage.fitsBoundsAt(size.width, size.height) && renderFullImageIfNeeded()) {
				return false;
			}
			
			displayMode &= ~0x10;
		}
		
		return true;
	}

	public void requestViewRender() {
		// Bit 4 marks a view render in flight, so repeated requests do not start a second one.
		if ((displayMode & 4) == 0) {
			ReflectBase.invoke(this, renderViewImageMethod, false);
		}
	}

	public BitmapSprite consumeViewBitmap() {
		displayMode &= ~0x20;
		
		return current().viewImage;
	}

	public BitmapSprite getFullBitmap() {
		return current().fullImage;
	}

	@Override
	public boolean renderFullImageIfNeeded() {
		if ((displayMode & 8) != 0) {
			return true;
		} else if (!(filterInput != null)) {
			return true;
		} else if ((flags & 0x400000) == 0) {
			return true;
		}

		final VersionStamp sourceVersion =
			((ProxyHolder) source).getProxy().getStamp();
		
		CanvasSprite fullImage = current().fullImage;

		final FilterBase renderSess =
			getFilter();
		final boolean isBlendFilter =
			renderSess instanceof BlendFilter;

		if (fullImage != null) {
			if (VersionStamp.isSame(sourceVersion, fullImage.getStamp())) {
				if (!isBlendFilter) {
					return false;
				}
				final Object metadata =
					fullImage.getOwner();
				if (metadata != null && metadata.getClass() == renderSess.getClass()
						&& ((FilterBase) metadata).merge(renderSess, false)) {
					return false;
				}
			}
			// A full image held elsewhere is not rendered into; a sprite from the pool is used
			// instead.
			if (fullImage.hasRefs()) {
				fullImage = null;
			}
		}
		
		CanvasSprite sprite;
		if (fullImage == null) {
			final float maxWidth = CanvasSprite.lock.width;
			final float maxHeight = CanvasSprite.lock.height;
			
			sprite = null;

			// Reuse the first full-size sprite that is not in use
			for (final CanvasSprite curSprite : CanvasSprite.dirtyList) {
				if (!curSprite.hasRefs()) {
					sprite = curSprite;

					break;
				}
			}
			
			if (sprite == null) {
				sprite = new CanvasSprite();
				
				CanvasSprite.dirtyList.add(sprite);
			} else {
				sprite.reset2();
			}

			final TimImageProxy original = sourceImages[IMAGE_SOURCE];
			sprite.fitToBounds(original.width, original.height, maxWidth, maxHeight);
		} else {
			sprite = fullImage;
		}

		final float scale = sprite.scale;
		final CGRect rect = sprite.bounds;

		final TimImageProxy strokeProxy = fullProxies[IMAGE_STROKE];
		
		final boolean strokeIsCurrent =
			strokeProxy != null && strokeProxy.isReady() &&
				strokeProxy.sameScaleAndBounds(scale, rect) &&
				VersionStamp.isSame(sourceVersion, strokeProxy.getStamp());

		boolean didStartRender = false;
		
		if (!strokeIsCurrent) {
			final float width = Math.round(rect.width * scale);
			final float height = Math.round(rect.height * scale);
			
			final TimImageProxy proxy = obtainProxy(
				fullProxies, IMAGE_STROKE, IMAGE_SOURCE, scale, rect, width, height, null);

			// A null result means the stroke is not ready; scheduleRender reruns this method when
			// its task finishes.
			if (StrokeRenderer.render(source, sourceVersion, proxy, null, null, null) == null) {
				scheduleRender(proxy, renderFullImageMethod);

				didStartRender = true;
			}
		}

		// For resizable sessions the filter task must finish first, after which this method runs
		// again.
		if (getRenderSession().isResizable()) {
			final ObjectTask task = findRenderTask();
			if (task != null) {
				if (!task.isFinished()) {
					task.addTarget(this, renderFullImageMethod);
				} else {
					ReflectBase.invoke(this, renderFullImageMethod, false);
				}

				didStartRender = true;
			}
		}
		
		// With every input ready, the busy bit is set and the sprite owner records the filter (a
		// merged or copied BlendFilter, else null) before composing.
		if (!didStartRender) {
			displayMode |= 8;

			if (isBlendFilter) {
				final Object metadata =
					sprite.getOwner();
				if (metadata != null && metadata.getClass() == renderSess.getClass()) {
					((FilterBase) metadata).merge(renderSess, true);
				} else {
					sprite.setOwner(renderSess.copy());
				}
			} else {
				sprite.setOwner((Object) null);
			}
			
			renderLayers(sprite, fullProxies,
				sourceVersion, null, didRenderFullImageMethod);
		}
		return true;
	}
	
	/**
	 * Mirrors renderFullImageIfNeeded for the visible rect and returns false only when the
	 * existing view image matches scale, bounds, source stamp and filter or blend mode.
	 */
	public boolean renderViewImageIfNeeded() {
		if ((displayMode & 4) != 0) {
			return true;
		} else if (!(filterInput != null)) {
			return true;
		} else if ((flags & 0x400000) == 0) {
			return true;
		}

		final VersionStamp sourceVersion =
			((ProxyHolder) source).getProxy().getStamp();

		final RenderState state = current();

		final float originalScale = state.scale;
		final CGRect rect = state.visibleRect;
		final float originalWidth = state.viewWidth;
		final float originalHeight = state.viewHeight;

		// Cleared here so a refresh requested during this render is seen by didRenderViewImage.
		renderPending = false;

		final CanvasSprite cannedImage =
			state.viewImage;

		final FilterBase renderSess =
			getFilter();
		final boolean isBlendFilter = renderSess instanceof BlendFilter;

		if (cannedImage != null) {
			synchronized (this) {
				if (isPendingRender) {
					return true;
				}
				
				if (cannedImage.sameScaleAndBounds(originalScale, rect)
						&& VersionStamp.isSame(sourceVersion, cannedImage.getStamp())) {
					final Object metadata =
						cannedImage.getOwner();
					
					if (isBlendFilter) {
						if (metadata != null && metadata.getClass() == renderSess.getClass()
								&& ((FilterBase) metadata).merge(renderSess, false)) {
							return false;
						}
					} else if ((metadata instanceof Integer ? ((Integer) metadata).intValue() : 1835628576)
							== defaultBlendMode) {
						return false;
					}
				}

				// Cleared so onPrepareDraw stops patching an image that is about to be replaced.
				pendingImage = null;
			}
		}

		final TimImageProxy strokeProxy = viewProxies[IMAGE_STROKE];
		final boolean strokeIsCurrent =
			strokeProxy != null && strokeProxy.isReady() &&
				strokeProxy.sameScaleAndBounds(originalScale, rect) &&
				VersionStamp.isSame(sourceVersion, strokeProxy.getStamp());

		boolean didStartRender = false;

		if (!strokeIsCurrent) {
			final float width = Math.round(rect.width * originalScale);
			final float height = Math.round(rect.height * originalScale);
			
			final TimImageProxy proxy = obtainProxy(
				viewProxies, IMAGE_STROKE, IMAGE_SOURCE, originalScale, rect, width, height, null);

			// Unlike the full pipeline, the view stroke is drawn through drawContext, which later
			// patches the same proxy.
			if (StrokeRenderer.render(source, sourceVersion, proxy, drawContext, null, null) == null) {
				scheduleRender(proxy, renderViewImageMethod);

				didStartRender = true;
			}
		}

		if (getRenderSession().isResizable()) {
			final ObjectTask task =
				findRenderTask();

			if (task != null) {
				if (!task.isFinished()) {
					task.addTarget(this, renderViewImageMethod);
				} else {
					ReflectBase.invoke(this, renderViewImageMethod, false);
				}

				didStartRender = true;
			}
		}

		if (didStartRender) {
			return true;
		}

		displayMode |= 4;
		
		// With no full image, a visible rect that does not fit the view size also starts a full
		// render.
		if (state.fullImage == null) {
			final CGSize size = getSize();
			if (!LayoutItem.fitsBounds(rect, originalScale, size.width, size.height)) {
				renderFullImageIfNeeded();
			}
		}
		
		// Prefer a free sprite of the right size, else the last free one
		CanvasSprite sprite = null;
		for (final CanvasSprite curSprite : CanvasSprite.registry) {
			if (!curSprite.hasRefs()) {
				sprite = curSprite;

				if (curSprite.sameSize(originalWidth, originalHeight)) {
					break;
				}
			}
		}
		if (sprite == null) {
			sprite =
				new CanvasSprite();

			CanvasSprite.registry.add(sprite);
		} else {
			sprite.reset2();
		}

		sprite.updateSize(originalWidth, originalHeight);
		sprite.setScaleAndBounds(originalScale, rect);
		// The sprite is stamped with the source version up front, so onPrepareDraw and the next
		// check compare against that version.
		sprite.setStamp(sourceVersion);
		
		final Object metadata =
			sprite.getOwner();
		
		if (isBlendFilter) {
			if (metadata != null && metadata.getClass() == renderSess.getClass()) {
				((FilterBase) metadata).merge(renderSess, true);
			} else {
				sprite.setOwner(renderSess.copy());
			}
		} else {
			final int currentBlendMode;
			
			// Any owner that is not an Integer gets the complement of the default mode so that it
			// never matches and is always replaced. 'mix ' is stored as a null owner and any other
			// default mode as an Integer.
			if (metadata instanceof Integer) {
				currentBlendMode = (Integer) metadata;
			} else if (metadata != null) {
				currentBlendMode = ~defaultBlendMode;
			} else {
				currentBlendMode = 1835628576;
			}
			
			if (currentBlendMode != defaultBlendMode) {
				if (defaultBlendMode != 1835628576) {
					sprite.setOwner(Integer.valueOf(defaultBlendMode));
				} else {
					sprite.setOwner((Object) null);
				}
			}
		}

		// Set before the render starts so onPrepareDraw can patch this sprite while it is pending.
		pendingImage =
			sprite;
		renderLayers(sprite, viewProxies,
			sourceVersion, drawContext, ReflectBase.findMethod(this,
				"didRenderViewImage", CanvasSprite.class));

		return true;
	}
}
