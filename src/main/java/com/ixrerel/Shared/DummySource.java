/*
 * Marker subclass of FileLocation that isDummy uses to recognise placeholder targets.
 */
package com.ixrerel.Shared;

public class DummySource extends FileLocation
{
    DummySource(final String s)
    {
        super(s);
    }
}
