/*
 * Plain mutable rectangle holding float left, top, right and bottom edges.
 */
package unnamed;

final class FloatRect
{
	float left;
	float top;
	float right;
	float bottom;
}
