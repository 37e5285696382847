/*
 * Wraps a Uri as a ContentLocation; getUri returns the exact object passed to the constructor,
 * null included.
 */
package com.ixrerel.Shared;

import android.net.Uri;

/**
 * A location given by its Uri.
 */
public class UriLocation extends ContentLocation {
    private final Uri uri;

    public UriLocation(final Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
