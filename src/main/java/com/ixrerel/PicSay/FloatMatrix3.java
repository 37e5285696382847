/*
 * Value type for nine floats that can be overwritten in place through the CacheFiles callback,
 * compared element by element, and sent through an Android Parcel as one float array.
 */
package com.ixrerel.PicSay;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.CacheFiles;

public final class FloatMatrix3 implements CacheFiles.Callback, Parcelable {

    /**
     * The array reference is final, so copyFrom and the parcel creator fill its nine slots in
     * place rather than replacing it.
     */
    public final float[] values;
    
    
    public FloatMatrix3() {
    	this.values = new float[9];
    }
    
    
	public static final boolean isEqual(FloatMatrix3 matrixA, FloatMatrix3 matrixB) {
		boolean equal = false;
		float[] a = matrixA.values;
		float[] b = matrixB.values;
		// Uses float !=, so a NaN entry makes two matrices unequal, while 0.0 and -0.0 compare
		// equal.
		for (int i = 0; i < 9; i++) {
			if (a[i] != b[i]) return equal;
		}
		equal = true;
		return equal;
	}
	
    
    // CacheFiles.Callback
    
    @Override
    public void copyFrom(Object src) {
    	float[] src2 = ((FloatMatrix3)src).values;
    	float[] dst2 = values;
		for (int i = 0; i < 9; i++) {
			dst2[i] = src2[i];
		}
    }
	
	
	// Object
	
	@Override
	public boolean equals(Object o) {
		return isEqual(this, (FloatMatrix3)o);
	}
	

	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloatArray(values);
	}
	
	
    public static final Parcelable.Creator<FloatMatrix3> CREATOR
    	= new Parcelable.Creator<FloatMatrix3>()
	{	
		@Override
	    public FloatMatrix3 createFromParcel(Parcel in) {
			FloatMatrix3 out = new FloatMatrix3();
			// readFloatArray fills the existing nine-slot array, so the parcel must hold an array
			// of exactly nine floats, as writeToParcel produces.
			in.readFloatArray(out.values);
	        return out;
	    }

		@Override
	    public FloatMatrix3[] newArray(int size) {		
	        return new FloatMatrix3[size];
	    }
	};
	
}
