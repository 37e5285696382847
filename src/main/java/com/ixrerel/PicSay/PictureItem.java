/*
 * Holds the shared geometry for drawables placed by a 3x3 Matrix over a width-by-height rectangle.
 * Raw corners, mapped corners and bounds are computed lazily in a chain: getBounds calls
 * getMappedCorners, which calls getRawCorners, each guarded by a stale bit in flags. Matrix
 * changes mark the mapped corners stale, while translateBy shifts whatever is still fresh. The
 * stream form is width, height and the nine matrix values.
 */
package com.ixrerel.PicSay;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public abstract class PictureItem extends Drawable2 {
	// 0x00010000: raw corners stale, 0x00020000: mapped corners stale, 0x00200000: bounds stale
	public int flags;
	public int tag;
	
	public float width, height;
	public float baseWidth, baseHeight;
	
	public final Matrix transform = new Matrix();
	public final float[] rawCorners = new float[10], mappedCorners = new float[8];
	public final RectF bounds = new RectF();
	
	@Override
	public void translate(float tx, float ty) {
		translateBy(tx, ty);
	}
	
	@Override
	public int getValues(float[] e, int mask) {
		if (e != null) {
			transform.getValues(e);
		}
		return 9;
	}
	
	@Override
	public void concatMatrix(Matrix matrix) {
		transform.postConcat(matrix);
		flags |= 0x00020000;
	}
	
	@Override
	public void copyExtraFrom(Drawable2 d, float w, float h, float scale, float angle) {
		tag = ((PictureItem) d).tag;
	}
	
	/**
	 * The nine matrix values are read into rawCorners as scratch space. That is why both corner
	 * bits are set afterwards: the raw corners get rebuilt from width and height on next use.
	 */
	@Override
	public void readFrom(DataInputStream in, int size) throws IOException {
		width = in.readFloat();
		height = in.readFloat();
		baseWidth = width;
		baseHeight = height;
		
		final float[] e = rawCorners;
		
		for (int a = 0; a < 9; ++a) {
			e[a] = in.readFloat();
		}
		
		transform.setValues(e);
		flags |= 0x00010000 | 0x00020000;
	}
	
	@Override
	public void writeTo(DataOutput out) throws IOException {
		out.writeFloat(width);
		out.writeFloat(height);
		
		final float[] e = new float[9];
		
		transform.getValues(e);
		
		for (int a = 0; a < 9; ++a) {
			out.writeFloat(e[a]);
		}
	}
	
	@Override
	public void copyFrom(Object $o) {
		super.copyFrom($o);
		PictureItem that = (PictureItem) $o;
		flags = that.flags;
		width = that.width;
		height = that.height;
		transform.set(that.transform);
		baseWidth = that.baseWidth;
		baseHeight = that.baseHeight;
		System.arraycopy(that.rawCorners, 0, rawCorners, 0, rawCorners.length);
		System.arraycopy(that.mappedCorners, 0, mappedCorners, 0, mappedCorners.length);
		bounds.set(that.bounds);
		tag = that.tag;
	}
	
	/**
	 * Fresh mapped corners and bounds are shifted in place rather than marked stale, so the cached
	 * values stay valid.
	 */
	@Override
	public void translateBy(float dx, float dy) {
		transform.postTranslate(dx, dy);
		if ((flags & 0x00020000) == 0) {
			final float e[] = mappedCorners;
			for (int a = 0; a < 8; a += 2) {
				e[a] += dx;
				e[a+1] += dy;
			}
		}
		if ((flags & 0x00200000) == 0) {
			bounds.offset(dx, dy);
		}
	}
	
	@Override
	public void setMatrixValues(float[] e, int flags) {
		transform.setValues(e);
		this.flags |= 0x00020000;
	}
	
	/**
	 * Centres the item on (cx, cy): its centre moves to the origin, then it is scaled, rotated by
	 * ang degrees and translated. Example: 100 by 50, sc 2, ang 0 and centre (200, 100) map corner
	 * (0, 0) to (100, 50).
	 */
	public void setTransform(float cx, float cy, float sc, float ang) {
		prepare();
		Matrix m = transform;
		m.setTranslate(-width * 0.5f, -height * 0.5f);
		m.postScale(sc, sc);
		m.postRotate(ang);
		m.postTranslate(cx, cy);
		this.flags |= 0x00020000;
	}
	
	public abstract void render();
	
	@Override
	public RectF getBounds() {
		// Called first because refreshing the mapped corners is what sets the bounds stale bit.
		final float[] e = getMappedCorners();
		RectF r = this.bounds;
		if ((flags & 0x00200000) != 0) {
			flags &= ~0x00200000;
			
			r.set(e[0], e[1], e[0], e[1]);
			r.union(e[2], e[3]);
			r.union(e[4], e[5]);
			r.union(e[6], e[7]);
		}
		return bounds;
	}
	
	public void prepare() {
		
	}
	
	//
	// accessors.
	//
	
	public Matrix getMatrix2() {
		return transform;
	}
	
	@Override
	public float[] getCenterPoint() {
		prepare();
		float[] tmp = new float[] { width * 0.5f, height * 0.5f };
		transform.mapPoints(tmp);
		return tmp;
	}
	
	public float[] getEdgeMidpoints() {
		prepare();
		float[] pts = new float[] { 0, height * 0.5f, width, height * 0.5f };
		transform.mapPoints(pts);
		return pts;
	}
	
	public float[] getRawCorners() {
		prepare();

		float[] e = rawCorners;
		if ((flags & 0x00010000) != 0) {
			flags &= ~0x00010000;
			
			// Corners run (0,0), (w,0), (w,h), (0,h) as x,y pairs in the first eight slots.
			e[4] = e[2] = width;
			e[0] = e[3] = 0;
			
			e[7] = e[5] = height;
			e[1] = e[6] = 0;
		}
		return e;
	}
	
	public float[] getMappedCorners() {
		final float[] tmp = getRawCorners();
		final float[] e = mappedCorners;
		if ((flags & 0x00020000) != 0) {
			flags &= ~0x00020000;
			flags |= 0x00200000;
			transform.mapPoints(e, 0, tmp, 0, 4);
		}
		return e;
	}
	
	protected int getWinding() {
		final float[] path = getMappedCorners();

		// orientation from the cross product of the two edges meeting at the second corner.
		double z = (double) (path[0] - path[2]) * (path[5] - path[3]) - (double) (path[4] - path[2]) * (path[1] - path[3]);
		
		// Example: an unrotated 100 by 50 item gives -5000 and so 1; mirrored horizontally, it
		// gives 5000 and so -1.
		return z < 0 ? 1 : -1;
	}
	
}
