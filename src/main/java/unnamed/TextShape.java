/*
 * Models a speech bubble: a body outline (ellipse, rectangle, rounded rectangle or a scaled
 * template path) plus a tail toward a tip point, with wrapped text drawn inside. Geometry changes
 * rebuild shapePath in a fixed order: buildDecoratedPath resets shapePath and adds the tail,
 * buildShapePath rebuilds outlinePath, then outlinePath is appended to shapePath. Text is wrapped
 * into start/end index pairs in lines, sized by allocateLines and filled by layoutLines, which
 * uses a static width cache shared by all instances and keyed by lastMeasured. Style lives in four
 * Paints plus gradient and shadow fields, converted to and from TextStyle and serialized by
 * readState/writeState in matching order.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.FloatMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class TextShape extends PicElement {
  @Override
  public int getKind() {
    return 2003985506;
  }

  /**
   * Color slot ids used by setColorSlot and collectStyleColors; no slot has the value 3.
   */
  static final int _TypeBase = 0;
  static final int _TypeGradient = 1;
  static final int _TypeStroke = 2;
  static final int _TypeText = 4;
  static final int _TypeShadow = 5;

  /**
   * Values of shapeType. buildShapePath scales a template for Cloud and Shout; every other type is
   * built from a rectangle around the center.
   */
  public static final int
    ShapeBalloon = 0,
    ShapeRect = 1,
    ShapeCloud = 2,
    ShapeDashedBalloon = 3,
    ShapeRoundRect = 4,
    ShapeShout = 5,
    ShapeNobleBalloon = 6,
    ShapeTornLine = 7;

  int fontId;
  public String text;

  /**
   * Body center; the inherited posX and posY hold the body width and height throughout this class.
   */
  public float centerX, centerY;
  /**
   * End point of the tail; NobleBalloon gets no tail and no tip handle.
   */
  float tipX, tipY;

  boolean gradientEnabled;
  int gradientEndColor;
  LinearGradient gradient;
  /**
   * Working copy of the gradient's local matrix; moves and resizes post-concat onto it, so the
   * shader follows the body without being recreated.
   */
  Matrix gradientMatrix;
  int shapeType;

  Paint fillPaint;
  Path shapePath;

  Paint shadowPaint;
  boolean shadowEnabled;
  float shadowRadius;
  float shadowDx, shadowDy;

  Paint strokePaint;
  float strokeWidth;
  boolean strokeEnabled;

  float lineHeight, fontAscent, fontDescent, fontLeading;
  /**
   * Two ints per line, start and end index into text; lineCapacity is how many pairs the array can
   * hold.
   */
  int[] lines;
  int lineCount, lineCapacity;

  Paint textPaint;
  float cornerRadiusX, cornerRadiusY;

  /**
   * Per-character widths, valid only for lastMeasured's text and paint; anything that changes
   * either must clear lastMeasured.
   */
  static float[] charWidths = null;
  public static TextShape lastMeasured = null;

  /**
   * Body outline only; shapePath is the tail plus a copy of this outline.
   */
  Path outlinePath;

  // unit sized outline templates for the shout and cloud shapes
  public static Path s_shout;
  /**
   * buildShapePath scales these by posX and posY around the center; if one is null, a circle is
   * used in its place.
   */
  public static Path s_puff;

  static public
  void migratePreferences(SharedPreferences prefs) {
    // Edits are batched and written with a single commit at the end.
    SharedPreferences.Editor ed = prefs.edit();

    int options = prefs.getInt("pref_tip",  0);
    // Clears only bit 0x10 of pref_tip and keeps the other bits.
    if ((options & 0x10) != 0) ed.putInt("pref_tip", options & ~0x10);

    // Once either condition holds, the flag is set, so later calls take this branch even if the
    // clock check would fail.
    if (MenuListAdapter.enabled || new Date().getTime() > 1246792874451L) {
      MenuListAdapter.enabled = true;
      ed.putInt("pref_resolution_maxWidth", 480);
      ed.putInt("pref_resolution_maxHeight", 320);
    } else {
      // reset those settings to defaults.
      ed.remove("pref_resolution_maxWidth");
      ed.remove("pref_resolution_maxHeight");
    }

    ed.remove("pref_confirmdelete");

    ed.commit();
  }

  public
  TextShape() {
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    // Round joins blunt the sharp corners where the tail meets the body and at the tip.
    strokePaint.setStrokeJoin(Paint.Join.ROUND);

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    shapePath = new Path();
    // Tail, body and cloud puffs overlap as sub-paths; winding fill paints their union instead of
    // cutting holes as even-odd could.
    shapePath.setFillType(Path.FillType.WINDING);
    outlinePath = new Path();

    cornerRadiusX = 4;
    cornerRadiusY = 4;

    lineCount = 0;  lineCapacity = 0;
    lines = null;

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextAlign(Paint.Align.CENTER);

    // setTypeface acts only when the id differs, so -1 makes the first real font id always load.
    fontId = -1;

    shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowPaint.setStyle(Paint.Style.FILL);
    shadowPaint.setAntiAlias(true);
  }

  /**
   * Gradient and shadow shaders are not rebuilt here; updateShaders must run before the new colors
   * show.
   */
  public void resetStyle() {
    textPaint.setColor(0xFF000000);

    shadowEnabled = false;

    strokeEnabled = true;
    strokeWidth = 4;
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setColor(0xFF000000);
    fillPaint.setColor(0xFFFFFFFF);
    gradientEnabled = false;
  }

  public void applyStyle(TextStyle style) {
    textPaint.setColor(style.color);
    setTypeface(style.fontIndex);

    shadowEnabled = style.hasShadow;
    shadowRadius = style.shadowRadius;
    shadowDx = style.shadowDx;
    shadowDy = style.shadowDy;
    shadowPaint.setColor(style.shadowColor);

    strokeEnabled = style.hasStroke;
    // TextStyle stores half the paint width: style 2 becomes a 4 px stroke. Fill is drawn over the
    // stroke, so only the outer half, the style width, stays visible. saveStyle halves it back.
    strokeWidth = (strokeEnabled) ? style.strokeWidth * 2f : 0f;
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setColor(style.strokeColor);

    // The style's id field carries the fill color.
    fillPaint.setColor(style.id);
    gradientEndColor = style.gradientColor;
    gradientEnabled = style.hasGradient;
  }

  public void saveStyle(TextStyle style) {
    // hasStroke comes from the width, not from strokeEnabled; applyStyle gives disabled strokes
    // width 0, so both agree.
    style.hasStroke = strokeWidth > 0f;
    style.strokeColor = strokePaint.getColor();
    style.strokeWidth = strokeWidth * 0.5f;
    style.id = fillPaint.getColor();
    style.gradientColor = gradientEndColor;
    style.hasGradient = gradientEnabled;
    style.color = textPaint.getColor();
    style.fontIndex = fontId;
    style.hasShadow = shadowEnabled;
    style.shadowColor = shadowPaint.getColor();
    style.shadowRadius = shadowRadius;
    style.shadowDx = shadowDx;
    style.shadowDy = shadowDy;
  }

  @Override
  public void draw(Canvas canvas) {
    Path path = shapePath;

    // Shadow goes first so the stroke and fill cover it; the canvas translation is undone right
    // after so later drawing is not offset.
    if (shadowEnabled) {
      canvas.translate(shadowDx, shadowDy);
      canvas.drawPath(path, shadowPaint);
      canvas.translate(-shadowDx, -shadowDy);
    }

    // Stroke before fill: the fill hides the inner half of the stroke.
    if (strokeEnabled)
      canvas.drawPath(path, strokePaint);

    canvas.drawPath(path, fillPaint);

    // Clipping to the bubble keeps text that overflows the body from drawing outside it.
    canvas.save(Canvas.CLIP_SAVE_FLAG);
    {
      canvas.clipPath(path);

      float cx, cy;
      // Top edge of the body.
      float y0 = centerY - posY * 0.5f;

      // NobleBalloon text is left aligned (see updatePaintEffects) from the top-left corner; other
      // shapes center the text block vertically.
      if (shapeType == ShapeNobleBalloon) {
        cx = centerX - posX * 0.5f;
        cy = y0 + fontLeading * 0.5f;
      } else {
        cx = centerX;
        // Block height without the last line's leading; e.g. 3 lines of height 20 with leading 2
        // give 58, so in a 100 high body cy starts 21 below the top.
        float h = lineCount * lineHeight - fontLeading;
        cy = y0 + (posY - h) * 0.5f;
      }

      // fontAscent is negative, so subtracting it moves from the line top down to the baseline.
      cy -= fontAscent;

      int[] ls = lines;
      // Walks the start/end pairs two ints at a time, moving one lineHeight per line.
      for (int i=0, limit=lineCount<<1; i<limit; i+=2, cy+=lineHeight)
        canvas.drawText(text, ls[i], ls[i+1], cx, cy, textPaint);
    }
    canvas.restore();
  }

  @Override
  public void
  drawWithContext(Canvas canvas, Context context) {
    // Renders a preview with a sample string on a path sized to the canvas by BubblePainter; this
    // bubble's geometry is not used, only its style, copied through a TextStyle.
    Path path = new Path();
    float[] ctrlBounds = new float[4];
    BubblePainter.buildBubblePath(canvas.getWidth(), canvas.getHeight(),
                                  path, ctrlBounds);

    TextStyle style = new TextStyle();  saveStyle(style);
    BubblePainter painter = new BubblePainter();
    painter.applyStyle(style, 12f, 
      ctrlBounds[0], ctrlBounds[1], ctrlBounds[2], ctrlBounds[3]);
    final String sample = context.getString(com.ixrerel.picsayfree.R.string.sample_text);
    painter.drawBubble(canvas, path, sample, ctrlBounds[0], ctrlBounds[1]);
  }

  @Override
  public int hitTest(float x, float y, boolean precise) {
    if (precise) {
      float dx, dy;
      float bestDist, dist;
      int bestMode;

      dx = angle-x;  dy = thickness-y;
      dist = dx*dx + dy*dy;
      bestDist = dist;
      bestMode = 3;

      if (shapeType != ShapeNobleBalloon) {
        dx = tipX - x;  dy = tipY - y;
        dist = dx*dx + dy*dy;
        // When the tip is farther, dist is reset to the handle's distance so the radius test below
        // checks the nearer candidate.
        if (dist >= bestDist) dist = bestDist; else bestMode = 2;
      }

      if (dist <= scale * scale)
        return bestMode;
    }
    return 0;
  }

  @Override
  public void translate(float width, float height) {
    float w = posX;
    float h = posY;
    float left = centerX - w * 0.5f;
    float top = centerY - h * 0.5f;

    // pick the corner that has the most room towards the canvas edges
    float best = left * top;
    mode = 0;
    float right = left + w;
    float area = (width - right) * top;
    if (area > best) {
      mode = 1;
      best = area;
    }
    float bottom = top + h;
    area = (width - right) * (height - bottom);
    if (area > best) {
      mode = 3;
      best = area;
    }
    // right - w is the left edge, so this is the bottom-left corner.
    if ((right - w) * (height - bottom) > best)
      mode = 2;

    float halfW = w * 0.5f;
    if (Math.abs(width * 0.5f - centerX) > 10)
      mode |= 4;
    float halfH = h * 0.5f;
    if (Math.abs(height * 0.5f - centerY) > 10)
      mode |= 8;

    if ((mode & 1) == 0)
      halfW = -halfW;
    // angle and thickness hold the handle position; offsetX and offsetY hold the anchor that
    // applyAdjust measures from.
    angle = centerX + halfW;
    offsetX = centerX;
    if ((mode & 4) != 0)
      offsetX -= halfW;

    if ((mode & 2) == 0)
      halfH = -halfH;
    thickness = centerY + halfH;
    offsetY = centerY;
    if ((mode & 8) != 0)
      offsetY -= halfH;
  }

  @Override
  public void mapPoint(float b1, float b0, float[] vector) {
    float prevWidth = posX;
    float prevHeight = posY;
    float prevCenterX = centerX;
    float prevCenterY = centerY;

    centerX = b0 * vector[0] + b1 * vector[1];
    centerY = b0 * vector[2] + b1 * vector[3];

    posX = b0 * vector[4] + b1 * vector[5];
    posY = b0 * vector[6] + b1 * vector[7];

    tipX = b0 * vector[8] + b1 * vector[9];
    tipY = b0 * vector[10] + b1 * vector[11];

    // reallocate lines
    if (text.length() > 0) {
      allocateLines(posY);
      lineCount = layoutLines(posX, true);
    } else {
      lineCount = 0;
    }

    buildDecoratedPath();
    buildShapePath();
    shapePath.addPath(outlinePath);

    // Remaps the gradient by moving the old center to the origin, scaling by the size ratio, then
    // moving to the new center.
    if (gradientMatrix != null) {
      Matrix trns = tempMatrix;

      Matrix gm = gradientMatrix;
      trns.setTranslate(-prevCenterX, -prevCenterY);
      trns.postScale(posX / prevWidth, posY / prevHeight);
      trns.postTranslate(centerX, centerY);

      gm.postConcat(trns);

      gradient.setLocalMatrix(gm);
    }
  }

  @Override
  public void applyAdjust(int handle, float moveX, float moveY) {
    if (handle == 1) {
      moveBy(moveX, moveY);
    } else if (handle == 2) {
      moveTip(moveX, moveY);
    } else if (handle == 3) {
      final int _mode = mode;
      float oldWidth = posX;
      float oldHeight = posY;
      float oldCenterX = centerX, oldCenterY = centerY;

      // With bit 4 the anchor edge stays fixed and the center is the midpoint of anchor and
      // handle; otherwise the center stays and width is twice the handle's distance from it. E.g.
      // anchor 50, handle moved to 170: width 120 and center 110 with the bit; width 240 around
      // center 50 without it.
      moveX += angle;
      angle = moveX;
      if ((_mode & 4) != 0)
        centerX = (offsetX + moveX) * 0.5f;
      posX = Math.abs(moveX-offsetX);
      if ((_mode & 4) == 0)
        posX *= 2;

      moveY += thickness;
      thickness = moveY;
      if ((_mode & 8) != 0)
        centerY = (offsetY + moveY) * 0.5f;
      posY = Math.abs(moveY-offsetY);
      if ((_mode & 8) == 0)
        posY *= 2;

      // reallocate lines
      if (text.length() > 0) {
        allocateLines(posY);
        lineCount = layoutLines(posX, true);
      } else {
        lineCount = 0;
      }

      buildDecoratedPath();
      buildShapePath();
      shapePath.addPath(outlinePath);

      if (gradientMatrix != null) {
        Matrix trns = tempMatrix;
        Matrix gm = gradientMatrix;

        trns.setTranslate(-oldCenterX, -oldCenterY);
        trns.postScale(posX / oldWidth, posY / oldHeight);
        trns.postTranslate(centerX, centerY);

        gm.postConcat(trns);

        gradient.setLocalMatrix(gm);
      }
    }
  }

  /**
   * Only the tail depends on the tip, so outlinePath is kept and appended again after
   * buildDecoratedPath resets shapePath.
   */
  public void moveTip(float moveX, float moveY) {
    tipX += moveX;
    tipY += moveY;

    buildDecoratedPath();
    shapePath.addPath(outlinePath);
  }

  public void moveBy(float moveX, float moveY) {
    // The tail is rebuilt for the new center because the tip stays put, while the unchanged body
    // outline is just offset.
    shiftCenter(moveX, moveY);

    buildDecoratedPath();
    outlinePath.offset(moveX, moveY);
    shapePath.addPath(outlinePath);
  }

  @Override
  public void setIndex(int index) { }

  @Override
  public void setStyle(int style) { }

  @Override
  public void setRect(float x1, float y1, float x2, float y2) {
    // Fits the bubble into the rectangle with a 5 px margin on every side and places the tip below
    // the body.
    float width = x2 - x1;
    centerX = width * 0.5f + x1;
    width -= 10;
    float height = y2 - y1 - 10;
    float top = 5 + y1;

    if (width > height) {
      // 0.618 * 1.2 equals 0.7416, so when width is not the limit, body plus tail height
      // (tailHeight below) fills the available height exactly.
      posX = height / 0.7416f;
      if (posX > width)
        posX = width;
    } else {
      posX = width;
    }

    if (shapeType == ShapeNobleBalloon) {
      posY = (height > width) ? width : height;
    } else {
      posY = posX * 0.618f;
      // Vertical room for body and tail; leftover space is split to center them.
      float tailHeight = posY * 1.2f;
      if (tailHeight < height)
        top += (height - tailHeight) * 0.5f;
      if (shapeType == ShapeTornLine)
        posY *= 0.75f;
      tipY = tailHeight + top;
      // Tip sits at the bottom of that room, 35% of the body width left of center.
      tipX = centerX - posX * 0.35f;
    }
    centerY = top + posY*0.5f;

    // compute shape
    buildShapePath();
    // Rebuilt only if resizeToFit shrank the size; buildDecoratedPath must come after, since it
    // resets shapePath.
    if (resizeToFit()) buildShapePath();
    buildDecoratedPath();

    // finish generating shape
    shapePath.addPath(outlinePath);
    updatePaintEffects();

    // reallocate shaders
    updateShaders();

    // reallocate lines
    if (text.length() > 0) {
      allocateLines(posY);
      lineCount = layoutLines(posX, true);
    } else lineCount = 0;
  }

  /**
   * The gradient matrix is translated too, so the shader stays aligned with the body.
   */
  public void shiftCenter(float moveX, float moveY) {
    centerX += moveX;
    centerY += moveY;

    if (gradientMatrix != null) {
      Matrix gm = gradientMatrix;
      gm.postTranslate(moveX, moveY);
      gradient.setLocalMatrix(gm);
    }
  }

  /**
   * Offsets both paths in place with no rebuild, since the tip moves with the body and the shape
   * does not change.
   */
  public void moveAll(float moveX, float moveY) {
    shiftCenter(moveX, moveY);
    tipX += moveX;  tipY += moveY;

    outlinePath.offset(moveX, moveY);
    shapePath.offset(moveX, moveY);
  }

  @Override
  public void drawAt(float scale, float offsetX, float offsetY,
                     Canvas canvas, boolean hideHandles) {
    // Handles sit at the element's view positions under scale and offset; the tip handle is
    // skipped for NobleBalloon, matching hitTest.
    if (!hideHandles) {
      Paint bp = borderPaint;
      canvas.drawBitmap(balloonBitmap, offsetX + angle*scale - 20, offsetY + thickness*scale - 20, bp);
      if (shapeType != ShapeNobleBalloon) {
        canvas.drawBitmap(maskBitmap, offsetX + tipX*scale - 20, offsetY + tipY*scale - 20, bp);
      }
    }
  }

  @Override
  public boolean
  drawMasked(float scaleX, float scaleY, float scale, Canvas canvas, Bitmap masked) {
    // Draws only stroke and fill, no shadow or text, then reports whether the top-left pixel of
    // masked has nonzero alpha.
    Path path = shapePath;
    if (strokeEnabled)
      canvas.drawPath(path, strokePaint);
    canvas.drawPath(path, fillPaint);

    return (masked.getPixel(0, 0) & 0xFF000000) != 0x00000000;
  }

  public void buildShapePath() {
    outlinePath.reset();

    // Every type not listed here, Cloud, Shout or any unknown value, takes the scaled template
    // branch.
    if (shapeType != ShapeBalloon &&
        shapeType != ShapeRect &&
        shapeType != ShapeNobleBalloon &&
        shapeType != ShapeTornLine &&
        shapeType != ShapeRoundRect &&
        shapeType != ShapeDashedBalloon) {
      if (shapeType == ShapeCloud && s_puff != null) {
        outlinePath.set(s_puff);
      } else if (shapeType == ShapeShout && s_shout != null) {
        outlinePath.set(s_shout);
      } else {
        // Scaled by posX and posY, radius 1/sqrt(2) gives an ellipse that passes through the
        // corners of the posX by posY box.
        outlinePath.addCircle(0, 0, 0.70710677f, Path.Direction.CCW);
      }

      Matrix mt = tempMatrix;
      mt.setScale(posX, posY);
      mt.postTranslate(centerX, centerY);
      outlinePath.transform(mt);
    } else {
      RectF r = new RectF();

      r.right = posX;  r.bottom = posY;
      r.left = centerX - r.right * 0.5f;  r.top = centerY - r.bottom * 0.5f;

      r.right += r.left;  r.bottom += r.top;
      // A negative inset grows the rectangle by the corner radius on each side, 4 px by default.
      r.inset(-cornerRadiusX, -cornerRadiusY);

      if (shapeType == ShapeBalloon || shapeType == ShapeDashedBalloon) {
        outlinePath.addOval(r, Path.Direction.CCW);
      } else if (shapeType == ShapeRoundRect) {
        outlinePath.addRoundRect(r, cornerRadiusX*3f, cornerRadiusY*3f, Path.Direction.CCW);
      } else // the remaining box shapes use a plain rectangle
        outlinePath.addRect(r, Path.Direction.CCW);
    }
  }

  public boolean resizeToFit() {
    // Measures the built outline's half extents from the center, mirroring left and top. It takes
    // the larger of left and right, or otherwise the larger of top and bottom, doubles it, and
    // shrinks posX or posY by size*size/extent. For box shapes with radius 4 a 200 wide body
    // measures 208, so posX becomes about 192.3. Returns true if either size changed.
    RectF bounds = new RectF();
    outlinePath.computeBounds(bounds, false);

    bounds.offset(-centerX,-centerY);

    bounds.left = -bounds.left;
    bounds.top = -bounds.top;
    if (bounds.left > bounds.right)
      bounds.right = bounds.left;
    else if (bounds.top > bounds.bottom)
      bounds.bottom = bounds.top;

    boolean changed = false;
    bounds.right *= 2;
    if (bounds.right > posX) {
      posX *= posX / bounds.right;
      changed = true;
    }

    bounds.bottom *= 2;
    if (bounds.bottom > posY) {
      posY *= posY / bounds.bottom;
      changed = true;
    }

    return changed;
  }

  /**
   * Resets shapePath and adds only the tail, so the body outline must be appended after every
   * call.
   */
  public void buildDecoratedPath() {
    Path path = shapePath;
    path.reset();

    if (shapeType != ShapeNobleBalloon) {
      if (shapeType == ShapeCloud) {
        final float stepLen = 1;

        float dx = centerX - tipX,  dy = centerY - tipY;
        final float length = FloatMath.sqrt(dx*dx + dy*dy);
        dx /= length;  dy /= length;

        float x = tipX, y = tipY;

        // growing thought bubbles from the tip towards the center
        for (float pos=0, len=2; ;) {
          path.addCircle(x,y, len, Path.Direction.CCW);
          pos += len;     len += stepLen;
          pos += len;
          pos += len;     len += stepLen;
          pos += len;
          if (pos >= length) break;
          x = tipX + dx*pos;  y = tipY + dy*pos;
        }
        return;
      }

      // half width of the tail base, perpendicular to the center-tip line
      float dx = tipY - centerY,  dy = -(tipX - centerX);
      // (dx, dy) is scaled to length halfBase, a quarter of the smaller body side, so the tail
      // base spans half of that side.
      float halfBase = (posX < posY ? posX : posY) * 0.25f;
      float len = halfBase / FloatMath.sqrt(dy*dy+dx*dx);
      dx *= len;  dy *= len;
      if (shapeType == ShapeTornLine) {
        // k rescales the perpendicular to 25 units whatever halfBase is, so the jagged notch at
        // the tip keeps a fixed size.
        float k = 25 / halfBase;
        float tailX1 = dx*k, tailY1 = k*dy;
        path.moveTo(centerX-dx,centerY-dy);
        path.lineTo(tipX,tipY);
        path.rLineTo(tailX1*0.5f+tailY1, -tailX1+tailY1*0.5f);
        path.rLineTo(-tailX1,-tailY1);
        path.lineTo(tipX,tipY);
        path.lineTo(dx+centerX,dy+centerY);
        path.close();
      } else {
        path.moveTo(centerX-dx,centerY-dy);
        path.lineTo(tipX,tipY);  path.lineTo(dx+centerX,dy+centerY);
        path.close();
      }
    }
  }

  /**
   * Builds a new bubble with other's font, style, shape and text, centered near (x1, y1) and kept
   * inside the bounds l, t, r, b, with the tail aimed at the upper third of the bounds.
   */
  public void copyFrom(float x1, float y1,
          TextShape other, float l, float t, float r, float b)
  {
    setFontSize(other.fontSize());

    TextStyle style = new TextStyle();
    other.saveStyle(style);
    applyStyle(style);

    setShapeType(other.getShapeType());

    text = other.text;
    if (text.length() > 0) {
      // the cached character widths belong to the same text
      if (lastMeasured == other)
        lastMeasured = this;
      int lc = other.lineCount;
      float rx = other.posX;
      // Adds a line and narrows the body: one line gets half the width, two lines two thirds,
      // keeping a similar text area.
      if (shapeType != ShapeNobleBalloon) {
        if (lc == 1) {
          lc++;
          rx *= 0.5f;
        } else if (lc == 2) {
          lc++;
          rx *= 0.666667f;
        }
      } else {
        if (lc == 1) { // measure
          rx = textPaint.measureText(text);
        }
      }
      posX = rx;
      posY = lc * lineHeight;
      if (shapeType != ShapeNobleBalloon)
        posY -= fontLeading;
      allocateLines(posY);
      lineCount = layoutLines(posX, true);
      // Height is set from the lines actually produced; non-noble shapes get one spare line of
      // margin.
      posY = lineCount * lineHeight;
      if (shapeType != ShapeNobleBalloon)
        posY += lineHeight;
    } else {
      // Empty text gets a fixed 168 by 100 body.
      posX = 168;
      posY = 100;
      lineCount = 0;
    }

    float x = x1 - posX * 0.5f;
    float y = y1 - posY * 0.5f;
    float right = x + posX, bottom = y + posY;
    float dx, dy;

    // Shifts the center so the body lies inside the bounds, testing the left and top edges first.
    if (x < l) dx = l - x;
    else if (right > r) dx = r - right;
    else dx = 0;

    if (y < t) dy = t - y;
    else if (bottom > b) dy = b - bottom;
    else dy = 0;

    if (dx != 0 || dy != 0) {
      x1 += dx;  y1 += dy;
    }

    // point the tail towards the upper middle of the bounds
    float cx=(l+r)*0.5f, cy = t + (b-t)*0.333f;
    float dirx = cx - x1, diry = cy - y1;
    // tip offsets when leaving through a left/right side or a top/bottom side
    float hx, hy, vx, vy;
    // (hx, hy) is the tip offset when the tail leaves through a left or right side, (vx, vy)
    // through the top or bottom, each 30 px past the body edge; 50000 makes a direction with no
    // usable slope lose the comparison. If both components are near zero the tail points down.
    if (Math.abs(dirx) < 0.5f) {
      if (Math.abs(diry) < 0.5f) {
        dirx = 0;
        hy = 50000;
        hx = 50000;
        diry = 1;
      } else {
        hy = 50000;
        hx = 50000;
      }
    } else {
      hx = posX * 0.5f + 30;
      hy = diry / dirx * hx;
    }
    if (Math.abs(diry) < 0.5f) {
      vy = 50000;
      vx = 50000;
    } else {
      vy = posY * 0.5f + 30;
      vx = dirx / diry * vy;
    }
    // Takes the shorter offset. E.g. a 168x100 body at (100,200) in bounds 480x320 aims at
    // (240,106.6): side offset (114,-76) is shorter than (-120,80) flipped, so the tip lands at
    // (214,124).
    if (hx*hx+hy*hy < vx*vx+vy*vy) {
      if (dirx < 0) {
        hy = -hy;  hx = -hx;
      }
    } else if (diry < 0) {
      hy = -vy;  hx = -vx;
    } else {
      hy = vy;  hx = vx;
    }

    tipX = x1 + hx;
    tipY = y1 + hy;

    centerX = x1;  centerY = y1;

    // compute shape
    buildDecoratedPath();
    buildShapePath();

    // finish generating shape
    shapePath.addPath(outlinePath);
    updatePaintEffects();

    // reallocate shaders
    updateShaders();
  }

  @Override
  public void transform(Matrix mt) {
    float[] points = new float[] { centerX, centerY, tipX, tipY };

    mt.mapPoints(points);
    tipX = points[2];  tipY = points[3];

    moveBy(points[0] - centerX, points[1] - centerY);
  }

  @Override
  public void applyFilter(ColorMatrix cm) {
    // Each stored color is passed through the matrix; updateShaders then recreates the gradient
    // with the new fill and end colors.
    float[] matrix = cm.getArray();
    fillPaint.setColor(AppHelpers.applyColorMatrix(fillPaint.getColor(), matrix));
    textPaint.setColor(AppHelpers.applyColorMatrix(textPaint.getColor(), matrix));
    strokePaint.setColor(AppHelpers.applyColorMatrix(strokePaint.getColor(), matrix));
    gradientEndColor = AppHelpers.applyColorMatrix(gradientEndColor, matrix);
    shadowPaint.setColor(AppHelpers.applyColorMatrix(shadowPaint.getColor(), matrix));
    updateShaders();
  }

  @Override
  public void connectTo(PicElement obj, float s1, float s2, float[] array) {
    float[] va = array;
    float scale;

    scale = s1;
    va[0] = centerX*scale;  va[2] = centerY * scale;
    va[4] = posX * scale;   va[6] = posY * scale;
    va[8] = tipX * scale;  va[10] = tipY * scale;

    TextShape sh = (TextShape)obj;

    scale = s2;
    va[1] = sh.centerX*scale; va[3] = sh.centerY*scale;
    va[5] = sh.posX * scale;  va[7] = sh.posY * scale;
    va[9] = sh.tipX * scale;  va[11] = sh.tipY * scale;
  }

  /**
   * Size is reapplied after the typeface changes so ascent, descent, leading and lineHeight match
   * the new font.
   */
  public final void setTypeface(int fontId) {
    if (this.fontId != fontId) {
      this.fontId = fontId;

      Typeface tf = PicElement.fontManager.getTypeface(this.fontId);
      textPaint.setTypeface(tf);
      setFontSize(fontSize());
    }
  }

  public final void setShapeType(int _type) {
    shapeType = _type;
  }

  public void setColorSlot(int slot, int color) {
    // Unknown slots are ignored; a gradient color takes effect only after updateShaders.
    switch (slot) {
      case _TypeBase: fillPaint.setColor(color); break;
      case _TypeGradient: gradientEndColor = color; break;
      case _TypeStroke: strokePaint.setColor(color); break;
      case _TypeText: textPaint.setColor(color); break;
      case _TypeShadow: shadowPaint.setColor(color); break;
    }
  }

  /**
   * Arrays need room for 5 entries. Text and base are always returned; gradient, stroke and shadow
   * only when active, in that order.
   */
  public int collectStyleColors(int[] slots, int[] colors) {
    int count = 0;
    slots[count] = _TypeText;    colors[count++] = textPaint.getColor();
    slots[count] = _TypeBase;    colors[count++] = fillPaint.getColor();
    if (gradientEnabled) {
      slots[count] = _TypeGradient;    colors[count++] = gradientEndColor;
    }
    if (strokeWidth > 0) {
      slots[count] = _TypeStroke;    colors[count++] = strokePaint.getColor();
    }
    if (shadowEnabled) {
      slots[count] = _TypeShadow;    colors[count++] = shadowPaint.getColor();
    }
    return count;
  }

  @Override
  public RectF mapBounds(RectF r) {
    // Exact bounds grown by half the stroke plus 1 px; e.g. strokeWidth 4 adds 3 px on each side.
    // The shadow offset is not included.
    shapePath.computeBounds(r, true);
    float dl = -((strokeWidth*0.5f) + 1f);
    r.inset(dl, dl);
    return r;
  }

  public final int getShapeType() {
    return shapeType;
  }

  public final int getFontId() {
    return fontId;
  }

  public final float fontSize() {
    return textPaint.getTextSize();
  }

  public final void setFontSize(float size) {
    Paint tp = textPaint;
    tp.setTextSize(size);
    Paint.FontMetrics fm = tp.getFontMetrics();
    fontAscent = fm.ascent;    // negative
    fontDescent = fm.descent;
    fontLeading = fm.leading;
    // E.g. ascent -15, descent 4, leading 1 give lineHeight 20.
    lineHeight = -fontAscent + fontDescent + fontLeading;
  }

  public void updatePaintEffects() {
    if (shapeType == ShapeDashedBalloon) {
      // Dashes of 4 px drawn and 4 px gaps.
      float[] pa = new float[] { 4, 4 };
      strokePaint.setPathEffect(new DashPathEffect(pa, 0));
    } else
      strokePaint.setPathEffect(null);

    // draw places NobleBalloon text from the left edge, so the alignment must match.
    if (shapeType == ShapeNobleBalloon)
      textPaint.setTextAlign(Paint.Align.LEFT);
    else
      textPaint.setTextAlign(Paint.Align.CENTER);
  }

  public void updateShaders() {
    if (posX >= 0) {
      float fromY = centerY - posY * 0.5f;
      float toY = centerY + posY * 0.5f;

      if (gradientEnabled) {
        // Vertical gradient from the body's top to its bottom, from the fill color to
        // gradientEndColor; its local matrix is copied so later moves can post-concat onto it.
        LinearGradient grad = new LinearGradient(
          centerX, fromY,  centerX, toY,
          fillPaint.getColor(), gradientEndColor,
          Shader.TileMode.CLAMP);
        gradient = grad;
        gradientMatrix = new Matrix();
        grad.getLocalMatrix(gradientMatrix);
        fillPaint.setShader(grad);
      } else {
        fillPaint.setShader(null);
        gradient = null;
        gradientMatrix = null;
      }
    }

    if (shadowEnabled) {
      // A positive radius blurs the shadow; radius 0 leaves a sharp copy of the shape.
      if (shadowRadius > 0) {
        BlurMaskFilter bp = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(bp);
        shadowPaint.setAntiAlias(false);
      } else {
        shadowPaint.setMaskFilter(null);
        shadowPaint.setAntiAlias(true);
      }
    }
  }

  @Override
  public void release() {
    // reallocate lines
    if (text.length() > 0) {
      allocateLines(posY);
      lineCount = layoutLines(posX, true);
    } else lineCount = 0;

    buildDecoratedPath();
    buildShapePath();
    shapePath.addPath(outlinePath);
    updatePaintEffects();
    updateShaders();
  }

  public void allocateLines(float maxHeight) {
    // Number of lines that fit, plus one: height 58, leading 2, lineHeight 20 give 3 + 1 = 4. The
    // array only grows. This lineCount also caps how many lines layoutLines stores.
    lineCount = (int)((maxHeight + fontLeading) / lineHeight) + 1;
    if (lines == null || lineCount > lineCapacity) {
      lines = new int[lineCount*2];
      lineCapacity = lineCount;
    }
  }

  public
  int layoutLines(float maxWidth, boolean storeLines) {
    if (maxWidth <= 0) return 0;

    String text = this.text;
    int length = text.length();

    // character widths are cached for the last measured shape
    if (lastMeasured != this) {
      lastMeasured = this;
      if ((charWidths != null ? charWidths.length : 0) < length)
        charWidths = new float[length];
      // getTextWidths returns how many widths were written; length is cut to that count so no
      // unfilled entry is read.
      int textWidth = textPaint.getTextWidths(text, charWidths);
      if (textWidth != length)
        length = textWidth;
    }
    float[] widths = charWidths;

    int lineCount = 0, index = 0;
    char prevChar = 0;

    for (int pos=0; pos < length; ) {
      float width = 0;
      char ch;
      int lastNonSpace = -1;
      int breakAt = -1;
      int lineEnd = pos;
      // measure that line
      int nextPos = pos;
      for (;; lineEnd++, nextPos++) {
        if (nextPos >= length) {
          ch = prevChar;
          break;
        }
        ch = text.charAt(nextPos);
        // breakAt tracks the last non-space character before the latest whitespace, so a break
        // falls after a whole word.
        if (Character.isWhitespace(ch)) breakAt = lastNonSpace;
        else lastNonSpace = nextPos;
        if (ch != '\n' && ch != '\r') {
          width += widths[nextPos];
          if (width > maxWidth) break;
        } else if (ch == '\n' && prevChar != '\r' ||
                   ch == '\r' && prevChar != '\n') {
          breakAt = nextPos-1;
          break;
        }
        prevChar = ch;
      }
      // Text left over fits entirely; otherwise break after the last word, or, if no word boundary
      // exists, after at least one character so the loop always advances even when one glyph is
      // wider than maxWidth.
      if (nextPos == length) lineEnd = length;
      else if (breakAt >= 0) lineEnd = breakAt + 1;
      else if (lineEnd == pos) lineEnd++;
      // store line start and end
      if (storeLines) {
        lines[index++] = pos;  lines[index++] = lineEnd;
        if (++lineCount == this.lineCount)
          return lineCount;
      } else
        lineCount++;
      // the whitespace that ended the line is not drawn
      if (lineEnd < length && Character.isWhitespace(text.charAt(lineEnd)))
        lineEnd++;
      pos = lineEnd;
      prevChar = ch;
    }

    return lineCount;
  }

  public 
  void applyProperties(String text, float fontSize, int shapeType, TextStyle style, boolean autoSize) {
    boolean textChange = text != null;
    boolean layoutChange = false;

    if (textChange) this.text = text;

    if (fontSize > 0 && fontSize != fontSize()) {
      setFontSize(fontSize);
      textChange = true;
    }

    if (shapeType >= 0 && shapeType != getShapeType()) {
      setShapeType(shapeType);
      layoutChange = true;
    }

    int _fontId = fontId;
    if (style != null)
      this.applyStyle(style);

    if (fontId != _fontId || textChange) {
      if (this.text.length() > 0) {
        // Clearing the cache forces new widths, since the text or font may have changed.
        lastMeasured = null;
        float maxWidth = posX;

        // grow the bubble height to fit the text
        if (autoSize) {
          // Counts lines without storing them; the body only grows in height, never shrinks.
          float minHeight = layoutLines(maxWidth, false) * lineHeight;

          if (getShapeType() != ShapeNobleBalloon)
            posY -= fontLeading;
          if (minHeight > posY) {
            posY = minHeight;
            layoutChange = true;
          }
        }
  
        allocateLines(posY);
        lineCount = layoutLines(maxWidth, true);
      } else lineCount = 0;
    }

    // The shape is rebuilt only when the height or shape type changed; shaders are refreshed also
    // when a style was applied.
    if (layoutChange) {
      buildDecoratedPath();
      buildShapePath();
      shapePath.addPath(outlinePath);
      updatePaintEffects();
    }

    if (layoutChange || style != null)
      updateShaders();
  }

  @Override
  public
  void readState(DataInput in, int flags) throws IOException {
    // Fields are read in exactly the order writeState writes them; any change must be made to
    // both.
    super.readState(in, flags);

    centerX = in.readFloat();
    centerY = in.readFloat();

    fillPaint.setColor(in.readInt());

    gradientEndColor = in.readInt();
    gradientEnabled = in.readBoolean();

    strokePaint.setColor(in.readInt());
    strokeWidth = in.readFloat();
    // strokeEnabled is not stored; it is derived from a positive width.
    strokeEnabled = strokeWidth > 0;
    strokePaint.setStrokeWidth(strokeWidth);

    shadowEnabled = in.readBoolean();
    shadowPaint.setColor(in.readInt());
    shadowRadius = in.readFloat();
    shadowDx = in.readFloat();
    shadowDy = in.readFloat();

    textPaint.setColor(in.readInt());
    // Typeface is set before setFontSize below so the font metrics come from the loaded font.
    setTypeface(fontManager.readFontId(in));

    shapeType = in.readInt();

    tipX = in.readFloat();
    tipY = in.readFloat();

    setFontSize(in.readFloat());
    // Lines and paths are not rebuilt in this method.
    text = in.readUTF();
  }

  @Override
  public
  void writeState(DataOutput out) throws IOException {
    super.writeState(out);

    out.writeFloat(centerX);
    out.writeFloat(centerY);

    out.writeInt(fillPaint.getColor());
    out.writeInt(gradientEndColor);
    out.writeBoolean(gradientEnabled);

    out.writeInt(strokePaint.getColor());
    out.writeFloat(strokeWidth);

    out.writeBoolean(shadowEnabled);
    out.writeInt(shadowPaint.getColor());
    out.writeFloat(shadowRadius);
    out.writeFloat(shadowDx);
    out.writeFloat(shadowDy);

    out.writeInt(textPaint.getColor());
    fontManager.writeFont(out, fontId);

    out.writeInt(shapeType);

    out.writeFloat(tipX);
    out.writeFloat(tipY);

    out.writeFloat(textPaint.getTextSize());
    out.writeUTF(text);
  }
}
