/*
 * Names a file relative to an owner Dependable's source, and resolves its path and URI from the
 * owner each time they are asked for. A relative path starting with "#" is appended to the owner's
 * source name after FileNames.stripExtension; any other path is resolved against it with
 * FileNames.resolve. Equality needs the same owner instance and an equal relative path, and the
 * hash uses only the relative path, which equal instances share.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.FileNames;

import java.io.File;

public class VersionedFile extends ContentLocation {
	public final Dependable owner;
	final String relativePath;

	public VersionedFile (Dependable owner, String relativePath) {
		this.owner = owner;
		this.relativePath = relativePath;
	}

	@Override
	public Uri getUri () {
		final String path = relativePath;
		// A "#" path gets a file URI from the full path; any other path is appended to the owner's
		// source URI, and the result is null when either base is missing.
		if (path.startsWith("#")) {
			final String rawPath = getPath();
			if (rawPath != null)
				return Uri.fromFile(new File(rawPath));
		} else {
			final Uri base = owner.getSourceUri();
			if (base != null)
				return Uri.withAppendedPath(base, relativePath);
		}
		return null;
	}

	@Override
	public String getPath () {
		String path = owner.getSourceName();
		if (path != null)
			if (relativePath.startsWith("#")) {
				// "#" marks a path relative to the owner's base path
				final int start = "#".length();
				final int end = relativePath.length();
				path = FileNames.stripExtension(path);
				// A bare "#" yields only the stripped owner name.
				if (end > start)
					path = path + relativePath.substring(start, end);
			} else
				path = FileNames.resolve(path, relativePath);
		return path;
	}

	@Override
	public String getName () {
		return FileNames.getName(relativePath);
	}

	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		if (!(other instanceof VersionedFile))
			return false;
		final VersionedFile f = (VersionedFile)other;
		return owner == f.owner && relativePath.equals(f.relativePath);
	}

	@Override
	public int hashCode () {
		return relativePath.hashCode();
	}

	@Override
	public String toString () {
		return owner.toString() + relativePath;
	}
}
