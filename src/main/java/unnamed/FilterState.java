/*
 * Holds a filter's color matrix, picture, bitmap, index, label and flags; reset() sets every field
 * back to null or zero.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Picture;

public final class FilterState {
	public ColorMatrix colorMatrix;
	
	int flags;
	public Picture picture;
	public Bitmap bitmap;
	public int index;
	public String label;
	
	public void reset() {
		colorMatrix = null;
		flags = 0;
		picture = null;
		bitmap = null;
		index = 0;
		label = null;
	}
}
