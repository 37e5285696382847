/*
 * Accepts only file names starting with the given prefix; the directory and the stored provider
 * play no part in filtering.
 */
package unnamed;

import com.ixrerel.picsayfree.PictureProvider;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilenameFilter implements FilenameFilter {
	final PictureProvider provider;
	private String prefix;
	
	public PrefixFilenameFilter(PictureProvider provider, String prefix) {
		this.provider = provider;
		this.prefix = prefix;
	}

	public boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}
}
