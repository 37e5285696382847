/*
 * Turns pan and zoom changes into a list of RenderState snapshots and decides which part of the
 * content to render at which scale. onMatrixChanged advances a state holding the new matrix,
 * optionally animated, and marks it dirty. computeTileRect then picks the tile rectangle and scale
 * and advances a state only when something changed. Size, padding and inset changes go through
 * updateTransform to the zoom controller, and clampZoom restores either the fit scale or the
 * remembered centre point. drawOutside fills the background around the page at draw time, and
 * onAttach and onDetach bind the controller to the surface.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;
import IxraRio.Animation2;
import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;
import IxraRio.MatrixAnimation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.core.ReflectBase;
import app.view.Graphics;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.Scale;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.AboutPanel.DrawContext;

import java.lang.reflect.Method;

public abstract class ImageRenderer<T extends ImageRenderer.RenderState> extends TaskList<T> implements PanZoomListener.ZoomListener
{
	/**
	 * pageWidth and pageHeight are the page size in content units, while viewWidth, viewHeight,
	 * scale and visibleRect describe the tile chosen by computeTileRect.
	 */
	public static class RenderState extends AboutPanel
	{
		public float pageWidth, pageHeight;
		public boolean dirty;
		
		public int viewWidth, viewHeight;
		public float scale;
		public final CGRect visibleRect = new CGRect();
		
		/**
		 * visibleRect is final, so it is copied in place rather than replaced.
		 */
		@Override
		public void copyFrom(Object aSrc)
		{
			RenderState src = (RenderState) aSrc;
			super.copyFrom(src);
			
			this.pageWidth = src.pageWidth;
			this.pageHeight = src.pageHeight;
			this.dirty = src.dirty;
			
			this.viewWidth = src.viewWidth;
			this.viewHeight = src.viewHeight;
			this.scale = src.scale;
			this.visibleRect.copyFrom(src.visibleRect);
		}
	}
	
	/**
	 * Looked up by name, so these strings and parameter types must keep matching
	 * renderFullImageIfNeeded() and didRenderFullImage(CanvasSprite) below.
	 */
	protected static final Method renderFullImageMethod = ReflectBase.findMethod(ImageRenderer.class, "renderFullImageIfNeeded", new Class[0]), didRenderFullImageMethod = ReflectBase.findMethod(ImageRenderer.class, "didRenderFullImage", new Class[] { CanvasSprite.class });
	
	public int displayMode;
	/**
	 * Content point that was under the view centre when the size last changed while zoomed past
	 * the fit scale; null makes clampZoom reset to the fit scale.
	 */
	CGPoint centerPoint;
	public PanZoomListener zoomController = new PanZoomListener();
	protected final Insets contentPadding = new Insets();
	protected final Insets pageInsets = new Insets();

	protected ImageRenderer(ProgressActivity context, AboutPanel parentState)
	{
		super(context, parentState);
	}

	@Override protected void onSizeChanged(float left, float top, float width, float height)
	{
		this.centerPoint = null;
		if (zoomController != null)
		{
			float viewScale = zoomController.getScale();
			float defaultScale = zoomController.getFitScale();

			// The negated test is also taken when either scale is NaN.
			if (!(viewScale <= defaultScale)) 
			{ // remember the content point at the view center
				CGPoint content = zoomController.toContentPoint(width / 2.0f, height / 2.0f);
				centerPoint = new CGPoint(content);
			}
		}
		// Pushes the new bounds to the zoom controller, so clampZoom can then reapply the fit
		// scale or centerPoint.
		updateTransform();
	}
	
	public void setContentPadding(Insets insets)
	{
		// Equal insets return early, so the zoom controller is not reconfigured.
		if (!Insets.areEqual(contentPadding, insets))
		{
			contentPadding.copyFrom(insets);
			updateTransform();
		}
	}
	
	@Override public void onMatrixChanged(PanZoomListener aListener, AffineMatrix aMatrix, AffineMatrix aOldMatrix, boolean aAnimated)
	{
		final RenderState state = advance();
		// The matrix goes into slot 0, which getPageMatrix reads back.
		state.setMatrix(aMatrix);
		if (aAnimated)
		{
			final PanZoomListener zoom = aListener;
			if (aMatrix.m00 >= aOldMatrix.m00)
			{ // force reset if zooming out 
				invalidateOrReset();
			}
			
			// Animates slot 0 from the old matrix to the new one over the controller's zoom speed;
			// when it finishes, the controller is told the zoom is done.
			final Animation2 anim = new MatrixAnimation(aOldMatrix, aMatrix);
			anim.setIndex(0);
			anim.setDuration(aListener.getZoomSpeed());
			anim.setCompletion(new Runnable() { @Override public void run() 
			{ 
				zoom.finishZoom();
			} });
			state.setAnimation(anim, 0);
		}
		// A dirty current state makes the next computeTileRect advance a new state even when the
		// tile itself is unchanged.
		state.dirty = true;
		endUpdate();
	}

	@Override public void onZoomStarted(PanZoomListener aListener, boolean aAnimated)
	{
		// Bit 0x100000 stays set until onZoomEnded clears it, and isFullImageRendered reports it.
		flags |= 0x100000;
	}
	
	/**
	 * Maps the page through ctx.matrix, clamps it to the clip and fills the background where
	 * needed. It returns true when the area outside pageRect still has to be cleared, and always
	 * does so when pageRect is null.
	 */
	public boolean drawOutside(DrawContext ctx, CGRect pageRect, float nativeScale, boolean full)
	{
		// fill background outside of bounds and visible area
		final RenderState state = (RenderState) ctx.panel;
		final Rect clip = ctx.clip;
		final RectF temp = ctx.tempRectF;
		final Matrix matrix = ctx.matrix;
		
		float pageWidth = state.pageWidth;
		float pageHeight = state.pageHeight;
		if (pageRect != null && nativeScale < 1)
		{ // calculate world bounds based on the size of the rendered bitmap at this zoom level
			// Snaps the page to the whole-pixel size of the rendered bitmap, e.g. pageWidth 1001
			// at nativeScale 0.5 gives floor(500.5) = 500 pixels, so pageWidth becomes 1000.
			float nativeWidth = (float)Math.floor(state.pageWidth * nativeScale);
			// A minimum of one pixel keeps the later division meaningful for tiny pages.
			nativeWidth = (nativeWidth < 1) ? 1 : nativeWidth;
			
			float nativeHeight = (float)Math.floor(state.pageHeight * nativeScale);
			nativeHeight = (nativeHeight < 1) ? 1 : nativeHeight;
			
			pageHeight = nativeHeight / nativeScale;
			pageWidth = nativeWidth / nativeScale;
		}
		
		temp.set(0, 0, pageWidth, pageHeight);
		// Matrix.mapRect returns true only when the matrix keeps the rectangle axis-aligned, and
		// the rest of the method branches on that.
		boolean drawImage = matrix.mapRect(temp);
		
		float pageLeft = temp.left;
		float pageTop = temp.top;
		float pageRight = temp.right;
		float pageBottom = temp.bottom;
		
		boolean clearBackground = full || drawImage;
		boolean clearWorld = false;
		if (drawImage) 
		{ // if the image is visible clamp page bounds to the view
			if (pageLeft <= clip.left) pageLeft = clip.left;
			else clearBackground = true;
			if (pageTop <= clip.top) pageTop = clip.top;
			else clearBackground = true;
			if (pageRight >= clip.right) pageRight = clip.right;
			else clearBackground = true;
			if (pageBottom >= clip.bottom) pageBottom = clip.bottom;
			else clearBackground = true;
		}
		
		// if the image does not cover the visible area; return true
		if (pageRect != null)
		{
			if (drawImage)
			{
				// The rendered tile is mapped to the screen. If it covers the whole clip nothing
				// needs clearing; if it covers the clamped page, only the background may need it.
				pageRect.toRectF(temp);
				matrix.mapRect(temp);
				if (temp.contains(clip.left, clip.top, clip.right, clip.bottom)) { clearWorld = false; clearBackground = false; }
				else if (temp.contains(pageLeft, pageTop, pageRight, pageBottom)) clearWorld = false;
				else clearWorld = true;
			}
			else
			{
				// Without an axis-aligned mapping the test is made in page units: the world is
				// left alone only when pageRect starts at or before the origin and spans the whole
				// page.
				float offsetX = pageRect.x, offsetY = pageRect.y;
				clearWorld = !(offsetX <= 0 && offsetY <= 0 && pageRect.width >= pageWidth && pageRect.height >= pageHeight);
			}
		}
		else
		{
			clearWorld = true;
		}	

		if (clearBackground)
		{
			final Canvas canvas = ctx.canvas;
			final Paint paint = ctx.paint;
			
			int offsetColor = background;
			
			paint.setColor(offsetColor);
			paint.setXfermode(ctx.xfermode);

			// Fills the whole canvas using ctx.xfermode.
			if (full || drawImage)
			{ // clear everything
				canvas.drawPaint(paint);
			}
			else
			{ // fill gaps between bitmap edges and the clip area
				// Fills the top and bottom strips across the full width, then the left and right
				// strips between them. ceil and floor round the page edges inwards, e.g. pageTop
				// 10.4 fills rows up to 11.
				float clpl = clip.left, clpt = clip.top, clpr = clip.right, clpb = clip.bottom;
				
				float rect;
				rect = (float)Math.ceil(pageTop);
				if (rect > clpt) { canvas.drawRect(clpl, clpt, clpr, rect, paint); clpt = rect; }
				rect = (float)Math.floor(pageBottom);
				if (rect < clpb) { canvas.drawRect(clpl, rect, clpr, clpb, paint); clpb = rect; }
				
				rect = (float)Math.ceil(pageLeft);
				if (rect > clpl) { canvas.drawRect(clpl, clpt, rect, clpb, paint); }
				rect = (float)Math.floor(pageRight);
				if (rect < clpr) { canvas.drawRect(rect, clpt, clpr, clpb, paint); }
			}
		}
		
		// Leaves ctx.tempRectF holding the page size in page units, which is the snapped size when
		// snapping was applied.
		temp.set(0, 0, pageWidth, pageHeight);
		return clearWorld;
	}

	public boolean drawWithOverlay(DrawContext ctx, boolean fullRender, LayoutItem droplet, boolean drawOverlay)
	{
		// Without a droplet, pageRect is null and the scale 0, so drawOutside returns true;
		// drawOverlay is passed as its full flag.
		CGRect pageRect = droplet != null ? droplet.bounds : null;
		float scale = droplet != null ? droplet.scale : 0f;
		return drawOutside(ctx, pageRect, scale, drawOverlay);
	}

	public void setPageInsets(Insets insets)
	{
		if (!Insets.areEqual(pageInsets, insets))
		{
			pageInsets.copyFrom(insets);
			updateTransform();	
		}
	}

	@Override public void onZoomEnded(PanZoomListener aListener, boolean aAnimated)
	{
		// Clears the bit set in onZoomStarted; both branches then re-evaluate the tile.
		flags &= ~0x100000;
		if (aAnimated)
		{
			invalidateOrReset();
		}
		else
		{
			invalidateOrReset();
		}
	}
	
	public void didRenderFullImage(CanvasSprite fullImage)
	{
		
	}

	@Override protected void onAttach()
	{
		super.onAttach();
		// The content rect is first set to the whole view size; updateTransform later replaces it
		// with the padded rect.
		zoomController.setView(getSurface());
		zoomController.setContentRect(Graphics.bounds.setOriginAndSize(CGPoint.ZERO, getSize()));
	}
	
	public PanZoomListener getZoomController()
	{
		return zoomController;
	}
	
	public Insets getPageInsets()
	{
		return this.pageInsets;
	}

	protected void updateTransform()
	{
		if (zoomController != null)
		{
			CGRect bounds = Graphics.bounds.setOriginAndSize(CGPoint.ZERO, getSize());
			// The content rect is the view bounds inset by contentPadding, and the view rect
			// handed to the controller is that rect further inset by pageInsets.
			CGRect contentRect = Insets.inset(bounds, contentPadding);
			zoomController.setContentRect(contentRect);
			zoomController.setViewRect(Insets.inset(contentRect, pageInsets));
		}
	}
	
	protected void invalidateOrReset()
	{
		// computeTileRect returns a state only when it advanced one, and endUpdate then commits
		// it.
		RenderState render = computeTileRect();
		if (render != null) 
		{ // invalidate the content and any data associated with it
			endUpdate();
		}
	}

	public boolean renderFullImageIfNeeded()
	{
		return false;
	};
	
	public void clampZoom()
	{
		if (zoomController != null)
		{
			float zoomScale = zoomController.getScale();
			float defScale = zoomController.getFitScale();
			
			if (centerPoint == null || zoomScale <= defScale) // reset zoom to default
			{
				// The min keeps the reset from zooming in, e.g. a current scale of 0.8 with a fit
				// scale of 1 resets to 0.8.
				defScale = Math.min(zoomScale, defScale);
				CGRect defRect = zoomController.getViewRect();
				boolean animate = false;
				zoomController.zoomToFitRect(defScale, defRect, animate);
			}
			else
			{ // center original anchor point in the view
				boolean animate = false;
				zoomController.zoomTo(zoomScale, centerPoint.x, centerPoint.y, animate);
			}
		}
	}
	
	@Override
	protected void onDetach()
	{
		// The controller drops its view before the superclass detaches.
		zoomController.setView((View) null);
		super.onDetach();
	}
	
	public AffineMatrix getPageMatrix()
	{
		// Slot 0 holds the matrix stored by onMatrixChanged.
		return (AffineMatrix) ((RenderState)current()).valueAt(0);
	}

	public boolean isFullImageRendered()
	{
		return (flags & 0x100000) != 0;
	}

	public RenderState computeTileRect()
	{
		RenderState result = null;
		
		// Without bit 0x400000 no tile is computed and null is returned.
		if ((flags & 0x400000) != 0)
		{
			final float scaleStep = Scale.scale;

			AffineMatrix transform = zoomController.getMatrix();
			// Matrix scale and offsets are converted to pixels with Scale.scale so they can be
			// compared with the pixel view size.
			float nativeScale = transform.m00 * scaleStep;
			
			CGSize contentSize = zoomController.getContentSize();
			float offsetX = transform.tx * scaleStep;
			float offsetY = transform.ty * scaleStep;
			
			final CGSize viewSize = getSize();
			int viewWidth = Math.round(viewSize.width * scaleStep);
			int viewHeight = Math.round(viewSize.height * scaleStep);
			
			int contentWidth = (int) contentSize.width;
			int contentHeight = (int) contentSize.height;
			int imageWidth, imageHeight;
			
			// The tile is at most the view size on each axis and at most the content size. If the
			// view has at least as many pixels as the content, the whole content is used, e.g.
			// view 800x600 (480000) against content 1000x400 (400000). With content 2000x500,
			// viewHeight 600 exceeds 500, so the tile is 800x500.
			if (viewWidth * viewHeight >= contentWidth * contentHeight)
			{
				imageWidth = contentWidth;
				imageHeight = contentHeight;
			}
			else if (viewWidth > contentWidth)
			{
				imageWidth = contentWidth;
				imageHeight = viewHeight;
			}
			else if (viewHeight > contentHeight)
			{
				imageWidth = viewWidth;			
				imageHeight = contentHeight;			
			}
			else
			{
				imageWidth = viewWidth;			
				imageHeight = viewHeight;
			}
			
			float left, top, width, height;
			
			// The whole content fits, so it is rendered at scale 1.
			if (imageWidth == contentWidth && imageHeight == contentHeight)
			{
				nativeScale = 1;
				
				left = 0;
				top = 0;
				width = imageWidth;
				height = imageHeight;
			}
			else if ((flags & 0x80000) != 0) 
			{
				// Fits the whole page into the tile, swapping tile axes for a landscape page, e.g.
				// page 2000x1000 with tile 600x800 swaps to 800x600. The scale is min(0.4, 0.6) =
				// 0.4, giving an 800x400 bitmap covering 2000x1000 content units.
				float pageWidth = contentSize.width;
				float pageHeight = contentSize.height;

				if (pageWidth > pageHeight && imageWidth < imageHeight) 
				{
					int temp = imageWidth;
					imageWidth = imageHeight;
					imageHeight = temp;
				}

				float scale = Math.min(imageWidth / pageWidth, imageHeight / pageHeight);
				imageWidth = (int)Math.floor(pageWidth * scale);
				imageWidth = (imageWidth < 1) ? 1 : imageWidth;
				imageHeight = (int)Math.floor(pageHeight * scale);
				imageHeight = (imageHeight < 1) ? 1 : imageHeight;
				
				left = 0;
				top = 0;
				nativeScale = scale;
				width = imageWidth / nativeScale;
				height = imageHeight / nativeScale;
			}
			else if (nativeScale >= 1)
			{ // crop a region around the view center at native resolution
				// The content point under the view centre, e.g. view width 800, offsetX -200 and
				// nativeScale 2 give (400 + 200) / 2 = 300. A 800-wide crop then starts at
				// round(300 - 400) = -100, which is clamped to 0.
				float centrX = (viewWidth / 2f - offsetX) / nativeScale;
				float centrY = (viewHeight / 2f - offsetY) / nativeScale;
				width = imageWidth;
				height = imageHeight;
				
				if (width > contentWidth) 
				{
					width = contentWidth;
				}
				
				if (height > contentHeight) 
				{
					height = contentHeight;
				}
				
				left = Math.round(centrX - width / 2f);
				if (left < 0)
				{
					left = 0;
				}
				else if (left + width > contentWidth)
				{
					left = contentWidth - width;
				}

				top = Math.round(centrY - height / 2f);
				if (top < 0)
				{
					top = 0;
				}
				else if (top + height > contentHeight)
				{
					top = contentHeight - height;
				}
				
				nativeScale = 1;
			}
			else
			{
				// Zoomed out, the tile spans the content at nativeScale, with sizes in content
				// units.
				int nativeWidth = (int)Math.floor(contentSize.width * nativeScale);
				nativeWidth = (nativeWidth < 1) ? 1 : nativeWidth;
				
				int nativeHeight = (int)Math.floor(contentSize.height * nativeScale);
				nativeHeight = (nativeHeight < 1) ? 1 : nativeHeight;
				
				left = 0;
				top = 0;
				width = nativeWidth / nativeScale;
				height = nativeHeight / nativeScale;
				
				// When the tile is narrower than the scaled content, the window follows the
				// scroll, e.g. content 3000 at 0.5 is 1500 pixels, and a 800-pixel tile with
				// offsetX -300 starts at 300 / 0.5 = 600. A scroll of 700 or more pins it to the
				// right end.
				if (imageWidth < nativeWidth)
				{
					width = imageWidth / nativeScale;
					if (offsetX > 0)
					{ // left align
						left = 0;
					}
					else
					{ // scroll offset
						int totWidth = nativeWidth - imageWidth;
						int scrlWidth = (int) -offsetX;
						
						if (scrlWidth >= totWidth)
						{
							left = (nativeWidth / nativeScale - imageWidth / nativeScale);
						}
						else
						{
							left = (scrlWidth / nativeScale);
						}
					}
				}
				if (imageHeight < nativeHeight)
				{
					height = imageHeight / nativeScale;
					if (offsetY > 0)
					{ // top align
						top = 0;
					}
					else
					{
						int totHeight = nativeHeight - imageHeight;
						int scrlHeight = (int) -offsetY;
						
						if (scrlHeight >= totHeight)
						{
							top = (nativeHeight / nativeScale - imageHeight / nativeScale);
						}
						else
						{
							top = (scrlHeight / nativeScale);
						}
					}
				}
			}
			

			// create a new state only if the rendered tile has changed
			RenderState state = (RenderState) current();
			CGRect rect = CGRect.obtain(left, top, width, height);
			
			// A new state is advanced only while busy, when the current state is dirty, or when
			// the scale, tile size or rectangle differs; otherwise null is returned and
			// invalidateOrReset commits nothing.
			if (busy > 0 || state.dirty || state.scale != nativeScale || state.viewWidth != imageWidth || state.viewHeight != imageHeight || !CGRect.equalTo(state.visibleRect, rect))
			{
				result = (RenderState) advance();
				result.dirty = false;
				result.viewWidth = imageWidth;
				result.viewHeight = imageHeight;
				result.scale = nativeScale;
				result.visibleRect.set(left,  top, width, height);
			}
		}

		return result;
	}
	
}
