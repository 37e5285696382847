/*
 * Mutable record for one image load: source Uri, decode options, scale factors, raw bytes and
 * progress flags.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.net.Uri;

public class ImageRequest {
	public long position = 0;
	public Uri uri;
	public BitmapFactory.Options options;
	public boolean loaded = false;
	public double scaleX = 0.0;
	public double scaleY = 0.0;

	byte[] data = null;
	boolean ready = false;
}
