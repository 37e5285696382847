/*
 * Derives a path and a file name from whatever URI a subclass supplies, passing null through
 * whenever the URI or the path is missing.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.FileNames;

public abstract class ContentLocation {
    public abstract Uri getUri();

    public String getPath() {
        String value = null;
        final Uri uri = this.getUri();
        if (uri != null) {
            value = uri.getPath();
        }
        return value;
    }

    public String getName() {
        String a = null;
        final String path = this.getPath();
        if (path != null) {
            a = FileNames.getName(path);
        }
        return a;
    }
}
