/*
 * Static, stateless helpers for color math, byte decoding, free storage, file names, directory
 * deletion, quiet stream closing and activity lookup; no method depends on another, so they can be
 * called in any order.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public final class AppHelpers {

  /**
   * Scales k to 16.16 fixed point, adds a half (0x8000) and shifts back, which rounds k to the
   * nearest whole number: 2.6 gives 170393 + 32768 = 203161, and 203161 >> 16 = 3.
   */
  public static final int floatToFixed(final float k)
  {
      return (((int) (k * 65536)) + 0x08000) >> 16;
  }

  /**
   * Treats mat as a 4x5 row-major matrix of at least 20 floats, with rows for R, G, B and A; each
   * output channel is its row's dot product with (R, G, B, A) plus the row's fifth entry, rounded
   * and clamped to 0..255.
   */
  public static final int applyColorMatrix(int color, float[] mat)
  {
    final float srcA = (float) ((color >> 24) & 0xFF);
    final float srcR = (float) ((color >> 16) & 0xFF);
    final float srcG = (float) ((color >> 8) & 0xFF);
    final float srcB = (float) (color & 0xFF);
    int r,g,b,a;
    
    r = Math.round(srcR*mat[0] + srcG*mat[1] + srcB*mat[2] + srcA*mat[3] + mat[4]);
    if (r > 255) r = 255;
    else if (r < 0) r = 0;

    g = Math.round(srcR*mat[5] + srcG*mat[6] + srcB*mat[7] + srcA*mat[8] + mat[9]);
    if (g > 255) g = 255;
    else if (g < 0) g = 0;
    
    b = Math.round(srcR*mat[10] + srcG*mat[11] + srcB*mat[12] + srcA*mat[13] + mat[14]);
    if (b > 255) b = 255;
    else if (b < 0) b = 0;

    a = Math.round(srcR*mat[15] + srcG*mat[16] + srcB*mat[17] + srcA*mat[18] + mat[19]);
    if (a > 255) a = 255;
    else if (a < 0) a = 0;

    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /**
   * index+3 must lie inside the array; masking each byte with 0xFF stops sign extension, so bytes
   * 01 02 03 04 give 0x01020304.
   */
  public static final int readBigEndianInt(final byte[] b, final int index) {
    return ((b[index  ] & 0xFF) << 24) +
           ((b[index+1] & 0xFF) << 16) +
           ((b[index+2] & 0xFF) << 8) +
           ((b[index+3] & 0xFF) << 0);
  }

  /**
   * Returns -1 when storage is not mounted and -2 if any query throws; with one or no free blocks
   * the product is zero or negative.
   */
  public static final long getFreeExternalStorage()
  {
    long v;
    try {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state))
        return -1; // no external storage

      state = Environment.getExternalStorageDirectory().toString();
      StatFs fs = new StatFs(state);
      // Keep two blocks in reserve.
      v = fs.getBlockSize();
      v *= (fs.getAvailableBlocks() - 2);
    }
    catch (Exception e) {
      v = -2;
    }
  
    return v;
  }

  public static final String getFileExtension(final String name)
  {
    final int dot = name.lastIndexOf('.');
    // dot > 0 keeps a leading dot as part of the name: ".rc" and "a." give null, while "a.jpg"
    // gives "jpg".
    return (dot > 0 && dot < name.length()-1) ? name.substring(dot+1) : null;
  }
  
  /**
   * "a.png" with "jpg" gives "a.jpg", and with null it gives "a"; a name without a non-leading dot
   * gets ".jpg" appended, or is returned unchanged when ext is null.
   */
  public static final String replaceExtension(final String name, final String ext)
  {
    int dot = name.lastIndexOf('.');
    String fn;
    if (dot > 0) {
      if (ext != null)
        fn = name.substring(0, dot+1) + ext;
      else
        fn = name.substring(0, dot);
    } else if (ext != null) {
      fn = name + "." + ext;
    } else {
      fn = name;
    }
    return fn;
  }

  /**
   * Drops activities whose class name starts with noMatch, keeps only the leading run that matches
   * the first entry's priority and default flag, and sorts what remains by label; a null list is
   * returned as is.
   */
  public static final List queryActivities(final Context context, final Intent intent, final String noMatch)
  {
    final PackageManager pm = context.getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (activities != null) {
      int i, n = activities.size();

      if (noMatch != null) {
        // Walking backward lets remove(i) run without skipping the entries that follow.
        for (i = n; --i >= 0;) {
          ResolveInfo info = activities.get(i);
          if (info.activityInfo != null && info.activityInfo.name.startsWith(noMatch)) {
            activities.remove(i);
          }
        }
        n = activities.size();
      }

      if (n > 1) {
        final ResolveInfo first = activities.get(0);
        for (i = 1; i < n; i++) {
          ResolveInfo info = activities.get(i);
          // At the first entry that differs, the inner loop removes it and every later entry,
          // which also ends the outer loop.
          if (first.priority != info.priority || first.isDefault != info.isDefault)
            while (i < n) {
              activities.remove(i);
              n--;
            }
        }
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));
      }      
    }
    
    return activities;
  }

  /**
   * Recursively delete a directory.
   * 
   * @param dir directory to delete
   */
  public static final void deleteRecursively(final File dir) {
    // A plain file has no listing, so only the final delete runs; failed deletes are not reported.
    if (dir != null) {
      File[] files = dir.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory()) {
            deleteRecursively(files[i]);
          } else {
            files[i].delete();
          }
          files[i] = null;
        }
      }
      dir.delete();
    }
  }
  
  public static final void closeQuietly(final InputStream i)
  {
    if (i != null) {
      try {
        i.close();
      }
      catch (IOException ignored) {
      }
    }
  }
  
  public static final void closeQuietly(final OutputStream o)
  {
    if (o != null) {
      try {
        o.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }
  
  public static final boolean colorMatrixEquals(final ColorMatrix m1, final ColorMatrix m2)
  {
    // Both null counts as equal; because != is used, NaN never matches.
    if (m1 == m2) 
      return true;
    if (m1 == null || m2 == null)
      return false;
    final float[] a1 = m1.getArray();
    final float[] a2 = m2.getArray();
    final int n = a1.length;
    for (int i = 0; i < n; ++i)
      if (a1[i] != a2[i])
        return false;
    return true;
  }
}
