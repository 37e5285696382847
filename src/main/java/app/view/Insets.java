/*
 * Holds four float edge insets, compares them field by field, and shrinks rectangles by them. of
 * and inset fill shared objects from Graphics instead of allocating, so each call overwrites the
 * previous result.
 */
package app.view;

import IxraRio.CGRect;

public final class Insets {
	
	public static final Insets EMPTY = new Insets();
	public float top, left, bottom, right;
	
	public Insets() {}
	public Insets(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Insets) {
			Insets other = (Insets)obj;
			return 
				(top == other.top && left == other.left) && 
				(bottom == other.bottom && right == other.right);
		}
		
		return false;
	}
	
	public void copyFrom(Insets inset) {
		top = inset.top;
		left = inset.left;
		bottom = inset.bottom;
		right = inset.right;
	}
	
	public static Insets of(float top, float left, float bottom, float right) {
		// Returns Graphics.scaler itself, so a caller holding an earlier result sees it change.
		Insets inset = Graphics.scaler;
		inset.left = left;
		inset.top = top;
		inset.right = right;
		inset.bottom = bottom;
		return inset;
	}

	public static boolean areEqual(Insets inset1, Insets inset2) {
		return (inset1.left == inset2.left && inset1.top == inset2.top) && 
			(inset1.right == inset2.right && inset1.bottom == inset2.bottom);
	}
	
	public static CGRect inset(CGRect rect, Insets insets) {
		CGRect frame = Graphics.bounds;
		// Example: x 10 and width 100 with left 5 and right 15 give x 15 and width 80; the result
		// is the shared Graphics.bounds.
		frame.x = rect.x + insets.left;
		frame.y = rect.y + insets.top;
		frame.width = rect.width - insets.left - insets.right;
		frame.height = rect.height - insets.top - insets.bottom;
		return frame;
	}

}
