/*
 * Mutable width-height pair of floats that is copied in place through the CacheFiles callback,
 * compared field by field, and stored in an Android Parcel as width then height. Negative or zero
 * sizes are not rejected.
 */
package com.ixrerel.PicSay;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.CacheFiles;

public final class FloatSize implements CacheFiles.Callback, Parcelable {

    public float width;
    public float height;
    
    
    public FloatSize() {
    }
    
    
	public static final boolean isEqual(FloatSize sizeA, FloatSize sizeB) {
		// Uses exact float equality, so NaN sizes never match and 0.0 equals -0.0.
		return sizeA.width == sizeB.width && sizeA.height == sizeB.height;
	}
	
	/**
	 * Returns this so a fresh instance can be built and set in one expression.
	 */
	public final FloatSize set(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}
	
    
    // CacheFiles.Callback
    
    @Override
    public void copyFrom(Object src) {
    	FloatSize src2 = (FloatSize)src;
    	width   = src2.width;
    	height  = src2.height;
    }
	
	
	// Object
	
	@Override
	public boolean equals(Object o) {
		return isEqual(this, (FloatSize)o);
	}
	
	
	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(width);
		out.writeFloat(height);
	}
	
	
    public static final Parcelable.Creator<FloatSize> CREATOR
    	= new Parcelable.Creator<FloatSize>()
	{	
		@Override
	    public FloatSize createFromParcel(Parcel in) {
			FloatSize out = new FloatSize();
			// Read order mirrors writeToParcel: width first, then height.
			out.width  = in.readFloat();
			out.height = in.readFloat();
	        return out;
	    }

		@Override
	    public FloatSize[] newArray(int size) {		
	        return new FloatSize[size];
	    }
	};
	
}
