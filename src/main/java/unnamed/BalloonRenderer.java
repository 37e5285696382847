/*
 * Lays out balloons within a rectangle, then draws each by position.
 */
package unnamed;

import android.graphics.Canvas;

public interface BalloonRenderer {
    public void layoutBalloons(int x, int y, int w, int h);
    public void drawBalloon(Canvas canvas, int position);
}
