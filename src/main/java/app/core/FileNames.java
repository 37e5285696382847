/*
 * Splits, joins and rewrites path strings by plain string work, with no file system access except
 * in canonicalize. Extension helpers all build on getName and getExtension, and resolve builds on
 * getDirectory and joinPath.
 */
package app.core;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers on path strings with '/' separators.
 */
public final class FileNames {
	public static final char ROOT_CHAR = '/';

	/** The last path component. */
	public static String getName(String path){
		// With no '/' lastIndexOf gives -1, so the whole path is returned: "a/b.png" gives "b.png"
		// and "b.png" stays.
		return path.substring(path.lastIndexOf('/') + 1);
	}
	/** Everything before the last '/', or "" when there is none. */
	public static String getDirectory(String path){
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(0, slash) : "";
	}
	/** The extension of the last component without its dot, or "" when it has none. */
	public static String getExtension(String path){
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not taken as a separator, so ".hidden" has no extension; "a.tar.gz"
		// gives "gz".
		return dot > 0 ? name.substring(dot + 1) : "";
	}
	public static boolean hasExtension(String path, String ext){
		return getExtension(path).equalsIgnoreCase(ext);
	}
	/** The path without the extension of its last component. */
	public static String stripExtension(String path){
		String ext = getExtension(path);
		// Cuts the extension and its dot: "a/b.png" loses 4 characters and gives "a/b"; "file."
		// has an empty extension and stays whole.
		return ext.length() > 0 ? path.substring(0, path.length() - ext.length() - 1) : path;
	}
	public static String withExtension(String path, String ext){
		// An existing extension is replaced and a missing one added: ("a.png", "jpg") and ("a",
		// "jpg") both give "a.jpg".
		return stripExtension(path) + "." + ext;
	}
	public static String withSuffix(String path, String suffix){
		return path + suffix;
	}
	public static String joinPath(String dir, String name){
		if (dir == null || dir.length() == 0)
			return name;
		// Adds a '/' only when dir lacks a trailing one, so ("docs/", "x") and ("docs", "x") both
		// give "docs/x".
		return dir.charAt(dir.length() - 1) == '/' ? dir + name : dir + '/' + name;
	}
	/** A path relative to the folder of base; an absolute path stands as it is. */
	public static String resolve(String base, String path){
		// ("docs/a.psy", "img/b.png") gives "docs/img/b.png"; when base has no '/' its folder is
		// "" and path comes back unchanged.
		return path.length() > 0 && path.charAt(0) == ROOT_CHAR ? path : joinPath(getDirectory(base), path);
	}
	public static String canonicalize(String path){
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			// When the canonical path cannot be worked out, the absolute path is used instead, so
			// this never throws IOException.
			return new File(path).getAbsolutePath();
		}
	}
	/** The name of a file as a user reads it: no folder, no extension, spaces for underscores. */
	public static String displayName(String path){
		// "pics/my_photo.jpg" gives "my photo".
		return stripExtension(getName(path)).replace('_', ' ');
	}
}
