/*
 * Converts the first target, either a BitmapSprite's bitmap or a TimImageProxy with optional alpha
 * in slot 1, into the result proxy and an optional alpha proxy in slot 3, applying orientation and
 * scale through native code. When scaling up, it first stores the inverse of the orientation, clip
 * offset and scale as transform values. Success marks the outputs done, failure sets error 17, and
 * resetOnFinish resets the source after finishing.
 */
package com.ixrerel.PicSay.Tasks;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.core.ErrorInfo;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.Tasks.SCImageTask;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.ImageTransforms.Orientations;

/** Converts a bitmap to TimImageProxy, with optional scaling or orientation. */
public class SCImageConverter extends SCImageTask {
	public int orientation;
	public boolean resetOnFinish;
	/**
	 * scaleX is the only scale passed to convertBitmap; scaleY is used only for proxy sources and
	 * in the inverse transform.
	 */
	private float scaleX = 1.f;
	public float scaleY = 1.f;
	float[] _sourceClipRect;
	float[] _transformValues;

	public void setScale(float value) {
		scaleX = scaleY = value;
	}
	public void setScale(float x,float y) {
		scaleX = x;
		scaleY = y;
	}
	/** Sets the scale and the source clip rectangle. */
	public void setScaleAndClip(float scale, float clipWidth, float clipHeight) {
		setScale(scale);
		// The clip is in source units: scale 2 with a 400 by 300 clip gives 0,0,200,150.
		_sourceClipRect = new float[] {
				0, 0,
				clipWidth / scale,
				clipHeight / scale
				};
	}
	/** Sets the transform matrix and the source clip rectangle. */
	public void setTransform(Matrix matrix, float[] sourceClip) {
		// A null matrix keeps the previous values, but the clip is always replaced, including by
		// null.
		if(matrix != null) {
			if(_transformValues == null) {
				_transformValues = new float[9];
			}
			matrix.getValues(_transformValues);
		}
		_sourceClipRect = sourceClip;
	}
	@Override
	public void didFinish() {
		super.didFinish();
		if(resetOnFinish) {
			LayoutItem li = (LayoutItem) getFirstTarget();
			if(li != null) {
				li.reset();
			}
		}
	}
	/** Converts a TimImageProxy into the destination proxies. */
	native boolean convertImageProxy(int src1Ref,int src2Ref,int orientationFlags,float scaleX,float scaleY,int dst1Ref,int dst2Ref);
	/** Converts a bitmap into the destination proxies. */
	native boolean convertBitmap(Bitmap src,int orientationFlags,float scale,int dst1Ref,int dst2Ref);
	
	@Override
	public void doInBackground() {
		LayoutItem src = (LayoutItem) getFirstTarget();
		// Only upscaling installs a transform; a scale of 1 or less leaves any earlier transform
		// and clip as they were set.
		if(scaleX > 1.f || scaleY > 1.f) {
			// create the inverse transform
			Matrix m = Orientations.applyOrientation(orientation, null, src.width, src.height);
			if(_sourceClipRect != null) {
				m.postTranslate(-_sourceClipRect[0], -_sourceClipRect[1]);
			}
			m.postScale(scaleX, scaleY);
			Matrix m2 = new Matrix();
			m.invert(m2);
			// Passing null clears the clip, since its offset has already been folded into the
			// matrix.
			setTransform(m2, null);
		}
		
		// slot 1: alpha of source, slot 3: alpha of result
		TimImageProxy result = (TimImageProxy) getResult();
		TimImageProxy dstAlpha = (TimImageProxy) getSlotValue(3);
		boolean success;
		
		if(src instanceof BitmapSprite) {
			BitmapSprite s = (BitmapSprite) src;
			success = convertBitmap(
					s.getBitmap(), 
					orientation, scaleX, 
					result.nativeHandle, dstAlpha != null ? dstAlpha.nativeHandle : 0);
		}
		else {
			TimImageProxy srcAlpha = (TimImageProxy) getSlotValue(1);
			success = convertImageProxy(
				((TimImageProxy)src).nativeHandle, 
				srcAlpha != null ? srcAlpha.nativeHandle : 0,
				orientation, scaleX, scaleY, 
				result.nativeHandle, dstAlpha != null ? dstAlpha.nativeHandle : 0);
		}
		
		// On failure, neither output is marked done.
		if(success) {
			result.onDone(null);
			if(dstAlpha != null) {
				dstAlpha.onDone(null);
			}
		}
		else {
			setResult(new ErrorInfo(17, -1));
		}
	}
}
