/*
 * Stateless static helpers for graphics and device queries. They cover applying a color matrix to
 * one packed color, building a Path from a binary raw resource, comparing color matrices, snapping
 * a rectangle to pixel edges, and a few platform lookups. The methods share no state. The resource
 * loader, the digest factory and the two platform lookups report failure as null or false instead
 * of throwing.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DrawUtils {

    /**
     * Treats matrix as the row-major 4x5 layout of ColorMatrix, so it needs at least 20 entries.
     * Each output channel is its row dotted with (R, G, B, A) plus the fifth column as an offset,
     * then rounded and clamped to 0..255. For example, an identity matrix with matrix[4] = 10 maps
     * red 250 to 260, which is clamped to 255.
     */
    public static int applyColorMatrixToColor(int color, float[] matrix) {
        // The mask keeps only 8 bits, undoing the sign extension that >> applies to colors with
        // alpha of 128 or more.
        final int A = (color >> 24)&0xff;
        final int R = (color >> 16)&0xff;
        final int G = (color >> 8)&0xff;
        final int B = (color)&0xff;

        int r, g, b, a;

        r =Math.round(matrix[0] * R + matrix[1] * G + matrix[2] * B + matrix[3] * A + matrix[4]);
        if (r > 255) {
            r = 255;
        } else if (r < 0) {
            r = 0;
        }

        g =Math.round(matrix[5] * R + matrix[6] * G + matrix[7] * B + matrix[8] * A + matrix[9]);
        if (g > 255) {
            g = 255;
        } else if (g < 0) {
            g = 0;
        }

        b =Math.round(matrix[10] * R + matrix[11] * G + matrix[12] * B + matrix[13] * A + matrix[14]);
        if (b > 255) {
            b = 255;
        } else if (b < 0) {
            b = 0;
        }

        a =Math.round(matrix[15] * R + matrix[16] * G + matrix[17] * B + matrix[18] * A + matrix[19]);
        if (a > 255) {
            a = 255;
        } else if (a < 0) {
            a = 0;
        }

        // An alpha of 128 or more makes the result a negative int, which is the normal packed ARGB
        // form.
        return (a<<24)|(r<<16)|(g<<8)|(b);
    }

    /**
     * Returns null if the resource cannot be found or read.
     */
    public static Path loadPathFromResource(Resources res, int resId) {
        // Stays null when openRawResource throws NotFoundException, because that happens before
        // the Path is created.
        Path pathFigure = null;
        {InputStream is = null;
        try {
            is = res.openRawResource(resId);
            DataInputStream in = new DataInputStream(is);

            //
            // Read path segments until a zero terminator.
            //

            pathFigure = new Path();
            float x, y;

            // Each record starts with a type byte, and 0 ends the path. Types 'n' and 'N' carry no
            // coordinates. Every other type reads two big-endian floats, and 'c' reads four more:
            // the first control point, the second control point, then the end point. An unknown
            // type consumes its two floats and draws nothing.
            for (;;) {

                byte segmentType = in.readByte();

                if (segmentType == 0) {
                    break;
                }

                if (segmentType == 'n') {  // skipped
                    continue;
                }

                if (segmentType == 'N') {  // a shape is closed
                    pathFigure.close();
                    continue;
                }

                x = in.readFloat();
                y = in.readFloat();

                if (segmentType == 'm') {           // move to
                    pathFigure.moveTo(x, y);
                } else if (segmentType == 'l') {    // line to
                    pathFigure.lineTo(x, y);
                } else if (segmentType == 'c') {    // curve
                    float x1 = in.readFloat();
                    float y1 = in.readFloat();
                    float x2 = in.readFloat();
                    float y2 = in.readFloat();

                    pathFigure.cubicTo(x, y, x1, y1, x2, y2);
                }
            }
        } catch (IOException e) {
            // A stream that ends before the 0 terminator throws EOFException here, so the partly
            // built path is discarded.
            pathFigure = null;
        } catch (Resources.NotFoundException e) {
        } finally {
            try {
                // Closing the underlying stream is enough, since the DataInputStream holds no
                // resources of its own.
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }}
        return pathFigure;
    }

    /**
     * Returns null when the platform offers no MD5 provider, so callers must check the result.
     */
    public static MessageDigest newMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * The identity test covers two nulls. After that, entries are compared exactly with !=, so any
     * NaN entry makes the matrices unequal.
     */
    public static boolean matricesEqual(ColorMatrix a, ColorMatrix b) {
        if (a == b) return true;
        if ((a == null) || (b == null)) return false;

        float[] aArray = a.getArray();
        float[] bArray = b.getArray();
        int n = aArray.length;
        for (int i = 0; i < n; ++i) {
            if (aArray[i] != bArray[i]) return false;
        }
        return true;
    }
    
    /**
     * Rounds right and bottom up to whole pixels and shifts left and top by half of each
     * correction, so left and top are not made integral. For example, left 10.2 and right 20.4
     * become 10.5 and 21.
     */
    public static void snapRectToPixels(RectF r) {
    	final float xCorr, yCorr, right, bottom;

        right = (float)Math.ceil(r.right);
        xCorr = right - r.right;
        r.left += xCorr * 0.5f;
        r.right = right;

        bottom = (float)Math.ceil(r.bottom);
        yCorr = bottom - r.bottom;
        r.top += yCorr * 0.5f;
        r.bottom = bottom;
    }
    
    /**
     * Any exception from the lookup, including the package-not-found error, is reported as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed;
        try {
        	context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Both an empty string and any exception from the settings lookup come back as null.
     */
    public static String getAndroidId(ContentResolver contentResolver) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() <= 0) {
                androidId = null;
            }
        } catch (Exception e) {
        }
        return androidId;
    }
}
