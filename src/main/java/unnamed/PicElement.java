/*
 * Base class for drawable picture elements. Subclasses handle drawing, hit testing, transforms,
 * filters and linking to a next element, while this class holds the position, the flags and a save
 * format. Static fields hold drawing resources and scratch values shared by all elements, and
 * loadPath builds a Path from a binary raw resource.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

public abstract class PicElement {

  public abstract int getKind();

  /**
   * Reads command bytes, each followed by big-endian floats: 0 or 110 ends the path, 78 closes it
   * and ends, 109 moves and 108 draws a line to one point, 99 reads two more points for a cubic
   * curve, and any other byte reads a point and ignores it. Running out of data or a missing
   * resource returns null, and any stream that was opened is closed.
   */
  public static final Path loadPath(final Resources resources, final int rid)
  {
    InputStream in = null;
    Path p = null;

    try {
      in = resources.openRawResource(rid);
      final DataInputStream f = new DataInputStream(in);
      final Path path = new Path();
      for (;;) {
        final int cmd = f.readByte();
        if (cmd == 0)
          break;
        // a close command or an 'n' command also ends the path data
        if (cmd == 78) {
          path.close();
          break;
        } else if (cmd == 110) {
          break;
        } else {
          final float x = f.readFloat();
          final float y = f.readFloat();
          if (cmd == 109) {
            path.moveTo(x, y);
          } else if (cmd == 108) {
            path.lineTo(x, y);
          } else if (cmd == 99) {
            final float x2 = f.readFloat();
            final float y2 = f.readFloat();
            final float x3 = f.readFloat();
            final float y3 = f.readFloat();
            path.cubicTo(x, y, x2, y2, x3, y3);
          }
        }
      }
      p = path;
    } catch (IOException e) {
      p = null;
    } catch (Resources.NotFoundException e) {
      // missing resource: no path
    } finally {
      if (in != null) try { in.close(); } catch (IOException e) {}
    }
    return p;
  }

  /**
   * A single matrix shared as scratch space by every element.
   */
  static Matrix tempMatrix = new Matrix();
  
  int flags = 0;
  public static Paint borderPaint;

  public abstract void applyFilter(final ColorMatrix matrix);

  public abstract void mapPoint(final float x, final float y, final float[] pos);

  public abstract int hitTest(final float x, final float y, final boolean local);

  public abstract void translate(final float dx, final float dy);

  public abstract void transform(final Matrix matrix);

  public abstract void setStyle(final int level);

  public void setRect(float left, float top, float right, float bottom) {
    // default a noop
  }
  

  public abstract void applyAdjust(final int command, final float level, final float rotateLevel);

  public abstract void draw(final Canvas canvas);

  public abstract void drawWithContext(final Canvas targetCanvas, final Context context);

  public abstract RectF mapBounds(final RectF rect);

  public static Bitmap balloonBitmap;
  public static Bitmap maskBitmap;
  public static Bitmap shadowBitmap;
  public static Bitmap highlightBitmap;
  public static float scale;
  public static FontManager fontManager;
  
  public abstract boolean drawMasked(final float scale, final float scaleX, final float scaleY, 
                                     final Canvas canvas, final Bitmap mask);

  public abstract void release();

  /**
   * Shared across all elements, not held per instance.
   */
  static int mode;
  static float offsetX, offsetY, angle, thickness;

  public void reset()
  {
    // nothing
  }
  
  public abstract void drawAt(float offsetX, float offsetY, float scale, Canvas canvas, boolean hint);

  public abstract void connectTo(final PicElement next, final float scaleX, final float scaleY, final float[] pos);

  /**
   * Both start at -1 until they are set or read.
   */
  public float posY = -1;
  public float posX = -1;

  /**
   * Skips a 4-byte field, then reads posX and posY; version is not used here.
   */
  public void readState(final DataInput file, final int version)
      throws IOException {
    file.readInt();
    posX = file.readFloat();
    posY = file.readFloat();
  }

  public void writeState(final DataOutput file)
      throws IOException {
    // Only the low 16 bits of flags are saved, and they are written as a float.
    file.writeFloat(flags & 0xffff);
    file.writeFloat(posX);
    file.writeFloat(posY);
  }

  public abstract void setIndex(int globalId);
}
