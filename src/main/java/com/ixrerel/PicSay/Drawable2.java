/*
 * Defines the abstract base for the picture's drawable items, built on Node. Subclasses supply the
 * geometry, serialization and matrix hooks. The base fixes how drawing is bracketed and how the
 * timestamp is kept: draw brackets drawContent with the RefCounter from getTagger(false), and
 * onTick refreshes the int timestamp from the uptime clock.
 */
package com.ixrerel.PicSay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;

import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Root abstract for all drawable items of a picture.
 */
public abstract class Drawable2 extends Node {
	
	/**
	 * Interface for objects carrying a string tag.
	 */
	public interface Tagger {
		
		/**
		 * Sets the tag value.
		 */
		public void setTag(String tag);
		
		/**
		 * Retrieves the currently stored tag value.
		 */
		public String getTag();
	}
	
	/**
	 * Interface for state that can be read from and written to a stream.
	 */
	public interface Persistable {
		
		/**
		 * Reads this persistable from the given stream.
		 */
		public void readFrom(DataInput stream, int size) throws IOException;
		
		/**
		 * Writes the state of this persistable to the given stream.
		 */
		public void writeTo(DataOutput stream) throws IOException;
	}
	
	/**
	 * Written by stampTime and carried over by copyFrom; nothing else in this class assigns it.
	 */
	public int timestamp;
	
	public abstract int getValues(float[] e, int mask);
	
	public abstract int applyInts(final int[] param, int[] mask, int flags);
	
	public abstract RefCounter getTagger(boolean create);
	
	/**
	 * The default returns its argument unchanged.
	 */
	public Persistable getPersistable(Persistable rc) {
		return rc;
	}
	
	public abstract void translate(float tx, float ty);
	
	public abstract void setSize(int pw, int ph);
	
	public void draw(Canvas c) {
		// When a counter is returned, it is entered before drawContent and exited after it.
		// drawContent receives the same reference, null included.
		RefCounter rc = getTagger(false);
		if (rc != null) {
			rc.enter();
		}
		drawContent(c, rc);
		if (rc != null) {
			rc.exit();
		}
	}
	
	public void drawWithAlpha(Canvas c, float alpha) {
		
	}
	
	public abstract void drawContent(Canvas c, RefCounter rc);
	
	public abstract void concatMatrix(Matrix matrix);
	
	public abstract void copyExtraFrom(Drawable2 d, float w, float h, float scale, float angle);
	
	/**
	 * Both arguments are ignored, so a tick only refreshes the timestamp, and because the method
	 * is final no subclass can change that.
	 */
	public final void onTick(BaseAction action, HistoryDocument owner) {
		stampTime();
	}
	
	public abstract void readFrom(DataInputStream in, int size) throws IOException;
	
	public abstract void writeTo(DataOutput out) throws IOException;
	
	@Override
	public void copyFrom(Object $o) {
		super.copyFrom($o);
		Drawable2 that = (Drawable2) $o;
		timestamp = that.timestamp;
	}
	
	/**
	 * Treats the point as a square reaching radius on each side and reports any overlap with
	 * getBounds. The left and top edges count as inside; the right and bottom edges do not.
	 * Example: with right at 20, tx 25 and radius 5 give 20 >= 20, a miss, while tx 24.9 is a hit.
	 */
	public boolean hitTest(float tx, float ty, float radius, Bitmap mask, Canvas gc) {
		RectF r = getBounds();
		return !(tx - radius >= r.right || tx + radius < r.left || ty - radius >= r.bottom || ty + radius < r.top);
	}
	
	public abstract void translateBy(float dx, float dy);
	
	public void inset(float dx, float dy, float sx, float sy) {
		
	}
	
	public abstract void setOriginalMatrix(ColorMatrix matrix);
	
	public void setPersistable(Persistable rc) {
		
	}
	
	public abstract void setMatrixValues(float[] e, int flags);
	
	public abstract int getType();
	
	public RectF getBounds() {
		return null;
	}
	
	public abstract float[] getCenterPoint();
	
	protected final void stampTime() {
		// The long uptime in milliseconds is narrowed to int, which keeps only its low 32 bits.
		timestamp = (int) SystemClock.uptimeMillis();
	}
	
}
