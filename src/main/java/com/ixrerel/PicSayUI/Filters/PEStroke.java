/*
 * Wraps a native stroke handle. load builds one from a byte blob, and points are added and counted
 * through the handle. Rendering and serialization are static native calls that take the handle,
 * and finalize releases it.
 */
package com.ixrerel.PicSayUI.Filters;

import android.graphics.Bitmap;
import app.core.ByteBlob;
import app.core.ReflectBase;

public class PEStroke extends ReflectBase {
	public PEStroke asStroke() { return this; }
	protected PEStroke(int handle) { this.handle = handle; }

	/**
	 * Native handle; 0 means no stroke or one already released.
	 */
	public int handle;

	protected static native int ctor(int param0, int param1);
	public static PEStroke load(ByteBlob blob) {
		int handle = initFromByteArray_withSize(blob.getBytes(), blob.getLength());
		// A zero handle from the native parser means the bytes were rejected, so no wrapper is
		// made.
		return handle == 0 ? null : new PEStroke(handle);
	}
	protected static native void dtor(int handle);
	protected static native int setUsedValues_samplingScale_maximumSize(int handle, int usedValues, float samplingScale, int maximumSize);
	public static native void renderBrushPreview_toBitmap(int handle, int style, float r, float g, int kind, float scale, Bitmap bitmap, float num, float x, float y);
	public static native int renderBrush_toImageProxy(int handle, int width, int height, int baseline, float fixedw, float fixedh, int pressureScale, float velocityScale, int maxSteps, float distanceBandWidthRel, float t, float rx, float ry, float[] cfg);
	protected static native int initFromByteArray_withSize(byte[] blob, int size);
	public static native boolean addPoint(int handle, float positionX, float positionY, float pressure, int history_index);
	protected static native int pointsCount(int handle);
	public int getPointCount() {
		return pointsCount(handle);
	}
	public static native int writeToByteArray_withSize(int handle, byte[] blob, int size);
	@Override
	protected void finalize() throws Throwable {
		try {
			// The field is cleared before dtor runs, so this wrapper releases a handle at most
			// once.
			int handle = this.handle;
			this.handle = 0;
			if (handle != 0) dtor(handle);
		} finally {
			super.finalize();
		}
	}
}
