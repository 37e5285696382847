/*
 * Screen base whose instances share one static cache map, each registering a DefaultFilterData
 * extension.
 */
package unnamed;

import java.util.HashMap;

public class CachingScreen extends BaseFunctions {
	protected static final HashMap cache = new HashMap();

	public CachingScreen() {
		DefaultFilterData p = new DefaultFilterData(this);
		addExtension(p);
	}
}
