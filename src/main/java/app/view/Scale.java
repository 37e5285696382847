/*
 * Holds a mutable global float scale, starting at 1.0.
 */
package app.view;

import app.core.ReflectBase;

public class Scale extends ReflectBase {
	
	public static float scale = 1.0f;

}
