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
import com.ixrerel.PicSay.Action.ActionDocument;
import com.ixrerel.PicSay.Action.CanvasAction;
import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.PicSay.Action.TransformCanvasAction;
import com.ixrerel.PicSay.Filters.BlendFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Tasks.BlendTask;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.LayerStack;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.Task;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.TimestampList;
import com.ixrerel.Shared.VersionCounter;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.render.Layer;

import java.lang.reflect.Method;

import app.core.ErrorInfo;
import app.core.ReflectBase;
import app.view.ProgressActivity;
import app.view.Scale;

/**
 * Renders the active filter over the document by blending up to five images: source, alpha,
 * stroke, top and blend. View-sized and full-sized renders each keep their own proxy set, and a
 * pending view sprite can be patched in place as strokes arrive.
 */
public class FilterRenderer extends ImageRenderer<FilterRenderer.RenderState> {
	public static class RenderState extends VersionedFile.State {
		BaseAction action;
		BrushSettings brush;
		float strokeScale;
		
		final VersionCounter strokeVersion = new VersionCounter();
		final HistoryDocument history;
		
		public RenderState() {
			TimImageProxy image = new TimImageProxy();
			history = new HistoryDocument().setOwner(image);

			history.open();
		}
		
		/**
		 * The identity check keeps a same-instance call from releasing the brush before retaining
		 * it. Every non-null brush stored here holds one retain.
		 */
		public void setBrush(final BrushSettings brushSettings) {
			if (brush != brushSettings) {
				if (brush != null) {
					brush.release();
				}
				if (brushSettings != null) {
					brushSettings.retain();
				}

				brush = brushSettings;
			}
		}
		
		/**
		 * The brush goes through setBrush so retain counts stay balanced. The action reference is
		 * shared with the source state.
		 */
		@Override
		public void copyFrom(final Object source) {
			final RenderState src = (RenderState) source;
			super.copyFrom(src);

			action = src.action;
			setBrush(src.brush);
			strokeScale = src.strokeScale;

			strokeVersion.assign(src.strokeVersion);
			history.copyFrom(src.history);
		}
		
		@Override
		public void release() {
			setBrush(null);
			
			super.release();
		}
	}

	// 'norm'; 1835628576 below is 'mix '
	int defaultBlendMode = 1852797549;
	boolean hasMultipleLayers;
	boolean wasEnabled;
	
	final float scale = 1.f;
	
	private boolean renderPending;
	boolean isPendingRender;
	
	HistoryDocument source;
	PicDocument filterInput;

	private static final Method renderViewImageMethod =
		ReflectBase.findMethod(FilterRenderer.class, "renderViewImageIfNeeded", new Class[0]);
	
	/**
	 * The arrays are indexed by the IMAGE_* constants below, so their length 5 is IMAGE_BLEND + 1.
	 */
	final TimImageProxy[] sourceImages = new TimImageProxy[5], viewProxies = new TimImageProxy[5], fullProxies = new TimImageProxy[5];
	public FilterSession renderSession;
	TimImageProxy pendingImage;

	StrokeCanvas drawContext = new StrokeCanvas();
	
	static final int IMAGE_SOURCE = 0;
	static final int IMAGE_ALPHA = 1;
	static final int IMAGE_STROKE = 2;
	static final int IMAGE_TOP = 3;
	static final int IMAGE_BLEND = 4;
	
	public FilterRenderer(final ProgressActivity activity) {
		super(activity, new RenderState());

		drawContext.prepare();
	}
	
	FilterSession getRenderSession() {
		return renderSession;
	}
	
	/**
	 * Returns proxies[idx] at width x height. A proxy of that size that is not in use is reused.
	 * If it is ready and matches scale and rect, it is returned untouched; otherwise it is
	 * invalidated and refilled. With no source image for idx, the channel count comes from
	 * proxies[0], so the source proxy must already exist.
	 */
	public TimImageProxy obtainProxy(
		TimImageProxy[] proxies, final int idx, final int firstRender,
		float scale, final CGRect rect, final float width, final float height,
			final Method notifyMethod) {
		TimImageProxy proxy = proxies[idx];
		
		if (proxy != null && proxy.width == width && proxy.height == height && !proxy.isInUse()) {
			if (proxy.isReady()) {
				if (proxy.matches(scale, rect)) {
					// The top and blend images must still come from the same source image
					if (idx != IMAGE_TOP && idx != IMAGE_BLEND) {
						return proxy;
					}
					final TimImageProxy original = sourceImages[idx];

					if (proxy.getObject() == original) {
						return proxy;
					}
				}
				proxy.invalidate();
			}
		} else {
			if (proxy != null) {
				proxy.release();
			}

			TimImageProxy original = sourceImages[idx];
			if (original == null) {
				original = proxies[0];
			}

			proxy = TimImageProxy.create(width, height, original.getChannelCount());
			
			proxies[idx] = proxy;
		}
		
		proxy.setScaleAndRect(scale, rect);
		
		// The stroke image is filled by a StrokeLoader, never from a source image.
		if (idx == IMAGE_STROKE) {
			proxy.setObject(new StrokeLoader());
		} else {		
			final TimImageProxy original = sourceImages[idx];
			if (original == null) {
				// No source image: render the filter output from the first image
				final Filter sess = getFilter();
				// With no filter, the proxy is returned unfilled.
				if (sess != null) {
					final TimImageProxy source0 = proxies[0];
					
					final SCImageFilter task = (SCImageFilter)
						new SCImageFilter().withOutput(proxy);

					task.setInput(source0, 0);
					
					task.filter = sess;
				
					TaskManager.getInstance().addTask(task);
					
					task.go();
				}
			} else { 
				proxy.setObject(original);
				
				BitmapDrawTask drawTask =
					BitmapDrawTask.createScaled(proxy, original);

				// Chaining proxies[firstRender] as input 1 makes this draw wait for that proxy.
				// This applies only to the source image, or to any image when the mode is
				// 1835628576.
				if (firstRender != IMAGE_SOURCE && (
					defaultBlendMode == 1835628576 || idx == IMAGE_SOURCE))
				{
					drawTask.setInput(proxies[firstRender], 1);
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
	 * historyDocument must be a ProActions because of the cast below. The alpha source is kept
	 * from the first binding, and hasMultipleLayers is only ever set, never cleared.
	 */
	public void bindSource(final HistoryDocument historyDocument, final PicDocument picDocument) {
		source = historyDocument;
		
		filterInput = picDocument;

		sourceImages[IMAGE_SOURCE] =
			picDocument.sourceImageProxy();
		if (sourceImages[IMAGE_ALPHA] == null) {
			sourceImages[IMAGE_ALPHA] =
				picDocument.sourceAlphaProxy();
		}
		
		TimImageProxy strokeProxy =
			((ProActions) historyDocument).getProxy();
		sourceImages[IMAGE_STROKE] = strokeProxy;
		
		if (strokeProxy.getChannelCount() > 1) {
			hasMultipleLayers = true;
		}

		final TimImageProxy proxy = picDocument.getImageProxy();
		canvasView.setContentSize(proxy.width, proxy.height);
		
		// 0x400000 must be set for either render method to run. 0x800000 makes the next accepted
		// view image take the content size and transform.
		flags |= 0x400000 | 0x800000;

		updateBounds();
		
		canvasView.setAnimated(false);
		
		canvasView.addRenderer(this);
	}
	
	/**
	 * Input slots: 0 source, 1 alpha, 8 stroke (10 with multiple layers), 10 top, 11 blend. Pixel
	 * size is rounded: a rect 1000 wide at scale 0.25 gives 250.
	 */
	void renderLayers(
		final CanvasSprite sprite, final TimImageProxy[] dstImages,
		final VersionStamp sourceVersion, final StrokeCanvas strokeCanvas,
		final Method notifyMethod) {
		final float scale = sprite.scale;
		final CGRect rect = sprite.rect;
		final float width = Math.round(rect.width * scale);
		final float height = Math.round(rect.height * scale);
		
		final TimImageProxy lowerProxy = dstImages[IMAGE_STROKE];
		final boolean hasAlpha = sourceImages[IMAGE_ALPHA] != null;
		
		int topBlendMode = defaultBlendMode;
		float topOpacity = 1.f;
		
		final Object metadata = sprite.getObject();
		if (metadata instanceof BlendFilter) {
			topBlendMode = ((BlendFilter) metadata).blendMode;
			topOpacity = ((BlendFilter) metadata).amount;
		}
		
		final BlendTask blendTask = (BlendTask)
			new BlendTask().withOutput(sprite);
		
		blendTask.blendMode = topBlendMode;
		blendTask.opacity = topOpacity;
		
		blendTask.backgroundColor =
			Color.DKGRAY;
		
		int alphaRenderFrom = IMAGE_SOURCE;
		TimImageProxy alphaProxy;

		if (hasAlpha) {
			alphaProxy =
				obtainProxy(dstImages, IMAGE_ALPHA, IMAGE_SOURCE, scale, rect, width, height, null);
			blendTask.setInput(alphaProxy, 1);

			alphaRenderFrom = IMAGE_ALPHA;
			// In mode 1835628576 with no blend image, the source is not chained to the alpha
			// proxy.
			if (topBlendMode == 1835628576 && sourceImages[IMAGE_BLEND] == null) {
				alphaRenderFrom = IMAGE_SOURCE;
			}
		} else {
			alphaProxy = null;
		}

		blendTask.setInput(
			obtainProxy(dstImages, IMAGE_SOURCE, alphaRenderFrom, scale, rect, width, height, null), 0);

		if (hasMultipleLayers) {
			blendTask.setInput(lowerProxy, 10);
		} else {
			blendTask.setInput(lowerProxy, 8);
	
			// Modes with 0x80 in the top byte take no top image
			if ((topBlendMode & 0xFF000000) != Integer.MIN_VALUE) {
				if (sourceImages[IMAGE_BLEND] != null) {
					blendTask.setInput(obtainProxy(dstImages, IMAGE_BLEND,
						IMAGE_SOURCE, scale, rect, width, height, null), 11);
					// The top image then waits on the blend proxy instead.
					alphaRenderFrom = IMAGE_BLEND;
				} else if (topBlendMode == 1835628576 && hasAlpha) {
					blendTask.setInput(alphaProxy, 11);
				}

				blendTask.setInput(obtainProxy(dstImages, IMAGE_TOP,
					alphaRenderFrom, scale, rect, width, height, null), 10);
			}
		}

		TaskManager.getInstance().addTask(blendTask);
		blendTask.addTarget(this, notifyMethod);
		blendTask.go();
	}
	
	/**
	 * Returns true when the document has a render task. A lower-scale task is asked for when the
	 * image scale is below 0.9. If the task is already finished, notifyMethod is called right away
	 * instead of being queued.
	 */
	boolean scheduleRender(final TimImageProxy image, final Method notifyMethod) {
		if (source instanceof ProActions) {
			final ProActions proActions = (ProActions) source;

			final Task task =
				proActions.getRenderTask(image.scale < 0.9f);
			if (task != null) {
				if (notifyMethod == null) {
					// Nothing to notify
				} else if (task.isFinished()) {
					ReflectBase.performMethod(this, notifyMethod, false, new Object[0]);
				} else {
					task.addTarget(this, notifyMethod);
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Brings the view sprite up to the history version incrementally. Canvas actions recorded
	 * since the stroke proxy was drawn are replayed onto it, then only the dirty rect is
	 * re-blended. A TransformCanvasAction, or a version missing from the timeline, leaves
	 * needsRebuild set so a full view render is requested.
	 */
	@Override
	public void updateTiles(final AboutPanel.DrawContext ctx) {
		final RenderState mask = (RenderState) ctx.state;
		
		final RectF modifiedRect = ctx.tmpRectF;
		final Matrix transformMatrix = ctx.matrix;
		
		final boolean noFilter = mask.disabled;
		final boolean hadFilter = wasEnabled;
		
		wasEnabled = !noFilter;
		
		final CanvasSprite sprite = mask.getImage(0);
		final boolean hasSprite = sprite != null;

		boolean needsViewRender = true;

		final boolean viewChanged;
		if (!noFilter && hasSprite) {
			viewChanged = !sprite.matches(mask.viewScale, mask.viewRect);
		} else {
			viewChanged = true;
		}
		
		if (hasSprite) {
			drawContext.dirtyRect.set((Object) CGRect.NULL);
			
			boolean didDraw = false;

			final TimImageProxy[] proxies = viewProxies;
			final TimImageProxy shadow = (TimImageProxy) proxies[IMAGE_STROKE];
			
			// Only the sprite last passed to renderLayers as pendingImage may be patched here.
			final boolean canUseViewImage = shadow != null && sprite == pendingImage;
			
			final VersionStamp sourceVersion =
				sprite.getVersion();
			final HistoryDocument history =
				mask.history;
			
			VersionStamp filterVersion =
				((LayerStack.Layer) history.getCurrentLayer()).getVersion();
	
			needsViewRender = !VersionStamp.isSame(filterVersion, sourceVersion);

			boolean needsRebuild;
			if (needsViewRender) {
				needsRebuild = true;
				if (canUseViewImage) {
					// pendingImage is cleared under the same lock. While isPendingRender is set,
					// renderViewImageIfNeeded returns without starting a new render.
					synchronized (this) {
						if (pendingImage == sprite) {
							isPendingRender = true;
						}
					}
					if (isPendingRender) {
						final VersionStamp currentVersion =
							shadow.getVersion();
						
						needsRebuild = !VersionStamp.isSame(filterVersion, currentVersion);
						if (needsRebuild) {
							// -1 means the stroke proxy's version is not in the timeline, so
							// replay is impossible.
							int index = history.indexOfVersion(currentVersion);
							
							if (index != -1) {
								drawContext.setTarget((Object) shadow);
								drawContext.beginDrawing();
								shadow.invalidate();
								
								final TimestampList timeline = history.timeline;
								final int changeCount = timeline.size();
								
								// Replay the actions made since the view image was drawn
								while (true) {
									// Reaching the end of the timeline means every newer action
									// has been applied.
									if (index >= changeCount) {
										needsRebuild = false;
										break;
									}
									final BaseAction action = timeline.actions.get(index);
									if (action instanceof CanvasAction) {
										if (action instanceof TransformCanvasAction) {
											needsRebuild = true;
											break;
										}
										drawContext.timestamp = timeline.timestamps[index];
										drawContext.drawAction(action);
									}
									index++;
								}

								shadow.setError((ErrorInfo) null);
								drawContext.endDrawing();
								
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
			// A live stroke or amount preview is applied only when the view sprite is otherwise
			// current.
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
							drawContext.setTarget((Object) shadow);
							final BrushSettings brush = mask.brush;
							drawContext.drawStroke((StrokeAction) action, brush, mask.strokeScale, false);
	
							// The stroke target and brush color go to the native blend so the
							// in-progress stroke is composited.
							strokeHandle = ((TimImageProxy) drawContext.getTarget()).nativeHandle;
							strokeColor = brush.color;
						} else {
							// Any other action is cast to SCKeyFloatAction. Its value becomes the
							// blend amount, and the whole sprite is dirtied.
							drawContext.dirtyRect.set((Object) sprite.rect);
							
							final Object metadata = sprite.getObject();
							if (metadata instanceof BlendFilter) {
								((BlendFilter) metadata).amount = ((SCKeyFloatAction) action).value; 
							}
						}
		
						// The sprite is stamped with the stroke counter rather than the history
						// layer version.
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
					
					final CGRect imageRect = shadow.rect;
					
					// Converts the dirty rect to sprite pixels, with the origin clamped at 0. For
					// example, rect.x 120, imageRect.x 100, width 40 and scale 0.5 give originX 10
					// and boundsX ceil(60 * 0.5) - 10 = 20.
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
					
					// An empty or out-of-range rect skips the blend, but the view is still treated
					// as rendered.
					if (boundsX > 0 && boundsY > 0) {
						int topBlendMode =
							defaultBlendMode;
						
						float topOpacity = 1.f;
						
						final Object metadata =
							sprite.getObject();
						if (metadata instanceof BlendFilter) {
							topBlendMode = ((BlendFilter) metadata).blendMode;
							topOpacity = ((BlendFilter) metadata).amount;
						}

						sprite.invalidate();
						sprite.beginDrawing();
						final Bitmap topBitmap =
							sprite.getBitmap();

						boolean fillBackground = false;
						
						final TimImageProxy alphaProxy =
							(TimImageProxy) proxies[IMAGE_ALPHA];

						final int alphaHandle;
						if (alphaProxy != null) {
							alphaHandle =
								alphaProxy.nativeHandle;

							// With an alpha image, the patched area is filled with the same dark
							// gray that BlendTask uses as its background.
							fillBackground = true;
						} else {
							alphaHandle = 0;
						}

						int topHandle = 0;
						final int blendHandle, layerHandle;
						// With multiple layers, the stroke image is the top layer and there is no
						// blend or layer image, matching slot 10 in renderLayers.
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
									// Mode 1835628576 with no blend image uses alpha as the blend
									// image, matching slot 11 in renderLayers.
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
							TimImageProxy.blendBitmap_withBackgroundColor_rect(
								topBitmap, Color.DKGRAY, originX, originY,
								boundsX, boundsY);
						}
						
						sprite.setVersion(filterVersion);
						sprite.setError((ErrorInfo) null);
						sprite.endDrawing();
					}
					needsViewRender = false;
				}
		
				// The dirty rect is mapped to screen space, grown by 2 on each side and rounded
				// outward before it is invalidated.
				if (!noFilter) {
					transformMatrix.setValues(((AffineMatrix) mask.getTransform(0)).toMatrixValues(
							ctx.zoom, Scale.scale));
					final RectF dirtyRect = rect.toRectF(modifiedRect);
					transformMatrix.mapRect(dirtyRect);
					dirtyRect.inset(-2.0F, -2.0F);
					
					dirtyRect.roundOut(ctx.invalidRect);
				}
			}
		}

		// This flag only lives for one pass.
		if (isPendingRender) {
			isPendingRender = false;
		}

		if (viewChanged) {
			needsViewRender = true;
		}

		if (!noFilter) {
			if (needsViewRender) {
				requestViewRender();
			}
		} else if (hadFilter) {
			ReflectBase.performMethod(this, retryRenderMethod, false, new Object[0]);
		}

		if (!noFilter) {
			finishUpdate(ctx);
		}
	}
	
	@Override
	public void onReset() {
		invalidateAll();
	}
	
	Filter getFilter() {
		return renderSession.getFilter();
	}
	
	/**
	 * Draws the full bitmap as a base under the view bitmap, and only once the view bitmap is
	 * ready. While the full bitmap exists but is not ready, the base is red; with no full bitmap
	 * it is white.
	 */
	@Override
	public void drawContent(final AboutPanel.DrawContext ctx) {
		final Canvas canvas = ctx.canvas;
		final RenderState mask = (RenderState) ctx.state;
		final Rect dstRect = ctx.tmpRect;
		final RectF srcRect = ctx.tmpRectF;
		final Paint paint = ctx.paint;
		
		final BitmapSprite topImg = mask.getViewBitmap();
		final boolean drawTop =
			topImg != null && topImg.isReady();
		
		final BitmapSprite baseImg = mask.getFullBitmap();
		final boolean drawBase = baseImg != null && baseImg.isReady();
		
		final AffineMatrix topMatrix = (AffineMatrix) mask.getViewTransform(0);
		final Matrix matrix = ctx.matrix;
		
		matrix.setValues(topMatrix.toMatrixValues(ctx.zoom, Scale.scale));

		final boolean hasBitmap = prepareDraw(ctx, drawTop, topImg, false);
		
		if (drawTop) {
			// An opaque top image is drawn without the xfermode.
			paint.setXfermode(topImg.isOpaque() ? null : ctx.xfermode);
			// 1: matrix save flag
			canvas.save(1);
			canvas.concat(matrix);
			{
				if (hasBitmap) {
					if (drawBase) {
						dstRect.set(0, 0, Math.round(baseImg.getPixelWidth()), Math.round(baseImg.getPixelHeight()));

						canvas.drawBitmap(baseImg.getBitmap(), dstRect,
							baseImg.rect.toRectF(srcRect), paint);
					} else {
						final int baseColor;
						if (baseImg != null) {
							baseColor = Color.RED;
						} else {
							baseColor = Color.WHITE;
						}
						
						paint.setColor(baseColor);

						canvas.drawRect(0.0F, 0.0F, mask.contentWidth, mask.contentHeight, paint);
					}
				}
				
				if (drawTop) {
					dstRect.set(0, 0, Math.round(topImg.getPixelWidth()), Math.round(topImg.getPixelHeight()));

					canvas.drawBitmap(topImg.getBitmap(), dstRect, topImg.rect.toRectF(srcRect), paint);
				}
			}
			canvas.restore();
		}
		// ctx.paint is shared, so the xfermode and alpha are reset for later drawing.
		paint.setXfermode(null);
		
		super.drawOverlays(ctx);

		paint.setAlpha(255);
	}

	PicDocument getFilterInput() {
		return filterInput;
	}

	/**
	 * Clears the full-render-running flag (8). The sprite takes the full stroke proxy's version,
	 * and listeners are notified only when 0x10 was requested.
	 */
	@Override
	public void didRenderFullImage(final CanvasSprite sprite) {
		renderFlags &= ~8;

		if (hasDocument() && sprite != null && sprite.isReady()) {
			sprite.setVersion(fullProxies[IMAGE_STROKE].getVersion());
			
			getMutableState().setFullImage(sprite);
			
			setNeedsDisplay();

			if ((renderFlags & 0x10) != 0) {
				notifyUpdated();
			}
		}
	}
	
	/**
	 * Clears the view-render-running flag (4). A result whose scale or rect no longer matches the
	 * view is dropped. A new render is started when the result was dropped or refreshFilter ran
	 * meanwhile, unless tiling.
	 */
	public void didRenderViewImage(final CanvasSprite sprite) {
		boolean isAcceptable = true;
		renderFlags &= ~4;
		
		getProgress().finish(1);

		if (sprite != null && sprite.isReady() && hasDocument()) {
			final boolean isTiling = isTiling();

			final RenderState mask = getState();

			final boolean rectChanged =
				!sprite.matches(mask.viewScale, mask.viewRect);
			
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
					getMutableState();
				
				if (sizeChanged) {
					flags &= ~0x800000;
					
					final TimImageProxy sourceProxy =
						getFilterInput().getImageProxy();
					
					result.contentWidth = sourceProxy.width;
					result.contentHeight = sourceProxy.height;
					
					if (!isTiling) {
						result.setTransform(canvasView.getTransform());
					}
				}
				result.setViewImage(sprite);
				
				setNeedsDisplay();

				notifyUpdated();
			}
			
			if ((!isAcceptable || renderPending) && !isTiling) {
				ReflectBase.performMethod(this, renderViewImageMethod, false, new Object[0]);
			}
		}
	}
	
	public Task findRenderTask() {
		return getRenderSession().prepareImages(
				sourceImages, IMAGE_SOURCE,
				IMAGE_ALPHA, IMAGE_TOP, IMAGE_BLEND);	
	}

	public void markDirty() {
		renderFlags |= 0x10 | 0x20;
	}
	
	/**
	 * renderPending makes the next finished view render start another one.
	 */
	public void refreshFilter() {
		renderPending = true;

		if (getFilter() instanceof BlendFilter) {
			((RenderState) getMutableState()).action = source.getCurrentAction();
			
			setNeedsDisplay();
		}
	}
	
	/**
	 * Returns false while a render was just started. 0x10 stays set until the view bitmap covers
	 * the visible size or the full image is current.
	 */
	@Override
	public boolean tryRender() {
		if (!super.tryRender()) {
			return false;
		}
		
		if (renderViewImageIfNeeded()) {
			return false;
		}
		if ((renderFlags & 0x10) != 0) {
			final CGSize size = canvasView.getVisibleSize();
			if (!getState().getViewBitmap().coversSize(size.width, size.height) && renderFullImageIfNeeded()) {
				return false;
			}
			
			renderFlags &= ~0x10;
		}
		
		return true;
	}

	/**
	 * Skipped while a view render is already running (flag 4).
	 */
	public void requestViewRender() {
		if ((renderFlags & 4) == 0) {
			ReflectBase.performMethod(this, renderViewImageMethod, false, new Object[0]);
		}
	}

	public BitmapSprite consumeViewBitmap() {
		renderFlags &= ~0x20;
		
		return getState().getViewBitmap();
	}

	public BitmapSprite getFullBitmap() {
		return getState().getFullBitmap();
	}

	/**
	 * Returns false only when the full image is current. Otherwise it returns true because a
	 * render is running, cannot run yet, or was started here.
	 */
	@Override
	public boolean renderFullImageIfNeeded() {
		if ((renderFlags & 8) != 0) {
			return true;
		} else if (!hasDocument()) {
			return true;
		} else if ((flags & 0x400000) == 0) {
			return true;
		}

		final VersionStamp sourceVersion =
			((ActionDocument) source).getProxy().getVersion();
		
		CanvasSprite fullImage = getState().getImage(1);

		final Filter renderSess =
			getFilter();
		final boolean isBlendFilter =
			renderSess instanceof BlendFilter;

		if (fullImage != null) {
			if (VersionStamp.isSame(sourceVersion, fullImage.getVersion())) {
				if (!isBlendFilter) {
					return false;
				}
				final Object metadata =
					fullImage.getObject();
				// Blend filters must also match the filter settings stored on the sprite.
				if (metadata != null && metadata.getClass() == renderSess.getClass()
						&& ((Filter) metadata).match(renderSess, false)) {
					return false;
				}
			}
			// A sprite in use cannot be redrawn, so a free one is taken instead.
			if (fullImage.isInUse()) {
				fullImage = null;
			}
		}
		
		CanvasSprite sprite;
		if (fullImage == null) {
			final float maxWidth = CanvasSprite.maxFullSize.width;
			final float maxHeight = CanvasSprite.maxFullSize.height;
			
			sprite = null;

			// Reuse the first full-size sprite that is not in use
			for (final CanvasSprite curSprite : CanvasSprite.fullSprites) {
				if (!curSprite.isInUse()) {
					sprite = curSprite;

					break;
				}
			}
			
			if (sprite == null) {
				sprite = new CanvasSprite();
				
				CanvasSprite.fullSprites.add(sprite);
			} else {
				sprite.invalidate();
			}

			final TimImageProxy original = sourceImages[IMAGE_SOURCE];
			sprite.setup(original.width, original.height, maxWidth, maxHeight);
		} else {
			sprite = fullImage;
		}

		final float scale = sprite.scale;
		final CGRect rect = sprite.rect;

		final TimImageProxy strokeProxy = fullProxies[IMAGE_STROKE];
		
		final boolean strokeIsCurrent =
			strokeProxy != null && strokeProxy.isReady() &&
				strokeProxy.matches(scale, rect) &&
				VersionStamp.isSame(sourceVersion, strokeProxy.getVersion());

		boolean didStartRender = false;
		
		if (!strokeIsCurrent) {
			final float width = Math.round(rect.width * scale);
			final float height = Math.round(rect.height * scale);
			
			final TimImageProxy proxy = obtainProxy(
				fullProxies, IMAGE_STROKE, IMAGE_SOURCE, scale, rect, width, height, null);

			// A null result means the stroke image is not ready yet. A retry is scheduled and the
			// blend waits.
			if (StrokeRenderer.render(source, sourceVersion, proxy, null, null, null) == null) {
				scheduleRender(proxy, retryRenderMethod);

				didStartRender = true;
			}
		}

		if (getRenderSession().usesSourceImages()) {
			final Task task = findRenderTask();
			if (task != null) {
				if (!task.isFinished()) {
					task.addTarget(this, retryRenderMethod);
				} else {
					ReflectBase.performMethod(this, retryRenderMethod, false, new Object[0]);
				}

				didStartRender = true;
			}
		}
		
		// Blending starts only when no prerequisite is still pending. Flag 8 is cleared in
		// didRenderFullImage.
		if (!didStartRender) {
			renderFlags |= 8;

			if (isBlendFilter) {
				final Object metadata =
					sprite.getObject();
				// A stored filter of the same class is updated in place; otherwise a copy of the
				// current filter is stored.
				if (metadata != null && metadata.getClass() == renderSess.getClass()) {
					((Filter) metadata).match(renderSess, true);
				} else {
					sprite.setObject(renderSess.copy());
				}
			} else {
				sprite.setObject((Object) null);
			}
			
			renderLayers(sprite, fullProxies,
				sourceVersion, null, didRenderFullImageMethod);
		}
		return true;
	}
	
	/**
	 * Same contract as renderFullImageIfNeeded, for the view-sized sprite.
	 */
	public boolean renderViewImageIfNeeded() {
		if ((renderFlags & 4) != 0) {
			return true;
		} else if (!hasDocument()) {
			return true;
		} else if ((flags & 0x400000) == 0) {
			return true;
		}

		final VersionStamp sourceVersion =
			((ActionDocument) source).getProxy().getVersion();

		final RenderState state = getState();

		final float originalScale = state.viewScale;
		final CGRect rect = state.viewRect;
		final float originalWidth = state.viewWidth;
		final float originalHeight = state.viewHeight;

		renderPending = false;

		final CanvasSprite cannedImage =
			state.getImage(0);

		final Filter renderSess =
			getFilter();
		final boolean isBlendFilter = renderSess instanceof BlendFilter;

		if (cannedImage != null) {
			synchronized (this) {
				// The sprite is being patched by updateTiles, so no new render is started.
				if (isPendingRender) {
					return true;
				}
				
				if (cannedImage.matches(originalScale, rect)
						&& VersionStamp.isSame(sourceVersion, cannedImage.getVersion())) {
					final Object metadata =
						cannedImage.getObject();
					
					if (isBlendFilter) {
						if (metadata != null && metadata.getClass() == renderSess.getClass()
								&& ((Filter) metadata).match(renderSess, false)) {
							return false;
						}
					} else if ((metadata instanceof Integer ? ((Integer) metadata).intValue() : 1835628576)
							== defaultBlendMode) {
						return false;
					}
				}

				// The sprite is stale, so updateTiles must stop patching it.
				pendingImage = null;
			}
		}

		final TimImageProxy strokeProxy = viewProxies[IMAGE_STROKE];
		final boolean strokeIsCurrent =
			strokeProxy != null && strokeProxy.isReady() &&
				strokeProxy.matches(originalScale, rect) &&
				VersionStamp.isSame(sourceVersion, strokeProxy.getVersion());

		boolean didStartRender = false;

		if (!strokeIsCurrent) {
			final float width = Math.round(rect.width * originalScale);
			final float height = Math.round(rect.height * originalScale);
			
			final TimImageProxy proxy = obtainProxy(
				viewProxies, IMAGE_STROKE, IMAGE_SOURCE, originalScale, rect, width, height, null);

			if (StrokeRenderer.render(source, sourceVersion, proxy, drawContext, null, null) == null) {
				scheduleRender(proxy, renderViewImageMethod);

				didStartRender = true;
			}
		}

		if (getRenderSession().usesSourceImages()) {
			final Task task =
				findRenderTask();

			if (task != null) {
				if (!task.isFinished()) {
					task.addTarget(this, renderViewImageMethod);
				} else {
					ReflectBase.performMethod(this, renderViewImageMethod, false, new Object[0]);
				}

				didStartRender = true;
			}
		}

		if (didStartRender) {
			return true;
		}

		renderFlags |= 4;
		
		// Without a full bitmap, a full render is also started when the view rect at this scale
		// does not fit the visible size.
		if (state.getFullBitmap() == null) {
			final CGSize size = canvasView.getVisibleSize();
			if (!TimImageProxy.fitsSize(rect, originalScale, size.width, size.height)) {
				renderFullImageIfNeeded();
			}
		}
		
		// Prefer a free sprite of the right size, else the last free one
		CanvasSprite sprite = null;
		for (final CanvasSprite curSprite : CanvasSprite.viewSprites) {
			if (!curSprite.isInUse()) {
				sprite = curSprite;

				if (curSprite.hasSize(originalWidth, originalHeight)) {
					break;
				}
			}
		}
		if (sprite == null) {
			sprite =
				new CanvasSprite();

			CanvasSprite.viewSprites.add(sprite);
		} else {
			sprite.invalidate();
		}

		sprite.setSize(originalWidth, originalHeight);
		sprite.setScaleAndRect(originalScale, rect);
		sprite.setVersion(sourceVersion);
		
		final Object metadata =
			sprite.getObject();
		
		if (isBlendFilter) {
			if (metadata != null && metadata.getClass() == renderSess.getClass()) {
				((Filter) metadata).match(renderSess, true);
			} else {
				sprite.setObject(renderSess.copy());
			}
		} else {
			final int currentBlendMode;
			
			if (metadata instanceof Integer) {
				currentBlendMode = (Integer) metadata;
			} else if (metadata != null) {
				// Non-Integer metadata is forced to differ so that it is replaced.
				currentBlendMode = ~defaultBlendMode;
			} else {
				currentBlendMode = 1835628576;
			}
			
			if (currentBlendMode != defaultBlendMode) {
				// Mode 1835628576 is stored as null, matching the null default read above.
				if (defaultBlendMode != 1835628576) {
					sprite.setObject(Integer.valueOf(defaultBlendMode));
				} else {
					sprite.setObject((Object) null);
				}
			}
		}

		// Set before renderLayers so updateTiles can patch this sprite while it renders.
		pendingImage =
			sprite;
		renderLayers(sprite, viewProxies,
			sourceVersion, drawContext, ReflectBase.findMethod(this,
				"didRenderViewImage", CanvasSprite.class));

		return true;
	}
}
