/*
 * Declares one method for receiving a color, implemented by swatch and color views.
 */
package com.ixrerel.PicSayUI;

public interface ColorTarget
{
	void setColor(int value);
}
