/*
 * Keeps one image-editing session in static state: the base image at index 0 of the layer arrays,
 * cached render tiles at indices 1–4, a temporary bitmap at index 5, a list of elements drawn in
 * view coordinates, a thumbnail and optional location and date metadata. importImage or
 * openSession bind a pxy project file and an image data file with the same base name. Edits draw
 * into a working bitmap from beginEdit or ensureScratch, and applyPending swaps it in as the base.
 * markDirty records changes, and commitSession writes the project through a temp file, then saves
 * the image in the background or through commitImage.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public final class ImageSession {
  /**
   * Index 0 holds the base image, 1–4 the tiles that layerSlots refers to, and 5 the bitmap from
   * ensureTempBitmap; several tile indices can hold the same scratchBitmap, each drawing only
   * inside its own rect.
   */
  public static Bitmap[] layerBitmaps = new Bitmap[6];
  /**
   * The rect at index 0 can be smaller than its bitmap; commitImage then writes only that region
   * and reloads it. Tile rects are placed by fitToSize.
   */
  public static Rect[] layerRects = new Rect[6];
  public static Canvas[] layerCanvases = new Canvas[6];
  // Four ints per cache slot: first element, last element, state, bitmap index.
  private static int[] layerSlots = {
    -2, -2, 0, 1,
    -2, -2, 0, 2,
    -2, -2, 0, 3,
    -2, -2, 0, 4
  };
  private static Bitmap thumbnail;
  private static Canvas thumbnailCanvas;
  /**
   * Bitmap index picked by selectLayer for currentLayer, or -1 when nothing is selected; it is
   * reset whenever that index is about to be reused.
   */
  private static int activeLayerIndex;
  /**
   * Spare bitmap the size of the base, used as the target of edits and shared by tiles;
   * applyPending may swap it with the old base instead of allocating a new one.
   */
  private static Bitmap scratchBitmap;
  private static Canvas scratchCanvas;
  private static File tempDir;
  private static File sessionFile;
  private static File sessionDataFile;
  /**
   * Bit 0x01 means the image data file is stale, 0x02 the project file and 0x10 the thumbnail;
   * 0x04 is set after elements are transformed and 0x08 after metadata is created.
   */
  private static int dirtyFlags;
  /**
   * Elements drawn over the base, in order; layerSlots ranges are indices into this list. Null
   * when no session is loaded.
   */
  private static ArrayList layers;
  private static Bundle metadata;

  /**
   * Target of the edit in progress; applyPending makes it the base and nulls both fields, and
   * discardPending drops it.
   */
  public static Canvas workingCanvas;
  public static Bitmap workingBitmap;
  /**
   * Tile size chosen by fitToSize; set to zero after the base changes size so the next fitToSize
   * rebuilds the tiles.
   */
  public static int scaledWidth;
  public static int scaledHeight;
  /**
   * Coordinate space of the elements; renderers scale by bitmap size divided by these values, so
   * they must be nonzero when drawing.
   */
  public static float viewWidth;
  public static float viewHeight;
  public static PicElement currentLayer;
  /**
   * Background image save started by commitSession; isIdle is true only while this is null.
   * Volatile, so a write on one thread is visible to readers on another.
   */
  static volatile BackgroundTask saveWorker;

  static final String emptySuffix = null;
  public static final Paint antialiasPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * Builds a new session from a decoded picture: takes the rotation from the provider's
   * orientation column, reads EXIF from the stream if not yet done, draws the picture at w by h
   * onto opaque black, turned upright, and recycles the source. It then names fresh session files
   * in the recent folder, stores location and date metadata and commits. Returns 1 on success, -1
   * when drawing failed and the source became the base, 0 when layers is null.
   */
  public static int importImage(Context context, Bitmap bm,
                                ImageRequest info,
                                int w, int h) {
    ContentResolver cr = context.getContentResolver();
    Uri uri = info.uri;
    int angle = 0;

    // Without a uri the angle stays 0 and no EXIF is read.
    if (uri != null) {
      Cursor cursor = null;
      try {
        cursor = cr.query(uri, new String[]{
          "_id", "orientation"}, null, null, null);
        // A missing row or any query error leaves the angle at 0.
        if (cursor != null && cursor.moveToFirst())
          angle = cursor.getInt(1);
      } catch (Exception ignored) {
      } finally {
        try {
          if (cursor != null)
            cursor.close();
        } catch (Exception ignored) {
        }
      }
      
      if (! info.ready) {
        InputStream in = null;
        try {
          in = cr.openInputStream(uri);
          readExifFromStream(info, in);
        } catch (Exception ignored) {
        } finally {
          AppHelpers.closeQuietly(in);
        }
      }
    }

    int orig_w = bm.getWidth();
    int orig_h = bm.getHeight();
    // Angles that are not a multiple of 90 are ignored; others map into 0–359, so -90 becomes 270
    // and 450 becomes 90.
    int norm_angle = (angle % 90 != 0) ? 0 : ((angle % 360 < 0) ? angle % 360 + 360 : angle % 360);
    boolean failed = false;
    boolean use_temp = (orig_w != w) || (orig_h != h) || (norm_angle != 0);
    Canvas canvas = null;
    Bitmap target;

    // Any Throwable from here on, including running out of memory, is caught below and leaves the
    // source as the base.
    try {
      System.gc();
      java.lang.Thread.sleep(10);
      if (use_temp) {
        // A quarter or three-quarter turn swaps the target to h by w.
        target = ((norm_angle == 90) || (norm_angle == 270))
               ? Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888)
               : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        target.eraseColor(0xFF000000);
        canvas = new Canvas(target);
        // Each pivot maps the drawn w by h rect exactly onto the target: at 90 degrees around
        // (h/2, h/2) a point (x, y) lands at (h - y, x), at 270 around (w/2, w/2) at (y, w - x),
        // and at 180 around the center at (w - x, h - y).
        switch (norm_angle) {
        case 90:
          canvas.rotate((float)norm_angle, 0.5f * (float)h, 0.5f * (float)h);
          break;
        case 180:
          canvas.rotate((float)norm_angle, 0.5f * (float)w, 0.5f * (float)h);
          break;
        case 270:
          canvas.rotate((float)norm_angle, 0.5f * (float)w, 0.5f * (float)w);
          break;
        }
        canvas.drawBitmap(bm, new Rect(0, 0, orig_w, orig_h),
                          new Rect(0, 0, w, h), antialiasPaint);
        bm.recycle();
      } else {
        target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(target);
        target.eraseColor(0xFF000000);
        canvas.drawBitmap(bm, 0, 0, null);
        bm.recycle();
      }
    } catch (Throwable th) {
      failed = true;
      target = bm;
    }

    // The recent folder is pruned before a new session is named there, leaving at most eight
    // earlier projects that still have image files.
    File dir = getSubdir(context, "recent");
    pruneFiles(dir, true);
    int effective_w = failed ? w : target.getWidth();
    int effective_h = failed ? h : target.getHeight();
    layerBitmaps[0] = target;
    layerRects[0] = new Rect(0, 0, effective_w, effective_h);
    layerCanvases[0] = canvas;
    // Image and project must both be written; markDirty adds the thumbnail bit too.
    markDirty(0x03);
    createSessionFiles(dir, null, info.data != null);
    layers = new ArrayList();
    // Metadata is created only when the EXIF parse produced valid coordinates or a positive date.
    if (info.loaded || info.position > 0) {
      metadata = new Bundle();
      if (info.loaded) {
        metadata.putDouble("latitude", info.scaleX);
        metadata.putDouble("longitude", info.scaleY);
      }
      if (info.position > 0)
        metadata.putLong("dateTaken", info.position);
      markDirty(0x08);
    }
    // tempDir must already be set by setTempDir.
    clearTempDir();

    // An unscaled, unrotated import keeps the original file as the image data.
    if (!failed && !use_temp && info.options != null
        && info.options.inSampleSize <= 1 && uri != null) {
      File data_file = sessionDataFile;
      if (data_file != null) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
          in = cr.openInputStream(uri);
          out = new FileOutputStream(data_file);
          byte[] buf = new byte[4096];
          int n;
          while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
          out.close();
          out = null;
          // The data file now holds the original bytes, so the image bit is cleared and
          // commitSession writes only the project without re-encoding the bitmap.
          dirtyFlags &= ~0x01;
        } catch (Exception ignored) {
          // When copying fails the image bit stays set, so the bitmap is saved instead of the
          // original file.
          AppHelpers.closeQuietly(in);
          AppHelpers.closeQuietly(out);
          computeViewSize(effective_w, effective_h);
          commitSession(true);
          return (layers == null) ? 0 : (failed ? -1 : 1);
        } catch (Throwable th) {
          AppHelpers.closeQuietly(in);
          AppHelpers.closeQuietly(out);
          throw th;
        }
        AppHelpers.closeQuietly(in);
        AppHelpers.closeQuietly((OutputStream) null);
      }
    }

    computeViewSize(effective_w, effective_h);
    commitSession(true);
    return (layers == null) ? 0 : (failed ? -1 : 1);
  }

  /**
   * Returns the bitmap index for the element, reusing it while the same element stays selected.
   * For a new element the selection is cleared first, so ensureLayerBitmap, reached through
   * chooseFreeSlot, finds nothing to reset, and the element is recorded once a slot is held.
   */
  public static int selectLayer(PicElement layer) {
    if (currentLayer != layer) {
      currentLayer = null;
      activeLayerIndex = -1;
      activeLayerIndex = chooseFreeSlot(false);
      currentLayer = layer;
    }
    return activeLayerIndex;
  }
  /**
   * Draws the base and every element into one bitmap fitting max_w by max_h without enlarging: a
   * 2000 by 1000 base in an 800 by 800 box scales by min(0.4, 0.8) = 0.4 to 800 by 400. RGB_565
   * output is a new dithered bitmap; any other config returns the shared scratch bitmap, which
   * later scratch use overwrites.
   */
  public static Bitmap renderScaled(int max_w, int max_h, Bitmap.Config config) {
    recycleTempBitmap();
    ArrayList list = layers;
    int count = list.size();
    Bitmap base = layerBitmaps[0];
    float orig_w = (float) base.getWidth();
    float orig_h = (float) base.getHeight();
    float scale = max_w / orig_w;
    float scale_h = max_h / orig_h;
    if (scale_h < scale) scale = scale_h;
    float off_x = 1.0f, off_y = 1.0f;
    int dst_w = (int) orig_w, dst_h = (int) orig_h;
    if (scale < 1.0f) {
      dst_w = (int) FloatMath.ceil(orig_w * scale);
      dst_h = (int) FloatMath.ceil(orig_h * scale);
      off_x = dst_w / orig_w;
      off_y = dst_h / orig_h;
    } else if (count <= 0) {
      // No scaling and no elements: the base bitmap itself is returned.
      return base;
    }

    Bitmap output;
    Canvas canvas;
    if (Bitmap.Config.RGB_565.equals(config)) {
      output = Bitmap.createBitmap(dst_w, dst_h, config);
      canvas = new Canvas(output);
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.DITHER_FLAG));
    } else {
      // Forcing a new scratch detaches tiles that shared the old one, since its pixels are about
      // to be overwritten.
      ensureScratch(dst_w, dst_h, true);
      output = scratchBitmap;
      canvas = scratchCanvas;
    }

    canvas.save();
    canvas.scale(off_x, off_y);
    canvas.drawBitmap(base, 0.0f, 0.0f, null);
    // This second scale maps view coordinates onto base pixels; with the first, elements land at
    // output size over view size.
    canvas.scale(orig_w / viewWidth, orig_h / viewHeight);
    for (int i = 0; i < count; i++) {
      PicElement elem = (PicElement) list.get(i);
      elem.draw(canvas);
    }
    canvas.restore();
    return output;
  }

  public static File getPicSayDir() {
    return new File(Environment.getExternalStorageDirectory(), "PicSay");
  }

  public static File getSubdir(Context context, String subdir) {
    return new File(Environment.getExternalStorageDirectory(),
                    "PicSay" + File.separatorChar + subdir);
  }

  /**
   * use_external picks the hidden export folder on external storage; otherwise the app-private
   * folder from Context.getDir.
   */
  public static File getExportDir(Context context, boolean use_external) {
    return use_external ? getSubdir(context, ".export") : context.getDir("export", 0);
  }

  /**
   * Adds implied bits: image or element changes also need a new thumbnail, and element, metadata
   * or thumbnail changes need the project rewritten. markDirty(0x01) stores 0x13 and
   * markDirty(0x08) stores 0x0A.
   */
  public static void markDirty(int new_flags) {
    int flags = new_flags;
    if ((flags & 0x05) != 0)
      flags |= 0x10;
    if ((flags & 0x1C) != 0)
      flags |= 0x02;
    dirtyFlags |= flags;
  }

  /**
   * Caps the shorter side at 320 and keeps the aspect ratio: 1600 by 1200 gives 426.67 by 320,
   * while 300 by 200 stays as is.
   */
  public static void computeViewSize(int w, int h) {
    float vw, vh;
    if (w >= h) {
      if (h > 320) {
        vh = 320.0f;
        vw = w * (vh / (float)h);
      } else {
        vh = (float) h;
        vw = (float) w;
      }
    } else {
      if (w > 320) {
        vw = 320.0f;
        vh = h * (vw / (float)w);
      } else {
        vh = (float) h;
        vw = (float) w;
      }
    }
    viewWidth = vw;
    viewHeight = vh;
  }

  /**
   * Makes scratchBitmap exactly w by h. When the size changes, or force_new says its pixels will
   * be overwritten, each tile index sharing the old scratch is detached: its slot loses its range,
   * its state becomes -1 and its array entries are cleared, and the selection is dropped if it
   * used that bitmap. The old bitmap is recycled only on a size change; only a newly created one
   * is filled with opaque black.
   */
  private static void ensureScratch(int w, int h, boolean force_new) {
    Bitmap old = scratchBitmap;
    boolean dims_changed = old != null
                        && (w != old.getWidth() || h != old.getHeight());
    if (dims_changed || force_new) {
      Bitmap[] bitmaps = layerBitmaps;
      Canvas[] canvases = layerCanvases;
      int[] slots = layerSlots;
      if (currentLayer != null && activeLayerIndex >= 0
      &&  bitmaps[activeLayerIndex] == old) {
        clearActiveLayer();
      }
      for (int i = 0; i < slots.length; i += 4) {
        int lai = slots[i + 3];
        if (lai >= 0 && bitmaps[lai] == old) {
          slots[i] = -2;
          slots[i + 1] = -2;
          slots[i + 2] = -1;
          bitmaps[lai] = null;
          canvases[lai] = null;
        }
      }
    }

    if (dims_changed) {
      old.recycle();
      scratchBitmap = null;
    }
    Bitmap bm = scratchBitmap;
    if (bm == null) {
      boolean fatal = false;
      // One retry after a collection and a 50 ms pause when the first allocation fails.
      try {
        bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      } catch (Throwable th) {
        Log.e("PicSay", "Not Enough Memory");
        fatal = true;
      }
      if (fatal) {
        System.gc();
        try {
          java.lang.Thread.sleep(50);
          bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
        }
      }
      scratchBitmap = bm;
      bm.eraseColor(0xFF000000);
      if (scratchCanvas == null)
        scratchCanvas = new Canvas(bm);
      else
        scratchCanvas.setBitmap(bm);
    }
  }

  /**
   * Must run before clearTempDir, commitSession or commitImage, which use tempDir directly.
   */
  public static void setTempDir(Context context) {
    tempDir = getSubdir(context, ".temp");
  }

  // Walks the JPEG markers of the stream until the APP1 (EXIF) segment.
  public static void readExifFromStream(ImageRequest info, InputStream in) {
    try {
      // Six bytes are read up front: the start-of-image marker plus the first marker and length;
      // each later pass reads four bytes after skipping a segment body.
      byte[] header = new byte[6];
      int got = in.read(header, 0, 6);
      if (got < 2 || (header[0] & 0xFF) != 0xFF || (header[1] & 0xFF) != 0xD8)
        return;
      int pos = 2;
      while (4 <= got - pos) {
        if ((header[pos++] & 0xFF) != 0xFF)
          return;
        byte marker = header[pos++];
        if (marker == (byte) 0xD9 || marker == (byte) 0xDA)
          return;
        // Length is big-endian and counts its own two bytes, so FF E1 00 10 announces a 14-byte
        // APP1 payload.
        int seg_len = ((header[pos++] << 8) & 0xFF00)
                    | (header[pos++] & 0x00FF);
        seg_len -= 2;
        if (seg_len < 0)
          return;
        if (marker == (byte) 0xE1) {
          // Payloads over 1 MiB are not read, and one read must return the whole segment or
          // parsing stops.
          if (seg_len > 1048576)
            return;
          byte[] segment = new byte[seg_len];
          if (in.read(segment) != seg_len)
            return;
          // Set before parsing, so importImage skips its own read even if the parse throws.
          info.ready = true;
          parseExif(info, segment, 0, seg_len);
          return;
        }
        in.skip(seg_len);
        got = in.read(header, 0, 4);
        pos = 0;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Fills info from an EXIF block through ExifReader. Coordinates are taken only when none are
   * loaded, both values exist, they are not both zero and they lie within ±90 and ±180, so a
   * scaleX of 91 leaves loaded false. A date is taken only when position is not yet positive. An
   * exception stops the parse, keeping fields already set but skipping the thumbnail data.
   */
  public static void parseExif(ImageRequest info, byte[] data, int start, int len) {
    try {
      int[] tags = { 0x010F, 0x0110, 0x8825, 0x9003 };
      ExifReader reader = new ExifReader(data, start, len, tags);
      EffectRegistry registry = reader.parse();

      if (!info.loaded && registry.hasInstance(CoordinateFunctions.class)) {
        CoordinateFunctions coords = (CoordinateFunctions)
          registry.getInstance(CoordinateFunctions.class);
        if (coords.hasTag(0x0002) && coords.hasTag(0x0004)) {
          info.scaleX = CoordinateFunctions.parseCoordinate(
            coords.getCoordinate(0x0002), coords.getReference(0x0001));
          info.scaleY = CoordinateFunctions.parseCoordinate(
            coords.getCoordinate(0x0004), coords.getReference(0x0003));
          if ((info.scaleX != 0.0 || info.scaleY != 0.0)
          &&  (info.scaleX >= -90.0 && info.scaleX <= 90.0)
          &&  (info.scaleY >= -180.0 && info.scaleY <= 180.0)) {
            info.loaded = true;
          }
        }
      }

      if (info.position <= 0L && registry.hasInstance(ToolEffectBase.class)) {
        ToolEffectBase dateTag = (ToolEffectBase)
          registry.getInstance(ToolEffectBase.class);
        if (dateTag.hasTag(0x9003)) {
          info.position = dateTag.getDate(0x9003).getTime();
        }
      }

      info.data = reader.thumbnailData;
    } catch (Exception ignored) {
    }
  }

  /**
   * Removes a pxy file with its image and dat siblings; other extensions are ignored. If it is the
   * open session, all state is reset first so nothing is written back. The match uses File.equals
   * on paths, not canonical paths.
   */
  public static void deleteSession(File file) {
    if (file.exists() && file.isFile()) {
      String ext = AppHelpers.getFileExtension(file.getPath());
      if (!"pxy".equalsIgnoreCase(ext))
        return;
      if (sessionFile != null && file.equals(sessionFile)) {
        resetSession(true);
      }
      file.delete();
      String path = file.getPath();
      new File(AppHelpers.replaceExtension(path, emptySuffix)).delete();
      new File(AppHelpers.replaceExtension(path, "dat")).delete();
    }
  }

  /**
   * Clears the destination of the rename that follows in commitSession and commitImage.
   */
  static void deleteIfExists(File file, File parent, String prefix,
                              String suffix1, String suffix2, String suffix3) {
    if (file.exists()) file.delete();
  }

  /**
   * Names a session from the current milliseconds, binding sessionFile to name.pxy and
   * sessionDataFile to the bare name. A taken pxy name, or a data file that exists and cannot be
   * deleted, makes it retry until the clock yields a new name. Neither file is created here.
   */
  static void createSessionFiles(File parentDir, String prefix, boolean suffix2) {
    parentDir.mkdirs();
    for (;;) {
      String name = "picsay-" + System.currentTimeMillis();
      File target = new File(parentDir, name + ".pxy");
      if (target.exists())
        continue;
      sessionFile = target;
      target = new File(parentDir, name);
      if (target.exists() && !target.delete()) {
        sessionFile = null;
        continue;
      }
      sessionDataFile = target;
      return;
    }
  }

  /**
   * Cleans a session folder in the order FileAgeComparator gives. A pxy file without its image
   * file is deleted with its dat file; with limit_pxy the first eight complete projects stay and
   * later ones go with their files. Other files with an extension besides dat are deleted, and
   * extensionless or dat files stay only while a matching pxy file exists.
   */
  public static void pruneFiles(File dir, boolean limit_pxy) {
    File[] files = dir.listFiles();
    if (files == null || files.length <= 0)
      return;
    Arrays.sort(files, new FileAgeComparator());
    int kept = 8;
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if (!f.exists())
        continue;
      String name = files[i].getName();
      if (name == null)
        continue;
      String ext = AppHelpers.getFileExtension(name);
      if ("pxy".equalsIgnoreCase(ext)) {
        File imageFile = new File(dir, AppHelpers.replaceExtension(name, emptySuffix));
        File dataFile = new File(dir, AppHelpers.replaceExtension(name, "dat"));
        if (!imageFile.exists()) {
          f.delete();
          if (dataFile.exists())
            dataFile.delete();
        } else if (limit_pxy) {
          if (kept > 0) {
            kept--;
          } else {
            f.delete();
            imageFile.delete();
            dataFile.delete();
          }
        }
      } else if (ext != null && !"dat".equalsIgnoreCase(ext)) {
        f.delete();
      } else {
        File pxy = new File(dir, AppHelpers.replaceExtension(name, "pxy"));
        if (!pxy.exists())
          f.delete();
      }
    }
  }

  /**
   * Reads a project: magic, header length, a version of at least 0x100, view width and height, one
   * ignored int, then image size into dims when given; chunks follow as type code, length and
   * payload. Layers and view size are assigned only after every chunk is read, so an IOException
   * leaves them unchanged, though metadata may already be set.
   */
  public static final void loadProject(InputStream in, int[] dims)
    throws IOException {
    DataInputStream dis = new DataInputStream(
      new BufferedInputStream(in, 0x2000));
    // "pcsd" file magic
    if (dis.readInt() != 0x70637364)
      return;
    int remaining = dis.readInt();
    if (dis.readInt() < 0x100)
      return;
    float vw = dis.readFloat();
    float vh = dis.readFloat();
    dis.readInt();
    if (dims != null) {
      dims[0] = dis.readInt();
      dims[1] = dis.readInt();
      remaining -= 8;
    }
    // The header length counts what follows it: with 0x18, the 16 bytes read leave 8, which are
    // the dims when read (0 remain) or are skipped when dims is null.
    remaining -= 0x10;
    if (remaining > 0)
      dis.skipBytes(remaining);
    ArrayList loaded = new ArrayList();
    while (true) {
      int starting = dis.available();
      if (starting <= 8)
        break;
      int typeCode = dis.readInt();
      int elemLen = dis.readInt();
      starting -= 8;
      PicElement elem = null;
      // Known element types create a PicElement; a bundle chunk fills metadata only if none exists
      // yet, and other types are skipped whole.
      if (typeCode == 0x77726462) {
        elem = new TextShape();
      } else if (typeCode == 0x74657874) {
        elem = new TextLayer();
      } else if (typeCode == 0x70726F70) {
        elem = new CurveLayer();
      } else if (typeCode == 0x626E646C && metadata == null) {
        metadata = new Bundle();
        new BundleReader(dis).readEntries(metadata);
      }
      if (elem != null) {
        elem.readState(dis, elemLen);
        elem.release();
        if (!loaded.add(elem))
          throw new IOException();
      }
      // Skips what the reader left of the chunk, measured through available(): a 40-byte chunk of
      // which 32 were read skips 8.
      int skip = elemLen - (starting - dis.available());
      if (skip > 0) dis.skipBytes(skip);
    }
    layers = loaded;
    viewWidth = vw;
    viewHeight = vh;
  }

  /**
   * Writes the layout loadProject reads; the header length 0x18 covers the six 4-byte fields after
   * it. The thumbnail goes first because loadThumbnail reads only the first chunk, then metadata,
   * then one chunk per element, with startBlock and patchLength bracketing each payload to give
   * the length after every type code. Needs layers and layerRects[0].
   */
  public static final void saveProject(OutputStream out) throws IOException {
    LengthPrefixedOutputStream dos = new LengthPrefixedOutputStream(out, 0x2000);
    dos.writeInt(0x70637364);
    dos.writeInt(0x18);
    dos.writeInt(0x100);
    dos.writeFloat(viewWidth);
    dos.writeFloat(viewHeight);
    dos.writeInt(0);
    dos.writeInt(layerRects[0].width());
    dos.writeInt(layerRects[0].height());
    if (thumbnail != null) {
      dos.writeInt(0x74686D62);
      dos.startBlock();
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, dos);
      dos.patchLength();
    }
    if (metadata != null) {
      dos.writeInt(0x626E646C);
      dos.startBlock();
      new BundleWriter(dos).writeBundle(metadata);
      dos.patchLength();
    }
    ArrayList list = layers;
    int count = list.size();
    for (int i = 0; i < count; i++) {
      PicElement elem = (PicElement) list.get(i);
      dos.writeInt(elem.getKind());
      dos.startBlock();
      elem.writeState(dos);
      dos.patchLength();
    }
    dos.flush();
  }

  public static void deleteSessionAt(String filepath) {
    if (filepath != null)
      deleteSession(new File(filepath));
  }

  /**
   * Writes what the dirty bits ask for. The project part redraws the thumbnail when 0x10 is set,
   * saves to a temp file and renames it over the session file, clearing 0x02 only on success; on
   * failure it returns before the image part. The image part waits for or defers to a running
   * background save, then starts ResetSessionTask, or calls commitImage when async_allowed is
   * false.
   */
  public static void commitSession(boolean async_allowed) {
    int flags = dirtyFlags;
    if ((flags & 3) == 0)
      return;
    if ((flags & 0x02) != 0) {
      if ((flags & 0x10) != 0) {
        ensureThumbnail();
        drawThumbnail();
        dirtyFlags &= ~0x10;
      }
      File dir = tempDir;
      dir.mkdirs();
      File target = sessionFile;
      String basename = target.getName();
      // Element changes count as saved once this write starts; 0x02 stays set on failure so the
      // next call retries.
      dirtyFlags &= ~0x04;
      File temp = new File(dir, "doc");
      FileOutputStream fos = null;
      boolean ok = false;
      try {
        fos = new FileOutputStream(temp);
        saveProject(fos);
        deleteIfExists(target, dir, basename, "org", "new",
          ((flags & 0x01) != 0) ? "prv" : null);
        ok = temp.renameTo(target);
        if (ok)
          dirtyFlags &= ~0x02;
      } catch (Exception ignored) {
      } finally {
        AppHelpers.closeQuietly(fos);
      }
      if (!ok)
        temp.delete();
      if ((dirtyFlags & 0x02) != 0)
        return;
    }
    BackgroundTask worker = saveWorker;
    if (worker != null) {
      // With a save already running, an async call leaves 0x01 for a later commit rather than
      // starting a second task.
      if (async_allowed)
        return;
      try {
        worker.get();
      } catch (Throwable ignored) {
      }
      saveWorker = null;
    }
    if ((dirtyFlags & 0x01) != 0) {
      if (async_allowed)
        saveWorker = new ResetSessionTask().execute(new Void[0]);
      else
        commitImage();
    }
  }

  /**
   * Mirrors the image and the elements. Pending saves finish synchronously first, so the files
   * match the old image before the base is replaced. The base is drawn into a fresh scratch
   * through a scale of -1 about its rect's center: on a 100-pixel-wide image, x = 10 moves to x =
   * 90.
   */
  public static void flipImage(boolean horizontal, boolean vertical) {
    if ((dirtyFlags & 3) != 0)
      commitSession(false);
    beginEdit(false, false, true);
    Canvas canvas = workingCanvas;
    Matrix m = new Matrix();
    m.setScale(horizontal ? -1.0f : 1.0f, vertical ? -1.0f : 1.0f,
               layerRects[0].exactCenterX(), layerRects[0].exactCenterY());
    canvas.drawBitmap(layerBitmaps[0], m, null);
    applyPending();

    ArrayList list = getLayers();
    int count = list.size();
    if (count > 0) {
      // Elements flip about the view center so they stay over the same pixels.
      m.setScale(horizontal ? -1.0f : 1.0f, vertical ? -1.0f : 1.0f,
                 0.5f * viewWidth, 0.5f * viewHeight);
      for (int i = 0; i < count; i++) {
        PicElement elem = (PicElement) list.get(i);
        elem.transform(m);
      }
      // applyPending already set 0x01; only element changes need this bit.
      markDirty(0x04);
    }
  }

  /**
   * Chooses where an edit draws. An immutable base, or use_existing false, gets a scratch bitmap
   * of the base's size, with the base copied in when preserve is true; otherwise the edit draws on
   * the base itself, creating its canvas when create_canvas is set. Callers finish with
   * applyPending or discardPending.
   */
  public static void beginEdit(boolean use_existing, boolean preserve, boolean create_canvas) {
    Bitmap bm = layerBitmaps[0];
    if (!bm.isMutable() || !use_existing) {
      ensureScratch(bm.getWidth(), bm.getHeight(), true);
      workingBitmap = scratchBitmap;
      workingCanvas = scratchCanvas;
      if (preserve)
        workingCanvas.drawBitmap(bm, 0.0f, 0.0f, null);
      return;
    }
    workingBitmap = bm;
    if (create_canvas) {
      if (layerCanvases[0] == null)
        layerCanvases[0] = new Canvas(bm);
      workingCanvas = layerCanvases[0];
    }
  }

  /**
   * Binds a pxy file as the session and, with decode, loads its elements and image. A path already
   * open with layers returns true at once; another file resets all state and binds the project and
   * its extensionless image file. Returns false for missing or non-pxy files, an unresolvable
   * canonical path or a failed project read.
   */
  public static boolean openSession(String path, boolean decode) {
    if (path == null)
      return false;
    if (sessionFile != null && sessionFile.getPath().equals(path)
    && layers != null)
      return true;

    File f = new File(path);
    if (!f.exists() || !f.isFile())
      return false;
    String ext = AppHelpers.getFileExtension(f.getPath());
    if (!"pxy".equalsIgnoreCase(ext))
      return false;

    File canon;
    try {
      canon = f.getCanonicalFile();
    } catch (IOException e) {
      return false;
    }

    // Comparing canonical files makes two spellings of one path the same session.
    boolean same_file = sessionFile != null && canon.equals(sessionFile);
    if (same_file && layers != null)
      return true;

    if (!same_file) {
      resetSession(true);
      sessionFile = canon;
      path = AppHelpers.replaceExtension(sessionFile.getPath(), emptySuffix);
      sessionDataFile = new File(path);
    } else {
      canon = sessionFile;
      path = sessionDataFile.getPath();
    }

    if (!decode)
      return true;

    if (getState() == 0)
      clearTempDir();

    int[] dims = new int[2];
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(canon);
      loadProject(fis, dims);
    } catch (Exception ignored) {
      return false;
    } finally {
      AppHelpers.closeQuietly(fis);
    }

    // Rewrites the first four bytes with the magic they already hold; content is unchanged but the
    // modification time moves, which openRecentSession uses to find the newest project.
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(canon, "rw");
      raf.writeInt(0x70637364);
    } catch (Exception ignored) {
    } finally {
      try {
        if (raf != null) raf.close();
      } catch (IOException ignored) {
      }
    }

    if (layerBitmaps[0] == null)
      return decodeSession(path, dims);
    return true;
  }

  /**
   * Loads the data file as the base. The decoded size must equal dims from the project, otherwise
   * false is returned. Pixels are copied onto a fresh mutable ARGB_8888 bitmap over a transparent
   * fill, since BitmapFactory results are immutable and edits may draw on the base. Failures leave
   * the base unchanged.
   */
  private static boolean decodeSession(String path, int[] dims) {
    boolean has_bitmap = false;
    Bitmap decoded = null;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDither = false;
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    try {
      decoded = BitmapFactory.decodeFile(path, opts);
    } catch (Throwable th) {
      Log.e("PicSay", "Not Enough Memory");
    }
    if (decoded == null)
      return has_bitmap;
    int w = decoded.getWidth();
    int h = decoded.getHeight();
    if (w != dims[0] || h != dims[1]) {
      decoded.recycle();
      return has_bitmap;
    }

    Bitmap target;
    try {
      target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    } catch (Throwable th) {
      Log.e("PicSay", "Not Enough Memory");
      decoded.recycle();
      return has_bitmap;
    }
    layerBitmaps[0] = target;
    layerRects[0] = new Rect(0, 0, w, h);
    layerCanvases[0] = new Canvas(target);
    target.eraseColor(0);
    layerCanvases[0].drawBitmap(decoded, 0.0f, 0.0f, null);
    decoded.recycle();
    return true;
  }

  /**
   * Reads only the thumbnail: checks the magic, skips the header by its stored length, such as
   * 0x18 bytes, and expects the thumbnail chunk first. Returns null on a mismatch, an empty chunk
   * or any error.
   */
  public static Bitmap loadThumbnail(File file) {
    Bitmap result = null;
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      byte[] buf = new byte[8];
      is.read(buf);
      if (AppHelpers.readBigEndianInt(buf, 0) != 0x70637364)
        return null;
      is.skip(AppHelpers.readBigEndianInt(buf, 4));
      is.read(buf);
      // "thmb" chunk holding the JPEG preview
      if (AppHelpers.readBigEndianInt(buf, 0) != 0x74686D62)
        return null;
      int chunk_len = AppHelpers.readBigEndianInt(buf, 4);
      if (chunk_len > 0) {
        byte[] jpeg_data = new byte[chunk_len];
        is.read(jpeg_data, 0, chunk_len);
        result = BitmapFactory.decodeByteArray(jpeg_data, 0, chunk_len);
      }
    } catch (Throwable th) {
    } finally {
      AppHelpers.closeQuietly(is);
    }
    return result;
  }

  /**
   * Uses whole seconds, so two calls within one second return the same name.
   */
  public static String newSessionName() {
    return "picsay-" + (System.currentTimeMillis() / 1000L) + ".jpg";
  }

  /**
   * Turns the image a quarter turn; only the sign of quarter_turns picks the translation, so 1 and
   * -1 are handled. For a 400 by 300 image, setRotate(90) sends (x, y) to (-y, x) and the x shift
   * of 300 gives (300 - y, x) inside the 300 by 400 scratch; counterclockwise gives (y, 400 - x).
   */
  public static void rotateImage(int quarter_turns) {
    if ((dirtyFlags & 3) != 0)
      commitSession(false);
    // The next save then creates a thumbnail with the new aspect.
    recycleThumbnail();
    int w = layerBitmaps[0].getWidth();
    int h = layerBitmaps[0].getHeight();
    ensureScratch(h, w, true);
    workingBitmap = scratchBitmap;
    workingCanvas = scratchCanvas;
    Canvas canvas = workingCanvas;
    int angle = quarter_turns * 90;
    float dx = 0, dy = 0;
    boolean ccw = angle < 0;
    if (ccw) dx = (float) w;
    else dy = (float) h;
    Matrix m = new Matrix();
    m.setRotate((float) angle);
    // The first argument is the x shift, h when clockwise, and the second the y shift, w when
    // counterclockwise.
    m.postTranslate(dy, dx);
    canvas.drawBitmap(layerBitmaps[0], m, null);
    applyPending();
    // The base fills the whole turned bitmap, so any smaller rect is dropped.
    layerRects[0].set(0, 0, h, w);
    ArrayList list = getLayers();
    int count = list.size();
    if (count > 0) {
      ccw = angle < 0;
      float tx = ccw ? viewWidth : 0;
      float ty = ccw ? 0.0f : viewHeight;
      m.setRotate((float) angle);
      m.postTranslate(ty, tx);
      for (int i = 0; i < count; i++) {
        PicElement elem = (PicElement) list.get(i);
        elem.transform(m);
      }
      markDirty(0x04);
    }
    // View size swaps to match, and the next fitToSize rebuilds the tiles.
    float tmp = viewWidth;
    viewWidth = viewHeight;
    viewHeight = tmp;
    scaledWidth = 0;
    scaledHeight = 0;
  }

  /**
   * Binds the most recently modified pxy file in the recent folder without decoding, or resets
   * everything when there is none.
   */
  public static void openRecentSession(Context context) {
    File latest = null;
    File[] files = getSubdir(context, "recent").listFiles(new PxyFileFilter());
    if (files != null && files.length > 0) {
      for (int i = 0; i < files.length; i++) {
        if (latest == null || files[i].lastModified() > latest.lastModified())
          latest = files[i];
      }
    }
    if (latest != null)
      openSession(latest.getPath(), false);
    else
      resetSession(true);
  }

  // Walks the JPEG markers held in memory until the APP1 (EXIF) segment.
  public static void readExifFromBytes(ImageRequest info, byte[] data, int start, int len) {
    // Same marker walk as readExifFromStream over a buffer; APP1 is parsed only when it fits the
    // remaining length, with no 1 MiB cap.
    if (len < 2 || data[start] != (byte) 0xFF || data[start + 1] != (byte) 0xD8)
      return;
    int pos = start + 2;
    while (4 <= len - pos) {
      if (data[pos++] != (byte) 0xFF)
        return;
      byte marker = data[pos++];
      if (marker == (byte) 0xD9 || marker == (byte) 0xDA)
        return;
      int seg_len = ((data[pos++] << 8) & 0xFF00)
                  | (data[pos++] & 0x00FF);
      seg_len -= 2;
      if (seg_len < 0)
        return;
      if (marker == (byte) 0xE1) {
        if (seg_len <= len - pos) {
          info.ready = true;
          parseExif(info, data, pos, seg_len);
        }
        return;
      }
      pos += seg_len;
    }
  }

  /**
   * Drops bitmaps, elements, metadata, sizes and dirty bits without saving, so unsaved changes are
   * lost; full_reset also forgets both files and the thumbnail, making hasSession false.
   */
  public static void resetSession(boolean full_reset) {
    releaseBitmaps(false, false);
    clearLayers();
    clearMetadata();
    scaledWidth = 0;
    scaledHeight = 0;
    viewHeight = 0;
    viewWidth = 0;
    dirtyFlags = 0;
    if (full_reset) {
      sessionDataFile = null;
      sessionFile = null;
      recycleThumbnail();
    }
  }

  /**
   * Recycles layer bitmaps, from index 1 when keep_base is set. Entries holding the scratch bitmap
   * are only cleared, since scratch is handled after the loop and kept with keep_scratch. Tile
   * caches are always invalidated, and a collection runs only if something was recycled.
   */
  public static void releaseBitmaps(boolean keep_base, boolean keep_scratch) {
    boolean any_recycled = false;
    Bitmap shared = scratchBitmap;
    int start = keep_base ? 1 : 0;
    int n = layerBitmaps.length;
    for (int i = start; i < n; i++) {
      if (layerBitmaps[i] != null) {
        if (layerBitmaps[i] != shared) {
          layerBitmaps[i].recycle();
          any_recycled = true;
        }
        layerBitmaps[i] = null;
        layerCanvases[i] = null;
      }
    }
    if (!keep_scratch) {
      if (shared != null) {
        shared.recycle();
        scratchBitmap = null;
        any_recycled = true;
      }
      scratchCanvas = null;
    }
    clearLayerSlots();
    if (any_recycled)
      System.gc();
  }

  /**
   * Picks the tile size and rebuilds the layout when it changes. The view is fitted into max_w by
   * max_h, clamped to the base and to 153600 pixels: a 400 by 300 view in an 800 by 480 box gives
   * 640 by 480, and 307200 pixels shrink by sqrt(0.5) to 453 by 339. On a 1600 by 1200 base that
   * is a 3 by 3 grid cut to four tiles at (0, 0), (453, 0), (906, 0) and (0, 339).
   */
  public static boolean fitToSize(int max_w, int max_h) {
    boolean changed = false;
    float scale_w = (float) max_w / viewWidth;
    float scale_h = (float) max_h / viewHeight;
    int target_w, target_h;
    if (scale_w < scale_h) {
      target_w = max_w;
      target_h = (int) FloatMath.ceil(viewHeight * scale_w);
    } else {
      target_w = (int) FloatMath.ceil(viewWidth * scale_h);
      target_h = max_h;
    }

    Bitmap orig = layerBitmaps[0];
    int orig_w = orig.getWidth();
    int orig_h = orig.getHeight();
    // If either side exceeds the base, both take the base size.
    if (target_w > orig_w || target_h > orig_h) {
      target_w = orig_w;
      target_h = orig_h;
    }

    int area = target_w * target_h;
    if (area > 153600) {
      float shrink = FloatMath.sqrt(153600.0f / ((float) area));
      target_w = Math.round(target_w * shrink);
      if (target_w <= 0) target_w = 1;
      target_h = Math.round(target_h * shrink);
      if (target_h <= 0) target_h = 1;
    }

    if (target_w != scaledWidth || target_h != scaledHeight) {
      scaledWidth = target_w;
      scaledHeight = target_h;
      Rect[] rects = layerRects;
      Bitmap[] bitmaps = layerBitmaps;
      Canvas[] canvases = layerCanvases;
      int[] slots = layerSlots;
      Bitmap shared = scratchBitmap;
      int grid_cols = orig_w / target_w;
      int grid_rows = orig_h / target_h;
      int tile_count = grid_cols * grid_rows;
      if (tile_count > 4) tile_count = 4;

      // Every tile bitmap is freed except the shared scratch, and every slot loses its range and
      // bitmap index before reassignment.
      for (int i = 1, pos = 0; i <= 4; i++, pos += 4) {
        if (bitmaps[i] != null) {
          if (bitmaps[i] != shared)
            bitmaps[i].recycle();
          bitmaps[i] = null;
          canvases[i] = null;
        }
        slots[pos] = -2;
        slots[pos + 1] = -2;
        slots[pos + 2] = -1;
        slots[pos + 3] = -1;
      }

      // Tiles laid out side by side inside the base image's area.
      for (int i = 0, pos = 0; i < tile_count; i++, pos += 4) {
        Rect region = rects[i + 1];
        if (region == null) {
          region = new Rect(0, 0, target_w, target_h);
          rects[i + 1] = region;
        } else {
          region.set(0, 0, target_w, target_h);
        }
        region.offset((i % grid_cols) * target_w,
                      (i / grid_cols) * target_h);
        // Slots beyond tile_count keep index -1 and are skipped by chooseFreeSlot and placeLayer.
        slots[pos + 3] = i + 1;
      }

      // With a single tile, slots 2 and 3 get indices 2 and 3 with rects at the origin; pos starts
      // at 7, the second slot's index field. ensureLayerBitmap then gives them their own bitmaps
      // while index 1 shares the scratch.
      if (tile_count == 1) {
        for (int i = 2, pos = 7; i <= 3; i++, pos += 4) {
          Rect region = rects[i];
          if (region == null) {
            region = new Rect(0, 0, target_w, target_h);
            rects[i] = region;
          } else {
            region.set(0, 0, target_w, target_h);
          }
          slots[pos] = i;
        }
      }
      clearActiveLayer();
      changed = true;
    }
    return changed;
  }

  /**
   * Takes the free slot with the lowest state among those with a bitmap index and state 0 or
   * below, so a -1 slot goes before a 0 slot. It is marked held with no range and its bitmap
   * prepared; mark_pending copies the scaled base into its rect. At least one free slot must
   * exist.
   */
  public static int chooseFreeSlot(boolean mark_pending) {
    int[] slots = layerSlots;
    int best = -1;

    for (int i = 0; i < slots.length; i += 4) {
      if (slots[i + 3] <= 0 || slots[i + 2] > 0)
        continue;
      if (best < 0 || slots[i + 2] < slots[best + 2])
        best = i;
    }

    slots[best] = -2;
    slots[best + 1] = -2;
    slots[best + 2] = 1;
    int chosen = slots[best + 3];
    ensureLayerBitmap(chosen);
    if (mark_pending) {
      layerCanvases[chosen].drawBitmap(layerBitmaps[0],
        layerRects[0], layerRects[chosen], null);
    }
    return chosen;
  }

  /**
   * Keeps ranges valid after element removed is deleted: with ranges 3..5 and 0..1, removing 2
   * gives 2..4 and keeps 0..1, while removing 4 empties 3..5.
   */
  public static void removeLayer(int removed) {
    int[] slots = layerSlots;
    for (int i = 0; i < slots.length; i += 4) {
      int lo = slots[i];
      int hi = slots[i + 1];
      if ((lo <= removed) && (removed <= hi)) {
        slots[i] = -2;
        slots[i + 1] = -2;
      } else if (lo > removed) {
        slots[i]--;
        slots[i + 1]--;
      }
    }
  }

  /**
   * Scales the base rect into a new w by h scratch with filtering and makes it the base. Elements
   * stay untouched in view coordinates, since every renderer scales view size to the current
   * bitmap size.
   */
  public static void resizeImage(int w, int h) {
    if ((dirtyFlags & 3) != 0)
      commitSession(false);
    recycleThumbnail();
    ensureScratch(w, h, true);
    workingBitmap = scratchBitmap;
    workingCanvas = scratchCanvas;
    workingCanvas.drawBitmap(layerBitmaps[0],
      layerRects[0], new Rect(0, 0, w, h), antialiasPaint);
    applyPending();
    layerRects[0].set(0, 0, w, h);
    scaledWidth = 0;
    scaledHeight = 0;
  }

  public static boolean hasSession() {
    return sessionFile != null;
  }

  /**
   * Marks the slot as stale, so chooseFreeSlot prefers it over state-0 slots and redrawRange drops
   * its range.
   */
  public static void invalidateLayer(int layer_index) {
    int[] slots = layerSlots;
    for (int i = 0; i < slots.length; i += 4) {
      if (slots[i + 3] == layer_index)
        slots[i + 2] = -1;
    }
  }

  /**
   * Updates tiles after elements lo..hi changed. A slot is affected when lo or hi falls in its
   * range; an unheld one just loses its range and a held one is redrawn. A range from -1 draws the
   * scaled base and then elements from 0, so -1..2 gives the base plus elements 0, 1 and 2; other
   * ranges start from a transparent tile.
   */
  public static void redrawRange(int lo, int hi) {
    int[] slots = layerSlots;
    for (int i = 0; i < slots.length; i += 4) {
      int seg_lo = slots[i];
      int seg_hi = slots[i + 1];
      if ((lo < seg_lo || lo > seg_hi)
      &&  (hi < seg_lo || hi > seg_hi))
        continue;
      if (slots[i + 2] <= 0) {
        slots[i] = -2;
        slots[i + 1] = -2;
        continue;
      }
      int slot = slots[i + 3];
      Rect target = layerRects[slot];
      Canvas canvas = layerCanvases[slot];
      canvas.save();
      int draw_from = seg_lo;
      // The base is drawn before clip and translation because its destination rect is already in
      // bitmap coordinates.
      if (draw_from < 0)
        canvas.drawBitmap(layerBitmaps[0], layerRects[0], target, null);
      canvas.clipRect(target);
      canvas.translate(target.left, target.top);
      if (draw_from >= 0)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      else
        draw_from++;
      canvas.scale(scaledWidth / viewWidth, scaledHeight / viewHeight);
      ArrayList list = layers;
      for (int j = draw_from; j <= seg_hi; j++) {
        PicElement elem = (PicElement) list.get(j);
        elem.draw(canvas);
      }
      canvas.restore();
    }
  }

  public static boolean isDirty() {
    return (dirtyFlags & 3) != 0;
  }

  public static Uri getSessionUri() {
    return (sessionFile != null) ? Uri.fromFile(sessionFile) : null;
  }

  /**
   * Prepares the bitmap for a tile index and drops the selection if it uses it. Index 1, or any
   * tile off the origin, shares the base-sized scratch and draws in its rect; other tiles at the
   * origin get their own bitmap of the rect's size. fitToSize must have set the rect.
   */
  private static void ensureLayerBitmap(int slot) {
    if (currentLayer != null && activeLayerIndex == slot)
      clearActiveLayer();
    if (layerBitmaps[slot] != null)
      return;

    Rect rect = layerRects[slot];
    boolean needs_scratch = (slot == 1)
      || rect.left != 0 || rect.top != 0;
    if (needs_scratch) {
      Bitmap base = layerBitmaps[0];
      ensureScratch(base.getWidth(), base.getHeight(), false);
      layerBitmaps[slot] = scratchBitmap;
      layerCanvases[slot] = scratchCanvas;
    } else {
      Bitmap bm = Bitmap.createBitmap(rect.width(), rect.height(),
        Bitmap.Config.ARGB_8888);
      layerBitmaps[slot] = bm;
      layerCanvases[slot] = new Canvas(bm);
    }
  }

  public static void setLayerState(int layer_index, int state) {
    int[] slots = layerSlots;
    for (int i = 0; i < slots.length; i += 4) {
      if (slots[i + 3] == layer_index && slots[i] != -2)
        slots[i + 2] = state;
    }
  }

  /**
   * Returns a bitmap index whose tile shows elements lo..hi, lo -1 including the base. An exact
   * match is held and returned. Otherwise a free slot caching a prefix lo..x, with the largest x,
   * is extended: with 0..3 cached, a request for 0..6 draws only 4..6 on top. Failing that, a free
   * slot, preferably one overlapping lo or hi, is cleared and drawn.
   */
  public static int placeLayer(int lo, int hi) {
    int must_a = -1;
    boolean blank = true;
    int draw_from = lo;
    int best_a = -1;
    int[] slots = layerSlots;

    for (int i = 0; i < slots.length; i += 4) {
      if (slots[i + 3] <= 0)
        continue;
      if (lo == slots[i] && hi == slots[i + 1]) {
        slots[i + 2] = 1;
        return slots[i + 3];
      }
      if (lo == slots[i] && hi >= slots[i + 1]
      &&  slots[i + 2] <= 0
      &&  (blank || slots[i + 1] > slots[best_a + 1])) {
        // a free slot holding a prefix of the range is reused and extended
        draw_from = slots[i + 1] + 1;
        best_a = i;
        blank = false;
      } else if (hi == slots[i + 1] && lo <= slots[i]
            &&   (must_a < 0 || slots[i] < slots[must_a])) {
        // a slot holding a suffix of the range is copied over the result
        if (must_a >= 0 && slots[must_a + 2] <= 0 && best_a < 0)
          best_a = must_a;
        must_a = i;
      } else if (slots[i + 2] <= 0 && blank
            &&   (best_a < 0 || (lo >= slots[i] && lo <= slots[i + 1])
                 || (hi >= slots[i] && hi <= slots[i + 1]))) {
        best_a = i;
      }
    }

    int target;
    int overlay;
    // When only a free suffix slot was found, it becomes the target and is redrawn whole, with no
    // overlay.
    if (best_a < 0 && must_a >= 0 && slots[must_a + 2] <= 0) {
      overlay = -1;
      target = must_a;
    } else {
      overlay = must_a;
      target = best_a;
    }

    slots[target] = lo;
    slots[target + 1] = hi;
    slots[target + 2] = 1;
    int slot = slots[target + 3];

    // Rendering stops before the suffix so its elements are not drawn twice: with 5..6 held, a
    // request for 0..6 draws 0..4 and then copies that tile over.
    if (overlay >= 0) {
      hi = slots[overlay] - 1;
      overlay = slots[overlay + 3];
    }

    ensureLayerBitmap(slot);
    Rect target_rect = layerRects[slot];
    Canvas canvas = layerCanvases[slot];
    canvas.save();
    if (draw_from < 0) {
      canvas.drawBitmap(layerBitmaps[0],
        layerRects[0], layerRects[slot], null);
      draw_from++;
      blank = false;
    }
    canvas.clipRect(target_rect);
    canvas.translate(target_rect.left, target_rect.top);
    if (blank) canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    canvas.scale(scaledWidth / viewWidth, scaledHeight / viewHeight);

    ArrayList list = layers;
    for (int i = draw_from; i <= hi; i++) {
      PicElement elem = (PicElement) list.get(i);
      elem.draw(canvas);
    }
    canvas.restore();
    // Drawn after restore, so both rects are in bitmap coordinates.
    if (overlay >= 0)
      canvas.drawBitmap(layerBitmaps[overlay], layerRects[overlay], target_rect, null);
    return slot;
  }

  public static String getSessionPath() {
    return (sessionFile != null) ? sessionFile.getPath() : null;
  }

  /**
   * Keeps an RGB_565 bitmap of exactly w by h at index 5, replacing one of another size, with one
   * retry after a collection and a 50 ms pause. Returns 5, or -1 with the index cleared when both
   * allocations fail.
   */
  public static int ensureTempBitmap(int w, int h) {
    Bitmap temp = layerBitmaps[5];
    if (temp != null && (w != temp.getWidth() || h != temp.getHeight())) {
      temp.recycle();
      temp = null;
      layerBitmaps[5] = null;
    }
    if (temp == null) {
      boolean fatal = false;
      try {
        temp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      } catch (Throwable th) {
        Log.e("PicSay", "Not Enough Memory");
        fatal = true;
      }
      if (fatal) {
        System.gc();
        try {
          java.lang.Thread.sleep(50);
          temp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        } catch (Throwable th) {
        }
      }
      layerBitmaps[5] = temp;
      if (temp == null) {
        layerCanvases[5] = null;
        layerRects[5] = null;
        return -1;
      }
      Canvas c = layerCanvases[5];
      if (c == null) {
        c = new Canvas(temp);
        layerCanvases[5] = c;
      } else {
        c.setBitmap(temp);
      }
      Rect r = layerRects[5];
      if (r == null) {
        r = new Rect(0, 0, w, h);
        layerRects[5] = r;
      } else {
        r.set(0, 0, w, h);
      }
    }
    return 5;
  }

  /**
   * Deletes entries directly inside tempDir; folders inside go only if already empty.
   */
  static void clearTempDir() {
    File dir = tempDir;
    if (!dir.exists())
      return;
    File[] files = dir.listFiles();
    int count = (files != null) ? files.length : 0;
    for (int i = 0; i < count; i++)
      files[i].delete();
  }

  public static int getState() { return 0; }

  public static boolean isIdle() {
    return saveWorker == null;
  }

  /**
   * Writes the base to the data file when 0x01 is set: encodes through PngWriter into a temp file,
   * renames it over the data file and clears 0x01. When layerRects[0] is smaller than the bitmap
   * only that rect is written and the file is reloaded as the base, so sizes agree again. A failed
   * write removes the temp file and leaves 0x01 set.
   */
  public static void commitImage() {
    if ((dirtyFlags & 0x01) == 0)
      return;
    File data_file = sessionDataFile;
    if (data_file == null)
      return;

    File dir = tempDir;
    dir.mkdirs();
    File temp = new File(dir, "image");

    RandomAccessFile raf = null;
    boolean ok = false;
    Rect rect = layerRects[0];
    boolean partial = (rect.width() != layerBitmaps[0].getWidth())
                   || (rect.height() != layerBitmaps[0].getHeight());
    try {
      raf = new RandomAccessFile(temp, "rw");
      PngWriter.writePng(layerBitmaps[0], partial ? layerRects[0] : null, raf);
      deleteIfExists(data_file, dir, data_file.getName(), "irg", "inw", "ipr");
      if (temp.renameTo(data_file)) {
        dirtyFlags &= ~0x01;
        ok = true;
      }
    } catch (Throwable ignored) {
    } finally {
      try {
        if (raf != null) raf.close();
      } catch (IOException ignored) {
      }
    }

    if (!ok) {
      temp.delete();
    } else if (partial) {
      // reload the cropped image that was just written
      try {
        layerBitmaps[0].recycle();
        layerBitmaps[0] = null;
        System.gc();
        java.lang.Thread.sleep(10);
        int[] dims = {
          layerRects[0].width(),
          layerRects[0].height()
        };
        decodeSession(data_file.getPath(), dims);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Returns a drawable thumbnail, replacing an immutable one such as a bitmap loaded from the
   * project. A new one gets its shorter side at 92 pixels when the image is larger, so 400 by 300
   * gives 122 by 92. An existing mutable thumbnail is kept even after a shape change, so rotation
   * and resizing recycle it first.
   */
  public static Bitmap ensureThumbnail() {
    Bitmap thumb = thumbnail;
    if (thumb != null && !thumb.isMutable()) {
      thumb.recycle();
      thumb = null;
      thumbnail = null;
      thumbnailCanvas = null;
    }
    if (thumb == null && layerBitmaps[0] != null) {
      int tw = layerBitmaps[0].getWidth();
      int th = layerBitmaps[0].getHeight();
      if (tw > th) {
        if (th > 92) {
          tw = (tw * 92) / th;
          th = 92;
        }
      } else if (tw > 92) {
        th = (th * 92) / tw;
        tw = 92;
      }
      try {
        thumb = Bitmap.createBitmap(tw, th, Bitmap.Config.RGB_565);
        thumbnail = thumb;
        thumbnailCanvas = new Canvas(thumb);
      } catch (Throwable ignored) {
      }
    }
    return thumb;
  }

  /**
   * The second scale maps view coordinates to base pixels, so elements land at thumbnail size over
   * view size.
   */
  public static void drawThumbnail() {
    Canvas tc = thumbnailCanvas;
    Bitmap layer0 = layerBitmaps[0];
    if (tc == null || layer0 == null)
      return;

    float thumb_w = tc.getWidth();
    float thumb_h = tc.getHeight();
    float src_w = layer0.getWidth();
    float src_h = layer0.getHeight();
    tc.save();
    tc.scale(thumb_w / src_w, thumb_h / src_h);
    tc.drawBitmap(layer0, 0.0f, 0.0f, null);

    ArrayList list = layers;
    int count = (list != null) ? list.size() : 0;
    if (count > 0) {
      tc.scale(src_w / viewWidth, src_h / viewHeight);
      for (int i = 0; i < count; i++) {
        PicElement elem = (PicElement) list.get(i);
        elem.draw(tc);
      }
    }
    tc.restore();
  }

  /**
   * Loads the stored thumbnail on demand; BitmapFactory returns it immutable, so ensureThumbnail
   * replaces it before the next save.
   */
  public static Bitmap getThumbnailOrLoad() {
    if (thumbnail == null && sessionFile != null)
      thumbnail = loadThumbnail(sessionFile);
    return thumbnail;
  }

  public static void recycleThumbnail() {
    if (thumbnail != null) {
      thumbnail.recycle();
      thumbnail = null;
    }
    thumbnailCanvas = null;
  }

  /**
   * Returns the live list, so changes through it act on the session directly.
   */
  public static ArrayList getLayers() { return layers; }
  public static void clearLayers() { layers = null; }
  public static Bundle getMetadata() { return metadata; }
  public static void clearMetadata() { metadata = null; }

  /**
   * Empties every range and marks each slot stale but keeps bitmap indices, so tiles refill
   * without a new layout.
   */
  public static void clearLayerSlots() {
    int[] slots = layerSlots;
    for (int i = 0; i < slots.length; i += 4) {
      slots[i] = -2;
      slots[i + 1] = -2;
      slots[i + 2] = -1;
    }
    clearActiveLayer();
  }

  public static void clearActiveLayer() {
    currentLayer = null;
    activeLayerIndex = -1;
  }

  /**
   * The rect at index 5 stays for ensureTempBitmap to reuse.
   */
  public static void recycleTempBitmap() {
    if (layerBitmaps[5] != null) {
      layerBitmaps[5].recycle();
      layerBitmaps[5] = null;
      layerCanvases[5] = null;
    }
  }

  /**
   * Makes the working bitmap the base. Ranges starting with the base are dropped first because the
   * base changed. If the edit used the scratch and the old base is mutable, the two swap roles and
   * tiles that shared the scratch follow the old base; an immutable old base is recycled and those
   * tiles cleared. workingBitmap must already be set by beginEdit or ensureScratch.
   */
  public static void applyPending() {
    int[] slots = layerSlots;

    for (int i = 0; i < slots.length; i += 4) {
      if (slots[i] == -1 && slots[i + 1] >= -1) {
        slots[i] = -2;
        slots[i + 1] = -2;
      }
    }

    if (workingBitmap != layerBitmaps[0]) {
      if (workingBitmap == scratchBitmap) {
        if (layerBitmaps[0].isMutable()) {
          // the old base bitmap becomes the new scratch bitmap
          Bitmap old_base = layerBitmaps[0];
          scratchCanvas = layerCanvases[0];
          if (scratchCanvas == null)
            scratchCanvas = new Canvas(old_base);
          int n = layerBitmaps.length;
          for (int i = 1; i < n; i++) {
            if (layerBitmaps[i] == scratchBitmap) {
              layerBitmaps[i] = old_base;
              layerCanvases[i] = scratchCanvas;
            }
          }
          scratchBitmap = old_base;
        } else {
          int n = layerBitmaps.length;
          for (int i = 1; i < n; i++) {
            if (layerBitmaps[i] == scratchBitmap) {
              layerBitmaps[i] = null;
              layerRects[i] = null;
              layerCanvases[i] = null;
            }
          }
          scratchBitmap = null;
          scratchCanvas = null;
          layerBitmaps[0].recycle();
          layerCanvases[0] = null;
        }
      } else {
        layerBitmaps[0].recycle();
        layerCanvases[0] = null;
      }
      layerBitmaps[0] = workingBitmap;
      layerCanvases[0] = workingCanvas;
    }
    markDirty(0x01);
    workingBitmap = null;
    workingCanvas = null;
    System.gc();
  }

  /**
   * A working bitmap that is the base or the scratch is not recycled, since the session still
   * holds it.
   */
  public static void discardPending() {
    if (workingBitmap != null) {
      if (workingBitmap != layerBitmaps[0]
      &&  workingBitmap != scratchBitmap) {
        workingBitmap.recycle();
      }
      workingBitmap = null;
      workingCanvas = null;
    }
  }
}
