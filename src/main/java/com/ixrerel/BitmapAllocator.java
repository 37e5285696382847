/*
 * Allocates Android bitmaps, ARGB_8888 by default, and retries after an out-of-memory error by
 * requesting a garbage collection and pausing briefly; callers must handle a null result.
 */
package com.ixrerel;

import android.graphics.Bitmap;

import app.view.PlatformCompat;

public final class BitmapAllocator {

    public static final Bitmap createBitmap(int width, int height, boolean hasAlpha) {
        return createBitmap(width, height, hasAlpha, Bitmap.Config.ARGB_8888);
    }

    /**
     * Creates a bitmap, retrying up to three times after a garbage
     * collection when memory runs out. Returns null on failure.
     */
    public static final Bitmap createBitmap(int width, int height, boolean hasAlpha, Bitmap.Config config) {
        Bitmap bitmap = null;
        // Counts total tries: each OutOfMemoryError uses one, so three failures in a row end the
        // loop with bitmap still null.
        int attempts = 3;
        do {
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
                if (!hasAlpha) {
                    attempts = 0;
                    if (Bitmap.Config.ARGB_8888 == config) {
                        // Reached only when hasAlpha is false, so this marks an ARGB_8888 bitmap
                        // as opaque; other configs are left as created.
                        PlatformCompat.instance.setBitmapHasAlpha(bitmap, hasAlpha);
                    }
                }
                attempts = 0;
            } catch (OutOfMemoryError e) {
                try {
                    System.gc();
                    // Short pause after the collection request before the next attempt; any
                    // exception from the pause is ignored.
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
                attempts--;
            } catch (Exception e) {
                // Any other exception ends the loop at once, with no retry.
                attempts = 0;
            }
        } while (attempts > 0);
        return bitmap;
    }
}
