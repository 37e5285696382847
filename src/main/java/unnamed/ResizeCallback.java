/*
 * One method that reports width, height and colour as plain ints.
 */
package unnamed;

/**
 * Receives the size and background colour chosen in a {@link ResizeDialog}.
 */
public interface ResizeCallback {
	void onResize(int width, int height, int color);
}
