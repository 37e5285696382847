/*
 * Holds four corner points as eight float coordinates, without behaviour.
 */
package unnamed;

final class QuadPoints {
		float cornerX0, cornerY0,
		cornerX1, cornerY1,
		cornerX2, cornerY2,
		cornerX3, cornerY3;

		QuadPoints() {
		}
	}
