/*
 * Layout item backed by an Android Bitmap that can be loaded from a file, saved as PNG or JPEG, or
 * allocated on demand. load decodes the file, converts it to ARGB_8888 and passes it to setBitmap,
 * which updates the size, recomputes the flags from the bitmap and marks the item done. The flags
 * keep the format in their low bits (1 for ALPHA_8, 3 otherwise) and alpha in bit 0x200;
 * ensureBitmap reads them back to pick a config when it has to create a bitmap. Failures in load
 * and save go to an ErrorHolder instead of being thrown.
 */
package com.ixrerel.Shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.ErrorInfo;
import app.core.ErrorInfo.ErrorHolder;
import app.core.FileNames;
import app.view.NumberFormatter;
import app.view.PlatformCompat;
import com.ixrerel.BitmapAllocator;
import com.ixrerel.Shared.Contracts.Loader;
import com.ixrerel.Shared.Contracts.Savable;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSprite extends LayoutItem implements Loader, Savable {    
    public BitmapSprite() {
        // Starts with format value 3, the value updateFormat uses for any config other than
        // ALPHA_8, and with the alpha bit clear.
        this.flags = 3;
    }
    
    public BitmapSprite withBitmap(final Bitmap source) {
        // A null from setSize rejects the source, which is then not stored.
        if (this.setSize(source.getWidth(), source.getHeight()) == null)
            return null;
        this.bitmap = source;
        this.updateFormat();
        this.onDone(null);
        return this;
    }
    
    public boolean save(final String path, final ErrorHolder errors) {
        boolean writeResult = false;
        ErrorInfo info = null;
        // Save bitmap
        if (bitmap != null) {
            FileOutputStream output = null;
            try {
                // Write to file
                output = new FileOutputStream(path);
                // The extension alone picks the format: .png in any case is written lossless at
                // quality 100, and every other extension is written as JPEG at quality 80.
                if ("png".equalsIgnoreCase(FileNames.getExtension(path)))
                    writeResult = this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                else
                    writeResult = this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                // Make sure it's written
                if (writeResult) {
                    // Syncs the descriptor so the data reaches storage before the stream is
                    // closed; this only runs when compress reported success.
                    output.getFD().sync();
                }
            } catch (final IOException | OutOfMemoryError error1) {
                // Ignore write failures
            } catch (final Throwable error1) {
            }
            // Make sure to close the stream
            if (output != null)
                try { output.close(); } catch (final Exception error) {}
        }
        // Handle error code
        if (!writeResult) {
            // A fresh ErrorInfo is handed out whenever the write failed, including when there was
            // no bitmap at all.
            info = info != null ? info : new ErrorInfo();
            if (errors != null)
                errors.error = info;
        }
        // Return result
        return writeResult;
    }

    public void setBitmap(final Bitmap newBitmap) {
        // Passing the same reference does nothing, so repeated calls neither drop the cache nor
        // signal done again.
        if (bitmap != newBitmap) {
            bitmap = newBitmap;
            // The cached formatter belongs to the old bitmap, so any change discards it.
            cache = null;
            if (bitmap != null) {
                updateSize(bitmap.getWidth(), bitmap.getHeight());
                updateFormat();
                onDone(null);
            } else {
                // A null bitmap clears pending state instead of signalling done.
                clearPending();
            }
        }
    }

    public void setHasAlpha(final boolean value) {
        // Only bit 0x200 changes; for example, flags 3 with true become 0x203, and 0x203 with
        // false goes back to 3.
        flags = (value ? 512 : 0) | (flags & (~512));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean load(final String path, final ErrorHolder errors) {
        boolean result = false;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        PlatformCompat.instance.configureBitmapOptions(opts);
        // Decode and convert to ARGB_8888 if needed
        Bitmap tmpBitmap = null;
        ErrorInfo info = null;
        try {
            tmpBitmap = BitmapFactory.decodeFile(path, opts);
            if (tmpBitmap != null) {
                final Bitmap.Config config = tmpBitmap.getConfig();
                // An ARGB_8888 decode is used as is; any other config is copied to ARGB_8888 and
                // the decoded original is recycled to free its memory.
                result = Bitmap.Config.ARGB_8888.equals(config);
                if (!result) {
                    final Bitmap decoded = tmpBitmap;
                    tmpBitmap = decoded.copy(Bitmap.Config.ARGB_8888, false);
                    decoded.recycle();
                    // copy can return null, which counts as a failed load.
                    result = tmpBitmap != null;
                }
            }
        } catch (OutOfMemoryError error) {
        } catch (Throwable e) {
        }
        if (result) {
            try {
                // Apply bitmap
                setBitmap(tmpBitmap);
            } catch (OutOfMemoryError error) {
            } catch (Throwable e) {
            }
        }
        // Handle error code
        if (!result) {
            info = info != null ? info : new ErrorInfo();
            if (errors != null)
                errors.error = info;
            // Unlike save, a failed load also passes the error to onDone.
            onDone(info);
        }
        // Return result
        return result;
    }
    
    public int getFlagsLow() {
        final int base = super.getFlagsLow();
        return hasFlagBit() ? (base + 1) : base; 
    }
    
    public void reset() {
        // Memory is released only when the item is ready and has no references; otherwise the call
        // does nothing.
        if (isReady() && !hasRefs()) {
            bitmap = null;
            cache = null;
            clearPending();
        }
    }
    
    public void updateFormat() {
        final Bitmap.Config config = bitmap.getConfig();
        // Replaces the whole flags value: 1 for ALPHA_8, 3 for other configs, then bit 0x200 if
        // the bitmap has alpha, so an ARGB_8888 bitmap with alpha gives 0x203.
        flags = Bitmap.Config.ALPHA_8.equals(config) ? 1 : 3;
        if (bitmap.hasAlpha())
            flags |= 0x200;
    }
    
    public Bitmap ensureBitmap() {
        final int w = (int) width, h = (int) height;
        if (this.bitmap == null) {
            // Sizes are truncated to int first, so a width of 0.7 becomes 0 and no bitmap is
            // created.
            if ((w <= 0) || (h <= 0))
                return null;
            // Low flags value 1 selects an alpha-only bitmap; any other value selects full ARGB.
            final Bitmap.Config config = this.getFlagsLow() == 1 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
            this.bitmap = BitmapAllocator.createBitmap(w, h, this.hasFlagBit(), config);
        } else {
            // An existing bitmap is kept and only its alpha setting is synced to the flag bit.
            PlatformCompat.instance.setBitmapHasAlpha(this.bitmap, this.hasFlagBit());
        }
        return this.bitmap;
    }
    
    protected Bitmap        bitmap;
    protected NumberFormatter cache;
}
