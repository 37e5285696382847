/*
 * Accepts only files whose extension is pxy, in any letter case.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

final class PxyFileFilter implements FilenameFilter {
	public boolean accept(File path, String name) {
		return "pxy".equalsIgnoreCase(AppHelpers.getFileExtension(name));
	}
}
