/*
 * Holds one font's path, description, label, size and loaded typeface, together with its owning
 * FontManager.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontSpec {
	public String path, description, label;
	public int size;
	public Typeface typeface;
	final FontManager owner;
	
	public FontSpec(FontManager parent) {
		owner = parent;
	}
}
