/*
 * A native stroke that grows its capacity by 4096 on each copy. The capacity also caps
 * computeIndex, and BrushSettings.render treats such strokes as not ended.
 */
package com.ixrerel.PicSayUI.Filters;

/** A PEStroke whose capacity grows by DEFAULT_CAPACITY on each copy. */
public class ExtendedStroke extends PEStroke {
	int capacity = 4096;
	
	private static final int DEFAULT_CAPACITY = 4096;
	
	public ExtendedStroke() {
		this(DEFAULT_CAPACITY);
	}
	
	public ExtendedStroke(int capacity) {
		super(ctor(0, capacity));
		this.capacity = capacity;
	}
	
	public ExtendedStroke(ExtendedStroke src) {
		super(ctor(src.handle, src.capacity + DEFAULT_CAPACITY));
		this.capacity = src.capacity + DEFAULT_CAPACITY;
	}
	
	public int computeIndex (int count, float sampling) {
		return setUsedValues_samplingScale_maximumSize(handle, count, sampling, capacity);
	}

	@Override
	public PEStroke asStroke() {
		// Copies the handle with capacity 0; a zero handle back means no copy was made, so null is
		// returned.
		final int h1 = ctor(handle, 0);
		return (h1 == 0) ? null : new PEStroke(h1);
	}

}
