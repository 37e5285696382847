/*
 * Runs one native image filter on the image attached under key 100, then settles the states under
 * keys 100 and 65536. applyFilter waits until the key-100 proxy is ready and picks the native
 * routine by the proxy's kind, passing filterType, strength and threshold. It then drops
 * nativeHandle, commits key 100 as accepted and commits key 65536 only as far as the filter
 * succeeded.
 */
package com.ixrerel.PicSay.Operations;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ixrerel.Shared.BitmapImageProxy;
import com.ixrerel.Shared.ImageJob;
import com.ixrerel.Shared.Operations.ImageOperation;
import com.ixrerel.Shared.TimImageProxy;

import java.nio.Buffer;

public class ImageFilter extends ImageOperation {
	
	public int filterType;
	public Object nativeHandle;
	public float strength, threshold;

	public ImageFilter() {
		super();
		// Both tuning values start at 1 and are passed unchanged to whichever native routine
		// applyFilter calls.
		strength = 1.f;
		threshold = 1.f;
	}

	@Override
	public boolean applyFilter() {
		ImageProxyState state = stateForKey(100);
		ImageJob proxy = state != null ? state.proxy : null;
		boolean filterApplied = false;
		
		if(proxy!=null && ! isCancelled()) {
			
			// If this state started the load, isReady finishes it through the proxy; otherwise it
			// only checks whether the proxy is already loaded.
			filterApplied = state.isReady(callback);

			if(filterApplied) {
				if (proxy instanceof TimImageProxy) 
					filterApplied = nativeFilterTimImageProxy(nativeHandle, filterType, ((TimImageProxy)proxy).timId, strength, threshold);
				
				else if (proxy instanceof BitmapImageProxy)
					filterApplied = nativeFilterBitmap(nativeHandle, filterType, ((BitmapImageProxy)proxy).image.getBitmap(), strength, threshold);
			}
		}
		
		// Cleared on every path, including cancellation and failure.
		nativeHandle = null;
		
		// Key 100 is accepted even when filtering failed, which ends its own load and drops the
		// pin taken by attachImage.
		if(state != null) 
			state.commit(true);
		
		// The size-limited source from setMaximumSize is accepted only on success; on failure its
		// load is aborted and its retain released.
		state = stateForKey(65536);
		
		if(state != null) 
			state.commit(filterApplied);
		
		return filterApplied;
	}
	
	
	protected native boolean nativeFilterTimImageProxy(Object nativeHandle, int filterType, int tid, float strength, float threshold);
	protected native boolean nativeFilterTimImageProxyArea(Object nativeHandle, int filterType, Bitmap b, int tid, float strength, float threshold,
			Buffer buffer, int w, int h, int bpr, Rect area, float offsetX, float offsetY, float scale);
	protected native boolean nativeSave();
	protected native boolean nativeFilterBitmap(Object nativeHandle, int filterType, Bitmap bitmap, float strength, float threshold);

}
