/*
 * Mutable 2D float point that can be overwritten from another point through the CacheFiles
 * callback, compared field by field, and written to or read from an Android Parcel as x then y.
 */
package com.ixrerel.PicSay;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.CacheFiles;

public final class FloatPoint implements CacheFiles.Callback, Parcelable {

    public float x;
    public float y;
    
    
    public FloatPoint() {
    }
    
    
	public static final boolean isEqual(FloatPoint pointA, FloatPoint pointB) {
		// Exact float comparison: NaN coordinates never match, and 0.0 equals -0.0.
		return pointA.x == pointB.x && pointA.y == pointB.y;
	}
	
	/**
	 * Returns this so the call can be chained onto a new instance.
	 */
	public final FloatPoint set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
    
    // CacheFiles.Callback
    
    @Override
    public void copyFrom(Object src) {
    	FloatPoint src2 = (FloatPoint)src;
    	x = src2.x;
    	y = src2.y;
    }
	
	
	// Object
	
	@Override
	public boolean equals(Object o) {
		return isEqual(this, (FloatPoint)o);
	}
	
	
	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(x);
		out.writeFloat(y);
	}
	
	
    public static final Parcelable.Creator<FloatPoint> CREATOR
    	= new Parcelable.Creator<FloatPoint>()
	{	
		@Override
	    public FloatPoint createFromParcel(Parcel in) {
			FloatPoint out = new FloatPoint();
			// Reads follow the same x-then-y order that writeToParcel uses, so the fields are not
			// swapped.
			out.x = in.readFloat();
			out.y = in.readFloat();
	        return out;
	    }

		@Override
	    public FloatPoint[] newArray(int size) {		
	        return new FloatPoint[size];
	    }
	};
	
}
