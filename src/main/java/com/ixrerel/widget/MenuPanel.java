/*
 * Something that accepts a float value to display.
 */
package com.ixrerel.widget;

public interface MenuPanel {
   void setValue(final float p0);
}
