/*
 * Blends a source image (slot 0) with optional overlay alpha (slot 1), a layer area (slot 8) and a
 * mask (slots 10 and 11) into the bitmap of a BitmapSprite result. The mask's size overrides the
 * layer area's size. The sprite gets transparency only when an alpha input applies and no
 * background color is set. The result is marked done even when it is not a BitmapSprite.
 */
package com.ixrerel.PicSay.Tasks;

import android.graphics.Bitmap;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.Tasks.SCImageTask;
import com.ixrerel.Shared.TimImageProxy;

/** Blends a source image with its layers and masks into a bitmap. */
public class BlendLayerTask extends SCImageTask {
	public int maskMode;
	public int maskFlags;
	public int blendMode;
	public float opacity;
	public int backgroundColor;

	@Override public void doInBackground() {
		LayoutItem dstProxy = (LayoutItem) getResult();
		boolean hasAlpha = false;
		// Slot 0 must be set for a BitmapSprite result, because its handle goes to the native
		// blend without a null check.
		TimImageProxy srcProxy = (TimImageProxy) getSlotValue(0);
		int alphaRef = 0;
		TimImageProxy brushProxy = (TimImageProxy) getSlotValue(1);
		if(brushProxy != null) {
			hasAlpha = true;
			alphaRef = brushProxy.nativeHandle;
		}
		
		int destWidth = 0, destHeight = 0;
		int layerRef = 0;
		TimImageProxy blendArea = (TimImageProxy) getSlotValue(8);
		if(blendArea != null) {
			layerRef = blendArea.nativeHandle;
			destWidth = (int) blendArea.width;
			destHeight = (int) blendArea.height;
		}
		
		int nemptyMask = 0;
		int brushAlphaRef = 0;
		TimImageProxy maskProxy = (TimImageProxy) getSlotValue(10);
		if(maskProxy != null) {
			// mask size takes precedence
			nemptyMask = maskProxy.nativeHandle;
			destWidth = (int) maskProxy.width;
			destHeight = (int) maskProxy.height;
			// Slot 11 is read only when the mask has no embedded alpha, that is, when its flag bit
			// is clear.
			boolean hasMaskAlpha = maskProxy.hasFlagBit();
			if(!hasMaskAlpha) {
				TimImageProxy maskAlpha = (TimImageProxy) getSlotValue(11);
				if(maskAlpha != null) {
					brushAlphaRef = maskAlpha.nativeHandle;
					hasMaskAlpha = true;
				}
			}
			// Only this blend mode lets mask alpha make the result transparent.
			if(hasMaskAlpha && blendMode == 1835628576) {
				hasAlpha = true;
			}
		}
			
		if(dstProxy instanceof BitmapSprite) {
			BitmapSprite dst = (BitmapSprite) dstProxy;
			int ftype = maskMode;

			// create bitmap
			// check if final image should have transparent bg color
			boolean forceDrawAlpha = backgroundColor == 0;
			// For example, backgroundColor 0 with slot 1 set gives an alpha bitmap, while a
			// nonzero color gives an opaque bitmap that is composited over that color at the end.
			forceDrawAlpha &= hasAlpha;
			if(forceDrawAlpha) {
				dst.setHasAlpha(true); // result has transparency
			}
			else {
				dst.setHasAlpha(false); // result has no transparency (color only)
			}
			Bitmap b = dst.ensureBitmap();

			// blend source image to bitmap
			SCImageFilter.blend_layer_toBitmap(blendMode, opacity,
					srcProxy.nativeHandle, alphaRef, 
					ftype, this.maskFlags,
					nemptyMask, brushAlphaRef, 
					layerRef, 
					0,0, 0,0, destWidth,destHeight,
					b);
			if(hasAlpha && backgroundColor != 0) {
				TimImageProxy.blendBitmap_withBackgroundColor_rect(b, backgroundColor, 0,0, destWidth, 
						destHeight);
			}
		}

		dstProxy.onDone(null);
	}
}
