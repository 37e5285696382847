/*
 * A filter with undo history that overlays a draggable circle, whose center, radius and rotation
 * are kept in bitmap pixels and marked by handle bitmaps at eight points on its rim. onTouchDrag
 * hit-tests a touch against the ring and sets dragMode. onTouch then moves the circle or turns and
 * scales it by the handle, and isCommitOnRelease ends the gesture with a history push. drawFilter
 * fades the handle alpha toward targetAlpha and keeps invalidating until it arrives. While locked
 * is set, onValueChanged leaves targetAlpha alone, and pushHistory clears it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.animation.AnimationUtils;

public abstract class HandleOverlay extends HistoryFilter {

  /** Center X */
  float centerX;

  /** Center Y */
  float centerY;

  /** Radius */
  float radius;

  /** Rotation */
  float rotation;

  /** Bitmap Width */
  float viewWidth;

  /** Bitmap Height */
  float viewHeight;

  /** cached zoom */
  float scale;

  /** position of the dragged handle */
  float handleX;
  /**
   * Bitmap pixels, since onTouchDrag divides the touch by scale before projecting it onto the
   * circle.
   */
  float handleY;

  /** last touch position */
  float touchX;
  /**
   * Screen pixels; onTouch divides each delta by scale.
   */
  float touchY;

  /** List of history items */
  FloatRect[] states = new FloatRect[2];

  /** handle points */
  float[] handlePoints = new float[8*2];

  /** mapped handle points */
  float[] mappedPoints = new float[8*2];

  /** Time of the last alpha animation frame. */
  long lastFrameTime = -1;

  /** Paint/Alpha for drawing the handle. */
  Paint paint2;

  /** Target Alpha */
  int targetAlpha;

  /** Current Alpha */
  int currentAlpha;

  /** Offset for editing angle. */
  float angleOffset;

  /** Dragging the handles? */
  int dragMode;

  /** Set while editing; value changes then leave the target alpha alone. */
  protected boolean locked;

  HandleOverlay(int sortOrder, int flags) {
    // Flag 1 is always added. value starts at 0, and onTouchDrag ignores touches until a level is
    // set.
    super(sortOrder, flags | 1);
    value = 0;
    paint2 = new Paint(0);
    targetAlpha = 0;
    currentAlpha = 0;
    paint2.setAlpha(currentAlpha);
    currentAlpha = 0;
    angleOffset = 0;
    dragMode = 0;
  }

  @Override
  public void onStop() {
    // Refreshes the cached zoom so touch deltas are converted with the current zoom.
    readScale();
  }

  @Override
  public boolean supportsPreview() {
    // Each call flips the handles between fully shown and hidden; the result is always true.
    if (targetAlpha == 0) {
      targetAlpha = 255;
    } else {
      targetAlpha = 0;
    }
    view.invalidate();
    return true;
  }

  @Override
  public boolean showsValueLabel() {
    return false;
  }

  @Override
  public boolean isCommitOnRelease() {
    // Nothing is committed without an active drag. An origin drag lays the handles out afresh,
    // because during it they were only shifted, or not at all while hidden.
    if (dragMode == 0) {
      return false;
    }
    if (dragMode == DRAG_ORIGIN) {
      layoutHandles();
    }
    pushHistory(true);
    view.invalidate();
    return true;
  }

  @Override
  protected void onValueChanged() {
    if (!locked) {
      // Handles show only while the filter reports a change.
      targetAlpha = isChanged() ? 255 : 0;
    }
  }

  public void layoutHandles() {
    // Puts pair 0 on the rim, on the side facing the bitmap center: center 100,100 on a 400x400
    // bitmap with radius 50 gives dx=dy=100, so the handle lands near 135.4,135.4.
    float dx = viewWidth * 0.5f - centerX;
    float dy = viewHeight * 0.5f - centerY;
    float distanceSquared = dx * dx + dy * dy;
    // Within about 1.4 pixels of the bitmap center the direction is undefined, so the handle goes
    // straight below the center.
    if (distanceSquared >= 2) {
      float modifier = radius / FloatMath.sqrt(distanceSquared);
      handlePoints[0] = centerX + dx * modifier;
      handlePoints[1] = centerY + dy * modifier;
    } else {
      handlePoints[0] = centerX;
      handlePoints[1] = centerY + radius;
    }
    computeHandleCorners();
  }

  /**
   * Derives seven points from pair 0. Pairs 1 to 3 are its half and quarter turns about the
   * center, and pairs 4 to 7 are the same four turned a further 45 degrees, so all eight share one
   * circle. An offset of (10,0) gives (-10,0), (0,-10) and (0,10).
   */
  public void computeHandleCorners() {
    float[] handles = handlePoints;
    float centerX = this.centerX;
    float centerY = this.centerY;
    float x = handles[0] - centerX;
    float y = handles[1] - centerY;
    handles[2] = centerX - x;
    handles[3] = centerY - y;
    handles[4] = centerX + y; // ccw
    handles[5] = centerY - x;
    handles[6] = centerX - y; // cw
    handles[7] = centerY + x;

    // the same offsets rotated by 45 degrees.
    final float scale = 0.70710678118654752440084436210485f;
    float mappedX = (x * scale) - (y * scale);
    float mappedY = (x * scale) + (y * scale);
    handles[8 ] = centerX + mappedX;
    handles[9 ] = centerY + mappedY;
    handles[10] = centerX - mappedX;
    handles[11] = centerY - mappedY;
    handles[12] = centerX + mappedY; // ccw
    handles[13] = centerY - mappedX;
    handles[14] = centerX - mappedY; // cw
    handles[15] = centerY + mappedX;
  }

  public void readScale() {
    // view must be an EditorCanvas, or the cast throws.
    EditorCanvas canvas = (EditorCanvas)view;
    scale = canvas.zoom;
  }

  protected void lockDrag() {
    locked = true;
  }

  static final int HANDLE_RADIUS = 15;

  protected void unlockDrag() {
    locked = false;
  }

  @Override
  public void onTouchDrag(float x, float y) {
    // Cleared first so a miss leaves onTouch with nothing to do.
    dragMode = 0;
    if (value == 0) {
      return;
    }

    touchX = x;
    touchY = y;
    // The 30-pixel screen hit margin below is scaled the same way, so at zoom 2 it is 15 bitmap
    // pixels.
    x /= scale;
    y /= scale;

    float dx = x - centerX;
    float dy = y - centerY;
    float distanceSquared = dx*dx + dy*dy;

    float radius = this.radius;
    float hit = (HANDLE_RADIUS * 2)/scale;

    float rad2 = radius + hit;
    // Farther than radius plus margin misses: radius 100 with margin 15 accepts up to 115.
    if (distanceSquared > rad2*rad2) {
      return;
    }
    dragMode = DRAG_ROTATION;

    // inside the track?
    float rad1 = radius - hit;
    // Inside the inner edge the whole circle moves. In the band around the rim, the touch is
    // projected onto the circle as the rotation handle. A radius no larger than the margin has no
    // inner zone, so every hit rotates.
    if (rad1 > 0 && distanceSquared <= rad1*rad1) {
      dragMode = DRAG_ORIGIN;
    } else {
      // otherwise, use the drag handle
      float modifier = radius / FloatMath.sqrt(distanceSquared);
      handleX = this.centerX + dx * modifier;
      handleY = this.centerY + dy * modifier;
    }
  }

  /**
   * Values of dragMode; 0 means no drag.
   */
  static final int DRAG_ROTATION = 3;
  static final int DRAG_ORIGIN = 1;

  @Override
  public void drawFilter(Canvas canvas) {
    long now;

    // Alpha moves one unit per elapsed millisecond, so a full 0 to 255 fade takes about a quarter
    // second; a frame with no earlier time only records the clock.
    int target = targetAlpha;
    int current = currentAlpha;
    if (target != current) {
      now = AnimationUtils.currentAnimationTimeMillis();
      long msec = lastFrameTime;
      if (msec > 0) {
        int millis = (int)(now - msec);
        if (current < target) {
          int sum = current + millis;
          if (sum > target) {
            sum = target;
            flags &= ~4;
            // Zero restarts the clock for the next fade; flag bit 4 is cleared as well.
            now = 0;
          }
          current = sum;
        } else {
          int sum = current - millis;
          if (sum < target) {
            sum = target;
            flags &= ~4;
            now = 0;
          }
          current = sum;
        }
        currentAlpha = current;
        paint2.setAlpha(current);
      }
      lastFrameTime = now;
      view.invalidate();
    }
    if (targetAlpha != currentAlpha) {
      now = AnimationUtils.currentAnimationTimeMillis();
      long msec = lastFrameTime;
      if (msec > 0) {
        int millis = (int)(now - msec);
        if (currentAlpha < targetAlpha) {
          int sum = currentAlpha + millis;
          if (sum > targetAlpha) {
            sum = targetAlpha;
            now = 0;
          }
          currentAlpha = sum;
        } else {
          int sum = currentAlpha - millis;
          if (sum < targetAlpha) {
            sum = targetAlpha;
            now = 0;
          }
          currentAlpha = sum;
        }
        paint2.setAlpha(currentAlpha);
      }
      lastFrameTime = now;
      view.invalidate();
    }
    canvas.restore();
    // Handles are drawn only while at least partly visible.
    if (currentAlpha > 0) {
      drawHandles(canvas);
    }
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);

    // Converts center and radius by the bitmap size, using the shorter side for the radius:
    // 0.5,0.5 and 0.25 on an 800x600 bitmap give 400,300 and 150.
    viewWidth  = bitmap.getWidth();
    viewHeight = bitmap.getHeight();

    centerX *= viewWidth;
    centerY *= viewHeight;
    if (viewHeight < viewWidth) {
      radius *= viewHeight;
    } else {
      radius *= viewWidth;
    }
    if (!visible) {
      layoutHandles();
    }
  }

  @Override
  public void onStateChanged(boolean newState, boolean flag) {
    // Unless flag is set, handles hide for a true state and show for a false one; leaving the
    // state also refreshes the zoom.
    if (!flag) {
      targetAlpha = newState ? 0 : 255;
    }
    if (!newState) {
      readScale();
    }
  }

  @Override
  public boolean setLevel(float v) {
    // A new level locks and hides the handles first, so the onValueChanged call leaves them
    // hidden; returns whether the value changed.
    if (v != value) {
      value = v;
      if (!locked) {
        lockDrag();
        targetAlpha = 0;
      }
      onValueChanged();
      return true;
    }
    return false;
  }

  @Override
  public boolean onTouch(boolean down, float x, float y) {
    // Acts only after onTouchDrag chose a mode; a press locks so value updates leave the handle
    // alpha alone.
    if (dragMode == 0) {
      return false;
    }
    if (down) {
      lockDrag();
    }

    if (dragMode == DRAG_ROTATION) {
      HandleOverlay filter = this;
      float centerX = this.centerX;
      float centerY = this.centerY;

      float touchX = this.touchX;
      float touchY = this.touchY;

      float dx = (x - touchX) / scale;
      float dy = (y - touchY) / scale;

      float handleX = this.handleX;
      float handleY = this.handleY;
      float prevX = handleX - centerX;
      float prevY = handleY - centerY;
      handleX += dx;
      handleY += dy;
      this.handleX = handleX;
      this.handleY = handleY;
      float curX = handleX - centerX;
      float curY = handleY - centerY;
      // Ratio of the new to the old handle distance; dragging the handle from 100 to 110 pixels
      // out grows the radius by 10%.
      float sizeDelta = FloatMath.sqrt((curX * curX + curY * curY) / (prevX * prevX + prevY * prevY));

      double nextPosition = Math.atan2(curY, curX);
      double prevPosition = Math.atan2(prevY, prevX);
      // These steps wrap previous minus new angle into -π..π: previous 0 and new 0.1 give π-0.1,
      // then -0.1, so rotation grows by about 5.7 degrees.
      if (prevPosition < nextPosition) {
        prevPosition = prevPosition - nextPosition + Math.PI;
      } else {
        prevPosition = -(Math.PI - (prevPosition - nextPosition));
      }
      if (prevPosition > 0) {
        prevPosition = -(Math.PI - prevPosition);
      } else {
        prevPosition = prevPosition + Math.PI;
      }
      double degrees = Math.toDegrees(prevPosition);
      filter.rotation = (float) (filter.rotation - degrees);

      // A single wrap keeps rotation in range, since one step changes it by at most 180 degrees.
      if (filter.rotation > 360) {
        filter.rotation -= 360;
      } else if (filter.rotation < 0) {
        filter.rotation += 360;
      }
      // Receives the same change but is not wrapped.
      filter.angleOffset = (float) (filter.angleOffset - degrees);
      filter.radius *= sizeDelta;

      this.centerX = centerX;
      this.centerY = centerY;
      onValueChanged();
      // Handles stay shown during a rotation.
      targetAlpha = 255;

      // Pair 0 follows the finger exactly; the rest are rebuilt from it.
      handlePoints[0] = this.handleX;
      handlePoints[1] = this.handleY;
      computeHandleCorners();

    } else if (dragMode == DRAG_ORIGIN) {
      float touchX = this.touchX;
      float touchY = this.touchY;

      float dx = (x - touchX) / scale;
      float dy = (y - touchY) / scale;

      this.centerX += dx;
      this.centerY += dy;
      this.onValueChanged();
      // Moving the circle fades the handles out; isCommitOnRelease lays them out again on release.
      targetAlpha = 0;

      // translate the visible handles instead of recomputing them.
      if (currentAlpha > 0) {
        handlePoints[0] += dx;
        handlePoints[2] += dx;
        handlePoints[4] += dx;
        handlePoints[6] += dx;
        handlePoints[8] += dx;
        handlePoints[10] += dx;
        handlePoints[12] += dx;
        handlePoints[14] += dx;

        handlePoints[1] += dy;
        handlePoints[3] += dy;
        handlePoints[5] += dy;
        handlePoints[7] += dy;
        handlePoints[9] += dy;
        handlePoints[11] += dy;
        handlePoints[13] += dy;
        handlePoints[15] += dy;
      }
    }
    // The new touch becomes the base for the next delta.
    this.touchX = x;
    this.touchY = y;

    view.invalidate();

    return true;
  }

  /**
   * Maps the points to the screen with the filter matrix, shifted by (-3,-3) only for this
   * mapping. It draws highlightBitmap at pairs 1 to 7 and shadowBitmap at pair 0, offset 17
   * pixels, all with the fading paint.
   */
  public void drawHandles(Canvas canvas) {
    Bitmap arrow = PicElement.highlightBitmap;
    Bitmap bitmap2 = PicElement.shadowBitmap;

    float[] points = mappedPoints;

    Matrix matrix = this.matrix;
    matrix.postTranslate(-3, -3);
    matrix.mapPoints(points, handlePoints);
    matrix.postTranslate(+3, +3);

    Paint p = paint2;
    canvas.drawBitmap(arrow, points[ 2] - 0, points[ 3] - 0, p);
    canvas.drawBitmap(arrow, points[ 4] - 0, points[ 5] - 0, p);
    canvas.drawBitmap(arrow, points[ 6] - 0, points[ 7] - 0, p);
    canvas.drawBitmap(arrow, points[ 8] - 0, points[ 9] - 0, p);
    canvas.drawBitmap(arrow, points[10] - 0, points[11] - 0, p);
    canvas.drawBitmap(arrow, points[12] - 0, points[13] - 0, p);
    canvas.drawBitmap(arrow, points[14] - 0, points[15] - 0, p);

    canvas.drawBitmap(bitmap2, points[ 0] - 17, points[ 1] - 17, p);
  }

  @Override
  public void onActivated(boolean inuse) {
    // Deactivating with a change locks, so the push below unlocks and recomputes the handle alpha.
    if (!inuse && isChanged()) {
      locked = true;
      pushHistory(true);
    }
  }

  @Override
  protected void loadHistory(int index) {
    super.loadHistory(index);
    // Rect fields are reused as storage: left is radius, top is rotation, right and bottom are the
    // center.
    FloatRect e = states[index];
    centerX  = e.right;
    centerY  = e.bottom;
    radius  = e.left;
    rotation = e.top;
    // Handle points are not stored, so they are rebuilt from the restored circle.
    layoutHandles();
  }

  @Override
  protected void saveHistory(int index) {
    super.saveHistory(index);
    FloatRect e = states[index];
    // Entries are created on the first save at each index.
    if (e == null) {
      states[index] = e = new FloatRect();
    }
    e.top = rotation;
    e.left =  radius;
    e.right = centerX;
    e.bottom = centerY;
  }

  @Override
  protected void shiftHistory(int index) {
    super.shiftHistory(index);
    // Rotates slots 0 to index left by one and reuses the oldest object at the end: with index 1,
    // slot 1 moves to 0 and the old slot 0 to 1.
    FloatRect[] list = states;
    FloatRect first = list[0];
    for (int i=0; i<index; ++i) {
      list[i] = list[i+1];
    }
    list[index] = first;
  }

  @Override
  protected void pushHistory(boolean modified) {
    super.pushHistory(modified);
    // Unlocking lets onValueChanged again set handle visibility from isChanged.
    if (locked) {
      unlockDrag();
      onValueChanged();
    }
  }
}
