/*
 * Mutable rectangle of four float edges that can be overwritten from another rectangle via the
 * CacheFiles callback, compared edge by edge, and flattened into an Android Parcel in left, top,
 * right, bottom order. No order between the edges is enforced, so left may exceed right.
 */
package com.ixrerel.PicSay;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.CacheFiles;

public final class FloatRect implements CacheFiles.Callback, Parcelable {

    public float left;
    public float top;
    public float right;
    public float bottom;
    
    
    public FloatRect() {
    }
    
    
	public static final boolean isEqual(FloatRect rectA, FloatRect rectB) {
		// Exact float comparison: a NaN edge makes the rectangles unequal, and 0.0 equals -0.0.
		return rectA.left == rectB.left && rectA.top == rectB.top && rectA.right == rectB.right && rectA.bottom == rectB.bottom;
	}
	
	/**
	 * Stores the edges as given, without sorting them, and returns this for chaining.
	 */
	public final FloatRect set(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return this;
	}
	
    
    // CacheFiles.Callback
    
    @Override
    public void copyFrom(Object src) {
    	FloatRect src2 = (FloatRect)src;
    	left   = src2.left;
    	top    = src2.top;
    	right  = src2.right;
    	bottom = src2.bottom;
    }
	
	
	// Object
	
	@Override
	public boolean equals(Object o) {
		return isEqual(this, (FloatRect)o);
	}
	
	
	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(left);
		out.writeFloat(top);
		out.writeFloat(right);
		out.writeFloat(bottom);
	}
	
	
    public static final Parcelable.Creator<FloatRect> CREATOR
    	= new Parcelable.Creator<FloatRect>()
	{	
		@Override
	    public FloatRect createFromParcel(Parcel in) {
			FloatRect out = new FloatRect();
			// The field order here must match writeToParcel, or the edges would be swapped when
			// the rectangle is restored.
			out.left   = in.readFloat();
			out.top    = in.readFloat();
			out.right  = in.readFloat();
			out.bottom = in.readFloat();
	        return out;
	    }

		@Override
	    public FloatRect[] newArray(int size) {		
	        return new FloatRect[size];
	    }
	};
	
}
