/*
 * A Dependable located by a URI whose parent handler is set directly, so getParentHandler stops
 * climbing here.
 */
package com.ixrerel.Shared;

import android.net.Uri;

import app.core.Owner;

public class UriDependable extends Dependable
{
    Owner handler;

    private UriDependable()
    {
    }

    public UriDependable(final Uri uri)
    {
        this.target = new UriLocation(uri);
        this.source = target ;
    }

    public static UriDependable create(final Uri uri)
    {
        // Only the target is set, so the source stays null.
        final UriDependable uriDependable = new UriDependable();
        uriDependable.target = new UriLocation(uri);
        return uriDependable;
    }

    public void setHandler(final Owner handler)
    {
        this.handler = handler;
    }

    @Override
    public Owner getParentHandler()
    {
        return this.handler;
    }
}
