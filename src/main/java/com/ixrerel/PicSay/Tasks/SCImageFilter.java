package com.ixrerel.PicSay.Tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.Tasks.SCImageTask;
import com.ixrerel.Shared.TimImageProxy;

/** Applies a selected filter to Bitmap or TimImageProxy. */
public class SCImageFilter extends SCImageTask {
	public FilterBase filter;
	public int backgroundColor;
	/** Where a subclass draws the filter's overlay. */
	public float originX, originY;
	
	int flagBits;
	Bitmap tempBitmap;
	Canvas canvas;
	
	/** Applies the filter to the source proxy and writes the result into the destination proxy. */
	public native boolean nativeFilterImageProxy(Object filter, int filterIndex, float amount,
			float scaleFactor,
			int source1ProxyHandle, int source2ProxyHandle, 
			int destProxyHandle, int destProxy2Handle,
			int flagBits);
	/** Blends a layer using native code. */
	public native boolean blend_layer(int blendMode, float opacity, int dstAreaHandle, int srcAreaHandle,
			int maskMode, int maskFlags, 
			int srcMaskHandle, int brushMaskHandle,
			int layerHandle, 
			int width,int height);
	/** Blends a layer into a bitmap using native code. */
	public static native boolean blend_layer_toBitmap(int blendMode, float opacity, 
			int baseHandle, int overlayHandle,
			int maskMode, int maskFlags,
			int maskHandle, int maskHandle2,
			int layerHandle, 
			int dx,int dy,
			int x0,int y0,
			int width,int height, 
			Bitmap dst);

	@Override
	public ObjectTask.TaskSlot addSlot(Object value, int id) {
		// Slots 6 and 8 set flag bits 1 and 2 for nativeFilterImageProxy. These bits are never
		// cleared.
		if(id == 6) {
			flagBits |= 1;
		}
		else if(id == 8) {
			flagBits |= 2;
		}
		return super.addSlot(value, id);
	}
	
	/** Returns the bitmap to render into, creating it if needed. */
	public Bitmap createBitmap(int width, int height, 
			int clearMode, boolean drawCanvasOverlay) {
		// clearMode 4 means alpha and stores format 3; clearMode 1 gets an ALPHA_8 bitmap.
		boolean hasAlpha = clearMode == 4;

		// create bitmap
		Bitmap bmp;
		BitmapSprite decal = (BitmapSprite) getSlotValue(9);
		if(decal != null) {
			// rendering to BitmapSprite
			bmp = decal.getBitmap();
			if(bmp == null) {
				decal.setFlags(hasAlpha ? clearMode-1 : clearMode);
				decal.setHasAlpha(hasAlpha);
				bmp = decal.ensureBitmap();
			}

			// The overlay is drawn only once. Marking the decal done makes later calls skip it.
			if(!decal.isReady()) {
				// render canvas overlay
				if(decal instanceof CanvasSprite) {
					canvas = ((CanvasSprite)decal).getCanvas();
				}
				else {
					canvas = new Canvas(bmp);
				}

				drawCanvasOverlay(0,0,width,height);
				// The decal's canvas is not kept by this task.
				canvas = null;
				decal.onDone(null);
			}
		}
		else {
			// create new bitmap
			Bitmap.Config bitmapConfig = clearMode == 1 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
			bmp = BitmapAllocator.createBitmap(width, height, hasAlpha, bitmapConfig);
			if(bmp == null) {
				// Example: a failed height of 600 retries at 300. A height of 1 halves to 0, gets
				// no retry, and returns null.
				int temp = height / 2;
				if(temp > 0) {
					// try to allocate half size
					height = temp;
					bmp = BitmapAllocator.createBitmap(width, height, hasAlpha, bitmapConfig);
				}
				// skip the overlay after a failed allocation
				drawCanvasOverlay = false;
			}

			if(bmp != null) {
				this.canvas = new Canvas(bmp);
				// Kept so doInBackground can recycle it.
				tempBitmap = bmp;
				if(drawCanvasOverlay) {
					drawCanvasOverlay(0,0,width,height);
				}
			}
		}
		
		return bmp;
	}
	public void drawCanvasOverlay(int l,int t,int width,int height) {
		Canvas c = this.canvas;
		c.save();
		c.translate(-l, -t);
		{
			LayoutItem src = (LayoutItem) getSlotValue(2);
			// The overlay is sized from slot 2, falling back to the result.
			if(src == null) {
				src = (LayoutItem) getResult();
			}

			float sw = src.width;
			float sh = src.height;
			filter.drawOverlay(c, sw, sh);
		}
		c.restore();
	}
	
	@Override public void doInBackground() {
		LayoutItem src = (LayoutItem) getResult();
		
		if(!isCancelled()) {
			LayoutItem dtarget = (LayoutItem) getFirstTarget();
			float srcWidth = dtarget.width, srcHeight = dtarget.height;
			boolean hasAlpha = dtarget.hasFlagBit();

			// get second image
			{
				TimImageProxy alpha0, alpha, result;
				if(dtarget instanceof TimImageProxy) {
					alpha0 = (TimImageProxy) dtarget;
					// With the flag bit set, alpha is embedded; otherwise a separate alpha may
					// come from slot 1.
					if(!hasAlpha) {
						alpha = (TimImageProxy) getSlotValue(1);
						if(alpha != null) {
							hasAlpha = true;
						}
					}
					else {
						alpha = null;
					}
				}
				else {
					alpha0 = null;
					alpha = null;
				}
	
				// get filter parameters
				float filterAmount = filter.getEffectiveAmount();
				int filterType = filter.getTypeCode();
				
				// The result is slot 2 if set, else the src proxy, else a new proxy sized like the
				// target.
				result = (TimImageProxy) getSlotValue(2);
				if(result == null && src instanceof TimImageProxy) {
					result = (TimImageProxy) src;// may render to 'src' proxy
				}
				if(result == null) {
					// create new tim if result = bitmap or not supplied
					result = TimImageProxy.create(srcWidth,srcHeight, dtarget.getFlagsLow());
				}
	
				TimImageProxy maskLayer = null;
				// A separate destination alpha is used only when the result has no embedded alpha.
				if(!result.hasFlagBit()) {
					// reuse destination alpha
					maskLayer = (TimImageProxy) getSlotValue(3);
				}
				
				int filterSrcRef = alpha != null ? alpha.nativeHandle : 0;
				int filterDstRef = maskLayer != null ? maskLayer.nativeHandle : 0;
				int sourceHandle = alpha0.nativeHandle;
				int resultHandle = result.nativeHandle;
				
				// filter
				nativeFilterImageProxy(filter, filterType, filterAmount, 
					alpha0.scale,
					alpha0.nativeHandle, filterSrcRef, 
					resultHandle, filterDstRef, 
					flagBits);
	
				// receive result
				if(maskLayer != null) {
					maskLayer.onDone(null);
				}
				if(sourceHandle == result.nativeHandle) {
					// prevent freeing the native object twice
					alpha0.nativeHandle = 0;
				}
				
				// alpha of the result
				int resultAlphaRef = maskLayer != null ? maskLayer.nativeHandle :
					alpha != null ? alpha.nativeHandle : 0;
				
				if(src == result) {
					// filter rendered directly to target
					src.onDone(null);
				}
				else if(src instanceof BitmapSprite) {
					// create bitmap
					// check if final image should have transparent bg color
					BitmapSprite decal = (BitmapSprite) src;
					// The background stays transparent only when backgroundColor is 0 and the
					// image has alpha. Otherwise any alpha is flattened onto backgroundColor
					// below.
					boolean forceDrawAlpha = backgroundColor == 0;
					forceDrawAlpha &= hasAlpha;
					if(forceDrawAlpha) {
						decal.setHasAlpha(true); // result from filter has transparency
					}
					else {
						decal.setHasAlpha(false); // result from filter has no transparency (color only)
					}
					
					Bitmap b = decal.ensureBitmap();
					TimImageProxy.copyToBitmap(result.nativeHandle, resultAlphaRef, b, TimImageProxy.MODE_TWO);
					if(hasAlpha && backgroundColor != 0) {
						TimImageProxy.blendBitmap_withBackgroundColor_rect(b, backgroundColor, 0,0, (int)srcWidth, 
								(int)srcHeight);
					}

					decal.onDone(null);
				}
			}
		} // isCancelled
		
		// Runs even when the task was cancelled, so the temporary bitmap is always freed.
		if(tempBitmap != null) {
			canvas = null;
			tempBitmap.recycle();
			tempBitmap = null;
		}
	}
}
