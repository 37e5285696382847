package com.ixrerel.PicSay.Action;

/**
 * Marker with no members. StrokeAction and TransformCanvasAction implement it.
 */
public interface Transformable
{
}
