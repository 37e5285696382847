/*
 * Wraps a plain filesystem path as a content location, and derives its URI, name and string form
 * from that path. Two instances are equal when their path strings are equal, and hashing uses the
 * same string, so equal locations always hash alike.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.FileNames;

import java.io.File;

public class FileLocation extends ContentLocation {
	final String filePath;

	public FileLocation (String path) {
		filePath = path;
	}

	@Override
	public Uri getUri () {
		return Uri.fromFile(new File(filePath));
	}

	@Override
	public String getPath () {
		return filePath;
	}

	@Override
	public String getName () {
		return FileNames.getName(filePath);
	}

	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		if (!(other instanceof FileLocation))
			return false;
		final FileLocation f = (FileLocation)other;
		return filePath.equals(f.filePath);
	}

	@Override
	public int hashCode () {
		return filePath.hashCode();
	}

	@Override
	public String toString () {
		return filePath;
	}
}
